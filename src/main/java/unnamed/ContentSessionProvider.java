/*
 * Guice provider for one ContentSession created when the class loads; get and getInstance both
 * return that same object every time.
 */
package unnamed;

import com.google.inject.Provider;

public class ContentSessionProvider implements Provider {

    private final static ContentSession instance = new ContentSession();

    public ContentSession getInstance() {
        return instance;
    }

    @Override
    public Object get() {
        return getInstance();
    }

}
