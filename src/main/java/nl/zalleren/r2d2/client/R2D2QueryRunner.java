package nl.zalleren.r2d2.client;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

/**
 * Interface for code to run a certain query on an HttpClient instance. The
 * return type is included as a generic type argument.
 * 
 * @param <T> the return type of the query
 */
public interface R2D2QueryRunner<T> {
	/**
	 * Runs a query.
	 * 
	 * @param httpClient  the HTTP client
	 * @return the query result
	 * @throws HttpClientException if an HTTP error occurred
	 * @throws ParseException if the response body could not be parsed
	 * @throws IOException if an I/O error occurred
	 */
	public T runQuery(HttpClient httpClient) throws HttpClientException,
			ParseException, IOException;
}
