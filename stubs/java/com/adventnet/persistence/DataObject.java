/*
 * Stand-in for the host: a detached copy of rows of one or more tables. Changing it does not
 * change the database.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

	private final Map<String, List<Row>> tables = new LinkedHashMap<>();

	public void addRow(Row row) {
		tables.computeIfAbsent(row.getTableName(), name -> new ArrayList<>()).add(row);
	}

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public boolean containsTable(String tableName) {
		return !tables.getOrDefault(tableName, Collections.emptyList()).isEmpty();
	}

	public Row getRow(String tableName, Criteria criteria) {
		for (Row row : tables.getOrDefault(tableName, Collections.emptyList())) {
			if (criteria == null || criteria.matches(row)) {
				return row;
			}
		}
		return null;
	}

	public Iterator getRows(String tableName) {
		return new ArrayList<>(tables.getOrDefault(tableName, Collections.emptyList())).iterator();
	}

	public DataObject getDataObject(String tableName, Criteria criteria) {
		DataObject dataObject = new DataObject();
		for (Row row : tables.getOrDefault(tableName, Collections.emptyList())) {
			if (criteria == null || criteria.matches(row)) {
				dataObject.addRow(row.copy());
			}
		}
		return dataObject;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortRows(String tableName, SortColumn... sortColumns) {
		Comparator<Row> comparator = (first, second) -> 0;
		for (SortColumn sortColumn : sortColumns) {
			String columnName = sortColumn.getColumn().getColumnName();
			Comparator<Row> byColumn = Comparator.comparing(row -> (Comparable) row.get(columnName),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			comparator = comparator.thenComparing(sortColumn.isAscending() ? byColumn : byColumn.reversed());
		}
		tables.getOrDefault(tableName, new ArrayList<>()).sort(comparator);
	}
}
