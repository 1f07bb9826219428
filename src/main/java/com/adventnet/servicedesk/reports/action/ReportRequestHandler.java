/*
 * Dispatches report-module requests. handleRequest maps an operation string, gated by the caller's
 * view, create, modify and delete flags, onto helpers for report configuration, generation,
 * saving, folders and settings. It returns a forward name, or null when the response has already
 * been written. Many branches use APIReportUtil.isAPISupported to choose between an API-based
 * class and a legacy class. State between requests is kept in per-user report properties held by
 * ReportUtil, keyed by the user id plus a suffix such as "_reportId" or "_qreport_query", so later
 * steps read what earlier steps stored.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APIReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.config.TabularReportConfig;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.generate.MatrixReportGenerator;
import com.calvodex.servicedesk.reports.generate.ReportGenerator;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ReportRequestHandler
{
	/**
	 * Operations listed here skip the reset that handleRequest runs before dispatching. Each of
	 * these four branches calls resetReportDetails itself after it has done its own work.
	 */
	private static ArrayList<String> resetReportDetailsList = null;
	/**
	 * Synchronized so that concurrent first calls build the list only once. The list is built on
	 * the first call and the same instance is returned afterwards.
	 */
	private static synchronized ArrayList<String> getResetReportDetailsList() 
	{
		if( resetReportDetailsList == null ) {
			resetReportDetailsList = new ArrayList<String>(4);
			resetReportDetailsList.add("save_report");
			resetReportDetailsList.add("duplicate_report");
			resetReportDetailsList.add("save_report_as");
			resetReportDetailsList.add("create_duplicate_report");
		}
		return resetReportDetailsList;
	}
	
	private static Logger logger = Logger.getLogger(ReportRequestHandler.class.getName());
	
	/**
	 * Sets the folder details of the user as JSON in the request.
	 * @param userId
	 * @param req
	 * @throws Exception
	 */
	public void setReportFolderDetails(Long userId, HttpServletRequest req) throws Exception
	{
		 req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
	}

	/**
	 * Loads what the settings page shows: the CustomReportSettings rows and the configured time
	 * spent format. update_custom_settings writes these values back.
	 */
	public void setReportSettings(HttpServletRequest req) throws Exception
	{
		req.setAttribute("settings", ReportUtil.getInstance().getSettingsColumnSize().getRows("CustomReportSettings"));
		req.setAttribute("timespentformat", ReportDataUtil.getInstance().getReportConfigParamValue("TimeSpent_Format", "Format_Type"));
	}

	public void updateCustomSettings(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		PrintWriter pout = res.getWriter();
		Properties prop = new Properties();
		// Properties extends Hashtable, so setProperty throws a NullPointerException when a value
		// is null. Each parameter stored unconditionally must therefore be sent by the form.
		prop.setProperty("SMALL_TEXT", req.getParameter("smallText"));
		prop.setProperty("LARGE_TEXT", req.getParameter("largeText"));
		prop.setProperty("NUMBER", req.getParameter("number"));
		prop.setProperty("DATE", req.getParameter("date"));
		prop.setProperty("TIME", req.getParameter("time"));
		prop.setProperty("CELLWIDTH", req.getParameter("cellWidth"));
		prop.setProperty("CELLHEIGHT", req.getParameter("cellHeight"));
		prop.setProperty("DATEFORMAT", req.getParameter("dateFormat"));
		prop.setProperty("COLUMNALIASLENGTH", req.getParameter("columnAliasLength"));
		prop.setProperty("REMOVETITLE", req.getParameter("removetitle"));
		// For these flag parameters only presence matters. A present flag is stored as "true"
		// whatever its value, and an absent flag is simply not set.
		if (req.getParameter("disablelink") != null)
			{
				prop.setProperty("DISABLELINK", "true");
				}

		if (req.getParameter("groupperpage") != null)
		{
			prop.setProperty("GROUPPERPAGE", "true");
		}

		if (req.getParameter("replaceNullValue") != null)
		{
			String replaceNullAs=req.getParameter("replaceNullValue");
			prop.setProperty("REPLACENULLAS", replaceNullAs);
		}
		if (req.getParameter("fontpath") != null)
		{
			prop.setProperty("FONTPATH", req.getParameter("fontpath"));
		}
		if (req.getParameter("includeShare") != null )
		{
			prop.setProperty("INCLUDE_SHARE", "true");
		}
		prop.setProperty("maxColsBC",  req.getParameter("maxColsBC"));
		prop.setProperty("labelLengthSBC", req.getParameter("labelLengthSBC"));
		prop.setProperty("chartHeight", req.getParameter("chartHeight"));
		prop.setProperty("chartWidth", req.getParameter("chartWidth") );

		// The time spent format is stored apart from the other settings, and toString on the
		// parameter requires it to be present. Both updates always run, because
		// updateCustomSettings is the left operand below. For example, if the format update
		// succeeds but the settings update fails, the client receives "false".
		boolean isReportConfigUpdated = ReportDataUtil.getInstance().updateReportConfigParamValue("TimeSpent_Format", "Format_Type", req.getParameter("timespentformat").toString());

		if (ReportUtil.getInstance().updateCustomSettings(prop) && isReportConfigUpdated)
		{
			pout.print("true");
		}
		else
		{
			pout.print("false");
		}
		// The writer is closed before the cache is cleared, so the client already has its answer.
		// An exception thrown while clearing reaches the caller after the reply has been sent.
		pout.close();
		//clearing the report cache once the settings are modified...
		ReportUtil.getInstance().clearReportCache(new File(SDDataManager.getInstance().getRootDir()+ "reports"));
	}

	/**
	 * Loads the SQL query report for editing and sets the necessary request attributes.
	 * @param req
	 * @param userId
	 * @throws Exception
	 */
	private void editSQLQueryReport(HttpServletRequest req, Long userId, Locale locale) throws Exception
	{
		// Clears all of the user's stored report properties first, so values left over from an
		// earlier report do not carry into this edit. The caller then forwards to
		// show_query_editor.
		ReportUtil.getInstance().clearUserProperties(userId);
		CoreReportDesigner crd = this.getDesignerObject(userId, req);
		ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport", new Boolean(true));
		// With no report_id parameter, -1 is passed to editQReport and stored as "_reportId".
		// "_editedReport" is set only when an existing report id is given.
		Long reportId = new Long(-1);
		if(req.getParameter("report_id")!=null) {
			reportId = new Long(req.getParameter("report_id"));
			ReportUtil.getInstance().setUserReportProperties(userId+"_editedReport",Boolean.TRUE);
		}
		crd.editQReport(reportId, locale);
		req.setAttribute("module_names", ReportUtil.getInstance().getModuleNames().getRows("Report_Modules"));
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportId", reportId);
	}

	/**
	 * Gets the SQL query of the report and sends it to the view.
	 * @param userId
	 * @param req
	 * @param locale
	 * @param crf
	 */
	public void showReportSQLQueryPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception
	{
		// Chooses where the query comes from. With "queryreport", it uses the text that
		// showSQLQueryEditorPage stored under "_qreport_query". Without "freshreport", the
		// designer rebuilds the query from the stored report id. Otherwise it uses the text stored
		// under "showQuerySQL_query". Any exception becomes the message text of the attribute, so
		// the page still renders instead of failing.
		try
		{
			ReportUtil rutil = ReportUtil.getInstance();
			if(req.getParameter("queryreport")!=null) {
				req.setAttribute("report_query", rutil.getUserReportProperties(userId+"_qreport_query"));
			}
			else if(req.getParameter("freshreport") == null)
			{
				CoreReportDesigner crd = this.getDesignerObject(userId, req);
				crd.setRetainDateFormat(true);
				Long reportId = null;
				// When no report id is stored, null is passed to fetchAllData. When one is stored,
				// it is parsed from its string form, so any stored numeric object works.
				if(rutil.getUserReportProperties(userId+"_reportId") != null)
				{
					reportId = new Long(rutil.getUserReportProperties(userId+"_reportId").toString());
				}
				crd.fetchAllData(reportId, locale, req);
				String query = crd.getQuery(locale, false, false, false, true, true).get("report_query").toString();
				// Only a "predefined" date filter type sends the built query through replaceDate.
				// Other filter types keep the query exactly as the designer built it.
				if("predefined".equals(crf.getPreDateFilterType()))
				{
					query = rutil.replaceDate(query, rutil, userId);
				}
				req.setAttribute("report_query", query);
			}
			else
			{
				String query = (String)rutil.getUserReportProperties(userId+"showQuerySQL_query");
				this.getDesignerObject(userId, req);
				query = ReportUtil.getInstance().replaceEncryptionMethods(query);
				req.setAttribute("report_query", rutil.replaceDate(query, rutil, userId));
			}
		}
		catch(Exception e)
		{
			req.setAttribute("report_query", "Unable to show the SQL query : "+e.getMessage());
		}
	}

	/**
	 * Switches between the Query Reports, Scheduled Reports and all reports views.
	 * @param userId
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private String changeReportListView(Long userId, HttpServletRequest req) throws Exception
	{
		// Maps filterView to a forward name and a view argument. "all_query_reports" gives
		// "reportlistview" with view "2". "all_reports" gives "reportlistview" with a null view.
		// "all_schedule_reports" returns "schedulepage" at once, before user properties are
		// cleared. Any other value keeps "failure" but still loads folder details with the raw
		// filterView string.
		String viewName = req.getParameter("filterView");
		String forward = "failure";
		req.setAttribute("filterView", viewName);
		if("all_query_reports".equals(viewName))
		{
			forward = "reportlistview";
			viewName = "2";
		}
		else if("all_schedule_reports".equals(viewName))
		{
			return "schedulepage";
		}
		else if("all_reports".equals(viewName))
		{
			forward = "reportlistview";
			viewName = null;
		}
		ReportUtil.getInstance().clearUserProperties(userId);
		Long folderId = null;
		if(req.getParameter("folder_id")!=null){
			folderId = new Long(req.getParameter("folder_id"));
			// getFolderNames takes an array of id strings, so the single folder id is wrapped in a
			// one-element array.
			String folderIds[]={""};
			folderIds[0]=folderId.toString();
			req.setAttribute("selectedfolder", ReportDataUtil.getInstance().getFolderNames(folderIds));
		}
		req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(viewName, folderId, userId));
		return forward;
	}

	/**
	 * Prints the input type of the selected column for filtering purpose.
	 * @param columnId
	 * @throws Exception
	 */
	public void setInputType(Long columnId, Long userId, PrintWriter pout, Locale locale) throws Exception
	{
		// The module id is read from "_moduleID", which earlier configuration steps must have
		// stored for this user.
		Long moduleId = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
		String type = ReportConfig.getInstance().getColumnType(columnId, moduleId, locale);
		// A column of type "javax.lang.Text" is reported to the client as "java.lang.String".
		// Every other type is printed as returned.
		if("javax.lang.Text".equals(type))
		{
			type="java.lang.String";
		}
		pout.print(type);
		pout.close();
	}

	/**
	 * Sets the values that can be picked for the selected filter column.
	 * @param req
	 * @throws Exception
	 */
	public void setDataPickerFilter(HttpServletRequest req, Long userId, Locale locale) throws Exception {
		// column_id is required: new Long throws a NumberFormatException when it is missing or not
		// numeric.
		Long moduleId = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
		Long column_id = new Long(req.getParameter("column_id"));
		// Picklist values are loaded only when the column's pick status is the string "true". For
		// other columns only the type, display name and text field index are set.
		if("true".equals(ReportConfig.getInstance().getPickStatus(column_id, moduleId, locale))) {
			req.setAttribute("col_data",ReportUtil.getInstance().getColumnData(moduleId, column_id, locale));
		}
		DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale);
		Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id,0));
		req.setAttribute("column_type", ReportConfig.getInstance().getColumnType(column_id, moduleId, locale));
		req.setAttribute("display_name", row.get("DISPLAY_NAME"));
		req.setAttribute("text_field_index",req.getParameter("text_field_index"));
		
	}

	/**
	 * Prints the description of the given report folder.
	 * @param pout
	 * @param folderId
	 * @throws Exception
	 */
	private void setReportFolderDescription(PrintWriter pout, String folderId) throws Exception
	{
		pout.print(ReportUtil.getInstance().getFolderDescription(folderId));
		pout.close();
	}

	/**
	 * Sets all the required details of the SQL query editor in request attribute.
	 * @param req
	 */
	private void showSQLQueryEditorPage(Long userId, HttpServletRequest req) throws Exception
	{
		String query = req.getParameter("query");
		ReportUtil.getInstance().clearUserProperties(userId);
		if(query != null) 
		{
			ReportUtil.getInstance().setUserReportProperties(userId+"_qreport_query", query);
		}
		req.setAttribute("module_names", ReportUtil.getInstance().getModuleNamesBasedOnParentId(null));
	}

	/**
	 * Writes the columns selected by the SQL query as xml.
	 * @param req
	 * @param res
	 */
	private void setSQLSelectColumns(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Builds the reply as XML text. For example, a query selecting one column with index 1,
		// display name NAME and type java.lang.String gives <data><status>success</status><columns
		// index="1" name="NAME" type="java.lang.String"/></data>. If getSQLColumns throws, the
		// status element holds the exception message instead.
		StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		try
		{
			buff.append("<data>");
			ArrayList sql_columns = ReportUtil.getSQLColumns(req.getParameter("query"));
			buff.append("<status>"+"success"+"</status>");
			String chartStartTag 	= "<charts index=\"";
			String startTag = "<columns index=\"";
			String attribute1 = "\" name=\"";
			String attribute2 = "\" type=\"";
			String endTag = "\"/>";
			int size = sql_columns.size();
			ColumnData cd = null;
			boolean isDateColumnPresent = false;
			for(int i=0; i<size; i++)
			{
				cd = (ColumnData)sql_columns.get(i);
				buff.append(startTag+cd.COLUMN_INDEX+attribute1+cd.DISPLAY_NAME+attribute2+cd.DATA_TYPE+endTag);
				if(cd.DATA_TYPE.equals("java.util.Date") || cd.DATA_TYPE.equals("java.sql.Timestamp"))
				{
					isDateColumnPresent = true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			buff.append("<status>"+e.getMessage()+"</status>");
		}
	
		buff.append("</data>");
		// Content type and encoding are set before getWriter is called; under the servlet rules,
		// an encoding set after the writer is obtained has no effect.
		res.setContentType("text/xml");
		res.setCharacterEncoding("UTF-8");
		PrintWriter pout = res.getWriter();
		pout.print(buff.toString());
		pout.close();
	}

	/**
	 * Used to display the edit Report Folder page. Sets the necessary request attributes.
	 * @param req
	 * @param locale
	 * @param canModify
	 * @throws Exception
	 */
	private void showReportFolderPage(HttpServletRequest req, Locale locale, Boolean canModify) throws Exception
	{
		// Folder details are set only when a folderId is given and the user may modify. Element 0
		// of the returned list is used as the folder name and element 1 as the description.
		if(req.getParameter("folderId")!=null && canModify){
			Long folderId = new Long(req.getParameter("folderId"));
			ArrayList folderDetails = ReportUtil.getInstance().getFolderDetails(folderId, locale);
			req.setAttribute("folderId", folderId);
			req.setAttribute("folderName", folderDetails.get(0));
			req.setAttribute("folderDesc", folderDetails.get(1));
		}
	}

	/**
	 * Prints whether the user can delete the given report.
	 * @param pout
	 * @param reportId
	 * @param userId
	 * @throws Exception
	 */
	private void checkDeletePermission(PrintWriter pout, Long reportId, Long userId) throws Exception
	{
		// The result of canDeleteOrScheduleReport is printed as the whole response body and the
		// writer is closed.
		pout.print(ReportUtil.getInstance().canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE));
		pout.close();
	}

	/**
	 * Runs a SQL Query Report, either a saved one or the query given in the request.
	 * @param req
	 * @param userId
	 * @throws Exception
	 */
	public void runSQLQueryReport(HttpServletRequest req, Long userId, CustomReportHandlerForm crf, Locale locale) throws Exception
	{
		// Runs in one of two modes. Without a "query" parameter, it clears the user's properties
		// and loads the saved report by report_id, or -1 when none is given. With a query, it runs
		// that query under the form's title and marks the report as fresh. Both modes set MSP
		// properties first under an MSP license, then generate the first page with PAGE_INDEX "0".
		ReportUtil rutil = ReportUtil.getInstance();
		CoreReportDesigner crd = this.getDesignerObject(userId, req);
		Properties prop = rutil.getProperties(req,false);
		if(req.getParameter("query") == null)
		{
			rutil.clearUserProperties(userId);
			Long reportId = new Long(-1);
			if(req.getParameter("report_id") != null)
			{
				reportId = new Long(req.getParameter("report_id"));
			}
			ServiceDeskUtil.getInstance();
			// The account and site ids are stored before generateSQLReport runs, so that
			// generation can read them from the user's properties.
			if(ServiceDeskUtil.isMSPLicense())
			{
				setMSPReportProperties(req, userId);
			}
			crd.editQReport(reportId, locale);
			req.setAttribute("report", crd.generateSQLReport(req, crd.getReportTitle(), true, prop));
			req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
			req.setAttribute("PAGE_INDEX", "0");
			rutil.setUserReportProperties(userId+"_reportId", reportId);
			req.setAttribute("module_id", crf.getModuleID());
		}
		else
		{
			ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle", crf.getReportTitle());
			ServiceDeskUtil.getInstance();
			if(ServiceDeskUtil.isMSPLicense())
			{
				setMSPReportProperties(req, userId);
			}
			req.setAttribute("report", crd.generateSQLReport(req, crf.getReportTitle(), true, prop));
			req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
			req.setAttribute("PAGE_INDEX", "0");
			ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport", Boolean.TRUE);
		}
		// The report type is set after generation in both modes.
		crd.setReportType("QTabular Reports");
		req.setAttribute("module_names", rutil.getModuleNames().getRows("Report_Modules"));
		req.setAttribute("reportTypeId",new Integer(2));
		// Folder details are looked up from the report_id parameter in both modes, including when
		// the report was run from a query.
		String report_id = req.getParameter("report_id");
		String folderid = rutil.getFolderID(report_id);
		String folderids[]={""};
		folderids[0]=folderid;
		req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
	}

	/**
	 * Stores the account id and site id of the request in the user's report properties. The account id is taken
	 * from the session when it is not sent in the request.
	 * @param req
	 * @throws Exception
	 */
	public void setMSPReportProperties(HttpServletRequest req, Long userId) throws Exception
	{
		// A persistentAccountId request parameter takes precedence over the session attribute of
		// the same name.
		String accountId = req.getParameter("persistentAccountId");
		if(accountId == null)
		{
			accountId = (String)req.getSession().getAttribute("persistentAccountId");
		}
		String siteId = req.getParameter("site");
		setMSPReportProperties(userId, accountId, siteId);
	}

	public void setMSPReportProperties(Long userId, String accountId, String siteId) throws Exception
	{
		// Only non-null values are stored, so a value stored by an earlier request remains when
		// this request does not supply one.
		if(accountId != null)
		{
			ReportUtil.getInstance().setUserReportProperties(userId+"_accountId", accountId);
		}
		if(siteId != null)
		{
			ReportUtil.getInstance().setUserReportProperties(userId+"_siteId", siteId);
		}
		ReportUtil.getInstance().showUserReportProperties();
	}

	public String handleRequest(String operation, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd) throws Exception
	{
		// Grants every permission and display flag by passing Boolean.TRUE for all seven, which
		// calls the full overload directly.
		return this.handleRequest( operation, locale, userId, req, res, crf, bnd, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE );
	}

	public String handleRequest(String operation, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, boolean showCustomSettings ) throws Exception
	{
		// Passes true for showQueryReport and showManageFolder.
		return this.handleRequest( operation, locale, userId, req, res, crf, bnd, canView, canCreate, canModify, canDelete, showCustomSettings, Boolean.TRUE, Boolean.TRUE );
	}

	/**
	 * This is the main method. All requests to the report handler call this method.
	 * @param operation
	 * @param req
	 * @param res
	 * @return the forward name, or null when the response has already been written
	 */
	public String handleRequest(String operation, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, boolean showCustomSettings, boolean showQueryReport, boolean showManageFolder) throws Exception
	{
		req.getParameter("folderDesc");
		Object report_Name   = req.getParameter("reportName");
		// The report id is read before dispatch. create_duplicate_report can then log the original
		// report's id together with the new id it reads after saving.
		Long   report_Id     = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_reportId");
		Object folder_Name   = null;
		String folderIdStr   = req.getParameter("folder_id");
		// Long.parseLong runs outside the try below. A non-numeric folder_id therefore throws a
		// NumberFormatException to the caller instead of reaching showErrorMessage.
		Long   folder_Id     = folderIdStr == null ? null : Long.parseLong(folderIdStr);
		// Every request gets the folder view for the given folder, or for no folder.
		// resetReportDetails sets this attribute again later.
		req.setAttribute("report_home_view", ReportDataUtil.getInstance().getReportFolderDetails(null, folder_Id, userId));
		if( folderIdStr!=null)
		{
			try
			{
				// A failed folder-name lookup is only logged. folder_Name then stays null and
				// appears as "null" in the duplicate-report log entry.
				HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
				folder_Name = hashFolderNames.get(folderIdStr);
			} catch ( Exception e )
			{
				logger.log(Level.SEVERE, "Exception while obtaining the folder Name" + e);
			}
		}
		ReportUtil rutil = ReportUtil.getInstance();
		System.out.println(" operation = "+operation);
		// set when no operation matched or the user lacks the privilege for it
		boolean unknownOperation = false;
		try
		{
			// Operations outside the list are reset before dispatch. The four listed operations
			// reset after their own work, so the view reflects any report or folder they changed.
			if (!(getResetReportDetailsList().contains(operation))) {
				this.resetReportDetails(req, userId, folder_Id);
			}
			// Each branch needs both a matching name and its permission flag. A request whose flag
			// is false falls through every later test to the final else and ends with "failure".
			if("start_page".equals(operation) && canCreate)
			{
				ReportHome.getInstance().showReportMainPage(req, crf, userId);
			}
			else if("show_folder_details".equals(operation) && canView)
			{
				setReportFolderDetails(userId, req);
			}
			else if("show_report_page".equals(operation) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APITabularReportGenerator.getInstance().runReport(userId,req, crf);
				}
				else
				{
					TabularReportGenerator.getInstance().runReport(userId,req, crf);
				}
			}
			else if("generate_next_report_page".equals(operation) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APIReportGenerator.generateNextPage(userId,req);
				}
				else
				{
					ReportGenerator.generateNextPage(userId,req);
				}
				// The operation is renamed so that the forward shows the report page after the
				// next page is generated. generate_report does the same.
				operation = "show_report_page";
			}
			else if("custom_settings".equals(operation) && canView)
			{
				setReportSettings(req);
			}
			else if("update_custom_settings".equals(operation) && canView)
			{
				updateCustomSettings(req, res);
				return null;
			}
			else if("edit_qreport".equals(operation) && canModify)
			{
				editSQLQueryReport(req, userId, locale);
				// After the query report is loaded, the editor page is used as the forward.
				operation = "show_query_editor";
			}
			else if ("edit_report".equals(operation) && canModify)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					if(req.getParameter("report_id")!= null)
					{
						ReportUtil.getInstance().setUserReportProperties(userId+"_editedReport",Boolean.TRUE);
					}
					// Both editReport variants return the forward name, which replaces the
					// operation.
					operation =  APIReportConfig.getInstance().editReport(req);
				}
				else
				{
					operation = ReportConfig.getInstance().editReport(operation, req, userId, locale);
				}
			}
			else if("save_report".equals(operation) && (canCreate || canModify))
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APIReportData.getInstance().showReportSavePage(req);
				}
				else
				{
					ReportData.getInstance().showReportSavePage(userId);
				}
				req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames(userId));
				resetReportDetails(req, userId, folder_Id);
			}
			else if("duplicate_report".equals(operation) && canCreate) 
			{	
				if (APIReportUtil.getInstance().isAPISupported(req))
				{
					APIReportData.getInstance().showDuplicateReportPage(req);
				}
				else
				{
					ReportData.getInstance().showDuplicateReportPage(req, userId);
				}
				// The cast selects the getFolderNames overload that takes a String array and
				// passes it null.
				req.setAttribute("all_folder_names", ReportDataUtil.getInstance().getFolderNames((String[])null));
				req.setAttribute("createduplicate", true);
				resetReportDetails(req, userId, folder_Id);
				// The duplicate page reuses the save page forward. The "createduplicate" attribute
				// tells the two cases apart.
				operation="save_report";
			}
			else if("create_duplicate_report".equals(operation) && canCreate) 
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APIReportData.getInstance().saveReport(userId, req, res,true);
				}
				else
				{
					ReportData.getInstance().createDuplicateReport(req, res, userId);
				}
				// Read after saving, so it holds whatever id the save step stored under
				// "_reportId". For example, copying report 5 into new report 9 logs Parent Report
				// ID 5 and Duplicate Report ID 9.
				Long report_Id_New = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_reportId");
				ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report","Duplicate Report Added" +
						"\nParent Report ID:"+report_Id+"\nDuplicate Report ID: "+report_Id_New+"\nReport Name: "+report_Name+
						"\nFolder ID: "+folder_Id+"\nFolder Name: "+folder_Name,"Report Added",2,1);
				resetReportDetails(req, userId, folder_Id);
				return null;
			}
			else if("save_report_as".equals(operation) && (canCreate || canModify))
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APIReportData.getInstance().saveReport(userId, req, res,false);
				}
				else
				{
					ReportData.getInstance().saveReport(userId, req, res);
				}
				resetReportDetails(req, userId, folder_Id);
				return null;
			}
			else if("show_input_page".equals(operation) && canView)
			{
				// Unlike most branches, API support here is decided from the moduleID parameter. A
				// missing or non-numeric moduleID throws a NumberFormatException, which the outer
				// catch reports through showErrorMessage. show_matrix_page does the same.
				if(APIReportUtil.getInstance().isAPISupported(Long.parseLong(req.getParameter("moduleID"))))
				{
					APIReportConfig.getInstance().showDisplayColumns(userId, req, crf);
				}
				else
				{
					ReportConfig.getInstance().showDisplayColumns(userId, req, locale, crf);
				}
			}
			else if("print_preview".equals(operation) && canView)
			{
				ReportUtilities.getInstance().showPrintPreviewPage(userId, req);
			}
			else if("graph_view".equals(operation) && canView)
			{
				// The forward is whatever showGraphView returns. It may be null if that method
				// writes the response itself.
				return ReportUtilities.getInstance().showGraphView(userId, req, res, locale);
			}
			else if("export".equals(operation) && canView)
			{
				ReportUtilities.getInstance().exportReport(userId, req, res, APIReportUtil.getInstance().isAPISupported(req));
				return null;
			}
			else if("emailthisreport".equals(operation) && canView){
				ReportUtilities.getInstance().mailReport(userId, req, res, APIReportUtil.getInstance().isAPISupported(req));
				return null;
			}
			else if("show_filter_page".equals(operation) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APIReportConfig.getInstance().showCustomFilterPage(req);
				}
				else
				{
					ReportConfig.getInstance().showCustomFilterPage(userId, locale, req);
				}
			}
			else if("generate_matrix_report".equals(operation) && canView)
			{
				try
				{
					// Matrix generation errors are handled here, so the error is written to the
					// response before the outer handler would run.
					if(APIReportUtil.getInstance().isAPISupported(req))
					{
						APIMatrixReportGenerator.getInstance().runReport(userId,req, crf);
					}
					else
					{
						MatrixReportGenerator.getInstance().runReport(userId,req, crf);
					}
				}catch (Exception e)
				{
					e.printStackTrace();
					ReportUtil.getInstance().showErrorMessage(res,e);
					return null;
				}

			}
			else if(("show_advmatrix_page".equals(operation) || "show_simplematrix_page".equals(operation)) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APIMatrixReportConfig.getInstance().showAdvReportConfigPage(req);
				}
				else
				{
					MatrixReportConfig.getInstance().showMatrixReportPage(userId, req, locale);
				}
			}
			else if("show_matrix_page".equals(operation) && canView)
			{
				if (APIReportUtil.getInstance().isAPISupported(Long.parseLong(req.getParameter("moduleID"))))
				{
					APIMatrixReportConfig.getInstance().showReportConfigPage(req, crf);
				}
				else
				{
					MatrixReportConfig.getInstance().showReportConfigPage(userId, req, locale, crf);
				}
			}
			else if("generate_report".equals(operation) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APIReportGenerator.generateReport(userId, req);
				}
				else
				{
					ReportGenerator.generateReport(userId, req);
				}
				operation = "show_report_page";
			}
			else if("show_grouping_page".equals(operation) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APITabularReportConfig.getInstance().showGroupColumnPage(req);
				}
				else
				{
					TabularReportConfig.getInstance().showGroupColumnPage(userId, locale, req);
				}
			}
			else if("show_summary_page".equals(operation) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APITabularReportConfig.getInstance().showSummaryColumnsPage(req, crf);
				}
				else
				{
					TabularReportConfig.getInstance().showSummaryColumnsPage(locale, userId, req, crf);
				}
			}
			else if("show_graph_page".equals(operation) && canView)
			{
				if(APIReportUtil.getInstance().isAPISupported(req))
				{
					APITabularReportConfig.getInstance().showGraphPage(req);
				}
				else
				{
					TabularReportConfig.getInstance().showGraphPage(userId, req, locale);
				}
			}
			else if("show_query".equals(operation) && canView)
			{
				showReportSQLQueryPage(userId, req, locale, crf);
			}
			else if("get_available_module".equals(operation) && canView)
			{
				ReportHome.getInstance().setAvailableReportModules(res, req);
				return null;
			}
			else if("change_view".equals(operation) && canView)
			{
				return changeReportListView(userId, req);
			}
			else if ("get_abs_date".equals(operation))
			{
				ReportConfig.getInstance().setAbsoluteDate(Integer.parseInt(req.getParameter("filter_id")), res.getWriter());
				return null;
			}
			else if("get_criteria_operator".equals(operation))
			{
				ReportConfig.getInstance().getCriteriaOperatorForColumn(res, new Long(req.getParameter("column_id")), userId, locale);
				return null;
			}
			else if("datapicker".equals(operation) && canView)
			{
				ReportConfig.getInstance().showPickListPage(req, userId,locale);
			}
			else if("update_folder".equals(operation) && (canCreate || canModify))
			{
				// After a folder is updated or deleted, the folder details page is used as the
				// forward.
				ReportDataUtil.getInstance().updateReportFolder(req, userId, canModify);
				operation = "show_folder_details";
			}
			else if("create_new_folder".equals(operation) && canCreate)
			{
				ReportDataUtil.getInstance().createReportFolder(req, res, userId);
				return null;
			}
			else if("get_folder_desc".equals(operation) && canView)
			{
				// The content type and encoding are set before setReportFolderDescription obtains
				// the writer, so the UTF-8 encoding applies to the description text.
				res.setContentType("text/html");
				res.setCharacterEncoding("UTF-8");
				setReportFolderDescription(res.getWriter(), req.getParameter("folder_id"));
				return null;
			}
			else if("show_query_editor".equals(operation) && canCreate)
			{
				showSQLQueryEditorPage(userId, req);
			}
			else if("browse_sample_reports".equals(operation) && canCreate)
			{
			}
			else if("get_sql_columns".equals(operation) && (canModify || canCreate))
			{
				setSQLSelectColumns(req, res);
				return null;
			}
			else if("edit_folder".equals(operation) && (canModify || canCreate))
			{
				showReportFolderPage(req, locale, canModify);
			}
			else if("delete_folder".equals(operation) && canDelete)
			{
				ReportDataUtil.getInstance().deleteReportFolder(req, userId);
				operation = "show_folder_details";
			}
			else if("can_delete".equals(operation) && canDelete)
			{
				checkDeletePermission(res.getWriter(), new Long(req.getParameter("report_id")), userId);
				return null;
			}
			else if("delete_report".equals(operation) && canDelete)
			{
				ReportDataUtil.getInstance().deleteReport(res.getWriter(), new Long(req.getParameter("report_id")), userId);
				return null;
			}
			else if("run_query_editor_query".equals(operation) && canView)
			{
				try
				{
					// The query report's errors are reported here with showErrorMessage's
					// three-argument form, and null is returned so no page is forwarded.
					runSQLQueryReport(req, userId, crf, locale);
					operation = "show_report_page";
				}
				catch(Exception e)
				{
					rutil.showErrorMessage(res,e,false);
					return null;
				}
			}
			else if("get_input_type".equals(operation))
			{
				setInputType(new Long(req.getParameter("column_id")), userId, res.getWriter(), locale);
				return null;
			}
			else if("datapickerFilter".equals(operation))
			{
				setDataPickerFilter(req, userId,locale);
			}
			else if("makeAsWidget".equals(operation))
			{
				// Replies "success:<widgetId>" when a widget id is returned. Otherwise it replies
				// with the status, which holds the exception message after a failure. This branch
				// does not return, so handleRequest then returns "makeAsWidget" as the forward
				// after the reply has been written.
				String status = "success";
				Long widgetId = null;
				try
				{
					widgetId = WidgetUtil.getInstance().addReportChartAsWidget(req);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					status =  ex.getMessage();
				}
				res.setContentType("text/html");
				PrintWriter pout = res.getWriter();
				if(widgetId != null)
				{
					pout.print(status+":"+widgetId);
				}
				else
				{
					pout.print(status);
				}
				pout.close();
			} else if("updateWidgetSettings".equals(operation)){
				ReportUtilities.getInstance().editWidget(req,res);	
			}else if("addChartAsWidget".equals(operation)){
				
			}else if("report_reorder".equals(operation)){
				
				try {
					// The JSON is placed under REPORT_JSON for the page. On failure the error is
					// logged at INFO and rethrown to the outer catch, which shows the error and
					// returns null.
					JSONObject reportJSON = ReportUtil.getInstance().getReportDetailsJSON();
					req.setAttribute("REPORT_JSON", reportJSON);	
				} catch (Exception e) {
					logger.log(Level.INFO,"Error Occured while getting Query for Report");
					throw e;
				}
			
			}else
			{
				// Reached for an unknown operation or a missing permission. The user's properties
				// are cleared and the folder and module lists are loaded for the failure page.
				rutil.clearUserProperties(userId);
				req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));
				req.setAttribute("module_names", ReportUtil.getInstance().getModuleNamesBasedOnParentId(null));
				unknownOperation = true;
			}
		}
		catch(Exception e)
		{
			// Any exception thrown during dispatch is written to the response by showErrorMessage,
			// and null is returned so that no forward follows.
			e.printStackTrace();
			rutil.showErrorMessage(res,e);
			return null;
		}
		finally
		{
			// Runs on every path, including the early returns and the error path, so the user's
			// role flags are stored after each request.
			rutil.setUserRole(userId, canView, canCreate, canModify, canDelete, showCustomSettings, showQueryReport, showManageFolder);
		}
		if(unknownOperation)
		{
			// Properties are cleared a second time here and the role is stored again right after,
			// so the role is the last value written for this user.
			rutil.clearUserProperties(userId);
			rutil.setUserRole(userId, canView, canCreate, canModify, canDelete, showCustomSettings, showQueryReport, showManageFolder);
			return "failure";
		}
		// The forward is the operation name, possibly rewritten by a branch above, for example
		// "show_report_page" after generate_report.
		return operation;
	}
	
	/*For Resetting the details*/
	void resetReportDetails( HttpServletRequest req, Long userId, Long folder_id ) throws Exception
	{
		// Reloads the folder view for the current folder and removes folder_id from the request
		// attributes. The save and duplicate branches rely on this after their own work.
		req.setAttribute("report_home_view",ReportDataUtil.getInstance().getReportFolderDetails(null, folder_id, userId)	);
		req.setAttribute("folder_id",	null	);			
	}
	
	/**
	 * The designer instance is obtained through ReportUtil for this user and request.
	 */
	private CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req)throws Exception{ 
		return ReportUtil.getInstance().getDesignerObject(userId, req);
	}
}
