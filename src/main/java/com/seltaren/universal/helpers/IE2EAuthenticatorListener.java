/*
 * Callbacks for end-to-end meeting security. e2eSecurityFailed receives one of the four reason
 * codes declared here, and e2eSecurityAuthenticated reports success and may throw.
 */
package com.seltaren.universal.helpers;

public interface IE2EAuthenticatorListener
{
    public static final int E2E_AUTHENTICATOR_SOME_ERROR = 1;
    public static final int E2E_AUTHENTICATOR_PASSWORD_REQUIRED = 2;
    public static final int E2E_AUTHENTICATOR_PASSWORD_INVALID = 3;
    public static final int E2E_AUTHENTICATOR_PASSWORD_MAXIMUM_ATTEMPTS_REACHED = 4;
    
    public void e2eSecurityFailed(int failureReason);
    public void e2eSecurityAuthenticated() throws Exception;
}
