package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The application's texts in the language of a user id, a request or a locale.
 */
public class SDResourceBundle {

	private final ResourceBundle bundle;

	public SDResourceBundle(Object userIdRequestOrLocale) throws Exception {
		bundle = ResourcesUtil.getInstance().getResourceBundle(userIdRequestOrLocale instanceof Long ? ResourcesUtil.getInstance().getLocale(userIdRequestOrLocale) : userIdRequestOrLocale);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public String getString(String key, Object[] arguments) {
		return MessageFormat.format(bundle.getString(key), arguments);
	}
}
