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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * The signed-in user, time zones, date and time formats, languages and the server's edition.
 */
public class ServiceDeskUtil {

	private static ServiceDeskUtil serviceDeskUtil = null;

	public static final String SUCCESS_MESSAGES = "successMessages";

	/**
	 * Additional fields of products, maps and timesheets: parts of the SCP and MSP editions, off here.
	 */
	public static boolean IS_PRODUCT_ADDITIONALFIELDS_ENABLED = false;
	public boolean IS_MAPS_ENABLED = false;
	public static boolean IS_TIMESHEET_ENABLED = false;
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

	public boolean isServiceDeskBuild() throws Exception {
		return !isAssetBuild();
	}

	/**
	 * The user's first and last name.
	 */
	public String getUserName(Long userId) throws Exception {
		Row user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0)).getFirstRow("AaaUser");
		return user.get("LAST_NAME") == null ? (String) user.get("FIRST_NAME") : user.get("FIRST_NAME") + " " + user.get("LAST_NAME");
	}

	public String getUserEMailID(Long userId) throws Exception {
		return (String) getUserFromLRUCache(userId).getFirstValue("AaaContactInfo", "EMAILID");
	}

	public String getUserMobileNo(Long userId) throws Exception {
		return (String) getUserFromLRUCache(userId).getFirstValue("AaaContactInfo", "MOBILE");
	}

	/**
	 * The organisation's contact details for the security alerts (ContactCollectionDetails):
	 * organization, email_id, phone_number, country and state ids; empty when none are stored.
	 */
	public HashMap getContactCollectionDetailsDO() throws Exception {
		HashMap details = new HashMap();
		Row row = DataAccessUtil.getInstance().get("ContactCollectionDetails", null).getFirstRow("ContactCollectionDetails");
		if (row != null) {
			details.put("organization", row.get("ORGANIZATION"));
			details.put("email_id", row.get("EMAIL_ID"));
			details.put("phone_number", row.get("PHONE_NUMBER"));
			details.put("country", row.get("COUNTRYID"));
			details.put("state", row.get("STATEID"));
		}
		return details;
	}

	public String getCountryName(Long countryId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("Country", new Criteria(Column.getColumn("Country", "COUNTRYID"), countryId, 0), "NAME");
	}

	public String getStateName(Long stateId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("State", new Criteria(Column.getColumn("State", "STATEID"), stateId, 0), "NAME");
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

	/**
	 * Whether the user has the role in the current helpdesk (the signed-in user's credential for
	 * that user).
	 */
	public boolean isUserContainsRole(String role, Long userId) throws Exception {
		return userId != null && userId.equals(getUserId()) ? isUserContainsRole(role) : MDHUsers.getInstance().getRolesForUser(userId).contains(role);
	}

	/**
	 * Decimal places of numbers in reports (GlobalConfig Reports / DECIMAL_POINTS, default 2).
	 */
	public int getNumberOfDecimalPointsAllowed() throws Exception {
		String places = GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_POINTS", "Reports");
		return places == null ? 2 : Integer.parseInt(places);
	}

	/**
	 * Ids of the groups (queues) the technician is in.
	 */
	public ArrayList getGroupsForTechnician(Long userId) throws Exception {
		ArrayList groups = new ArrayList();
		getTechnicianQueueDO(userId).get("QueueDefinition", "QUEUEID").forEachRemaining(groups::add);
		return groups;
	}

	/**
	 * The QueueDefinition rows of the technician's groups.
	 */
	public DataObject getTechnicianQueueDO(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addJoin(new Join("QueueDefinition", "QueueTechnician", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, 2));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("QueueTechnician", "TECHNICIANID"), userId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	public String getSiteName(Long siteId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0), "NAME");
	}

	/**
	 * As isRestrictedAccess() for the user, whatever the module.
	 */
	public boolean isRestrictedAccess(String module, Long userId) throws Exception {
		return isMSPLicense() || isUserContainsRole("Restrict site access", userId);
	}

	/**
	 * The user's sites (UserSiteMapping): site id to site name.
	 */
	public Map getUserSites(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		query.addJoin(new Join("UserSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, 2));
		query.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
		DataObject sites = DataAccessUtil.getInstance().get(query);
		Map names = new LinkedHashMap();
		for (Iterator it = sites.getRows("UserSiteMapping"); it.hasNext();) {
			Long siteId = ((Row) it.next()).getLong("SITEID");
			names.put(siteId, sites.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0)));
		}
		return names;
	}

	/**
	 * MAX of the column under the column's own name, alias and table alias.
	 */
	public Column addMaxAggregateFunction(Column column) throws Exception {
		Column max = column.maximum();
		max.setColumnName(column.getColumnName());
		max.setColumnAlias(column.getColumnAlias());
		max.setTableAlias(column.getTableAlias());
		return max;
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
	 * Id of the time zone with this Java zone id, else of the first one that is the same zone under
	 * another id (the JVM's "Etc/UTC" finds "UTC"); null when there is none.
	 */
	public Long getTimeZoneId(String zoneId) throws Exception {
		DataObject timeZones = getTimeZones();
		Row row = timeZones.getRow("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONE"), zoneId, 0));
		if (row == null && zoneId != null) {
			TimeZone zone = TimeZone.getTimeZone(zoneId);
			Iterator it = timeZones.getRows("TimeZoneDefinition");
			while (row == null && it.hasNext()) {
				Row other = (Row) it.next();
				row = TimeZone.getTimeZone((String) other.get("TIMEZONE")).hasSameRules(zone) ? other : null;
			}
		}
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
		return getTimeAsString(getInstance().getUserId(), time, defaultValue);
	}

	/**
	 * The time in the user's date and time format and time zone; the default for a null or
	 * non-positive time.
	 */
	public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception {
		return format(userId, time, defaultValue, true);
	}

	/**
	 * The date in the user's date format and time zone; the default for a null or non-positive time.
	 */
	public static String getDateAsString(Long userId, Long time, String defaultValue) throws Exception {
		return format(userId, time, defaultValue, false);
	}

	public static String getDateFormatForUser(Long userId) throws Exception {
		Row profile = getInstance().getUserProfile(userId);
		return profile == null || profile.get("DATE_FORMAT") == null ? getDefaultDateFormat() : (String) profile.get("DATE_FORMAT");
	}

	private static String format(Long userId, Long time, String defaultValue, boolean withTime) throws Exception {
		if (time == null || time <= 0) {
			return defaultValue;
		}
		Row profile = getInstance().getUserProfile(userId);
		String pattern = getDateFormatForUser(userId);
		if (withTime) {
			pattern += " " + (profile == null || profile.get("TIME_FORMAT") == null ? getDefaultTimeFormat() : (String) profile.get("TIME_FORMAT"));
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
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
		request.setAttribute(attributeName, getAsArrayList(map));
	}

	/**
	 * The map's entries as a list of choices (value, label), in the map's order.
	 */
	public static ArrayList getAsArrayList(Object map) {
		ArrayList list = new ArrayList();
		for (Object entry : ((Map) map).entrySet()) {
			list.add(getListForm(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue()));
		}
		return list;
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

	/**
	 * The site's organization row with its postal address.
	 */
	public DataObject getSiteDetails(Long siteId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, 1));
		query.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] {"POSTALADDR_ID"}, new String[] {"POSTALADDR_ID"}, 1));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The organization's postal address, its parts joined by the separator; null when it has none.
	 */
	public String getOrgAddress(Long orgId, String separator) throws Exception {
		Row address = getSiteDetails(orgId).getRow("AaaPostalAddress");
		if (address == null) {
			return null;
		}
		StringJoiner parts = new StringJoiner(separator);
		for (String column : new String[] {"STREET", "CITY", "POSTALCODE"}) {
			if (address.get(column) != null) {
				parts.add(address.get(column).toString());
			}
		}
		return parts.toString();
	}

	/**
	 * The additional fields of the table: ColumnAliases rows (COLUMNNAME, ALIASNAME, FIELD_TYPE).
	 */
	public DataObject getUDFDO(String table) throws Exception {
		return DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), table, 0));
	}

	/**
	 * The number rounded to the configured decimals (GlobalConfig NUMBER_FORMAT / DECIMAL_POINTS, 2 when unset).
	 */
	public String getNumberInDecimalFormat(Double value) throws Exception {
		String points = GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_POINTS", "NUMBER_FORMAT");
		return BigDecimal.valueOf(value).setScale(points == null ? 2 : Integer.parseInt(points), RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * The user's mail signature; "" when there is none.
	 */
	public static String getUserSignature(String userId) throws Exception {
		Row profile = getInstance().getUserProfile(Long.valueOf(userId));
		return profile == null || profile.get("SIGNATURE") == null ? "" : (String) profile.get("SIGNATURE");
	}

	/**
	 * How many characters of a request's description a notification shows as plain text
	 * (GlobalConfig Notification / CONV_DESCRIPTION_SIZE, 500 when unset).
	 */
	public long getConvNotifDesecriptionSize() throws Exception {
		String size = GlobalConfigUtil.getInstance().getGlobalConfigValue("CONV_DESCRIPTION_SIZE", "Notification");
		return size == null ? 500 : Long.parseLong(size);
	}

	/**
	 * Whether notifications are mailed as HTML (GlobalConfig Notification / HTML_MAIL "true").
	 */
	public boolean isHtmlEnabledForNotification() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_MAIL", "Notification"));
	}

	/**
	 * Every GlobalConfig row.
	 */
	public DataObject getGlobalConfigCache() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigDO();
	}

	/**
	 * False when the data matches one of the filter's patterns: GlobalConfig rows of the filter's
	 * category, parameter "Table.COLUMN", value a pattern with * wildcards (case-insensitive).
	 */
	public boolean checkHlpDskFilter(DataObject data, String filterName) throws Exception {
		Iterator it = getGlobalConfigCache().getRows("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), filterName, 0));
		while (it.hasNext()) {
			Row filter = (Row) it.next();
			String[] tableColumn = ((String) filter.get("PARAMETER")).split("\\.");
			if (data.getRow(tableColumn[0], new Criteria(Column.getColumn(tableColumn[0], tableColumn[1]), filter.get("PARAMVALUE"), 2, false)) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes an error to the system log.
	 */
	public void populateErrorLog(String module, String message, String details) throws Exception {
		populateSystemLog(module, details, message, "Error", 1, 0);
	}

	/**
	 * The server's scheme and address as users reach it (GlobalConfig Server_Properties SCHEME,
	 * WEB_URL).
	 */
	public String getScheme() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "Server_Properties");
	}

	public String getSDWebUrl() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "Server_Properties");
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
