package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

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
	/** The criteria names of ReportCriteria by their comparator (0 =, 1 <>, 2 LIKE, 3 NOT LIKE). */
	private static final List<String> CRITERIA = List.of("is", "is not", "contains", "does not contain");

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
	 * Every criteria (case-insensitive; "contains" anywhere in the value).
	 */
	@Override
	protected Criteria getFilter(String table) throws Exception {
		Criteria filter = null;
		for (Object detail : getCriteriaDetails() == null ? List.of() : getCriteriaDetails()) {
			Map criteria = (Map) detail;
			Object column = DBUtilities.getInstance().getResultObject("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), criteria.get("COLUMN_ID"), 0), "COLUMN_NAME");
			int comparator = CRITERIA.indexOf(DBUtilities.getInstance().getResultObject("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), criteria.get("CRITERIA_ID"), 0), "CRITERIA_NAME"));
			if (column == null || comparator < 0) {
				throw new ReportException("Unknown filter column or criteria: " + criteria, null);
			}
			Object value = comparator > 1 ? "*" + criteria.get("VALUE") + "*" : criteria.get("VALUE");
			Criteria condition = new Criteria(Column.getColumn(table, (String) column), value, comparator, false);
			filter = filter == null ? condition : filter.and(condition);
		}
		return filter;
	}
}
