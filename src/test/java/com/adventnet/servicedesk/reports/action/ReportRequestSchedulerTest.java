/*
 * Drives the report scheduling page through TestServer as the administrator or the guest, then
 * checks the stored schedule rows, audit history, system log and mail by direct SQL. Before each
 * test the server starts and user 3, the owner of the administrator's schedules, gets profile time
 * zone 4. The after-hook clears that zone again. Times typed on the page are therefore stored
 * shifted into server time in Calendar and shifted back on the edit page. Most tests create a
 * schedule through save, which looks up the new instance id by its subject; the later edit,
 * update, delete and status requests use that id.
 */
package com.adventnet.servicedesk.reports.action;

import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.sql;
import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;
import com.icegreen.greenmail.util.GreenMail;

import java.net.http.HttpResponse;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The administrator works in Kolkata time (UTC+05:30); the server runs in UTC.
 */
class ReportRequestSchedulerTest {

	private static final String PAGE = "/ScheduleReport.do?mode=";

	@BeforeEach
	void kolkataTime() throws Exception {
		TestServer.start();
		DataAccessUtil.getInstance().get("SDUserProfile", null);
		// Upserts, so the setup works whether or not user 3 already has a profile row; the
		// Calendar values checked below show zone 4 as UTC+05:30.
		sql("INSERT INTO SDUserProfile (USERID, TIMEZONEID) VALUES (3, 4) ON CONFLICT (USERID) DO UPDATE SET TIMEZONEID = 4 RETURNING USERID");
	}

	@AfterEach
	void serverTime() throws Exception {
		// Clears the zone so later tests in the same database see user 3 in server time.
		sql("UPDATE SDUserProfile SET TIMEZONEID = NULL WHERE USERID = 3 RETURNING USERID");
	}

	@Test
	void newSchedulePageNamesTheReportAndWarnsWithoutMailServer() throws Exception {
		TestServer.mail();
		HttpResponse<String> page = get("administrator", PAGE + "new&report_id=2");
		// New and edit forward to schedule_page, while update, changeStatus and list forward to
		// schedulepage; the assertions depend on each spelling.
		assertEquals("schedule_page", field(page, "forward"));
		assertEquals("2", field(page, "selectedreport_id"));
		// With an SMTP host configured, the page carries no error.
		assertNull(field(page, "error"));
		// Blanks the SMTP host so the next page load shows the warning; the finally block puts the
		// local host back because the mail tests need it.
		smtpServer("");
		try {
			assertTrue(field(get("administrator", PAGE + "new"), "error").startsWith("The outgoing mail server is not configured."));
		} finally {
			smtpServer("127.0.0.1");
		}
	}

	@Test
	void savesAWeeklyScheduleInServerTimeWithoutReportsTheUserMayNotScheduleOrExportAsXml() throws Exception {
		// Weekly at 03:00 on days 2 and 4 in UTC+05:30 is 21:30 UTC on the day before, so Calendar
		// holds days 1 and 3 with TIME_OF_DAY 77400 (21 × 3600 + 30 × 60) and MONTH_OF_YEAR -1.
		String id = save("weekly", "&reportName=3,4&scheduleType=Weekly&weeklyHours=3&weeklyMinutes=0&selectedDays=2&selectedDays=4&to=admin@example.com");
		assertEquals("1 77400 -1,3 77400 -1", sql("SELECT string_agg(DAY_OF_WEEK || ' ' || TIME_OF_DAY || ' ' || MONTH_OF_YEAR, ',' ORDER BY DAY_OF_WEEK) FROM Calendar"
				+ " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Task_Input WHERE INSTANCE_ID = " + id + ")"));
		// Only report 3 reaches the mapping and report 4 is left out; the owner is 3, and with no
		// format passed the type is PDF.
		assertEquals("3 PDF admin@example.com 3", sql("SELECT r.OWNERID || ' ' || r.REPORT_TYPE || ' ' || r.MAILID || ' ' || string_agg(m.REPORTID::text, ',') FROM ReportScheduleTask r"
				+ " JOIN ReportScheduleMapping m ON m.TASKID = r.TASKID WHERE r.INSTANCE_ID = " + id + " GROUP BY r.TASKID"));
		// Exactly one audit row and one system log line are written for the save, and that log
		// line still names both reports and their folders.
		assertEquals("1 1", sql("SELECT (SELECT COUNT(*) FROM AdminAuditHistory WHERE OPERATION = 'save' AND CURRENT_VALUE LIKE '%SUBJECT=weekly%') || ' ' || (SELECT COUNT(*) FROM SystemLog"
				+ " WHERE DESCRIPTION = 'Report schedule added \nInstanceID: " + id + "\nReport Name: Requests by SQL,Guest requests\nFolder ID: 3\nFolder Name: Admin reports,Guest reports')"));
		// The edit form shows the local values entered (days 2 and 4, 03:00), so the shift is
		// undone on the way back.
		String form = field(get("administrator", PAGE + "edit&instanceId=" + id), "ReportSchedulerForm");
		assertTrue(form.contains("scheduleType=Weekly") && form.contains("selectedDays=[2, 4]") && form.contains("weeklyHours=3, weeklyMinutes=0"), form);

		// Asking for XML rejects the whole save with a plain-text answer, and no
		// ReportScheduleTask row is written.
		assertEquals("Export not supported", get("administrator", PAGE + "save&subject=xml&reportName=2,3&format=XML&scheduleType=Weekly&weeklyHours=1&weeklyMinutes=0&selectedDays=2").body());
		assertEquals("0", sql("SELECT COUNT(*) FROM ReportScheduleTask WHERE SUBJECT = 'xml'"));

		// A report row given only id, name and owner can still be scheduled, since save asserts
		// the success text; the finally block deletes it so later report lists are unchanged.
		Fixtures.sql("INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, OWNERID) VALUES (90, 'Unfiled', 3)");
		try {
			save("unfiled", "&reportName=90&scheduleType=Weekly&weeklyHours=1&weeklyMinutes=0&selectedDays=2");
		} finally {
			Fixtures.sql("DELETE FROM CustomReport_Details WHERE REPORTID = 90");
		}
	}

