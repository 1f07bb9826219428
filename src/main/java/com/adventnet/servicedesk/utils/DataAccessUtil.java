package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.util.PersistenceUtil;

/**
 * Reads from the database.
 */
public class DataAccessUtil {

	private static DataAccessUtil dataAccessUtil = null;

	public static synchronized DataAccessUtil getInstance() {
		if (dataAccessUtil == null) {
			dataAccessUtil = new DataAccessUtil();
		}
		return dataAccessUtil;
	}

	public DataObject get(SelectQuery query) throws Exception {
		return PersistenceUtil.getPurePersistenceLite().get(query);
	}

	/**
	 * All rows of the table that match the criteria; null criteria gives all rows.
	 */
	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return PersistenceUtil.getPurePersistenceLite().get(tableName, criteria);
	}
}
