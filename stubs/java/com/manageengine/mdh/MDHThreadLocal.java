/*
 * Stand-in for the host: extra information attached to the current thread.
 */
package com.manageengine.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {

	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static void setAdditionalInfo(String key, Object value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}
}
