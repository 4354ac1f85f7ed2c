/*
 * STAND-IN for the OAuth sign-in service, which can't be had. A plain OAuth 2.0 authorization
 * server on 127.0.0.1 (an ephemeral port, https with a self-signed certificate made at start by
 * the JDK's keytool) that lets the token flows of com.pelvaro.auth.client run:
 *   GET/POST /authorize  sign-in page of the authorization code grant (redirects with a code)
 *   POST /token          grant types password, authorization_code and refresh_token
 *   POST /revoke         token revocation (RFC 7009)
 *   POST /autologin      a protected resource (Bearer): a one-time sign-in URL for a target URL
 *   GET /autologin/<id>  redeems that URL (redirects to the target)
 * Clients and users are registered by the caller. It is not the real service and keeps
 * everything in memory.
 */
package standin.oauth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs an HTTPS server on loopback with a keytool-made certificate; start() also builds a trust
 * store and SSL context trusting it, for callers and for signIn. Clients, users, codes, tokens and
 * sign-in tickets live only in concurrent maps. signIn acts as the browser: it copies the sign-in
 * page's hidden inputs, posts them with the credentials and returns the redirect Location carrying
 * the code or error. Codes last a minute and are spent on first use; access tokens get the
 * lifetime set when issued; refresh tokens never expire and are reused, not replaced, on refresh.
 */
public class OAuthStandIn {

    private static final String REALM = "standin";
    private static final long CODE_LIFETIME_MS = 60000;

    /** What a token or code was issued for. */
    private static final class Grant {
        final String user;
        final String clientId;
        final String scope;
        final String redirectUri;
        final String refreshToken;
        final long expiresAt;

