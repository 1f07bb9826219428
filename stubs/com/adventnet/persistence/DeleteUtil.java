// Stand-in for the outside persistence framework: runs a DeleteQuery.
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;

public class DeleteUtil {
	public static void executeDelete(DeleteQuery query) throws DataAccessException {
		new JdbcPersistence().delete(query);
	}
}
