package nl.zalleren.r2d2.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.r2d2.client.exception.HttpError;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

/**
 * Connects to a project on an R2D2 server and allows running queries.
 */
public class R2D2ProjectClient {
	private R2D2Client r2d2Client;
	private String baseUrl;
	private String project;

	/**
	 * Constructs a new instance.
	 * 
	 * @param r2d2Client    the R2D2 client
	 * @param baseUrl       the server base URL
	 * @param project       the project ID
	 */
	public R2D2ProjectClient(R2D2Client r2d2Client, String baseUrl,
			String project) {
		this.r2d2Client = r2d2Client;
		this.baseUrl = baseUrl;
		this.project = project;
	}

	/**
	 * Runs an R2D2 query.
	 * 
	 * @param <T>        the return type of the query
	 * @param path       the query path
	 * @param refToken   the authentication token
	 * @param useBasic   the authentication mode flag
	 * @param runner     the runner for the query
	 * @return the query result
	 * @throws R2D2ClientException if an R2D2 server-side error occurred
	 * @throws HttpClientException if an HTTP error occurred
	 * @throws ParseException if the response body could not be parsed
	 * @throws IOException if an I/O error occurred
	 */
	public <T> T runQuery(String path, String refToken, boolean useBasic,
			R2D2QueryRunner<T> runner) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		// The path is appended as is, so it must begin with a slash: base "B", project "demo" and
		// path "/data" give "B/demo/v6.0.3/data".
		String url = baseUrl + "/" + project + "/v6.0.3" + path;
		HttpClient httpClient = r2d2Client.getHttpClientForUrl(url, refToken,
				useBasic);
		try {
			return runner.runQuery(httpClient);
		} catch (HttpClientException e) {
			ObjectMapper mapper = new ObjectMapper();
			HttpError httpError = null;
			try {
				// Only an error body that maps to an HttpError becomes an R2D2ClientException.
				// Unparsable JSON, or a body of JSON null, rethrows the original exception, and
				// other I/O errors from reading propagate.
				httpError = mapper.readValue(e.getErrorContent(),
						HttpError.class);
			} catch (JsonParseException | JsonMappingException ex) {
				// Parse the error response as JSON object, but ignore parse errors
			}
			if (httpError == null) {
				throw e;
			}
			throw new R2D2ClientException(e.getStatusCode(),
					e.getStatusMessage(), httpError);
		} finally {
			// This runs on every exit, including rethrown and converted errors, so the client
			// obtained above is always handed back.
			r2d2Client.closeHttpClient(httpClient);
		}
	}

}
