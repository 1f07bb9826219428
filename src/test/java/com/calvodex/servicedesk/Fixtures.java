package com.calvodex.servicedesk;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Set-up and checks: SQL on the test database, rows and requests made up for direct calls.
 */
public final class Fixtures {

	private Fixtures() {
	}

	/**
	 * Runs the SQL with its values; a query gives its rows as "value|value", a write drops the
	 * cached entries of its table.
	 */
	public static List<String> sql(String sql, Object... values) throws Exception {
		TestServer.recreateDatabase();
		List<String> rows = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			if (statement.execute()) {
				ResultSet rs = statement.getResultSet();
				while (rs.next()) {
					StringJoiner row = new StringJoiner("|");
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.add(String.valueOf(rs.getObject(i)));
					}
					rows.add(row.toString());
				}
			} else {
				Matcher table = Pattern.compile("(?i)(?:UPDATE|INTO|FROM)\\s+(\\w+)").matcher(sql);
				if (table.find()) {
					CacheManager.tableChanged(table.group(1));
				}
			}
		}
		return rows;
	}

	/**
	 * A request whose methods answer by name from the map (null for the others).
	 */
	public static HttpServletRequest request(Map<String, Object> answers) {
		return (HttpServletRequest) Proxy.newProxyInstance(Fixtures.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> answers.get(method.getName()));
	}

	/**
	 * A new row of the table with the columns and values given in turn.
	 */
	public static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}
}
