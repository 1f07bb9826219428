package com.calvodex.servicedesk.reports.utils;

/**
 * Report metadata of the modules.
 */
public class ReportAPI {

	private static final ReportAPI INSTANCE = new ReportAPI();

	public static ReportAPI getInstance() {
		return INSTANCE;
	}

	public long getMaximumOrderIdForModule(Long moduleId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getDataType(String className) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public Long getSubModuleID(Long moduleId, String tableName) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
