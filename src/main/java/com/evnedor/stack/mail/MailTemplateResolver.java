package com.evnedor.stack.mail;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** interface that handles the resolving of templates into MailTemplate objects */
public interface MailTemplateResolver {
	/** if the specified locale isn't found, the default one is used */
	public static Optional<String> DEFAULT_LOCALE = Optional.of("en_US");
	public static final Logger LOGGER = LoggerFactory.getLogger(MailTemplateResolver.class);

	public Optional<MailTemplate> findTemplate(String name, Optional<String> locale);
	
	/**
	 * Lookup order: the given locale, then en_US, then no locale. e.g. "fr_FR" tries "fr_FR", then
	 * "en_US", then none.
	 */
	public default MailTemplate findExistingTemplate(String name, Optional<String> locale){
		Optional<MailTemplate> res = findTemplate(name, locale);
		if(res.isPresent()) {
			return res.get();
		}else if (!locale.isPresent()){
			throw new MailTemplateNotFound(name);
		}else if(locale.get().equals(DEFAULT_LOCALE.get())) {
			return findExistingTemplate(name, Optional.empty());
		}else {
			LOGGER.warn("Template {} not found for locale {}", name, locale.get());
			return findExistingTemplate(name, DEFAULT_LOCALE);
		}
	}
	

	/** Thrown when we couldn't find an email template corresponding to the given key */
	public static class MailTemplateNotFound extends RuntimeException {
		private static final long serialVersionUID = 2904624064476302882L;
		public MailTemplateNotFound(String templateName) {
			super(templateName);
		}
	}
}
