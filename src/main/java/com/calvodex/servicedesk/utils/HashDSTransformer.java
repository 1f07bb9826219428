/*
 * Turns each row of a JDBC result into a RowMap of column label to value and keys the rows by the
 * value of the column labelled id, in result order.
 */
package com.calvodex.servicedesk.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * Turns a query result into its rows by the value of the column labelled "id".
 */
public class HashDSTransformer {

	/**
	 * The single instance, created by the first call of getTransformer.
	 */
	private static HashDSTransformer hashDSTransformer = null;

	public static HashDSTransformer getTransformer() {
		if (hashDSTransformer == null) {
			hashDSTransformer = new HashDSTransformer();
		}
		return hashDSTransformer;
	}

	public LinkedHashMap<Long, RowMap<String, Object>> transform(ResultSet rs) throws SQLException {
		LinkedHashMap<Long, RowMap<String, Object>> rows = new LinkedHashMap<Long, RowMap<String, Object>>();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			RowMap<String, Object> row = new RowMap<String, Object>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Columns are 1-based in JDBC; labels, not names, are the keys, so SQL aliases
				// apply.
				row.put(md.getColumnLabel(i), rs.getObject(i));
			}
			// A repeated id replaces the earlier row but keeps its place: ids 4, 9, 4 give the
			// keys 4 then 9, with 4 holding the third row. A missing id column makes null the key.
			rows.put(row.getLong("id"), row);
		}
		return rows;
	}
}
