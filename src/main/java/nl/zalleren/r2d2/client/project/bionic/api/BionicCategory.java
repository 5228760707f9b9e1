/*
 * Jackson bean for one named category holding a list of sampled data objects, filled either with
 * setData or one item at a time with addData.
 */
package nl.zalleren.r2d2.client.project.bionic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Named data category of an event, for example "physiological".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BionicCategory {
	private String name;
	private List<BionicDataObject> data = new ArrayList<>();

	public BionicCategory() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<BionicDataObject> getData() {
		return data;
	}

	public void setData(List<BionicDataObject> data) {
		this.data = data;
	}

	/**
	 * Appends to whichever list the field holds now, so after setData the items go into the list
	 * the caller passed in.
	 */
	public void addData(BionicDataObject data) {
		this.data.add(data);
	}
}
