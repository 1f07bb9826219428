/*
 * Counts the signed-in accounts from the AaaAccSession rows marked ACTIVE, through a lazily made
 * single instance.
 */
package com.calvodex.servicedesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * The users' sessions (AaaAccSession).
 */
public class AESessionUtil {

	private static AESessionUtil aeSessionUtil = null;

	public static AESessionUtil getInstance() {
		if (aeSessionUtil == null) {
			aeSessionUtil = new AESessionUtil();
		}
		return aeSessionUtil;
	}

	/**
	 * How many accounts have an active session.
	 */
	public int getNoOfLoggedInUsers() throws Exception {
		// A set, so an account with several active sessions counts once. For example, two ACTIVE
		// rows for account 5 and one for account 6 give 2.
		Set<Object> accounts = new HashSet<Object>();
		DataAccessUtil.getInstance().get("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0))
				.get("AaaAccSession", "ACCOUNT_ID").forEachRemaining(accounts::add);
		return accounts.size();
	}
}
