/*
 * Stand-in for the host: looks schedules up in its task engine's tables.
 */
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

public class PersistenceUtil {

	/**
	 * The SCHEDULE_ID of the Schedule row of that name, or null when there is none.
	 */
	public static Long getIDByNameForSchedule(String scheduleName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
		Row row = ResourcesUtil.getInstance().get("Schedule", criteria).getRow("Schedule", criteria);
		return row == null ? null : (Long) row.get("SCHEDULE_ID");
	}
}
