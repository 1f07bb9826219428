package com.adventnet.servicedesk.util;

/**
 * The MSP desk's helpers as an edition without MSP accounts has them.
 */
public class MSPDeskUtilStub {

	/**
	 * Enrols the users of the MSP accounts for e-mail verification: without MSP accounts there is
	 * no one to enrol.
	 */
	public void autoEnrollForEmailVerification() {
	}
}
