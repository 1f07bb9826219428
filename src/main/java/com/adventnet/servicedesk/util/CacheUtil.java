package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.LRUMap;

/**
 * Application-wide caches in the cache repository; an entry given table names is dropped when
 * one of those tables is written.
 */
public class CacheUtil {

	private static final int LRU_COMMON_CACHE_MAX_SIZE = 1000;

	public static Object getFromCache(String key) {
		return CacheManager.getCacheRepository().getFromCache(key);
	}

	public static void addToCache(String key, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}

	public static Map getLRUCacheAsLinkedHashMap(String cacheName) {
		return (Map) getFromCache(cacheName);
	}

	/**
	 * Puts the value under the key in the named LRU cache shared by all helpdesks, creating the
	 * cache when it does not exist.
	 */
	public static synchronized void addToLRUCommonCache(String cacheName, Long key, Map value, List tableNames) {
		Map cache = getLRUCacheAsLinkedHashMap(cacheName);
		if (cache == null) {
			cache = Collections.synchronizedMap(new LRUMap(LRU_COMMON_CACHE_MAX_SIZE));
			addToCache(cacheName, cache, tableNames);
		}
		cache.put(key, value);
	}
}
