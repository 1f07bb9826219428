package com.adventnet.servicedesk.reports.utils;

/**
 * The user's report designer: the one that generated the user's last report (see
 * ReportUtil.getDesignerObject).
 */
public class DesignerObject {

	public static CoreReportDesigner getDesignerObject(Long userId) throws Exception {
		return ReportUtil.getInstance().getDesignerObject(userId, null);
	}
}
