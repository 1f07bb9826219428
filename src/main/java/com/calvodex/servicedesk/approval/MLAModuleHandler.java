package com.calvodex.servicedesk.approval;

/**
 * A module's approval settings in the approval engine.
 */
public class MLAModuleHandler {

	private final String stageColumn;

	public MLAModuleHandler(String stageColumn) {
		this.stageColumn = stageColumn;
	}

	/**
	 * The column of the module's records that holds their stage; null for a module without stages.
	 */
	public String getStageColumn() {
		return stageColumn;
	}
}
