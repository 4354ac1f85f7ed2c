/*
 * Logs a user in against a global account service first and can fall back to a legacy service,
 * reporting an integer code and an AuthToken or null through a ResponseCallback. loginGlobal
 * stores the credentials because GlobalLoginCallback may later call loginLegacy with them. The
 * code passed along can surface in LegacyLoginCallback's own result. authenticate sends an
 * expire-token request and uses the token's valid flag to pick the URL.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginService implements LoginApi {
    private String username;
    private String password;

    /**
     * Uses the credentials saved by loginGlobal, so it works only after that call. globalErrorCode
     * goes to the callback, where 23 survives a 401 or 404 reply.
     */
    private void loginLegacy(ResponseCallback listener, int globalErrorCode) {
        Map<String, String> requestFields = new HashMap<>();
        requestFields.put(AuthenticationTokenRequest.CredentialField.email.name(), username);
        requestFields.put(AuthenticationTokenRequest.CredentialField.password.name(), password);

        RestRequest request = new AuthenticationTokenRequest();
        request.prepare(UrlConfig.getInstance().getLegacyUrl(), requestFields);

        RestClient client = new RestClient();
        client.send(request, new LegacyLoginCallback(listener, globalErrorCode));
    }

    @Override
    public void authenticate(AuthTokenInfo auth, final ResponseCallback listener) {
        RestClient client = new RestClient();
        UrlConfig uc = UrlConfig.getInstance();
        String url = uc.getLegacyUrl();

        if (!auth.isValid()) {
            url = uc.getIslUrl();
        }

        RestRequest request = new ExpireAuthTokenRequest();
        request.prepare(url, null);

        client.sendWithAuth(auth, request, new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response) {
                int resultCode;
                switch (response.statusCode) {
                    case 200:
                        // success, nothing to do
                        resultCode = 1;
                        break;

                    default:
                        resultCode = 2;
                        AppLog.error("Error making authenticateUser request, httpResponse: " + response.statusCode);
                        break;
                }
                listener.onResult(resultCode, null);
            }
        });
    }

    @Override
    public void loginGlobal(String username, String password, final ResponseCallback listener )
    {
        this.username = username;
        this.password = password;

        Map<String, String> requestFields = new HashMap<>();
        requestFields.put(GlobalAuthenticationTokenRequest.GlobalCredentialField.username.name(), this.username);
        requestFields.put(GlobalAuthenticationTokenRequest.GlobalCredentialField.password.name(), this.password);

        RestRequest request = new GlobalAuthenticationTokenRequest();
        request.prepare(UrlConfig.getInstance().getGlobalUrl(), requestFields);

        RestClient client = new RestClient();
        client.send(request, new GlobalLoginCallback(listener));
    }

    class GlobalLoginCallback implements ResponseListener {
        @Override
        public void onResponse(HttpResponse response) {

            AuthToken authToken = null;

            int resultCode;

            // The version check runs before the status is read. A required upgrade yields 38, and
            // a newer version on an unregistered install yields 37, both with a null token and no
            // further request.
            VersionChecker.getInstance().reset();
            if(VersionChecker.getInstance().isNewVersionAvailable())
            {
                if(VersionChecker.getInstance().isForceUpgradeRequired())
                {
                    listener.onResult(38, null);
                    return;
                }
                if(!AppEnvironment.getInstance().isRegistered())
                {
                    listener.onResult(37, null);
                    return;
                }
            }

            switch (response.statusCode) {
                case 201:
                    try {

                        JSONObject json = new JSONObject(response.body);

                        // Accounts without the ROLE_G2M_ORGANIZER authority fall back to the legacy login
                        JSONArray grantedAuthorities = json.optJSONArray("grantedAuthorities");
                        // A missing grantedAuthorities array, or one without that authority,
                        // retries against legacy with 23. A legacy 401 or 404 is then reported as
                        // 23 instead of 0.
                        if (grantedAuthorities == null || !grantedAuthorities.toString().contains("ROLE_G2M_ORGANIZER"))
                        {
                            loginLegacy(listener, 23);
                            AppLog.debug("Login to global succeeded but the account is missing the ROLE_G2M_ORGANIZER authority");
                            return;
                        }

                        // On this path the listener is not called here; it is handed to
                        // AccountSettingsLoader with the token.
                        authToken = new AuthToken();
                        authToken.setType("User");
                        // org.json getString throws when "token" is missing rather than returning
                        // null, so that case ends in the catch with code 2.
                        authToken.setToken(json.getString("token") != null ? json.getString("token") : "");
                        authToken.setLevel(json.has("code") ? json.getInt("code") : 0);
                        authToken.setValid(false);

                        AccountSettingsLoader.getInstance().load(authToken, listener);
                        return;

                    } catch (Exception e) {
                        AppLog.error("Error making authenticateUser request to global: ", e);
                        resultCode = 2;
                    }
                    break;

                // INVALID_PASSWORD retries legacy with 0. LOCKOUT_SOFT and LOCKOUT_HARD return
                // code 1 with a token of level 1 or 2, and any other 400 body returns 1 with a
                // null token.
                case 400:
                    String responseBody = response.body;

                    // Interpret error response
                    if (responseBody.contains("INVALID_PASSWORD")) {
                        // Try login with legacy
                        loginLegacy(listener, 0);
                        return;
                    } else if (responseBody.contains("LOCKOUT_SOFT")) {
                        authToken = new AuthToken();
                        authToken.setLevel(1);

                        AppLog.error("Error making authenticateUser request to global, httpResponse: " + response.statusCode);
                    } else if (responseBody.contains("LOCKOUT_HARD")) {
                        authToken = new AuthToken();
                        authToken.setLevel(2);

                        AppLog.error("Error making authenticateUser request to global , httpResponse: " + response.statusCode);
                    }

                    resultCode = 1;
                    break;

                case 500:
                    AppLog.error("Error making authenticateUser request to global, httpResponse: " + response.statusCode);
                    resultCode = 2;
                    break;

                // Statuses other than 201, 400 and 500 retry legacy, carrying 2.
                default:
                    // Try login with legacy
                    loginLegacy(listener, 2);
                    return;
            }

            listener.onResult(resultCode, authToken);
        }

        // Members
        ResponseCallback listener;

        private GlobalLoginCallback(ResponseCallback listener) {
            this.listener = listener;
        }
    }

    /**
     * Gives 1 with a valid token on 200 and 2 on a parse failure or unexpected status. For 401 or
     * 404 it gives 0, or the carried 23.
     */
    class LegacyLoginCallback implements ResponseListener {
        @Override
        public void onResponse(HttpResponse response) {

            AuthToken authToken = null;

            int resultCode;
            switch (response.statusCode) {
                case 200:

                    try {

                        JSONObject json = new JSONObject(response.body);
                        authToken = new AuthToken();

                        // A missing "user" object or a missing "authMethod" or "token" field
                        // throws, giving 2.
                        JSONObject user = json.getJSONObject("user");

                        authToken.setType(user.getString("authMethod") != null ? user.getString("authMethod") : "");
                        authToken.setToken(user.getString("token") != null ? user.getString("token") : "");
                        authToken.setLevel(user.has("code") ? user.getInt("code") : 0);
                        authToken.setValid(true);

                        resultCode = 1;

                    } catch (Exception e) {
                        AppLog.error("Error making authenticateUser request to legacy: ", e);
                        resultCode = 2;
                    }
                    break;
                case 404:
                case 401:
                    if (globalError == 23)
                    {
                        resultCode = globalError;
                        AppLog.debug("Account did not exist on legacy. Showing dialog to take user to commerce.");
                    }
                    else
                    {
                        resultCode = 0;
                    }
                    break;
                default:
                    resultCode = 2;
                    AppLog.error("Error making authenticateUser request, httpResponse: " + response.statusCode);
                    break;
            }

            listener.onResult(resultCode, authToken);
        }

        // Members
        private ResponseCallback listener;
        private int globalError;

        private LegacyLoginCallback(ResponseCallback listener, int globalError) {
            this.listener = listener;
            this.globalError = globalError;
        }
    }
}
