/*
 * Turns configuration properties and a context listener into the Jetty handlers the server runs.
 */
package com.evnedor.stack.jetty;

import java.util.Properties;

import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Handler;

public interface JettyHandlerBuilder {
	Handler[] buildHandlers(Properties configurationProperties, ServletContextListener contextListener);
}
