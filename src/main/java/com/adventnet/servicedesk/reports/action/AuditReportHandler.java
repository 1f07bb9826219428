/*
 * Handles the audit report pages as a Struts action. It rejects the request unless report
 * authorisation passes, the user holds the ViewInventoryWS role and the current thread's helpdesk
 * is the default one. It then branches on the "module" request parameter to fill request
 * attributes for the main page, report generation, paging, saving, editing and print preview.
 * Per-user state carries over between requests through ReportUtil user properties whose keys are
 * the user id plus a suffix such as "_reportId", "_freshReport" or "_editedReport". Most branches
 * end by forwarding to the mapping named by the module value, which some branches rewrite first; a
 * few return a forward directly or return null after writing the response themselves.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.form.AuditReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AuditReportHandler extends Action
{
	private static Logger logger = Logger.getLogger(AuditReportHandler.class.getName());

    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String reportIdStr = req.getParameter("report_id");
		// The literal string "null" counts as absent. Any other non-numeric value throws
		// NumberFormatException here, outside the try, so it leaves execute instead of being shown
		// through showErrorMessage.
		Long report_Id = (reportIdStr != null && !"null".equals(reportIdStr))?Long.valueOf(reportIdStr):null;
		String module = req.getParameter("module");
		logger.log(Level.INFO,"Module = "+module);
		String moduleIdStr = req.getParameter("moduleID");
		Long module_Id = (moduleIdStr != null && !"null".equals(moduleIdStr))?Long.valueOf(moduleIdStr):null;
		// A non-null forward means the report or module check failed, and that forward is returned
		// unchanged.
		ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(map, report_Id, module_Id, module);
		if(isAuthorised != null){
			return isAuthorised;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (!sdUtil.isUserContainsRole("ViewInventoryWS"))
		{
			return ReportUtil.getInstance().throwReportException(map, "Audit Report is accessed without permission");
		}
		
		// Users in any helpdesk other than the default one for this thread get the AuthError
		// forward, even if they hold the role.
		if (!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return map.findForward("AuthError");
		}
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
		try
		{
			req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.reports"));
			Locale locale = ResourcesUtil.getInstance().getLocale(req);
			AuditReportHandlerForm crf = (AuditReportHandlerForm)form;
			AuditReportUtil aru = new AuditReportUtil(userId);
			aru.setReportType(crf.getReportType());
			System.out.println("Inside custom report..."+module);
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewReports");
			Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreateReports");
			Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyReports");
			Boolean canDelete = sdAuthUtil.isUserPermitted(req, "DeleteReports");
			// Every branch except the last requires canView. When the module is unknown or a
			// permission is missing, control falls to the final else, which resets user state and
			// forwards to "failure".
			if("auditmainpage".equals(module) && canView)
			{
				aru.setReportTitle(crf.getReportTitle(), req);
				aru.setReportName(crf.getReportName());
				aru.setModuleID(crf.getModuleID());
				req.setAttribute("summary_reports", ReportUtil.getInstance().getQuerySummaryReports());
				req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null, locale));
			}
			else if("generate_next_report_page".equals(module) && canView)
			{
				Properties prop = ReportUtil.getInstance().getProperties(req, true);
				// Paging values go both into the Properties passed to getPage and into request
				// attributes for the view. A missing parameter makes Properties.setProperty throw
				// NullPointerException, which the outer catch reports.
				prop.setProperty("TOTAL_PAGES",  req.getParameter("TOTAL_PAGES"));
				prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
				req.setAttribute("TOTAL_PAGES",  req.getParameter("TOTAL_PAGES"));
				req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
				req.setAttribute("report", DesignerObject.getDesignerObject(userId).getPage(req, prop));
				// Rewritten so that the final forward shows the report page instead of looking up
				// a mapping named after this module.
				module = "show_report_page";
				req.setAttribute("fromAuditReport",true);
			}
			else if( "show_save_page".equals(module) && canView)
			{
				req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[])null));
			} 
			else if("save_report".equals(module) && canView)
			{
				req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[])null));
				ReportUtil.getInstance().setUserReportProperties(userId+"_reportType", "Audit Reports");
				// Returns directly with the same module name, which skips the code after the if
				// chain.
				return map.findForward(module);
			} 
			else if("save_report_as".equals(module) && canView && canCreate)
			{
				aru.setReportName(req.getParameter("reportName"));
				aru.setReportDesc(req.getParameter("desc"));
				// A missing or non-numeric folderId throws before the save and is caught by the
				// outer catch, not the inner one below.
				aru.setFolderId(new Long(req.getParameter("folderId")));
				aru.setReportVisibility(req.getParameter("ispublic"));
				ReportUtil.getInstance().removeUserProperty(userId+"_editedReport");
				String status = "success";
				Long reportId = null;
				// Failures while saving or logging become the status text, so the caller always
				// gets a plain-text reply rather than the error page.
				try {
					DataObject dObj = ReportUtil.getInstance().getDesignerObject(userId,req).saveReport(req);
					// The report id is read only when the saved DataObject has a
					// CustomReport_Details table; otherwise it stays null.
					if(dObj.containsTable("CustomReport_Details")){
						reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
						System.out.println("Setting report ID = "+reportId);
						ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",reportId);
					}
					Long folder_Id = aru.getFolderId();
					HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
					String folderName = (String) hashFolderNames.get(aru.getFolderId().toString());
					ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report","Report Added"+ "\nReport ID:"+reportId+ "\nReport Name: "+aru.getReportName() + "\nFolder ID: "+folder_Id+ "\nFolder Name: "+folderName ,"Report Added", 2, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
					status = ex.getMessage();
				}
				PrintWriter pout = res.getWriter();
				// The body is status, underscore, id, for example "success_1234", or "<exception
				// message>_null" when the save failed. A failure after the id was read still
				// carries that id.
				pout.print(status + "_"+reportId);
				pout.close();
				ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
				// Null tells Struts not to forward, because the response has already been written
				// and closed.
				return null;
			} 
			else if("edit_report".equals(module) && canView && canModify)
			{
				req.setAttribute("summary_reports", ReportUtil.getInstance().getQuerySummaryReports());
				req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null, locale));
				// Saved state is loaded only when report_id is given: user properties are cleared,
				// the report is loaded, _reportId is set, _freshReport is removed and
				// _editedReport is set to TRUE. Either way the editor is shown as the main page.
				if(req.getParameter("report_id") != null)
				{
					ReportUtil.getInstance().clearUserProperties(userId);
					aru.editReport(req.getParameter("report_id"), locale);
					ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",new Long(req.getParameter("report_id")));
					ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
					ReportUtil.getInstance().setUserReportProperties(userId+"_editedReport",Boolean.TRUE);
				}
				module = "auditmainpage";
			}
			else if("generate_report".equals(module) && canView)
			{
				Properties prop = ReportUtil.getInstance().getProperties(req, false);
				req.setAttribute("report", aru.generateCompiledReport(req, prop));
				// The page count comes from a static accessor that is read right after generation,
				// and the first page index is always "0".
				req.setAttribute("TOTAL_PAGES",  AuditReportUtil.getQNumberOfPages());
				req.setAttribute("PAGE_INDEX",  "0");
				module = "show_report_page";
				// This branch needs report_id; a missing value throws here and is reported through
				// showErrorMessage.
				ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",new Long(req.getParameter("report_id")));
				req.setAttribute("fromAuditReport",true);
				String folderid =ReportUtil.getInstance().getFolderID(req.getParameter("report_id"));
				// The folder id is wrapped in a one-element array because getFolderNames takes an
				// array of ids.
				String[] folderids = {""};
				folderids[0] = folderid;
				req.setAttribute("folderDetails",ReportDataUtil.getInstance().getFolderNames(folderids));
			}
			else if("print_preview".equals(module) && canView) 
			{
				Properties prop = ReportUtil.getInstance().getProperties(req, false);
				// Print preview asks for all pages in one output.
				prop.setProperty("EXPORT_ALL_PAGES", "true");
				req.setAttribute("report", aru.generateReport(req, prop));
			}
			else if("show_report_page".equals(module) && canView)
			{
				// Builds an ad-hoc report from the form's date filter fields. It marks the report
				// fresh with _freshReport TRUE, unlike generate_report, which runs a saved report
				// id.
				Long historyReportId = crf.getHistoryReport();
				Properties prop = ReportUtil.getInstance().getProperties(req, false);
				aru.setDateFilterColumn(crf.getDateFilterColumn());
				aru.setPreDateFilterType(crf.getPreDateFilterType());
				aru.setDateFilterType(crf.getDateFilterType());
				aru.setPreFromDate(crf.getPreFromDate());
				aru.setPreToDate(crf.getPreToDate());
				aru.setHistoryReport(historyReportId);
				aru.setFreshReport(true);
				req.setAttribute("report", aru.generateReport(req, prop));
				req.setAttribute("TOTAL_PAGES",  AuditReportUtil.getQNumberOfPages());
				req.setAttribute("PAGE_INDEX",  "0");
				ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport",Boolean.TRUE);
				req.setAttribute("fromAuditReport",true);
			}
			else if("InventoryHomeauditpage".equals(module) && canView)
			{
				aru.setReportTitle(crf.getReportTitle(), req);
				aru.setReportName(crf.getReportName());
				aru.setModuleID(crf.getModuleID());
				req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
				req.setAttribute("summary_reports", ReportUtil.getInstance().getQuerySummaryReports());
				req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null, locale));
				// The inventory-home variant forwards directly, so the module name is never
				// rewritten for it.
				return map.findForward("InventoryHomeauditpage");
			}
			else
			{
				// All saved user report state is cleared before the report home list is shown.
				ReportUtil.getInstance().clearUserProperties(userId);
				req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
				Long folderId = null;
				// folder_id is optional; when it is absent, null is passed so the folder details
				// are not narrowed by folder.
				if(req.getParameter("folder_id") != null)
				{
					folderId = new Long(req.getParameter("folder_id"));
				}
				req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(null, folderId, userId));
				return map.findForward("failure");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception in a branch is printed and written to the response, and null stops
			// Struts from forwarding.
			ReportUtil.getInstance().showErrorMessage(res, e);
			return null;
		}
		return map.findForward(module);
	}
}
