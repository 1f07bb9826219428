package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * What the notification parser asks of the module whose notifications it fills in (implemented by
 * com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil for requests).
 */
public interface NotificationUtilInterface {

	String getColumnForOption4Call(String variable) throws Exception;

	ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject) throws Exception;

	String getURL4Module(DataObject dObject, String kind, long key) throws Exception;

	String getURL4Module(DataObject dObject, String kind, long key, Long userId) throws Exception;

	Boolean isDateColumn(String column) throws Exception;
}
