/*
 * Creates resource objects by reflection from their class, using its no-argument constructor, and
 * logs failures instead of throwing them.
 */
package com.seltaren.universal.networking.rest;

import com.seltaren.foundation.basicLogger.Log;

public class RestResourceFactory implements IRestResourceFactory {

    @Override
    public IRestResource create(Class<? extends IRestResource> clazz) {
        IRestResource result = null;
        try {
            result = clazz.newInstance();
        } catch (InstantiationException e) {
            Log.error(RestResourceFactory.class.getSimpleName() + "<" + clazz.getSimpleName() + ">" + ".create failed to instantiate a new instance of "
                    + clazz.getSimpleName(), e);
        } catch (IllegalAccessException e) {
            Log.error(RestResourceFactory.class.getSimpleName() + "<" + clazz.getSimpleName() + ">" + ".create could not access " + clazz.getSimpleName(), e);
        }
        // Null when instantiation failed, so callers must check before calling constructFrom on
        // the result.
        return result;
    }

}
