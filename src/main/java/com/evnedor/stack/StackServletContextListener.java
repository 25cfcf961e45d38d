/*
 * Connects Jetty's servlet context lifecycle to Guice. When the context starts, the Guice
 * superclass calls getInjector, which first lets every feature see the full feature list and then
 * builds one injector from the extra modules plus each feature's module. The configured listener
 * keys are then resolved from that injector and notified in list order, and on shutdown the same
 * instances are told the context is destroyed. The injector and servletContext fields carry state
 * between these steps, so contextInitialized must run first.
 */
package com.evnedor.stack;

import com.google.common.collect.Iterables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceServletContextListener;
import com.evnedor.stack.features.Feature;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StackServletContextListener extends GuiceServletContextListener {

  private final Properties properties;
  private final List<Feature> features;
  private final List<Module> additionalModules;
  private final List<Key<? extends ServletContextListener>> contextListeners;
  private Injector injector;
  private ServletContext servletContext;
  private List<ServletContextListener> listenerInstances;

  public StackServletContextListener(
      Properties properties,
      List<Feature> features,
      List<Module> additionalModules,
      List<Key<? extends ServletContextListener>> contextListeners) {

    this.properties = properties;
    this.features = features;
    this.additionalModules = additionalModules;
    this.contextListeners = contextListeners;
  }

  @Override
  public void contextInitialized(ServletContextEvent servletContextEvent) {
    // Stored before super.contextInitialized, because getInjector is called from there and passes
    // this context to each feature's buildModule.
    this.servletContext = servletContextEvent.getServletContext();

    super.contextInitialized(servletContextEvent);
    // the injector is now created, thus we get all ContextListeners instances and call their contextInitialized()
    this.listenerInstances = contextListeners.stream()
        .map(c -> injector.getInstance(c))
        .collect(Collectors.toList());
    // Every listener is instantiated before any is initialized, and initialization follows key
    // order, starting with the RESTEasy bootstrap.
    listenerInstances.forEach(l -> l.contextInitialized(servletContextEvent));
  }

  @Override
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    super.contextDestroyed(servletContextEvent);
    // The Guice superclass tears down first; the listeners are then notified in the same order in
    // which they were initialized.
    listenerInstances.forEach(l -> l.contextDestroyed(servletContextEvent));
  }

  @Override
  protected Injector getInjector() {
    // All discoverSynergies calls finish before any buildModule call, so MailFeature can switch
    // its DAO and CoreFeature can gather every feature's servlet config.
    features.forEach(f -> f.discoverSynergies(features));
    injector = Guice.createInjector(Iterables.concat(
        additionalModules,
        features.stream()
            .map(f -> f.buildModule(properties, servletContext))
            .collect(Collectors.toList())
    ));
    // Kept in the field because contextInitialized resolves the listener keys from this injector.
    return injector;
  }
}
