/*
 * Serves a few API reads straight from the database and records file transfers in FileIOAuditLog.
 * invokeGetAPI and invokeListAPICall take the module from the entity name or the URL. getPrefix
 * turns it into table names, and getStages loads the module's stages by id so records can embed
 * them. getReference resolves status names, and getCriteria and getColumn map search and sort
 * fields to columns. getResult wraps the JSON records, with optional list info, into an APIResult.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the API: the client's address, the log of files read or written (FileIOAuditLog), and
 * calls of the API made from the server itself, over the database. For a module M (e.g.
 * "change") with the tables MStage, MStatus and MStatusComments (prefix capitalised), and the
 * approval levels in ApprovalLevel. Fields map to columns by name ("stage.id" is STAGEID). The
 * callers' flags and null arguments are not used here.
 */
public class SDPAPIUtil {

	public static String getClientIP(HttpServletRequest request) {
		// The address the servlet container reports for the connection.
		return request.getRemoteAddr();
	}

	/**
	 * Both criteria ANDed; either may be null.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		// With A and null the result is A, with null and B it is B, with both it is A and B.
		return first == null ? second : second == null ? first : first.and(second);
	}

	/**
	 * Logs a file taken in (isImport) or given out through the URL: what it is, the entity and
	 * column it belongs to, by whom, in which module, from which address.
	 */
	public static void logFileIO(String url, String description, Long entityId, String columnRef, Long userId, String module, String clientIP, boolean isImport) throws Exception {
		// One row per call, added in its own DataObject, stamped with the current time in
		// milliseconds.
		Row row = new Row("FileIOAuditLog");
		row.set("URL", url);
		row.set("DESCRIPTION", description);
		row.set("ENTITY_ID", entityId);
		row.set("COLUMN_REF", columnRef);
		row.set("USER_ID", userId);
		row.set("MODULE", module);
		row.set("CLIENT_IP", clientIP);
		row.set("IS_IMPORT", isImport);
		row.set("LOGGED_TIME", System.currentTimeMillis());
		DataObject log = new DataObject();
		log.addRow(row);
		ResourcesUtil.getInstance().add(log);
	}

	/**
	 * "M_stage" at "M_stages/": every stage of the module, by stage_index.
	 */
	public static APIResult invokeGetAPI(String entityName, Object input, String url, Long userId, boolean flag1, boolean flag2, boolean flag3, Object unused) throws Exception {
		// "change_stage" gives module "change", table ChangeStage and response name
		// "change_stages". A name without "_stage" makes lastIndexOf -1 and substring throw.
		return getResult(entityName + "s", new ArrayList<JSONObject>(getStages(entityName.substring(0, entityName.lastIndexOf("_stage"))).values()), null);
	}

