// Stand-in for the security filter framework's rule set: the URL rules of the web application's WEB-INF/security/*.xml (<urls> groups of <url> elements).
package com.adventnet.iam.security;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class SecurityFilterProperties {
	private static SecurityFilterProperties instance;
	private final Map<String, URLRule> rules = new LinkedHashMap<>();

	private SecurityFilterProperties(File folder) throws Exception {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(files);
		for (File file : files) {
			Element root = SecurityUtil.getDocumentBuilder().parse(file).getDocumentElement();
			for (Element urls : RuleSetParser.getChildNodesByTagName(root, "urls")) {
				for (Element url : RuleSetParser.getChildNodesByTagName(urls, "url")) {
					Map<String, String> attributes = SecurityUtil.convertToMap(url);
					rules.computeIfAbsent(attributes.get("path"), URLRule::new).add(new ActionRule(attributes));
				}
			}
		}
	}

	/** The rule set of the request's web application, read on first use. */
	public static synchronized SecurityFilterProperties getInstance(HttpServletRequest request) {
		if (instance == null) {
			try {
				instance = new SecurityFilterProperties(new File(request.getServletContext().getRealPath("/WEB-INF/security")));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read the URL rules", e);
			}
		}
		return instance;
	}

	/** The first rule whose path matches the whole of this one; null when none does. */
	public URLRule getURLRule(String path) {
		return rules.values().stream().filter(rule -> rule.path.matcher(path).matches()).findFirst().orElse(null);
	}
}
