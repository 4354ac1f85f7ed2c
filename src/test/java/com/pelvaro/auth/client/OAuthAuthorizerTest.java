package com.pelvaro.auth.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import com.pelvaro.auth.client.apache.AHCTokenAgentFactory;
import com.pelvaro.auth.client.apache.AuthorizedHttpClient;

import standin.oauth.OAuthStandIn;

/**
 * The authorizers' token flows against the stand-in sign-in service. Robolectric hosts them
 * because the builders look for Android's classes, which the test class path holds. Conscrypt is
 * kept out: put first among the providers, it breaks the JDK's TLS that the stand-in and the
 * default transport use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OAuthAuthorizerTest {

	private static final String CLIENT = "test-client";
	private static final String SECRET = "test-secret";
	private static final String USER = "alice";
	private static final String PASSWORD = "wonderland";

	private static OAuthStandIn standIn;
	/**
	 * The default socket factory as it was before setUp replaced it, kept so that stopStandIn can
	 * undo that process-wide change.
	 */
	private static javax.net.ssl.SSLSocketFactory previousSocketFactory;
	private ExecutorService offThread;

	@Before
	public void setUp() throws Exception {
		// Started within the first test, where the providers are set as above.
		if (standIn == null) {
			standIn = OAuthStandIn.start().addClient(CLIENT, SECRET).addUser(USER, PASSWORD);
			previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(standIn.clientTrust().getSocketFactory());
		}
		// A new pool is needed for every test because tearDown stops the previous one with
		// shutdownNow.
		offThread = Executors.newCachedThreadPool();
		standIn.setTokenLifetime(3600);
	}

	@After
	public void tearDown() {
		offThread.shutdownNow();
	}

	@AfterClass
	public static void stopStandIn() {
		// standIn stays null when no setUp has run, and then there is nothing to undo.
		if (standIn != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(previousSocketFactory);
			standIn.stop();
			standIn = null;
		}
	}

	@Test
	public void tokenIsGotAndRefreshedWhenItExpires() throws Exception {
		// Tokens that live less than the authorizer's clock margin count as expired at once.
		standIn.setTokenLifetime(1);
		// The counts add up across tests, so only the differences are checked: if 4 password
		// grants came before this test, exactly 5 must be counted after it.
		int passwordGrants = standIn.grantCount("password");
		int refreshGrants = standIn.grantCount("refresh_token");
		IHttpAuthorizer authorizer = passwordBuilder(PASSWORD).build();

		String first = header(tokenAgent(authorizer));
		assertTrue(first.startsWith("Bearer "));
		// The first token is already stale, so this request must use the refresh token and not
		// sign in again with the password.
		String second = header(tokenAgent(authorizer));

		assertNotEquals(first, second);
		assertEquals(passwordGrants + 1, standIn.grantCount("password"));
		assertEquals(refreshGrants + 1, standIn.grantCount("refresh_token"));
	}

	@Test
	public void refusedGrantRaisesAuthorizationFailure() throws Exception {
		IHttpAuthorizer authorizer = passwordBuilder("wrong").build();

		// failure returns the exception that the authorizer passed to authorizationFailed.
		Exception reason = failure(authorizer);
		assertTrue(reason instanceof AuthorizationFailureException);
		// getError holds the OAuth error code from the service's refusal.
		assertEquals("invalid_grant", ((AuthorizationFailureException) reason).getError());
		// A refusal is final: the authorizer does not ask again.
		assertTrue(failure(authorizer) instanceof IllegalStateException);
	}

	@Test
	public void savedStateRestoresTheSameAuthorizer() throws Exception {
		IHttpAuthorizer authorizer = passwordBuilder(PASSWORD).setScope("meetings profile").build();
		String header = header(tokenAgent(authorizer));
		// The state is taken after a token was got, so the restored authorizer can reuse that
		// token.
		byte[] state = authorizer.getPersistentState();
		// Read after the first grant, so the restored authorizer must add no grant of its own.
		int passwordGrants = standIn.grantCount("password");

		IHttpAuthorizer restored = passwordBuilder(PASSWORD).setScope("meetings profile")
			.setPersistentState(state).build();

		// An equal header shows that the saved token is reused, and with the unchanged count
		// below, that no new sign-in was done.
		assertEquals(header, header(tokenAgent(restored)));
		// The space-separated scope string comes back split into an array.
		assertArrayEquals(new String[] {"meetings", "profile"}, restored.getAuthorizedScopes());
		assertEquals(passwordGrants, standIn.grantCount("password"));
	}

	@Test
	public void stateOfTheOtherGrantTypeIsRefused() throws Exception {
		IHttpAuthorizer password = passwordBuilder(PASSWORD).build();
		tokenAgent(password);
		int codeGrants = standIn.grantCount("authorization_code");

		// The state saved by a password authorizer is handed to a code-grant builder.
		IHttpAuthorizer codeGrant = codeGrantBuilder().setPersistentState(password.getPersistentState()).build();

		// The call throws IllegalStateException here, which the test takes as proof that the
		// password state was not adopted: the code-grant authorizer holds no token yet.
		try {
			codeGrant.getPersistentState();
			fail("the password state was taken");
		} catch (IllegalStateException expected) {
		}
		// It starts afresh, through its own grant.
		assertTrue(header(tokenAgent(codeGrant)).startsWith("Bearer "));
		// Exactly one authorization_code grant was added, which is the fresh start.
		assertEquals(codeGrants + 1, standIn.grantCount("authorization_code"));
	}

	@Test
	public void httpUriIsRefusedWhereHttpsIsDemanded() throws Exception {
		String http = standIn.uri("/token").replace("https:", "http:");
		try {
			// The setter throws at once, before build is reached.
			passwordBuilder(PASSWORD).setTokenUri(http);
			fail("http token URI taken");
		} catch (InsecureSchemeUriException expected) {
		}
		try {
			// The redirect URI is checked the same way as the token URI.
			codeGrantBuilder().setRedirectUri(standIn.uri("/signed-in").replace("https:", "http:"));
			fail("http redirect URI taken");
		} catch (InsecureSchemeUriException expected) {
		}
	}

	@Test
	public void revokedTokenIsRejectedAndTheAuthorizerStops() throws Exception {
		IHttpAuthorizer authorizer = passwordBuilder(PASSWORD).build();
		IHttpTokenAgent agent = tokenAgent(authorizer);
		AuthUtility utility = new AuthUtility(HttpTransport.HttpURLConnection, null, offThread, null);
		// The token is shown to work for an authorized request before the revocation.
		assertTrue(autoLoginUrl(utility, authorizer).startsWith(standIn.uri("/autologin/")));

		CompletableFuture<Void> revoked = new CompletableFuture<Void>();
		authorizer.revoke(new IRevokeTokenCallback() {
			@Override
			public void onSuccess() {
				revoked.complete(null);
			}

			@Override
			public void onFailure(Exception reason) {
				revoked.completeExceptionally(reason);
			}
		});
		// A failure reported through onFailure surfaces here as an ExecutionException; no callback
		// at all ends in a TimeoutException after 20 seconds.
		revoked.get(20, TimeUnit.SECONDS);

		// After the revocation the authorizer refuses to hand out any agent.
		assertTrue(failure(authorizer) instanceof IllegalStateException);
		// The service now answers the old token with 401 invalid_token, which its agent reports.
		HttpsURLConnection c = (HttpsURLConnection) new URL(standIn.uri("/autologin")).openConnection();
		c.setRequestMethod("POST");
		// The agent got before the revocation still holds the old token and sends it.
		c.setRequestProperty("Authorization", header(agent));
		assertEquals(401, c.getResponseCode());
		try {
			// The agent reads the 401 status and the WWW-Authenticate challenge and throws
			// InvalidTokenException.
			agent.inspectResponse(c.getResponseCode(), Collections.singletonList(c.getHeaderField("WWW-Authenticate")));
			fail("rejected token not reported");
		} catch (InvalidTokenException expected) {
		}
	}

	@Test
	public void authorizedHttpClientReplaysWithANewTokenWhenTheServiceRejectsIt() throws Exception {
		// AHCTokenAgentFactory takes the place of TokenAgentFactory, for use with the Apache
		// client below.
		IHttpAuthorizer authorizer = passwordBuilder(PASSWORD).setTokenAgentFactory(new AHCTokenAgentFactory()).build();
		// Android's own Apache HttpClient API (Robolectric's android-all holds it).
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("https", new SSLSocketFactory(standIn.trustStore()), 443));
		HttpClient client = new AuthorizedHttpClient(
			new DefaultHttpClient(new ThreadSafeClientConnManager(new BasicHttpParams(), schemes), new BasicHttpParams()),
			authorizer);
		// Getting a token first means the authorizer now holds the token that the service is about
		// to forget.
		String rejected = header(tokenAgent(authorizer));
		// The service forgets the access token; the authorizer still holds it.
		HttpsURLConnection c = (HttpsURLConnection) new URL(standIn.uri("/revoke")).openConnection();
		c.setDoOutput(true);
		// A form body carrying the client's credentials and the bare token, with the "Bearer "
		// prefix cut off.
		c.getOutputStream().write(("client_id=" + CLIENT + "&client_secret=" + SECRET + "&token="
			+ rejected.substring("Bearer ".length())).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		// Read after the revocation, so that only the refresh done by the replay is counted.
		int refreshGrants = standIn.grantCount("refresh_token");

		HttpPost post = new HttpPost(standIn.uri("/autologin"));
		StringEntity body = new StringEntity("{\"targetUrl\": \"https://example.invalid/\"}");
		body.setContentType("application/json");
		post.setEntity(body);
		// The first attempt is rejected; the wrapper refreshes the token and sends the request
		// again, and this is the replay's response.
		HttpResponse response = client.execute(post);
		client.getConnectionManager().shutdown();

		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals(refreshGrants + 1, standIn.grantCount("refresh_token"));
		// The header on the request object is the one set for the replay, which must differ from
		// the revoked token.
		assertNotEquals(rejected, post.getFirstHeader("Authorization").getValue());
	}

	/**
	 * The builder is returned unbuilt so that tests can add a scope, a saved state or another
	 * agent factory before build.
	 */
	private IOAuthPasswordAuthorizerBuilder passwordBuilder(final String password) throws Exception {
		return new OAuthPasswordAuthorizerBuilder()
			.setTokenUri(standIn.uri("/token"))
			.setRevokeUri(standIn.uri("/revoke"))
			.setClientId(CLIENT)
			.setClientSecret(SECRET)
			.setTokenAgentFactory(new TokenAgentFactory())
			.setOffThreadExecutor(offThread)
			.setCredentialsSource(new IHttpCredentialsSource() {
				@Override
				public void requestCredentials(String[] scopes, IHttpCredentialsConsumer consumer) {
					// Answers at once with the fixed user and the given password, whatever scopes
					// are asked for.
					consumer.handleCredentials(USER, password);
				}
			});
	}

	private IOAuthCodeGrantAuthorizerBuilder codeGrantBuilder() throws Exception {
		return new OAuthCodeGrantAuthorizerBuilder()
			.setTokenUri(standIn.uri("/token"))
			.setClientId(CLIENT)
			.setClientSecret(SECRET)
			.setTokenAgentFactory(new TokenAgentFactory())
			.setOffThreadExecutor(offThread)
			.setGrantUri(standIn.uri("/authorize"))
			.setRedirectUri(standIn.uri("/signed-in"))
			.setCodeGrantSource(new IOAuthCodeGrantSource() {
				@Override
				public void requestAuthorizationCode(String fullGrantUri, IOAuthCodeGrantConsumer consumer) {
					try {
						// signIn fills in the grant page as the user would and hands back the
						// navigation, from which the consumer takes the code; an IOException is
						// reported instead, so the request fails rather than waiting forever.
						consumer.inspectNavigation(standIn.signIn(fullGrantUri, USER, PASSWORD));
					} catch (IOException e) {
						consumer.grantAcquisitionFailure(e);
					}
				}
			});
	}

	/**
	 * The future is completed once, by whichever of the two callbacks the authorizer calls.
	 */
	private static CompletableFuture<IHttpTokenAgent> request(IHttpAuthorizer authorizer) {
		final CompletableFuture<IHttpTokenAgent> result = new CompletableFuture<IHttpTokenAgent>();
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

	private static Exception failure(IHttpAuthorizer authorizer) throws Exception {
		try {
			request(authorizer).get(20, TimeUnit.SECONDS);
		} catch (ExecutionException x) {
			// authorizationFailed takes an Exception, so the cause here is always one.
			return (Exception) x.getCause();
		}
		// Reached only when an agent was handed out where a failure was expected.
		throw new AssertionError("token agent handed out");
	}

	private static String header(IHttpTokenAgent agent) throws Exception {
		// Tests compare these whole strings, for example "Bearer " followed by the token.
		return agent.getAuthorizationHeaderValue("GET", standIn.uri("/"));
	}

	private static String autoLoginUrl(AuthUtility utility, IHttpAuthorizer authorizer) throws Exception {
		final CompletableFuture<String> result = new CompletableFuture<String>();
		utility.requestAutoLoginUrl(authorizer, standIn.uri("/autologin"), "https://example.invalid/meetings",
			new IAutoLoginUrlHandler() {
				@Override
				public void onSuccess(String targetUrl, String autoLoginUrl) {
					result.complete(autoLoginUrl);
				}

				@Override
				public void onFailure(String targetUrl, Throwable reason) {
					result.completeExceptionally(reason);
				}
			});
		// The future yields the sign-in URL from onSuccess, or fails with the reason given to
		// onFailure.
		return result.get(20, TimeUnit.SECONDS);
	}
}