        Grant(String user, String clientId, String scope, String redirectUri, String refreshToken, long expiresAt) {
            this.user = user;
            this.clientId = clientId;
            this.scope = scope;
            this.redirectUri = redirectUri;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, String> _clients = new ConcurrentHashMap<String, String>();
    private final Map<String, String> _users = new ConcurrentHashMap<String, String>();
    private final Map<String, Grant> _codes = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Grant> _refreshTokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Grant> _accessTokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, String[]> _tickets = new ConcurrentHashMap<String, String[]>();
    private final Map<String, AtomicInteger> _grantCounts = new ConcurrentHashMap<String, AtomicInteger>();
    private final SecureRandom _random = new SecureRandom();
    private volatile int _tokenLifetimeSeconds = 3600;

    private final HttpsServer _server;
    private final ExecutorService _executor;
    private final KeyStore _trustStore;
    private final SSLContext _clientTrust;

    private OAuthStandIn(SSLContext serverContext, KeyStore trustStore, SSLContext clientTrust) throws IOException {
        _trustStore = trustStore;
        _clientTrust = clientTrust;
        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        _executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "oauth-standin");
            t.setDaemon(true);
            return t;
        });
        _server.setExecutor(_executor);
        _server.createContext("/authorize", handler(this::authorize));
        _server.createContext("/token", handler(this::token));
        _server.createContext("/revoke", handler(this::revoke));
        _server.createContext("/autologin", handler(this::autologin));
        _server.start();
    }

    /** Start a server on 127.0.0.1 and an ephemeral port, with a new self-signed key. */
    public static OAuthStandIn start() throws Exception {
        char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
        KeyStore keys = makeSelfSignedKey(password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // The JDK's own TLS, whatever providers a host has put first.
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);

        Certificate cert = keys.getCertificate("standin");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        return new OAuthStandIn(server, trust, client);
    }

    private static KeyStore makeSelfSignedKey(char[] password) throws Exception {
        Path dir = Files.createTempDirectory("oauth-standin");
        Path file = dir.resolve("key.p12");
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.toString(),
                    "-storetype", "PKCS12", "-storepass", new String(password), "-keypass", new String(password),
                    "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, password);
            }
            return keys;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    public OAuthStandIn addClient(String clientId, String clientSecret) {
        _clients.put(clientId, clientSecret);
        return this;
    }

    public OAuthStandIn addUser(String name, String password) {
        _users.put(name, password);
        return this;
    }

    /** Lifetime of the access tokens issued from now on. */
    public OAuthStandIn setTokenLifetime(int seconds) {
        _tokenLifetimeSeconds = seconds;
        return this;
    }

    /** The https URI of a path on this server. */
    public String uri(String path) {
        return "https://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    /** A trust store that holds this server's certificate, for the caller's transport. */
    public KeyStore trustStore() {
        return _trustStore;
    }

    /** An SSL context that trusts this server's certificate, for the caller's transport. */
    public SSLContext clientTrust() {
        return _clientTrust;
    }

    /** How many times tokens were issued for a grant type ("password", "refresh_token", ...). */
    public int grantCount(String grantType) {
        AtomicInteger n = _grantCounts.get(grantType);
        return n == null ? 0 : n.get();
    }

    /**
     * The user at a browser: opens the sign-in page of a full grant URI, fills in the form and
     * sends it.
     *
     * @return the URI that the page redirects to.
     */
    public String signIn(String fullGrantUri, String user, String password) throws IOException {
        HttpsURLConnection page = open(fullGrantUri);
        String html = new String(readAll(page.getInputStream()), StandardCharsets.UTF_8);
        if (page.getResponseCode() != 200) {
            throw new IOException("sign-in page: " + page.getResponseCode());
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
        while (m.find()) {
            form.put(m.group(1), unescapeHtml(m.group(2)));
        }
        form.put("username", user);
        form.put("password", password);
        HttpsURLConnection post = open(uri("/authorize"));
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(formEncode(form).getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() != 302) {
            throw new IOException("sign-in: " + post.getResponseCode());
        }
        return post.getHeaderField("Location");
    }

    private HttpsURLConnection open(String uri) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(uri).openConnection();
        c.setSSLSocketFactory(_clientTrust.getSocketFactory());
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        return c;
    }

    // ------------------------------------------------------------------ endpoints

    private interface Endpoint {
        void handle(HttpExchange x) throws IOException;
    }

    private static HttpHandler handler(Endpoint endpoint) {
        return x -> {
            try {
                endpoint.handle(x);
            } catch (RuntimeException e) {
                send(x, 500, "text/plain", String.valueOf(e));
            } finally {
                x.close();
            }
        };
    }

    private void authorize(HttpExchange x) throws IOException {
        if ("GET".equals(x.getRequestMethod())) {
            Map<String, String> q = parseForm(x.getRequestURI().getRawQuery());
            String clientId = q.get("client_id");
            if (!"code".equals(q.get("response_type")) || clientId == null || !_clients.containsKey(clientId)
                    || q.get("redirect_uri") == null) {
                send(x, 400, "text/plain", "Unknown client or bad request.");
                return;
            }
            StringBuilder html = new StringBuilder("<html><body><form method=\"post\" action=\"/authorize\">\n");
            for (String name : new String[] {"client_id", "redirect_uri", "scope", "state"}) {
                if (q.get(name) != null) {
                    html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                            .append(escapeHtml(q.get(name))).append("\">\n");
                }
            }
            html.append("User <input name=\"username\"> Password <input type=\"password\" name=\"password\">\n")
                    .append("<input type=\"submit\" value=\"Sign in\"></form></body></html>\n");
            send(x, 200, "text/html", html.toString());
            return;
        }
        Map<String, String> f = parseForm(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8));
        String redirect = f.get("redirect_uri");
        String clientId = f.get("client_id");
        if (redirect == null || clientId == null || !_clients.containsKey(clientId)) {
            send(x, 400, "text/plain", "Unknown client or bad request.");
            return;
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        String user = f.get("username");
        if (user != null && f.get("password") != null && f.get("password").equals(_users.get(user))) {
            String code = newToken();
            _codes.put(code, new Grant(user, clientId, f.get("scope"), redirect, null,
                    System.currentTimeMillis() + CODE_LIFETIME_MS));
            result.put("code", code);
        } else {
            result.put("error", "access_denied");
            result.put("error_description", "Unknown user or wrong password.");
        }
        if (f.get("state") != null) {
            result.put("state", f.get("state"));
        }
        x.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + formEncode(result));
        x.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange x) throws IOException {
        Map<String, String> f = parseForm(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8));
        String clientId = authenticateClient(x, f);
        if (clientId == null) {
            x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
            sendError(x, 401, "invalid_client", "Client authentication failed.");
            return;
        }
        String grantType = String.valueOf(f.get("grant_type"));
        Grant grant;
        switch (grantType) {
            case "password": {
                String user = f.get("username");
                if (user == null || f.get("password") == null || !f.get("password").equals(_users.get(user))) {
                    sendError(x, 400, "invalid_grant", "Unknown user or wrong password.");
                    return;
                }
                grant = new Grant(user, clientId, f.get("scope"), null, newToken(), 0);
                break;
            }
            case "authorization_code": {
                Grant code = f.get("code") == null ? null : _codes.remove(f.get("code"));
                if (code == null || !code.clientId.equals(clientId) || code.expiresAt < System.currentTimeMillis()
                        || !code.redirectUri.equals(f.get("redirect_uri"))) {
                    sendError(x, 400, "invalid_grant", "The code is unknown, used, expired or for another redirect.");
                    return;
                }
                grant = new Grant(code.user, clientId, code.scope, null, newToken(), 0);
                break;
            }
            case "refresh_token": {
                Grant refresh = f.get("refresh_token") == null ? null : _refreshTokens.get(f.get("refresh_token"));
                if (refresh == null || !refresh.clientId.equals(clientId)) {
                    sendError(x, 400, "invalid_grant", "The refresh token is unknown or revoked.");
                    return;
                }
                grant = refresh;
                break;
            }
            default:
                sendError(x, 400, "unsupported_grant_type", "Grant type " + grantType + " is not supported.");
                return;
        }
        _refreshTokens.put(grant.refreshToken, grant);
        String accessToken = newToken();
        int lifetime = _tokenLifetimeSeconds;
        _accessTokens.put(accessToken, new Grant(grant.user, clientId, grant.scope, null, grant.refreshToken,
                System.currentTimeMillis() + lifetime * 1000L));
        _grantCounts.computeIfAbsent(grantType, k -> new AtomicInteger()).incrementAndGet();

        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", lifetime);
        body.addProperty("refresh_token", grant.refreshToken);
        if (grant.scope != null) {
            body.addProperty("scope", grant.scope);
        }
        x.getResponseHeaders().set("Cache-Control", "no-store");
        send(x, 200, "application/json", body.toString());
    }

    private void revoke(HttpExchange x) throws IOException {
        Map<String, String> f = parseForm(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8));
        String clientId = authenticateClient(x, f);
        if (clientId == null) {
            sendError(x, 401, "invalid_client", "Client authentication failed.");
            return;
        }
        String token = f.get("token");
        if (token == null) {
            sendError(x, 400, "invalid_request", "No token.");
            return;
        }
        Grant refresh = _refreshTokens.get(token);
        if (refresh != null && refresh.clientId.equals(clientId)) {
            // A refresh token takes the access tokens issued under it along.
            _refreshTokens.remove(token);
            _accessTokens.values().removeIf(g -> token.equals(g.refreshToken));
        }
        Grant access = _accessTokens.get(token);
        if (access != null && access.clientId.equals(clientId)) {
            _accessTokens.remove(token);
        }
        // RFC 7009: an unknown token is answered as revoked.
        send(x, 200, "text/plain", "");
    }

    private void autologin(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if ("GET".equals(x.getRequestMethod()) && path.startsWith("/autologin/")) {
            String[] ticket = _tickets.remove(path.substring("/autologin/".length()));
            if (ticket == null) {
                send(x, 404, "text/plain", "Unknown or used sign-in URL.");
                return;
            }
            x.getResponseHeaders().set("Location", ticket[1]);
            x.sendResponseHeaders(302, -1);
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Grant grant = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            grant = _accessTokens.get(auth.substring(7).trim());
            if (grant == null || grant.expiresAt < System.currentTimeMillis()) {
                x.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + REALM
                        + "\", error=\"invalid_token\", error_description=\"The access token is unknown, expired or revoked.\"");
                send(x, 401, "text/plain", "");
                return;
            }
        }
        if (grant == null) {
            x.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + REALM + "\"");
            send(x, 401, "text/plain", "");
            return;
        }
        JsonElement target = null;
        try {
            target = new JsonParser().parse(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("targetUrl");
        } catch (RuntimeException e) {
            // answered below
        }
        if (target == null || !target.isJsonPrimitive()) {
            send(x, 400, "text/plain", "A JSON object with targetUrl is required.");
            return;
        }
        String id = newToken();
        _tickets.put(id, new String[] {grant.user, target.getAsString()});
        JsonObject body = new JsonObject();
        body.addProperty("url", uri("/autologin/" + id));
        send(x, 200, "application/json", body.toString());
    }

    // ------------------------------------------------------------------ helpers

    /** HTTP Basic or client_id/client_secret in the body; the client id, or null. */
    private String authenticateClient(HttpExchange x, Map<String, String> form) {
        String id = form.get("client_id");
        String secret = form.get("client_secret");
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            id = decoded.substring(0, colon);
            secret = decoded.substring(colon + 1);
        }
        if (id == null || secret == null || !secret.equals(_clients.get(id))) {
            return null;
        }
        return id;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        _random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void sendError(HttpExchange x, int status, String error, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        send(x, status, "application/json", body.toString());
    }

    private static void send(HttpExchange x, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(name, value);
        }
        return map;
    }

    private static String formEncode(Map<String, String> values) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return s.toString();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescapeHtml(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
