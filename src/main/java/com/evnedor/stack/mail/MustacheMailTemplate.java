/*
 * Pairs compiled Mustache templates for the subject and the body. buildMail renders nothing
 * itself. Each getter renders its own template against the replacements on its first call and
 * keeps the string for later calls.
 */
package com.evnedor.stack.mail;

import com.github.mustachejava.Mustache;

import java.io.StringWriter;

/** Class that holds mustache templates and provide the ability to replace placeholders by our replacements */
public class MustacheMailTemplate implements MailTemplate {
	private final Mustache compiledTitle;
	private final Mustache compiledTemplate;

	public MustacheMailTemplate(Mustache compiledTitle, Mustache compiledTemplate) {
		this.compiledTitle = compiledTitle;
		this.compiledTemplate = compiledTemplate;
	}
	
	@Override
	public BaseMail buildMail(Object replacements) {
		return new BuildedMail(replacements);
	}
	
	private class BuildedMail implements BaseMail {
		private final Object replacements;
		private String buildedTitle;
		private String buildedContent;
		private BuildedMail(Object replacements) {this.replacements = replacements;}
		
		@Override
		public String getTitle() {
			// Rendering happens on the first call, so changes to the replacements made before then
			// show up in the result, and later changes do not.
			if (buildedTitle == null) {
				StringWriter writer = new StringWriter();
				compiledTitle.execute(writer, replacements);
				buildedTitle = writer.toString();				
			}			
			return buildedTitle;
		}
		
		@Override
		public String getContent() {
			if (buildedContent == null) {
				StringWriter writer = new StringWriter();
				compiledTemplate.execute(writer, replacements);	
				buildedContent = writer.toString();
			}
			return buildedContent;
		}
	}
}
