/*
 * Builds and runs an embedded Jetty server from a Properties object plus the features, Guice
 * modules and servlet context listeners that callers register. The with* methods only record
 * settings and return the same instance, so they can be chained before start(), and nothing is
 * built until then. start() first sends standard output and error to a rolling file when
 * server.logFolder is set. It then calls createServer(), which puts the core feature at the front
 * of the feature list and passes all collected state to a StackServletContextListener that the
 * handler builder wires into Jetty. start() blocks in join() until the server stops.
 */
package com.evnedor.stack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.inject.Key;
import com.google.inject.Module;
import com.evnedor.stack.features.CoreFeature;
import com.evnedor.stack.features.Feature;
import com.evnedor.stack.jetty.JettyHandlerBuilder;
import com.evnedor.stack.jetty.StandardJettyHandlerBuilder;
import com.evnedor.stack.utils.Utils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.RolloverFileOutputStream;
import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;

public class QtsStack {

  /**
   * Starts with empty properties, so server.port must be supplied later through
   * withAdditionalProperties, or createServer fails when it parses a missing port.
   */
  public static QtsStack newEmptyStack() {
    return new QtsStack(new Properties());
  }

  /**
   * The Properties object returned by Utils.readProperties is kept, and withAdditionalProperties
   * later mutates it.
   */
  public static QtsStack usingPropertiesFile(String file) {
    return new QtsStack(Utils.readProperties(file));
  }

  private final Properties properties;
  /**
   * Replaceable through withJettyHandlerBuilder; createServer asks it for Jetty handlers, giving
   * it the properties and the stack listener.
   */
  private JettyHandlerBuilder jettyHandlerBuilder = new StandardJettyHandlerBuilder();
  private final List<Feature> features = new ArrayList<>();
  private final List<Module> additionalModules = new ArrayList<>();
  private final List<Key<? extends ServletContextListener>> contextListeners = new ArrayList<>();
  /**
   * Holds no ObjectMapper unless withDefaultObjectMapper replaces it; createServer inserts
   * whichever instance is current at the front of the features.
   */
  private CoreFeature coreFeature;

  QtsStack(Properties properties) {
    this.properties = properties;
    coreFeature = new CoreFeature();
    // The RESTEasy Guice bootstrap listener is the first key, so StackServletContextListener
    // resolves and initializes it before any listener added through withContextListener.
    this.contextListeners.add(Key.get(GuiceResteasyBootstrapServletContextListener.class));
  }

  public QtsStack withAdditionalProperties(Properties additionalProperties) {
    // putAll overwrites keys that already exist, so a later call overrides both the file and
    // earlier additions.
    this.properties.putAll(additionalProperties);
    return this;
  }

  public QtsStack withJettyHandlerBuilder(JettyHandlerBuilder jettyHandlerBuilder) {
    this.jettyHandlerBuilder = jettyHandlerBuilder;
    return this;
  }

  public QtsStack withAdditionalModules(Module... modules) {
    this.additionalModules.addAll(Arrays.asList(modules));
    return this;
  }

  public QtsStack withContextListener(Class<? extends ServletContextListener> contextListener) {
    this.contextListeners.add(Key.get(contextListener));
    return this;
  }

  public QtsStack withDefaultObjectMapper() {
    // Replaces any earlier CoreFeature, so the last call made before start decides which mapper
    // gets bound.
    this.coreFeature = new CoreFeature(createDefaultObjectMapper());
    return this;
  }

  private ObjectMapper createDefaultObjectMapper() {
    ObjectMapper result = new ObjectMapper();
    result.registerModules(new Jdk8Module(), new JavaTimeModule());
    // With JavaTimeModule registered and timestamps disabled, java.time values are written as
    // ISO-8601 strings instead of numbers.
    result.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    return result;
  }

  public QtsStack withFeatures(Feature... features) {
    this.features.addAll(Arrays.asList(features));
    return this;
  }

  public void start() {
    new StackServer().start();
  }

  protected Server createServer() {
    // Index 0 makes CoreFeature the first feature to receive discoverSynergies and buildModule,
    // and places its module ahead of the other features' modules.
    features.add(0, coreFeature);
    // server.port must be present and numeric; otherwise Integer.parseInt throws
    // NumberFormatException before any server exists.
    Server server = new Server(Integer.parseInt(properties.getProperty("server.port")));
    // Registers a JVM shutdown hook that stops Jetty when the process exits.
    server.setStopAtShutdown(true);

    HandlerList handlerList = new HandlerList();
    handlerList.setHandlers(jettyHandlerBuilder.buildHandlers(
        properties,
        new StackServletContextListener(properties, features, additionalModules, contextListeners)));
    server.setHandler(handlerList);
    return server;
  }

  private class StackServer {
    public void start() {
      // Runs before createServer so that anything printed from this point on already goes to the
      // log file.
      configureLogging();
      Server server = createServer();
      try {
        server.start();
        // join blocks the caller until the server stops, so start() does not return while the
        // server is serving.
        server.join();
      } catch (InterruptedException e) {
        // Both checked exceptions are rethrown as unchecked exceptions that keep the original
        // message and cause.
        throw new RuntimeException(e.getMessage(), e);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }

    private void configureLogging() {
      String logFolder = QtsStack.this.properties.getProperty("server.logFolder");
      // Without server.logFolder, System.out and System.err stay as they are.
      if (!Strings.isNullOrEmpty(logFolder)) {
        try {
          // The folder is concatenated directly, so the property needs its own trailing separator;
          // for example, logs/ gives logs/stderrout.log, but logs gives logsstderrout.log.
          RolloverFileOutputStream outputStream = new RolloverFileOutputStream(logFolder + "stderrout.log",
              false, 0, TimeZone.getDefault(), "", "yyyy-MM-dd_HH-mm");
          // With autoflush on, each println is written through at once; both redirected streams
          // share this single UTF-8 PrintStream.
          PrintStream printStream = new PrintStream(outputStream, true, Charsets.UTF_8.name());
          System.setErr(printStream);
          System.setOut(printStream);
        } catch (IOException e) {
          // A failure to open the log file surfaces as an unchecked LoggingConfigurationFailed and
          // aborts start before the server is built.
          throw new LoggingConfigurationFailed(e.getMessage(), e);
        }
      }
    }
  }

  public static class LoggingConfigurationFailed extends RuntimeException {
    private static final long serialVersionUID = -6513126425019485576L;

    public LoggingConfigurationFailed(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
