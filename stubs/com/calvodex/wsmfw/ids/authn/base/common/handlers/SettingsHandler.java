// Stand-in for the identity framework's settings handler: the product's settings for its sensitive endpoints, as the settings API gives them.
package com.calvodex.wsmfw.ids.authn.base.common.handlers;

import com.calvodex.wsmfw.ids.authn.base.common.apis.SettingsAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsHandler {

	public static JSONArray getProductEndpointSensitiveResourcesSettings() throws Exception {
		return new SettingsAPI().getAccessRuleSettings(new JSONObject()).getJSONArray("data");
	}
}
