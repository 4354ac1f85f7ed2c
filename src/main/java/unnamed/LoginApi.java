/*
 * Login contract implemented by LoginService: credential login and token authentication.
 */
package unnamed;

public interface LoginApi
{
    void loginGlobal(String username, String password, ResponseCallback callback);
    void authenticate(AuthTokenInfo token, ResponseCallback callback);
}
