package com.adventnet.servicedesk.helpdesk;

/**
 * One choice of a list shown on a page: its value (id) and its label (name).
 */
public class CommonListForm {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return id + "=" + name;
	}
}
