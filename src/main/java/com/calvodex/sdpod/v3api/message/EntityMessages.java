package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/**
 * The status an API answer carries: success.
 */
public class EntityMessages {

	public JSONObject getResponseStatus() {
		return new JSONObject().put("status_code", 2000).put("status", "success");
	}
}
