package com.ibm.mashuphub.helper;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ibm.mashuphub.Copyright;

/**
 * Sends e-mail through the SMTP server of the config file (smtp.host, smtp.port).
 */
public class EmailHelper {

	static final String copyright() {
		return Copyright.copyright;
	}

	private static final Log log = LogFactory.getLog(EmailHelper.class);

	private EmailHelper() {}

	/**
	 * Sends a report to the given addresses.
	 *
	 * @param to the addresses, separated by commas
	 * @param subject the subject
	 * @param body the plain text
	 * @return true when the SMTP server took the mail, false when there is no address or sending
	 *         failed
	 */
	public static boolean sendReportEmail(String to, String subject, String body) {
		if (to == null || to.trim().length() == 0) {
			log.warn("No address to send the report to."); //$NON-NLS-1$
			return false;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", ConfigFileHelper.getSmtpHost()); //$NON-NLS-1$
		props.put("mail.smtp.port", String.valueOf(ConfigFileHelper.getSmtpPort())); //$NON-NLS-1$
		Session session = Session.getInstance(props);
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom();
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject == null ? "" : subject, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			msg.setText(body == null ? "" : body, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			msg.setSentDate(new Date());
			Transport.send(msg);
			return true;
		} catch (MessagingException e) {
			log.error("Failed to send the report e-mail to " + to, e); //$NON-NLS-1$
			return false;
		}
	}
}
