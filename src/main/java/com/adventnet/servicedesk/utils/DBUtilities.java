package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Direct database access.
 */
public class DBUtilities {

	private static DBUtilities dbUtilities = null;

	private static Logger logger = Logger.getLogger(DBUtilities.class.getName());

	public static synchronized DBUtilities getInstance() {
		if (dbUtilities == null) {
			dbUtilities = new DBUtilities();
		}
		return dbUtilities;
	}

	/**
	 * A connection of its own for the caller, who closes it; the purpose is logged.
	 */
	public Connection getConnection(String purpose) throws Exception {
		logger.log(Level.FINE, "Connection for {0}", purpose);
		return RelationalAPI.getInstance().getConnection();
	}

	/**
	 * The column's value in the first row of the table matching the criteria, null when none.
	 */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		Row row = DataAccessUtil.getInstance().get(tableName, criteria).getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	/**
	 * The database server's product name, e.g. "PostgreSQL".
	 */
	public String getDbName() throws Exception {
		try (Connection connection = getConnection("database name")) {
			return connection.getMetaData().getDatabaseProductName();
		}
	}

	public String getDbVersion() throws Exception {
		try (Connection connection = getConnection("database version")) {
			return connection.getMetaData().getDatabaseProductVersion();
		}
	}

	public Long getSiteOfDepartment(Long deptId) throws Exception {
		return (Long) getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "SITEID");
	}

	/**
	 * Closes a result set, statement or connection; null and failures are ignored.
	 */
	public static void closeQuietly(AutoCloseable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Close failed", e);
		}
	}
}
