// Stand-in for the outside persistence framework: a SELECT built from tables, joins, columns and criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addJoin(Join join);

	void addSelectColumn(Column column);

	void addSortColumn(SortColumn sortColumn);

	Criteria getCriteria();

	List<Join> getJoins();

	Range getRange();

	List<Column> getSelectColumns();

	List<SortColumn> getSortColumns();

	List<Table> getTableList();

	void setCriteria(Criteria criteria);

	void setRange(Range range);
}
