// Stand-in for the outside persistence framework: a join between two (aliased) tables; type 1 left outer, 2 inner.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

public class Join {
	final String baseTable;
	final String refTable;
	final String[] baseColumns;
	final String[] refColumns;
	final String baseAlias;
	final String refAlias;
	final int type;

	public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int type) {
		this(baseTable, refTable, baseColumns, refColumns, baseTable, refTable, type);
	}

	public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, String baseAlias, String refAlias, int type) {
		this.baseTable = baseTable;
		this.refTable = refTable;
		this.baseColumns = baseColumns;
		this.refColumns = refColumns;
		this.baseAlias = baseAlias == null ? baseTable : baseAlias;
		this.refAlias = refAlias == null ? refTable : refAlias;
		this.type = type;
	}

	public String getBaseTableAlias() {
		return baseAlias;
	}

	public String getBaseTableColumn(int i) {
		return baseColumns[i];
	}

	public String getBaseTableName() {
		return baseTable;
	}

	public String getReferencedTableAlias() {
		return refAlias;
	}

	public String getReferencedTableColumn(int i) {
		return refColumns[i];
	}

	public String getReferencedTableName() {
		return refTable;
	}

	String condition() {
		StringJoiner j = new StringJoiner(" AND ");
		for (int i = 0; i < baseColumns.length; i++) {
			j.add(baseAlias + "." + baseColumns[i] + " = " + refAlias + "." + refColumns[i]);
		}
		return j.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Join)) {
			return false;
		}
		Join j = (Join) o;
		return type == j.type && baseTable.equalsIgnoreCase(j.baseTable) && refTable.equalsIgnoreCase(j.refTable)
				&& baseAlias.equalsIgnoreCase(j.baseAlias) && refAlias.equalsIgnoreCase(j.refAlias)
				&& Arrays.equals(baseColumns, j.baseColumns) && Arrays.equals(refColumns, j.refColumns);
	}

	@Override
	public int hashCode() {
		return Objects.hash(Column.lc(baseAlias), Column.lc(refAlias), type);
	}

	@Override
	public String toString() {
		return (type == 1 ? "LEFT OUTER JOIN " : "INNER JOIN ") + Table.sql(refTable, refAlias) + " ON " + condition();
	}
}
