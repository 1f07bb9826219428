package com.calvodex.servicedesk.reports.home;

/**
 * A report as the reports home lists it.
 */
public class ReportHomeView {
	public Long report_id;
	public int report_type_id;
	public String report_name;
	public String report_desc;
	public String report_folder;
	public Boolean report_priviledge;
	public boolean isAPISupported;
	public String owner;
	public boolean candelete = false;
	public boolean canEdit = true;

	/**
	 * name(id), then what the user may do with it.
	 */
	public String toString() {
		return report_name + "(" + report_id + ")" + (candelete ? " delete" : "") + (canEdit ? " edit" : "");
	}
}
