// Stand-in for the outside persistence framework: access to the persistence service.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.JdbcPersistence;

public class PersistenceUtil {
	private static final Persistence PERSISTENCE = new Persistence();

	public static Persistence getPurePersistenceLite() {
		return PERSISTENCE;
	}

	/** get, add, update and delete of JdbcPersistence. */
	public static class Persistence extends JdbcPersistence {
	}
}
