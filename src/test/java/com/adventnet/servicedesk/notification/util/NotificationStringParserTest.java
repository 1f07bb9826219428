/*
 * Checks NotificationStringParser, called directly in the test JVM, and the
 * /NotificationVariables.do page. Each test recreates the database and runs as user 4, the guest,
 * on helpdesk 1, so dates come out in the guest's dd/MM/yyyy HH:mm format and zone. Templates are
 * filled from DataObjects built with data and row, or from user maps, and GreenMail catches the
 * mails. Some tests add GlobalConfig rows through ResourcesUtil and delete them at the end.
 */
package com.adventnet.servicedesk.notification.util;

import static com.calvodex.servicedesk.Fixtures.row;
import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestServer;
import com.icegreen.greenmail.util.GreenMail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotificationStringParserTest {

	private static final long NEW_YEAR = 1735689600000L; // 2025-01-01 00:00 UTC: 05:30 in guest's time zone
	private NotificationStringParser parser;

	@BeforeEach
	void signInGuest() throws Exception {
		// A fresh database for each test, because the mail tests write Notification and
		// UserResetToken rows and the filter tests change GlobalConfig.
		TestServer.recreateDatabase();
		MDHThreadLocal.setHelpdesk(1L);
		// Runs as user 4, the guest, whose stored profile gives the dd/MM/yyyy and HH:mm formats
		// and the +05:30 zone that the expected strings use.
		AuthUtil.setUserCredential(new Credential(4L, 2L, new ArrayList()));
		parser = NotificationStringParser.getInstance();
	}

	@AfterEach
	void signOut() {
		// Both are per-thread settings; clearing them keeps the next test from running as the
		// guest on helpdesk 1 by accident.
		AuthUtil.setUserCredential(null);
		MDHThreadLocal.clear();
	}

	@Test
	void requestTemplateIsFilledFromTheRowsInTheUsersFormats() throws Exception {
		DataObject request = data(row("WorkOrder", "WORKORDERID", 42L, "TITLE", "Printer jam", "CREATEDTIME", NEW_YEAR), row("AaaUser", "FIRST_NAME", "Guest"),
				row("WorkOrder_Fields", "UDF_CHAR1", "Open tray\nPull paper", "UDF_DOUBLE1", 2.5), row("SDOrganization", "ORG_ID", 10L, "NAME", "Head Office"));
		// Each variable is filled from its row. $siteCity is not in the rows, so it is looked up
		// for ORG_ID 10. The newline becomes <br>, the double 2.5 prints as 2.50, and the unknown
		// $Unknown stays as written.
		assertEquals("Guest: 42 Printer jam, 01/01/2025 05:30 at Head Office, Springfield. Open tray<br>Pull paper (2.50) http://localhost:8080/WorkOrder.do?woID=42 $Unknown",
				parser.getNotificationString(request, "$RequesterName: $RequestId $Title, $CreatedDate at $Site, $siteCity. $UDF_CHAR1 ($UDF_DOUBLE1) $RequestLink $Unknown"));
		// A null template gives an empty string, not null.
		assertEquals("", parser.getNotificationString(request, null));
		// $AutoSuggest fills to nothing for this type, leaving the space before it.
		assertEquals("Request 42 received. ", parser.getNotificationString(request, "Request $RequestId received. $AutoSuggest", false, null, "RequesterAck"));
		// An empty JSONObject of changes fills $UpdatedProperties with nothing, hence the two
		// spaces.
		assertEquals("Changed:  on 42", parser.getNotificationString(request, "Changed: $UpdatedProperties on $RequestId", false, null, "RequesterAck", new JSONObject()));
	}

	@Test
	void contractAndPurchaseOrderValuesAreEncodedAndTheResultCleaned() throws Exception {
		DataObject contract = data(row("MaintenanceContract", "CONTRACTNAME", "Printers <A&B>", "TODATE", NEW_YEAR), row("SDOrganization", "NAME", "Acme"));
		// Values are HTML-encoded before they go in, and then the whole result is cleaned: the
		// onclick attribute and the script element go, while the bold tag stays.
		assertEquals("Printers &lt;A&amp;B&gt; with Acme till 01/01/2025 <b>!</b>",
				parser.getPO_ContractNotificationString(contract, "$ContractName with $VendorName till $ActiveTill <b onclick='x()'>!</b><script>alert(1)</script>", "Contract"));
		DataObject order = data(row("PurchaseOrder", "POCUSTOMID", "PO-7", "DATEORDERED", NEW_YEAR, "DATEREQUIRED", NEW_YEAR + 7 * 86400000L), row("AaaUser", "FIRST_NAME", "Bob & Co"));
		// $Other is not a purchase-order variable, so it stays as written. DATEREQUIRED is
		// NEW_YEAR plus 7 × 86400000 ms, which is 8 January at 05:30 local time, shown as a date
		// only: 08/01/2025.
		assertEquals("PO-7 for Bob &amp; Co $Other, ordered 01/01/2025, needed 08/01/2025",
				parser.getPO_ContractNotificationString(order, "$PO# for $Owner $Other, ordered $CreatedDate, needed $RequiredBy", "PurchaseOrder"));
	}

	@Test
	void templateEditorOffersTheVariablesOfAType() throws Exception {
		Set<String> login = variables("RequesterLogin_E-Mail");
		// The login mail offers nine variables; the forSubject flag offers the same set without
		// $ServerAliasURL.
		assertEquals(9, login.size());
		assertTrue(login.containsAll(Set.of("$ServerAliasURL=Server URL", "$LoginName=Login Name", "$PasswordResetLink=Password Reset Link")), login.toString());
		login.remove("$ServerAliasURL=Server URL");
		assertEquals(login, variables("RequesterLogin_E-Mail&forSubject=true"));
		// $UDF_CHAR1 is offered under its label, Contract owner, rather than under its column
		// name.
		assertEquals(Set.of("$ContractName=Contract Name", "$ActiveTill=Active Till", "$UDF_CHAR1=Contract owner"), variables("Contract_Notification"));
		assertEquals(Set.of("$ServerAliasURL=Server URL", "$RequestId=Request ID", "$Title=Subject"), variables("RequesterAck"));
		assertEquals(Set.of("$RequestId=Request ID", "$Title=Subject"), variables("RequesterAck&forSubject=true"));
	}

	@Test
	void configuredTemplatesAndMailSwitchesAreRead() throws Exception {
		assertEquals("Your login to $ProductName", parser.getSubjectConfiguration("RequesterLogin_E-Mail"));
		assertEquals("The contract $ContractName with $VendorName is active till $ActiveTill.", parser.getContentConfiguration(2L));
		// A switch with no config row reads as false, just like a disabled one.
		assertTrue(parser.isNotificationEnabled("NotifyRequesterOnLogin"));
		assertFalse(parser.isNotificationEnabled("NotifyRequesterOnRejection"));
		assertFalse(parser.isNotificationEnabled("NoSuchSwitch"));
	}

	@Test
	void loginDetailsAreMailedAndLoggedUnlessFilteredOrWithoutAddress() throws Exception {
		GreenMail mail = TestServer.mail();
		HashMap<String, Object> user = new HashMap<>(Map.of("userID", 4L, "fullName", "Guest", "userName", "guest", "email", "guest@example.com", "userPwd", "s3cret"));
		// With a null second argument the user map's fields fill the mail, and $PasswordResetLink
		// is left as written in the body.
		assertTrue(parser.mailRequesterOnLoginInfo(user, null));
		MimeMessage sent = mail.getReceivedMessages()[0];
		assertEquals("Your login to Help desk", sent.getSubject());
		assertEquals("Dear Guest, your login name is guest. Set your password at $PasswordResetLink and sign in at http://localhost:8080", sent.getContent());
		// Each sent mail is logged in Notification under its Message-ID, together with the address
		// it went to.
		assertEquals("guest@example.com", DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"), sent.getMessageID(), 0))
				.getFirstValue("Notification", "TOADDRESS"));

		user.put("email", " ");
		// A blank address counts as none: nothing is sent and the call returns false.
		assertFalse(parser.mailRequesterOnLoginInfo(user, null));
		// Filter on login names; *.noreply matches Robot.NoReply despite the different case, so
		// the third call sends nothing.
		Row filter = row("GlobalConfig", "CATEGORY", "NotifyFilter", "PARAMETER", "AaaLogin.NAME", "PARAMVALUE", "*.noreply");
		ResourcesUtil.getInstance().add(data(filter));
		user.putAll(Map.of("email", "robot@example.com", "userName", "Robot.NoReply"));
		assertFalse(parser.mailRequesterOnLoginInfo(user, null));
		// Only the first mail was sent.
		assertEquals(1, mail.getReceivedMessages().length);
		ResourcesUtil.getInstance().delete(filter);
	}

	@Test
	void importedUserGetsThePasswordLinkThroughTheTaskEngine() throws Exception {
		GreenMail mail = TestServer.mail();
		HashMap<String, Object> user = new HashMap<>(Map.of("userID", 4L, "fullName", "Guest", "userName", "guest", "email", "guest@example.com"));
		// This form of the call stores a reset token for user 4 and sends the mail through the
		// task engine. The test therefore waits up to 5000 ms for it and expects its link to carry
		// the token's UUID.
		assertTrue(parser.mailRequesterOnLoginInfo(new JSONObject(), user));
		Object uuid = DataAccessUtil.getInstance().get("UserResetToken", new Criteria(Column.getColumn("UserResetToken", "USERID"), 4L, 0)).getFirstValue("UserResetToken", "UUID");
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Dear Guest, your login name is guest. Set your password at http://localhost:8080/ResetPassword.do?uuid=" + uuid + " and sign in at http://localhost:8080",
				mail.getReceivedMessages()[0].getContent());
		user.remove("email");
		// Without an email entry nothing is sent.
		assertFalse(parser.mailRequesterOnLoginInfo(new JSONObject(), user));
	}

	@Test
	void rejectionIsFilledFromTheUserInfoWhenItHasAnAddress() throws Exception {
		String template = "Dear $RequesterName ($FirstName $LastName): '$Title' was rejected, see $ServerAliasURL $Other";
		HashMap<String, String> info = new HashMap<>(Map.of("email", "jdoe@example.com", "username", "jdoe", "subject", "Broken mouse", "first_name", "John", "last_name", "Doe"));
		// $RequesterName takes the username entry and $ServerAliasURL the server URL; $Other stays
		// as written.
		assertEquals("Dear jdoe (John Doe): 'Broken mouse' was rejected, see http://localhost:8080 $Other", parser.getRejectNotificationString(template, info));
		info.remove("email");
		// With no email entry the template comes back untouched.
		assertEquals(template, parser.getRejectNotificationString(template, info));
	}

	@Test
	void techniciansAreNotAskedToApproveRequestersWithoutAnMspOrScpLicence() throws Exception {
		Row enabled = row("GlobalConfig", "CATEGORY", "Requester", "PARAMETER", "UNAPPROVED_REQUESTER", "PARAMVALUE", "true");
		ResourcesUtil.getInstance().add(data(enabled));
		// Even with unapproved-requester approval switched on, no mail goes to technicians under
		// the fixture's licence, and the call returns false.
		assertFalse(parser.mailTechsToApproveRequester(new JSONObject(Map.of("notification_type", "Approval_Tech_Notification", "requester_name", "Jane", "requester_email", "jane@example.com"))));
		ResourcesUtil.getInstance().delete(enabled);
	}

	private static Set<String> variables(String typeAndFlag) throws Exception {
		String list = field(get("administrator", "/NotificationVariables.do?type=" + typeAndFlag), "variables");
		// The page shows a list like [a, b]; the brackets are cut off and the text is split on
		// comma-space, so entries must not contain ", ".
		return new HashSet<>(Arrays.asList(list.substring(1, list.length() - 1).split(", ")));
	}

	/**
	 * Collects the given rows into one DataObject, the input form the parser methods take.
	 */
	private static DataObject data(Row... rows) {
		DataObject data = new DataObject();
		for (Row row : rows) {
			data.addRow(row);
		}
		return data;
	}
}