	/**
	 * "/Ms/<id>/status_comments" or "/Ms/<id>/approval_levels": the record's comments or levels,
	 * with listInfo's sort_field, sort_order, start_index (from 1), row_count (10) and
	 * search_criteria (condition "=", children joined by AND or OR); list_info tells has_more_rows.
	 */
	public static APIResult invokeListAPICall(String entityName, JSONObject listInfo, String url, Long userId, boolean flag1, boolean flag2) throws Exception {
		// "/changes/12/status_comments" splits into "", "changes", "12", "status_comments": module
		// "change" (last letter dropped) and id 12.
		String[] path = url.split("/");
		String module = path[1].substring(0, path[1].length() - 1);
		Long moduleId = Long.valueOf(path[2]);
		boolean levels = "approval_levels".equals(path[3]);
		String table = levels ? "ApprovalLevel" : getPrefix(module) + "StatusComments";
		// Levels are filtered on MODULE and MODULEID; comments are filtered on a column named
		// after the module, e.g. CHANGEID.
		Criteria criteria = levels ? new Criteria(Column.getColumn(table, "MODULE"), module, 0).and(Column.getColumn(table, "MODULEID"), moduleId, 0)
				: new Criteria(Column.getColumn(table, module.toUpperCase(Locale.ROOT) + "ID"), moduleId, 0);
		JSONObject search = listInfo.optJSONObject("search_criteria");
		if (search != null) {
			Criteria searchCriteria = getCriteria(table, search);
			JSONArray children = search.optJSONArray("children");
			for (int i = 0; children != null && i < children.length(); i++) {
				JSONObject child = children.getJSONObject(i);
				// Children fold left to right onto the running criteria: A, then OR B, then AND C
				// gives (A or B) and C. Any operator other than OR means AND.
				searchCriteria = "OR".equalsIgnoreCase(child.optString("logical_operator")) ? searchCriteria.or(getCriteria(table, child)) : searchCriteria.and(getCriteria(table, child));
			}
			// The search only narrows the record filter, never replaces it.
			criteria = criteria.and(searchCriteria);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		// sort_field "stage.id" sorts on STAGEID; the order is ascending unless sort_order is
		// "desc".
		query.addSortColumn(new SortColumn(getColumn(table, listInfo.optString("sort_field", "id")), !"desc".equalsIgnoreCase(listInfo.optString("sort_order"))));
		int start = listInfo.optInt("start_index", 1), count = listInfo.optInt("row_count", 10);
		// One row more than asked is fetched to learn whether more exist: row_count 10 asks for 11
		// rows.
		query.setRange(new Range(start, count + 1));
		// Stages are loaded once per call, so each record's stage is a map lookup; an unknown
		// STAGEID gives null, and org.json's put leaves the stage key out.
		Map<Long, JSONObject> stages = getStages(module);
		List<JSONObject> records = new ArrayList<JSONObject>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows(table);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject record = new JSONObject().put("id", row.get("ID")).put("stage", stages.get(row.get("STAGEID")));
			if (levels) {
				record.put("name", row.get("NAME")).put("deleted", row.get("DELETED")).put("status", getReference("ApprovalStatus", row.get("STATUSID")));
			} else {
				// commented_on's value is the millisecond number as text; a null time gives
				// "null".
				Long commentedBy = row.getLong("COMMENTEDBY"), commentedOn = row.getLong("COMMENTEDON");
				record.put("comment", row.get("COMMENTS")).put("status", getReference(getPrefix(module) + "Status", row.get("STATUSID")))
						.put("commented_by", new JSONObject().put("id", commentedBy).put("name", ServiceDeskUtil.getInstance().getUserName(commentedBy)))
						.put("commented_on", new JSONObject().put("value", String.valueOf(commentedOn)).put("display_value", ServiceDeskUtil.getTimeAsString(commentedOn, "")));
			}
			records.add(record);
		}
		// If 11 rows came back for 10 asked, has_more_rows is true and only the first 10 are
		// returned.
		boolean more = records.size() > count;
		return getResult(path[3], more ? records.subList(0, count) : records, new JSONObject().put("start_index", start).put("row_count", count).put("has_more_rows", more));
	}

	/**
	 * listInfo is null for the stage list, which gets no list_info.
	 */
	private static APIResult getResult(String name, List<JSONObject> records, JSONObject listInfo) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		er.setData(records.toArray(new JSONObject[0]));
		if (listInfo != null) {
			er.getResultJSON(EntityOperation.GET).put("list_info", listInfo);
		}
		return new APIResult(er);
	}

	/**
	 * Sorted by STAGE_INDEX ascending, and the LinkedHashMap keeps that order for invokeGetAPI.
	 */
	private static Map<Long, JSONObject> getStages(String module) throws Exception {
		String table = getPrefix(module) + "Stage";
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn(table, "STAGE_INDEX"), true));
		Map<Long, JSONObject> stages = new LinkedHashMap<Long, JSONObject>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows(table);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			stages.put(row.getLong("ID"), new JSONObject().put("id", row.get("ID")).put("name", row.get("NAME")).put("stage_index", row.get("STAGE_INDEX")));
		}
		return stages;
	}

	private static JSONObject getReference(String table, Object id) throws Exception {
		// Each call runs its own lookup of NAME by ID in the given table.
		return new JSONObject().put("id", id).put("name", DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, "ID"), id, 0), "NAME"));
	}

	private static Criteria getCriteria(String table, JSONObject search) {
		// Only "=" is accepted; a missing condition or field makes getString throw.
		if (!"=".equals(search.getString("condition"))) {
			throw new IllegalArgumentException("Unsupported search condition " + search.getString("condition"));
		}
		return new Criteria(getColumn(table, search.getString("field")), search.get("value"), 0);
	}

	private static Column getColumn(String table, String field) {
		// Dots are removed and the rest is upper-cased: "stage.id" gives STAGEID.
		return Column.getColumn(table, field.replace(".", "").toUpperCase(Locale.ROOT));
	}

	private static String getPrefix(String module) {
		// "change" gives "Change"; an empty module makes substring throw.
		return module.substring(0, 1).toUpperCase(Locale.ROOT) + module.substring(1);
	}
}
