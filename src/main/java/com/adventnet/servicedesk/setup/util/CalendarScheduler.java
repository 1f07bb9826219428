package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calendar schedules: a Schedule, its Calendar rows (when it runs; TIME_OF_DAY in seconds, months
 * from 0, days of week as in java.util.Calendar, -1 for none) and the Task_Input the task engine
 * runs (ADMIN_STATUS 3 enabled, 4 disabled).
 */
public class CalendarScheduler {

	private static final Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

	/**
	 * Stores the schedule of the properties scheduleName, timeOfDay and scheduleType: Once or Daily
	 * (from dateOfMonth, monthOfYear, yearOfDecade), Weekly (daysOfWeek) or Monthly (monthsList with
	 * dayOfWeek: that weekday of each week, or dateOfMonth: 31 is the last day of each month, past 28
	 * the last of February). Returns the rows written, null when it can't be stored.
	 */
	public DataObject addSchedule(Properties props) {
		try {
			String type = (String) props.get("scheduleType");
			if (!List.of("Once", "Daily", "Weekly", "Monthly").contains(type)) {
				return null;
			}
			DataObject data = new DataObject();
			Row schedule = new Row("Schedule");
			schedule.set("SCHEDULE_NAME", props.get("scheduleName"));
			data.addRow(schedule);
			ResourcesUtil.getInstance().add(data);
			Object id = schedule.get("SCHEDULE_ID"), time = props.get("timeOfDay");
			if ("Weekly".equals(type)) {
				for (Object day : (List) props.get("daysOfWeek")) {
					data.addRow(calendar(id, "Weekly", time, -1, -1, -1, number(day), false));
				}
			} else if ("Monthly".equals(type)) {
				for (Object month : (List) props.get("monthsList")) {
					int m = number(month), day = props.get("dayOfWeek") == null ? number(props.get("dateOfMonth")) : -1;
					boolean reverse = day == 31 || m == 1 && day > 28;
					data.addRow(day == -1 ? calendar(id, "Weekly", time, -1, m, -1, number(props.get("dayOfWeek")), false) : calendar(id, "Monthly", time, reverse ? 1 : day, m, -1, -1, reverse));
				}
			} else {
				data.addRow(calendar(id, type, time, number(props.get("dateOfMonth")), number(props.get("monthOfYear")), number(props.get("yearOfDecade")), -1, false));
			}
			Row task = new Row("Task_Input");
			task.set("SCHEDULE_ID", id);
			data.addRow(task);
			return ResourcesUtil.getInstance().add(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to add the schedule " + props, e);
			return null;
		}
	}

	private static Row calendar(Object scheduleId, String frequency, Object time, int date, int month, int year, int day, boolean reverse) {
		Row row = new Row("Calendar");
		row.set("SCHEDULE_ID", scheduleId);
		row.set("REPEAT_FREQUENCY", frequency);
		row.set("TIME_OF_DAY", time);
		row.set("DATE_OF_MONTH", date);
		row.set("MONTH_OF_YEAR", month);
		row.set("YEAR_OF_DECADE", year);
		row.set("DAY_OF_WEEK", day);
		row.set("USE_DATE_IN_REVERSE", reverse);
		return row;
	}

	private static int number(Object value) {
		return Integer.parseInt(String.valueOf(value));
	}

	/**
	 * Seconds from midnight.
	 */
	public static Integer getConvertedTime(Integer hours, Integer minutes) {
		return hours * 3600 + minutes * 60;
	}

	/**
	 * The day of a dd-MM-yyyy date.
	 */
	public static Integer getDayOfDate(String date) {
		return Integer.valueOf(date.split("-")[0]);
	}

	/**
	 * The month of a dd-MM-yyyy date, from 0.
	 */
	public static Integer getMonthOfDate(String date) {
		return Integer.valueOf(date.split("-")[1]) - 1;
	}

	public static Integer getYearOfDate(String date) {
		return Integer.valueOf(date.split("-")[2]);
	}

	public static boolean isScheduleEnabled(String scheduleName) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Schedule"));
		query.addJoin(new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0).and(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, 0));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}
}
