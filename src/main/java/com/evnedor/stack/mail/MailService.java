/*
 * Renders a named template for a locale and sends it. The caller's replacements are merged with
 * the app prefix and root URL, the resolver supplies the template, and the rendered title and
 * content go to the MailSender.
 */
package com.evnedor.stack.mail;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

public class MailService {
	private final MailSender mailSender;
	private final MailTemplateResolver templateResolver;
	private final String appPrefix;
	private final String rootUrl;
	
	@Inject
	public MailService(
			MailSender mailSender,
			MailTemplateResolver templateResolver,
			@Named("mail.appPrefix") String appPrefix,
			@Named("root.url") String rootUrl) {
		this.mailSender = mailSender;
		this.templateResolver = templateResolver;
		this.appPrefix = appPrefix;
		this.rootUrl = rootUrl;
	}
	
	public void buildAndSendMail(String templateName, String locale, String recipients, Map<String, Object> replacements) {
		Map<String, Object> allReplacements = Maps.newHashMapWithExpectedSize(replacements.size() + 2);
		allReplacements.put("mail.appPrefix", this.appPrefix);
		allReplacements.put("root.url", this.rootUrl);
		// These are added last, so caller values under "mail.appPrefix" or "root.url" override the
		// injected ones.
		allReplacements.putAll(replacements);
				
		// Optional.of throws NullPointerException if locale is null.
		MailTemplate template = templateResolver.findExistingTemplate(templateName,Optional.of(locale));
		BaseMail mail = template.buildMail(allReplacements);
		// The returned future is dropped, so a failed send is not reported to this method's
		// caller.
		mailSender.sendMail(recipients, mail.getTitle(), mail.getContent());
	}
}
