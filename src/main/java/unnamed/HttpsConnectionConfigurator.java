/*
 * Callback handed an HttpsURLConnection so that an implementation can adjust its settings.
 */
package unnamed;

import javax.net.ssl.HttpsURLConnection;

public interface HttpsConnectionConfigurator {

    public void configure(HttpsURLConnection urlConnection);
}
