/*
 * Holds a timestamped per-user sample whose payload is a free-form map. The map lives in memory as
 * dataMap and is stored in the database as JSON text through the data property.
 */
package nl.zalleren.r2d2.client.project.couch;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class CouchHbafDataModel extends UTCSample {
	/**
	 * JsonIgnore keeps the text form out of JSON output, so serialised samples carry the map
	 * through getDataMap instead.
	 */
	@JsonIgnore
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String data;
	private Map<String,Object> dataMap = new LinkedHashMap<>();

	public CouchHbafDataModel() {
	}

	public CouchHbafDataModel(String userId, DateTime time) {
		super(userId, time);
	}

	public String getData() {
		// Built from dataMap on each call, never from the data field, so the stored text reflects
		// the latest map.
		return JsonMapper.generate(dataMap);
	}

	public void setData(String data) throws ParseException {
		// If the text is not valid JSON, the parse throws and dataMap keeps its old contents.
		dataMap = JsonMapper.parse(data,
				new TypeReference<Map<String,Object>>() {});
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}
}
