package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class CommonUtil {

	/**
	 * The amount with the configured number of decimals (see ServiceDeskUtil.getNumberInDecimalFormat).
	 */
	public static String getDoubleAsStringBasedOnGlobalConfig(Double value) throws Exception {
		return ServiceDeskUtil.getInstance().getNumberInDecimalFormat(value);
	}
}
