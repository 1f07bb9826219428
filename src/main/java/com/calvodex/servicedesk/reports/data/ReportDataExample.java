package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.config.ReportConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What custom-field administration and report saving ask of ReportDataUtil (run as the README
 * says): the request field "Steps to reproduce" (custom field 1) added becomes a report column of
 * requests; the links, criteria and data types of the reports; a dashboard widget of report 1
 * restored after the report is saved again as a private one (its rows went with the old report);
 * the field deleted leaves the saved reports.
 */
public class ReportDataExample {

	public static void main(String[] args) throws Exception {
		MDHThreadLocal.setHelpdesk(1L);
		ReportDataUtil util = ReportDataUtil.getInstance();
		HashMap<String, Object> field = new HashMap<>(Map.of("id", 1L, "TABLENAME", "WorkOrder_Fields", "COLUMNNAME", "UDF_CHAR1", "ALIASNAME", "Steps to reproduce",
				"ADMINLABEL", "Text Field", "FIELD_TYPE", "Multi Line"));
		util.addORUpdate(field, new HashMap(Map.of("orguserid", 11L, "userid", 12L, "technicianid", 13L, "accountid", 14L)), new ArrayList<>());
		System.out.println("Report columns of requests: " + ReportConfig.getInstance().getColumnNames(1L, column -> true));
		System.out.println("Links of the columns: " + util.getAPIHyperLinkConfiguration(1L));
		System.out.println(util.getReportCriterias().size("ReportCriteria") + " criteria of " + util.getReportCriteriaTypes().size("ReportCriteriaType") + " kinds, "
				+ util.getReportDataTypes().size("RDTDefinition") + " data types; \"contains\" of text is criteria " + util.getCriteriaId("java.lang.String", "contains"));
		Row widget = new Row("Widgets"), chart = new Row("ReportWidget");
		widget.set("WIDGETNAME", "Open requests");
		ResourcesUtil.getInstance().add(add(widget));
		chart.set("WIDGETID", widget.get("WIDGETID"));
		chart.set("REPORTID", 1L);
		chart.set("CREATEDBY", 3L);
		chart.set("ISPUBLIC", true);
		ResourcesUtil.getInstance().add(add(chart));
		DataObject widgets = util.getWidgetDetailsDO(1L);
		List<Object> ids = new ArrayList<>();
		widgets.get("Widgets", "WIDGETID").forEachRemaining(ids::add);
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Widgets", "WIDGETID"), ids, 8));
		util.addWidgetDetailsToSavedReport(widgets, true, 3L);
		System.out.println("Widgets of report 1 saved again as a private report: " + util.getWidgetDetailsDO(1L));
		System.out.println("Custom field deleted from the saved reports: " + util.handleUDFDelete(1L, new ArrayList<>(List.of("udf_char1"))));
	}

	private static DataObject add(Row row) {
		DataObject data = new DataObject();
		data.addRow(row);
		return data;
	}
}
