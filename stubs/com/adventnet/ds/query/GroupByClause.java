// Stand-in for the outside persistence framework: the GROUP BY columns of a query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
	final List<Column> columns;

	public GroupByClause(ArrayList columns) {
		this.columns = new ArrayList<Column>(columns);
	}
}
