package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import org.json.JSONArray;

/**
 * What the reports, notifications and approvals ask of the service desk (implemented by com.adventnet.servicedesk.utils.AeSdpBridgeImpl).
 */
public interface AeSdpBridgeInterface {

	String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception;

	/**
	 * The release module's stages: [{id, name, stage_index}].
	 */
	JSONArray getAllReleaseStageDataFromCache() throws Exception;

	String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception;

	String getResourcesSummaryForNotification(DataObject dObject, Boolean showCost) throws Exception;

	String getSuggestionsForNotification(DataObject dObject) throws Exception;
}
