// Stand-in for the outside persistence framework: the primary key columns of a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
	private final List<String> columns;

	public PrimaryKeyDefinition(List<String> columns) {
		this.columns = columns;
	}

	public List<String> getColumnList() {
		return new ArrayList<>(columns);
	}
}
