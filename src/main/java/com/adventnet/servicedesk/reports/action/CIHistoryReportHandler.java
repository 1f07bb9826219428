/*
 * Handles configuration-item history reports as a Struts action. It requires report authorisation
 * and at least one of the ViewInventoryWS or EnableCMDB roles, with no helpdesk check. It branches
 * on "module" to set up the filter page, generate or page through reports, save, edit, print
 * preview or return criteria operators as XML. State carries over between requests through
 * ReportUtil user properties keyed by the user id plus a suffix. Unlike the audit handler it has
 * no fallback branch: an unknown module, or one whose permission is missing, reaches the final
 * forward with its name unchanged. A module set to null means the response has already been
 * written.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CIHistoryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.generate.ReportGenerator;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CIHistoryReportHandler extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		String reportIdStr = request.getParameter("report_id");
		// The string "null" counts as absent. A non-numeric id throws outside the try, so it is
		// not shown through showErrorMessage.
		Long report_Id = (reportIdStr != null && !"null".equals(reportIdStr))?Long.valueOf(reportIdStr):null;
		String module = request.getParameter("module");

		String moduleIdStr = request.getParameter("moduleID");
		Long module_Id = (moduleIdStr != null && !"null".equals(moduleIdStr))?Long.valueOf(moduleIdStr):null;
		ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(mapping, report_Id, module_Id, module);
		if(isAuthorised != null){
			return isAuthorised;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// Access is refused only when the user has neither role; either one is enough.
		if (!sdUtil.isUserContainsRole("ViewInventoryWS") && !sdUtil.isUserContainsRole("EnableCMDB"))
		{
			return ReportUtil.getInstance().throwReportException(mapping, "CI History Report is accessed without permission");
		}
		
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		// The permission flags, locale, form cast and util object are built before the try, so any
		// failure here leaves execute directly.
		Boolean canView = sdAuthUtil.isUserPermitted(request, "ViewReports");
		Boolean canCreate = sdAuthUtil.isUserPermitted(request, "CreateReports");
		Boolean canModify = sdAuthUtil.isUserPermitted(request, "ModifyReports");
		Boolean canDelete = sdAuthUtil.isUserPermitted(request, "DeleteReports");
		Locale locale = ResourcesUtil.getInstance().getLocale(request);
		CIHistoryReportHandlerForm ciForm = (CIHistoryReportHandlerForm) form;
		CIHistoryReportUtil ciHis = new CIHistoryReportUtil(userId);
		ciHis.setReportType(ciForm.getReportType());
		ReportRequestHandler reqObj=new ReportRequestHandler();
		try {
			if ("CIHistoryPage".equals(module) && canView) {
				request.setAttribute("isCIHistoryReport", "true");
				// Both the new-report page and the edit page use these same starting filter
				// attributes: column 0 as a long and filter type "2".
				request.setAttribute("dateFilterColumn", 0l);
				request.setAttribute("dateFilterType", "2");
				ciHis.setModuleID(ciForm.getModuleID());
				ciHis.setReportName(ciForm.getReportName());
				ciHis.setReportTitle(ciForm.getReportTitle(), request);
				ReportConfig.getInstance().showCustomFilterPage(userId, locale, request);
				request.setAttribute("date_columns", ReportUtil.getInstance().getCIHistoryFilterColumns(true, null, locale));
				request.setAttribute("IsCIHistory", "true");
				
			} else if ("show_report_page".equals(module) && canView) {
				Properties prop = ReportUtil.getInstance().getProperties(request, false);
				Long historyReportId = ciForm.getHistoryReport();
				ciHis.setDateFilterColumn(ciForm.getDateFilterColumn());
				ciHis.setPreDateFilterType(ciForm.getPreDateFilterType());
				ciHis.setDateFilterType(ciForm.getDateFilterType());
				ciHis.setPreFromDate(ciForm.getPreFromDate());
				ciHis.setPreToDate(ciForm.getPreToDate());
				ciHis.setHistoryReport(historyReportId);
				ciHis.setFreshReport(true);
				// The criteria columns chosen on the request are handed to the util before the
				// report is built.
				ciHis.setCriteriaDetails(ReportGenerator.getCriteriaColumns(request));
				request.setAttribute("report",ciHis.generateReport(request, prop));
				// The page count is read from a static accessor right after generation, and the
				// first page index is "0".
				request.setAttribute("TOTAL_PAGES", CIHistoryReportUtil.getQNumberOfPages());
				request.setAttribute("PAGE_INDEX", "0");
				request.setAttribute("isCIHistory", "true");
				ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
				request.setAttribute("fromCIHistoryReport", "CIHistory");
			} else if ("generate_next_report_page".equals(module) && canView) {
				// Paging copies TOTAL_PAGES and PAGE_INDEX into both the Properties and the
				// request. A missing parameter makes setProperty throw NullPointerException, which
				// the catch below reports.
				Properties prop = ReportUtil.getInstance().getProperties(request, true);
				prop.setProperty("TOTAL_PAGES", request.getParameter("TOTAL_PAGES"));
				prop.setProperty("PAGE_INDEX", request.getParameter("PAGE_INDEX"));
				request.setAttribute("TOTAL_PAGES", request.getParameter("TOTAL_PAGES"));
				request.setAttribute("PAGE_INDEX",request.getParameter("PAGE_INDEX"));
				request.setAttribute("report",DesignerObject.getDesignerObject(userId).getPage(request, prop));
				request.setAttribute("isCIHistory", "true");
				module = "show_report_page";
				request.setAttribute("fromCIHistoryReport", "CIHistory");
			} else if ("generate_report".equals(module) && canView) {
				Properties prop = ReportUtil.getInstance().getProperties(request, false);
				request.setAttribute("report", ciHis.generateCompiledReport(request, prop,locale));
				request.setAttribute("TOTAL_PAGES", CIHistoryReportUtil.getQNumberOfPages());
				request.setAttribute("PAGE_INDEX","0");
				module = "show_report_page";
				// report_id is required here; a missing or bad value is caught and shown as an
				// error.
				ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", new Long(request.getParameter("report_id")));
				request.setAttribute("fromCIHistoryReport", "CIHistory");
				request.setAttribute("isCIHistory", "true"); 
				// A saved report marks _freshReport FALSE, whereas show_report_page marks it TRUE.
				ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.FALSE);
				String folderid =ReportUtil.getInstance().getFolderID(request.getParameter("report_id"));
				// Wrapped in a one-element array because getFolderNames takes an array of ids.
				String[] folderids = {""};
				folderids[0] = folderid;
				request.setAttribute("folderDetails",ReportDataUtil.getInstance().getFolderNames(folderids));
			} else if ("save_report".equals(module) && canView) {
				request.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[])null));
				// The report type stored here is "CIHistory Reports", while the audit handler
				// stores "Audit Reports" under the same key.
				ReportUtil.getInstance().setUserReportProperties(userId+"_reportType", "CIHistory Reports");
				return mapping.findForward(module);
			} else if ("save_report_as".equals(module) && canView && canCreate) {
				ciHis.setReportName(request.getParameter("reportName"));
				ciHis.setReportDesc(request.getParameter("desc"));
				// A missing or non-numeric folderId throws before the inner try and reaches the
				// outer catch, not the status reply.
				ciHis.setFolderId(new Long(request.getParameter("folderId")));
				ciHis.setReportVisibility(request.getParameter("ispublic"));
				ReportUtil.getInstance().removeUserProperty(userId+"_editedReport");
				String status = "success";
				Long reportId = null;
				try { 
					DataObject dObj = ReportUtil.getInstance().getDesignerObject(userId,request).saveReport(request);
					// The new report id is read only if the saved DataObject has a
					// CustomReport_Details table; otherwise the reply ends in "_null".
					if(dObj.containsTable("CustomReport_Details")){
						reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
						ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",reportId);
					}
					Long folder_Id = ciHis.getFolderId();
					HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
					String folderName = (String) hashFolderNames.get(ciHis.getFolderId().toString());
					ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report","Report Added"+ "\nReport ID:"+reportId+ "\nReport Name: "+ciHis.getReportName() + "\nFolder ID: "+folder_Id+ "\nFolder Name: "+folderName ,"Report Added", 2, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
					status = ex.getMessage();
				}
				PrintWriter pout = response.getWriter();
				// The plain-text reply is status plus "_" plus id, for example "success_1234", or
				// the exception message when saving or logging failed.
				pout.print(status + "_"+reportId);
				pout.close();
				ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
				// Null skips forwarding because the writer has already been closed.
				return null;
			}
			else if("print_preview".equals(module) && canView) {
				Properties prop = ReportUtil.getInstance().getProperties(request, false);
				// Print preview asks for all pages in one output.
				prop.setProperty("EXPORT_ALL_PAGES", "true");
				request.setAttribute("report",ciHis.generateReport(request, prop));
			} else if("edit_report".equals(module) && canView && canModify){
				request.setAttribute("CIHistory_report", ReportUtil.getInstance().getCIQueryReportTitle());
				request.setAttribute("isCIHistoryReport", "true");
				request.setAttribute("dateFilterColumn",0l);
				request.setAttribute("dateFilterType", "2");
				request.setAttribute("date_columns", ReportUtil.getInstance().getCIHistoryFilterColumns(true, null, locale));
				request.setAttribute("IsCIHistory", "true");
				// Saved state is loaded only when report_id is present: user properties are
				// cleared, then the report is loaded and _reportId, _freshReport and _editedReport
				// are updated.
				if(request.getParameter("report_id") != null)
				{
					ReportUtil.getInstance().clearUserProperties(userId);
					ciHis.editReport(request, userId, locale);
					ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",new Long(request.getParameter("report_id")));
					ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
					ReportUtil.getInstance().setUserReportProperties(userId+"_editedReport",Boolean.TRUE);
				}
				
				// Filter-page setup runs after any saved report has been loaded into user state.
				// The module is then switched so the same page used for new CI history reports is
				// shown.
				ReportConfig.getInstance().showCustomFilterPage(userId, locale, request);
				module = "CIHistoryPage";
			}
			else if("get_criteria_operator".equals(module) && canView)
			{
				// column_id is required; a missing value throws NumberFormatException, which is
				// shown as an error.
				getCriteriaOperatorForColumn(response, new Long(request.getParameter("column_id")), userId, locale);
				// Null signals below that the XML has been written and no forward should follow.
				module = null;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			ReportUtil.getInstance().showErrorMessage(response, exception);
			return null;
		}
		if(module == null)	{
			return null;
		}
		else
		{
			return mapping.findForward(module);
		}
	}

/**
 * Writes the criteria operators for one column as XML. If getCriterias returns null, only the XML
 * declaration is sent. Exceptions are printed and passed on to the caller, which shows the error.
 */
