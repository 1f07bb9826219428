package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Which reports and report folders a user sees.
 */
public class CustomReportUtil {

	private static CustomReportUtil customReportUtil = null;
	private static final String DETAILS = "CustomReport_Details";

	public static CustomReportUtil getInstance() {
		if (customReportUtil == null) {
			customReportUtil = new CustomReportUtil();
		}
		return customReportUtil;
	}

	/**
	 * The reports the user sees, with their folder and owner: system reports (owner -1), the user's
	 * own and public ones; a restricted user sees public ones of the technicians of their sites and
	 * no SQL query reports. viewName "2" keeps the SQL query reports, folderId one folder.
	 */
	public SelectQueryImpl getReportItemsQuery(String viewName, Long folderId, Long userId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(DETAILS));
		query.addJoin(new Join(DETAILS, "CustomReport_Folder", new String[] {"FOLDER_ID"}, new String[] {"FOLDER_ID"}, 2));
		query.addJoin(new Join(DETAILS, "AaaUser", new String[] {"OWNERID"}, new String[] {"USER_ID"}, 1));
		String[][] columns = {{DETAILS, "REPORTID", "id"}, {DETAILS, "REPORTTYPE_ID", "ReportType ID"}, {DETAILS, "REPORT_NAME", "Name"},
				{DETAILS, "DESCRIPTION", "Description"}, {"CustomReport_Folder", "FOLDER_NAME", "Folder"}, {DETAILS, "IS_PUBLIC", "Public report"},
				{DETAILS, "MODULE_ID", "MODULE_ID"}, {"AaaUser", "FIRST_NAME", "Owner"}, {DETAILS, "OWNERID", "OwnerID"}};
		for (String[] column : columns) {
			query.addSelectColumn(Column.getColumn(column[0], column[1], column[2]));
		}
		Column owner = Column.getColumn(DETAILS, "OWNERID");
		Criteria criteria = new Criteria(owner, new Long[] {-1L, userId}, 8);
		Criteria isPublic = new Criteria(Column.getColumn(DETAILS, "IS_PUBLIC"), Boolean.TRUE, 0);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			criteria = criteria.or(isPublic.and(new Criteria(owner, ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(userId, "Assets"), 8)))
					.and(Column.getColumn(DETAILS, "REPORTTYPE_ID"), 2, 1);
		} else {
			criteria = criteria.or(isPublic);
		}
		if ("2".equals(viewName)) {
			criteria = criteria.and(Column.getColumn(DETAILS, "REPORTTYPE_ID"), 2, 0);
		}
		if (folderId != null) {
			criteria = criteria.and(Column.getColumn(DETAILS, "FOLDER_ID"), folderId, 0);
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(DETAILS, "REPORTID"), true));
		return query;
	}

	/**
	 * Folders hidden from a user without the roles to run their reports: audit reports need
	 * ViewInventoryWS, CI history reports ViewInventoryWS or EnableCMDB.
	 */
	public List<String> getRejectFilesListBasedOnPermission() throws Exception {
		List<String> folders = new ArrayList<String>();
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		if (!util.isUserContainsRole("ViewInventoryWS")) {
			folders.add("sdp.folder.auditreport");
			if (!util.isUserContainsRole("EnableCMDB")) {
				folders.add("sdp.folder.cihistoryreport");
			}
		}
		return folders;
	}
}
