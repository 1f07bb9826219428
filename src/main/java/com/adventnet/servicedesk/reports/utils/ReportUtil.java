package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Shared parts of the reports: each user's report properties (keys "<userId>_<name>"), folders,
 * modules, report settings, who may delete or schedule a report, schedule mappings, owner mails.
 */
public class ReportUtil {

	private static final Logger logger = Logger.getLogger(ReportUtil.class.getName());
	private static final ReportUtil INSTANCE = new ReportUtil();
	private static final String SETTINGS = "CustomReportSettings";

	private final Map<String, Object> userProperties = Collections.synchronizedMap(new HashMap<String, Object>());

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	public void setUserReportProperties(String key, Object value) {
		userProperties.put(key, value);
	}

	public Object getUserReportProperties(String key) {
		return userProperties.get(key);
	}

	public void clearUserProperties(Long userId) {
		synchronized (userProperties) {
			userProperties.keySet().removeIf(key -> key.startsWith(userId + "_"));
		}
	}

	public void showUserReportProperties() {
		logger.log(Level.FINE, "Report properties: {0}", userProperties);
	}

	/**
	 * Keeps what the user may do in the reports, for the views (property "<userId>_userRole").
	 */
	public void setUserRole(Long userId, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, boolean showCustomSettings, boolean showQueryReport, boolean showManageFolder) {
		setUserReportProperties(userId + "_userRole", Map.of("canView", canView, "canCreate", canCreate, "canModify", canModify, "canDelete", canDelete,
				"showCustomSettings", showCustomSettings, "showQueryReport", showQueryReport, "showManageFolder", showManageFolder));
	}

	public void showErrorMessage(HttpServletResponse res, Exception e) throws Exception {
		showErrorMessage(res, e, true);
	}

	/**
	 * Writes the error's message as the response; log: log the error too.
	 */
	public void showErrorMessage(HttpServletResponse res, Exception e, boolean log) throws Exception {
		if (log) {
			logger.log(Level.SEVERE, "Report request failed", e);
		}
		res.setContentType("text/plain");
		res.setCharacterEncoding("UTF-8");
		PrintWriter out = res.getWriter();
		out.print(e.getMessage() == null ? e.toString() : e.getMessage());
		out.close();
	}

	public DataObject getModuleNames() throws Exception {
		return DataAccessUtil.getInstance().get("Report_Modules", null);
	}

