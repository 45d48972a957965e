/*
 * Stand-in for the host: one row of a table, column name to value.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public String getString(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : String.valueOf(value);
	}

	public Row copy() {
		Row row = new Row(tableName);
		row.values.putAll(values);
		return row;
	}
}
