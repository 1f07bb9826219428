package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The request module's part of the notifications: where each request variable is read from, the
 * variables offered for a request notification type, and the links to a request.
 */
public class HdNotificationUtil implements NotificationUtilInterface {

	private static final Map<String, String> COLUMNS = new HashMap<String, String>();

	static {
		for (String pair : ("RequestId=WorkOrder.WORKORDERID,Title=WorkOrder.TITLE,Description=WorkOrder.DESCRIPTION,"
				+ "ConversationTitle=Conversation.TITLE,ConversationDescription=Conversation.DESCRIPTION,"
				+ "NotificationTitle=Notification.TITLE,NotificationDescription=Notification.DESCRIPTION,"
				+ "CreatedDate=WorkOrder.CREATEDTIME,DueByDate=WorkOrder.DUEBYTIME,ResolvedDate=WorkOrder.RESOLVEDTIME,"
				+ "Status=StatusDefinition.STATUSNAME,Priority=PriorityDefinition.PRIORITYNAME,Category=CategoryDefinition.CATEGORYNAME,"
				+ "Group=QueueDefinition.QUEUENAME,Site=SDOrganization.NAME,siteAddress=AaaPostalAddress.STREET,"
				+ "siteCity=AaaPostalAddress.CITY,sitePostalcode=AaaPostalAddress.POSTALCODE").split(",")) {
			COLUMNS.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
	}

	/**
	 * "Table.COLUMN" of a request variable (additional fields UDF_* from WorkOrder_Fields); null
	 * for one the requests do not have.
	 */
	public String getColumnForOption4Call(String variable) {
		return variable.startsWith("UDF_") ? "WorkOrder_Fields." + variable : COLUMNS.get(variable);
	}

	/**
	 * The variables configured for the type (NotificationTemplate rows), without the server URLs
	 * for a subject.
	 */
	public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject) throws Exception {
		HashMap variables = NotificationStringParser.getTemplateVariables(notifType, request);
		HashMap map = new LinkedHashMap();
		NotificationStringParser.getCommonListForm((String[]) variables.keySet().toArray(new String[0]), (String[]) variables.values().toArray(new String[0]), forSubject, map);
		return ServiceDeskUtil.getAsArrayList(map);
	}

	public String getURL4Module(DataObject dObject, String kind, long key) throws Exception {
		return getURL4Module(dObject, kind, key, null);
	}

	/**
	 * The link to the request; for RequestCloseLink the link that closes it, with the key (and user)
	 * of the notification.
	 */
	public String getURL4Module(DataObject dObject, String kind, long key, Long userId) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		String link = util.getScheme() + "://" + util.getSDWebUrl() + "/WorkOrder.do?woID=" + dObject.getFirstValue("WorkOrder", "WORKORDERID");
		return "RequestCloseLink".equals(kind) ? link + "&operation=close&key=" + key + (userId == null ? "" : "&userId=" + userId) : link;
	}

	/**
	 * Times and dates are kept as milliseconds in columns named ...TIME, ...DATE or DATE...
	 * (PurchaseOrder.DATEORDERED, DATEREQUIRED).
	 */
	public Boolean isDateColumn(String column) {
		return column.endsWith("TIME") || column.endsWith("DATE") || column.startsWith("DATE");
	}
}
