// Stand-in for the two-factor authentication framework's handler: whether two-factor sign-in is on with a mode to use, kept in the GlobalConfig row TwoFactor/TWO_FACTOR_ENABLED (seeded off), where the server and the README's two-factor example both see it.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

public class ADSTwoFactorHandler {

	/** Off when the row is absent. */
	public static boolean isTwoFactorModeEnabled() throws Exception {
		Row row = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", setting()).getFirstRow("GlobalConfig");
		return row != null && "true".equals(row.get("PARAMVALUE"));
	}

	public static void setTwoFactorConfigStatus(boolean status) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
		query.setUpdateColumn("PARAMVALUE", String.valueOf(status));
		query.setCriteria(setting());
		PersistenceUtil.getPurePersistenceLite().update(query);
	}

	private static Criteria setting() {
		return new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TwoFactor", 0).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TWO_FACTOR_ENABLED", 0));
	}
}
