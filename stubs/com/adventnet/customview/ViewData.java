// Stand-in for the outside list-view framework: the data of a list view, its table model.
package com.adventnet.customview;

public class ViewData {
	private final Object model;

	ViewData(Object model) {
		this.model = model;
	}

	public Object getModel() {
		return model;
	}
}
