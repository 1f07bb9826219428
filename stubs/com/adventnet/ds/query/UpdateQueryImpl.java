// Stand-in for the outside persistence framework: UPDATE table SET col = value ... WHERE criteria.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class UpdateQueryImpl implements UpdateQuery {
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setUpdateColumn(String column, Object value) {
		values.put(column, value);
	}

	public String getTableName() {
		return tableName;
	}

	/** SQL text; values go to params as ? (literals when params is null). */
	public String toSQL(List<Object> params) {
		StringJoiner set = new StringJoiner(", ");
		values.forEach((c, v) -> set.add(c + " = " + Criteria.param(params, v)));
		return "UPDATE " + tableName + " SET " + set + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
	}
}
