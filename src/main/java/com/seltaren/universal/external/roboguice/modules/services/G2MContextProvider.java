/*
 * Supplies the same G2MContext to every injection point.
 */
package com.seltaren.universal.external.roboguice.modules.services;

import com.seltaren.universal.miscellaneous.G2MContext;
import com.google.inject.Provider;

public class G2MContextProvider implements Provider<G2MContext> {

    /**
     * Built once at class load and shared by all provider instances.
     */
    private static final G2MContext _instance = new G2MContext();

    @Override
    public G2MContext get() {
        return _instance;
    }
}
