/*
 * Declares what report, notification and approval code asks of the service desk: criteria limited
 * to the signed-in user, a permission check, and display texts; every method may throw.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import org.json.JSONArray;

/**
 * What the reports, notifications and approvals ask of the service desk (implemented by com.adventnet.servicedesk.utils.AeSdpBridgeImpl).
 */
public interface AeSdpBridgeInterface {

	Criteria getShareRequestCriteria(Long userId, String workOrderAlias) throws Exception;

	/**
	 * In AeSdpBridgeImpl, siteId "-2" means all of the signed-in user's sites; any other value is
	 * matched as given.
	 */
	Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias) throws Exception;

	Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception;

	boolean isUserPermittedTo(String permission) throws Exception;

	/**
	 * AeSdpBridgeImpl returns null, meaning no restriction, for a user with the SDAdmin role.
	 */
	Criteria getCriteriaForModuleReports(String tableName, String module) throws Exception;

	/**
	 * In AeSdpBridgeImpl, "Cost" in table X, when another field is also named "Cost", gives "Cost
	 * (X)".
	 */
	String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception;

	/**
	 * The release module's stages: [{id, name, stage_index}].
	 */
	JSONArray getAllReleaseStageDataFromCache() throws Exception;

	String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception;

	String getResourcesSummaryForNotification(DataObject dObject, Boolean showCost) throws Exception;

	String getSuggestionsForNotification(DataObject dObject) throws Exception;
}
