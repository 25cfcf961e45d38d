/*
 * The subject and body of a built mail, as passed to MailSender.sendMail.
 */
package com.evnedor.stack.mail;

public interface BaseMail {
	public String getTitle();
	public String getContent();
}
