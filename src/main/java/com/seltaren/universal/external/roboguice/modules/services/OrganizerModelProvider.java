/*
 * Lazily creates one OrganizerModel, shared by all provider instances, and has the injector fill
 * its members before returning it.
 */
package com.seltaren.universal.external.roboguice.modules.services;

import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.OrganizerModel;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class OrganizerModelProvider implements Provider<IOrganizerModel> {

    private static IOrganizerModel _instance;

    @Inject
    private Injector _injector;

    @Override
    public IOrganizerModel get() {
        // Locking on the class guards the static field, so concurrent first calls create and
        // inject only one model.
        synchronized (OrganizerModelProvider.class) {
            if (_instance == null) {
                _instance = new OrganizerModel();
                _injector.injectMembers(_instance);
            }
            return _instance;
        }
    }
}
