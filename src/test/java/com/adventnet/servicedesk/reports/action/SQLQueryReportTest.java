/*
 * Exercises the custom report handler's SQL query reports over HTTP, mostly as the administrator.
 * It covers the query editor, column listing, running a query as a paged report, saved report 3,
 * the shown SQL, charts, export, mail and widgets. run posts a query titled Requests. Requests
 * sent without a query then act on the report the same user ran last, so the order of calls inside
 * each test matters. Results are read from response fields, headers and bodies, from the database
 * and from the mail server.
 */
package com.adventnet.servicedesk.reports.action;

import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.sql;
import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static com.calvodex.servicedesk.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

class SQLQueryReportTest {

	private static final String PAGE = "/CustomReportHandler.do?operation=";
	/**
	 * Five columns of distinct kinds (text, a timestamp built from millisecond CREATEDTIME,
	 * TIMESPENT, a bigint and a float8), so column types and cell formats can be checked per type.
	 */
	private static final String REQUESTS = "SELECT TITLE AS \"Title\", to_timestamp(CREATEDTIME / 1000.0) AS \"Created\", TIMESPENT AS \"Time spent\", 1536::bigint AS \"Attachment size\","
			+ " 12.5::float8 AS \"Cost\" FROM WorkOrder ORDER BY WORKORDERID";

	static HttpResponse<String> run(String query) throws Exception {
		// The title Requests becomes the CSV file name checked in the export and mail tests.
		return post("administrator", "/CustomReportHandler.do", Map.of("operation", "run_query_editor_query", "query", query, "reportTitle", "Requests"));
	}

	@Test
	void opensTheQueryEditorWithTheGivenQuery() throws Exception {
		// The + decodes to a space, so the editor holds SELECT 1, which show_query then reads back
		// from the same user's state.
		HttpResponse<String> editor = get("administrator", PAGE + "show_query_editor&query=SELECT+1");
		assertEquals("show_query_editor", field(editor, "forward"));
		assertTrue(field(editor, "module_names").contains("MODULE_NAME=sdp.header.requests"));
		assertEquals("SELECT 1", field(get("administrator", PAGE + "show_query&queryreport=true"), "report_query"));
	}

