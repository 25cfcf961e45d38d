/*
 * Builds a single Jetty servlet context at server.baseContext in which GuiceFilter covers every
 * path, so Guice handles all requests in it. The context gets the caller's listener, an optional
 * resource base from server.appResourcesFolder and /index.html as its welcome file. It also turns
 * off directory listing and adds MIME types for three Office formats.
 */
package com.evnedor.stack.jetty;

import com.google.inject.servlet.GuiceFilter;

import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class AllGuiceJettyHandlerBuilder implements JettyHandlerBuilder {

	@Override
	public Handler[] buildHandlers(Properties configurationProperties, ServletContextListener contextListener) {
		// If server.baseContext is missing, this is null and is passed unchanged to
		// setContextPath.
		String baseContext = configurationProperties.getProperty("server.baseContext");
		String appResourcesFolder = configurationProperties.getProperty("server.appResourcesFolder");
		ServletContextHandler apiHandler = new ServletContextHandler();
		apiHandler.setContextPath(baseContext);

		if (appResourcesFolder != null) {
			apiHandler.setResourceBase(appResourcesFolder);
		}
		apiHandler.addEventListener(contextListener);
		// The welcome file is forwarded to, so forwards must reach Guice's default servlet too.
		apiHandler.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
		apiHandler.setWelcomeFiles(new String[] { "/index.html" });
		// Keeps Jetty's default servlet from listing a directory's contents when no welcome file
		// matches.
		apiHandler.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
		apiHandler.getMimeTypes().addMimeMapping("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); //$NON-NLS-1$ //$NON-NLS-2$
		apiHandler.getMimeTypes().addMimeMapping("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"); //$NON-NLS-1$ //$NON-NLS-2$
		apiHandler.getMimeTypes().addMimeMapping("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); //$NON-NLS-1$ //$NON-NLS-2$

		return new Handler[]{ apiHandler };
	}
}
