package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DeleteUtil;

/**
 * Auth keys of the mobile app's sessions.
 */
public class MobileAuthKeyUtil {

	/**
	 * Ends the account's mobile sessions by deleting their auth keys.
	 */
	public static void removeActiveSessions(Long accountId) throws Exception {
		DeleteQuery query = new DeleteQueryImpl("MobileAuthKey");
		query.setCriteria(new Criteria(Column.getColumn("MobileAuthKey", "ACCOUNT_ID"), accountId, 0));
		DeleteUtil.executeDelete(query);
	}
}
