/*
 * Binds a single Atmosphere framework per injector and provides its broadcaster and resource
 * factories from it, so all injection points see factories that belong to the same framework.
 */
package com.evnedor.stack.atmosphere;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereResourceFactory;
import org.atmosphere.cpr.BroadcasterFactory;

public class AtmosphereModule extends AbstractModule {

  @Override
  protected void configure() {
    // One instance, created together with the module, is shared by QsAtmosphereServlet and both
    // provider methods below.
    bind(AtmosphereFramework.class).toInstance(new AtmosphereFramework(false, true));
  }

  @Provides
  BroadcasterFactory provideBroadcasterFactory(final AtmosphereFramework atmosphereFramework) {
    return atmosphereFramework.getBroadcasterFactory();
  }

  @Provides
  AtmosphereResourceFactory provideAtmosphereResourceFactory(final AtmosphereFramework atmosphereFramework) {
    return atmosphereFramework.atmosphereFactory();
  }
}
