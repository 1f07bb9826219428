// Stand-in for the outside list-view framework: a request for the list that a query selects.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest {
	final SelectQuery query;

	public CustomViewRequest(SelectQuery query) {
		this.query = query;
	}
}
