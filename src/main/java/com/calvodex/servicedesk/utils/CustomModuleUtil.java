/*
 * Looks up where a custom field (a ColumnAliases row) belongs: the entity recorded on the field,
 * and the report modules whose sub-module tables hold the field's table.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

/**
 * Custom modules and their fields (ColumnAliases rows, by COLUMNALIASID).
 */
public class CustomModuleUtil {

	/**
	 * The entity the custom field belongs to.
	 */
	public static Long getEntityIDForField(Long fieldId) throws Exception {
		// Reads ENTITYID from the ColumnAliases row whose COLUMNALIASID is the field id and casts
		// the result to Long.
		return (Long) DBUtilities.getInstance().getResultObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASID"), fieldId, 0), "ENTITYID");
	}

	/**
	 * The report modules with a table (ReportSubModules) that holds the custom field.
	 */
	public static ArrayList<Long> getReportModulesForField(Long fieldId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		// Matches ReportSubModules.TABLE_NAME to ColumnAliases.TABLENAME, so each sub-module built
		// on the field's table is selected.
		query.addJoin(new Join("ReportSubModules", "ColumnAliases", new String[] {"TABLE_NAME"}, new String[] {"TABLENAME"}, 2));
		query.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASID"), fieldId, 0));
		ArrayList<Long> modules = new ArrayList<>();
		// Several sub-modules may share a module, so repeated MODULE_IDs are skipped and
		// first-seen order is kept: sub-modules with modules 3, 3 and 7 give [3, 7].
		DataAccessUtil.getInstance().get(query).get("ReportSubModules", "MODULE_ID").forEachRemaining(id -> {
			if (!modules.contains(id)) {
				modules.add((Long) id);
			}
		});
		return modules;
	}
}
