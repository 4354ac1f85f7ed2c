/*
 * Prepares a POST to "/user/rest/user/authToken" whose JSON body wraps the email and password
 * params under a "userCredentials" object. prepare sets the URI first and still builds the body if
 * the URI fails, so body is always set when prepare returns.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationTokenRequest extends BaseRestRequest {

	public AuthenticationTokenRequest() {
		method = HttpRequest.HttpMethod.POST;
	}

	public enum CredentialField {
		email,
		password,
	}

	private void buildBody(Map<String, String> params) {
		JSONObject userCredentials = new JSONObject();
		JSONObject root = new JSONObject();

		try {
			userCredentials.put(CredentialField.email.name(), params.get(CredentialField.email.name()));
			userCredentials.put(CredentialField.password.name(), params.get(CredentialField.password.name()));
			// The body takes the form {"userCredentials":{"email":...,"password":...}}.
			root.put("userCredentials", userCredentials);
		} catch (JSONException e) {
			Log2.error("Unable to create JSON objects", e);
		}

		body = root.toString();
	}

	@Override
	public void prepare(String endPoint, Map<String, String> params) {
		try {
			uri = new URI(endPoint + "/user/rest/user/authToken");
		} catch (URISyntaxException e) {
			Log2.error("Unable to create URI for resource AuthenticationTokenResource", e);
		}

		buildBody(params);
	}
}
