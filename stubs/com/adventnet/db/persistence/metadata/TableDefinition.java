// Stand-in for the outside persistence framework: a table's columns (upper case, catalog order), their types and primary key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableDefinition {
	private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
	private final PrimaryKeyDefinition primaryKey;

	public TableDefinition(List<ColumnDefinition> columns, List<String> primaryKey) {
		columns.forEach(c -> this.columns.put(c.name, c));
		this.primaryKey = new PrimaryKeyDefinition(primaryKey);
	}

	public List<String> getColumnNames() {
		return new ArrayList<>(columns.keySet());
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public ColumnDefinition getColumnDefinitionByName(String name) {
		return columns.get(name.toUpperCase(Locale.ROOT));
	}

	public static class ColumnDefinition {
		private final String name;
		private final String dataType;

		/** dataType: BIGINT, INTEGER, CHAR, BOOLEAN, DOUBLE, DATE, TIMESTAMP or the catalog's name. */
		public ColumnDefinition(String name, String dataType) {
			this.name = name.toUpperCase(Locale.ROOT);
			this.dataType = dataType;
		}

		public String getDataType() {
			return dataType;
		}
	}
}
