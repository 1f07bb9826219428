// Stand-in for the identity framework's settings API: the access-rule settings of the product's sensitive operations (endpoint access rule OPERATION_TFA): re-authentication on (ACCESS_TYPE_FLAG 3) or off (1), the trust period and the protected actions, kept in IDSFwEndpointAccessRule and IDSFwEndpointAccessRuleVsResources.
package com.calvodex.wsmfw.ids.authn.base.common.apis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAPI {
	private static final String RULE = "IDSFwEndpointAccessRule";
	private static final String RESOURCES = "IDSFwEndpointAccessRuleVsResources";

	/** {data: [{id, attributes: {authnsettings: {is_mfa_enabled, is_mfa_trust_allowed, mfa_trust_period, mfa_trust_period_unit_type, resources: {actions: [{action_name, is_protected}]}}}}]} */
	public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
		DataObject settings = read();
		Row rule = settings.getFirstRow(RULE);
		JSONArray actions = new JSONArray();
		for (Iterator<?> it = settings.getRows(RESOURCES); it.hasNext();) {
			Row resource = (Row) it.next();
			actions.put(new JSONObject().put("action_name", resource.get("ACTION_NAME")).put("is_protected", resource.get("IS_PROTECTED")));
		}
		JSONObject authnSettings = new JSONObject().put("is_mfa_enabled", rule.getLong("ACCESS_TYPE_FLAG") == 3L).put("is_mfa_trust_allowed", rule.get("IS_MFA_TRUST_ALLOWED"))
				.put("mfa_trust_period", rule.get("MFA_TRUST_PERIOD")).put("mfa_trust_period_unit_type", rule.get("MFA_TRUST_PERIOD_UNIT"))
				.put("resources", new JSONObject().put("actions", actions));
		JSONObject data = new JSONObject().put("id", rule.get("ACCESS_RULE_ID")).put("attributes", new JSONObject().put("authnsettings", authnSettings));
		return new JSONObject().put("data", new JSONArray().put(data));
	}

	/** Stores the settings given in data.attributes; resources lists the protected actions. */
	public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
		JSONObject attributes = requestObject.getJSONObject("data").getJSONObject("attributes");
		DataObject settings = read();
		Row rule = settings.getFirstRow(RULE);
		if (attributes.has("is_mfa_enabled")) {
			rule.set("ACCESS_TYPE_FLAG", attributes.getBoolean("is_mfa_enabled") ? 3L : 1L);
		}
		if (attributes.has("is_mfa_trust_allowed")) {
			rule.set("IS_MFA_TRUST_ALLOWED", attributes.getBoolean("is_mfa_trust_allowed"));
		}
		if (attributes.has("mfa_trust_period")) {
			rule.set("MFA_TRUST_PERIOD", attributes.getInt("mfa_trust_period"));
		}
		if (attributes.has("mfa_trust_period_unit_type")) {
			rule.set("MFA_TRUST_PERIOD_UNIT", attributes.getInt("mfa_trust_period_unit_type"));
		}
		if (attributes.has("resources")) {
			List<Object> protectedActions = attributes.getJSONArray("resources").toList();
			for (Iterator<?> it = settings.getRows(RESOURCES); it.hasNext();) {
				Row resource = (Row) it.next();
				resource.set("IS_PROTECTED", protectedActions.contains(resource.get("ACTION_NAME")));
			}
		}
		PersistenceUtil.getPurePersistenceLite().update(settings);
		return new JSONObject().put("status", "success");
	}

	private static DataObject read() throws Exception {
		DataObject settings = PersistenceUtil.getPurePersistenceLite().get(RULE, new Criteria(Column.getColumn(RULE, "DISPLAY_NAME"), "OPERATION_TFA", 0));
		settings.append(PersistenceUtil.getPurePersistenceLite().get(RESOURCES, new Criteria(Column.getColumn(RESOURCES, "ACCESS_RULE_ID"), settings.getFirstRow(RULE).get("ACCESS_RULE_ID"), 0)));
		return settings;
	}
}
