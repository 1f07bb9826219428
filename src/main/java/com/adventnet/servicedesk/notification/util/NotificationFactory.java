package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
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

	private static final NotificationFactory INSTANCE = new NotificationFactory();

	public static NotificationFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Mails the plain text to the comma-separated addresses and returns the message id.
	 */
	public String sendMailNotification(String to, String subject, String content) throws ServiceDeskException {
		return sendMailNotification(to, subject, content, null, null, null);
	}

	/**
	 * The same with a file attached (name, content, content type).
	 */
	public String sendMailNotification(String to, String subject, String content, String fileName, byte[] file, String fileType) throws ServiceDeskException {
		try {
			GlobalConfigUtil config = GlobalConfigUtil.getInstance();
			Properties properties = new Properties();
			properties.setProperty("mail.smtp.host", config.getGlobalConfigValue("SERVER", "SMTP"));
			String port = config.getGlobalConfigValue("PORT", "SMTP");
			properties.setProperty("mail.smtp.port", port == null ? "25" : port);
			String from = config.getGlobalConfigValue("FROM", "SMTP");
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			if (from != null) {
				message.setFrom(new InternetAddress(from));
			} else {
				message.setFrom();
			}
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			if (file == null) {
				message.setText(content, "UTF-8");
			} else {
				MimeBodyPart text = new MimeBodyPart(), attachment = new MimeBodyPart();
				text.setText(content, "UTF-8");
				attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(file, fileType)));
				attachment.setFileName(fileName);
				message.setContent(new MimeMultipart(text, attachment));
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
}
