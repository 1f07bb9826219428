/*
 * Builds an API answer in a single JSON object: setData puts the records under the response's name
 * and addMessages adds the status under "response_status". getResultJSON hands back that same
 * object whatever the operation.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer of an API call: {"<name>": [records], "response_status": {...}} and, for lists,
 * "list_info".
 */
public class EntityOrRelationshipResponse {

	private final String name;
	private final JSONObject result = new JSONObject();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public void setData(JSONObject[] data) {
		// A second call replaces the records under the name rather than adding to them.
		result.put(name, new JSONArray(data));
	}

	public void addMessages(EntityMessages messages) {
		result.put("response_status", messages.getResponseStatus());
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return result;
	}
}
