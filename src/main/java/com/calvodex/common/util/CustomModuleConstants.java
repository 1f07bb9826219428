package com.calvodex.common.util;

/**
 * Constants of custom modules.
 */
public class CustomModuleConstants {

	/**
	 * The kinds of custom fields.
	 */
	public enum CustomFieldType {
		;

		public static CustomFieldType getFieldType(String fieldType) {
			throw new UnsupportedOperationException("issue 6");
		}

		public boolean isSelectable() {
			throw new UnsupportedOperationException("issue 6");
		}
	}
}
