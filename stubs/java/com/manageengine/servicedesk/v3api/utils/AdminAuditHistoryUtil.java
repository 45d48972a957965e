/*
 * Stand-in for the host: its admin audit history. Each call writes one AdminAuditHistory row and
 * its AdminAuditHistoryDiff rows into the host's database.
 */
package com.manageengine.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.sdpod.v3api.FieldDiff;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

public class AdminAuditHistoryUtil {

	private static final AdminAuditHistoryUtil ADMIN_AUDIT_HISTORY_UTIL = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance() {
		return ADMIN_AUDIT_HISTORY_UTIL;
	}

	/**
	 * params holds module, entityId and operation, and for "add" the currentValue, of which each
	 * key becomes one diff row.
	 */
	public synchronized void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entity, Map<String, Object> params)
			throws Exception {
		ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
		Long historyId = 1L;
		Iterator rows = resourcesUtil.get("AdminAuditHistory", (Criteria) null).getRows("AdminAuditHistory");
		while (rows.hasNext()) {
			historyId = Math.max(historyId, (Long) ((Row) rows.next()).get("HISTORYID") + 1);
		}
		Row history = new Row("AdminAuditHistory");
		history.set("HISTORYID", historyId);
		history.set("ENTITY", params.get("module"));
		history.set("ENTITYID", params.get("entityId"));
		history.set("OPERATION", params.get("operation"));
		history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		resourcesUtil.addRow(history);
		for (FieldDiff fieldDiff : fieldDiffs) {
			addDiff(historyId, fieldDiff.getFieldName(), fieldDiff.getPreviousValue(), fieldDiff.getCurrentValue());
		}
		if ("add".equals(params.get("operation")) && params.get("currentValue") instanceof JSONObject) {
			JSONObject currentValue = (JSONObject) params.get("currentValue");
			for (String key : new TreeSet<>(currentValue.keySet())) {
				addDiff(historyId, key, null, currentValue.get(key));
			}
		}
	}

	private static void addDiff(Long historyId, String columnName, Object previousValue, Object currentValue) throws Exception {
		Row diff = new Row("AdminAuditHistoryDiff");
		diff.set("HISTORYID", historyId);
		diff.set("COLUMNNAME", columnName);
		diff.set("PREV_VALUE", previousValue == null ? null : String.valueOf(previousValue));
		diff.set("CURRENT_VALUE", currentValue == null ? null : String.valueOf(currentValue));
		ResourcesUtil.getInstance().addRow(diff);
	}
}
