package com.calvodex.servicedesk.tools;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * The list of the server's schedules with their tasks, for the support file.
 */
public class ScheduleStatistics {

	/**
	 * Writes logs/ScheduleList.html: one line per task (Task_Input) and its schedule.
	 */
	public void process() throws Exception {
		StringBuilder html = new StringBuilder("<html><body><table border='1'><tr><td>instance_id</td><td>schedule_id</td></tr>");
		Iterator it = DataAccessUtil.getInstance().get("Task_Input", null).getRows("Task_Input");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			html.append("<tr><td>").append(row.get("INSTANCE_ID")).append("</td><td>").append(row.get("SCHEDULE_ID")).append("</td></tr>");
		}
		File logs = new File(SDDataManager.getInstance().getRootDir() + "logs");
		logs.mkdirs();
		Files.writeString(new File(logs, "ScheduleList.html").toPath(), html.append("</table></body></html>"));
	}
}
