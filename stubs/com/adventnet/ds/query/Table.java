// Stand-in for the outside persistence framework: a table of a query with its alias.
package com.adventnet.ds.query;

public class Table {
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getTableName() {
		return tableName;
	}

	static String sql(String name, String alias) {
		return alias == null || alias.equalsIgnoreCase(name) ? name : name + " " + alias;
	}

	@Override
	public String toString() {
		return sql(tableName, tableAlias);
	}
}
