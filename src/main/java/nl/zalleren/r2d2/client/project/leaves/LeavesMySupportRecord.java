/*
 * Sample holding a list of supporting people that is persisted as one JSON text column.
 * getSupportingPeople and setSupportingPeople convert between that column and the in-memory list,
 * which is the only field those two methods read or write.
 */
package nl.zalleren.r2d2.client.project.leaves;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class LeavesMySupportRecord extends UTCSample {
	@DatabaseField(value = DatabaseType.TEXT, json = true)
	private String supportingPeople;
	private List<String> supportingPeopleList = new ArrayList<>();

	public LeavesMySupportRecord() {
	}

	public LeavesMySupportRecord(String id, DateTime time) {
		super(id, time);
	}

	public String getSupportingPeople() {
		return JsonMapper.generate(supportingPeopleList);
	}

	public void setSupportingPeople(String supportingPeople)
			throws ParseException {
		// Replaces the list with a new one parsed from JSON. If parsing throws ParseException, the
		// assignment never happens and the previous list stays in place.
		this.supportingPeopleList = JsonMapper.parse(supportingPeople,
				new TypeReference<List<String>>() {});
	}

	public List<String> getSupportingPeopleList() {
		return supportingPeopleList;
	}

	public void setSupportingPeopleList(List<String> supportingPeopleList) {
		// Stores the caller's list itself, so later changes to that list show up in
		// getSupportingPeople.
		this.supportingPeopleList = supportingPeopleList;
	}
}
