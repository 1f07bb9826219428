/*
 * Holds the rebranding settings, loaded once from the properties file when the single instance is
 * first created. Later getters read only that loaded copy, so edits to the file are not seen until
 * the instance is recreated.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Rebranding settings, read from conf/rebrand.properties under the server home when the file is
 * there: rebrand (true/false), allowedLanguages (comma separated locales), defaultLocale.
 */
public class RebrandUtil {

	private static RebrandUtil rebrandUtil = null;

	private final Properties settings = new Properties();

	/**
	 * When the file is absent the settings stay empty: isRebrand gives false and getValue gives
	 * null.
	 */
	private RebrandUtil() throws Exception {
		File file = new File(SDDataManager.getInstance().getRootDir(), "conf" + File.separator + "rebrand.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
	}

	/**
	 * Synchronized, so concurrent first calls load the file only once.
	 */
	public static synchronized RebrandUtil getInstance() throws Exception {
		if (rebrandUtil == null) {
			rebrandUtil = new RebrandUtil();
		}
		return rebrandUtil;
	}

	public boolean isRebrand() {
		// Only "true", in any case, counts as on; a missing key gives false.
		return Boolean.parseBoolean(settings.getProperty("rebrand"));
	}

	public String[] getAllowedLanguages() {
		// "en_US,fr_FR" gives two entries, spaces are kept, and a missing key gives one empty
		// entry.
		return settings.getProperty("allowedLanguages", "").split(",");
	}

	public String getValue(String key) {
		return settings.getProperty(key);
	}
}
