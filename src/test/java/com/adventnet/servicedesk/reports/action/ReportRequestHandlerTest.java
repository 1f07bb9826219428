/*
 * Covers the general operations of the custom report handler: the reports home per user, folder
 * creation, renaming, description and deletion, list views, reordering, report deletion with its
 * schedules, compiled file and owner mail, and the report settings. Most tests send GET or POST
 * requests as the administrator or guest. They then check response values and bodies, and rows
 * read back through sql. One test also calls the folder deletion directly with a proxied request
 * and thread-local user data, clearing that data afterwards. The sql helper is shared with the
 * other report tests by static import.
 */
package com.adventnet.servicedesk.reports.action;

import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static com.calvodex.servicedesk.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestServer;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReportRequestHandlerTest {

	private static final String PAGE = "/CustomReportHandler.do?operation=";

	@Test
	void homeListsTheReportsTheUserMaySeeForAnUnknownOrRefusedOperation() throws Exception {
		// home is not a known operation, so the response is the failure forward carrying the home
		// view.
		HttpResponse<String> admin = get("administrator", PAGE + "home");
		assertEquals("failure", field(admin, "forward"));
		String home = field(admin, "report_home_view");
		// Entries read name(id) followed by delete edit; guest's view below shows report 3 without
		// those markers.
		assertTrue(home.startsWith("{sdp.folder.allrequests=[All open requests(1) delete edit], Admin reports=[My requests(2) delete edit, Requests by SQL(3) delete edit"), home);
		assertFalse(home.contains("Guest"), home);
		assertTrue(field(admin, "folder_names").startsWith("{1=sdp.folder.allrequests, 2=Admin reports"));
		assertFalse(field(admin, "folder_names").contains("Guest"));
		assertTrue(field(admin, "module_names").contains("MODULE_NAME=sdp.header.requests") && !field(admin, "module_names").contains("sdp.reports.tasks"));

		// Guest is refused custom_settings and also lands on the home view.
		HttpResponse<String> guest = get("guest", PAGE + "custom_settings");
		assertEquals("failure", field(guest, "forward"));
		home = field(guest, "report_home_view");
		assertTrue(home.startsWith("{Guest reports=[Guest requests(4) delete edit"), home);
		// Guest sees the administrator's SQL report 3 without delete or edit, but not the
		// administrator's My requests report.
		assertTrue(home.contains("Admin reports=[Requests by SQL(3)]") && !home.contains("My requests"), home);
	}

	@Test
	void manageFoldersPageListsTheFolders() throws Exception {
		String folders = field(get("administrator", PAGE + "show_folder_details"), "folderJSON");
		assertTrue(folders.contains("\"name\":\"Admin reports\"") && folders.contains("\"desc\":\"Reports of the administrator\""), folders);
	}

	@Test
	void createsAFolderWithANewNameOnly() throws Exception {
		// The name is trimmed before it is stored. The body is the new folder id, and
		// Long.parseLong makes sure it is numeric before it goes into the query.
		String id = post("administrator", "/CustomReportHandler.do", Map.of("operation", "create_new_folder", "folder_name", " Team reports ", "folder_desc", "Team")).body();
		assertEquals("Team reports", sql("SELECT FOLDER_NAME FROM CustomReport_Folder WHERE OWNERID = 3 AND FOLDER_ID = " + Long.parseLong(id)));
		// NA answers a name that differs from an existing one only in case.
		assertEquals("NA", post("administrator", "/CustomReportHandler.do", Map.of("operation", "create_new_folder", "folder_name", "team REPORTS")).body());
		// A name of one space reaches the database, and the check constraint's error text comes
		// back in the body.
		assertTrue(post("administrator", "/CustomReportHandler.do", Map.of("operation", "create_new_folder", "folder_name", " ")).body().contains("violates check constraint"));
	}

	@Test
	void folderFormCreatesAndRenamesFoldersButNotToATakenName() throws Exception {
		// update_folder without folderId creates a folder; with folderId it renames that folder.
		HttpResponse<String> created = post("administrator", "/CustomReportHandler.do", Map.of("operation", "update_folder", "folderName", "Budget", "folderDesc", "Money"));
		assertEquals("show_folder_details", field(created, "forward"));
		assertTrue(field(created, "folderJSON").contains("\"name\":\"Budget\""));
		String id = sql("SELECT FOLDER_ID FROM CustomReport_Folder WHERE FOLDER_NAME = 'Budget'");

		// A null error attribute means the rename was accepted.
		assertNull(field(post("administrator", "/CustomReportHandler.do", Map.of("operation", "update_folder", "folderId", id, "folderName", "Budget 2027", "folderDesc", "Money")), "error"));
		assertEquals("Report Folder Edited \nFolder ID: " + id + "\nOld Folder Name: Budget\nNew Folder Name: Budget 2027",
				sql("SELECT DESCRIPTION FROM SystemLog WHERE DESCRIPTION LIKE '%Old Folder Name: Budget%'"));
		// admin REPORTS matches Admin reports when case is ignored, so the rename is refused and
		// the name set above stays.
		HttpResponse<String> taken = post("administrator", "/CustomReportHandler.do", Map.of("operation", "update_folder", "folderId", id, "folderName", "admin REPORTS", "folderDesc", ""));
		assertEquals("A report folder with this name already exists.", field(taken, "error"));
		assertEquals("Budget 2027", sql("SELECT FOLDER_NAME FROM CustomReport_Folder WHERE FOLDER_ID = " + id));
	}

	@Test
	void editFolderFormShowsTheTranslatedNameAndDescription() throws Exception {
		HttpResponse<String> form = get("administrator", PAGE + "edit_folder&folderId=1");
		// Folder 1's name is stored as a message key, and the edit form shows its translated text.
		assertEquals("All Requests", field(form, "folderName"));
		assertEquals("Requests of every status", field(form, "folderDesc"));
	}

	@Test
	void folderDescriptionIsTheBody() throws Exception {
		assertEquals("Reports of the administrator", get("administrator", PAGE + "get_folder_desc&folder_id=2").body());
	}

	@Test
	void deletesAFolderWithItsReportsAndTheirOnlySchedulesUnlessAnotherUsersFolder() throws Exception {
		HttpResponse<String> deleted = get("administrator", PAGE + "delete_folder&folder_id=4");
		assertEquals("show_folder_details", field(deleted, "forward"));
		assertFalse(field(deleted, "folderJSON").contains("Old reports"));
		// Deleting folder 4 removes the folder, its report 5 and schedule 1, keeps schedule 2 and
		// writes one log entry naming the report and schedule 1.
		assertEquals("0 0 0 1 1", sql("SELECT (SELECT COUNT(*) FROM CustomReport_Folder WHERE FOLDER_ID = 4) || ' ' || (SELECT COUNT(*) FROM CustomReport_Details WHERE REPORTID = 5)"
				+ " || ' ' || (SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_ID = 1) || ' ' || (SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_ID = 2)"
				+ " || ' ' || (SELECT COUNT(*) FROM SystemLog WHERE DESCRIPTION LIKE '%Report Folder deleted%Old summary(5) and its asociated schedule InstanceIDs are: [1]%')"));

		Map<String, Object> attributes = new HashMap<>();
		// The proxy answers 2 for every parameter, so the call tries to delete folder 2, the
		// administrator's, while the caller is user 4.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? "2" : "setAttribute".equals(method.getName()) ? attributes.put((String) args[0], args[1]) : null);
		MDHThreadLocal.setHelpdesk(1L);
		MDHThreadLocal.setUserId(4L);
		AuthUtil.setUserCredential(new Credential(4, 2, List.of("ViewReports", "DeleteReports")));
		try {
			// The finally block resets the credential and thread-locals even if the call throws.
			ReportDataUtil.getInstance().deleteReportFolder(req, 4L);
		} finally {
			AuthUtil.setUserCredential(null);
			MDHThreadLocal.clear();
		}
		// The refusal arrives as an error attribute, and folder 2 survives.
		assertEquals("You can't delete this folder", attributes.get("error"));
		assertEquals("1", sql("SELECT COUNT(*) FROM CustomReport_Folder WHERE FOLDER_ID = 2"));
	}

	@Test
	void switchesTheListView() throws Exception {
		// all_query_reports narrows the home view to SQL reports under the reportlistview forward,
		// while the schedule view has its own forward.
		HttpResponse<String> sqlReports = get("administrator", PAGE + "change_view&filterView=all_query_reports");
		assertEquals("reportlistview", field(sqlReports, "forward"));
		assertEquals("{Admin reports=[Requests by SQL(3) delete edit]}", field(sqlReports, "report_home_view"));
		assertEquals("schedulepage", field(get("administrator", PAGE + "change_view&filterView=all_schedule_reports"), "forward"));
	}

	@Test
	void reorderPageHasTheStoredOrderElseTheFolderTables() throws Exception {
		HttpResponse<String> admin = get("administrator", PAGE + "report_reorder");
		assertEquals("report_reorder", field(admin, "forward"));
		// The first entry differs by user: folder 1 for the administrator, folder 3 for guest.
		assertEquals(1, new JSONObject(field(admin, "REPORT_JSON")).getJSONObject("0").getLong("folderID"));
		assertEquals(3, new JSONObject(field(get("guest", PAGE + "report_reorder"), "REPORT_JSON")).getJSONObject("0").getLong("folderID"));
	}

	@Test
	void canDeleteOwnReportsNotSystemOnes() throws Exception {
		// The body is 1 when the report may be deleted and -1 for system report 1.
		assertEquals("1", get("administrator", PAGE + "can_delete&report_id=2").body());
		assertEquals("-1", get("administrator", PAGE + "can_delete&report_id=1").body());
	}

	@Test
	void deletesAReportWithItsOnlySchedulesAndCompiledFileButNoSystemReport() throws Exception {
		File compiled = new File(System.getProperty("server.dir"), "reports/3/6.jasper");
		// An empty compiled file is created first, so the test can check that the delete removes
		// it.
		compiled.getParentFile().mkdirs();
		compiled.createNewFile();
		// The body echoes the deleted report's id.
		assertEquals("6", get("administrator", PAGE + "delete_report&report_id=6").body());
		assertFalse(compiled.exists());
		assertEquals("0 0 1", sql("SELECT (SELECT COUNT(*) FROM CustomReport_Details WHERE REPORTID = 6) || ' ' || (SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_ID = 3)"
				+ " || ' ' || (SELECT COUNT(*) FROM SystemLog WHERE DESCRIPTION LIKE 'Report Deleted \nReportID: 6\nReportName: Closed requests\nFolder ID: 2\nFolder Name: Admin reports\nAlso the following schedule instanceIds are deleted: [3]')"));
		// The system report is not deleted, and the body is false.
		assertEquals("false", get("administrator", PAGE + "delete_report&report_id=1").body());
	}

	@Test
	void deletingAReportMailsItsOwner() throws Exception {
		// The GreenMail instance from TestServer collects the mail that the delete sends.
		GreenMail mail = TestServer.mail();
		assertEquals("7", get("administrator", PAGE + "delete_report&report_id=7").body());
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		// The single message goes to report 7's owner, the guest user, with the report name in
		// both subject and text.
		assertEquals("guest@example.com", received[0].getAllRecipients()[0].toString());
		assertEquals("Report deleted: Weekly summary", received[0].getSubject());
		assertEquals("The report \"Weekly summary\" was deleted by Administrator.", GreenMailUtil.getBody(received[0]));
	}

	@Test
	void settingsPageShowsTheSettings() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "custom_settings");
		assertEquals("custom_settings", field(page, "forward"));
		assertTrue(field(page, "settings").contains("CustomReportSettings{SETTINGNAME=SMALL_TEXT, SETTINGVALUE="), field(page, "settings"));
		assertEquals("HH:MM:SS", field(page, "timespentformat"));
	}

	@Test
	void storesTheSettingsAndClearsCompiledReportsOrAnswersFalse() throws Exception {
		// A compiled report of user 4 is created first, so the test can see the reports folder
		// being cleared.
		File compiled = new File(System.getProperty("server.dir"), "reports/4/1.jasper");
		compiled.getParentFile().mkdirs();
		compiled.createNewFile();
		Map<String, String> settings = new HashMap<>(Map.of("operation", "update_custom_settings", "smallText", "12", "largeText", "50", "number", "8", "date", "20", "time", "8",
				"cellWidth", "90", "cellHeight", "18", "dateFormat", "dd/MM/yyyy", "columnAliasLength", "25"));
		settings.putAll(Map.of("removetitle", "true", "maxColsBC", "10", "labelLengthSBC", "12", "chartHeight", "300", "chartWidth", "500", "timespentformat", "DD:HH:MM:SS",
				"fontpath", "/usr/share/fonts"));
		// The update answers true and stores each setting. COALESCE turns a missing DISABLELINK
		// row into null, and the time spent format is kept in ReportModuleConfiguration.
		assertEquals("true", post("administrator", "/CustomReportHandler.do", settings).body());
		assertEquals("12 /usr/share/fonts null DD:HH:MM:SS", sql("SELECT (SELECT SETTINGVALUE FROM CustomReportSettings WHERE SETTINGNAME = 'SMALL_TEXT') || ' ' || "
				+ "(SELECT SETTINGVALUE FROM CustomReportSettings WHERE SETTINGNAME = 'FONTPATH') || ' ' || COALESCE((SELECT SETTINGVALUE FROM CustomReportSettings WHERE SETTINGNAME = 'DISABLELINK'), 'null')"
				+ " || ' ' || (SELECT PARAMVALUE FROM ReportModuleConfiguration WHERE CATEGORY = 'TimeSpent_Format')"));
		// the cache is cleared after the body is written
		for (int i = 0; i < 50 && compiled.getParentFile().getParentFile().exists(); i++) {
			// Each wait is 100 ms, and the loop stops after 50 rounds (about 5 seconds) or as soon
			// as the reports folder is gone.
			Thread.sleep(100);
		}
		assertFalse(compiled.getParentFile().getParentFile().exists());

		// A 300-character font path makes the update answer false, and the stored path stays as it
		// was.
		settings.putAll(Map.of("fontpath", "x".repeat(300), "timespentformat", "HH:MM:SS"));
		assertEquals("false", post("administrator", "/CustomReportHandler.do", settings).body());
		assertEquals("/usr/share/fonts", sql("SELECT SETTINGVALUE FROM CustomReportSettings WHERE SETTINGNAME = 'FONTPATH'"));
	}

	static String sql(String query) throws Exception {
		// Opens a new connection on each call, using the db.url system property and fixed
		// credentials. Try-with-resources closes the result set and the connection afterwards.
		try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "helpdesk", "helpdesk");
				ResultSet rs = connection.createStatement().executeQuery(query)) {
			// Only the first column of the first row is returned, or null when there are no rows,
			// so an INSERT run through here needs RETURNING.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
