package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHUsers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * The signed-in user, time zones, date and time formats, languages and the server's edition.
 */
public class ServiceDeskUtil {

	private static ServiceDeskUtil serviceDeskUtil = null;

	public static final String SUCCESS_MESSAGES = "successMessages";

	/**
	 * Additional fields of products and maps: parts of the SCP and MSP editions, off here.
	 */
	public static boolean IS_PRODUCT_ADDITIONALFIELDS_ENABLED = false;
	public boolean IS_MAPS_ENABLED = false;
	public static final String RELEASE_MODULE = "ReleaseModule";

	public static synchronized ServiceDeskUtil getInstance() {
		if (serviceDeskUtil == null) {
			serviceDeskUtil = new ServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	/**
	 * Editions come from the licence; the licence reader offers no MSP edition.
	 */
	public static boolean isMSPLicense() {
		return false;
	}

	/**
	 * Editions come from the licence; the licence reader offers no SCP edition.
	 */
	public static boolean isSCPLicense() {
		return false;
	}

	public static boolean isMSPOrSCP() {
		return isMSPLicense() || isSCPLicense();
	}

	/**
	 * Whether requesters who sign themselves up wait for a technician's approval (GlobalConfig
	 * Requester / UNAPPROVED_REQUESTER "true").
	 */
	public static boolean isUnapprovedRequesterEnabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("UNAPPROVED_REQUESTER", "Requester"));
	}

