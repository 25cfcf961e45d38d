/*
 * The outcome of one send attempt: a success carries a null error, a failure carries the
 * MessagingException.
 */
package com.evnedor.stack.mail;

import javax.mail.MessagingException;

public class SendResult
{
	/**
	 * One shared instance is enough, because a success holds no data specific to a send.
	 */
	private static final SendResult SUCCESS = new SendResult(true, null);

	public final boolean success;
	public final MessagingException error;

	public static SendResult success()
	{
		return SUCCESS;
	}

	public static SendResult fail(MessagingException error)
	{
		return new SendResult(false, error);
	}

	private SendResult(boolean success, MessagingException error)
	{
		this.success = success;
		this.error = error;
	}
}
