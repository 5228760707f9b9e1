package nl.zalleren.r2d2.client.project.bionic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Event in a task. The time is the offset from the start of the task.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BionicEvent {
	private int time;
	private List<BionicCategory> categories = new ArrayList<>();

	public BionicEvent() {
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public List<BionicCategory> getCategories() {
		return categories;
	}

	public void setCategories(List<BionicCategory> categories) {
		this.categories = categories;
	}

	public void addCategory(BionicCategory category) {
		categories.add(category);
	}
}
