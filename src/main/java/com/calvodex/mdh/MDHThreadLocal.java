package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-request context: the helpdesk and the user the current request works for. Set by the
 * per-request filter and cleared when the request ends.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<Long>();
	private static final ThreadLocal<String> INTEGRATION_KEY = new ThreadLocal<String>();
	private static final ThreadLocal<Boolean> ORG_ADMIN_OPERATION = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdesk(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	public static Long getUserId() {
		return USER_ID.get();
	}

	public static void setUserId(Long userId) {
		USER_ID.set(userId);
	}

	/**
	 * The technician key of a request made with an integration key; null for a signed-in user.
	 */
	public static String getIntegrationKey() {
		return INTEGRATION_KEY.get();
	}

	public static boolean isOrgAdminOperationEnabled() {
		return Boolean.TRUE.equals(ORG_ADMIN_OPERATION.get());
	}

	/**
	 * Further values the request carries, by name.
	 */
	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void setAdditionalInfo(String key, String value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	public static void clear() {
		ADDITIONAL_INFO.remove();
		HELPDESK.remove();
		USER_ID.remove();
		INTEGRATION_KEY.remove();
		ORG_ADMIN_OPERATION.remove();
	}
}
