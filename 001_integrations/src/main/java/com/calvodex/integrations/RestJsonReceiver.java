/*
 * Sends a map of fields as a JSON body. receive() stores the map and then sends, and the
 * overridden getRequestBody() turns it into JSON at that point.
 */
package com.calvodex.integrations;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hands the fields of the help desk to a remote service: the body is getJSONString(), sent with
 * the module's DataReceiver params.
 */
public class RestJsonReceiver extends HttpRequestResponseHandler {
	private HashMap fieldMap = null;

	public RestJsonReceiver(IntegrationContext context) {
		super(context);
	}

	public void initialize(String operation) throws Exception {
		super.initialize();
	}

	public HashMap getFieldMap() {
		return fieldMap;
	}

	public String getJSONString() {
		return new JSONObject(fieldMap).toString();
	}

	@Override
	protected byte[] getRequestBody() {
		return getJSONString().getBytes();
	}

	/**
	 * Sends the fields and returns the reply.
	 */
	public String receive(HashMap fieldMap) throws Exception {
		// Set before sending because the body is built from it during sendRequest(); with method
		// GET no body goes out.
		this.fieldMap = fieldMap;
		return sendRequest();
	}
}
