package com.calvodex.zrmeinteg.config;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Settings of the analytics integration (GlobalConfig category ANALYTICS_INTEGRATION): whether
 * it is on (STATUS) and whether it is the on-premise flavour (ON_PREMISE); off when not set.
 */
public interface ConfigurationInterface {

	static ConfigurationInterface getInstance() {
		return new ConfigurationInterface() {
		};
	}

	default boolean getZRIntegrationStatus() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("STATUS", "ANALYTICS_INTEGRATION"));
	}

	default boolean isZROP() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_PREMISE", "ANALYTICS_INTEGRATION"));
	}
}
