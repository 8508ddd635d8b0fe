/*
 * Holds the credentials that go into every request body.
 */
package com.meltedex.worker;

import java.util.Collections;

import org.json.JSONObject;

class ApiRequest {

	String		apiKey;
	String		applicationId;
	String		userId;
	/**
	 * Each instance gets its own object, and every body built from this request shares it.
	 */
	JSONObject	requestInfo = new JSONObject(Collections.singletonMap("device_os", "android"));

	ApiRequest(String apiKey, String applicationId, String userId) {
		this.apiKey = apiKey;
		this.applicationId = applicationId;
		this.userId = userId;
	}
}
