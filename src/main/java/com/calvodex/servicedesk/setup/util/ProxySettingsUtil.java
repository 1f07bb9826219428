package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/**
 * The stored proxy settings: GlobalConfig category PROXY, parameters HOST, PORT, USERNAME, PASSWORD.
 */
public class ProxySettingsUtil {

	private static final ProxySettingsUtil INSTANCE = new ProxySettingsUtil();

	public static ProxySettingsUtil getInstance() {
		return INSTANCE;
	}

	public ProxySettingsForm getProxyDetails() throws Exception {
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		return new ProxySettingsForm(config.getGlobalConfigValue("HOST", "PROXY"), config.getGlobalConfigValue("PORT", "PROXY"),
				config.getGlobalConfigValue("USERNAME", "PROXY"), config.getGlobalConfigValue("PASSWORD", "PROXY"));
	}
}
