/*
 * Sends mail through one background thread, over authenticated SMTP to smtp.gmail.com on port 465.
 * The constructor starts MailSenderThread. sendMail parses the recipients, queues a MessageToSend
 * and returns its future at once. The thread takes one message at a time, connects when needed,
 * sends at most one mail per second and completes each future with success or with the
 * MessagingException. When the queue is full, the future fails at once; interrupting the thread
 * closes the transport and leaves any queued messages unsent.
 */
package com.evnedor.stack.mail;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmailSender implements MailSender
{
	/**
	 * Shared by every instance; port 465 with the SSL socket factory opens an SSL connection from
	 * the start.
	 */
	static final Properties MAIL_SERVER_PROPERTIES = new Properties();
	private final MailSenderThread mailSenderThread;

	static
	{
		MAIL_SERVER_PROPERTIES.put("mail.transport.protocol", "smtp");
		MAIL_SERVER_PROPERTIES.put("mail.smtp.host", "smtp.gmail.com");
		MAIL_SERVER_PROPERTIES.put("mail.smtp.socketFactory.port", "465");
		MAIL_SERVER_PROPERTIES.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		MAIL_SERVER_PROPERTIES.put("mail.smtp.auth", "true");
		MAIL_SERVER_PROPERTIES.put("mail.smtp.port", "465");
	}

	@Inject
	public GmailSender(@Named("mail.from") String mailFrom,
			@Named("mailer.username") String mailerUsername,
			@Named("mailer.password") String mailerPassword)
	{
		// The thread starts in the constructor, so each GmailSender owns one running sender
		// thread.
		mailSenderThread = new MailSenderThread(mailFrom, mailerUsername, mailerPassword);
		mailSenderThread.start();
	}

	@Override
	public CompletableFuture<SendResult> sendMail(String recipients, String title, String text)
	{
		try
		{
			InternetAddress[] parsedRecipients = InternetAddress.parse(recipients);
			return mailSenderThread.addMessageToSend(new MessageToSend(parsedRecipients, title, text));
		}
		catch (AddressException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static class MailSenderThread extends Thread
	{
		private static final Logger LOG = LoggerFactory.getLogger(GmailSender.class);
		/**
		 * Holds at most 2048 pending messages.
		 */
		final ArrayBlockingQueue<MessageToSend> mailsToSend = new ArrayBlockingQueue<>(2048);
		private final String mailFrom;
		private final String mailerUsername;
		private final String mailerPassword;

		@SuppressWarnings("hiding")
		MailSenderThread(String mailFrom, String mailerUsername, String mailerPassword)
		{
			this.mailFrom = mailFrom;
			this.mailerUsername = mailerUsername;
			this.mailerPassword = mailerPassword;
		}

		public CompletableFuture<SendResult> addMessageToSend(MessageToSend messageToSend)
		{
			try
			{
				// add throws IllegalStateException on a full queue instead of waiting, so the
				// caller is never blocked.
				mailsToSend.add(messageToSend);
			}
			catch (IllegalStateException e)
			{
				LOG.error("Sending queue is full", e);
				messageToSend.result.complete(SendResult.fail(new MessagingException("Sending queue is full")));
			}
			return messageToSend.result;
		}

		@Override
		public void run()
		{
			// The session and transport are created once and reused for every message this thread
			// sends.
			Session session = Session.getInstance(MAIL_SERVER_PROPERTIES, new Authenticator()
						{
							@Override
							protected PasswordAuthentication getPasswordAuthentication()
							{
								return new PasswordAuthentication(mailerUsername, mailerPassword);
							}
						});
			Transport transport = getTransport(session);
			// One permit per second: five queued mails leave over about four seconds, because the
			// first acquire returns at once.
			RateLimiter rateLimiter = RateLimiter.create(1.0d);
			MessageToSend msg = null;
			while (true)
			{
				try
				{
					// Blocks until a message arrives; an interrupt ends the loop through the catch
					// below.
					msg = mailsToSend.take();
				}
				catch (InterruptedException e)
				{
					// Messages still queued here stay unsent, and their futures are never
					// completed.
					if (!mailsToSend.isEmpty())
						LOG.error("Still " + mailsToSend.size() + " messages not sent! You shut me down too soon!");
					else
						LOG.info("Mail thread shutting down peacefully");
					try
					{
						transport.close();
					}
					catch (MessagingException closeFailure)
					{
						// The thread ends either way; there is nothing left to release.
					}
					return;
				}
				try
				{
					// Connects on the first message, and again whenever the transport reports that
					// it is not connected.
					if (!transport.isConnected()) transport.connect();

					MimeMessage message = new MimeMessage(session);
					message.setFrom(new InternetAddress(mailFrom));
					message.setRecipients(Message.RecipientType.TO, msg.recipients);
					message.setSubject(msg.title);
					// The body is sent as UTF-8 HTML, so template content is read as HTML.
					message.setText(msg.text, "utf-8", "html");
					// The wait comes after the message is built and just before the send, so only
					// the sends themselves are paced.
					rateLimiter.acquire();
					transport.sendMessage(message, message.getAllRecipients());
					int nbRemainingMails = mailsToSend.size();
					// Successful sends log only the recipient array's hashCode, which is
					// identity-based, so addresses stay out of this log. The failure path below
					// does log the addresses.
					if (nbRemainingMails == 0)
						LOG.info("Mail (title: {}) sent to hashcoded recipient(s) {}", msg.title,
								msg.recipients.hashCode());
					else
						LOG.info("Mail (title: {}) sent to hashcoded recipient(s) {}. Still {} mails in stack", msg.title,
								msg.recipients.hashCode(), nbRemainingMails);
					msg.result.complete(SendResult.success());
				}
				catch (MessagingException e)
				{
					LOG.error("Mail (title: {}) send to {} failed: {}", msg.title, Joiner.on(",").join(msg.recipients),
							e.getMessage());
					// The failure goes to the caller's future, and the loop goes on with the next
					// message.
					msg.result.complete(SendResult.fail(e));
				}
			}
		}

		/**
		 * A missing SMTP provider is rethrown unchecked, which ends run() before any message is
		 * taken.
		 */
		private Transport getTransport(Session session)
		{
			try
			{
				return session.getTransport();
			}
			catch (NoSuchProviderException e)
			{
				LOG.error("Either gmail no longer exists, or you messed up somewhere!", e);
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * One queued mail, with the future that the sender thread completes after the send attempt.
	 */
	private static class MessageToSend
	{
		final InternetAddress[] recipients;
		final String title;
		final String text;
		final CompletableFuture<SendResult> result;

		MessageToSend(InternetAddress[] recipients, String title, String text)
		{
			this.recipients = recipients;
			this.title = title;
			this.text = text;
			result = new CompletableFuture<>();
		}
	}
}