	@Test
	void editPageFillsTheFormBackInTheUsersTime() throws Exception {
		String once = save("once", "&reportName=1,2&scheduleType=Once&onceDate=2027-03-10&onceHours=3&onceMinutes=15");
		// 03:15 on 2027-03-10 at UTC+05:30 is 21:45 UTC on the 9th: date 9, month 2 (March counted
		// from zero), year 2027, and 78300 seconds (21 × 3600 + 45 × 60).
		assertEquals("9 2 2027 78300", sql("SELECT DATE_OF_MONTH || ' ' || MONTH_OF_YEAR || ' ' || YEAR_OF_DECADE || ' ' || TIME_OF_DAY FROM Calendar"
				+ " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Task_Input WHERE INSTANCE_ID = " + once + ")"));
		HttpResponse<String> page = get("administrator", PAGE + "edit&instanceId=" + once);
		assertEquals("schedule_page", field(page, "forward"));
		// Report ids come back joined with a trailing comma.
		assertEquals("1,2,", field(page, "report_ids"));
		assertTrue(field(page, "schedule_general_info").contains("SUBJECT=once"));
		String form = field(page, "ReportSchedulerForm");
		assertTrue(form.contains("onceDate=2027-03-10, onceHours=3, onceMinutes=15") && form.contains("scheduleType=Once"), form);

		// Monthly by week day: months 0 and 6, day of week 2, at 08:30 local time.
		String monthly = save("monthly", "&reportName=2&scheduleType=Monthly&monthlyHours=8&monthlyMinutes=30&selectedMonths=0&selectedMonths=6&weekOrDay=WeekDay&dayOfWeek=2");
		form = field(get("administrator", PAGE + "edit&instanceId=" + monthly), "ReportSchedulerForm");
		// dayOfMonth stays null in the week-day form, and selectedMonths has further null slots
		// after the chosen months, so only its start is matched.
		assertTrue(form.contains("dayOfMonth=null, dayOfWeek=2") && form.contains("monthlyHours=8, monthlyMinutes=30") && form.contains("selectedMonths=[0, 6, null")
				&& form.contains("scheduleType=Monthly") && form.contains("weekOrDay=WeekDay"), form);
	}

