/*
 * Stand-in for the host: a condition on one column of the host's query API. Only the comparator
 * 0, "equal", is known here; null equals null.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Objects;

public class Criteria {

	private final Column column;
	private final Object value;

	public Criteria(Column column, Object value, int comparator) {
		if (comparator != 0) {
			throw new IllegalArgumentException("Only the comparator 0 (equal) is known: " + comparator);
		}
		this.column = column;
		this.value = value;
	}

	public Column getColumn() {
		return column;
	}

	public boolean matches(Row row) {
		return Objects.equals(row.get(column.getColumnName()), value);
	}
}