private void getCriteriaOperatorForColumn(HttpServletResponse res, Long columnId, Long userId, Locale locale) throws Exception
	{
		try
		{
			// The module id comes from the per-user report property, not from the request.
			Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
			DataObject dObj = ReportConfig.getInstance().getCriterias(moduleId, columnId, locale);
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			if(dObj != null){
				SDResourceBundle bnd = new SDResourceBundle(locale);
				Iterator it = dObj.getRows("ReportCriteria");
				Row critype = dObj.getFirstRow("ReportCriteriaType");
				// One ReportCriteriaType element, carrying the name and id from the first
				// ReportCriteriaType row, wraps every operator row.
				sb.append("<ReportCriteriaType criteria_type='"+critype.get("CRITERIA_TYPE")+"' criteria_typeid='"+critype.get("CRITERIA_TYPEID")+"'>");
				while(it.hasNext())
				{
					Row row1 = (Row)it.next();
					// The display name is a resource lookup keyed by the criteria id, so id 5 uses
					// the key "sdp.criteria.5".
					sb.append("<ReportCriteria criteria_id=\""+row1.get("CRITERIA_ID").toString()+"\" criteria_name=\""+bnd.getString("sdp.criteria."+row1.get("CRITERIA_ID"))+"\"/>");
				}
				sb.append("</ReportCriteriaType>");
			}
			// The content type and UTF-8 encoding are set before getWriter, because the servlet
			// API applies an encoding only if it is set before the writer is obtained.
			res.setContentType("text/xml");
			res.setCharacterEncoding("UTF-8");
			res.getWriter().write(sb.toString());
		} 
		catch(Exception e1) 
		{
			e1.printStackTrace();
			throw e1;
		}	
	}
}
