/*
 * Runs a select query over a JDBC connection from RelationalAPI. The query renders its own SQL and
 * collects the values for the placeholders, which are bound in order, and the transformer turns
 * the result into rows keyed by id before the connection closes.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Runs a query with its values bound (as the persistence layer does) and hands the result to a
 * transformer.
 */
public class SDQueryExecutor {

	public static LinkedHashMap<Long, RowMap<String, Object>> execQuery(SelectQuery query, HashDSTransformer transformer, boolean readOnly) throws Exception {
		List<Object> params = new ArrayList<Object>();
		// toSQL fills params with the placeholder values in the order the placeholders appear in
		// sql.
		String sql = ((SelectQueryImpl) query).toSQL(params, null);
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			// The read-only flag is set before the statement runs.
			c.setReadOnly(readOnly);
			for (int i = 0; i < params.size(); i++) {
				// Each value is bound as its text with type OTHER, leaving conversion to the
				// database: Long 42 is sent as "42". JDBC indexes start at 1.
				ps.setObject(i + 1, params.get(i) == null ? null : params.get(i).toString(), Types.OTHER);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// The result is read inside the try, while the connection is still open.
				return transformer.transform(rs);
			}
		}
	}
}
