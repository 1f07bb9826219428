/*
 * Looks up v3 API entities by name in a fixed map. Its single entry, "entity_category", gives the
 * CategoryDefinition table with its CATEGORYID key and CATEGORYNAME name column, which callers use
 * to query a record.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;

/**
 * An entity of the v3 API: its table, key column and name column.
 */
public class Entity {

	private static final Map<String, Entity> ENTITIES = Map.of("entity_category", new Entity("CategoryDefinition", "CATEGORYID", "CATEGORYNAME"));

	private final String table, idColumn, nameColumn;

	private Entity(String table, String idColumn, String nameColumn) {
		this.table = table;
		this.idColumn = idColumn;
		this.nameColumn = nameColumn;
	}

	public static Entity getByName(String name) throws Exception {
		// An unknown name fails here with an exception instead of giving null.
		if (!ENTITIES.containsKey(name)) {
			throw new IllegalArgumentException("No entity " + name);
		}
		return ENTITIES.get(name);
	}

	public String getTable() {
		return table;
	}

	public String getIdColumn() {
		return idColumn;
	}

	public String getNameColumn() {
		return nameColumn;
	}
}
