// Stand-in for the security filter framework: the rule of a URL path (a regular expression), with an action rule per <url> element of that path.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class URLRule {
	final Pattern path;
	private final List<ActionRule> actionRules = new ArrayList<>();
	private String actionParamName;

	URLRule(String path) {
		this.path = Pattern.compile(path);
	}

	void add(ActionRule rule) {
		actionRules.add(rule);
		if (actionParamName == null) {
			actionParamName = rule.getCustomAttribute("operation-param");
		}
	}

	/** The request parameter whose value chooses the action rule; null when the rules name none. */
	public String getActionParamName() {
		return actionParamName;
	}

	/** The first action rule for the method (a rule naming none takes all) and the operation value (a rule naming none takes any). */
	public ActionRule getActionRule(String method, String actionParamValue) {
		for (ActionRule rule : actionRules) {
			String methods = rule.getCustomAttribute("method");
			String value = rule.getCustomAttribute("operation-value");
			if ((methods == null || Arrays.asList(methods.toUpperCase(Locale.ROOT).split(",")).contains(method)) && (value == null || value.equals(actionParamValue))) {
				return rule;
			}
		}
		return null;
	}
}
