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

	private static final AESessionUtil INSTANCE = new AESessionUtil();

	public static AESessionUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * How many accounts have an active session.
	 */
	public int getNoOfLoggedInUsers() throws Exception {
		Set<Object> accounts = new HashSet<Object>();
		DataAccessUtil.getInstance().get("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0))
				.get("AaaAccSession", "ACCOUNT_ID").forEachRemaining(accounts::add);
		return accounts.size();
	}
}
