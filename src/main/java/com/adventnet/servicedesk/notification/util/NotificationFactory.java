package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The program's mail: JavaMail to the SMTP server of the settings, GlobalConfig category SMTP with
 * parameters SERVER (host), PORT (default 25) and FROM (sender; default the local address).
 */
public class NotificationFactory {

	private static final NotificationFactory INSTANCE = new NotificationFactory();

	public static NotificationFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Mails the plain text to the comma-separated addresses and returns the message id.
	 */
	public String sendMailNotification(String to, String subject, String content) throws ServiceDeskException {
		return sendMailNotification(null, to, subject, content, null, "text/plain", null, null, null, null, null);
	}

	/**
	 * Mails the content of the type (e.g. "text/html") from the address (null: the FROM setting)
	 * to the comma-separated to and cc addresses, with the files as attachments; returns the
	 * message id. The last four arguments are not used.
	 */
	public String sendMailNotification(String from, String to, String subject, String content, String cc, String contentType, String[] attachments,
			Object arg7, Object arg8, Object arg9, Object arg10) throws ServiceDeskException {
		try {
			GlobalConfigUtil config = GlobalConfigUtil.getInstance();
			Properties properties = new Properties();
			properties.setProperty("mail.smtp.host", config.getGlobalConfigValue("SERVER", "SMTP"));
			String port = config.getGlobalConfigValue("PORT", "SMTP");
			properties.setProperty("mail.smtp.port", port == null ? "25" : port);
			from = from != null ? from : config.getGlobalConfigValue("FROM", "SMTP");
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			if (from != null) {
				message.setFrom(new InternetAddress(from));
			} else {
				message.setFrom();
			}
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if (cc != null) {
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			message.setSubject(subject, "UTF-8");
			String type = contentType + "; charset=UTF-8";
			if (attachments == null || attachments.length == 0) {
				message.setContent(content, type);
			} else {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart body = new MimeBodyPart();
				body.setContent(content, type);
				multipart.addBodyPart(body);
				for (String attachment : attachments) {
					MimeBodyPart part = new MimeBodyPart();
					part.attachFile(attachment);
					multipart.addBodyPart(part);
				}
				message.setContent(multipart);
			}
			Transport.send(message);
			return message.getMessageID();
		} catch (Exception e) {
			throw new ServiceDeskException("Unable to send the mail to " + to + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The notification's settings: its NotificationContent row (ISENABLED).
	 */
	public DataObject getNotificationDetails(String type) throws Exception {
		return DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, 0));
	}

	/**
	 * The user's address for the mode ("E-Mail"); null when the user has none.
	 */
	public String getNotifyToAddress(Long userId, String mode) throws Exception {
		return (String) ServiceDeskUtil.getInstance().getUserFromLRUCache(userId).getFirstValue("AaaContactInfo", "EMAILID");
	}
}
