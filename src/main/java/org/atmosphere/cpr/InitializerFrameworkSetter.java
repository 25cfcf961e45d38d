package org.atmosphere.cpr;

/**
 * Lives in Atmosphere's package to set an initializer's framework field from outside that package.
 */
public class InitializerFrameworkSetter {
    private InitializerFrameworkSetter() {
    }

    public static void setFrameworkInInitializer(AtmosphereFrameworkInitializer initializer, AtmosphereFramework framework) {
        // The framework field is visible only inside this package, which is why this setter is
        // declared in it.
        initializer.framework = framework;
    }
}
