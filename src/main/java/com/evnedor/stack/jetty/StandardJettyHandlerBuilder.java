/*
 * Builds two Jetty contexts from the configuration. The API context sits at baseContext + "app/",
 * and GuiceFilter handles all of its requests. The root context sits at baseContext, where Jetty's
 * DefaultServlet serves files from server.webFolder. The API handler comes first in the returned
 * array, and HTML in the root context passes through NoCacheFilter.
 */
package com.evnedor.stack.jetty;

import com.google.inject.servlet.GuiceFilter;

import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Prepare API and web root folder handlers.
 */
public class StandardJettyHandlerBuilder implements JettyHandlerBuilder {
	
	/**
	 * @return Api handler under "app/" and root handler serving the web folder
	 */
	@Override
	public Handler[] buildHandlers(Properties configurationProperties, ServletContextListener contextListener) {
		String baseContext = configurationProperties.getProperty("server.baseContext");
		String appResourcesFolder = configurationProperties.getProperty("server.appResourcesFolder");
		ServletContextHandler apiHandler = new ServletContextHandler();
		// The strings are joined as they are, so server.baseContext needs a trailing slash: "/"
		// gives "/app/", but "/site" would give "/siteapp/".
		apiHandler.setContextPath(baseContext + "app/");

		if (appResourcesFolder != null) {
			apiHandler.setResourceBase(appResourcesFolder);
		}

		apiHandler.addEventListener(contextListener);
		
		// Route every api request through Guice
		apiHandler.addFilter(GuiceFilter.class, "/*", null);

		apiHandler.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
		apiHandler.getMimeTypes().addMimeMapping("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); //$NON-NLS-1$ //$NON-NLS-2$
		apiHandler.getMimeTypes().addMimeMapping("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"); //$NON-NLS-1$ //$NON-NLS-2$
		apiHandler.getMimeTypes().addMimeMapping("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); //$NON-NLS-1$ //$NON-NLS-2$
		
		String webFolder = configurationProperties.getProperty("server.webFolder");
		ServletHolder rootHolder = new ServletHolder(DefaultServlet.class);
		rootHolder.setInitParameter("dirAllowed", "false");
		rootHolder.setInitParameter("resourceBase", webFolder);
		// ETags let browsers revalidate static files with conditional requests.
		rootHolder.setInitParameter("etags", "true");
		
		ServletContextHandler rootHandler = new ServletContextHandler();
		rootHandler.setContextPath(baseContext);
		rootHandler.setWelcomeFiles(new String[]{"index.html"});
		rootHandler.addServlet(rootHolder, "/");
		// EnumSet.allOf covers request, forward, include, async and error dispatches, so .html
		// pages reached indirectly, such as the welcome file, also go through NoCacheFilter.
		rootHandler.addFilter(NoCacheFilter.class, "*.html", EnumSet.allOf(DispatcherType.class));
		
		return new Handler[]{ apiHandler, rootHandler };
	}
}
