package com.evnedor.stack.mail;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.google.inject.Inject;

import java.io.Reader;
import java.io.StringReader;
import java.util.Optional;

/** returns MustacheMailTemplate objects */
public class MustacheMailTemplateResolver implements MailTemplateResolver {
	/** Caches already compiled mustache templates -> needs to be reused for each mail to be sent */
	private final CustomMustacheFactory factory = new CustomMustacheFactory();
	private final MailTemplateDao dao;

	@Inject
	public MustacheMailTemplateResolver(MailTemplateDao dao) {
		this.dao = dao;
	}

	@Override
	public Optional<MailTemplate> findTemplate(String name, Optional<String> locale) {
		// The cache and DAO key is name + "." + locale, e.g. "welcome.en_US".
		String fullName = name;
		if (locale.isPresent()) {
			fullName += "." + locale.get();
		}

		// Checks the cache only for the body name; the ".TITLE" entry is assumed to have been
		// cached with it.
		if(factory.templateIsCached(fullName)) {
			return Optional.of(new MustacheMailTemplate(
					factory.compile(fullName + ".TITLE"), 
					factory.compile(fullName)));
		} else {
			MailTemplateDto dto = dao.getMailTemplate(fullName);
			// Null from the DAO means there is no template for this key, so the resolver can fall
			// back.
			if (dto == null) return Optional.empty();
			// Compiles under the DTO's name, so later cache checks by fullName only hit if the two
			// names match.
			fullName = dto.getName(); // we provide the full name to be more explicit in stacktraces
			return Optional.of(new MustacheMailTemplate(
					factory.compile(new StringReader(dto.getTitleTemplate()), fullName + ".TITLE"),
					factory.compile(new StringReader(dto.getContentTemplate()), fullName)));
		}
	}

	/** Default factory that also tells whether a template is already in its cache */
	private static class CustomMustacheFactory extends DefaultMustacheFactory {

		/**
		 * Checks templateCache, while compile fills mustacheCache; both are protected fields of
		 * DefaultMustacheFactory.
		 */
		public boolean templateIsCached(String template) {
			return this.templateCache.containsKey(template);
		}

		@Override
		public Mustache compile(Reader reader, String file, String startDelimiter, String endDelimiter) {
			// First compile wins per name; later readers with the same name are ignored.
			Mustache compile = mustacheCache.computeIfAbsent(file, f ->
				mc.compile(reader, file, startDelimiter, endDelimiter)
			);
			// remember to always run the init method of the compiler
			compile.init();
			return compile;
		}
	}
}
