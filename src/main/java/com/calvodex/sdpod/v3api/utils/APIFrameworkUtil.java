package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Entities of the v3 API.
 */
public class APIFrameworkUtil {

	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
