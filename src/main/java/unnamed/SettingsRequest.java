/*
 * Prepares a GET for "/meeting/rest/2/settings" under the endpoint. The params are ignored and the
 * body stays empty.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class SettingsRequest extends BaseRestRequest {
	public SettingsRequest() {
		method = HttpRequest.HttpMethod.GET;
	}

	@Override
	public void prepare(String endPoint, Map<String, String> params) {
		try {
			uri = new URI(endPoint + "/meeting/rest/2/settings");
		} catch (URISyntaxException e) {
			Log2.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
}
