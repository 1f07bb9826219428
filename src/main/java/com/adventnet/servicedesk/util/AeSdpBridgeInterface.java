package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * What the reports and notifications ask of the service desk (implemented by com.adventnet.servicedesk.utils.AeSdpBridgeImpl).
 */
public interface AeSdpBridgeInterface {

	String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception;

	String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception;

	String getResourcesSummaryForNotification(DataObject dObject, Boolean showCost) throws Exception;

	String getSuggestionsForNotification(DataObject dObject) throws Exception;
}
