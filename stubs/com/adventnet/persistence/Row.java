// Stand-in for the outside persistence framework: one row of a table; remembers the values last read from or written to the database.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Row {
	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	/** Values as stored in the database; null while the row is not stored. */
	Map<String, Object> saved;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String column) {
		return values.get(column.toUpperCase(Locale.ROOT));
	}

	/** The value of the index-th column (from 1) in the table's column order. */
	public Object get(int index) {
		try {
			return get(MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().get(index - 1));
		} catch (MetaDataException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public boolean getBoolean(String column) {
		Object v = get(column);
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
	}

	public Long getLong(String column) {
		Object v = get(column);
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
	}

	public String getString(String column) {
		Object v = get(column);
		return v == null ? null : v.toString();
	}

	public void set(String column, Object value) {
		values.put(column.toUpperCase(Locale.ROOT), value);
	}

	void stored() {
		saved = new HashMap<>(values);
	}

	List<String> changedColumns() {
		List<String> changed = new ArrayList<>();
		values.forEach((c, v) -> {
			if (!saved.containsKey(c) || !Objects.equals(saved.get(c), v)) {
				changed.add(c);
			}
		});
		return changed;
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
