package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.JsonObject;
import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import org.joda.time.LocalDate;

/**
 * Restriction of the access that a grantee has to the data of one module
 * (see BaseProject.getModuleTables()) of a subject in a project. The start
 * and end dates are optional (null = no limit); the end is exclusive.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProjectUserAccessRestriction extends JsonObject {
	private String module = null;
	private AccessMode accessMode = AccessMode.R;
	@JsonSerialize(using=SqlDateSerializer.class)
	@JsonDeserialize(using=SqlDateDeserializer.class)
	private LocalDate start = null;
	@JsonSerialize(using=SqlDateSerializer.class)
	@JsonDeserialize(using=SqlDateDeserializer.class)
	private LocalDate end = null;

	public ProjectUserAccessRestriction() {
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public AccessMode getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(AccessMode accessMode) {
		this.accessMode = accessMode;
	}

	public LocalDate getStart() {
		return start;
	}

	public void setStart(LocalDate start) {
		this.start = start;
	}

	public LocalDate getEnd() {
		return end;
	}

	public void setEnd(LocalDate end) {
		this.end = end;
	}
}
