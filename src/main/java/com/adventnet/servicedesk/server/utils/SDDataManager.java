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
	 * The product's name as users see it (GlobalConfig Product / PRODUCT_NAME).
	 */
	public String getProductName() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("PRODUCT_NAME", "Product");
	}
}
