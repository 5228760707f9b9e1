/*
 * Holds the JSON reply to the GOAL third-party login request, which
 * GOALClient.sessionCreateThirdPartyLogin reads into this type. The login token it carries is the
 * value to pass on to sessionCompleteThirdPartyLogin, which returns the login result and stores
 * the session ID. The login URLs are where the user is sent. The return URL fields use the same
 * ReturnUrl and EmbeddedReturnUrl names that are sent in the request body.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.DateTimeFromIsoDateTimeDeserializer;
import eu.woolplatform.utils.json.IsoDateTimeSerializer;
import eu.woolplatform.utils.json.JsonObject;

import org.joda.time.DateTime;

/**
 * Properties the service adds that are not mapped here are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALCreateThirdPartyLoginResult extends JsonObject {
	@JsonProperty("LoginToken")
	private String loginToken;
	@JsonProperty("LoginUrl")
	private String loginUrl;
	@JsonProperty("EmbeddedLoginUrl")
	private String embeddedLoginUrl;
	/**
	 * Unlike the plain strings around it, this value is converted between ISO date/time text and a
	 * Joda DateTime by the named deserializer and serializer, so the getter returns a usable
	 * DateTime.
	 */
	@JsonProperty("ExpirationDateTime")
	@JsonDeserialize(using=DateTimeFromIsoDateTimeDeserializer.class)
	@JsonSerialize(using=IsoDateTimeSerializer.class)
	private DateTime expirationDateTime;
	@JsonProperty("ReturnUrl")
	private String returnUrl;
	@JsonProperty("EmbeddedReturnUrl")
	private String embeddedReturnUrl;

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getEmbeddedLoginUrl() {
		return embeddedLoginUrl;
	}

	public void setEmbeddedLoginUrl(String embeddedLoginUrl) {
		this.embeddedLoginUrl = embeddedLoginUrl;
	}

	public DateTime getExpirationDateTime() {
		return expirationDateTime;
	}

	public void setExpirationDateTime(DateTime expirationDateTime) {
		this.expirationDateTime = expirationDateTime;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public String getEmbeddedReturnUrl() {
		return embeddedReturnUrl;
	}

	public void setEmbeddedReturnUrl(String embeddedReturnUrl) {
		this.embeddedReturnUrl = embeddedReturnUrl;
	}
}
