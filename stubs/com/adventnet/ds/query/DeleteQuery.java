// Stand-in for the outside persistence framework: a DELETE on one table.
package com.adventnet.ds.query;

public interface DeleteQuery {
	void setCriteria(Criteria criteria);
}
