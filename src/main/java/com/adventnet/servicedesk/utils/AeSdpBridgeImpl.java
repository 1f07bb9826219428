package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import org.json.JSONArray;

/**
 * What the reports ask of the service desk about the signed-in user: shared requests, groups,
 * sites, permissions and custom-field names.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	/**
	 * Requests shared with the user (WorkOrderSharedUsers).
	 */
	public Criteria getShareRequestCriteria(Long userId, String workOrderAlias) throws Exception {
		SelectQueryImpl shared = new SelectQueryImpl(Table.getTable("WorkOrderSharedUsers"));
		shared.addSelectColumn(Column.getColumn("WorkOrderSharedUsers", "WORKORDERID"));
		shared.setCriteria(new Criteria(Column.getColumn("WorkOrderSharedUsers", "USERID"), userId, 0));
		return new Criteria(Column.getColumn(workOrderAlias, "WORKORDERID"), new DerivedColumn("WORKORDERID", shared), 8);
	}

	/**
	 * Changes of the site, or of the user's sites for "-2".
	 */
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return new Criteria(Column.getColumn(tableAlias, "SITEID"), "-2".equals(siteId) ? util.getUserSites(util.getUserId()).keySet() : siteId, 8);
	}

	/**
	 * Problems of the user's groups (ProblemToQueue).
	 */
	public Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return new Criteria(Column.getColumn("ProblemToQueue", "QUEUEID"), util.getGroupsForTechnician(util.getUserId()), 8);
	}

	public boolean isUserPermittedTo(String permission) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
	}

	/**
	 * SDAdmin sees every task or work log of the module; others their own (OWNERID).
	 */
	public Criteria getCriteriaForModuleReports(String tableName, String module) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return util.isUserContainsRole("SDAdmin") ? null : new Criteria(Column.getColumn(tableName, "OWNERID"), util.getUserId(), 0);
	}

	/**
	 * The custom field's name, followed by its table when another field already has that name.
	 */
	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception {
		Criteria same = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), displayName, 0, false)
				.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 1).or(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 1)));
		return DataAccessUtil.getInstance().get("ColumnAliases", same).containsTable("ColumnAliases") ? displayName + " (" + tableName + ")" : displayName;
	}

	public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception {
		return bundle.getString(statusName);
	}

	public JSONArray getAllReleaseStageDataFromCache() throws Exception {
		throw new UnsupportedOperationException("This program has no release module");
	}

	public String getResourcesSummaryForNotification(DataObject dObject, Boolean showCost) throws Exception {
		throw new UnsupportedOperationException("This program has no resource questions of service requests");
	}

	/**
	 * This program has no solutions module: nothing to suggest.
	 */
	public String getSuggestionsForNotification(DataObject dObject) throws Exception {
		return null;
	}
}
