package com.calvodex.servicedesk.utils;

import java.util.ArrayList;

/**
 * Custom modules and their fields.
 */
public class CustomModuleUtil {

	public static Long getEntityIDForField(Long fieldId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public static ArrayList<Long> getReportModulesForField(Long fieldId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
