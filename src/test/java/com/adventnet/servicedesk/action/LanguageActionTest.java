/*
 * Drives /Personalize.do through TestServer as the guest and administrator users and checks what
 * it hands to the page: the form, the choice lists and the messages, read back with
 * TestServer.field. Saving is a POST, and the stored values are checked by loading the page again.
 * The keyboard-shortcut switch is checked in SDUserProfile directly, through kbShortcuts. Two
 * tests change state outside the request: one deletes the administrator's profile row and sets the
 * JVM default zone, the other writes a cached report under server.dir.
 */
package com.adventnet.servicedesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class LanguageActionTest {

	@Test
	void showsStoredPersonalizationWithChoices() throws Exception {
		// The guest has a stored profile, so every form value here comes from it; zone choice 4 is
		// the Kolkata entry of timeZoneArrayList.
		HttpResponse<String> page = TestServer.get("guest", "/Personalize.do");
		assertEquals(200, page.statusCode());
		assertEquals("showPage", TestServer.field(page, "forward"));
		assertEquals("{chooseLanguage=fr_FR, dateFormat=dd/MM/yyyy, save=null, signature=<p>Regards, Guest</p>, timeFormat=HH:mm, timeZone=4}",
				TestServer.field(page, "LanguageForm"));
		assertTrue(TestServer.field(page, "timeZoneArrayList").contains("4=(GMT+05:30) Kolkata"));
		assertEquals("[en_US=English, fr_FR=Français, de_DE=Deutsch]", TestServer.field(page, "languageArrayList"));
		assertTrue(TestServer.field(page, "dateiter").contains("yyyy-MM-dd"));
		assertEquals("[hh:mm a, HH:mm]", TestServer.field(page, "timeiter"));
		assertEquals("English", TestServer.field(page, "languageabbr"));
	}

	@Test
	void aUserWithoutStoredZoneGetsTheServersZoneWhateverItsId() throws Exception {
		// User 3 is the administrator; without its profile row the form takes the JVM default
		// zone, pinned to Etc/UTC here, and that zone must come out as choice 1.
		Fixtures.sql("DELETE FROM SDUserProfile WHERE USERID = 3");
		TimeZone serverZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"));
		try {
			String form = TestServer.field(TestServer.get("administrator", "/Personalize.do"), "LanguageForm");
			assertTrue(form.endsWith("timeZone=1}"), form);
		} finally {
			// The default zone is JVM-wide, so it is restored even when the assertion fails;
			// otherwise later tests would run in UTC.
			TimeZone.setDefault(serverZone);
		}
	}

	@Test
	void savesPersonalizationAndDropsCachedReports() throws Exception {
		// Report cache of user 3; a saved personalization must delete this whole folder, not only
		// the files in it.
		File reports = new File(System.getProperty("server.dir"), "reports/3");
		reports.mkdirs();
		new File(reports, "1.jasper").createNewFile();

		// The posted d.M.yy comes back as MMM d, yyyy, and the signature keeps its bold markup but
		// loses the script element.
		HttpResponse<String> saved = TestServer.post("administrator", "/Personalize.do", Map.of("save", "Save", "chooseLanguage", "de_DE",
				"timeZone", "3", "timeFormat", "HH:mm", "dateFormat", "d.M.yy", "signature", "<b>Hallo</b><script>alert(1)</script>"));
		assertEquals("showPage", TestServer.field(saved, "forward"));
		assertEquals("[Your personalization has been saved.]", TestServer.field(saved, "successMessages"));
		assertFalse(reports.exists());
		assertEquals("{chooseLanguage=de_DE, dateFormat=MMM d, yyyy, save=null, signature=<b>Hallo</b>, timeFormat=HH:mm, timeZone=3}",
				TestServer.field(TestServer.get("administrator", "/Personalize.do"), "LanguageForm"));

		// Sends the literal values default, -1 and null, as when a user picks nothing; the zone -1
		// reads back as choice 1 and the missing signature as empty text.
		TestServer.post("administrator", "/Personalize.do", Map.of("save", "Save", "chooseLanguage", "default", "timeZone", "-1",
				"timeFormat", "null", "dateFormat", "null"));
		assertEquals("{chooseLanguage=default, dateFormat=null, save=null, signature=, timeFormat=null, timeZone=1}",
				TestServer.field(TestServer.get("administrator", "/Personalize.do"), "LanguageForm"));

		// The same save sent as a GET query is refused with AuthError, so saving needs a POST.
		assertEquals("AuthError", TestServer.field(TestServer.get("administrator", "/Personalize.do?save=Save&chooseLanguage=fr_FR"), "forward"));
	}

	@Test
	void togglesKeyboardShortcutsForTechniciansOnly() throws Exception {
		// Switching shortcuts answers with a redirect to the home page rather than a forward.
		HttpResponse<String> off = TestServer.get("administrator", "/Personalize.do?kbShortcuts=false");
		assertEquals(302, off.statusCode());
		assertTrue(off.headers().firstValue("Location").get().endsWith("/HomePage.do"));
		assertEquals(Boolean.FALSE, kbShortcuts(3));
		TestServer.get("administrator", "/Personalize.do?kbShortcuts=true");
		assertEquals(Boolean.TRUE, kbShortcuts(3));

		// The guest is refused, and user 4's stored flag stays true.
		assertEquals("error", TestServer.field(TestServer.get("guest", "/Personalize.do?kbShortcuts=false"), "forward"));
		assertEquals(Boolean.TRUE, kbShortcuts(4));
	}

	private static Boolean kbShortcuts(long userId) throws Exception {
		try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "helpdesk", "helpdesk");
				ResultSet rs = connection.createStatement().executeQuery("SELECT KBSHORTCUTS FROM SDUserProfile WHERE USERID = " + userId)) {
			// Returns null when the user has no profile row, so a missing row can be told apart
			// from a stored false.
			return rs.next() ? rs.getBoolean(1) : null;
		}
	}
}
