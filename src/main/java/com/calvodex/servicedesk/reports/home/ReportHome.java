package com.calvodex.servicedesk.reports.home;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reports home: the user's order of folders and reports, kept as the personalization
 * report_Reorder / reorderJSON: {"0": {folderID: id, reportJSON: {"0": reportId, ...}}, "1": ...}.
 */
public class ReportHome {

	public static final String report_Reorder = "report_reorder";
	public static final String reorderJSON = "reorder_json";
	public static final String folderID = "folderID";
	public static final String reportJSON = "reports";

	private static ReportHome reportHome = null;

	public static ReportHome getInstance() {
		if (reportHome == null) {
			reportHome = new ReportHome();
		}
		return reportHome;
	}

	/**
	 * The order of the folder table: folders by id, each with its reports by id.
	 */
	public String getDefaultReorderJSON() throws Exception {
		LinkedHashMap<Long, RowMap<String, Object>> reports = ReportDataUtil.getInstance().getReports();
		JSONObject order = new JSONObject();
		for (Long folderId : new TreeSet<Long>(ReportDataUtil.getInstance().getReportFolders().keySet())) {
			JSONObject folderReports = new JSONObject();
			for (Long reportId : new TreeSet<Long>(reports.keySet())) {
				if (folderId.equals(reports.get(reportId).getLong("FOLDER_ID"))) {
					folderReports.put(Integer.toString(folderReports.length()), reportId);
				}
			}
			order.put(Integer.toString(order.length()), new JSONObject().put(folderID, folderId).put(reportJSON, folderReports));
		}
		return order.toString();
	}

	/**
	 * The folders (by name) with their reports in the user's order, whatever the folder or view;
	 * those missing from the order follow as they came.
	 */
	public HashMap applyReorder(HashMap hash, boolean allFolders, boolean allViews) throws Exception {
		JSONObject order = new JSONObject(PersonalizationUtil.getInstance().getUserPersonalization(report_Reorder, reorderJSON));
		LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders();
		LinkedHashMap result = new LinkedHashMap();
		List<Long> reportOrder = new ArrayList<Long>();
		for (int i = 0; i < order.length(); i++) {
			JSONObject folder = order.getJSONObject(Integer.toString(i));
			RowMap<String, Object> row = folders.get(folder.getLong(folderID));
			if (row != null && hash.containsKey(row.get("FOLDER_NAME"))) {
				result.put(row.get("FOLDER_NAME"), hash.get(row.get("FOLDER_NAME")));
			}
			JSONObject reports = folder.getJSONObject(reportJSON);
			for (int j = 0; j < reports.length(); j++) {
				reportOrder.add(reports.getLong(Integer.toString(j)));
			}
		}
		hash.forEach(result::putIfAbsent);
		for (Object reports : result.values()) {
			((Vector<ReportHomeView>) reports).sort(Comparator.comparingInt(r -> reportOrder.contains(r.report_id) ? reportOrder.indexOf(r.report_id) : Integer.MAX_VALUE));
		}
		return result;
	}

	/**
	 * The folders of the manage-folders page in the user's order: id, name, description, owner.
	 */
	public JSONArray getManageFolderJSON(Long userId) throws Exception {
		LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders();
		JSONArray list = new JSONArray();
		for (Object id : ReportDataUtil.getInstance().getFolderNames(userId).keySet()) {
			Long folderId = Long.valueOf(id.toString());
			RowMap<String, Object> folder = folders.get(folderId);
			list.put(new JSONObject().put("id", folderId).put("name", folder.get("FOLDER_NAME")).put("desc", folder.get("FOLDER_DESC")).put("owner", folder.get("OWNERID")));
		}
		return list;
	}

	/**
	 * Starts a new report: the user's report properties cleared; the modules (available_modules)
	 * and report types (report_types) to choose from.
	 */
	public void showReportMainPage(HttpServletRequest req, CustomReportHandlerForm form, Long userId) throws Exception {
		ReportUtil.getInstance().clearUserProperties(userId);
		req.setAttribute("available_modules", getAvailableModules(ResourcesUtil.getInstance().getLocale(req)));
		req.setAttribute("report_types", List.of("Tabular Reports", "Matrix Reports"));
	}

	/**
	 * Writes the modules a report can be built on as JSON (getAvailableModules).
	 */
	public void setAvailableReportModules(HttpServletResponse res, HttpServletRequest req) throws Exception {
		res.setContentType("application/json");
		res.setCharacterEncoding("UTF-8");
		PrintWriter out = res.getWriter();
		out.print(getAvailableModules(ResourcesUtil.getInstance().getLocale(req)));
		out.close();
	}

	/**
	 * The top-level report modules, each {id, name (in the locale), api, sub_modules: [...]}.
	 */
	public JSONArray getAvailableModules(Locale locale) throws Exception {
		return modules(ReportUtil.getInstance().getModuleNames(), null, locale);
	}

	private JSONArray modules(DataObject all, Long parentId, Locale locale) throws Exception {
		JSONArray modules = new JSONArray();
		for (Iterator it = all.getRows("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), parentId, 0)); it.hasNext();) {
			Row module = (Row) it.next();
			Long id = module.getLong("MODULE_ID");
			modules.put(new JSONObject().put("id", id).put("name", ReportConfig.getInstance().getModuleName(id, locale)).put("api", module.getBoolean("ISAPISUPPORTED"))
					.put("sub_modules", modules(all, id, locale)));
		}
		return modules;
	}
}
