package com.calvodex.sdpod.v3api.entity;

/**
 * An entity of the v3 API.
 */
public class Entity {

	public static Entity getByName(String name) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
