/*
 * Keeps environment variables for Robolectric in a map in the JVM, in place of libcore's Linux
 * calls. This lets Os.setenv and getenv work in tests, for example for DM_STUB_START.
 * Host.newProcess clears the map.
 */
package com.elvinex.d2r;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** The host's environment, which Robolectric's libcore lacks: setenv/getenv/environ kept in the JVM. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class EnvShadow extends ShadowLinux {
    /**
     * Every access locks ENV because other threads may read it while a test writes, and the
     * TreeMap keeps environ sorted by name.
     */
    static final Map<String, String> ENV = new TreeMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        synchronized (ENV) {
            // As with setenv(3), a false overwrite keeps an existing value.
            if (overwrite || !ENV.containsKey(name)) ENV.put(name, value);
        }
    }

    @Implementation
    protected void unsetenv(String name) {
        synchronized (ENV) {
            ENV.remove(name);
        }
    }

    @Implementation
    protected String getenv(String name) {
        synchronized (ENV) {
            return ENV.get(name);
        }
    }

    @Implementation
    protected String[] environ() {
        synchronized (ENV) {
            return ENV.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
        }
    }
}
