package com.adventnet.servicedesk.util;

import org.json.JSONArray;

/**
 * What the reports and approvals ask of the service desk (implemented by com.adventnet.servicedesk.utils.AeSdpBridgeImpl).
 */
public interface AeSdpBridgeInterface {

	String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception;

	/**
	 * The release module's stages: [{id, name, stage_index}].
	 */
	JSONArray getAllReleaseStageDataFromCache() throws Exception;
}
