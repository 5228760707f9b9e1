/*
 * Holds one group of Nokia measurements as read from JSON. Attribution and category are decoded
 * from integer codes by their enums' deserializers, and the individual measures are kept in a
 * list. Fields missing from the JSON keep their Java defaults, and unknown fields are ignored.
 */
package nl.zalleren.r2d2.client.sensor.nokia.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NokiaMeasureGroup extends JsonObject {
	private long grpid;
	private NokiaMeasureAttribution attrib;
	/**
	 * The timestamp is kept as the raw long received, with no unit conversion in this class.
	 */
	private long date;
	private NokiaMeasureCategory category;
	private String deviceid;
	/**
	 * This stays null when the JSON carries no measures array, so check it before iterating.
	 */
	private List<NokiaMeasure> measures;
	
	public long getGrpid() {
		return grpid;
	}
	
	public void setGrpid(long grpid) {
		this.grpid = grpid;
	}
	
	public NokiaMeasureAttribution getAttrib() {
		return attrib;
	}
	
	public void setAttrib(NokiaMeasureAttribution attrib) {
		this.attrib = attrib;
	}
	
	public long getDate() {
		return date;
	}
	
	public void setDate(long date) {
		this.date = date;
	}
	
	public NokiaMeasureCategory getCategory() {
		return category;
	}
	
	public void setCategory(NokiaMeasureCategory category) {
		this.category = category;
	}
	
	public String getDeviceid() {
		return deviceid;
	}
	
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	
	public List<NokiaMeasure> getMeasures() {
		return measures;
	}
	
	public void setMeasures(List<NokiaMeasure> measures) {
		this.measures = measures;
	}
}