	@Test
	void listsTheColumnsOfAQueryOrItsError() throws Exception {
		// Columns are numbered from 1 and carry their Java class: timestamp maps to
		// java.sql.Timestamp, bigint to java.lang.Long and float8 to java.lang.Double.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><status>success</status><columns index=\"1\" name=\"Title\" type=\"java.lang.String\"/>"
				+ "<columns index=\"2\" name=\"Created\" type=\"java.sql.Timestamp\"/><columns index=\"3\" name=\"Time spent\" type=\"java.lang.Long\"/>"
				+ "<columns index=\"4\" name=\"Attachment size\" type=\"java.lang.Long\"/><columns index=\"5\" name=\"Cost\" type=\"java.lang.Double\"/></data>",
				post("administrator", "/CustomReportHandler.do", Map.of("operation", "get_sql_columns", "query", REQUESTS)).body());
		// A bad query answers the database error inside status; PostgreSQL folds the unquoted
		// table name to lower case.
		assertTrue(get("administrator", PAGE + "get_sql_columns&query=SELECT+*+FROM+NoSuchTable").body().contains("<status>ERROR: relation \"nosuchtable\" does not exist"));
	}

	@Test
	void runsAQueryAsAReportWithCellsFormattedByType() throws Exception {
		HttpResponse<String> report = run(REQUESTS);
		assertEquals("show_report_page", field(report, "forward"));
		// The result fits on one page, PAGE_INDEX starts at 0, and the report type is 2.
		assertEquals("1 0 2", field(report, "TOTAL_PAGES") + " " + field(report, "PAGE_INDEX") + " " + field(report, "reportTypeId"));
		String page = field(report, "report");
		// Expected cells: the time of Created as h:mm AM/PM, TIMESPENT as hh:mm:ss, 1536 bytes as
		// 1.5 KB (1536 / 1024), and 12.5 with two decimals.
		for (String cell : new String[] {">Printer jam<", "10:13 PM<", ">01:30:00<", ">00:00:00<", ">1.5 KB<", ">12.50<"}) {
			assertTrue(page.contains(cell), cell + " in " + page);
		}
		assertTrue(run("SELECT * FROM NoSuchTable").body().contains("relation \"nosuchtable\" does not exist"));
		// With user 3 in time zone 5, a plain DATE value must still print as the same day, using
		// the DATEFORMAT pattern from CustomReportSettings with the US locale.
		sql("INSERT INTO SDUserProfile (USERID, TIMEZONEID) VALUES (3, 5) ON CONFLICT (USERID) DO UPDATE SET TIMEZONEID = 5 RETURNING USERID");
		try {
			String day = LocalDate.of(2024, 3, 15).format(DateTimeFormatter.ofPattern(sql("SELECT SETTINGVALUE FROM CustomReportSettings WHERE SETTINGNAME = 'DATEFORMAT'"), Locale.US));
			assertTrue(field(run("SELECT DATE '2024-03-15' AS \"Due\""), "report").contains(">" + day + "<"), day);
		} finally {
			sql("UPDATE SDUserProfile SET TIMEZONEID = NULL WHERE USERID = 3 RETURNING USERID");
		}
	}

	@Test
	void runsASavedQueryReportFromItsKeptCompiledReport() throws Exception {
		HttpResponse<String> report = get("administrator", PAGE + "run_query_editor_query&report_id=3");
		assertEquals("show_report_page", field(report, "forward"));
		assertTrue(field(report, "report").contains(">Password reset<"));
		// The compiled report is kept under server.dir at reports/<id>/<id>.jasper.
		File kept = new File(System.getProperty("server.dir"), "reports/3/3.jasper");
		assertTrue(kept.exists());
		long compiled = kept.lastModified();
		// The pause lets a recompile leave a later modified time; the second run shows new data
		// while the file time stays the same.
		Thread.sleep(20);
		assertTrue(field(get("administrator", PAGE + "run_query_editor_query&report_id=3"), "report").contains(">New laptop<"));
		assertEquals(compiled, kept.lastModified());
	}

	@Test
	void opensASavedQueryReportInTheEditor() throws Exception {
		HttpResponse<String> editor = get("administrator", PAGE + "edit_qreport&report_id=3");
		assertEquals("show_query_editor", field(editor, "forward"));
		assertTrue(field(editor, "module_names").contains("MODULE_NAME=sdp.header.requests"));
		// The editor holds the saved query with its <to_today> placeholder not yet replaced.
		assertTrue(field(get("administrator", PAGE + "show_query&queryreport=true"), "report_query").endsWith("WHERE CREATEDTIME <= <to_today> ORDER BY WORKORDERID"));
	}

	@Test
	void showsTheSQLOfTheReportWithDatesReplaced() throws Exception {
		// Start of the current UTC day in epoch milliseconds, the value <from_today> must turn
		// into.
		long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		run("SELECT pgp_sym_decrypt(TITLE, 'key') FROM WorkOrder WHERE CREATEDTIME < <from_today>");
		// The shown SQL drops the pgp_sym_decrypt wrapper around TITLE and replaces <from_today>
		// with that number.
		assertEquals("SELECT TITLE FROM WorkOrder WHERE CREATEDTIME < " + today, field(get("administrator", PAGE + "show_query&freshreport=true"), "report_query"));

		get("administrator", PAGE + "run_query_editor_query&report_id=3");
		// With no date filter type given, the placeholder stays as written.
		assertTrue(field(get("administrator", PAGE + "show_query"), "report_query").contains("<= <to_today> "));
		// With predefined filtering, <to_today> becomes the last millisecond of the day: today +
		// 86399999, which is 24 × 3600 × 1000 − 1.
		assertTrue(field(get("administrator", PAGE + "show_query&preDateFilterType=predefined"), "report_query").contains("<= " + (today + 86399999) + " "));
	}

	@Test
	void pagesAndPrintsAllPagesOfALongReport() throws Exception {
		// 100 rows need more than one page.
		String pages = field(run("SELECT g AS \"Number\" FROM generate_series(1, 100) g"), "TOTAL_PAGES");
		assertTrue(Integer.parseInt(pages) > 1, pages);
		// PAGE_INDEX counts from 0, so 1 asks for the second page, which holds 50 and not 1.
		HttpResponse<String> second = get("administrator", PAGE + "generate_next_report_page&PAGE_INDEX=1&TOTAL_PAGES=" + pages);
		assertEquals("show_report_page", field(second, "forward"));
		assertEquals("1", field(second, "PAGE_INDEX"));
		assertTrue(field(second, "report").contains(">50<") && !field(second, "report").contains(">1<"));

		// Print preview puts every row, first through last, into one report.
		HttpResponse<String> preview = get("administrator", PAGE + "print_preview");
		assertEquals("print_preview", field(preview, "forward"));
		assertTrue(field(preview, "report").contains(">1<") && field(preview, "report").contains(">100<"));
	}

	@Test
	void chartsTheFirstColumnAgainstItsNumbers() throws Exception {
		// The pie plots the first column against the numeric one; rerunning without the rows whose
		// TIMESPENT is NULL must give the same image, so null values add nothing to it.
		run("SELECT TITLE, TIMESPENT FROM WorkOrder ORDER BY 1");
		HttpResponse<String> chart = get("administrator", PAGE + "graph_view&chartType=pie");
		assertEquals("graph_view", field(chart, "forward"));
		run("SELECT TITLE, TIMESPENT FROM WorkOrder WHERE TIMESPENT IS NOT NULL ORDER BY 1");
		assertEquals(image(chart), image(get("administrator", PAGE + "graph_view&chartType=pie")));
	}

	/**
	 * The chart's image (graph_view) as its data URL.
	 */
	static String image(HttpResponse<String> chart) {
		String graph = field(chart, "graph");
		// start points at src=, and the search for the closing quote begins five characters on,
		// just past src=", so the result runs from src=" to the end of the data URL.
		int start = graph.indexOf("src=\"data:image/");
		assertTrue(start >= 0, graph);
		return graph.substring(start, graph.indexOf('"', start + 5));
	}

	@Test
	void exportsTheReportInTheFormatAsked() throws Exception {
		run(REQUESTS);
		HttpResponse<String> pdf = get("administrator", PAGE + "export");
		// Without a format, the export is a PDF.
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
		assertTrue(pdf.body().startsWith("%PDF"));
		HttpResponse<String> csv = get("administrator", PAGE + "export&format=csv");
		// CSV comes as an attachment named after the report title, with the column aliases as its
		// header row.
		assertEquals("attachment; filename=\"Requests.csv\"", csv.headers().firstValue("Content-Disposition").get());
		assertTrue(csv.body().contains("Title,Created,Time spent,Attachment size,Cost\nPrinter jam,"), csv.body());
		// An unsupported format is refused with its name in upper case.
		assertEquals("Export not supported: DOC", get("administrator", PAGE + "export&format=doc").body());
	}

	@Test
	void mailsTheReportAsAnAttachment() throws Exception {
		GreenMail mail = TestServer.mail();
		run(REQUESTS);
		// The body answer is just success; the CSV arrives as the second part of a multipart
		// message.
		assertEquals("success", get("administrator", PAGE + "emailthisreport&to=guest@example.com&subject=Weekly&format=CSV").body());
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals("Weekly", received[0].getSubject());
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		assertEquals("Requests.csv", parts.getBodyPart(1).getFileName());
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).contains("Printer jam"));
	}

	@Test
	void addsAReportChartAsAWidgetAndChangesItsSettings() throws Exception {
		String body = get("administrator", PAGE + "makeAsWidget&report_id=3&chartType=pie").body();
		// The answer is success: followed by the new widget id, and substring(8) drops that
		// eight-character prefix.
		assertTrue(body.matches("success:\\d+"), body);
		String id = body.substring(8);
		// A new widget takes the report's name and the requested chart type, and is not public.
		assertEquals("Requests by SQL pie 3 false", sql("SELECT WIDGETNAME || ' ' || CHARTTYPE || ' ' || REPORTID || ' ' || ISPUBLIC FROM Widgets JOIN ReportWidget USING (WIDGETID) WHERE WIDGETID = " + id));

		// Renaming the widget and making it public keeps its chart type.
		HttpResponse<String> updated = get("administrator", PAGE + "updateWidgetSettings&widgetId=" + id + "&widgetName=Open+requests&isPublic=true");
		assertEquals("updateWidgetSettings", field(updated, "forward"));
		assertEquals("Open requests pie true", sql("SELECT WIDGETNAME || ' ' || CHARTTYPE || ' ' || ISPUBLIC FROM Widgets JOIN ReportWidget USING (WIDGETID) WHERE WIDGETID = " + id));
		// The guest may not change the administrator's widget and gets a plain-text refusal naming
		// the id.
		assertEquals("No such widget of yours: " + id, get("guest", PAGE + "updateWidgetSettings&widgetId=" + id + "&widgetName=Mine").body());
	}
}
