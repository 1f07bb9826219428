// Stand-in for the outside list-view framework: answers a list request with the page of rows its query selects.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

public class CustomViewManager {
	public ViewData getData(CustomViewRequest request) throws Exception {
		return new ViewData(new CVTableModel(request.query));
	}
}
