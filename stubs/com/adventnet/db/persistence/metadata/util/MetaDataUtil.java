// Stand-in for the outside persistence framework: table definitions read from the PostgreSQL catalog, cached per table.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition.ColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
	private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
	private static final String COLUMNS = "SELECT column_name, data_type FROM information_schema.columns"
			+ " WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position";
	private static final String PRIMARY_KEY = "SELECT k.column_name FROM information_schema.table_constraints t"
			+ " JOIN information_schema.key_column_usage k ON k.constraint_name = t.constraint_name"
			+ " AND k.table_schema = t.table_schema AND k.table_name = t.table_name"
			+ " WHERE t.constraint_type = 'PRIMARY KEY' AND t.table_schema = current_schema() AND t.table_name = ?"
			+ " ORDER BY k.ordinal_position";

	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		String key = tableName.toLowerCase(Locale.ROOT);
		TableDefinition definition = CACHE.get(key);
		if (definition != null) {
			return definition;
		}
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			List<ColumnDefinition> columns = new ArrayList<>();
			for (String[] col : read(c, COLUMNS, key)) {
				columns.add(new ColumnDefinition(col[0], type(col[1])));
			}
			if (columns.isEmpty()) {
				throw new MetaDataException("No table " + tableName + " in the database", null);
			}
			List<String> pk = new ArrayList<>();
			for (String[] col : read(c, PRIMARY_KEY, key)) {
				pk.add(col[0].toUpperCase(Locale.ROOT));
			}
			definition = new TableDefinition(columns, pk);
			CACHE.put(key, definition);
			return definition;
		} catch (SQLException e) {
			throw new MetaDataException("Cannot read the definition of table " + tableName, e);
		}
	}

	private static List<String[]> read(Connection c, String sql, String table) throws SQLException {
		List<String[]> rows = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, table);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					rows.add(new String[] { rs.getString(1), rs.getMetaData().getColumnCount() > 1 ? rs.getString(2) : null });
				}
			}
		}
		return rows;
	}

	private static String type(String sqlType) {
		switch (sqlType) {
		case "bigint":
			return "BIGINT";
		case "integer":
		case "smallint":
			return "INTEGER";
		case "boolean":
			return "BOOLEAN";
		case "double precision":
		case "real":
		case "numeric":
			return "DOUBLE";
		case "date":
			return "DATE";
		case "character varying":
		case "character":
		case "text":
			return "CHAR";
		default:
			return sqlType.startsWith("timestamp") ? "TIMESTAMP" : sqlType.toUpperCase(Locale.ROOT);
		}
	}
}