	/**
	 * An instance of the class registered under the key (GlobalConfig category UTIL_CLASS) to
	 * replace a utility class; null when none is registered.
	 */
	public static Object getUtilClassInstance(String key, Object argument) throws Exception {
		String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UTIL_CLASS");
		if (className == null) {
			return null;
		}
		java.lang.reflect.Constructor constructor = Class.forName(className).getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * Whether this is the asset-only build (GlobalConfig Product / BUILD_TYPE "Asset") rather
	 * than the service desk build.
	 */
	public boolean isAssetBuild() throws Exception {
		return "Asset".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_TYPE", "Product"));
	}

	/**
	 * Whether the module is on (GlobalConfig ModuleStatus / module "true").
	 */
	public boolean isModuleEnabled(String module) throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "ModuleStatus"));
	}

	public boolean isUserContainsRole(String role) throws Exception {
		return MDHUsers.getInstance().isUserContainsRole(role);
	}

	public boolean isUserContainsRole(String role, Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public boolean isServiceDeskBuild() throws Exception {
		return !isAssetBuild();
	}

	/**
	 * Decimal places of numbers in reports (GlobalConfig Reports / DECIMAL_POINTS, default 2).
	 */
	public int getNumberOfDecimalPointsAllowed() throws Exception {
		String places = GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_POINTS", "Reports");
		return places == null ? 2 : Integer.parseInt(places);
	}

	public ArrayList getGroupsForTechnician(Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public DataObject getTechnicianQueueDO(Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getSiteName(Long siteId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public boolean isRestrictedAccess(String module, Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public Map getUserSites(Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public Column addMaxAggregateFunction(Column column) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public Long getUserId() {
		return MDHUsers.getInstance().getUserId();
	}

	public Long getLoggedInUserID(HttpServletRequest request) {
		return getUserId();
	}

	/**
	 * "Technician" or "Requester".
	 */
	public String getUserType() throws Exception {
		return MDHUsers.getInstance().getUserType();
	}

	/**
	 * Ids of the sites the user may see in the module: every site, as no user is restricted to
	 * sites here.
	 */
	public List getSites(Long userId, String module) throws Exception {
		List sites = new ArrayList();
		DataAccessUtil.getInstance().get("SiteDefinition", null).get("SiteDefinition", "SITEID").forEachRemaining(sites::add);
		return sites;
	}

	public String getServerHomeDir() throws Exception {
		return SDDataManager.getInstance().getRootDir();
	}

	/**
	 * Id of the time zone with this Java zone id, null when there is none.
	 */
	public Long getTimeZoneId(String zoneId) throws Exception {
		Row row = getTimeZones().getRow("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONE"), zoneId, 0));
		return row == null ? null : (Long) row.get("TIMEZONEID");
	}

	/**
	 * Id of the first time zone with this raw offset from GMT in milliseconds, null when there is
	 * none.
	 */
	public Long getTimeZoneId(int rawOffset) throws Exception {
		Row row = getTimeZones().getRow("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "RAWOFFSET"), rawOffset, 0));
		return row == null ? null : (Long) row.get("TIMEZONEID");
	}

	/**
	 * The time zones to choose from, by offset.
	 */
	public ArrayList getAllTimeZones() throws Exception {
		ArrayList timeZones = new ArrayList();
		Iterator it = getTimeZones().getRows("TimeZoneDefinition");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			timeZones.add(getListForm(row.get("TIMEZONEID"), row.get("DISPLAYNAME")));
		}
		return timeZones;
	}

	/**
	 * The languages users may choose: locale to label.
	 */
	public HashMap getSelectedLanguages() throws Exception {
		HashMap languages = new LinkedHashMap();
		Criteria selected = new Criteria(Column.getColumn("SDLanguage", "ISSELECTED"), Boolean.TRUE, 0);
		Iterator it = DataAccessUtil.getInstance().get("SDLanguage", selected).getRows("SDLanguage");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			languages.put(row.get("LOCALE"), row.get("DISPLAYNAME"));
		}
		return languages;
	}

	public Iterator getAvailableDateFormat() throws Exception {
		return DataAccessUtil.getInstance().get("DefaultDateFormat", null).get("DefaultDateFormat", "DATE_FORMAT");
	}

	public Iterator getAvailableTimeFormat() throws Exception {
		return DataAccessUtil.getInstance().get("DefaultTimeFormat", null).get("DefaultTimeFormat", "TIME_FORMAT");
	}

	public static String getDefaultDateFormat() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "DATE_TIME_FORMAT");
	}

	public static String getDefaultTimeFormat() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_FORMAT", "DATE_TIME_FORMAT");
	}

	/**
	 * Whether the signed-in user has keyboard shortcuts on; on until the user turns them off.
	 */
	public Boolean getKbStatusForUser() throws Exception {
		Row profile = getUserProfile(getUserId());
		return profile == null || profile.get("KBSHORTCUTS") == null ? Boolean.TRUE : (Boolean) profile.get("KBSHORTCUTS");
	}

	/**
	 * The time in the signed-in user's date and time format and time zone; the default for a
	 * null or non-positive time.
	 */
	public static String getTimeAsString(Long time, String defaultValue) throws Exception {
		if (time == null || time <= 0) {
			return defaultValue;
		}
		Row profile = getInstance().getUserProfile(getInstance().getUserId());
		String dateFormat = profile == null || profile.get("DATE_FORMAT") == null ? getDefaultDateFormat() : (String) profile.get("DATE_FORMAT");
		String timeFormat = profile == null || profile.get("TIME_FORMAT") == null ? getDefaultTimeFormat() : (String) profile.get("TIME_FORMAT");
		SimpleDateFormat format = new SimpleDateFormat(dateFormat + " " + timeFormat);
		Row zone = profile == null ? null : getInstance().getTimeZones().getRow("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"), profile.get("TIMEZONEID"), 0));
		if (zone != null) {
			format.setTimeZone(TimeZone.getTimeZone((String) zone.get("TIMEZONE")));
		}
		return format.format(new Date(time));
	}

	/**
	 * The user with the contact details.
	 */
	public DataObject getUserFromLRUCache(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	public static void addSuccessMessage(HttpServletRequest request, String message) {
		List messages = (List) request.getAttribute(SUCCESS_MESSAGES);
		if (messages == null) {
			messages = new ArrayList();
			request.setAttribute(SUCCESS_MESSAGES, messages);
		}
		messages.add(message);
	}

	/**
	 * Puts the map's entries into the request attribute as a list of choices (value, label).
	 */
	public static void getAsArrayList(Object map, HttpServletRequest request, String attributeName) {
		ArrayList list = new ArrayList();
		for (Object entry : ((Map) map).entrySet()) {
			list.add(getListForm(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue()));
		}
		request.setAttribute(attributeName, list);
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil() {
		return SDAuthorizationUtil.getInstance();
	}

	/**
	 * Whether the signed-in user sees only what belongs to their sites: always on an MSP setup,
	 * else with the "Restrict site access" role.
	 */
	public boolean isRestrictedAccess() throws Exception {
		return isMSPLicense() || isUserContainsRole("Restrict site access");
	}

	/**
	 * Ids of the helpdesk's technicians who share a site with the user (of all with a site for a
	 * null user).
	 */
	public ArrayList getAllAssociatedTechnicians(Long userId, String module) throws Exception {
		DataObject mappings = DataAccessUtil.getInstance().get("UserSiteMapping", null);
		ArrayList sites = new ArrayList();
		Iterator it = mappings.getRows("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
		while (it.hasNext()) {
			sites.add(((Row) it.next()).get("SITEID"));
		}
		ArrayList technicians = new ArrayList();
		it = mappings.getRows("UserSiteMapping", userId == null ? null : new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), sites, 8));
		while (it.hasNext()) {
			Long id = (Long) ((Row) it.next()).get("USERID");
			if (!technicians.contains(id) && MDHUsers.getInstance().isPortalTechnician(id)) {
				technicians.add(id);
			}
		}
		return technicians;
	}

	/**
	 * Whether mail can be sent: an SMTP server is set (see NotificationFactory).
	 */
	public boolean isOutgoingMailConfigured() throws Exception {
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER", "SMTP");
		return server != null && !server.isEmpty();
	}

	/**
	 * Writes a system log entry for the signed-in user; operationType 1 add, 2 edit, 3 delete.
	 */
	public void populateSystemLog(String module, String subModule, String description, String operation, int logLevel, int operationType) throws Exception {
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("SUBMODULE", subModule);
		row.set("DESCRIPTION", description);
		row.set("OPERATION", operation);
		row.set("LOGLEVEL", logLevel);
		row.set("OPERATIONTYPE", operationType);
		row.set("USERID", getUserId());
		row.set("LOGTIME", System.currentTimeMillis());
		DataObject log = ResourcesUtil.getInstance().constructDataObject();
		log.addRow(row);
		ResourcesUtil.getInstance().add(log);
	}

	private static CommonListForm getListForm(Object id, Object name) {
		CommonListForm form = new CommonListForm();
		form.setId(String.valueOf(id));
		form.setName(String.valueOf(name));
		return form;
	}

	private DataObject getTimeZones() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
		query.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("TimeZoneDefinition", "RAWOFFSET"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	Row getUserProfile(Long userId) throws Exception {
		if (userId == null) {
			return null;
		}
		return DataAccessUtil.getInstance().get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, 0)).getFirstRow("SDUserProfile");
	}
}
