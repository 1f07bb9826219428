// Stand-in for the security filter framework: the rule of one <url> element of a rule file, by its attributes (path, method, roles, operation-param, operation-value and custom ones).
package com.adventnet.iam.security;

import java.util.Map;

public class ActionRule {
	private final Map<String, String> attributes;

	public ActionRule(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getCustomAttribute(String name) {
		return attributes.get(name);
	}

	/** The roles of which the user must hold one; null when the rule names none. */
	public String[] getRoles() {
		String roles = attributes.get("roles");
		return roles == null ? null : roles.split(",");
	}
}
