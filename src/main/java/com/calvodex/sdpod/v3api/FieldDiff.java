package com.calvodex.sdpod.v3api;

/**
 * A changed field: its name, the value before and the value after.
 */
public class FieldDiff {

	public final String fieldName;
	public final Object previousValue;
	public final Object currentValue;

	public FieldDiff(String fieldName, Object previousValue, Object currentValue) {
		this.fieldName = fieldName;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}
}
