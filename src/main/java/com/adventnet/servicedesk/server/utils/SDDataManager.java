package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;

/**
 * Facts of this server installation.
 */
public class SDDataManager {

	private static SDDataManager sdDataManager = null;

	public static synchronized SDDataManager getInstance() {
		if (sdDataManager == null) {
			sdDataManager = new SDDataManager();
		}
		return sdDataManager;
	}

	/**
	 * The server home, ending with a separator: the system property server.dir, else the parent of
	 * the working folder (the program runs from server/bin).
	 */
	public String getRootDir() throws Exception {
		return new File(System.getProperty("server.dir", "..")).getCanonicalPath() + File.separator;
	}

	/**
	 * Whether this is the online demo build (GlobalConfig Product / DEMO_BUILD "true"), whose
	 * settings may not be changed.
	 */
	public boolean isDemoBuild() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEMO_BUILD", "Product"));
	}

	/**
	 * The product's name (GlobalConfig Product / PRODUCT_NAME).
	 */
	public String getProductName() {
		return getProductSetting("PRODUCT_NAME");
	}

	/**
	 * The build number of this installation (GlobalConfig Product / BUILD_NUMBER).
	 */
	public String getBuildNumber() {
		return getProductSetting("BUILD_NUMBER");
	}

	/**
	 * The architecture the server runs on, e.g. "64 bit".
	 */
	public String getBuildArchitecture() {
		return System.getProperty("sun.arch.data.model") + " bit";
	}

	private static String getProductSetting(String parameter) {
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "Product");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the product setting " + parameter, e);
		}
	}
}
