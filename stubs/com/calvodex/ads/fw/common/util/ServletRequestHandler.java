// Stand-in for the two-factor framework's request helper: the form fields of a request (of a multipart one, those the container parsed).
package com.calvodex.ads.fw.common.util;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServletRequestHandler {

	/** {"REQUEST_PARAMS": {name: first value}} */
	public static JSONObject getMultipartRequestParamters(HttpServletRequest request) {
		JSONObject params = new JSONObject();
		request.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
		return new JSONObject().put("REQUEST_PARAMS", params);
	}
}
