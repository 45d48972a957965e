/*
 * Stand-in for the host: its cache. An entry lives until one of the tables it was registered
 * against changes.
 */
package com.adventnet.servicedesk.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheUtil {

	private static final String NO_REGION = "";

	private static final Map<String, Map<String, Object>> VALUES = new HashMap<>();
	private static final Map<String, Map<String, List<String>>> TABLES = new HashMap<>();

	public static Object getFromCache(String key) {
		return getFromCache(NO_REGION, key);
	}

	public static synchronized Object getFromCache(String region, String key) {
		return VALUES.getOrDefault(region, new HashMap<>()).get(key);
	}

	public static void addToCache(String key, Object value, List<String> tableNames) {
		addToCache(NO_REGION, key, value, tableNames);
	}

	public static synchronized void addToCache(String region, String key, Object value, List<String> tableNames) {
		VALUES.computeIfAbsent(region, name -> new HashMap<>()).put(key, value);
		TABLES.computeIfAbsent(region, name -> new HashMap<>()).put(key, tableNames);
	}

	public static synchronized void removeFromCacheForTable(String tableName) {
		for (Map.Entry<String, Map<String, List<String>>> region : TABLES.entrySet()) {
			region.getValue().entrySet().removeIf(entry -> {
				boolean stale = entry.getValue().contains(tableName);
				if (stale) {
					VALUES.get(region.getKey()).remove(entry.getKey());
				}
				return stale;
			});
		}
	}
}
