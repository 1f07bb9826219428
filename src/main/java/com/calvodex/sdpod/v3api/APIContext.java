package com.calvodex.sdpod.v3api;

/**
 * The API call the current thread serves.
 */
public class APIContext {

	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	/**
	 * Set by the API's entry for the call, null when it ends.
	 */
	public static void setAPIRequest(APIRequest request) {
		REQUEST.set(request);
	}
}
