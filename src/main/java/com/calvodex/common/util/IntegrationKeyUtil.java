/*
 * Looks up integration keys and their role names through a lazily created shared instance.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Integration (technician) keys and the roles granted to them.
 */
public class IntegrationKeyUtil {

	private static IntegrationKeyUtil integrationKeyUtil = null;

	/**
	 * synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized IntegrationKeyUtil getInstance() {
		if (integrationKeyUtil == null) {
			integrationKeyUtil = new IntegrationKeyUtil();
		}
		return integrationKeyUtil;
	}

	/**
	 * Returns the IntegrationKeyDefinition rows whose TECHNICIAN_KEY the criteria matches against
	 * key.
	 */
	public DataObject getIntegrationKeyInfo(String key) throws Exception {
		return DataAccessUtil.getInstance().get("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "TECHNICIAN_KEY"), key, 0));
	}

	/**
	 * Joins IntegrationKeyRoles to AaaRole on ROLE_ID and filters on the integration id. It then
	 * collects the AaaRole NAME values, giving an empty list when nothing matches.
	 */
	public List<String> getIntegrationKeyRoles(Long integrationId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("IntegrationKeyRoles"));
		query.addJoin(new Join("IntegrationKeyRoles", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("IntegrationKeyRoles", "ID"), integrationId, 0));
		List<String> roles = new ArrayList<String>();
		Iterator names = DataAccessUtil.getInstance().get(query).get("AaaRole", "NAME");
		while (names.hasNext()) {
			roles.add((String) names.next());
		}
		return roles;
	}
}
