// Stand-in for the outside persistence framework: a query over several tables joined through their foreign keys.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QueryConstructor {
	private static final String FOREIGN_KEYS = "SELECT c.conname, c.conrelid = to_regclass(?) AS from_first, a.attname AS child, fa.attname AS parent"
			+ " FROM pg_constraint c CROSS JOIN LATERAL unnest(c.conkey, c.confkey) WITH ORDINALITY AS u(k, fk, n)"
			+ " JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = u.k"
			+ " JOIN pg_attribute fa ON fa.attrelid = c.confrelid AND fa.attnum = u.fk"
			+ " WHERE c.contype = 'f' AND ((c.conrelid = to_regclass(?) AND c.confrelid = to_regclass(?))"
			+ " OR (c.conrelid = to_regclass(?) AND c.confrelid = to_regclass(?))) ORDER BY c.conname, u.n";

	/**
	 * Selects all columns of every table; each table after the first is joined (left join where
	 * leftJoins[i] is true, else inner) through a foreign key to a table before it.
	 */
	public static Object get(List tables, boolean[] leftJoins, Criteria criteria) throws DataAccessException {
		List<String> names = new ArrayList<String>(tables);
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(names.get(0)));
		query.addSelectColumn(Column.getColumn(names.get(0), "*"));
		try (Connection c = JdbcPersistence.connect()) {
			for (int i = 1; i < names.size(); i++) {
				Join join = null;
				for (int k = 0; k < i && join == null; k++) {
					join = join(c, names.get(k), names.get(i), leftJoins != null && i < leftJoins.length && leftJoins[i] ? 1 : 2);
				}
				if (join == null) {
					throw new DataAccessException("No foreign key joins " + names.get(i) + " to " + names.subList(0, i), null);
				}
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn(names.get(i), "*"));
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		query.setCriteria(criteria);
		return query;
	}

	private static Join join(Connection c, String first, String second, int type) throws SQLException {
		List<Map<String, Object>> rows = JdbcPersistence.query(c, FOREIGN_KEYS, Arrays.asList(first, first, second, second, first));
		List<String> firstColumns = new ArrayList<>();
		List<String> secondColumns = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			if (!r.get("CONNAME").equals(rows.get(0).get("CONNAME"))) {
				break;
			}
			boolean fromFirst = (Boolean) r.get("FROM_FIRST");
			firstColumns.add(r.get(fromFirst ? "CHILD" : "PARENT").toString().toUpperCase(Locale.ROOT));
			secondColumns.add(r.get(fromFirst ? "PARENT" : "CHILD").toString().toUpperCase(Locale.ROOT));
		}
		return rows.isEmpty() ? null : new Join(first, second, firstColumns.toArray(new String[0]), secondColumns.toArray(new String[0]), type);
	}
}