	/**
	 * The report modules under the parent module (the top-level ones for null).
	 */
	public Iterator getModuleNamesBasedOnParentId(Long parentId) throws Exception {
		return getModuleNames().getRows("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), parentId, 0));
	}

	public String getFolderDescription(String folderId) throws Exception {
		RowMap<String, Object> folder = ReportDataUtil.getInstance().getReportFolders().get(Long.valueOf(folderId));
		return folder == null || folder.get("FOLDER_DESC") == null ? "" : folder.getString("FOLDER_DESC");
	}

	/**
	 * The folder's name (translated when it is a key of the bundle) and description.
	 */
	public ArrayList getFolderDetails(Long folderId, Locale locale) throws Exception {
		RowMap<String, Object> folder = ReportDataUtil.getInstance().getReportFolders().get(folderId);
		String name = folder.getString("FOLDER_NAME");
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
		return new ArrayList(Arrays.asList(bundle.containsKey(name) ? bundle.getString(name) : name, folder.get("FOLDER_DESC")));
	}

	/**
	 * The user's order of the folders and their reports (see ReportHome).
	 */
	public JSONObject getReportDetailsJSON() throws Exception {
		return new JSONObject(PersonalizationUtil.getInstance().getUserPersonalization(ReportHome.report_Reorder, ReportHome.reorderJSON));
	}

	/**
	 * "-1" when the user may not delete (forDelete) or schedule the report, else the number of
	 * schedules it is in. Deleting takes the owner or SDAdmin and no system report; scheduling a
	 * report the user may see: a system, own or public one.
	 */
	public String canDeleteOrScheduleReport(Long reportId, Long userId, Boolean forDelete) throws Exception {
		RowMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(reportId);
		if (report == null) {
			return "-1";
		}
		Long owner = report.getLong("OWNERID");
		boolean system = owner == null || owner == -1;
		boolean permitted = forDelete ? !system && (owner.equals(userId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				: system || owner.equals(userId) || Boolean.TRUE.equals(report.getBoolean("IS_PUBLIC"));
		return permitted ? String.valueOf(getReportScheduleMappingDO(reportId).size("ReportScheduleMapping")) : "-1";
	}

	public DataObject getReportScheduleMapping() throws Exception {
		return DataAccessUtil.getInstance().get("ReportScheduleMapping", null);
	}

	public DataObject getReportScheduleMappingDO(Long reportId) throws Exception {
		return DataAccessUtil.getInstance().get("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "REPORTID"), reportId, 0));
	}

	public void sendMailNotification(HashMap report, Boolean isEdit, Long userId) {
		sendMailNotification(report, isEdit, Boolean.FALSE, userId);
	}

	/**
	 * Mails the owner of the report (map with OWNERID and REPORT_NAME), or of the schedule (map with
	 * ownerid and report_name), that the user edited or deleted it; nothing without an outgoing mail
	 * server or an owner's address. A failure is only logged.
	 */
	public void sendMailNotification(HashMap details, Boolean isEdit, Boolean isSchedule, Long userId) {
		try {
			Object owner = details.get(isSchedule ? "ownerid" : "OWNERID"), name = details.get(isSchedule ? "report_name" : "REPORT_NAME");
			String to = NotificationFactory.getInstance().getNotifyToAddress(Long.valueOf(owner.toString()), "E-Mail");
			if (to == null || !ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				return;
			}
			String done = isEdit ? "edited" : "deleted";
			Object user = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId).getFirstValue("AaaUser", "FIRST_NAME");
			NotificationFactory.getInstance().sendMailNotification(to, (isSchedule ? "Report schedule " : "Report ") + done + ": " + name,
					(isSchedule ? "The schedule of \"" : "The report \"") + name + "\" was " + done + " by " + user + ".");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to mail the owner of " + details, e);
		}
	}

	/**
	 * The schedules (ReportScheduleTask with its Task_Input) of the user, of everyone for SDAdmin.
	 */
	public SelectQueryImpl getScheduleSelectQuery(Long userId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
		query.addJoin(new Join("ReportScheduleTask", "Task_Input", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			query.setCriteria(new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), userId, 0));
		}
		return query;
	}

	/**
	 * The names of the schedule's reports, comma-separated.
	 */
	public String getReportNames(Long taskId) throws Exception {
		StringJoiner names = new StringJoiner(",");
		for (Iterator it = getReportScheduleMapping().getRows("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), taskId, 0)); it.hasNext();) {
			names.add(ReportDataUtil.getInstance().getReports().get(((Row) it.next()).getLong("REPORTID")).getString("REPORT_NAME"));
		}
		return names.toString();
	}

	/**
	 * Only tabular reports (type 1) are exported as XML.
	 */
	public boolean isXMLExportSupported(Long reportId) throws Exception {
		RowMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(reportId);
		return report != null && report.getLong("REPORTTYPE_ID") == 1;
	}

	/**
	 * The date (yyyy-MM-dd) and time of the user's time zone in the server's (toServer), or back:
	 * "modifiedtime" (a calendar in the other zone) and "modifieddate" (yyyy-MM-dd there).
	 */
	public HashMap convertTimeForZone(String date, Integer hours, Integer minutes, Long userId, boolean toServer) throws Exception {
		TimeZone user = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)), server = TimeZone.getDefault();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m");
		format.setTimeZone(toServer ? user : server);
		GregorianCalendar time = new GregorianCalendar(toServer ? server : user);
		time.setTime(format.parse(date + " " + hours + ":" + minutes));
		format.applyPattern("yyyy-MM-dd");
		format.setTimeZone(time.getTimeZone());
		HashMap converted = new HashMap();
		converted.put("modifiedtime", time);
		converted.put("modifieddate", format.format(time.getTime()));
		return converted;
	}

	/**
	 * As convertTimeForZone for a time on days of the week (java.util.Calendar numbers; nulls are
	 * left out): "modifiedtime" and "modifieddays", moved a day when the time passes midnight.
	 */
	public HashMap convertTimeForWeeklySchedule(Integer hours, Integer minutes, String[] days, Long userId, boolean toServer) throws Exception {
		LocalDate today = LocalDate.now();
		HashMap converted = convertTimeForZone(today.toString(), hours, minutes, userId, toServer);
		long shift = LocalDate.parse((String) converted.get("modifieddate")).toEpochDay() - today.toEpochDay();
		converted.put("modifieddays", Arrays.stream(days).filter(Objects::nonNull).map(day -> String.valueOf((Integer.parseInt(day) + 6 + shift) % 7 + 1)).toArray(String[]::new));
		return converted;
	}

	/**
	 * Writes an AdminAuditHistory row for each schedule record (ReportScheduleTask, Task_Input; told
	 * apart by table and key) that the operation added, changed or removed.
	 */
	public void populatingAdminAuditHistory(Object diffs, DataObject newDo, DataObject oldDo, Object params, long entityId, String module, String operation) throws Exception {
		Map<String, String> before = auditRecords(oldDo), after = auditRecords(newDo);
		Set<String> keys = new TreeSet<>(before.keySet());
		keys.addAll(after.keySet());
		DataObject audit = new DataObject();
		for (String key : keys) {
			if (!Objects.equals(before.get(key), after.get(key))) {
				Row row = new Row("AdminAuditHistory");
				row.set("MODULE", module);
				row.set("ENTITY_ID", entityId);
				row.set("OPERATION", operation);
				row.set("FIELD_NAME", key);
				row.set("PREVIOUS_VALUE", before.get(key));
				row.set("CURRENT_VALUE", after.get(key));
				row.set("USER_ID", ServiceDeskUtil.getInstance().getUserId());
				row.set("AUDIT_TIME", System.currentTimeMillis());
				audit.addRow(row);
			}
		}
		ResourcesUtil.getInstance().add(audit);
	}

	private static Map<String, String> auditRecords(DataObject records) {
		Map<String, String> found = new HashMap<>();
		for (String table : records == null ? new String[0] : new String[] {"ReportScheduleTask", "Task_Input"}) {
			records.getRows(table).forEachRemaining(row -> found.put(table + " " + ((Row) row).get(1), row.toString()));
		}
		return found;
	}

	/**
	 * The report settings: rows SETTINGNAME, SETTINGVALUE.
	 */
	public DataObject getSettingsColumnSize() throws Exception {
		return DataAccessUtil.getInstance().get(SETTINGS, null);
	}

	/**
	 * Stores the settings; a stored setting absent from them is cleared. False when that fails.
	 */
	public boolean updateCustomSettings(Properties settings) {
		try {
			DataObject stored = getSettingsColumnSize();
			for (String name : settings.stringPropertyNames()) {
				if (stored.getRow(SETTINGS, new Criteria(Column.getColumn(SETTINGS, "SETTINGNAME"), name, 0)) == null) {
					Row row = new Row(SETTINGS);
					row.set("SETTINGNAME", name);
					stored.addRow(row);
				}
			}
			for (Iterator it = stored.getRows(SETTINGS); it.hasNext();) {
				Row row = (Row) it.next();
				row.set("SETTINGVALUE", settings.getProperty(row.getString("SETTINGNAME")));
			}
			ResourcesUtil.getInstance().update(stored);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to store the report settings", e);
			return false;
		}
	}

	/**
	 * Deletes the compiled reports kept under the folder.
	 */
	public void clearReportCache(File reportsDir) {
		FileUtils.deleteQuietly(reportsDir);
	}

	public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public Properties getProperties(HttpServletRequest req, boolean nextPage) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public static ArrayList getSQLColumns(String query) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public String replaceDate(String query, ReportUtil reportUtil, Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public String replaceEncryptionMethods(String query) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public String getFolderID(String reportId) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public Object getColumnData(Long moduleId, Long columnId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
