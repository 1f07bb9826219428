package com.adventnet.servicedesk.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes to the database, and the languages, locales and resource bundles of the users.
 */
public class ResourcesUtil {

	private static ResourcesUtil resourcesUtil = null;

	private static final String LOCALE_LIST = "LOCALE_LIST";
	private static final String BUNDLE_NAME = "ApplicationResources";

	public static synchronized ResourcesUtil getInstance() {
		if (resourcesUtil == null) {
			resourcesUtil = new ResourcesUtil();
		}
		return resourcesUtil;
	}

	/**
	 * Inserts the rows added to the DataObject.
	 */
	public DataObject add(DataObject dataObject) throws Exception {
		return PersistenceUtil.getPurePersistenceLite().add(dataObject);
	}

	/**
	 * Writes a DataObject (its added, changed and removed rows) or runs an UpdateQuery.
	 */
	public void update(Object toUpdate) throws Exception {
		if (toUpdate instanceof UpdateQuery) {
			PersistenceUtil.getPurePersistenceLite().update((UpdateQuery) toUpdate);
		} else {
			PersistenceUtil.getPurePersistenceLite().update((DataObject) toUpdate);
		}
	}

	/**
	 * Deletes a row, or the rows of the criteria's table that match it.
	 */
	public void delete(Object toDelete) throws Exception {
		if (toDelete instanceof Criteria) {
			PersistenceUtil.getPurePersistenceLite().delete((Criteria) toDelete);
		} else {
			PersistenceUtil.getPurePersistenceLite().delete((Row) toDelete);
		}
	}

	/**
	 * The Java zone id of the user's time zone (personalization), else the server's.
	 */
	public String getUserTimeZone(Long userId) throws Exception {
		Row profile = ServiceDeskUtil.getInstance().getUserProfile(userId);
		Object zone = profile == null ? null : DBUtilities.getInstance().getResultObject("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"), profile.get("TIMEZONEID"), 0), "TIMEZONE");
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		return zone != null ? (String) zone : server != null ? server : java.util.TimeZone.getDefault().getID();
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	/**
	 * The bundle for a locale, or for a request (see getLocale).
	 */
	public ResourceBundle getResourceBundle(Object localeOrRequest) throws Exception {
		return ResourceBundle.getBundle(BUNDLE_NAME, localeOrRequest instanceof Locale ? (Locale) localeOrRequest : getLocale(localeOrRequest));
	}

	/**
	 * The locale of a user id, or of a request: the signed-in user's language, else the
	 * browser's; the server's default for a user who has chosen none.
	 */
	public Locale getLocale(Object userIdOrRequest) throws Exception {
		if (userIdOrRequest instanceof HttpServletRequest) {
			String userLocale = getUserLocale(ServiceDeskUtil.getInstance().getUserId());
			return userLocale == null ? ((HttpServletRequest) userIdOrRequest).getLocale() : toLocale(userLocale);
		}
		String userLocale = getUserLocale((Long) userIdOrRequest);
		return userLocale == null ? Locale.getDefault() : toLocale(userLocale);
	}

	/**
	 * The list-view framework, which gives the page of rows of a list's query.
	 */
	public CustomViewManager getCustomViewManager() {
		return new CustomViewManager();
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	/**
	 * The user's language as language_country, e.g. "en_US"; null when the user has chosen none.
	 */
	public String getUserLocale(Long userId) throws Exception {
		if (userId == null) {
			return null;
		}
		DataObject profile = DataAccessUtil.getInstance().get("AaaUserProfile", new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), userId, 0));
		Row row = profile.getFirstRow("AaaUserProfile");
		if (row == null || row.get("LANGUAGE_CODE") == null) {
			return null;
		}
		return row.get("LANGUAGE_CODE") + "_" + row.get("COUNTRY_CODE");
	}

	/**
	 * The languages users may choose, by locale.
	 */
	public Object setLanguages(HttpServletRequest request) throws Exception {
		return ServiceDeskUtil.getInstance().getSelectedLanguages();
	}

	/**
	 * Every locale the server knows, loaded once from SDLanguage.
	 */
	public ArrayList<String> getLocaleListFromCache() throws Exception {
		ArrayList<String> locales = (ArrayList<String>) CacheUtil.getFromCache(LOCALE_LIST);
		if (locales == null) {
			locales = new ArrayList<String>();
			Iterator it = DataAccessUtil.getInstance().get("SDLanguage", null).get("SDLanguage", "LOCALE");
			while (it.hasNext()) {
				locales.add((String) it.next());
			}
			CacheUtil.addToCache(LOCALE_LIST, locales, Arrays.asList("SDLanguage"));
		}
		return locales;
	}

	private static Locale toLocale(String locale) {
		String[] codes = locale.split("_");
		return new Locale(codes[0], codes.length > 1 ? codes[1] : "");
	}
}
