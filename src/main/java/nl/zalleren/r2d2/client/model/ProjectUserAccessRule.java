package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Access rule of a grantee to the project data of a subject. The grantee is
 * the profile map of the grantee user (with at least "userid" and "email").
 * The access restriction lists the modules that the grantee may access. It is
 * null if the grantee has access to all data.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProjectUserAccessRule extends JsonObject {
	private Map<String,Object> grantee = null;
	private List<ProjectUserAccessRestriction> accessRestriction = null;

	public ProjectUserAccessRule() {
	}

	public Map<String,Object> getGrantee() {
		return grantee;
	}

	public void setGrantee(Map<String,Object> grantee) {
		this.grantee = grantee;
	}

	public List<ProjectUserAccessRestriction> getAccessRestriction() {
		return accessRestriction;
	}

	public void setAccessRestriction(
			List<ProjectUserAccessRestriction> accessRestriction) {
		this.accessRestriction = accessRestriction;
	}
}
