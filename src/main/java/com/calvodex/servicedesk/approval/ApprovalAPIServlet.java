/*
 * Serves the approval endpoints by splitting the path into module, record id and action, and
 * finding the module's listener in MultiLevelApprovalUtil.allInstances. It places an APIRequest
 * carrying the module and id in APIContext so the listener's hooks can read them. The summary
 * comes from the listener's APIResult. The history is built here from an ApprovalHistory query
 * that the listener narrows, with each level's stage taken from a map kept in the request.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approvals of the API, for each module of the approval engine: GET
 * /api/v3/<module>s/<id>/approval_summary (the record's approvals by stage; 404 for a module
 * without stages) and GET /api/v3/<module>s/<id>/approval_history (the actions on the record's
 * approval levels, newest first).
 */
public class ApprovalAPIServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// String.valueOf turns a null path info into "null", which splits into one segment and
		// ends in 404. For example, "/changes/12/approval_summary" splits into "", "changes", "12"
		// and "approval_summary".
		String[] path = String.valueOf(request.getPathInfo()).split("/");
		// Only a four-segment path whose first part ends in "s" yields a module, so "changes"
		// becomes "change". Any other path yields "", which has no instance.
		String module = path.length == 4 && path[1].endsWith("s") ? path[1].substring(0, path[1].length() - 1) : "";
		Map<String, Object> instance = MultiLevelApprovalUtil.allInstances.get(module);
		// The instance check comes first, so path[2] is only read for a four-segment path. The
		// digit check keeps Long.valueOf away from a non-numeric id.
		if (instance == null || !path[2].matches("\\d+")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Long moduleId = Long.valueOf(path[2]);
		MLAModuleListener listener = (MLAModuleListener) instance.get("approval_listener");
		APIRequest apiRequest = new APIRequest(ServiceDeskUtil.getInstance().getUserId());
		apiRequest.setTransientValue("approval_module", module);
		apiRequest.setTransientValue("approval_module_id", moduleId);
		// Set before the listener runs, since MultiLevelApprovalUtil.getModule reads the module
		// back from the call in APIContext.
		APIContext.setAPIRequest(apiRequest);
		try {
			JSONObject answer = null;
			if ("approval_summary".equals(path[3])) {
				APIResult result = listener.getApprovalSummary(moduleId, module, apiRequest);
				answer = result == null ? null : result.er.getResultJSON(EntityOperation.GET);
			} else if ("approval_history".equals(path[3])) {
				answer = getHistory(listener, apiRequest);
			}
			// A null summary result and an action other than the two known ones both end here as
			// 404.
			if (answer == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(answer.toString());
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			// Cleared on every outcome, so the thread does not carry this call into the next
			// request it serves.
			APIContext.setAPIRequest(null);
		}
	}

	private static JSONObject getHistory(MLAModuleListener listener, APIRequest apiRequest) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalHistory"));
		query.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
		// LEVEL_STAGE_MAP is read only after this hook has run, so a map the hook stores in the
		// request is seen.
		listener.modifyApprovalHistoryListQuery(new ListInfo(), query, apiRequest);
		Map stages = (Map) apiRequest.getTransientValue("LEVEL_STAGE_MAP");
		JSONArray history = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("ApprovalHistory");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// Each row becomes {id, operation, action_date, approval_level:{id, stage}}, with the
			// stage looked up in the map by the row's level id.
			history.put(new JSONObject().put("id", row.get("ID")).put("operation", row.get("OPERATION")).put("action_date", row.get("ACTION_DATE"))
					.put("approval_level", new JSONObject().put("id", row.get("APPROVAL_LEVEL_ID")).put("stage", stages.get(row.get("APPROVAL_LEVEL_ID")))));
		}
		return new JSONObject().put("approval_history", history);
	}
}
