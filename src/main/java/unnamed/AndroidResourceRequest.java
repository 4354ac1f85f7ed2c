/*
 * Builds a GET request for the "/g2m/android" path under the given endpoint. The params map is
 * ignored and the body stays empty.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class AndroidResourceRequest extends BaseRestRequest {
	
	@Override
	public void prepare(String endPoint, Map<String, String> params) {
		try {
			// /g2m/android
			uri = new URI(endPoint + "/g2m/android");
		} catch (URISyntaxException e) {
			Log2.error("Unable to create URI for resource AndroidResource", e);
		}
	}
}
