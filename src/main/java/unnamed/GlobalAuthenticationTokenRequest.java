/*
 * Prepares a POST to "/authentication-service/tokens" with a flat JSON body of the username and
 * password params. Unlike AuthenticationTokenRequest, the credentials are not wrapped in an outer
 * object, e.g. {"username":"u","password":"p"}.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalAuthenticationTokenRequest extends BaseRestRequest {

	public GlobalAuthenticationTokenRequest() {
		method = HttpRequest.HttpMethod.POST;
	}
	
	public enum GlobalCredentialField {
		username,
		password,
	}

	private void buildBody(Map<String, String> params) {
		JSONObject json = new JSONObject();
		
		try {
			json.put(GlobalCredentialField.username.name(), params.get(GlobalCredentialField.username.name()));
			json.put(GlobalCredentialField.password.name(), params.get(GlobalCredentialField.password.name()));
		} catch (JSONException e) {
			// A failed put is only logged, and whatever was added before it is still serialized
			// into body.
			Log2.error("Unable to create JSON objects", e);
		}
		
		body = json.toString();
	}

	@Override
	public void prepare(String endPoint, Map<String, String> params) {
		try {
			uri = new URI(endPoint + "/authentication-service/tokens");
		} catch (URISyntaxException e) {
			Log2.error("Unable to create URI for resource GlobalAuthenticationTokenResource", e);
		}
		
		buildBody(params);
	}
}
