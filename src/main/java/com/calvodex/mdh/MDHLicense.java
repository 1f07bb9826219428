/*
 * Passes the MSP-or-SCP check straight through to ServiceDeskUtil.
 */
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MDHLicense {

	public static boolean isMSPOrSCP() {
		return ServiceDeskUtil.isMSPOrSCP();
	}
}
