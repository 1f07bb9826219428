package com.calvodex.mdh;

import com.adventnet.persistence.cache.CacheRepositoryImpl;

import java.util.List;

/**
 * The application's cache repository (named in persistence.properties): adds entries kept per
 * helpdesk and entries shared by all helpdesks.
 */
public class SDPCacheRepositoryImpl extends CacheRepositoryImpl {

	public Object getFromCacheForPortalTechnicians(String key, List tableNames, boolean isCommonData, Long helpdeskId) {
		return getFromCache(key + "_" + helpdeskId, tableNames, isCommonData);
	}

	public void addToCacheForPortalTechnicians(String key, CustomList value, List tableNames, Long helpdeskId) {
		addToCache(key + "_" + helpdeskId, value, tableNames);
	}

	/**
	 * An entry shared by all helpdesks.
	 */
	public Object getFromCommonCache(String key, List tableNames, boolean isCommonData) {
		return getFromCache(key, tableNames, isCommonData);
	}

	public void addToCommonCache(String key, Object value, List tableNames) {
		addToCache(key, value, tableNames);
	}
}
