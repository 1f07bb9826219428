package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

/**
 * The change module's approval hooks: a stage is completed or cancelled by a change status
 * marked so (ChangeStatus.STAGE_STATE "completed" or "cancelled").
 */
public class ChangeMLAModuleListener extends MLAModuleListener {

	/**
	 * The module the approvers' replies act on.
	 */
	public String getApprovalReplyInfo() {
		return "change";
	}

	protected ArrayList<Long> stageApprovalStatuses() throws Exception {
		return getStatuses("completed");
	}

	protected ArrayList<Long> stageRejectedStatuses() throws Exception {
		return getStatuses("cancelled");
	}

	private static ArrayList<Long> getStatuses(String stageState) throws Exception {
		ArrayList<Long> ids = new ArrayList<Long>();
		DataAccessUtil.getInstance().get("ChangeStatus", new Criteria(Column.getColumn("ChangeStatus", "STAGE_STATE"), stageState, 0))
				.get("ChangeStatus", "ID").forEachRemaining(id -> ids.add((Long) id));
		return ids;
	}
}
