package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The program's mail: JavaMail to the SMTP server of the settings, GlobalConfig category SMTP with
 * parameters SERVER (host), PORT (default 25) and FROM (sender; default the local address).
 */
public class NotificationFactory {

	private static NotificationFactory notificationFactory = null;

	public static NotificationFactory getInstance() {
		if (notificationFactory == null) {
			notificationFactory = new NotificationFactory();
		}
		return notificationFactory;
	}

	/**
	 * Mails the plain text to the comma-separated addresses and returns the message id.
	 */
	public String sendMailNotification(String to, String subject, String content) throws ServiceDeskException {
		return sendMailNotification(null, to, subject, content, null, "text/plain", null, null, null, null, null);
	}

	/**
	 * Mails the HTML to the comma-separated addresses and returns the message id; attachments are
	 * not sent here.
	 */
	public String sendMailNotificationAsHtml(String to, String subject, String content, Object attachments) throws ServiceDeskException {
		return sendMailNotification(null, to, subject, content, null, "text/html", null, null, null, null, null);
	}

	/**
	 * The same with a file attached (name, content, content type).
	 */
	public String sendMailNotification(String to, String subject, String content, String fileName, byte[] file, String fileType) throws ServiceDeskException {
		try {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(file, fileType)));
			attachment.setFileName(fileName);
			return send(null, to, null, subject, content, "text/plain", attachment);
		} catch (MessagingException e) {
			throw new ServiceDeskException("Unable to attach " + fileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Mails the content of the type (e.g. "text/html") from the address (null: the FROM setting)
	 * to the comma-separated to and cc addresses, with the files as attachments; returns the
	 * message id. The last four arguments are not used.
	 */
	public String sendMailNotification(String from, String to, String subject, String content, String cc, String contentType, String[] attachments,
			Object arg7, Object arg8, Object arg9, Object arg10) throws ServiceDeskException {
		MimeBodyPart[] parts = new MimeBodyPart[attachments == null ? 0 : attachments.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new MimeBodyPart();
				parts[i].attachFile(attachments[i]);
			}
		} catch (Exception e) {
			throw new ServiceDeskException("Unable to attach the files: " + e.getMessage(), e);
		}
		return send(from, to, cc, subject, content, contentType, parts);
	}

	private String send(String from, String to, String cc, String subject, String content, String contentType, MimeBodyPart... attachments) throws ServiceDeskException {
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
			if (attachments.length == 0) {
				message.setContent(content, type);
			} else {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart body = new MimeBodyPart();
				body.setContent(content, type);
				multipart.addBodyPart(body);
				for (MimeBodyPart attachment : attachments) {
					multipart.addBodyPart(attachment);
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
	 * The user's address for the mode ("E-Mail"); null when the user has none.
	 */
	public String getNotifyToAddress(Long userId, String mode) throws Exception {
		return (String) ServiceDeskUtil.getInstance().getUserFromLRUCache(userId).getFirstValue("AaaContactInfo", "EMAILID");
	}

	/**
	 * The column (SUBJECT, CONTENT) of the notification's template, by type or by id.
	 */
	public String getNotificationConfigEntry(Object typeOrId, String column) throws Exception {
		String key = typeOrId instanceof Long ? "NOTIFICATIONCONTENTID" : "NOTIFICATIONTYPE";
		return (String) DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", key), typeOrId, 0)).getFirstValue("NotificationContent", column);
	}

	/**
	 * The notification's template row (NotificationContent) with the users it goes to (EscalateToN).
	 */
	public DataObject getNotificationDetails(String notifType) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "EscalateToN", new String[] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONCONTENTID"}, 1));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Logs a mail sent to the user (Notification); the request and the notification type, null
	 * from every caller here, are not kept.
	 */
	public void populateNotificationTable(Long userId, Object workOrderId, String title, String content, Object notifyType, String messageId, String to) throws ServiceDeskException {
		try {
			Row row = new Row("Notification");
			row.set("USERID", userId);
			row.set("TITLE", title);
			row.set("DESCRIPTION", content);
			row.set("MESSAGEID", messageId);
			row.set("TOADDRESS", to);
			row.set("SENTTIME", System.currentTimeMillis());
			DataObject log = ResourcesUtil.getInstance().constructDataObject();
			log.addRow(row);
			ResourcesUtil.getInstance().add(log);
		} catch (Exception e) {
			throw new ServiceDeskException("Unable to log the mail to " + to + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The time in the date pattern.
	 */
	public static Object formateDate(Long time, Object pattern) {
		return new SimpleDateFormat((String) pattern).format(new Date(time));
	}
}
