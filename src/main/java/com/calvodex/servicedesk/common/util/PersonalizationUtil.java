/*
 * Reads the signed-in user's stored personalization from UserPersonalization by user id, name and
 * sub-name, through a lazily made single instance. When no row matches, the report reorder name
 * falls back to ReportHome's default order and any other name gives null.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;

/**
 * The signed-in user's stored personalizations: UserPersonalization rows by name and sub-name.
 */
public class PersonalizationUtil {

	private static PersonalizationUtil personalizationUtil = null;

	public static PersonalizationUtil getInstance() {
		if (personalizationUtil == null) {
			personalizationUtil = new PersonalizationUtil();
		}
		return personalizationUtil;
	}

	/**
	 * The stored value; for the report order without one, the order of the folder table.
	 */
	public String getUserPersonalization(String name, String subName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalization", "USERID"), ServiceDeskUtil.getInstance().getUserId(), 0)
				.and(Column.getColumn("UserPersonalization", "NAME"), name, 0).and(Column.getColumn("UserPersonalization", "SUBNAME"), subName, 0);
		Row row = DataAccessUtil.getInstance().get("UserPersonalization", criteria).getFirstRow("UserPersonalization");
		if (row != null) {
			return row.getString("PERSONALIZATIONVALUE");
		}
		// Only the report reorder name has a default, so a user who never reordered sees the
		// default order. The sub-name plays no part in this fallback.
		return ReportHome.report_Reorder.equals(name) ? ReportHome.getInstance().getDefaultReorderJSON() : null;
	}
}
