/*
 * Struts form bean with three report page fields: date filter kind, module id and title.
 * CustomReportHandlerAction casts its form to this type and passes it to ReportRequestHandler.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

/**
 * The fields of the report pages.
 */
public class CustomReportHandlerForm extends ActionForm {

	private String preDateFilterType;
	private Long moduleID;
	private String reportTitle;

	public String getPreDateFilterType() {
		return preDateFilterType;
	}

	public void setPreDateFilterType(String preDateFilterType) {
		this.preDateFilterType = preDateFilterType;
	}

	public Long getModuleID() {
		return moduleID;
	}

	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}
}