	@Test
	void changingAScheduleReplacesItAndMailsTheOwner() throws Exception {
		GreenMail mail = TestServer.mail();
		String old = save("before", "&reportName=2&scheduleType=Daily&dailyDate=2027-01-05&dailyHours=9&dailyMinutes=0");
		// Update replaces the schedule rather than changing it in place: the old instance's
		// Task_Input row is gone, and a new task with subject after holds report 1 for owner 3.
		assertEquals("schedulepage", field(get("administrator", PAGE + "update&instanceId=" + old + "&reportName=1&subject=after&scheduleType=Weekly&weeklyHours=9&weeklyMinutes=0&selectedDays=6"), "forward"));
		assertEquals("0 3 1", sql("SELECT (SELECT COUNT(*) FROM Task_Input WHERE INSTANCE_ID = " + old + ") || ' ' || r.OWNERID || ' ' || m.REPORTID FROM ReportScheduleTask r"
				+ " JOIN ReportScheduleMapping m ON m.TASKID = r.TASKID WHERE r.SUBJECT = 'after'"));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("admin@example.com", received[0].getAllRecipients()[0].toString());
		assertEquals("Report schedule edited: My requests", received[0].getSubject());

		// An update the report can't take (XML) leaves the schedule as it was.
		String kept = sql("SELECT INSTANCE_ID FROM ReportScheduleTask WHERE SUBJECT = 'after'");
		get("administrator", PAGE + "update&instanceId=" + kept + "&reportName=3&subject=xml&format=XML&scheduleType=Weekly&weeklyHours=9&weeklyMinutes=0&selectedDays=6");
		assertEquals("1", sql("SELECT COUNT(*) FROM Task_Input WHERE INSTANCE_ID = " + kept));
		// The edit audit keeps the old subject in its previous value, and the log line lists the
		// old and new instance ids; the % wildcards cover the new id and the lines between report
		// name and owner.
		assertEquals("1 1", sql("SELECT (SELECT COUNT(*) FROM AdminAuditHistory WHERE OPERATION = 'edit' AND PREVIOUS_VALUE LIKE '%SUBJECT=before%') || ' ' || (SELECT COUNT(*) FROM SystemLog"
				+ " WHERE DESCRIPTION LIKE 'Report schedule edited \nOld InstanceID: " + old + "\nNew InstanceID: %\nReport Name: All open requests\n%Owner Id: 3')"));
	}

	@Test
	void deletesAScheduleWithItsRowsOrAnswersFalse() throws Exception {
		String id = save("doomed", "&reportName=1,2&scheduleType=Once&onceDate=2027-05-01&onceHours=1&onceMinutes=0");
		String schedule = sql("SELECT SCHEDULE_ID FROM Task_Input WHERE INSTANCE_ID = " + id);
		// Delete answers true in the body and removes the Schedule, Calendar and
		// ReportScheduleTask rows together, so their three counts sum to 0.
		assertEquals("true", get("administrator", PAGE + "delete&instanceId=" + id).body());
		assertEquals("0", sql("SELECT (SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_ID = " + schedule + ") + (SELECT COUNT(*) FROM Calendar WHERE SCHEDULE_ID = " + schedule
				+ ") + (SELECT COUNT(*) FROM ReportScheduleTask WHERE SUBJECT = 'doomed')"));
		// The delete audit has the old row as its previous value and no current value; the log
		// line lists report ids 1,2.
		assertEquals("1 1", sql("SELECT (SELECT COUNT(*) FROM AdminAuditHistory WHERE OPERATION = 'delete' AND PREVIOUS_VALUE LIKE '%SUBJECT=doomed%' AND CURRENT_VALUE IS NULL) || ' ' || (SELECT COUNT(*)"
				+ " FROM SystemLog WHERE DESCRIPTION LIKE 'Report schedule deleted \nInstanceID: " + id + "\nReport ID: 1,2\n%')"));
		// An unknown instance id answers false rather than an error.
		assertEquals("false", get("administrator", PAGE + "delete&instanceId=999999").body());
	}

