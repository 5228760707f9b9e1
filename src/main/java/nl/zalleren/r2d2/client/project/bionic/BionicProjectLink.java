package nl.zalleren.r2d2.client.project.bionic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Link between an R2D2 user and the Bionic platform, held by the R2D2 server. The access token
 * is used as bearer token for the Bionic API. The expiration time is in epoch milliseconds (0 if
 * unknown).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BionicProjectLink extends JsonObject {
	private String user;
	private String bionicUser;
	private String accessToken;
	private long expirationTime = 0;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getBionicUser() {
		return bionicUser;
	}

	public void setBionicUser(String bionicUser) {
		this.bionicUser = bionicUser;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}
}
