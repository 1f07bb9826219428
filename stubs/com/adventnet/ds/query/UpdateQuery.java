// Stand-in for the outside persistence framework: an UPDATE on one table.
package com.adventnet.ds.query;

public interface UpdateQuery {
	void setCriteria(Criteria criteria);

	void setUpdateColumn(String column, Object value);
}
