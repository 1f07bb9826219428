// Stand-in for the two-factor authentication framework's handler: whether two-factor sign-in is on with a mode to use, kept in memory (the framework's own store is not here).
package com.calvodex.ads.fw.authentication.twofactor;

public class ADSTwoFactorHandler {
	private static volatile boolean twoFactorConfigStatus;

	public static boolean isTwoFactorModeEnabled() {
		return twoFactorConfigStatus;
	}

	public static void setTwoFactorConfigStatus(boolean status) {
		twoFactorConfigStatus = status;
	}
}
