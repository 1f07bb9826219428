package com.calvodex.common.util;

/**
 * Constants of custom modules.
 */
public class CustomModuleConstants {

	/**
	 * The kinds of custom fields, by their name (ColumnAliases.FIELD_TYPE).
	 */
	public enum CustomFieldType {
		SINGLE_LINE("Single Line", false), MULTI_LINE("Multi Line", false), NUMERIC("Numeric", false), DECIMAL("Decimal", false), DATE_TIME("Date/Time", false),
		PICK_LIST("Pick List", true), RADIO("Radio", true), CHECK_BOX("Check Box", true), MULTI_SELECT("Multi Select", true);

		private final String fieldType;
		private final boolean selectable;

		CustomFieldType(String fieldType, boolean selectable) {
			this.fieldType = fieldType;
			this.selectable = selectable;
		}

		/**
		 * The kind of the name; IllegalArgumentException for an unknown name.
		 */
		public static CustomFieldType getFieldType(String fieldType) {
			for (CustomFieldType type : values()) {
				if (type.fieldType.equals(fieldType)) {
					return type;
				}
			}
			throw new IllegalArgumentException("No custom field type " + fieldType);
		}

		/**
		 * Whether the field's value is picked from a list of values.
		 */
		public boolean isSelectable() {
			return selectable;
		}
	}
}
