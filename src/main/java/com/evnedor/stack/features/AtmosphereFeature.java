package com.evnedor.stack.features;

import com.google.inject.Module;
import com.evnedor.stack.atmosphere.AtmosphereModule;
import com.evnedor.stack.atmosphere.QsAtmosphereServlet;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.ServletContext;

public class AtmosphereFeature implements Feature {
  public static AtmosphereFeature defaultFeature() {
    return new AtmosphereFeature();
  }

  /**
   * Private, so instances come only from defaultFeature.
   */
  private AtmosphereFeature() {
  }

  @Override
  public Module buildModule(Properties properties, ServletContext servletContext) {
    return new AtmosphereModule();
  }

  @Override
  public Optional<ServletModuleConfig> buildServletConfig(Properties properties, ServletContext servletContext) {
    Map<String, String> initParams = new HashMap<>();
    initParams.put("org.atmosphere.websocket.messageContentType", "application/json");
    initParams.put("org.atmosphere.cpr.AtmosphereInterceptor",
        "org.atmosphere.interceptor.ShiroInterceptor, org.atmosphere.client.TrackMessageSizeInterceptor");
    // Only a servlet entry is added to the empty config; this feature contributes no filters.
    return Optional.of(ServletModuleConfig.empty()
        .addServlet("/api/ws/*", QsAtmosphereServlet.class, initParams));
  }
}
