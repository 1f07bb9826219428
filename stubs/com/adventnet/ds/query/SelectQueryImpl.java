// Stand-in for the outside persistence framework: a SELECT query and its SQL rendering for PostgreSQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private final List<Column> groupByColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addJoin(Join join) {
		if (!joins.contains(join)) {
			joins.add(join);
		}
	}

	@Override
	public void addSelectColumn(Column column) {
		if (!selectColumns.contains(column)) {
			selectColumns.add(column);
		}
	}

	public void removeSelectColumn(Column column) {
		selectColumns.remove(column);
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void removeSortColumn(SortColumn sortColumn) {
		sortColumns.remove(sortColumn);
	}

	public void addGroupByColumn(Column column) {
		groupByColumns.add(column);
	}

	public void setGroupByClause(GroupByClause clause) {
		groupByColumns.clear();
		groupByColumns.addAll(clause.columns);
	}

	public List getGroupByColumns() {
		return new ArrayList<>(groupByColumns);
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public List<Join> getJoins() {
		return new ArrayList<>(joins);
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<>(selectColumns);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return new ArrayList<>(sortColumns);
	}

	/** The base table, then each joined table once, with their aliases. */
	@Override
	public List<Table> getTableList() {
		List<Table> list = new ArrayList<>();
		list.add(table);
		Set<String> seen = new HashSet<>();
		seen.add(Column.lc(table.getTableAlias()));
		for (Join j : joins) {
			if (seen.add(Column.lc(j.baseAlias))) {
				list.add(new Table(j.baseTable, j.baseAlias));
			}
			if (seen.add(Column.lc(j.refAlias))) {
				list.add(new Table(j.refTable, j.refAlias));
			}
		}
		return list;
	}

	/**
	 * SQL text. Values go to params as ? (SQL literals when params is null). When columns is given it
	 * replaces the select list and its entries are labelled c1, c2, ...; else each column is labelled
	 * with its alias.
	 */
	public String toSQL(List<Object> params, List<Column> columns) {
		List<Column> cols = columns != null ? columns : selectColumns;
		StringBuilder sb = new StringBuilder("SELECT ");
		if (cols.stream().anyMatch(c -> "DISTINCT".equals(c.function))) {
			sb.append("DISTINCT ");
		}
		StringJoiner list = new StringJoiner(", ");
		for (int i = 0; i < cols.size(); i++) {
			Column c = cols.get(i);
			String label = columns != null ? "c" + (i + 1) : c.getColumnAlias();
			list.add("*".equals(c.columnName) ? c.expr() : c.expr() + " AS \"" + label.replace("\"", "\"\"") + "\"");
		}
		sb.append(cols.isEmpty() ? "*" : list.toString()).append(" FROM ").append(table);
		// Each join adds whichever of its two tables is not in the FROM clause yet.
		List<String> present = new ArrayList<>();
		present.add(Column.lc(table.getTableAlias()));
		List<Join> pending = new ArrayList<>(joins);
		StringJoiner where = new StringJoiner(" AND ");
		while (!pending.isEmpty()) {
			Join j = pending.stream().filter(x -> present.contains(Column.lc(x.baseAlias)) || present.contains(Column.lc(x.refAlias)))
					.findFirst().orElse(pending.get(0));
			pending.remove(j);
			boolean hasRef = present.contains(Column.lc(j.refAlias));
			if (hasRef && present.contains(Column.lc(j.baseAlias))) {
				where.add(j.condition());
				continue;
			}
			sb.append(j.type == 1 ? " LEFT OUTER JOIN " : " INNER JOIN ")
					.append(hasRef ? Table.sql(j.baseTable, j.baseAlias) : Table.sql(j.refTable, j.refAlias)).append(" ON ").append(j.condition());
			present.add(Column.lc(hasRef ? j.baseAlias : j.refAlias));
		}
		if (criteria != null) {
			where.add(criteria.toSQL(params));
		}
		if (where.length() > 0) {
			sb.append(" WHERE ").append(where);
		}
		if (!groupByColumns.isEmpty()) {
			StringJoiner g = new StringJoiner(", ", " GROUP BY ", "");
			groupByColumns.forEach(c -> g.add(c.expr()));
			sb.append(g);
		}
		if (!sortColumns.isEmpty()) {
			StringJoiner o = new StringJoiner(", ", " ORDER BY ", "");
			sortColumns.forEach(s -> o.add(s.getColumn().expr() + (s.isAscending() ? " ASC" : " DESC")));
			sb.append(o);
		}
		if (range != null && range.count > 0) {
			sb.append(" LIMIT ").append(range.count);
		}
		if (range != null && range.start > 1) {
			sb.append(" OFFSET ").append(range.start - 1);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toSQL(null, null);
	}
}
