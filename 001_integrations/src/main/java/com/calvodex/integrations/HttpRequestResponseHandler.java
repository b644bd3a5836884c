/*
 * Builds and sends one HTTP request from a module's params and returns the reply body, keeping the
 * status code for the caller. The constructor takes the last sync time, initialize() reads the
 * URL, and the batch setters fill the placeholders that getParsedValue() puts into query values
 * and header values when sendRequest() runs. So initialize() and any batch setters must come
 * before sendRequest(). Subclasses change the URL, the method or the body through the protected
 * getters.
 */
package com.calvodex.integrations;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends one request of a module: the URL of "default.URL", the method of "default.method" (GET if
 * absent), the "parameters" params as query string and the "headers" params as headers. Values may
 * hold $batchStart, $batchEnd, $batchSize, $batchNumber and $lastSyncTime.
 */
public class HttpRequestResponseHandler {
	private static Logger logger = Logger.getLogger(HttpRequestResponseHandler.class.getName());
	/**
	 * The xxx offset is written as "+00:00" for UTC, so a last sync time of 0 becomes the epoch
	 * start with that offset.
	 */
	private static DateTimeFormatter syncTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private IntegrationContext context = null;
	private HttpURLConnection connection = null;
	private String url = null;
	/**
	 * Stays -1 until sendRequest() has read a response.
	 */
	private int statusCode = -1;
	/**
	 * Batch values stay -1 until set, so a placeholder of an unset value is replaced by "-1".
	 */
	private Long batchStart = -1L;
	private Long batchEnd = -1L;
	private Long batchSize = -1L;
	/**
	 * Batch numbers count from 1.
	 */
	private Long batchNumber = 1L;
	private Long lastSyncTime = 0L;

	public HttpRequestResponseHandler(IntegrationContext context) {
		this.context = context;
		// Taken once here, so a sync time saved later reaches this handler only through
		// setLastSyncTime().
		this.lastSyncTime = context.getModule().getLastSyncTime();
	}

	public void initialize() throws Exception {
		// getTargetURL() returns null until this has run.
		url = context.getParams("default").get("URL");
	}

	public String sendRequest() throws Exception {
		String method = getTargetMethod();
		String targetURL = getTargetURL();
		// true asks for URL-encoded values, so a placeholder that yields "+00:00" is sent as
		// "%2B00%3A00".
		String query = getQueryStringForGet(context.getParams("parameters"), true);
		if (!query.isEmpty()) {
			// Joins with "&" when the URL already carries a query, so the configured query is
			// kept.
			targetURL = targetURL + (targetURL.contains("?") ? "&" : "?") + query;
		}
		// Content-Type is set to JSON here first; a "headers" param of the same name set below
		// replaces it.
		connection = IntegrationUtil.getHttpURLConnection(method, targetURL, "application/json");
		setHeaders(context.getParams("headers"));
		// Only a method other than GET may carry a body, and only when getRequestBody() gives one.
		if (!"GET".equals(method)) {
			byte[] body = getRequestBody();
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
		}
		// Reading the code makes the connection send the request if it has not been sent yet, and
		// waits for the reply.
		statusCode = connection.getResponseCode();
		logger.log(Level.INFO, "Status code {0}", statusCode);
		return IntegrationUtil.getResponseBodyAsString(connection);
	}

	/**
	 * The body sent with a method other than GET; none here.
	 */
	protected byte[] getRequestBody() {
		return null;
	}

	/**
	 * Builds name=value pairs joined by "&" in the map's iteration order; with
	 * {"from":"$batchStart"} and batchStart 200 it gives "from=200". An empty map gives "", which
	 * sendRequest() takes as no query.
	 */
	protected String getQueryStringForGet(Map<String, String> parameters, boolean encode) throws Exception {
		String query = "";
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			String value = getParsedValue(parameter.getValue());
			query = query + (query.isEmpty() ? "" : "&") + parameter.getKey() + "=" + (encode ? URLEncoder.encode(value, "UTF-8") : value);
		}
		return query;
	}

	public void setHeaders(Map<String, String> headers) throws Exception {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), getParsedValue(header.getValue()));
		}
	}

	protected String getTargetURL() {
		return url;
	}

	protected String getTargetMethod() {
		String method = context.getParams("default").get("method");
		return method == null ? "GET" : method;
	}

	public String getParsedValue(String value) {
		if (value == null) {
			return null;
		}
		// Plain text replacement of every occurrence; a value with no placeholder comes back
		// unchanged.
		return value.replace("$batchStart", String.valueOf(batchStart))
				.replace("$batchEnd", String.valueOf(batchEnd))
				.replace("$batchSize", String.valueOf(batchSize))
				.replace("$batchNumber", String.valueOf(batchNumber))
				.replace("$lastSyncTime", syncTimeFormat.format(Instant.ofEpochMilli(lastSyncTime).atOffset(ZoneOffset.UTC)));
	}

	/**
	 * A batch is asked for only when a batch size is set.
	 */
	protected boolean hasBatch() {
		return batchSize > 0;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setBatchStart(Long batchStart) {
		this.batchStart = batchStart;
	}

	public void setBatchEnd(Long batchEnd) {
		this.batchEnd = batchEnd;
	}

	public Long getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(Long batchSize) {
		this.batchSize = batchSize;
	}

	public Long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
}
