/*
 * Reads the four proxy values from GlobalConfig category PROXY on every call and returns them as a
 * ProxySettingsForm. Nothing is cached, so a changed setting shows up on the next call.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/**
 * The stored proxy settings: GlobalConfig category PROXY, parameters HOST, PORT, USERNAME, PASSWORD.
 */
public class ProxySettingsUtil {

	/**
	 * The single instance, created by the first call of getInstance.
	 */
	private static ProxySettingsUtil proxySettingsUtil = null;

	public static ProxySettingsUtil getInstance() {
		if (proxySettingsUtil == null) {
			proxySettingsUtil = new ProxySettingsUtil();
		}
		return proxySettingsUtil;
	}

	/**
	 * Each value comes straight from getGlobalConfigValue with its parameter name and the category
	 * PROXY.
	 */
	public ProxySettingsForm getProxyDetails() throws Exception {
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		return new ProxySettingsForm(config.getGlobalConfigValue("HOST", "PROXY"), config.getGlobalConfigValue("PORT", "PROXY"),
				config.getGlobalConfigValue("USERNAME", "PROXY"), config.getGlobalConfigValue("PASSWORD", "PROXY"));
	}
}
