/*
 * Static holder for a Guice injector that lets code without injection fetch instances through
 * getModel; setInjector must run first.
 */
package com.seltaren.universal.miscellaneous;

import com.google.inject.Inject;
import com.google.inject.Injector;

public class G2MContext {
    private static Injector _injector;

    public static <T> T getModel(Class<T> classz) {
        return _injector.getProvider(classz).get();
    }

    @Inject
    public static void setInjector(Injector injector) {
        _injector = injector;
    }
}
