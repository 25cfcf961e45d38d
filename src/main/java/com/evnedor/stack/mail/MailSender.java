/*
 * Sends mail asynchronously; the future reports whether the send later succeeded.
 */
package com.evnedor.stack.mail;

import java.util.concurrent.CompletableFuture;

public interface MailSender {
	public CompletableFuture<SendResult> sendMail(String recipients, String title, String text);
}
