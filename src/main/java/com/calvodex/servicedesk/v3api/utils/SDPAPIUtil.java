package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;

/**
 * Helpers of the API layer.
 */
public class SDPAPIUtil {

	/**
	 * Both criteria ANDed; either may be null.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return first == null ? second : second == null ? first : first.and(second);
	}
}
