package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.UUID;

/**
 * The tokens of the links that let a user set a password (UserResetToken, one per user).
 */
public class AuthenticationUtil {

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Makes the uuid the user's token, replacing the one before.
	 */
	public static void assignUuid(Long userId, String uuid) throws Exception {
		DataObject tokens = DataAccessUtil.getInstance().get("UserResetToken", new Criteria(Column.getColumn("UserResetToken", "USERID"), userId, 0));
		Row token = tokens.getFirstRow("UserResetToken");
		if (token == null) {
			token = new Row("UserResetToken");
			token.set("USERID", userId);
		}
		token.set("UUID", uuid);
		token.set("CREATEDTIME", System.currentTimeMillis());
		tokens.updateRow(token);
		ResourcesUtil.getInstance().update(tokens);
	}
}
