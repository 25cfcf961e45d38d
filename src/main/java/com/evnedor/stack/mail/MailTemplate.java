/*
 * Produces a mail whose title and content are rendered from the given replacement values.
 */
package com.evnedor.stack.mail;

public interface MailTemplate {
	public BaseMail buildMail(Object replacements);
}
