// Stand-in for the outside licence reader. It has no licence to offer and reads no key: it answers for the free edition.
package com.adventnet.tools.prevalent;

public class Wield {
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance() {
		return INSTANCE;
	}

	/** "F": the free edition (a registered or trial edition needs a licence). */
	public String getUserType() {
		return "F";
	}

	public String getLicenseTypeString() {
		return "Free";
	}
}
