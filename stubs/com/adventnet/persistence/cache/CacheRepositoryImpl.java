// Stand-in for the outside persistence framework: a thread-safe cache whose entries are dropped when a table they were registered with, or whose rows a cached DataObject holds, changes.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepositoryImpl implements CacheManager.CacheRepository {
	private final Map<String, Object> values = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> tables = new ConcurrentHashMap<>();

	public CacheRepositoryImpl() {
	}

	@Override
	public synchronized void addToCache(String key, Object value, List tableNames) {
		List<Object> all = new ArrayList<>();
		if (tableNames != null) {
			all.addAll(tableNames);
		}
		if (value instanceof DataObject) {
			all.addAll(((DataObject) value).getTableNames());
		}
		Set<String> names = new HashSet<>();
		for (Object t : all) {
			names.add(t.toString().toLowerCase(Locale.ROOT));
		}
		if (value == null) {
			removeCachedData(key);
		} else {
			values.put(key, value);
			tables.put(key, names);
		}
	}

	@Override
	public Object getFromCache(String key) {
		return values.get(key);
	}

	@Override
	public Object getFromCache(String key, List tableNames, boolean check) {
		return values.get(key);
	}

	@Override
	public synchronized void removeCachedData(String key) {
		values.remove(key);
		tables.remove(key);
	}

	@Override
	public synchronized void tableChanged(String tableName) {
		String t = tableName.toLowerCase(Locale.ROOT);
		tables.entrySet().removeIf(e -> {
			boolean hit = e.getValue().contains(t);
			if (hit) {
				values.remove(e.getKey());
			}
			return hit;
		});
	}
}
