package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;

/**
 * The edition's helpers; an edition without MSP accounts has the plain MSPDeskUtilStub.
 */
public class MSPFactory {

	private static final MSPDeskUtilStub MSP_DESK_UTIL = new MSPDeskUtilStub();

	public static MSPDeskUtilStub getMSPDeskUtil() {
		return MSP_DESK_UTIL;
	}
}
