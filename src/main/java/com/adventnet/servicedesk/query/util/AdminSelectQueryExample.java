/*
 * Builds each admin list query from the query utility for helpdesk 1 and keeps the queries under
 * readable labels. It then runs them one by one through the data access layer and prints each
 * result. The helpdesk is set on the thread before any query is built.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the part of the server code that asks AdminSelectQueryUtil for its list queries: for
 * helpdesk 1 it builds each query, runs it and prints the rows. From server/bin:
 * mvn -q -f ../../pom.xml compile exec:java -Dexec.mainClass=com.adventnet.servicedesk.query.util.AdminSelectQueryExample
 */
public class AdminSelectQueryExample {

	public static void main(String[] args) throws Exception {
		MDHThreadLocal.setHelpdesk(1L);
		AdminSelectQueryUtil util = AdminSelectQueryUtil.getInstance();
		// One criteria on DepartmentDefinition.SITEID with the value 10 is shared by the three
		// site-based queries below.
		Criteria site = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), 10L, 0);
		// LinkedHashMap keeps insertion order, so the printout follows the order in which the
		// queries are added.
		Map<String, SelectQuery> queries = new LinkedHashMap<>();
		// The null arguments here and below leave the utility's optional parameters unset.
		queries.put("Technicians", util.getTechSelectQuery(null));
		queries.put("Requesters matching 'acc'", util.getUserSelectQuery(util.getUserSearchCriteria("acc"), null));
		queries.put("All users", util.getAllUserSelectQuery(null, null));
		queries.put("Resigned users", util.getInactiveUsersSelectQuery(null, null));
		queries.put("Roles", util.getRoleSelectQuery());
		queries.put("Licence types of manufacturer 1", util.getSoftwareLicenseTypes(1L));
		queries.put("Product types", util.getComponentTypeSelectQuery());
		queries.put("Hidden product types", util.getHiddenComponentTypeSelectQuery());
		queries.put("Products", util.getComponentSelectQuery());
		queries.put("Vendors", util.getVendorSelectQuery());
		queries.put("Departments of site 10", util.getDepartmentSiteSelectQuery(site));
		queries.put("Users of the departments of site 10", util.getUserSiteAssociation(site));
		queries.put("Assets of the departments of site 10", util.getAssetDeptAssociation(site));
		queries.put("Sites", util.getSiteList(null));
		for (Map.Entry<String, SelectQuery> query : queries.entrySet()) {
			// A query that fails to run throws out of main, and the queries after it are not run.
			System.out.println(query.getKey() + ": " + DataAccessUtil.getInstance().get(query.getValue()));
		}
	}
}
