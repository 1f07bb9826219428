/*
 * Checks TimeFormat's time-spent output under both stored formats, and its date output in the
 * signed-in user's time zone.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.servicedesk.TestServer;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimeFormatTest {

	@Test
	void formatsTimeSpentWithOrWithoutDaysByTheStoredFormat() throws Exception {
		TestServer.recreateDatabase();
		ReportDataUtil settings = ReportDataUtil.getInstance();
		settings.updateReportConfigParamValue("TimeSpent_Format", "Format_Type", "HH:MM:SS");
		// 90061999 ms is 25 h 1 min 1 s plus 999 ms. Hours run past 24, and the milliseconds are
		// dropped rather than rounded.
		assertEquals("25:01:01", TimeFormat.format(90061999L));
		try {
			settings.updateReportConfigParamValue("TimeSpent_Format", "Format_Type", "DD:HH:MM:SS");
			assertEquals("01:01:01:01", TimeFormat.format(90061000L));
			assertEquals("00:00:00:00", TimeFormat.format(null));
		} finally {
			// The database is recreated only once per run, so the format is put back here for
			// later tests.
			settings.updateReportConfigParamValue("TimeSpent_Format", "Format_Type", "HH:MM:SS");
		}
	}

	@Test
	void datesShowTheWallClockOfTheUsersTimeZone() throws Exception {
		TestServer.recreateDatabase();
		AuthUtil.setUserCredential(new Credential(4, 2, List.of()));
		try {
			// For user 4, the formatted overload gives 03:43 on the 15th. That is 5 h 30 min after
			// the 22:13 on the 14th that the one-argument overload gives below.
			assertEquals("2023-11-15 03:43", TimeFormat.getYearMonthDayTime(1700000000000L, "yyyy-MM-dd HH:mm", "-"));
			assertEquals("-", TimeFormat.getYearMonthDay(null, "yyyy-MM-dd", "-"));
			assertEquals("14 Nov 2023 22:13", TimeFormat.getYearMonthDayTime(1700000000000L));
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}
}
