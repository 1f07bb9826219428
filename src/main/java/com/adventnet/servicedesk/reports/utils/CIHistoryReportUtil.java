package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.utils.RowMap;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * CI history reports: the changes of CI attributes (module sdp.reports.cihistory) within a date
 * range, filtered by the criteria of the filter page (ReportGenerator.getCriteriaColumns: a column,
 * a criteria of ReportCriteria, a value). Saved as REPORTTYPE_ID 5, the criteria as JSON.
 */
public class CIHistoryReportUtil extends AuditReportUtil {

	static final String MODULE = "sdp.reports.cihistory";

	public CIHistoryReportUtil(Long userId) {
		super(userId, "CIHistory Reports", 5, MODULE);
	}

	public Object generateCompiledReport(HttpServletRequest req, Properties prop, Locale locale) throws Exception {
		return generateCompiledReport(req, prop);
	}

	/**
	 * Loads the saved report of the request's report_id into the report being designed.
	 */
	public void editReport(HttpServletRequest req, Long userId, Locale locale) throws Exception {
		editReport(req.getParameter("report_id"), locale);
	}

	@Override
	protected void read(Row details) throws Exception {
		super.read(details);
		String criteria = details.getString("CRITERIA");
		setCriteriaDetails(criteria == null ? null : new ArrayList(new JSONArray(criteria).toList()));
	}

	@Override
	protected void fill(Row details) throws Exception {
		super.fill(details);
		details.set("CRITERIA", getCriteriaDetails() == null ? null : new JSONArray(getCriteriaDetails()).toString());
	}

	/**
	 * Every criteria, built from the column's type and the criteria's name as a designed report's
	 * filter (CoreReportDesigner.filter).
	 */
	@Override
	protected Criteria getFilter(String table) throws Exception {
		Criteria filter = null;
		ZoneId zone = ZoneId.of(ResourcesUtil.getInstance().getUserTimeZone(userId));
		Map<Long, RowMap<String, Object>> columns = ReportConfig.getInstance().getModuleColumns(moduleId);
		for (Object detail : getCriteriaDetails() == null ? List.of() : getCriteriaDetails()) {
			Map criteria = (Map) detail;
			RowMap<String, Object> column = columns.get(Long.valueOf(String.valueOf(criteria.get("COLUMN_ID"))));
			Object name = DBUtilities.getInstance().getResultObject("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), criteria.get("CRITERIA_ID"), 0), "CRITERIA_NAME");
			if (column == null || name == null) {
				throw new ReportException("Unknown filter column or criteria: " + criteria, null);
			}
			Criteria condition = filter(Column.getColumn(table, column.getString("COLUMN_NAME")), column.getString("TYPE_NAME"), (String) name, String.valueOf(criteria.get("VALUE")), zone);
			filter = filter == null ? condition : filter.and(condition);
		}
		return filter;
	}
}
