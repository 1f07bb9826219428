// Stand-in for the security-alert framework's registration data: the product's name and the organisation's contact details.
package com.zoho.me.security.alert.common;

import org.json.JSONObject;

public class AlertCommonData {
	final JSONObject fields = new JSONObject();

	public AlertCommonData(String productName) {
		fields.put("productName", productName);
	}

	public String getProductName() {
		return fields.optString("productName", null);
	}

	public void setOrgName(String orgName) {
		fields.put("orgName", orgName);
	}

	public void setPrimaryContact(String primaryContact) {
		fields.put("primaryContact", primaryContact);
	}

	public void setTelephone(String telephone) {
		fields.put("telephone", telephone);
	}

	public void setCountry(String country) {
		fields.put("country", country);
	}

	public void setState(String state) {
		fields.put("state", state);
	}
}
