/*
 * Builds reports in the custom report designer through HTTP requests as the administrator. It
 * checks each designer page's column lists, the filter helpers, a tabular run with filter, date
 * range, grouping, sorting and totals, then saving, editing, duplicating, charts and matrix
 * reports. The designer keeps its state per session: start_page and a module choice must come
 * before the pages and helpers that read that module. Save, edit, chart and duplicate act on the
 * report last run or opened. restrictedRun skips HTTP and calls the tabular generator directly as
 * user 4 with chosen roles, capturing the request attributes in a map.
 */
package com.adventnet.servicedesk.reports.action;

import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.sql;
import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestServer;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class DesignedReportTest {

	private static final String PAGE = "/CustomReportHandler.do?operation=";
	/** Subject and status of the requests created from Nov 1 to 15, 2023 whose status is Open or Closed, by status, then subject down, time spent totalled. */
	static final String TABULAR = "show_report_page&moduleID=1&reportTitle=Requests&columns=2&columns=3&columns=5&filterColumn=3&filterCriteria=1&filterValue=Open,Closed"
			+ "&dateFilterColumn=4&preDateFilterType=custom&preFromDate=2023-11-01&preToDate=2023-11-15&groupColumns=3&sortColumn=2&sortOrder=desc&totalColumns=5";

	/**
	 * Every request sent through this helper is made as the administrator.
	 */
	static HttpResponse<String> admin(String operation) throws Exception {
		return get("administrator", PAGE + operation);
	}

	@Test
	void startsANewReportOnTheModulesOffered() throws Exception {
		HttpResponse<String> start = admin("start_page");
		assertEquals("start_page", field(start, "forward"));
		assertEquals("[Tabular Reports, Matrix Reports]", field(start, "report_types"));
		JSONArray modules = new JSONArray(admin("get_available_module").body());
		// The first module entry must be Requests with id 1, and its first sub-module Tasks with
		// id 2.
		assertEquals("Requests 1 Tasks 2", modules.getJSONObject(0).getString("name") + " " + modules.getJSONObject(0).getLong("id") + " "
				+ modules.getJSONObject(0).getJSONArray("sub_modules").getJSONObject(0).getString("name") + " " + modules.getJSONObject(0).getJSONArray("sub_modules").getJSONObject(0).getLong("id"));
	}

	@Test
	void designerPagesOfferTheModulesColumns() throws Exception {
		admin("start_page");
		// Choosing module 1 here fixes the module for the later page requests in this test.
		HttpResponse<String> columns = admin("show_input_page&moduleID=1");
		assertEquals("show_input_page Requests", field(columns, "forward") + " " + field(columns, "module_name"));
		// startsWith leaves room for more columns after Site.
		assertTrue(field(columns, "display_columns").startsWith("{1=Request ID, 2=Subject, 3=Status, 4=Created Time, 5=Time Spent, 6=Site"));
		HttpResponse<String> filters = admin("show_filter_page");
		assertTrue(field(filters, "filter_columns").startsWith("{1=Request ID, 2=Subject"));
		assertEquals("{4=Created Time} [today, yesterday, thisweek, lastweek, thismonth, lastmonth]", field(filters, "date_columns") + " " + field(filters, "date_filters"));
		// Each designer page offers its own subset of the module's columns, and these are checked
		// exactly.
		assertEquals("{3=Status, 6=Site}", field(admin("datapicker"), "pick_columns"));
		assertEquals("{2=Subject, 3=Status, 6=Site}", field(admin("show_grouping_page"), "group_columns"));
		HttpResponse<String> summary = admin("show_summary_page");
		assertEquals("{1=Request ID, 5=Time Spent} [sum, avg, max, min, count]", field(summary, "summary_columns") + " " + field(summary, "summary_functions"));
		assertEquals("[pie, bar]", field(admin("show_graph_page"), "chart_types"));
	}

	@Test
	void filterHelpersGiveOperatorsTypesValuesAndDates() throws Exception {
		admin("start_page");
		admin("show_input_page&moduleID=1");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ReportCriteriaType criteria_type='Date' criteria_typeid='4'><ReportCriteria criteria_id=\"12\" criteria_name=\"is\"/>"
				+ "<ReportCriteria criteria_id=\"13\" criteria_name=\"before\"/><ReportCriteria criteria_id=\"14\" criteria_name=\"after\"/></ReportCriteriaType>", admin("get_criteria_operator&column_id=4").body());
		assertTrue(admin("get_criteria_operator&column_id=2").body().contains("criteria_type='String'"));
		// The input type is the Java class name of the column's values.
		assertEquals("java.lang.Long", admin("get_input_type&column_id=5").body());
		HttpResponse<String> picker = admin("datapickerFilter&column_id=3&text_field_index=2");
		// The picker returns the column's distinct values (here [Closed, Open]), its type and
		// display name, and echoes text_field_index back.
		assertEquals("[Closed, Open] java.lang.String Status 2", field(picker, "col_data") + " " + field(picker, "column_type") + " " + field(picker, "display_name") + " " + field(picker, "text_field_index"));
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// Counting from 0, filter 4 is thismonth in the date_filters list. It is answered as the
		// first and last day of the current month, so on 2024-02-10 the body would be
		// 2024-02-01,2024-02-29.
		assertEquals(today.withDayOfMonth(1) + "," + today.withDayOfMonth(today.lengthOfMonth()), admin("get_abs_date&filter_id=4").body());
	}

	@Test
	void runsADesignedTabularReportWithFiltersGroupsOrderAndTotals() throws Exception {
		admin("start_page");
		HttpResponse<String> run = admin(TABULAR);
		assertEquals("show_report_page 1 0", field(run, "forward") + " " + field(run, "TOTAL_PAGES") + " " + field(run, "PAGE_INDEX"));
		String report = field(run, "report");
		// The status and date filters leave New laptop out.
		assertFalse(report.contains("New laptop"), report);
		int closed = report.indexOf("Status: Closed"), open = report.indexOf("Status: Open");
		// Group headings come in status order with their rows after them: the Closed heading, its
		// Password reset row, the Open heading, then Printer jam.
		assertTrue(0 < closed && closed < report.indexOf("Password reset") && report.indexOf("Password reset") < open && open < report.indexOf("Printer jam"), report);
		// 01:45:00 is the time spent total, in hours, minutes and seconds.
		assertTrue(report.contains(">01:45:00<"), report);
		// The from date 2023-11-01 becomes epoch milliseconds at UTC midnight: 19662 days times
		// 86400000 gives 1698796800000.
		assertTrue(field(admin("show_query"), "report_query").contains("wo.CREATEDTIME >= '1698796800000'"));
	}

	@Test
	void aRestrictedUserSeesTheRequestsOfTheirSitesOrGroupsOrTheirOwn() throws Exception {
		// Guest sees different request sets with site restriction alone and with the queue role
		// added. New laptop, which guest requested, is in both.
		assertEquals("Printer jam, New laptop", restrictedRun("Restrict site access"));
		assertEquals("Password reset, New laptop", restrictedRun("Restrict site access", "ViewQueueReq"));
	}

	/**
	 * The subjects of the requests in guest's report, as a user with the roles (guest is at site Head
	 * Office, in group Network, requester of New laptop).
	 */
	static String restrictedRun(String... roles) throws Exception {
		TestServer.start();
		Map<String, Object> attributes = new HashMap<>();
		// The proxy answers column 2 for the columns parameter, stores every setAttribute call in
		// attributes and returns null for everything else.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(DesignedReportTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameterValues".equals(method.getName()) && "columns".equals(args[0]) ? new String[] {"2"}
						: "setAttribute".equals(method.getName()) ? attributes.put((String) args[0], args[1]) : null);
		CustomReportHandlerForm form = new CustomReportHandlerForm();
		form.setModuleID(1L);
		form.setReportTitle("Requests");
		MDHThreadLocal.setHelpdesk(1L);
		MDHThreadLocal.setUserId(4L);
		// ViewReports is always added, so only the restriction roles passed in vary.
		List<String> granted = new ArrayList<>(List.of(roles));
		granted.add("ViewReports");
		AuthUtil.setUserCredential(new Credential(4, 2, granted));
		try {
			// The run's output is read back from the captured attributes, and the finally block
			// clears the thread-local state even if the run throws.
			TabularReportGenerator.getInstance().runReport(4L, req, form);
		} finally {
			AuthUtil.setUserCredential(null);
			MDHThreadLocal.clear();
		}
		// Each subject is tested on its own and joined in this fixed order, so the expected string
		// follows this list, not the report's row order.
		return Stream.of("Printer jam", "Password reset", "New laptop").filter(((String) attributes.get("report"))::contains).collect(Collectors.joining(", "));
	}

	@Test
	void savesRunsEditsAndDuplicatesADesignedReport() throws Exception {
		admin("start_page");
		admin(TABULAR);
		HttpResponse<String> savePage = admin("save_report");
		assertEquals("save_report", field(savePage, "forward"));
		assertTrue(field(savePage, "all_folder_names").contains("2=Admin reports"));
		// ispublic=true here; the later resave omits it, and the stored flag turns false.
		String saved = admin("save_report_as&reportName=Closed+and+open&desc=By+status&folderId=2&ispublic=true").body();
		assertTrue(saved.matches("success_\\d+"), saved);
		String id = saved.substring(8);
		HttpResponse<String> run = admin("generate_report&report_id=" + id);
		assertTrue(field(run, "folderDetails").contains("2=Admin reports"));
		assertTrue(field(run, "report").contains("Status: Closed") && field(run, "report").contains(">01:45:00<") && !field(run, "report").contains("New laptop"));
		// Running the saved report kept its compiled form on disk, under the administrator's id.
		File kept = new File(System.getProperty("server.dir"), "reports/3/" + id + ".jasper");
		assertTrue(kept.exists());

		HttpResponse<String> edit = admin("edit_report&report_id=" + id);
		assertEquals("show_input_page", field(edit, "forward"));
		assertTrue(field(edit, "report_definition").contains("CustomReportFilterColumns{COLUMN_NAME=wo.STATUS, CRITERIA_ID=1, CRITERIA_VALUE=Open,Closed}"));
		// The edited report is rerun with only the subject column, criterion 2 on Closed and no
		// date range or sort, so Password reset drops out and New laptop comes in.
		admin("show_report_page&columns=2&filterColumn=3&filterCriteria=2&filterValue=Closed");
		// Saving while editing overwrites the same report, answers with the same success id and
		// removes its compiled file.
		assertEquals(saved, admin("save_report_as&reportName=Open+requests&folderId=2").body());
		assertFalse(kept.exists());
		String report = field(admin("generate_report&report_id=" + id), "report");
		assertTrue(report.contains("Printer jam") && report.contains("New laptop") && !report.contains("Password reset"), report);
		// No sorting rows remain, because the rerun had no sortColumn.
		assertEquals("Open requests|false|0", sql("SELECT REPORT_NAME || '|' || IS_PUBLIC || '|' || (SELECT COUNT(*) FROM CustomReport_Sorting WHERE REPORTID = " + id + ") FROM CustomReport_Details WHERE REPORTID = " + id));

		HttpResponse<String> duplicatePage = admin("duplicate_report");
		// The duplicate page proposes Copy of plus the current report name.
		assertEquals("save_report true Copy of Open requests", field(duplicatePage, "forward") + " " + field(duplicatePage, "createduplicate") + " " + field(duplicatePage, "reportName"));
		String copy = admin("create_duplicate_report&reportName=Still+open&folderId=2&folder_id=2").body();
		// The copy gets a new id of its own.
		assertTrue(copy.matches("success_\\d+") && !copy.equals(saved), copy);
		assertTrue(field(admin("generate_report&report_id=" + copy.substring(8)), "report").contains("New laptop"));
		assertEquals("1", sql("SELECT COUNT(*) FROM SystemLog WHERE DESCRIPTION = 'Duplicate Report Added\nParent Report ID:" + id + "\nDuplicate Report ID: " + copy.substring(8)
				+ "\nReport Name: Still open\nFolder ID: 2\nFolder Name: Admin reports'"));
	}

	@Test
	void savesASQLQueryReportRunAsAReport() throws Exception {
		admin("show_query_editor");
		// The query editor page is opened before the SQL run, and saving afterwards stores that
		// query as a report in folder 2.
		SQLQueryReportTest.run("SELECT TITLE AS \"Title\" FROM WorkOrder WHERE STATUS = 'Closed'");
		String saved = admin("save_report_as&reportName=Closed+by+SQL&folderId=2").body();
		assertTrue(field(admin("generate_report&report_id=" + saved.substring(8)), "report").contains(">Password reset<"), saved);
	}

	@Test
	void runsTheSeededReports() throws Exception {
		String report = field(admin("generate_report&report_id=1"), "report");
		// Seeded report 1 lists Printer jam before New laptop and leaves out Password reset;
		// report 2 includes both of the latter.
		assertTrue(report.indexOf("Printer jam") < report.indexOf("New laptop") && !report.contains("Password reset"), report);
		report = field(admin("generate_report&report_id=2"), "report");
		assertTrue(report != null && report.contains("Password reset") && report.contains("New laptop"), report);
	}

	@Test
	void chartsTheRowsCountedOrTotalledByTheChartColumn() throws Exception {
		admin("start_page");
		admin("show_report_page&moduleID=1&columns=2&chartType=pie&chartColumn=3");
		HttpResponse<String> counted = admin("graph_view");
		// The designed report's pie chart, which counts rows per status, must equal the pie drawn
		// from a query that counts them directly.
		SQLQueryReportTest.run("SELECT STATUS, count(*) FROM WorkOrder GROUP BY STATUS ORDER BY 1");
		assertEquals(SQLQueryReportTest.image(admin("graph_view&chartType=pie")), SQLQueryReportTest.image(counted));
		// The filtered tabular report, charted as bars, must match a query that sums TIMESPENT per
		// status over work orders with id below 3. The test takes these as the rows that TABULAR
		// keeps.
		admin(TABULAR + "&chartType=bar&chartColumn=3");
		HttpResponse<String> totalled = admin("graph_view");
		SQLQueryReportTest.run("SELECT STATUS, sum(TIMESPENT) FROM WorkOrder WHERE WORKORDERID < 3 GROUP BY STATUS ORDER BY 1");
		assertEquals(SQLQueryReportTest.image(admin("graph_view&chartType=bar")), SQLQueryReportTest.image(totalled));
	}

	@Test
	void matrixPagesAndReportCountOrSumRowsByTwoColumns() throws Exception {
		admin("start_page");
		HttpResponse<String> page = admin("show_matrix_page&moduleID=1");
		assertEquals("show_matrix_page {2=Subject, 3=Status, 6=Site} {1=Request ID, 5=Time Spent}", field(page, "forward") + " " + field(page, "matrix_columns") + " " + field(page, "summary_columns"));
		assertEquals("{2=Subject, 3=Status, 6=Site}", field(admin("show_advmatrix_page"), "matrix_columns"));
		assertEquals("show_simplematrix_page", field(admin("show_simplematrix_page"), "forward"));
		// Without a summary column, the matrix counts rows per status and site.
		HttpResponse<String> counts = admin("generate_matrix_report&rowColumn=3&columnColumn=6");
		assertEquals("generate_matrix_report", field(counts, "forward"));
		String report = field(counts, "report");
		assertTrue(report.contains(">Branch Office<") && report.contains(">Head Office<") && report.contains(">Closed<") && report.contains(">3<"), report);
		// With summaryColumn 5 and sum, the cells hold time spent totals in the same time format.
		report = field(admin("generate_matrix_report&rowColumn=3&columnColumn=6&summaryColumn=5&summaryFunction=sum"), "report");
		assertTrue(report.contains(">00:15:00<") && report.contains(">01:45:00<"), report);
	}
}
