package com.evnedor.stack.features;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;
import com.evnedor.stack.jetty.NoCacheFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;

public class CoreFeature implements Feature {
  private final ObjectMapper om;
  /**
   * Set by discoverSynergies and read by buildModule; calling buildModule first would dereference
   * a null collection.
   */
  private Collection<Feature> allFeatures;

  public CoreFeature() {
    // With a null mapper, bindings() skips the explicit ObjectMapper binding.
    this(null);
  }

  public CoreFeature(ObjectMapper om) {
    this.om = om;
  }

  @Override
  public Module buildModule(Properties properties, ServletContext servletContext) {
    List<ServletModuleConfig> servletConfigurations = findServletConfigurations(properties, servletContext);
    return new CoreServletModule(properties, servletConfigurations, om);
  }

  @Override
  public void discoverSynergies(Collection<Feature> allFeatures) {
    this.allFeatures = allFeatures;
  }

  private List<ServletModuleConfig> findServletConfigurations(Properties properties, ServletContext servletContext) {
    // Features that return Optional.empty(), the interface default, drop out; the remaining
    // configs keep the order of the features.
    return allFeatures.stream()
        .map(f -> f.buildServletConfig(properties, servletContext))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }

  private static class CoreServletModule extends ServletModule {

    private final Properties properties;
    private final List<ServletModuleConfig> servletConfigurations;
    private final ObjectMapper om;

    public CoreServletModule(Properties properties, List<ServletModuleConfig> servletConfigurations, ObjectMapper om) {
      this.properties = properties;
      this.servletConfigurations = servletConfigurations;
      this.om = om;
    }

    @Override
    protected void configureServlets() {
      bindings();
      // Flattens every config's servlet bindings in feature order; the same list feeds both the
      // eager binding and the URL mapping.
      List<ServletModuleConfig.ServletBinding<HttpServlet>> servletBindings = servletConfigurations.stream()
          .flatMap(sc -> sc.servletBindings.stream())
          .collect(Collectors.toList());
      servletBindings(servletBindings);
      servletServings(servletBindings);
      filters();
    }

    private void bindings() {
      Names.bindProperties(binder(), properties);
      // Eager singletons are created while the injector is built, not on the first request.
      bind(ObjectMapperProvider.class).asEagerSingleton();
      bind(CharsetPreProcessInterceptor.class).asEagerSingleton();
      // When no mapper was given, ObjectMapperProvider receives whatever ObjectMapper Guice can
      // build on its own.
      if (this.om != null) bind(ObjectMapper.class).toInstance(om);
    }

    private void servletBindings(List<ServletModuleConfig.ServletBinding<HttpServlet>> servletBindings) {
      bind(DefaultServlet.class).asEagerSingleton();
      bind(HttpServlet30Dispatcher.class).asEagerSingleton();
      // Collected into a set so that a servlet class mapped at several paths is bound only once; a
      // second identical binding would make Guice fail.
      servletBindings.stream()
          .map(b -> b.servletOrFilter)
          .collect(Collectors.toSet())
          .forEach(c -> bind(c).asEagerSingleton());
    }

    private void servletServings(List<ServletModuleConfig.ServletBinding<HttpServlet>> servletBindings) {
      servletBindings.forEach(b -> serve(b.path).with(b.servletOrFilter, b.initParams));
      // The mapping prefix makes RESTEasy strip /api before it matches resource paths; for
      // example, /api/users is matched as /users.
      serve("/api/*").with(HttpServlet30Dispatcher.class, ImmutableMap.of(
          "resteasy.guice.modules", "org.jboss.resteasy.plugins.guice.ext.JaxrsModule",
          "resteasy.servlet.mapping.prefix", "/api"));
      // Catch-all: any request not matched above goes to Jetty's DefaultServlet.
      serve("/*").with(DefaultServlet.class);
    }

    /**
     * Filters run in registration order: NoCacheFilter first, then IntellijFilter in dev mode,
     * then each feature's filters in feature order.
     */
    private void filters() {
      // servlet filters
      bind(NoCacheFilter.class).asEagerSingleton();
      filter("/api/*").through(NoCacheFilter.class);
      // Only the exact lowercase string true turns this on; TRUE or a missing property leaves
      // IntellijFilter off.
      if (Boolean.toString(true).equals(properties.getProperty("server.devMode"))) {
        bind(IntellijFilter.class).asEagerSingleton();
        filter("/*").through(IntellijFilter.class);
      }

      // other filters
      servletConfigurations.stream()
          .flatMap(sc -> sc.filterBindings.stream())
          .forEach(b -> filter(b.path).through(b.servletOrFilter, b.initParams));
    }

    @Provides
    @Named("configuration.properties")
    Properties getConfigurationProperties() {
      return properties;
    }
  }

  /**
   * Installed on every path only in dev mode; it adds cross-origin headers to each response before
   * passing the request down the chain.
   */
  private static class IntellijFilter implements Filter {
    public IntellijFilter() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
      HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
      httpServletResponse.setHeader("Access-Control-Allow-Origin", "http://localhost:36123");
      httpServletResponse.setHeader("Access-Control-Allow-Credentials", "true");
      httpServletResponse.setHeader("Access-Control-Allow-Methods", "GET, PUT, POST, DELETE, OPTIONS");
      // Browsers may cache a preflight answer for 1000 seconds.
      httpServletResponse.setHeader("Access-Control-Max-Age", "1000");
      httpServletResponse.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Requested-With");

      System.out.println("Apply filter");
      filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
  }

  @Provider
  @ServerInterceptor
  public static class CharsetPreProcessInterceptor implements ContainerRequestFilter {
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
      // Set on every request so that multipart parts without their own content type or charset are
      // read as UTF-8 text.
      requestContext.setProperty("resteasy.provider.multipart.inputpart.defaultContentType", "text/plain; charset=UTF-8");
      requestContext.setProperty("resteasy.provider.multipart.inputpart.defaultCharset", "UTF-8");
    }
  }

  /**
   * Returns the injected mapper for every type, so RESTEasy's Jackson handling uses the mapper
   * configured for the stack.
   */
  @Provider
  public static class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
    final ObjectMapper objectMapper;

    @Inject
    public ObjectMapperProvider(ObjectMapper objectMapper) {
      this.objectMapper = objectMapper;
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
      return objectMapper;
    }
  }
}
