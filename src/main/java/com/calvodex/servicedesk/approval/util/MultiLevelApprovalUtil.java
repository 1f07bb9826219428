package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.ChangeMLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approval engine's shared parts: the modules with approvals (each with its listener under
 * "approval_listener" and its handler under "approval_handler"), the approval statuses, and the
 * approval levels of a record (ApprovalLevel).
 */
public class MultiLevelApprovalUtil {

	/**
	 * ApprovalStatus ids.
	 */
	public static Long approved = 2L, denied = 3L;

	public static Map<String, Map<String, Object>> allInstances = new HashMap<String, Map<String, Object>>();

	private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;

	static {
		Map<String, Object> change = new HashMap<String, Object>();
		change.put("approval_listener", new ChangeMLAModuleListener());
		change.put("approval_handler", new MLAModuleHandler("STAGEID"));
		allInstances.put("change", change);
	}

	public static MultiLevelApprovalUtil getInstance() {
		if (multiLevelApprovalUtil == null) {
			multiLevelApprovalUtil = new MultiLevelApprovalUtil();
		}
		return multiLevelApprovalUtil;
	}

	/**
	 * The module of the current API call (its transient value "approval_module").
	 */
	public String getModule() {
		return (String) APIContext.getAPIRequest().getTransientValue("approval_module");
	}

	public String getApprovalLevelEntityName(String module) {
		return module + "_approval_level";
	}

	/**
	 * A list's search criteria: the field compared with the value.
	 */
	public JSONObject getSearchCriteria(String field, Object value, String condition) {
		return new JSONObject().put("field", field).put("condition", condition).put("value", value);
	}

	/**
	 * A further search criteria joined to the first by the logical operator.
	 */
	public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator) {
		return getSearchCriteria(field, value, condition).put("logical_operator", logicalOperator);
	}

	/**
	 * The number of the record's levels in the stage that are not deleted.
	 */
	public int getApprovalLevelCount(Long moduleId, Long stageId, String module, Object unused) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "MODULE"), module, 0).and(Column.getColumn("ApprovalLevel", "MODULEID"), moduleId, 0)
				.and(Column.getColumn("ApprovalLevel", "STAGEID"), stageId, 0).and(Column.getColumn("ApprovalLevel", "DELETED"), false, 0);
		return DataAccessUtil.getInstance().get("ApprovalLevel", criteria).size("ApprovalLevel");
	}

	/**
	 * The record's levels through the levels list of the API, paged and searched by listInfo.
	 */
	public JSONArray getApprovalLevels(String module, Long moduleId, Object unused1, Object unused2, Object unused3, JSONObject listInfo, String entityName) throws Exception {
		return SDPAPIUtil.invokeListAPICall(entityName, listInfo, "/" + module + "s/" + moduleId + "/approval_levels", ServiceDeskUtil.getInstance().getUserId(), true, false)
				.er.getResultJSON(EntityOperation.GET).getJSONArray("approval_levels");
	}
}
