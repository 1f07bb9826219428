package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the helpdesks (portals) this installation serves, from HelpdeskDetails.
 */
public class MDHSettings {

	private static MDHSettings settings = null;

	private static final String HELPDESKS_DO = "HELPDESKS_DO";
	private static final String ORG_ADMIN_ROLE = "SDOrgAdmin";
	private static final List<String> CUD_ROLE_PREFIXES = Arrays.asList("Create", "Modify", "Delete");

	public static synchronized MDHSettings getInstance() {
		if (settings == null) {
			settings = new MDHSettings();
		}
		return settings;
	}

	/**
	 * The name of the table that holds the current helpdesk's rows of a table; every helpdesk
	 * shares the tables here, telling its rows by HELPDESKID.
	 */
	public String getDynamicTableName(String tableName) {
		return tableName;
	}

	/**
	 * Users of the current helpdesk: a criteria on the PortalUsers rows that the caller's query
	 * joins to the users of the table.
	 */
	public Criteria getUserCriteria(String tableName) {
		return new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
	}

	/**
	 * Limits the query to the current helpdesk's rows when its base table tells them apart by
	 * HELPDESKID.
	 */
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		Table base = query.getTableList().get(0);
		if (MetaDataUtil.getTableDefinitionByName(base.getTableName()).getColumnDefinitionByName("HELPDESKID") != null) {
			Criteria helpdesk = new Criteria(Column.getColumn(base.getTableAlias(), "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
			query.setCriteria(query.getCriteria() == null ? helpdesk : query.getCriteria().and(helpdesk));
		}
	}

	/**
	 * Runs the query as it is, without the current helpdesk's criteria.
	 */
	public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
		return PersistenceUtil.getPurePersistenceLite().get(query);
	}

	/**
	 * This program has no helpdesk migration, so none is ever running.
	 */
	public boolean isMigrationOperationInvoked() {
		return false;
	}

	/**
	 * A multi-helpdesk setup is one with more than one helpdesk.
	 */
	public boolean isMDHSetup() throws Exception {
		return getHelpdesks().size("HelpdeskDetails") > 1;
	}

	/**
	 * The default helpdesk is the first one (the lowest id).
	 */
	public boolean isDefaultHelpdesk(Long helpdeskId) throws Exception {
		Long first = null;
		for (Iterator ids = getHelpdesks().get("HelpdeskDetails", "HELPDESKID"); ids.hasNext();) {
			Long id = (Long) ids.next();
			first = first == null || id < first ? id : first;
		}
		return first != null && first.equals(helpdeskId);
	}

	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) throws Exception {
		Row helpdesk = getHelpdesk(helpdeskId);
		return helpdesk != null && !"ACTIVE".equals(helpdesk.get("STATUS"));
	}

	public String getHelpdeskName(Long helpdeskId) throws Exception {
		Row helpdesk = getHelpdesk(helpdeskId);
		return helpdesk == null ? null : (String) helpdesk.get("NAME");
	}

	public boolean isPortalOwner(Long userId) throws Exception {
		Row helpdesk = getHelpdesk(MDHThreadLocal.getHelpdesk());
		return helpdesk != null && userId != null && userId.equals(helpdesk.get("OWNERID"));
	}

	/**
	 * Names of the roles that create, modify or delete.
	 */
	public List<String> getCUDRoles() throws Exception {
		List<String> roles = new ArrayList<String>();
		Iterator names = PersistenceUtil.getPurePersistenceLite().get("AaaRole", null).get("AaaRole", "NAME");
		while (names.hasNext()) {
			String name = (String) names.next();
			for (String prefix : CUD_ROLE_PREFIXES) {
				if (name.startsWith(prefix)) {
					roles.add(name);
				}
			}
		}
		return roles;
	}

	/**
	 * Whether the user of the current request is an organization admin.
	 */
	public boolean isOrganizationAdmin() throws Exception {
		return getAllOrganizationAdmins().contains(MDHThreadLocal.getUserId());
	}

	/**
	 * User ids of the accounts that hold the organization admin role.
	 */
	public ArrayList getAllOrganizationAdmins() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), ORG_ADMIN_ROLE, 0));
		ArrayList userIds = new ArrayList();
		Iterator it = getAllHelpdeskData(query).get("AaaLogin", "USER_ID");
		while (it.hasNext()) {
			userIds.add(it.next());
		}
		return userIds;
	}

	/**
	 * The helpdesks the user is an active portal user of, by id, with their names.
	 */
	public Map<Long, String> getAccessiblePortals(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
		query.addJoin(new Join("PortalUsers", "HelpdeskDetails", new String[] {"HELPDESKID"}, new String[] {"HELPDESKID"}, 2));
		query.addSelectColumn(Column.getColumn("HelpdeskDetails", "*"));
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
		query.setCriteria(criteria.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
		Map<Long, String> portals = new LinkedHashMap<Long, String>();
		Iterator it = getAllHelpdeskData(query).getRows("HelpdeskDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			portals.put((Long) row.get("HELPDESKID"), (String) row.get("NAME"));
		}
		return portals;
	}

	private Row getHelpdesk(Long helpdeskId) throws Exception {
		if (helpdeskId == null) {
			return null;
		}
		return getHelpdesks().getRow("HelpdeskDetails", new Criteria(Column.getColumn("HelpdeskDetails", "HELPDESKID"), helpdeskId, 0));
	}

	private DataObject getHelpdesks() throws Exception {
		DataObject helpdesks = (DataObject) CacheUtil.getFromCache(HELPDESKS_DO);
		if (helpdesks == null) {
			helpdesks = PersistenceUtil.getPurePersistenceLite().get("HelpdeskDetails", null);
			CacheUtil.addToCache(HELPDESKS_DO, helpdesks, Arrays.asList("HelpdeskDetails"));
		}
		return helpdesks;
	}
}
