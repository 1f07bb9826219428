package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Shared parts of the reports: each user's report properties (keys "<userId>_<name>"), folders,
 * modules, report settings, who may delete or schedule a report, schedule mappings, owner mails.
 */
public class ReportUtil {

	private static final Logger logger = Logger.getLogger(ReportUtil.class.getName());
	private static ReportUtil reportUtil = null;
	private static final String SETTINGS = "CustomReportSettings";

	private static final Pattern DATE_PLACEHOLDER = Pattern.compile("<(from|to)_(today|yesterday|thisweek|lastweek|thismonth|lastmonth)>");

	private final Map<String, Object> userProperties = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<Long, CoreReportDesigner> designers = new ConcurrentHashMap<>();

	public static ReportUtil getInstance() {
		if (reportUtil == null) {
			reportUtil = new ReportUtil();
		}
		return reportUtil;
	}

	public void setUserReportProperties(String key, Object value) {
		userProperties.put(key, value);
	}

	public Object getUserReportProperties(String key) {
		return userProperties.get(key);
	}

	public void removeUserProperty(String key) {
		userProperties.remove(key);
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
	 * All schedules (ReportScheduleTask with its Task_Input), whoever the user: the scheduler keeps
	 * them under one cache key for everyone and checks the owner itself.
	 */
	public SelectQueryImpl getScheduleSelectQuery(Long userId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
		query.addJoin(new Join("ReportScheduleTask", "Task_Input", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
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

	/**
	 * Loads the saved report of parameter report_id that the user may see into the user's
	 * designer, as the user's current report (its id, module, type and title).
	 */
	public CoreReportDesigner openSavedReport(Long userId, HttpServletRequest req) throws Exception {
		Long reportId = Long.valueOf(req.getParameter("report_id"));
		if ("-1".equals(canDeleteOrScheduleReport(reportId, userId, Boolean.FALSE))) {
			throw new ReportException("There is no report " + reportId + " of yours", null);
		}
		clearUserProperties(userId);
		CoreReportDesigner designer = getDesignerObject(userId, req);
		designer.loadReport(reportId);
		setUserReportProperties(userId + "_reportId", reportId);
		setUserReportProperties(userId + "_moduleID", designer.getModuleID());
		setUserReportProperties(userId + "_reportType", designer.getReportType());
		setUserReportProperties(userId + "_reportTitle", designer.getReportTitle());
		return designer;
	}

	/**
	 * The user's report designer, kept between requests.
	 */
	public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
		return designers.computeIfAbsent(userId, CustomReportDesigner::new);
	}

	/**
	 * Makes the designer the user's one: the report it generated is the one paged and saved.
	 */
	public void setDesignerObject(Long userId, CoreReportDesigner designer) {
		designers.put(userId, designer);
	}

	/**
	 * The options of a report run: the report settings (SETTINGNAME, SETTINGVALUE), or for
	 * another page of the report run PAGE_INDEX and TOTAL_PAGES of the request.
	 */
	public Properties getProperties(HttpServletRequest req, boolean nextPage) throws Exception {
		Properties prop = new Properties();
		if (nextPage) {
			for (String name : new String[] {"PAGE_INDEX", "TOTAL_PAGES"}) {
				if (req.getParameter(name) != null) {
					prop.setProperty(name, req.getParameter(name));
				}
			}
			return prop;
		}
		for (Iterator it = getSettingsColumnSize().getRows(SETTINGS); it.hasNext();) {
			Row row = (Row) it.next();
			if (row.get("SETTINGVALUE") != null) {
				prop.setProperty(row.getString("SETTINGNAME"), row.getString("SETTINGVALUE"));
			}
		}
		return prop;
	}

	/**
	 * The columns the SQL query selects (index, label, Java class), without running it.
	 */
	public static ArrayList getSQLColumns(String query) throws Exception {
		ArrayList columns = new ArrayList();
		try (Connection connection = CoreReportDesigner.openConnection()) {
			ResultSetMetaData md = CoreReportDesigner.describe(connection, getInstance().replaceDate(query, getInstance(), ServiceDeskUtil.getInstance().getUserId()));
			for (int i = 1; i <= md.getColumnCount(); i++) {
				ColumnData column = new ColumnData();
				column.COLUMN_INDEX = i;
				column.DISPLAY_NAME = md.getColumnLabel(i);
				column.DATA_TYPE = md.getColumnClassName(i);
				columns.add(column);
			}
		}
		return columns;
	}

	/**
	 * Replaces the date placeholders <from_P> and <to_P> (first and last millisecond of period P:
	 * today, yesterday, thisweek, lastweek, thismonth, lastmonth) by times in the user's zone.
	 */
	public String replaceDate(String query, ReportUtil reportUtil, Long userId) throws Exception {
		ZoneId zone = ZoneId.of(ResourcesUtil.getInstance().getUserTimeZone(userId));
		LocalDate today = LocalDate.now(zone);
		Matcher matcher = DATE_PLACEHOLDER.matcher(query);
		StringBuilder replaced = new StringBuilder();
		while (matcher.find()) {
			String period = matcher.group(2);
			ChronoUnit unit = period.endsWith("week") ? ChronoUnit.WEEKS : period.endsWith("month") ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
			LocalDate start = unit == ChronoUnit.WEEKS ? today.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1) : unit == ChronoUnit.MONTHS ? today.withDayOfMonth(1) : today;
			if (period.startsWith("last") || "yesterday".equals(period)) {
				start = start.minus(1, unit);
			}
			ZonedDateTime from = start.atStartOfDay(zone);
			long time = "from".equals(matcher.group(1)) ? from.toInstant().toEpochMilli() : from.plus(1, unit).toInstant().toEpochMilli() - 1;
			matcher.appendReplacement(replaced, String.valueOf(time));
		}
		return matcher.appendTail(replaced).toString();
	}

	/**
	 * Shows pgcrypto calls without their key: pgp_sym_decrypt(col, 'key') becomes col.
	 */
	public String replaceEncryptionMethods(String query) throws Exception {
		return query.replaceAll("(?i)pgp_sym_(?:en|de)crypt\\(\\s*([^,()]+?)\\s*,\\s*'[^']*'\\s*\\)", "$1");
	}

	public String getFolderID(String reportId) throws Exception {
		RowMap<String, Object> report = reportId == null ? null : ReportDataUtil.getInstance().getReports().get(Long.valueOf(reportId));
		return report == null ? null : String.valueOf(report.get("FOLDER_ID"));
	}

	/**
	 * The report exception forward when the report given is one the user may not see (see
	 * canDeleteOrScheduleReport: none, or another's private one), else null.
	 */
	public ActionForward checkAuthorisation(ActionMapping mapping, Long reportId, Long moduleId, String module) throws Exception {
		if (reportId != null && "-1".equals(canDeleteOrScheduleReport(reportId, ServiceDeskUtil.getInstance().getUserId(), Boolean.FALSE))) {
			return throwReportException(mapping, "Report " + reportId + " is accessed without permission (" + module + ")");
		}
		return null;
	}

	public ActionForward throwReportException(ActionMapping mapping, String message) {
		logger.log(Level.WARNING, message);
		return mapping.findForward("ReportException");
	}

	/**
	 * The summary reports of the audit page by id, in the user's language (AuditReportUtil.SUMMARIES).
	 */
	public LinkedHashMap<Long, String> getQuerySummaryReports() throws Exception {
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		LinkedHashMap<Long, String> reports = new LinkedHashMap<>();
		for (int i = 0; i < AuditReportUtil.SUMMARIES.length; i++) {
			reports.put(i + 1L, bundle.getString("sdp.reports.audit." + AuditReportUtil.SUMMARIES[i].toLowerCase(Locale.ROOT)));
		}
		return reports;
	}

	/**
	 * The filter columns (COLUMN_ID to display name) of the module, the audit module when null:
	 * its date columns, or all.
	 */
	public LinkedHashMap<Long, String> getFilterColumns(boolean dateColumns, Object moduleId, Locale locale) throws Exception {
		Long module = moduleId == null ? AuditReportUtil.getModuleId(AuditReportUtil.MODULE) : Long.valueOf(moduleId.toString());
		DataObject columns = CustomReportDesigner.getAvailableColumnForFilter(module.intValue(), dateColumns ? new String[] {"java.util.Date"} : null, locale);
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
		LinkedHashMap<Long, String> names = new LinkedHashMap<>();
		for (Iterator it = columns.getRows("ReportColumnDetails"); it.hasNext();) {
			Row column = (Row) it.next();
			String name = column.getString("DISPLAY_NAME");
			names.put(column.getLong("COLUMN_ID"), bundle.containsKey(name) ? bundle.getString(name) : name);
		}
		return names;
	}

	public LinkedHashMap<Long, String> getCIHistoryFilterColumns(boolean dateColumns, Object moduleId, Locale locale) throws Exception {
		return getFilterColumns(dateColumns, moduleId == null ? AuditReportUtil.getModuleId(CIHistoryReportUtil.MODULE) : moduleId, locale);
	}

	public String getCIQueryReportTitle() throws Exception {
		return ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(CIHistoryReportUtil.MODULE);
	}

	/**
	 * The expression text of a date cell: the time (a Long) in the user's zone by the format.
	 */
	public String getExpressionTextTimeZoneBased(String columnName, String defaultNullValue, String dateFormat) {
		return "com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDayTime(" + columnName + ", \"" + dateFormat + "\", \"" + defaultNullValue + "\")";
	}

	/**
	 * A width set for the column of SQL reports (ReportModuleConfiguration category
	 * SQLReport_ColumnWidth, parameter the column's label), else null.
	 */
	public Integer getCustomSQLColumnWidth(String columnName) throws Exception {
		String width = ReportDataUtil.getInstance().getReportConfigParamValue("SQLReport_ColumnWidth", columnName);
		return width == null ? null : Integer.valueOf(width);
	}

	/**
	 * A size in bytes as b, KB, MB, GB or TB, e.g. 1536 gives "1.5 KB".
	 */
	public static String convert(long bytes) {
		int unit = 0;
		double size = bytes;
		for (; size >= 1024 && unit < 4; unit++) {
			size /= 1024;
		}
		return (unit == 0 ? String.valueOf(bytes) : String.format(Locale.US, "%.1f", size)) + " " + new String[] {"b", "KB", "MB", "GB", "TB"}[unit];
	}

	public static ReportUtil getObject() {
		return getInstance();
	}

	/**
	 * The database server the connection reports, as the designer compares it: "postgres" for
	 * PostgreSQL, else the product name in lower case.
	 */
	public String getActiveDBServer() throws Exception {
		String name = DBUtilities.getInstance().getDbName().toLowerCase(Locale.ROOT);
		return name.startsWith("postgres") ? "postgres" : name;
	}

	/**
	 * The report settings by name, with "includeShare": "true" when requests shared with the user
	 * count as theirs in the reports (INCLUDE_SHARE).
	 */
	public Map<String, String> getReportSettingVariables() throws Exception {
		Map<String, String> settings = new HashMap<>();
		getProperties(null, false).forEach((name, value) -> settings.put((String) name, (String) value));
		settings.put("includeShare", String.valueOf("true".equals(settings.get("INCLUDE_SHARE"))));
		return settings;
	}

	/**
	 * Ids of the sub-modules among the rows whose table is the (helpdesk's) table.
	 */
	public Collection<Long> getSubModulesIdArr(DataObject subModules, String tableName) throws Exception {
		Collection<Long> ids = new ArrayList<>();
		subModules.getRows("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName(tableName), 0))
				.forEachRemaining(row -> ids.add(((Row) row).getLong("SUBMODULE_ID")));
		return ids;
	}

	/**
	 * Account managers are limited to their accounts on SCP setups; the licence reader offers no SCP
	 * edition, so the criteria stay as they are.
	 */
	public Criteria handleAccountManagerSQL(String subModuleId, Criteria criteria) throws Exception {
		return criteria;
	}

	/**
	 * The distinct values of the column, in order.
	 */
	public SelectQueryImpl constructSQL(String tableName, String columnName, String subModuleId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName, columnName).distinct());
		query.addSortColumn(new SortColumn(tableName, columnName, true));
		return query;
	}

	/**
	 * The values a filter on the column can pick (CustomReportDesigner.getColumnData).
	 */
	public Object getColumnData(Long moduleId, Long columnId, Locale locale) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return new CustomReportDesigner(userId).getColumnData(columnId.toString(), userId);
	}

	/**
	 * The module's columns a report can show and filter on (ReportColumnDetails rows).
	 */
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
		return CustomReportDesigner.getAvailableColumnForFilter(moduleId.intValue(), null, locale);
	}
}
