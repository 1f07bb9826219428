package com.calvodex.servicedesk.security;

/**
 * Makes text safe to put into HTML.
 */
public class XSSEncoder {

	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}

	/**
	 * The text with the HTML special characters written as entities; null stays null.
	 */
	public String encodeHTML(String text) {
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
