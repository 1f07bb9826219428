// Stand-in for the outside persistence framework: a query column, optionally wrapped in DISTINCT, MAX or SUM.
package com.adventnet.ds.query;

import java.util.Locale;
import java.util.Objects;

public class Column {
	String tableAlias;
	String columnName;
	String columnAlias;
	String function;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	public Column distinct() {
		return wrap("DISTINCT");
	}

	public Column maximum() {
		return wrap("MAX");
	}

	public Column summation() {
		return wrap("SUM");
	}

	private Column wrap(String fn) {
		Column c = new Column(tableAlias, columnName, columnAlias);
		c.function = fn;
		return c;
	}

	/** The alias given, else the column name. */
	public String getColumnAlias() {
		return columnAlias != null ? columnAlias : columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	/** SQL expression; DISTINCT is rendered by the SELECT it belongs to. */
	String expr() {
		String e = (tableAlias == null ? "" : tableAlias + ".") + columnName;
		return function == null || "DISTINCT".equals(function) ? e : function + "(" + e + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Column)) {
			return false;
		}
		Column c = (Column) o;
		return lc(tableAlias).equals(lc(c.tableAlias)) && lc(columnName).equals(lc(c.columnName))
				&& Objects.equals(getColumnAlias(), c.getColumnAlias()) && Objects.equals(function, c.function);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lc(tableAlias), lc(columnName), function);
	}

	@Override
	public String toString() {
		return expr();
	}

	static String lc(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}
}
