package com.evnedor.stack.features;

import com.google.inject.Module;

import java.util.Collection;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * A stack feature is an optional, loosely coupled module that will provide a certain functionality.
 */
public interface Feature {

  /**
   * Return the Module that represents this feature
   */
  Module buildModule(Properties properties, ServletContext servletContext);

  /**
   * Builds servlets and filter configuration for all servlets and filters required by this feature.
   */
  default Optional<ServletModuleConfig> buildServletConfig(Properties properties, ServletContext servletContext) {
    // By default a feature contributes no servlets or filters.
    return Optional.empty();
  }

  /**
   * Mechanism to expose some properties to other modules that would like to discover other features' properties.
   */
  default Object getProperty(String property) {
    // Returns null when the feature exposes nothing under that name.
    return null;
  }

  /**
   * Mechanism to discover the other features of the stack.
   */
  default void discoverSynergies(Collection<Feature> allFeatures) {
  }
}
