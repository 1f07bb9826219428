package com.calvodex.sdpod.v3api;

/**
 * The operation whose answer an API result is rendered for.
 */
public enum EntityOperation {
	GET
}
