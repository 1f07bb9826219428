package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The admin audit history (AdminAuditHistory): who changed which field of an admin setting when,
 * from what to what.
 */
public class AdminAuditHistoryUtil {

	private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

	public static synchronized AdminAuditHistoryUtil getInstance() {
		if (adminAuditHistoryUtil == null) {
			adminAuditHistoryUtil = new AdminAuditHistoryUtil();
		}
		return adminAuditHistoryUtil;
	}

	/**
	 * One entry per changed field of the entity (params module, entityId, operation); for a
	 * deletion (param deletedColumnName) one entry of the deleted data (params previousValue,
	 * currentValue). An entry of data shared by all helpdesks (param isCommonData) names none.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entity, Map<String, Object> params) throws Exception {
		if (params.containsKey("deletedColumnName")) {
			fieldDiffs = List.of(new FieldDiff((String) params.get("deletedColumnName"), params.get("previousValue"), params.get("currentValue")));
		}
		DataObject history = new DataObject();
		long now = System.currentTimeMillis();
		for (FieldDiff diff : fieldDiffs) {
			Row row = new Row("AdminAuditHistory");
			row.set("MODULE", params.get("module"));
			row.set("ENTITY_ID", params.get("entityId"));
			row.set("OPERATION", params.get("operation"));
			row.set("FIELD_NAME", diff.fieldName);
			row.set("PREVIOUS_VALUE", Objects.toString(diff.previousValue, null));
			row.set("CURRENT_VALUE", Objects.toString(diff.currentValue, null));
			row.set("HELPDESKID", Boolean.TRUE.equals(params.get("isCommonData")) ? null : MDHThreadLocal.getHelpdesk());
			row.set("USER_ID", MDHThreadLocal.getUserId());
			row.set("AUDIT_TIME", now);
			history.addRow(row);
		}
		ResourcesUtil.getInstance().add(history);
	}
}
