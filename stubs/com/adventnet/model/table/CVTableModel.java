// Stand-in for the outside list-view framework: one page of a query's rows (the query's range), run through the persistence stand-in, with the names of its columns (the select columns' aliases).
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.JdbcPersistence;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CVTableModel {
	private final List<String> columnNames = new ArrayList<>();
	private final List<List<Object>> rows = new ArrayList<>();

	public CVTableModel(SelectQuery query) throws Exception {
		List<Column> columns = query.getSelectColumns();
		List<Object> params = new ArrayList<>();
		String sql = ((SelectQueryImpl) query).toSQL(params, columns);
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			for (Map<String, Object> row : JdbcPersistence.query(c, sql, params)) {
				rows.add(new ArrayList<>(row.values()));
			}
		}
		columns.forEach(column -> columnNames.add(column.getColumnAlias()));
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<List<Object>> getRows() {
		return rows;
	}
}
