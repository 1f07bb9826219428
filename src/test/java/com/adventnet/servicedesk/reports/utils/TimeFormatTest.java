package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.TestServer;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import org.junit.jupiter.api.Test;

class TimeFormatTest {

	@Test
	void formatsTimeSpentWithOrWithoutDaysByTheStoredFormat() throws Exception {
		TestServer.recreateDatabase();
		ReportDataUtil settings = ReportDataUtil.getInstance();
		settings.updateReportConfigParamValue("TimeSpent_Format", "Format_Type", "HH:MM:SS");
		assertEquals("25:01:01", TimeFormat.format(90061999L));
		try {
			settings.updateReportConfigParamValue("TimeSpent_Format", "Format_Type", "DD:HH:MM:SS");
			assertEquals("01:01:01:01", TimeFormat.format(90061000L));
			assertEquals("00:00:00:00", TimeFormat.format(null));
		} finally {
			settings.updateReportConfigParamValue("TimeSpent_Format", "Format_Type", "HH:MM:SS");
		}
	}
}
