package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class StringUtil {

	private static StringUtil stringUtil = null;

	public static synchronized StringUtil getInstance() {
		if (stringUtil == null) {
			stringUtil = new StringUtil();
		}
		return stringUtil;
	}

	/**
	 * The HTML without scripts, event handlers and other markup that is unsafe to show; text,
	 * formatting, links and images stay (inline data images too).
	 */
	public String getCleanHTML(String html) {
		if (html == null) {
			return null;
		}
		return Jsoup.clean(html, Safelist.relaxed().addProtocols("img", "src", "data"));
	}

	/**
	 * The text of the HTML, cut to size characters ("..." marks a cut).
	 */
	public String getUnHTMLTrimmedString(String html, int size) {
		String text = Jsoup.parse(html).text();
		return text.length() > size ? text.substring(0, size) + "..." : text;
	}
}
