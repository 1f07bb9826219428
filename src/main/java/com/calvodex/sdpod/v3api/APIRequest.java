package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

/**
 * One call of the API: who makes it, and values the call's parts hand on to each other.
 */
public class APIRequest {

	public Long userId;

	private final Map<String, Object> transientValues = new HashMap<String, Object>();

	public APIRequest(Long userId) {
		this.userId = userId;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}
}
