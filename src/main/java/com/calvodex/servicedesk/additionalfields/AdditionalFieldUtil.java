package com.calvodex.servicedesk.additionalfields;

/**
 * Additional (custom) fields.
 */
public class AdditionalFieldUtil {

	public static boolean saveSelectableValueAsText(String categoryName) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
