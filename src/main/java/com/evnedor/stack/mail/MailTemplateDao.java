package com.evnedor.stack.mail;

public interface MailTemplateDao {
	/** takes a template name, and returns its mail template dto */
	public MailTemplateDto getMailTemplate(String resourceName);
	
	/**
	 * Default binding that fails on every lookup until a real DAO is bound.
	 */
	public class DummyDao implements MailTemplateDao {
		@Override
		public MailTemplateDto getMailTemplate(String resourceName) {
			throw new IllegalStateException("MailTemplateDao is not configured. Did you add the MyBatis feature?");
		}
	}
}
