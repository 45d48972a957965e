/*
 * Stand-in for the host: its database, kept in memory and filled from ha-seed.json. Each get
 * returns a copy; update, delete and addRow change the store and drop the cache entries
 * registered against the table they change.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResourcesUtil {

	private static ResourcesUtil resourcesUtil = null;

	private final Map<String, List<Row>> store = new HashMap<>();

	private ResourcesUtil() throws Exception {
		try (InputStream in = ResourcesUtil.class.getResourceAsStream("/ha-seed.json")) {
			JSONObject seed = new JSONObject(new JSONTokener(in));
			for (String tableName : seed.keySet()) {
				JSONArray rows = seed.getJSONArray(tableName);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject seedRow = rows.getJSONObject(i);
					Row row = new Row(tableName);
					for (String columnName : seedRow.keySet()) {
						Object value = seedRow.get(columnName);
						if (value == JSONObject.NULL) {
							value = null;
						} else if (value instanceof Number) {
							value = ((Number) value).longValue();
						}
						row.set(columnName, value);
					}
					rows(tableName).add(row);
				}
			}
		}
	}

	public static synchronized ResourcesUtil getInstance() throws Exception {
		if (resourcesUtil == null) {
			resourcesUtil = new ResourcesUtil();
		}
		return resourcesUtil;
	}

	/**
	 * The server's bin folder, which is the working folder of the host.
	 */
	public static String getUserDir() {
		return System.getProperty("user.dir");
	}

	private List<Row> rows(String tableName) {
		return store.computeIfAbsent(tableName, name -> new ArrayList<>());
	}

	public synchronized DataObject get(String tableName, Criteria criteria) {
		DataObject dataObject = new DataObject();
		for (Row row : rows(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				dataObject.addRow(row.copy());
			}
		}
		return dataObject;
	}

	/**
	 * The rows of the first table that match, and the rows of each other table that share a
	 * column value with one of them.
	 */
	public synchronized DataObject get(List<String> tableNames, Criteria criteria) {
		DataObject dataObject = get(tableNames.get(0), criteria);
		List<Row> matched = new ArrayList<>();
		dataObject.getRows(tableNames.get(0)).forEachRemaining(row -> matched.add((Row) row));
		for (String tableName : tableNames.subList(1, tableNames.size())) {
			for (Row row : rows(tableName)) {
				if (matched.stream().anyMatch(first -> sharesValue(first, row))) {
					dataObject.addRow(row.copy());
				}
			}
		}
		return dataObject;
	}

	private static boolean sharesValue(Row first, Row other) {
		for (Map.Entry<String, Object> entry : other.getValues().entrySet()) {
			if (entry.getValue() != null && Objects.equals(entry.getValue(), first.get(entry.getKey()))) {
				return true;
			}
		}
		return false;
	}

	public synchronized void update(UpdateQuery updateQuery) {
		for (Row row : rows(updateQuery.getTableName())) {
			if (updateQuery.getCriteria() == null || updateQuery.getCriteria().matches(row)) {
				updateQuery.getUpdateColumns().forEach(row::set);
			}
		}
		CacheUtil.removeFromCacheForTable(updateQuery.getTableName());
	}

	public synchronized void delete(Criteria criteria) {
		String tableName = criteria.getColumn().getTableName();
		rows(tableName).removeIf(criteria::matches);
		CacheUtil.removeFromCacheForTable(tableName);
	}

	public synchronized void addRow(Row row) {
		rows(row.getTableName()).add(row.copy());
		CacheUtil.removeFromCacheForTable(row.getTableName());
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}
}
