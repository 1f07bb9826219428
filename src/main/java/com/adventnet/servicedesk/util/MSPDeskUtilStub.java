package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.notification.util.NotificationFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The service-provider (MSP) edition's notification settings as an edition without accounts has
 * them: one set of templates and variables for the whole installation.
 */
public class MSPDeskUtilStub {

	public String getNotificationContent(String notifType, Column column, Long accountId) throws Exception {
		return NotificationFactory.getInstance().getNotificationConfigEntry(notifType, column.getColumnName());
	}

	public String getOptionName(String option) {
		return option;
	}

	public List mspVariablesSupportedNotifType() {
		return Collections.emptyList();
	}

	public HashMap addMSPVariables(HashMap map, ResourceBundle bundle) {
		return map;
	}

	/**
	 * Enrols the users of the MSP accounts for e-mail verification: without MSP accounts there is
	 * no one to enrol.
	 */
	public void autoEnrollForEmailVerification() {
	}
}
