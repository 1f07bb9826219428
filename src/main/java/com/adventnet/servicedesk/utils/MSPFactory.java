package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;

/**
 * The service-provider (MSP) edition's helpers; this edition has only the ones without accounts.
 */
public class MSPFactory {

	private static final MSPDeskUtilStub DESK_UTIL = new MSPDeskUtilStub();
	private static final AccountUtilStub ACCOUNT_UTIL = new AccountUtilStub();

	public static MSPDeskUtilStub getMSPDeskUtil() {
		return DESK_UTIL;
	}

	public static AccountUtilStub getAccountUtil() {
		return ACCOUNT_UTIL;
	}
}
