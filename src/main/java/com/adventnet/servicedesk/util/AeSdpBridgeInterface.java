package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;

/**
 * What the reports ask of the service desk (implemented by com.adventnet.servicedesk.utils.AeSdpBridgeImpl).
 */
public interface AeSdpBridgeInterface {

	Criteria getShareRequestCriteria(Long userId, String workOrderAlias) throws Exception;

	Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias) throws Exception;

	Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception;

	boolean isUserPermittedTo(String permission) throws Exception;

	Criteria getCriteriaForModuleReports(String tableName, String module) throws Exception;

	String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception;
}
