package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;

import org.json.JSONObject;

/**
 * Mails an imported user the RequesterLogin_E-Mail template with the link that sets the password
 * ($PasswordResetLink); the task engine runs it with the data NotificationStringParser's
 * mailRequesterOnLoginInfo(JSONObject, HashMap) hands it.
 */
public class PasswordResetNotificationTask implements Task {

	public void executeTask(JSONObject data) throws Exception {
		DataObject user = new DataObject();
		Row aaaUser = new Row("AaaUser");
		aaaUser.set("FIRST_NAME", data.optString("fullname"));
		user.addRow(aaaUser);
		Row login = new Row("AaaLogin");
		login.set("NAME", data.getString("username"));
		user.addRow(login);
		NotificationStringParser parser = NotificationStringParser.getInstance();
		String link = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ResetPassword.do?uuid=" + data.getString("uuid");
		String content = parser.getNotificationString(user, parser.getContentConfiguration("RequesterLogin_E-Mail")).replace("$PasswordResetLink", link);
		NotificationFactory.getInstance().sendMailNotification(data.getString("email"), parser.getNotificationString(user, parser.getSubjectConfiguration("RequesterLogin_E-Mail")), content);
	}
}
