// Stand-in for the outside persistence framework: the shared cache repository, whose entries are dropped when their tables are written.
package com.adventnet.persistence.cache;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {
	private static final Logger LOG = Logger.getLogger(CacheManager.class.getName());
	private static CacheRepository repository;

	/** The repository named by cache.repository in persistence.properties, else a CacheRepositoryImpl. */
	public static synchronized CacheRepository getCacheRepository() {
		if (repository == null) {
			try (InputStream in = CacheManager.class.getClassLoader().getResourceAsStream("persistence.properties")) {
				Properties p = new Properties();
				if (in != null) {
					p.load(in);
				}
				String name = p.getProperty("cache.repository");
				repository = name == null ? null : (CacheRepository) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Cannot create the configured cache repository", e);
			}
			if (repository == null) {
				repository = new CacheRepositoryImpl();
			}
		}
		return repository;
	}

	/** Drops the cached entries registered with the table. */
	public static void tableChanged(String tableName) {
		getCacheRepository().tableChanged(tableName);
	}

	public interface CacheRepository {
		void addToCache(String key, Object value, List tableNames);

		Object getFromCache(String key);

		Object getFromCache(String key, List tableNames, boolean check);

		void removeCachedData(String key);

		void tableChanged(String tableName);
	}
}
