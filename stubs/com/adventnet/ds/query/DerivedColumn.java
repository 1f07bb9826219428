// Stand-in for the outside persistence framework: a sub-query used as the value of an IN / NOT IN criteria.
package com.adventnet.ds.query;

public class DerivedColumn {
	final String name;
	final SelectQuery query;

	public DerivedColumn(String name, SelectQuery query) {
		this.name = name;
		this.query = query;
	}
}
