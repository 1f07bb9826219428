// Stand-in for the outside persistence framework: reads and writes of queries and DataObjects through JDBC with bound values.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JdbcPersistence {
	private static final Logger LOG = Logger.getLogger(JdbcPersistence.class.getName());

	/**
	 * Runs the query; for each table alias with selected columns the result holds one row per
	 * primary key (per distinct values when the key is not selected), none for a left-join miss.
	 */
	public DataObject get(SelectQuery query) throws DataAccessException {
		SelectQueryImpl q = (SelectQueryImpl) query;
		Map<String, String> names = new HashMap<>();
		for (Table t : q.getTableList()) {
			names.putIfAbsent(lc(t.getTableAlias()), t.getTableName());
		}
		try {
			List<Column> cols = new ArrayList<>();
			for (Column c : q.getSelectColumns()) {
				if ("*".equals(c.getColumnName())) {
					for (String name : definition(names.getOrDefault(lc(c.getTableAlias()), c.getTableAlias())).getColumnNames()) {
						cols.add(Column.getColumn(c.getTableAlias(), name));
					}
				} else {
					cols.add(c);
				}
			}
			Map<String, List<Integer>> groups = new LinkedHashMap<>();
			for (int i = 0; i < cols.size(); i++) {
				if (names.containsKey(lc(cols.get(i).getTableAlias()))) {
					groups.computeIfAbsent(lc(cols.get(i).getTableAlias()), k -> new ArrayList<>()).add(i);
				}
			}
			Map<String, List<Integer>> keys = new HashMap<>();
			for (Map.Entry<String, List<Integer>> g : groups.entrySet()) {
				List<String> pk = definition(names.get(g.getKey())).getPrimaryKey().getColumnList();
				List<Integer> key = new ArrayList<>();
				for (String p : pk) {
					g.getValue().stream().filter(i -> p.equalsIgnoreCase(cols.get(i).getColumnName())).findFirst().ifPresent(key::add);
				}
				keys.put(g.getKey(), !pk.isEmpty() && key.size() == pk.size() ? key : g.getValue());
			}
			List<Object> params = new ArrayList<>();
			String sql = q.toSQL(params, cols);
			DataObject result = new DataObject();
			Map<String, Set<List<Object>>> seen = new HashMap<>();
			try (Connection c = connect()) {
				for (Map<String, Object> r : query(c, sql, params)) {
					List<Object> v = new ArrayList<>(r.values());
					for (Map.Entry<String, List<Integer>> g : groups.entrySet()) {
						List<Object> key = new ArrayList<>();
						keys.get(g.getKey()).forEach(i -> key.add(v.get(i)));
						if (g.getValue().stream().allMatch(i -> v.get(i) == null) || !seen.computeIfAbsent(g.getKey(), k -> new HashSet<>()).add(key)) {
							continue;
						}
						Row row = new Row(names.get(g.getKey()));
						g.getValue().forEach(i -> row.set(cols.get(i).getColumnName(), v.get(i)));
						row.stored();
						result.put(g.getKey(), row);
					}
				}
			}
			return result;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** All columns of the table's rows that match the criteria (all rows when it is null). */
	public DataObject get(String table, Criteria criteria) throws DataAccessException {
		SelectQueryImpl q = new SelectQueryImpl(Table.getTable(table));
		q.addSelectColumn(Column.getColumn(table, "*"));
		q.setCriteria(criteria);
		return get(q);
	}

	/** Inserts the rows added to the DataObject, in the order added; generated keys and defaults are set in the same rows. */
	public DataObject add(DataObject data) throws DataAccessException {
		return write(data, false);
	}

	/** Deletes the rows removed with deleteRows, inserts the added rows and updates the changed columns of the others. */
	public DataObject update(DataObject data) throws DataAccessException {
		return write(data, true);
	}

	public void delete(Row row) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		try (Connection c = connect()) {
			execute(c, "DELETE FROM " + row.getTableName() + " WHERE " + where(row, params), params);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		row.saved = null;
		CacheManager.tableChanged(row.getTableName());
	}

	public int update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		return run(((UpdateQueryImpl) query).toSQL(params), params, ((UpdateQueryImpl) query).getTableName());
	}

	/** Deletes the matching rows; the caches of the tables whose rows went with them (ON DELETE CASCADE) are dropped too. */
	public int delete(DeleteQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		int count = run(((DeleteQueryImpl) query).toSQL(params), params, ((DeleteQueryImpl) query).getTableName());
		try (Connection c = connect()) {
			cascaded(c.getMetaData(), ((DeleteQueryImpl) query).getTableName(), new HashSet<>()).forEach(CacheManager::tableChanged);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		return count;
	}

	private static Set<String> cascaded(DatabaseMetaData meta, String table, Set<String> found) throws SQLException {
		try (ResultSet keys = meta.getExportedKeys(null, null, table.toLowerCase(Locale.ROOT))) {
			while (keys.next()) {
				if (keys.getShort("DELETE_RULE") == DatabaseMetaData.importedKeyCascade && found.add(keys.getString("FKTABLE_NAME"))) {
					cascaded(meta, keys.getString("FKTABLE_NAME"), found);
				}
			}
		}
		return found;
	}

	/** Deletes the rows of the criteria's (first) column's table that match it. */
	public int delete(Criteria criteria) throws DataAccessException {
		DeleteQueryImpl query = new DeleteQueryImpl(criteria.getColumn().getTableAlias());
		query.setCriteria(criteria);
		return delete(query);
	}

	private int run(String sql, List<Object> params, String table) throws DataAccessException {
		try (Connection c = connect()) {
			int count = execute(c, sql, params);
			CacheManager.tableChanged(table);
			return count;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private DataObject write(DataObject data, boolean update) throws DataAccessException {
		List<Runnable> afterCommit = new ArrayList<>();
		Set<String> tables = new LinkedHashSet<>();
		try (Connection c = connect()) {
			c.setAutoCommit(false);
			try {
				for (Row r : update ? data.deleted : Collections.<Row>emptyList()) {
					List<Object> params = new ArrayList<>();
					execute(c, "DELETE FROM " + r.getTableName() + " WHERE " + where(r, params), params);
					afterCommit.add(() -> r.saved = null);
					tables.add(r.getTableName());
				}
				for (Row r : data.added) {
					List<Object> params = new ArrayList<>();
					StringJoiner cols = new StringJoiner(", ", " (", ")");
					StringJoiner marks = new StringJoiner(", ", " VALUES (", ")");
					r.values.forEach((col, v) -> {
						if (v != null) {
							cols.add(col);
							marks.add("?");
							params.add(v);
						}
					});
					String sql = "INSERT INTO " + r.getTableName() + (params.isEmpty() ? " DEFAULT VALUES" : cols.toString() + marks) + " RETURNING *";
					Map<String, Object> back = query(c, sql, params).get(0);
					afterCommit.add(() -> {
						back.forEach(r::set);
						r.stored();
					});
					tables.add(r.getTableName());
				}
				for (Row r : update ? data.allRows() : Collections.<Row>emptyList()) {
					if (r.saved == null || data.added.contains(r) || r.changedColumns().isEmpty()) {
						continue;
					}
					List<Object> params = new ArrayList<>();
					StringJoiner set = new StringJoiner(", ");
					for (String col : r.changedColumns()) {
						set.add(col + " = ?");
						params.add(r.values.get(col));
					}
					execute(c, "UPDATE " + r.getTableName() + " SET " + set + " WHERE " + where(r, params), params);
					afterCommit.add(r::stored);
					tables.add(r.getTableName());
				}
				c.commit();
			} catch (SQLException e) {
				c.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		afterCommit.forEach(Runnable::run);
		data.added.clear();
		if (update) {
			data.deleted.clear();
		}
		tables.forEach(CacheManager::tableChanged);
		return data;
	}

	/** Primary key condition of a row, from its stored values (all of them when the table has no key). */
	private static String where(Row r, List<Object> params) throws SQLException {
		Map<String, Object> key = r.saved != null ? r.saved : r.values;
		List<String> pk = definition(r.getTableName()).getPrimaryKey().getColumnList();
		StringJoiner j = new StringJoiner(" AND ");
		for (String col : pk.isEmpty() ? new ArrayList<>(key.keySet()) : pk) {
			if (!key.containsKey(col)) {
				throw new SQLException("The row of " + r.getTableName() + " has no value for its key column " + col);
			}
			if (key.get(col) == null) {
				j.add(col + " IS NULL");
			} else {
				j.add(col + " = ?");
				params.add(key.get(col));
			}
		}
		return j.toString();
	}

	static Connection connect() throws SQLException {
		return RelationalAPI.getInstance().getConnection();
	}

	private static TableDefinition definition(String table) throws SQLException {
		try {
			return MetaDataUtil.getTableDefinitionByName(table);
		} catch (MetaDataException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** Result rows keyed by upper-case column label, values as BIGINT Long, INTEGER Integer, NUMERIC/REAL Double. */
	public static List<Map<String, Object>> query(Connection c, String sql, List<Object> params) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					v = v instanceof Short ? Integer.valueOf((Short) v) : v instanceof BigDecimal || v instanceof Float ? Double.valueOf(((Number) v).doubleValue()) : v;
					row.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), v);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw failed(sql, params, e);
		}
		return rows;
	}

	private static int execute(Connection c, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw failed(sql, params, e);
		}
	}

	/** Values are sent as text of unspecified type, so PostgreSQL reads them as the type of the column they meet. */
	private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
		LOG.finer(() -> sql + " " + params);
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v != null && v.getClass() == java.util.Date.class) {
				v = new Timestamp(((java.util.Date) v).getTime());
			}
			ps.setObject(i + 1, v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString(), Types.OTHER);
		}
		return ps;
	}

	private static SQLException failed(String sql, List<Object> params, SQLException e) {
		LOG.log(Level.FINE, "SQL failed: " + sql + " values " + params, e);
		return e.getMessage() != null && e.getMessage().contains(sql) ? e : new SQLException(e.getMessage() + " [SQL: " + sql + "]", e.getSQLState(), e);
	}

	private static String lc(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}
}
