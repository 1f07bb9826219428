/*
 * Reads the approval summary and approval history of changes through the v3 API. Each JSON record
 * is reduced to a short string or a list of ids for comparison. ids turns an array of records into
 * the list of their id values, and turns a missing array into "[]".
 */
package com.calvodex.servicedesk.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.TestServer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MLAModuleListenerTest {

	@Test
	void summarisesApprovalsByStageInStageOrder() throws Exception {
		JSONArray summary = new JSONObject(TestServer.get("administrator", "/api/v3/changes/1/approval_summary").body()).getJSONArray("approval_summary");
		List<String> stages = new ArrayList<String>();
		for (int i = 0; i < summary.length(); i++) {
			JSONObject stage = summary.getJSONObject(i);
			// optString gives "" when a stage has no comment, which is why the Implementation
			// entry has two spaces in a row.
			stages.add(stage.getJSONObject("stage").getString("name") + " " + stage.getString("state") + " " + stage.getBoolean("has_approvals") + " "
					+ stage.optString("comment") + " " + ids(stage.optJSONArray("approval_levels")));
		}
		assertEquals(List.of("Submission visited false Submitted []", "Planning completed true Plan ready [1]", "Approval cancelled true Rejected on review [2]",
				"Implementation skipped false  []", "Review in_progress false Reviewing []", "Close upcoming true  []"), stages);

		// allInstances is a class field shared by the whole run, so the purchase entry is removed
		// in finally. Even while it is registered, the purchase summary is expected to answer 404.
		MultiLevelApprovalUtil.allInstances.put("purchase", Map.of("approval_handler", new MLAModuleHandler(null), "approval_listener", new ChangeMLAModuleListener()));
		try {
			assertEquals(404, TestServer.get("administrator", "/api/v3/purchases/1/approval_summary").statusCode());
		} finally {
			MultiLevelApprovalUtil.allInstances.remove("purchase");
		}
	}

	@Test
	void listsHistoryOfTheRecordsLevelsNewestFirst() throws Exception {
		JSONArray history = history(1);
		// The history is listed newest first, so the ids are not in ascending order.
		assertEquals("[2, 4, 1]", ids(history));
		assertEquals("Approval", history.getJSONObject(0).getJSONObject("approval_level").getJSONObject("stage").getString("name"));
		assertEquals("[3]", ids(history(2)));
		// An unknown change gives an empty approval_history array.
		assertEquals("[]", ids(history(99)));
	}

	private static JSONArray history(long changeId) throws Exception {
		return new JSONObject(TestServer.get("administrator", "/api/v3/changes/" + changeId + "/approval_history").body()).getJSONArray("approval_history");
	}

	private static String ids(JSONArray records) {
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; records != null && i < records.length(); i++) {
			ids.add(records.getJSONObject(i).get("id"));
		}
		return ids.toString();
	}
}
