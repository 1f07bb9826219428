package com.calvodex.mdh;

import com.adventnet.persistence.cache.CacheRepositoryImpl;

import java.util.List;

/**
 * The application's cache repository (named in persistence.properties): adds entries kept per
 * helpdesk.
 */
public class SDPCacheRepositoryImpl extends CacheRepositoryImpl {

	public Object getFromCacheForPortalTechnicians(String key, List tableNames, boolean isCommonData, Long helpdeskId) {
		return getFromCache(key + "_" + helpdeskId, tableNames, isCommonData);
	}

	public void addToCacheForPortalTechnicians(String key, CustomList value, List tableNames, Long helpdeskId) {
		addToCache(key + "_" + helpdeskId, value, tableNames);
	}
}
