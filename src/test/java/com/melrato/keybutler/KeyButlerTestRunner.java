/*
 * Runs every test class in one Robolectric sandbox whose instrumenting class loader does not load
 * org.apache.http classes, leaving them to the test classpath.
 */
package com.melrato.keybutler;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one runner of every test class: a single Robolectric sandbox, with org.apache.http.* taken from the
 * httpclient jars (declared before android-all in the pom) instead of android-all's legacy copies.
 * Robolectric caches sandboxes without regard to packagesToNotAcquire, so no test class may use another runner.
 */
public class KeyButlerTestRunner extends RobolectricTestRunner {
    public KeyButlerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration for the method, so every other sandbox setting
        // stays as Robolectric chooses it and only the package exclusion is added.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
