// Stand-in for the outside persistence framework: an ORDER BY entry.
package com.adventnet.ds.query;

import java.util.Objects;

public class SortColumn {
	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending) {
		this(Column.getColumn(tableAlias, columnName), ascending);
	}

	public Column getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SortColumn && ((SortColumn) o).ascending == ascending && ((SortColumn) o).column.equals(column);
	}

	@Override
	public int hashCode() {
		return Objects.hash(column, ascending);
	}
}
