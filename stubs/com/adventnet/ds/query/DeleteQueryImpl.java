// Stand-in for the outside persistence framework: DELETE FROM table WHERE criteria.
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
	private final String tableName;
	private Criteria criteria;

	public DeleteQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String getTableName() {
		return tableName;
	}

	/** SQL text; values go to params as ? (literals when params is null). */
	public String toSQL(List<Object> params) {
		return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
	}
}
