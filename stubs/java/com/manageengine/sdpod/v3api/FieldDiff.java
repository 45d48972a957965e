/*
 * Stand-in for the host: one changed field of an audit entry.
 */
package com.manageengine.sdpod.v3api;

public class FieldDiff {

	private final String fieldName;
	private final Object previousValue;
	private final Object currentValue;

	public FieldDiff(String fieldName, Object previousValue, Object currentValue) {
		this.fieldName = fieldName;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getPreviousValue() {
		return previousValue;
	}

	public Object getCurrentValue() {
		return currentValue;
	}
}
