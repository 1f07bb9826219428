/*
 * Keeps named LRU caches as synchronized maps in the cache repository, plus per-name
 * hit/miss/dropped counters. Keys join the id and the thread's helpdesk, so id 42 in helpdesk 1 is
 * "42_1" and stays apart from "42_2".
 */
package com.calvodex.common.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.LRUMap;

/**
 * Least-recently-used caches kept in the cache repository under their name, with their entries
 * keyed id + "_" + helpdesk.
 */
public class CommonCacheUtil {

	/**
	 * Past 1000 entries, LRUMap evicts the least recently used one.
	 */
	private static final int LRU_CACHE_MAX_SIZE_FOR_USER = 1000;

	public static Map<String, LruCacheStatistics> lruCacheStatistics = new ConcurrentHashMap<String, LruCacheStatistics>();

	public static class LruCacheStatistics {
		public AtomicLong hit = new AtomicLong();
		public AtomicLong miss = new AtomicLong();
		public AtomicLong dropped = new AtomicLong();
	}

	public static LruCacheStatistics initializeCacheStatisticsForUser(String cacheName) {
		// putIfAbsent followed by get hands every caller of one name the same counters, even when
		// calls race.
		lruCacheStatistics.putIfAbsent(cacheName, new LruCacheStatistics());
		return lruCacheStatistics.get(cacheName);
	}

	public static int getLRUCacheMaxSizeForUser() {
		return LRU_CACHE_MAX_SIZE_FOR_USER;
	}

	/**
	 * Number of entries of the cache, null while it does not exist.
	 */
	public static Integer getLRUCacheSize(String cacheName) {
		Map cache = (Map) CacheManager.getCacheRepository().getFromCache(cacheName);
		return cache == null ? null : cache.size();
	}

	/**
	 * synchronized so two first calls can't each create and register a cache under the same name.
	 * tableNames is only used when the cache is created; later calls ignore it.
	 */
	public static synchronized void addToLRUCache(String cacheName, Long id, Object value, List tableNames) {
		Map cache = (Map) CacheManager.getCacheRepository().getFromCache(cacheName);
		if (cache == null) {
			cache = Collections.synchronizedMap(new LRUMap(LRU_CACHE_MAX_SIZE_FOR_USER));
			CacheManager.getCacheRepository().addToCache(cacheName, cache, tableNames);
		}
		cache.put(id + "_" + MDHThreadLocal.getHelpdesk(), value);
	}

	public static Object getFromLRUCache(String cacheName, Long id) {
		Map cache = (Map) CacheManager.getCacheRepository().getFromCache(cacheName);
		return cache == null ? null : cache.get(id + "_" + MDHThreadLocal.getHelpdesk());
	}
}
