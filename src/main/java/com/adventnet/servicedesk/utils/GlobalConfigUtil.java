package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Arrays;

/**
 * Server-wide settings, from GlobalConfig rows (category, parameter, value).
 */
public class GlobalConfigUtil {

	private static GlobalConfigUtil globalConfigUtil = null;

	private static final String GLOBAL_CONFIG_DO = "GLOBAL_CONFIG_DO";

	public static synchronized GlobalConfigUtil getInstance() {
		if (globalConfigUtil == null) {
			globalConfigUtil = new GlobalConfigUtil();
		}
		return globalConfigUtil;
	}

	/**
	 * The value of the parameter in the category, null when it is not set.
	 */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0);
		criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0);
		return (String) getGlobalConfigDO().getValue("GlobalConfig", "PARAMVALUE", criteria);
	}

	/**
	 * Every GlobalConfig row, cached until the table is written.
	 */
	public DataObject getGlobalConfigDO() throws Exception {
		DataObject globalConfig = (DataObject) CacheUtil.getFromCache(GLOBAL_CONFIG_DO);
		if (globalConfig == null) {
			globalConfig = DataAccessUtil.getInstance().get("GlobalConfig", null);
			CacheUtil.addToCache(GLOBAL_CONFIG_DO, globalConfig, Arrays.asList("GlobalConfig"));
		}
		return globalConfig;
	}
}
