/*
 * Builds a GET request for "/g2m/buildMappings" under the endpoint. The params are ignored and the
 * body stays empty.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class BuildMappingsRequest extends BaseRestRequest {

	@Override
	public void prepare(String endPoint, Map<String, String> params) {
		try {
			uri = new URI(endPoint + "/g2m/buildMappings");
		} catch (URISyntaxException e) {
			Log2.error("Unable to create URI for resource AndroidResource", e);
		}
	}

}
