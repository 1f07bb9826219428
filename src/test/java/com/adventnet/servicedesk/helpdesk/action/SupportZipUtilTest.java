/*
 * Exercises the contact-support feature of /SupportAction.do for the administrator and checks four
 * things. The form is filled from the installation. The support file is built as a gzip-wrapped
 * zip under support/3. SupportZipUtil.createlicenseFile writes a licence copy. The upload and
 * sendMail operations are checked against the GreenMail server from TestServer.mail. All files are
 * read and written under server.dir, so the upload folder is deleted both before and after the
 * mail test.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.TestServer;
import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportZipUtilTest {

	/**
	 * Installation folder of the running test server; archive entry names and the licence files
	 * are resolved against it.
	 */
	private static final File HOME = new File(System.getProperty("server.dir"));

	@Test
	void fillsContactSupportForm() throws Exception {
		HttpResponse<String> page = TestServer.get("administrator", "/SupportAction.do");
		assertEquals("supportPage", TestServer.field(page, "forward"));
		String form = TestServer.field(page, "supportRequestForm");
		// bitNo must be digits followed by " bit", dbVersion any text without a comma, and
		// logInUser any positive id, so the check holds across machines and databases.
		assertTrue(form.matches("\\{bitNo=\\d+ bit, buildNo=10000, dbName=PostgreSQL, dbVersion=[^,]+, email=admin@example.com, file=null, licenseType=Free, "
				+ "logInUser=[1-9]\\d*, mobileNo=555-0101, productType=Free, userName=Administrator\\}"), form);
	}

	@Test
	void createsSupportFileOfSummariesLicenceCopyAndExistingLogs(@TempDir File root) throws Exception {
		// Deleted first, so the conf/temp_license.xml entry found in the archive must have been
		// written by this run.
		new File(HOME, "conf/temp_license.xml").delete();
		new File(HOME, "logs").mkdirs();
		Files.writeString(new File(HOME, "logs/serverout0.txt").toPath(), "started");
		Map<String, String> entries = new HashMap<String, String>();
		String name = TestServer.field(TestServer.get("administrator", "/SupportAction.do?operation=createSupportFile"), "supportFile");
		// The file name comes from the supportFile field; the file sits in the folder of user 3,
		// the administrator.
		try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(new File(HOME, "support/3/" + name))))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Entry names are absolute canonical paths; cutting off the canonical home path
				// and its separator turns, say, HOME/logs/serverout0.txt into logs/serverout0.txt.
				entries.put(entry.getName().substring(HOME.getCanonicalPath().length() + 1), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertTrue(entries.keySet().containsAll(List.of("logs/serverout0.txt", "logs/threaddump0.txt", "logs/systemInfo.xml", "logs/upgradeDetails.html",
				"logs/ScheduleList.html", "logs/TableDataCount.html", "conf/temp_license.xml")), entries.keySet().toString());
		assertTrue(entries.get("logs/upgradeDetails.html").contains("<tr><td>1</td><td>9900</td><td>10000</td><td>patch-9900-10000</td>"));
		assertTrue(entries.get("logs/systemInfo.xml").contains("<db_name>PostgreSQL</db_name>"));
		assertTrue(entries.get("logs/TableDataCount.html").contains("<td>changestage</td><td>6</td>"));
		assertTrue(entries.get("logs/ScheduleList.html").contains("<td>2</td><td>2</td>"));
		// the shipped licence of the free edition, with the analytics property before the end of its component
		String copy = entries.get("conf/temp_license.xml");
		assertTrue(copy.contains("<Properties Name=\"UserType\" Value=\"F\"/>\n<Properties Name=\""), copy);
		// The copy must equal the shipped licence once a single line of the form <Properties
		// Name="..._Integ" Value="false"/> standing directly before </Component> is removed; the
		// lookahead keeps </Component> itself.
		assertEquals(Files.readString(new File(HOME, "lib/AdventNetLicense.xml").toPath()),
				copy.replaceFirst("<Properties Name=\"\\w+_Integ\" Value=\"false\"/>\n(?=</Component>)", ""));

		new File(root, "lib").mkdir();
		new File(root, "conf").mkdir();
		Files.writeString(new File(root, "lib/AdventNetLicense.xml").toPath(), "<License>\n<Details Edition=\"Free\" SecretKey=\"abc123\"/>\n</License>\n");
		// createlicenseFile takes the root with a trailing separator and reads
		// lib/AdventNetLicense.xml under it. It returns the path of the copy it writes, and the
		// copy's exact text is pinned here.
		assertEquals("<License>\n<Details Edition=\"Free\" Secret>\n</License>\n", Files.readString(new File(SupportZipUtil.createlicenseFile(root + File.separator)).toPath()));
	}

	@Test
	void uploadsFilesWithinFiftyMegabytesAndMailsSupportRequestWithThemAndFreshSupportFile() throws Exception {
		GreenMail mail = TestServer.mail();
		File folder = new File(HOME, "bin/Attachments/Support/3");
		FileUtils.deleteDirectory(folder);
		// The upload is stored in bin/Attachments/Support/3, the folder deleted just above.
		assertEquals("Uploaded Successfully",
				TestServer.field(TestServer.postFile("administrator", "/SupportAction.do", Map.of("operation", "upload"), "file", "notes.txt", "steps to reproduce"), "uploadStatus"));
		Map<String, String> form = new HashMap<String, String>(Map.of("operation", "sendMail", "fromAddress", "admin@example.com", "toAddress", "support@example.com",
				"ccAddress", "guest@example.com", "subject", "Reports fail", "description", "<p>See the files.</p>", "fileName", "../../notes.txt", "defaultFile", "true"));
		assertEquals("Sent Successfully", TestServer.field(TestServer.post("administrator", "/SupportAction.do", form), "mailStatus"));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("Reports fail", received[0].getSubject());
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		assertEquals("<p>See the files.</p>", parts.getBodyPart(0).getContent());
		assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
		assertEquals("steps to reproduce", parts.getBodyPart(1).getContent());
		// The parts come in this order: the body, then the uploaded file, then the support file,
		// whose name ends with build 10000, the buildNo the form shows.
		assertTrue(parts.getBodyPart(2).getFileName().endsWith("_sd_10000_logs.zip.gz"));

		// Without fileName, sendMail answers with the manual-mail message instead of Sent
		// Successfully.
		form.remove("fileName");
		assertEquals("Something went wrong please send mail manually and attach the support file by downloading sample file",
				TestServer.field(TestServer.post("administrator", "/SupportAction.do", form), "mailStatus"));

		// the folder holds 50 MB less 10 bytes: an upload of 11 is refused
		try (RandomAccessFile filler = new RandomAccessFile(new File(folder, "filler"), "rw")) {
			// (50 << 20) is 52428800; taking away 10 and the 18 bytes of the notes.txt already
			// uploaded gives 52428772. The folder then totals 52428790, and the 11 bytes of
			// "eleven byte" would pass the limit by one.
			filler.setLength((50L << 20) - 10 - "steps to reproduce".length());
		}
		try {
			assertEquals("The files to attach may not exceed 50 MB in all",
					TestServer.field(TestServer.postFile("administrator", "/SupportAction.do", Map.of("operation", "upload"), "file", "more.txt", "eleven byte"), "uploadStatus"));
			// A refused upload must leave no file behind.
			assertFalse(new File(folder, "more.txt").exists());
		} finally {
			FileUtils.deleteDirectory(folder);
		}
	}
}
