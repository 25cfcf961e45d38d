/*
 * Sends a stored template through a local GreenMail SMTPS server and checks the rendered message.
 * It also checks the failures for an unknown template, malformed recipients and a missing MyBatis
 * feature. Before any MailService is built, the SMTP settings are written into the static
 * GmailSender.MAIL_SERVER_PROPERTIES. The template row is written straight into the database that
 * Stacks.properties points at, so the tests need that database to exist.
 */
package com.evnedor.stack.mail;

import static com.evnedor.stack.Stacks.injector;
import static com.evnedor.stack.Stacks.properties;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnedor.stack.features.MailFeature;
import com.evnedor.stack.features.MyBatisFeature;
import com.evnedor.stack.mail.MailTemplateResolver.MailTemplateNotFound;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailServiceTest {
	/**
	 * The template fills mail.appPrefix and root.url from these properties into the rendered
	 * subject and body.
	 */
	static final Properties PROPERTIES = properties("mail.from", "sender@localhost", "mailer.username", "sender",
			"mailer.password", "secret", "mail.appPrefix", "[Qs]", "root.url", "http://qs.example/");
	static GreenMail greenMail;

	@BeforeAll
	static void startSmtpsServerAndStoreTemplate() throws Exception {
		// A dynamic port avoids clashing with anything already listening.
		greenMail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
		greenMail.start();
		greenMail.setUser("sender@localhost", "sender", "secret");
		String port = Integer.toString(greenMail.getSmtps().getPort());
		// These go into a shared static map, so they affect every sender in this JVM. GreenMail's
		// dummy socket factory lets the client accept the test server's certificate.
		GmailSender.MAIL_SERVER_PROPERTIES.put("mail.smtp.host", "localhost");
		GmailSender.MAIL_SERVER_PROPERTIES.put("mail.smtp.port", port);
		GmailSender.MAIL_SERVER_PROPERTIES.put("mail.smtp.socketFactory.port", port);
		GmailSender.MAIL_SERVER_PROPERTIES.put("mail.smtp.socketFactory.class", DummySSLSocketFactory.class.getName());

		// REPLACE keeps the setup repeatable by overwriting the row left by an earlier run. The
		// values follow the column order of name, title template and content template.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/stack", "stack", "stack");
				PreparedStatement replace = connection.prepareStatement("REPLACE INTO mailTemplate VALUES (?, ?, ?)")) {
			// Stored only for en_US, yet the test below asks for fr_FR and expects this row's
			// content.
			replace.setString(1, "qsWelcome.en_US");
			replace.setString(2, "{{mail.appPrefix}} Welcome {{name}}");
			replace.setString(3, "<p>Bonjour {{name}}, voilà {{root.url}}</p>");
			replace.executeUpdate();
		}
	}

	@AfterAll
	static void stopSmtpsServer() {
		greenMail.stop();
	}

	@Test
	void sendsTheStoredTemplateRenderedInTheDefaultLocale() throws Exception {
		MailService mailService = injector(PROPERTIES, MyBatisFeature.withMapperPackages(), MailFeature.withGmailSender())
				.getInstance(MailService.class);
		// Two recipients in one comma-separated string; both must end up in the To header of a
		// single message.
		mailService.buildAndSendMail("qsWelcome", "fr_FR", "zoe@localhost, max@localhost", Map.of("name", "Zoé"));

		// Waits up to 10,000 ms for one message to arrive.
		assertTrue(greenMail.waitForIncomingEmail(10_000, 1));
		MimeMessage message = greenMail.getReceivedMessages()[0];
		// The title template with its placeholders replaced: "[Qs]" from the properties, then "
		// Welcome ", then the name.
		assertEquals("[Qs] Welcome Zoé", message.getSubject());
		assertEquals("<p>Bonjour Zoé, voilà http://qs.example/</p>", message.getContent());
		assertEquals("text/html; charset=utf-8", message.getContentType());
		assertArrayEquals(InternetAddress.parse("zoe@localhost, max@localhost"),
				message.getRecipients(Message.RecipientType.TO));
		assertEquals(new InternetAddress("sender@localhost"), message.getFrom()[0]);
	}

	@Test
	void failsOnMissingTemplateMissingDaoAndMalformedRecipients() {
		MailService mailService = injector(PROPERTIES, MyBatisFeature.withMapperPackages(), MailFeature.withGmailSender())
				.getInstance(MailService.class);
		assertThrows(MailTemplateNotFound.class,
				() -> mailService.buildAndSendMail("qsNowhere", "fr_FR", "zoe@localhost", Map.of()));
		// The second address lacks its closing angle bracket, so parsing the recipient list fails.
		assertThrows(IllegalArgumentException.class,
				() -> mailService.buildAndSendMail("qsWelcome", "en_US", "zoe@localhost, <max@localhost", Map.of()));

		// The service can still be built without MyBatisFeature. The failure comes only at send
		// time, with a message naming the missing feature.
		MailService withoutDatabase = injector(PROPERTIES, MailFeature.withGmailSender()).getInstance(MailService.class);
		IllegalStateException noDao = assertThrows(IllegalStateException.class,
				() -> withoutDatabase.buildAndSendMail("qsWelcome", "en_US", "zoe@localhost", Map.of()));
		assertTrue(noDao.getMessage().contains("add the MyBatis feature"), noDao.getMessage());
	}
}
