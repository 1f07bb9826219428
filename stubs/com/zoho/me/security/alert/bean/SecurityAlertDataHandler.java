// Stand-in for the security-alert framework's plug-in interface: what the product tells the framework.
package com.zoho.me.security.alert.bean;

import com.zoho.me.security.alert.common.AlertCommonData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface SecurityAlertDataHandler {

	AlertCommonData getCommanData();

	boolean allowUserToUpdate(HttpServletRequest request);

	Properties getProxy();

	String uploadContactDetails(HttpServletRequest request);

	String populateContactDetails();
}
