/*
 * Reads report metadata through DataAccessUtil and DBUtilities, behind a lazily created single
 * instance. getMaximumOrderIdForModule joins report columns to their sub-modules to find a
 * module's top ORDERID; getDataType and getSubModuleID each fetch one value by criteria.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/**
 * Report metadata of the modules.
 */
public class ReportAPI {

	private static ReportAPI reportAPI = null;

	public static ReportAPI getInstance() {
		if (reportAPI == null) {
			reportAPI = new ReportAPI();
		}
		return reportAPI;
	}

	/**
	 * The highest ORDERID of the module's report columns, 0 without any.
	 */
	public long getMaximumOrderIdForModule(Long moduleId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		// The join puts each column next to its sub-module, so the criterion on
		// ReportSubModules.MODULE_ID selects the module's columns.
		query.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0));
		long max = 0;
		for (Iterator it = DataAccessUtil.getInstance().get(query).get("ReportColumnDetails", "ORDERID"); it.hasNext();) {
			Object order = it.next();
			// Null ORDERIDs are skipped, and since max starts at 0, a module with no columns or
			// only negative ones gives 0.
			max = order == null ? max : Math.max(max, ((Number) order).longValue());
		}
		return max;
	}

	/**
	 * The id (RDTDefinition.TYPE_ID, as text) of the Java type.
	 */
	public String getDataType(String className) throws Exception {
		return String.valueOf(DBUtilities.getInstance().getResultObject("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), className, 0), "TYPE_ID"));
	}

	/**
	 * The module's sub-module of the table (* a wildcard), null when there is none.
	 */
	public Long getSubModuleID(Long moduleId, String tableName) throws Exception {
		// Both criteria must hold: the module id and the table name.
		return (Long) DBUtilities.getInstance().getResultObject("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0)
				.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 2)), "SUBMODULE_ID");
	}
}
