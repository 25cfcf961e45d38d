/*
 * Atmosphere servlet that takes its framework and RESTEasy dispatcher from Guice and routes every
 * request it handles to that dispatcher, so the REST resources can also be reached through
 * Atmosphere's transports. The handler and the framework must be set up before super.init runs.
 */
package com.evnedor.stack.atmosphere;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereServlet;
import org.atmosphere.cpr.InitializerFrameworkSetter;
import org.atmosphere.handler.ReflectorServletProcessor;
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;

public class QsAtmosphereServlet extends AtmosphereServlet {

  private static final long serialVersionUID = -5422164569703366953L;

  private final transient AtmosphereFramework framework;
  private final HttpServlet30Dispatcher servlet;

  @Inject
  public QsAtmosphereServlet(AtmosphereFramework framework, HttpServlet30Dispatcher servlet) {
    this.framework = framework;
    this.servlet = servlet;
  }

  @Override
  public void init(ServletConfig sc) throws ServletException {
    // All requests are mapped to the RESTEasy Servlet.
    ReflectorServletProcessor rsp = new ReflectorServletProcessor();
    rsp.setServlet(servlet);
    // Registering at "/" sends every path that reaches this servlet to the processor that wraps
    // the RESTEasy dispatcher.
    this.framework.addAtmosphereHandler("/", rsp);
    // The framework is handed to the initializer before super.init, so initialization works on the
    // injected framework that already holds the handler.
    InitializerFrameworkSetter.setFrameworkInInitializer(initializer, this.framework);
    super.init(sc);
  }
}
