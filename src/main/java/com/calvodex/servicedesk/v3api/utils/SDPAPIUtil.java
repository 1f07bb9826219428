package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the API: the client's address and the log of files read or written (FileIOAuditLog).
 */
public class SDPAPIUtil {

	public static String getClientIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * Logs a file taken in (isImport) or given out through the URL: what it is, the entity and
	 * column it belongs to, by whom, in which module, from which address.
	 */
	public static void logFileIO(String url, String description, Long entityId, String columnRef, Long userId, String module, String clientIP, boolean isImport) throws Exception {
		Row row = new Row("FileIOAuditLog");
		row.set("URL", url);
		row.set("DESCRIPTION", description);
		row.set("ENTITY_ID", entityId);
		row.set("COLUMN_REF", columnRef);
		row.set("USER_ID", userId);
		row.set("MODULE", module);
		row.set("CLIENT_IP", clientIP);
		row.set("IS_IMPORT", isImport);
		row.set("LOGGED_TIME", System.currentTimeMillis());
		DataObject log = new DataObject();
		log.addRow(row);
		ResourcesUtil.getInstance().add(log);
	}
}
