/*
 * Sends a report through a local GreenMail SMTP server and checks three cases: delivery, an empty
 * address list, and a failed send. The host and port come from ConfigFileHelper's static settings.
 */
package com.ibm.mashuphub.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class EmailHelperTest {

	@Test
	void reportGoesToEachAddressThroughTheConfiguredSmtpServer() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system. The socket is closed again so GreenMail
		// can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ConfigFileHelper.setSmtpHost("127.0.0.1");
		ConfigFileHelper.setSmtpPort(port);
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// Two comma-separated addresses, with a space after the comma, must give two received
			// messages.
			assertTrue(EmailHelper.sendReportEmail("a@example.com, b@example.com", "Weekly report", "All feeds ran."));
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(2, got.length);
			assertEquals("Weekly report", got[0].getSubject());
			assertEquals("All feeds ran.", GreenMailUtil.getBody(got[0]).trim());
			// no address: nothing is sent
			assertFalse(EmailHelper.sendReportEmail(" ", "s", "b"));
		} finally {
			// Stopping the server before the last send makes the connection fail, which the helper
			// reports as false.
			smtp.stop();
		}
		// the server is gone: sending fails without an exception
		assertFalse(EmailHelper.sendReportEmail("a@example.com", "s", "b"));
	}
}
