// Stand-in for the outside persistence framework: rows grouped by table alias, with the inserts and deletes still to be written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class DataObject {
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> added = new ArrayList<>();
	final List<Row> deleted = new ArrayList<>();

	public DataObject() {
	}

	/** Adds the row under its table name; it is inserted by the next add or update of this DataObject. */
	public void addRow(Row row) {
		put(row.getTableName(), row);
		if (!added.contains(row)) {
			added.add(row);
		}
	}

	void put(String alias, Row row) {
		List<Row> list = tables.computeIfAbsent(alias.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
		if (!list.contains(row)) {
			list.add(row);
		}
	}

	public void append(DataObject other) {
		other.tables.forEach((alias, rows) -> rows.forEach(r -> put(alias, r)));
		other.added.stream().filter(r -> !added.contains(r)).forEach(added::add);
		other.deleted.stream().filter(r -> !deleted.contains(r)).forEach(deleted::add);
	}

	public boolean containsTable(String alias) {
		return !rows(alias).isEmpty();
	}

	/** Removes the matching rows; those stored in the database are deleted by the next update. */
	public void deleteRows(String alias, Criteria criteria) {
		for (Row r : rows(alias, criteria)) {
			tables.get(alias.toLowerCase(Locale.ROOT)).remove(r);
			added.remove(r);
			if (r.saved != null && !deleted.contains(r)) {
				deleted.add(r);
			}
		}
	}

	public Iterator get(String alias, String column) {
		return rows(alias).stream().map(r -> r.get(column)).collect(Collectors.toList()).iterator();
	}

	public Row getFirstRow(String alias) {
		List<Row> list = rows(alias);
		return list.isEmpty() ? null : list.get(0);
	}

	public Object getFirstValue(String alias, String column) throws DataAccessException {
		Row r = getFirstRow(alias);
		return r == null ? null : r.get(column);
	}

	public Row getRow(String alias) {
		return getFirstRow(alias);
	}

	public Row getRow(String alias, Criteria criteria) {
		List<Row> list = rows(alias, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	public Iterator getRows(String alias) {
		return rows(alias).iterator();
	}

	public Iterator getRows(String alias, Criteria criteria) {
		return rows(alias, criteria).iterator();
	}

	public Object getValue(String alias, String column, Criteria criteria) {
		Row r = getRow(alias, criteria);
		return r == null ? null : r.get(column);
	}

	/** The names of the tables of its rows. */
	public List getTableNames() {
		return allRows().stream().map(Row::getTableName).distinct().collect(Collectors.toList());
	}

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public int size(String alias) {
		return rows(alias).size();
	}

	/** Registers a changed row; the next update writes its changed columns. */
	public void updateRow(Row row) {
		if (allRows().contains(row)) {
			return;
		}
		if (row.saved == null) {
			addRow(row);
		} else {
			put(row.getTableName(), row);
		}
	}

	/** A copy of the rows of the alias. */
	List<Row> rows(String alias) {
		List<Row> list = tables.get(alias.toLowerCase(Locale.ROOT));
		return list == null ? Collections.emptyList() : new ArrayList<>(list);
	}

	private List<Row> rows(String alias, Criteria criteria) {
		return rows(alias).stream().filter(r -> criteria == null || criteria.matches(r)).collect(Collectors.toList());
	}

	List<Row> allRows() {
		return tables.values().stream().flatMap(List::stream).distinct().collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return "DataObject" + tables;
	}
}
