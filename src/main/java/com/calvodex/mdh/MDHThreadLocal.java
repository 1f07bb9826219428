package com.calvodex.mdh;

/**
 * Per-request context: the helpdesk and the user the current request works for. Set by the
 * per-request filter and cleared when the request ends.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<Long>();
	private static final ThreadLocal<String> INTEGRATION_KEY = new ThreadLocal<String>();
	private static final ThreadLocal<Boolean> ORG_ADMIN_OPERATION = new ThreadLocal<Boolean>();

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

	public static void clear() {
		HELPDESK.remove();
		USER_ID.remove();
		INTEGRATION_KEY.remove();
		ORG_ADMIN_OPERATION.remove();
	}
}
