/*
 * Runs the parser's calls as a standalone program against DataObjects built in memory by data and
 * row. Thread settings come first, then calls that fill and look up text, then the mail calls. The
 * SMTP rows in the cached global settings are replaced to point at an embedded server, so the
 * login mails go there. Its received messages are printed before it is stopped.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

/**
 * What the senders of notifications do with NotificationStringParser (run as the README says), for
 * the requester guest: fill in a request, a contract and a rejection, read the configured templates
 * and mail switches, ask for the requester approval mail, mail the login details and queue the
 * password link, and print what the local mail server (started here) received.
 */
public class NotificationExample {

	public static void main(String[] args) throws Exception {
		// Set on this thread before any parser call. The credential's first value is the same user
		// id 4 that the guest map uses below.
		MDHThreadLocal.setHelpdesk(1L);
		AuthUtil.setUserCredential(new Credential(4L, 2L, new ArrayList()));
		NotificationStringParser parser = NotificationStringParser.getInstance();
		// The request data holds one row each of WorkOrder, AaaUser and SDOrganization. $siteCity
		// maps to an AaaPostalAddress column, and no AaaPostalAddress row is added.
		DataObject request = data(row("WorkOrder", "WORKORDERID", 42L, "TITLE", "Printer jam", "CREATEDTIME", System.currentTimeMillis()),
				row("AaaUser", "FIRST_NAME", "Guest"), row("SDOrganization", "ORG_ID", 10L, "NAME", "Head Office"));
		System.out.println("Request: " + parser.getNotificationString(request, parser.getContentConfiguration("RequesterAck") + " ($CreatedDate, $Site, $siteCity)"));
		// The contract name contains < and &, so the output shows how such characters end up in
		// the filled text.
		DataObject contract = data(row("MaintenanceContract", "CONTRACTNAME", "Printers <A&B>", "TODATE", System.currentTimeMillis()), row("SDOrganization", "NAME", "Acme"));
		System.out.println("Contract: " + parser.getPO_ContractNotificationString(contract, parser.getContentConfiguration("Contract_Notification"), "Contract"));
		// Map.of gives an immutable map, so it is copied into a HashMap for the parser's HashMap
		// parameter. Map.of also throws on a null value or a duplicate key.
		HashMap rejected = new HashMap(Map.of("email", "jdoe@example.com", "username", "jdoe", "subject", "Broken mouse", "first_name", "John", "last_name", "Doe"));
		System.out.println("Rejection: " + parser.getRejectNotificationString("Dear $FirstName $LastName, '$Title' was not accepted. See $ServerAliasURL", rejected));
		// The second lookup passes a template id (a Long) rather than a type name.
		System.out.println("Login mail subject: " + parser.getSubjectConfiguration("RequesterLogin_E-Mail") + "; content of template 2: " + parser.getContentConfiguration(2L));
		System.out.println("Switches NotifyRequesterOnLogin, NotifyRequesterOnRejection, NoSuchSwitch: " + parser.isNotificationEnabled("NotifyRequesterOnLogin") + ", "
				+ parser.isNotificationEnabled("NotifyRequesterOnRejection") + ", " + parser.isNotificationEnabled("NoSuchSwitch"));
		System.out.println("Technicians asked to approve a requester: " + parser.mailTechsToApproveRequester(new JSONObject(Map.of("notification_type", "Approval_Tech_Notification",
				"requester_name", "Jane", "requester_email", "jane@example.com"))));

		// Port 0 lets the embedded server bind any free port, and the port actually bound is read
		// back below for the settings.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// this run's SMTP settings, in the settings cache only: the database keeps its own
		DataObject settings = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		// The existing SMTP rows are removed from the cached settings first, so the SERVER and
		// PORT rows added next are the only SMTP rows left there.
		settings.deleteRows("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTP", 0));
		settings.addRow(row("GlobalConfig", "CATEGORY", "SMTP", "PARAMETER", "SERVER", "PARAMVALUE", "127.0.0.1"));
		settings.addRow(row("GlobalConfig", "CATEGORY", "SMTP", "PARAMETER", "PORT", "PARAMVALUE", String.valueOf(mail.getSmtp().getPort())));
		// Gives the guest's id, names, address and password for the login-details mail. The same
		// map is reused as the second argument when the password link is queued.
		HashMap guest = new HashMap(Map.of("userID", 4L, "fullName", "Guest", "userName", "guest", "email", "guest@example.com", "userPwd", "s3cret"));
		System.out.println("Login details mailed: " + parser.mailRequesterOnLoginInfo(guest, null));
		// The first call passes the map and null; this one passes a JSONObject with the map, the
		// form the password reset task takes its data from.
		System.out.println("Password link queued: " + parser.mailRequesterOnLoginInfo(new JSONObject(), guest));
		// Waits up to 10 seconds for two messages. The result is not checked, so whatever has
		// arrived by then is printed.
		mail.waitForIncomingEmail(10000, 2);
		for (MimeMessage message : mail.getReceivedMessages()) {
			// Only the first recipient of each message is shown.
			System.out.println("Received for " + message.getAllRecipients()[0] + ": " + message.getSubject() + "\n  " + message.getContent());
		}
		mail.stop();
	}

	/**
	 * Builds a row from alternating column names and values. For example, row("T", "A", 1L) sets
	 * column A to 1. An odd count reads past the array and throws ArrayIndexOutOfBoundsException.
	 */
	private static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	/**
	 * Collects the given rows, in order, into one new DataObject.
	 */
	private static DataObject data(Row... rows) {
		DataObject data = new DataObject();
		for (Row row : rows) {
			data.addRow(row);
		}
		return data;
	}
}