	@Test
	void onlyTheOwnerOrAnAdministratorDisablesAndEnablesASchedule() throws Exception {
		String id = save("toggled", "&reportName=2&scheduleType=Daily&dailyDate=2027-01-05&dailyHours=9&dailyMinutes=0");
		// The status stored is not the one passed: passing 3 leaves 4 and passing 4 leaves 3, as
		// the audit pairs 34 and 43 below show.
		assertEquals("schedulepage", field(get("administrator", PAGE + "changeStatus&instanceId=" + id + "&adminStatus=3"), "forward"));
		// The guest neither owns the schedule nor is the administrator, so the request forwards to
		// failure and the status stays at 4.
		assertEquals("failure", field(get("guest", PAGE + "changeStatus&instanceId=" + id + "&adminStatus=4"), "forward"));
		assertEquals("4", sql("SELECT ADMIN_STATUS FROM Task_Input WHERE INSTANCE_ID = " + id));
		get("administrator", PAGE + "changeStatus&instanceId=" + id + "&adminStatus=4");
		assertEquals("3 1", sql("SELECT ADMIN_STATUS || ' ' || (SELECT COUNT(*) FROM SystemLog WHERE DESCRIPTION LIKE 'Report Scheduled Status Changed To: Disabled\nSchedule Id: " + id + "\n%')"
				+ " FROM Task_Input WHERE INSTANCE_ID = " + id));
		// Each status change writes one edit audit row; the regex takes the digit after
		// ADMIN_STATUS= from the previous and current values and joins them per row in ID order.
		assertEquals("34,43", sql("SELECT string_agg(substring(PREVIOUS_VALUE from 'ADMIN_STATUS=(\\d)') || substring(CURRENT_VALUE from 'ADMIN_STATUS=(\\d)'), ',' ORDER BY ID)"
				+ " FROM AdminAuditHistory WHERE OPERATION = 'edit' AND FIELD_NAME = 'Task_Input " + id + "'"));
	}

	@Test
	void onlyTheRolesOfEachChangeAndTheOwnerOrAnAdministratorChangeASchedule() throws Exception {
		String id = save("guarded", "&reportName=2&scheduleType=Daily&dailyDate=2027-01-05&dailyHours=9&dailyMinutes=0");
		// Grants role 3 to account 2 in help desk 1; with it the guest's save, delete and update
		// requests all end on the schedule page.
		Fixtures.sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (2, 3, 1)");
		try {
			assertEquals("schedulepage", field(get("guest", PAGE + "save&subject=viewer&reportName=4&scheduleType=Daily&dailyDate=2027-01-05&dailyHours=9&dailyMinutes=0"), "forward"));
			assertEquals("schedulepage", field(get("guest", PAGE + "delete&instanceId=" + id), "forward"));
			assertEquals("schedulepage", field(get("guest", PAGE + "update&instanceId=" + id + "&reportName=2&subject=viewer&scheduleType=Daily&dailyDate=2027-01-05&dailyHours=9&dailyMinutes=0"), "forward"));
			// Adds role 6 and drops the role cache so the new role is read; delete then answers
			// false for a schedule the guest does not own.
			Fixtures.sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (2, 6, 1)");
			MDHUsers.getInstance().dropUserRolesLRUCache();
			assertEquals("false", get("guest", PAGE + "delete&instanceId=" + id).body());
			// The administrator's schedule is still there and no viewer schedule was saved under
			// either role.
			assertEquals("1 0", sql("SELECT (SELECT COUNT(*) FROM Task_Input WHERE INSTANCE_ID = " + id + ") || ' ' || (SELECT COUNT(*) FROM ReportScheduleTask WHERE SUBJECT = 'viewer')"));
		} finally {
			// Removes both roles and drops the cache again so later tests see the guest without
			// them.
			Fixtures.sql("DELETE FROM SDAuthorizedRole WHERE ACCOUNT_ID = 2 AND HELPDESKID = 1");
			MDHUsers.getInstance().dropUserRolesLRUCache();
		}
	}

	@Test
	void listPageNeedsViewReports() throws Exception {
		assertEquals("schedulepage", field(get("administrator", PAGE + "list"), "forward"));
		HttpResponse<String> guest = get("guest", PAGE + "list");
		// Without the right to view reports, the guest gets failure but still receives a map of
		// its own report folders.
		assertEquals("failure", field(guest, "forward"));
		assertTrue(field(guest, "report_home_view").startsWith("{Guest reports=["), field(guest, "report_home_view"));
	}

	/**
	 * Saves the schedule with the subject and answers its instance id.
	 */
	private static String save(String subject, String fields) throws Exception {
		// The success text is checked first; each test uses its own subject, so the lookup by
		// subject finds the schedule just saved.
		assertEquals("Schedule information saved successfully!!!", get("administrator", PAGE + "save&subject=" + subject + fields).body());
		return sql("SELECT INSTANCE_ID FROM ReportScheduleTask WHERE SUBJECT = '" + subject + "'");
	}

	private static void smtpServer(String host) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
		// Targets the GlobalConfig row whose CATEGORY is SMTP and PARAMETER is SERVER, and writes
		// the host into its PARAMVALUE through the resources layer.
		query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTP", 0).and(Column.getColumn("GlobalConfig", "PARAMETER"), "SERVER", 0));
		query.setUpdateColumn("PARAMVALUE", host);
		ResourcesUtil.getInstance().update(query);
	}
}
