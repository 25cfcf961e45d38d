/*
 * Binds the mail services: a sender class chosen through the factory methods, a Mustache-based
 * template resolver and a template DAO. The DAO starts as a dummy and switches to the MyBatis
 * implementation when discoverSynergies finds a MyBatisFeature among the stack's features, so that
 * call has to come before buildModule.
 */
package com.evnedor.stack.features;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.evnedor.stack.mail.GmailSender;
import com.evnedor.stack.mail.MailSender;
import com.evnedor.stack.mail.MailTemplateDao;
import com.evnedor.stack.mail.MailTemplateResolver;
import com.evnedor.stack.mail.MustacheMailTemplateResolver;
import com.evnedor.stack.mail.mybatis.MyBatisMailTemplateDao;

import java.util.Collection;
import java.util.Properties;

import javax.servlet.ServletContext;

public class MailFeature implements Feature {

  public static MailFeature withGmailSender() {
    return withMailSender(GmailSender.class);
  }

  public static MailFeature withMailSender(Class<? extends MailSender> mailSenderClass) {
    return new MailFeature(mailSenderClass);
  }

  private final Class<? extends MailSender> mailSenderClass;
  /**
   * Stays the dummy DAO unless discoverSynergies replaces it; buildModule reads this field when
   * the module is created.
   */
  private Class<? extends MailTemplateDao> mailTemplateDaoClass = MailTemplateDao.DummyDao.class;

  private MailFeature(Class<? extends MailSender> mailSenderClass) {
    this.mailSenderClass = mailSenderClass;
  }

  @Override
  public void discoverSynergies(Collection<Feature> allFeatures) {
    // One MyBatisFeature anywhere in the list is enough; its position does not matter.
    if (allFeatures.stream().filter(f -> f instanceof MyBatisFeature).findAny().isPresent()) {
      mailTemplateDaoClass = MyBatisMailTemplateDao.class;
    }
  }

  @Override
  public Module buildModule(Properties properties, ServletContext servletContext) {
    return new AbstractModule() {
      @Override
      protected void configure() {
        // The sender and resolver are eager singletons; the DAO binding has no scope, so Guice
        // creates a new DAO for each injection unless the class declares a scope itself.
        bind(MailSender.class).to(mailSenderClass).asEagerSingleton();
        bind(MailTemplateResolver.class).to(MustacheMailTemplateResolver.class).asEagerSingleton();
        bind(MailTemplateDao.class).to(mailTemplateDaoClass);
      }
    };
  }
}
