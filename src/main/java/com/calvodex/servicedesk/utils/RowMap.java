/*
 * Adds typed getters to a row of values kept in column order; each getter returns null for a
 * missing or null value.
 */
package com.calvodex.servicedesk.utils;

import java.util.LinkedHashMap;

/**
 * One result row: values by column label.
 */
public class RowMap<K, V> extends LinkedHashMap<K, V> {

	public Long getLong(Object key) {
		Object value = get(key);
		// A Number goes through longValue, which drops any fraction (2.9 gives 2); other values
		// are parsed from their text and throw NumberFormatException when not numeric.
		return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
	}

	public String getString(Object key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public Boolean getBoolean(Object key) {
		Object value = get(key);
		// Only the text "true", in any case, gives true.
		return value == null ? null : Boolean.valueOf(value.toString());
	}
}
