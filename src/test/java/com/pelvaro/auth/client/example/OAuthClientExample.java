package com.pelvaro.auth.client.example;

import android.app.Application;

import com.pelvaro.auth.client.AuthUtility;
import com.pelvaro.auth.client.HttpTransport;
import com.pelvaro.auth.client.IAutoLoginUrlHandler;
import com.pelvaro.auth.client.IHttpAuthorizer;
import com.pelvaro.auth.client.IHttpTokenAgent;
import com.pelvaro.auth.client.IHttpTokenConsumer;
import com.pelvaro.auth.client.IOAuthPasswordAuthorizerBuilder;
import com.pelvaro.auth.client.IRevokeTokenCallback;
import com.pelvaro.auth.client.OAuthCodeGrantAuthorizerBuilder;
import com.pelvaro.auth.client.OAuthPasswordAuthorizerBuilder;
import com.pelvaro.auth.client.TokenAgentFactory;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.oauth.OAuthStandIn;

/**
 * The README's example of the OAuth client library, against the stand-in sign-in service:
 * <pre>mvn -q -B test -Dtest=OAuthClientExample</pre>
 * Robolectric hosts it because the builders look for Android's classes, which the test class path
 * holds; Conscrypt is kept out because it breaks the JDK's TLS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OAuthClientExample {

	@Test
	public void run() throws Exception {
		final OAuthStandIn service = OAuthStandIn.start()
			.addClient("example-app", "example-secret")
			.addUser("alice", "wonderland");
		// The service's certificate is self-signed: this program's https connections trust it.
		SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(service.clientTrust().getSocketFactory());
		ExecutorService executor = Executors.newCachedThreadPool();
		try {
			// A password authorizer: the credentials source gives the user's name and password.
			IHttpAuthorizer password = passwordBuilder(service, executor).build();
			IHttpTokenAgent agent = tokenAgent(password);
			System.out.println("password grant: Authorization: " + agent.getAuthorizationHeaderValue("POST", service.uri("/autologin")));

			// An authorized request: a one-time sign-in URL for a page of the web app.
			AuthUtility utility = new AuthUtility(HttpTransport.HttpURLConnection, null, executor, executor);
			System.out.println("authorized request: " + autoLoginUrl(utility, password, service.uri("/autologin")));

			// Save the persistent state and build again from it: the same token, no new sign-in.
			byte[] state = password.getPersistentState();
			IHttpAuthorizer restored = passwordBuilder(service, executor).setPersistentState(state).build();
			System.out.println("restored from " + state.length + " bytes: Authorization: "
				+ tokenAgent(restored).getAuthorizationHeaderValue("GET", service.uri("/")));

			// A code-grant authorizer: the user signs in on the grant page (here the stand-in's
			// own user agent fills in its form) and the redirect carries the code.
			IHttpAuthorizer codeGrant = new OAuthCodeGrantAuthorizerBuilder()
				.setTokenUri(service.uri("/token"))
				.setRevokeUri(service.uri("/revoke"))
				.setGrantUri(service.uri("/authorize"))
				.setRedirectUri(service.uri("/signed-in"))
				.setClientId("example-app")
				.setClientSecret("example-secret")
				.setScope("meetings")
				.setTokenAgentFactory(new TokenAgentFactory())
				.setOffThreadExecutor(executor)
				.setCallbackExecutor(executor)
				.setCodeGrantSource((fullGrantUri, consumer) -> {
					try {
						consumer.inspectNavigation(service.signIn(fullGrantUri, "alice", "wonderland"));
					} catch (IOException e) {
						consumer.grantAcquisitionFailure(e);
					}
				})
				.build();
			System.out.println("code grant: Authorization: "
				+ tokenAgent(codeGrant).getAuthorizationHeaderValue("GET", service.uri("/"))
				+ ", scopes " + String.join(" ", codeGrant.getAuthorizedScopes()));

			// Revoke: the service forgets the tokens and the authorizers stop.
			revoke(restored);
			revoke(codeGrant);
			System.out.println("revoked; the code-grant authorizer now answers: " + failure(codeGrant));
		} finally {
			executor.shutdownNow();
			HttpsURLConnection.setDefaultSSLSocketFactory(previous);
			service.stop();
		}
	}

	private static IOAuthPasswordAuthorizerBuilder passwordBuilder(OAuthStandIn service, ExecutorService executor) throws Exception {
		return new OAuthPasswordAuthorizerBuilder()
			.setTokenUri(service.uri("/token"))
			.setRevokeUri(service.uri("/revoke"))
			.setClientId("example-app")
			.setClientSecret("example-secret")
			.setTokenAgentFactory(new TokenAgentFactory())
			.setOffThreadExecutor(executor)
			.setCallbackExecutor(executor)
			.setCredentialsSource((scopes, consumer) -> consumer.handleCredentials("alice", "wonderland"));
	}

	private static CompletableFuture<IHttpTokenAgent> request(IHttpAuthorizer authorizer) {
		CompletableFuture<IHttpTokenAgent> result = new CompletableFuture<IHttpTokenAgent>();
		authorizer.requestTokenAgent(new IHttpTokenConsumer() {
			@Override
			public void acceptTokenAgent(IHttpTokenAgent tokenAgent) {
				result.complete(tokenAgent);
			}

			@Override
			public void authorizationFailed(Exception reason) {
				result.completeExceptionally(reason);
			}
		});
		return result;
	}

	private static IHttpTokenAgent tokenAgent(IHttpAuthorizer authorizer) throws Exception {
		return request(authorizer).get(20, TimeUnit.SECONDS);
	}

	private static String failure(IHttpAuthorizer authorizer) throws Exception {
		try {
			request(authorizer).get(20, TimeUnit.SECONDS);
			return "a token agent";
		} catch (java.util.concurrent.ExecutionException x) {
			return x.getCause().toString();
		}
	}

	private static String autoLoginUrl(AuthUtility utility, IHttpAuthorizer authorizer, String serviceUri) throws Exception {
		CompletableFuture<String> result = new CompletableFuture<String>();
		utility.requestAutoLoginUrl(authorizer, serviceUri, "https://example.invalid/meetings", new IAutoLoginUrlHandler() {
			@Override
			public void onSuccess(String targetUrl, String autoLoginUrl) {
				result.complete(autoLoginUrl);
			}

			@Override
			public void onFailure(String targetUrl, Throwable reason) {
				result.completeExceptionally(reason);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	private static void revoke(IHttpAuthorizer authorizer) throws Exception {
		CompletableFuture<Void> result = new CompletableFuture<Void>();
		authorizer.revoke(new IRevokeTokenCallback() {
			@Override
			public void onSuccess() {
				result.complete(null);
			}

			@Override
			public void onFailure(Exception reason) {
				result.completeExceptionally(reason);
			}
		});
		result.get(20, TimeUnit.SECONDS);
	}
}
