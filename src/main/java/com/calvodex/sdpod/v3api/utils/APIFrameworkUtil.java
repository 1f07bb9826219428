/*
 * Reads a record's name from the entity's table by its id column and wraps it with the id as a
 * small reference object.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Entities of the v3 API.
 */
public class APIFrameworkUtil {

	/**
	 * The id and name of the entity's record.
	 */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		Object name = DBUtilities.getInstance().getResultObject(entity.getTable(), new Criteria(Column.getColumn(entity.getTable(), entity.getIdColumn()), id, 0), entity.getNameColumn());
		// A missing record, or one whose name column is null, raises an error instead of giving a
		// reference without a name. For example, id 7 named "Hardware" gives
		// {"id":7,"name":"Hardware"}.
		if (name == null) {
			throw new IllegalArgumentException("No record " + id + " of " + entity.getTable());
		}
		return new JSONObject().put("id", id).put("name", name);
	}
}
