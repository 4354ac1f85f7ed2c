/*
 * Describes a GET request for one webinar. prepare builds the URI from the base url and the
 * properties map. It queries by id when an id is present and otherwise puts the webinar key in the
 * path.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebinarInfoResource extends BaseRestRequest {

	public enum WebinarParam {WebinarId, WebinarKey}

	public WebinarInfoResource() {
		method = HttpRequest.HttpMethod.GET;
		uri = null;
	}

	@Override
	public void prepare(String url, Map<String, String> properties) {
		String webinarKey = properties.get(WebinarParam.WebinarKey.name());
		String webinarId = properties.get(WebinarParam.WebinarId.name());

		String requestPath = null;
		if(webinarId != null) {
			requestPath = "/api/webinars?id=" + webinarId;
		} else {
			// If neither property is present, the path ends in "null", because string
			// concatenation renders a null key that way.
			requestPath = "/api/webinars/" + webinarKey;
		}

		try {
			uri = new URI(url + requestPath);
		} catch(URISyntaxException e) {
			// On a malformed URI the error is only logged, and uri keeps whatever value it held
			// before.
			G2MLog.error("Unable to create URI for resource WebinarInfoResource", e);
		}
	}

}
