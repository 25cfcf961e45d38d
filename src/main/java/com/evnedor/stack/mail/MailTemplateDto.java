package com.evnedor.stack.mail;

/**
 * A row of table mailTemplate, filled by MyBatis.
 */
public class MailTemplateDto {
	/**
	 * No setters: MyBatis fills these private fields by reflection.
	 */
	private String name;
	private String titleTemplate;
	private String contentTemplate;

	public String getName() {
		return name;
	}

	public String getTitleTemplate() {
		return titleTemplate;
	}

	public String getContentTemplate() {
		return contentTemplate;
	}
}
