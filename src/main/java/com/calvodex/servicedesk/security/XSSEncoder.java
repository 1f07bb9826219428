package com.calvodex.servicedesk.security;

/**
 * Makes text safe to put into HTML.
 */
public class XSSEncoder {

	private static XSSEncoder xssEncoder = null;

	public static XSSEncoder getInstance() {
		if (xssEncoder == null) {
			xssEncoder = new XSSEncoder();
		}
		return xssEncoder;
	}

	/**
	 * The text with the HTML special characters written as entities; null stays null.
	 */
	public String encodeHTML(String text) {
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
