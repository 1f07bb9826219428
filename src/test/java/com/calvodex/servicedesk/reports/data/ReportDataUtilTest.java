/*
 * Tests the report data helper against a running TestServer. A custom field that is added and then
 * renamed must appear as a report column in the report builder, and deleting it must remove it
 * from a saved report. The helper must also give the seeded hyperlink, criteria and data-type
 * lookups, and widgets copied back into a saved report must come back private and limited to the
 * given user.
 */
package com.calvodex.servicedesk.reports.data;

import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportDataUtilTest {

	@Test
	void customFieldsJoinAndLeaveTheReports() throws Exception {
		TestServer.start();
		ReportDataUtil util = ReportDataUtil.getInstance();
		HashMap<String, Object> field = new HashMap<>(Map.of("id", 1L, "TABLENAME", "WorkOrder_Fields", "COLUMNNAME", "UDF_CHAR1", "ALIASNAME", "Steps", "ADMINLABEL", "Text Field",
				"FIELD_TYPE", "Single Line"));
		HashMap entities = new HashMap(Map.of("orguserid", 11L, "userid", 12L, "technicianid", 13L, "accountid", 14L));
		// Adds the field, then calls again with a new alias, expecting the existing report column
		// to take the new display name.
		util.addORUpdate(field, entities, new ArrayList<>());
		field.put("ALIASNAME", "Steps to reproduce");
		util.addORUpdate(field, entities, new ArrayList<>());
		String column = Fixtures.sql("SELECT COLUMN_ID, DISPLAY_NAME, ORDERID, DATA_TYPE, PICKSTATUS FROM ReportColumnDetails WHERE COLUMN_NAME = 'UDF_CHAR1'").get(0);
		// Fixtures.sql returns each row as pipe-joined text; the expected display name is the
		// renamed alias, with ORDERID 7, DATA_TYPE 1 and PICKSTATUS true.
		assertTrue(column.endsWith("|Steps to reproduce|7|1|true"), column);
		String id = column.substring(0, column.indexOf('|'));
		// The report input page for module 1 must list the new column's id with its new display
		// name.
		assertTrue(field(get("administrator", "/CustomReportHandler.do?operation=show_input_page&moduleID=1"), "display_columns").contains(id + "=Steps to reproduce"));

		get("administrator", "/CustomReportHandler.do?operation=start_page");
		get("administrator", "/CustomReportHandler.do?operation=show_report_page&moduleID=1&columns=2&columns=" + id);
		// The save response body, after its first eight characters, is used as the new report's
		// id.
		String report = get("administrator", "/CustomReportHandler.do?operation=save_report_as&reportName=Steps&folderId=2").body().substring(8);
		// The column name is passed in lower case; after the delete, wo.TITLE is the only display
		// column left in the saved report.
		assertTrue(util.handleUDFDelete(1L, new ArrayList<>(List.of("udf_char1"))));
		assertEquals(List.of("wo.TITLE"), Fixtures.sql("SELECT COLUMN_NAME FROM CustomReport_DisplayCols WHERE REPORTID = " + report));
	}

	@Test
	void hyperLinksCriteriaAndTypesOfTheReports() throws Exception {
		TestServer.start();
		ReportDataUtil util = ReportDataUtil.getInstance();
		// Module 1 links wo.TITLE to a WorkOrder.do URL that carries a $WORKORDERID placeholder.
		assertEquals(Map.of("wo.TITLE", "/WorkOrder.do?woID=$WORKORDERID"), util.getAPIHyperLinkConfiguration(1L));
		// Row counts of the seeded lookups: 14 criteria, 4 criteria types and 7 data types, joined
		// into one string so that a single assertion checks all three.
		assertEquals("14 4 7", util.getReportCriterias().size("ReportCriteria") + " " + util.getReportCriteriaTypes().size("ReportCriteriaType") + " "
				+ util.getReportDataTypes().size("RDTDefinition"));
		// Criteria ids are looked up by the data type's class name together with the operator
		// text.
		assertEquals(List.of(3, 13, 9), List.of(util.getCriteriaId("javax.lang.Text", "contains"), util.getCriteriaId("java.util.Date", "before"),
				util.getCriteriaId("java.lang.Double", "greater than")));
	}

	@Test
	void widgetsOfAReportSavedAgainComeBackPrivateAndOnlyTheUsers() throws Exception {
		// Widget 50 is created by user 3 and widget 51 by user 4, both on report 1 and both
		// public.
		Fixtures.sql("INSERT INTO Widgets (WIDGETID, WIDGETNAME) VALUES (50, 'Mine'), (51, 'Theirs')");
		Fixtures.sql("INSERT INTO ReportWidget (WIDGETID, REPORTID, CREATEDBY, ISPUBLIC) VALUES (50, 1, 3, TRUE), (51, 1, 4, TRUE)");
		DataObject widgets = ReportDataUtil.getInstance().getWidgetDetailsDO(1L);
		// The widget details are read before the Widgets rows are deleted, so
		// addWidgetDetailsToSavedReport works from the copy read earlier.
		Fixtures.sql("DELETE FROM Widgets WHERE WIDGETID IN (50, 51)");
		ReportDataUtil.getInstance().addWidgetDetailsToSavedReport(widgets, true, 3L);
		// Only user 3's widget 50 is expected back, with ISPUBLIC now false.
		assertEquals(List.of("50|1|false"), Fixtures.sql("SELECT WIDGETID, REPORTID, ISPUBLIC FROM ReportWidget WHERE WIDGETID IN (50, 51)"));
	}
}
