/*
 * Collects the OAuth client settings shared by the code-grant and password builders and turns them
 * into the library objects an authorizer needs. Setters only store values and return the derived
 * builder through _this(), so chained calls keep the concrete type. A derived build() must install
 * a serializer with setSerializer and then call baseBuild(). baseBuild fills defaults, restores
 * any persisted state, checks the required fields and creates the client authentication, bearer
 * access method, transport and JSON factory. The protected getters hand these to the derived
 * builder, and those made in baseBuild stay null until it has run.
 */
package com.pelvaro.auth.client;

import com.pelvaro.auth.client.persist.CommonMessage;
import com.pelvaro.auth.client.persist.IAuthStateSerializer;
import com.pelvaro.auth.client.persist.IPersistCryptoAgent;
import com.pelvaro.auth.client.persist.NullPersistCryptoAgent;
import com.pelvaro.auth.client.persist.SerializedParamMismatchException;
import com.pelvaro.foundation.CommonMessageHeaderParser;
import com.pelvaro.proto.comm.http.auth.AuthPersistence;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.json.JsonFactory;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executor;

abstract class OAuthAuthorizerBuilder<IDerivedAuthBuilder extends IOAuthAuthorizerBuilder<?>>
   implements IOAuthAuthorizerBuilder<IDerivedAuthBuilder>
{
   /**
    * Sent in the grant request instead of the registered redirect URI when the redirect mode is
    * REDIRECT_OOB; the next constant serves REDIRECT_OOB_AUTO.
    */
   static final String REDIRECT_OOB_URI = "urn:ietf:wg:oauth:2.0:oob";
   static final String REDIRECT_OOB_AUTO_URI = "urn:ietf:wg:oauth:2.0:oob:auto";

   /**
    * baseBuild maps each value to the matching BearerToken access method; the constructor picks
    * AUTHORIZATION_HEADER.
    */
   protected enum ResourceAccessMethod {
      AUTHORIZATION_HEADER, FORM_ENCODED_BODY, QUERY_PARAMETER
   };

   private IPersistCryptoAgent _cryptoAgent;
   private Executor _callbackExecutor;
   private Executor _offThreadExecutor;
   private HttpTransport _httpTransport;
   private JsonProcessor _jsonProcessor;
   private String _clientId;
   private String _clientSecret;
   private String _tokenUri;
   private String _revokeUri;
   private ClientAuthenticationMethod _clientAuthMethod;
   private ITokenAgentFactory _tokenAgentFactory;
   private ResourceAccessMethod _resAccessMethod;
   /**
    * Raw bytes from setPersistentState; _persistedState below is their decoded form, left null if
    * none were given or decoding failed.
    */
   private byte[] _persisted;
   private AuthPersistence.OAuthState _persistedState;
   private String[] _scopes;
   /**
    * This field and those below it up to _jsonFactory are produced by baseBuild; _serializer comes
    * from setSerializer.
    */
   private HttpExecuteInterceptor _clientAuthentication;
   private Credential.AccessMethod _accessMethod;
   private com.google.api.client.http.HttpTransport _transport;
   private JsonFactory _jsonFactory;
   private IAuthStateSerializer _serializer;

   /**
    * Defaults are HTTP Basic client authentication, the bearer token in the Authorization header,
    * the HttpURLConnection transport and Gson for JSON.
    */
   public OAuthAuthorizerBuilder() {
      _clientAuthMethod = ClientAuthenticationMethod.BASIC_AUTHENTICATION;
      _resAccessMethod = ResourceAccessMethod.AUTHORIZATION_HEADER;
      _httpTransport = HttpTransport.HttpURLConnection;
      _jsonProcessor = chooseJsonProcessor();
   }

   /**
    * Returns the concrete builder so every setter can return the derived type.
    */
   abstract IDerivedAuthBuilder _this();

   @Override
   public IDerivedAuthBuilder setCallbackExecutor(Executor callbackExecutor) {
     _callbackExecutor = callbackExecutor;
     return _this();
   }

   @Override
   public IDerivedAuthBuilder setOffThreadExecutor(Executor offThreadExecutor) {
      _offThreadExecutor = offThreadExecutor;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setHttpTransport(HttpTransport transport) {
      _httpTransport = transport;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setJsonProcessor(JsonProcessor json) {
      _jsonProcessor = json;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setCryptoAgent(IPersistCryptoAgent cryptoAgent) {
      _cryptoAgent = cryptoAgent;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setPersistentState(byte[] persisted) {
      _persisted = persisted;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setClientId(String clientId) {
      _clientId = clientId;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setClientSecret(String clientSecret) {
      _clientSecret = clientSecret;
      return _this();
   }

   /**
    * The URI is checked before it is stored, so a rejected value leaves the previous one in place.
    */
   @Override
   public IDerivedAuthBuilder setTokenUri(String tokenUri) throws URISyntaxException, InsecureSchemeUriException {
      validateUri(tokenUri);
      _tokenUri = tokenUri;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setRevokeUri(String revokeUri) throws InsecureSchemeUriException, URISyntaxException {
      validateUri(revokeUri);
      _revokeUri = revokeUri;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setScopes(String[] scopes) {
      _scopes = scopes;
      return _this();
   }

   /**
    * Wraps one scope in a one-element array; a null scope gives {null}, not an empty array.
    */
   @Override
   public IDerivedAuthBuilder setScope(String scope) {
      return setScopes(new String[] { scope });
   }

   @Override
   public IDerivedAuthBuilder setClientAuthenticationMethod(ClientAuthenticationMethod method) {
      _clientAuthMethod = method;
      return _this();
   }

   @Override
   public IDerivedAuthBuilder setTokenAgentFactory(ITokenAgentFactory factory) {
      _tokenAgentFactory = factory;
      return _this();
   }

   /**
    * Must run after setSerializer, because restoring persisted state calls _serializer.
    */
   protected void baseBuild() {
      // The crypto agent is defaulted first because decrypting the persisted state below needs
      // one.
      if (_cryptoAgent == null) {
         _cryptoAgent = new NullPersistCryptoAgent();
      }
      // Restored scopes replace any set through setScopes. If decoding throws, the stack trace is
      // printed, _persistedState stays null and the configured scopes remain.
      if (_persisted != null) {
         try {
            _persistedState = parseAndValidatePersistedAuthState(_persisted);
         } catch(Exception x) {
            x.printStackTrace();
         }
         if (_persistedState != null) {
            _scopes = Scope.toMulti(_persistedState.getAuthScope());
         }
      }
      // Client id, token URI, token agent factory and off-thread executor are required; the
      // callback executor, revoke URI and scopes may stay null.
      if (_clientId == null ||
          _tokenUri == null ||
          _tokenAgentFactory == null ||
          _offThreadExecutor == null) {
         throw new IllegalStateException("the builder has insufficient data");
      }
      // A missing secret becomes the empty string for both forms of client authentication.
      if (_clientSecret == null) {
         _clientSecret = "";
      }
      // CLIENT_PARAMETERS_AUTHENTICATION sends the id and secret as request parameters, and any
      // other value uses an HTTP Basic header; a null method throws NullPointerException at the
      // switch.
      switch (_clientAuthMethod) {
      case CLIENT_PARAMETERS_AUTHENTICATION:
         _clientAuthentication = new ClientParametersAuthentication(_clientId, _clientSecret);
         break;
      default:
         _clientAuthentication = new BasicAuthentication(_clientId, _clientSecret);
         break;
      }
      switch (_resAccessMethod) {
      case FORM_ENCODED_BODY:
         _accessMethod = BearerToken.formEncodedBodyAccessMethod();
         break;
      case QUERY_PARAMETER:
         _accessMethod = BearerToken.queryParameterAccessMethod();
         break;
      default:
         _accessMethod = BearerToken.authorizationHeaderAccessMethod();
         break;
      }
      // A null passed to setHttpTransport or setJsonProcessor throws NullPointerException here.
      _transport = _httpTransport.createGoogleTransport();
      _jsonFactory = _jsonProcessor.createGoogleJson();
   }

   private JsonProcessor chooseJsonProcessor() {
      // Always choose gson.
      return JsonProcessor.chooseGson();
   }

   protected static void validateUri(String uri) throws URISyntaxException, InsecureSchemeUriException {
      URI uriObj = new URI(uri);
      String scheme = uriObj.getScheme();
      if (scheme == null) {
         throw new InsecureSchemeUriException();
      }
      if (uriObj.getScheme().compareToIgnoreCase("https") != 0) {
         throw new InsecureSchemeUriException();
      }
      if (uriObj.isOpaque()) {
         throw new URISyntaxException(uri, "Opaque URIs not permitted (use \"https://...\")");
      }
   }

   /**
    * Parses the common message header and rejects any other version with
    * SerializedParamMismatchException, so version 2 gives "Persisted data version 2 unknown.". It
    * then returns the payload decrypted by the given agent.
    */
   static byte[] unwrapAndDecryptPersistedAuthState(byte[] persisted, IPersistCryptoAgent cryptoAgent)
      throws SerializedParamMismatchException, InvalidProtocolBufferException {
      CommonMessageHeaderParser parser = CommonMessage.parser();
      parser.parse(persisted);
      // Only version 1 is understood.
      short version = parser.getMessageVersion();
      if (version != 1) {
         throw new SerializedParamMismatchException("Persisted data version " + version + " unknown.");
      }
      return cryptoAgent.decryptMessage(parser.getMessageData());

   }

   /**
    * Decryption uses _cryptoAgent and decoding uses _serializer, so both must be set before this
    * is called.
    */
   private AuthPersistence.OAuthState parseAndValidatePersistedAuthState(byte[] persisted)
      throws SerializedParamMismatchException, InvalidProtocolBufferException {
      byte[] message = unwrapAndDecryptPersistedAuthState(persisted, _cryptoAgent);
      return _serializer.deserializeAuthState(message);
   }

   /**
    * Getters for derived builders; after baseBuild, clientSecret returns "" when none was set.
    */
   protected String clientId() {
      return _clientId;
   }

   protected String clientSecret() {
      return _clientSecret;
   }

   protected String tokenUri() {
      return _tokenUri;
   }

   protected String revokeUri() {
      return _revokeUri;
   }

   protected String[] scopes() {
      return _scopes;
   }

   protected HttpExecuteInterceptor clientAuthentication() {
      return _clientAuthentication;
   }

   protected Credential.AccessMethod accessMethod() {
      return _accessMethod;
   }

   protected ITokenAgentFactory tokenAgentFactory() {
      return _tokenAgentFactory;
   }

   protected IPersistCryptoAgent cryptoAgent() {
      return _cryptoAgent;
   }

   protected IAuthStateSerializer serializer() {
      return _serializer;
   }

   protected Executor callbackExecutor() {
      return _callbackExecutor;
   }

   protected Executor offThreadExecutor() {
      return _offThreadExecutor;
   }

   protected com.google.api.client.http.HttpTransport transport() {
      return _transport;
   }

   protected JsonFactory jsonFactory() {
      return _jsonFactory;
   }

   /**
    * Null when no state was given or it could not be restored.
    */
   protected AuthPersistence.OAuthState persistedState() {
      return _persistedState;
   }

   /**
    * Derived builders call this before baseBuild, which needs the serializer to decode persisted
    * state.
    */
   protected void setSerializer(IAuthStateSerializer serializer) {
      _serializer = serializer;
   }
}
