/*
 * Stand-in for the servers that the library talks to, for machines that have none of them: the
 * authorization server with its single-sign-on pages, and a small working replacement of the
 * platform's REST API (an in-memory document store). It is not the real service: it knows one
 * registered client and one user, both given at its start, and keeps everything in memory.
 *
 * Start: PlatformStandIn PORT CLIENT_ID CLIENT_SECRET REDIRECT_URI LOGIN PASSWORD TOKEN_LIFETIME_SECONDS
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xml.sax.SAXParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlatformStandIn {
	private static final String SESSION_COOKIE = "STANDIN_SESSION";
	private static final String JSON = "application/json";
	private static final String XML_TYPE = "application/xml";

	/**
	 * One browser or cookie store: whether its user signed in, approved the client, and which
	 * authorize request it made last.
	 */
	private static class Session {
		boolean signedIn;
		boolean approved;
		String request;
		String state;
	}

	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;
	private final String redirectUri;
	private final String login;
	private final String password;
	private final int tokenLifetime;
	private final SecureRandom random = new SecureRandom();

	// The server's default executor handles one exchange at a time, so plain maps are enough.
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Session> pendingSignIns = new HashMap<>();
	private final Set<String> codes = new HashSet<>();
	private final Set<String> refreshTokens = new HashSet<>();
	private final Map<String, Long> accessTokens = new HashMap<>();
	private final Map<String, JSONObject> documents = new HashMap<>();
	private long lastId;

	public PlatformStandIn(int port, String clientId, String clientSecret, String redirectUri, String login,
			String password, int tokenLifetime) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
		this.login = login;
		this.password = password;
		this.tokenLifetime = tokenLifetime;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/oauth/", exchange -> authorization(exchange, "/oauth/", true));
		server.createContext("/local/", exchange -> authorization(exchange, "/local/", false));
		server.createContext("/sso/", this::signIn);
		server.createContext("/api/", this::api);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PlatformStandIn standIn = new PlatformStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4],
				args[5], Integer.parseInt(args[6]));
		System.out.println("Stand-in listening on http://localhost:" + standIn.getPort()
				+ "/ (oauth/, local/, sso/login, api/)");
	}

	/**
	 * authorize, approve and token under one base; with signIn, authorize first sends the user to
	 * the sign-in pages.
	 */
	private void authorization(HttpExchange exchange, String base, boolean signIn) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(base.length());
		String method = exchange.getRequestMethod();
		Session session = session(exchange);
		if (path.equals("token") && method.equals("POST")) {
			token(exchange);
		} else if (path.equals("approve")) {
			send(exchange, 200, "text/html", "<html><body><h1>Allow " + clientId + " to use your account?</h1>\n"
					+ "<form method=\"post\" action=\"" + host(exchange) + base + "authorize\">\n"
					+ "<input type=\"hidden\" name=\"user_oauth_approval\" value=\"true\">\n"
					+ "<input type=\"submit\" name=\"authorize\" value=\"true\">\n</form></body></html>");
		} else if (!path.equals("authorize") && !path.equals("authorize/")) {
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
		} else if (method.equals("GET")) {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			if (!clientId.equals(query.get("client_id"))) {
				send(exchange, 400, JSON, oauthError("invalid_client", "Unknown client"));
				return;
			}
			session.request = host(exchange) + exchange.getRequestURI();
			session.state = query.get("state");
			if (signIn && !session.signedIn) {
				String signInToken = newToken();
				pendingSignIns.put(signInToken, session);
				redirect(exchange, host(exchange) + "/sso/login?Site2pstoreToken=" + signInToken);
			} else if (!session.approved) {
				redirect(exchange, host(exchange) + base + "approve");
			} else {
				redirectWithCode(exchange, session);
			}
		} else {
			Map<String, String> form = parse(body(exchange));
			if (session.request == null || (signIn && !session.signedIn) || !"true".equals(form.get("user_oauth_approval"))) {
				send(exchange, 400, JSON, oauthError("invalid_request", "No authorization request to approve"));
				return;
			}
			session.approved = true;
			redirectWithCode(exchange, session);
		}
	}

	private void redirectWithCode(HttpExchange exchange, Session session) throws IOException {
		String code = newToken();
		codes.add(code);
		redirect(exchange, redirectUri + "?code=" + code
				+ (session.state == null ? "" : "&state=" + URLEncoder.encode(session.state, "UTF-8")));
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(body(exchange));
		// Client credentials are read only from the form body, and a failure always gets a 400. An
		// OAuth server must also accept them through HTTP Basic authentication, and it may answer
		// 401 when that fails.
		if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
			send(exchange, 400, JSON, oauthError("invalid_client", "Unknown client or wrong secret"));
			return;
		}
		boolean granted;
		boolean codeGrant = "authorization_code".equals(form.get("grant_type"));
		if (codeGrant) {
			// Codes here never expire and are not tied to the time they were issued, whereas an
			// OAuth authorization code expires shortly after it is issued.
			granted = redirectUri.equals(form.get("redirect_uri")) && codes.remove(form.get("code"));
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			// as many servers do, a refresh keeps the refresh token and answers without a new one
			granted = refreshTokens.contains(form.get("refresh_token"));
		} else {
			granted = false;
		}
		if (!granted) {
			send(exchange, 400, JSON, oauthError("invalid_grant", "The grant is unknown, used or expired"));
			return;
		}
		String accessToken = newToken();
		accessTokens.put(accessToken, System.currentTimeMillis() + tokenLifetime * 1000L);
		JSONObject answer = new JSONObject().put("access_token", accessToken).put("expires_in", tokenLifetime)
				.put("token_type", "Bearer");
		if (codeGrant) {
			String refreshToken = newToken();
			refreshTokens.add(refreshToken);
			answer.put("refresh_token", refreshToken);
		}
		send(exchange, 200, JSON, answer.toString());
	}

	/**
	 * The sign-in pages: the form, its POST, and the "signed in" address that leads back to the
	 * remembered authorize request.
	 */
	private void signIn(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Session session = session(exchange);
		if (path.equals("/sso/login") && exchange.getRequestMethod().equals("GET")) {
			send(exchange, 200, "text/html", signInForm(exchange, parse(exchange.getRequestURI().getRawQuery()).get("Site2pstoreToken")));
		} else if (path.equals("/sso/login")) {
			Map<String, String> form = parse(body(exchange));
			Session pending = pendingSignIns.get(form.get("site2pstoretoken"));
			if (pending == null || !login.equals(form.get("ssousername")) || !password.equals(form.get("password"))) {
				send(exchange, 401, "text/html", "<html><body><p>Wrong login or password</p></body></html>");
				return;
			}
			pendingSignIns.remove(form.get("site2pstoretoken"));
			pending.signedIn = true;
			redirect(exchange, host(exchange) + "/sso/done");
		} else if (path.equals("/sso/done") && session.signedIn && session.request != null) {
			redirect(exchange, session.request);
		} else {
			send(exchange, 400, "text/html", "<html><body><p>Not signed in</p></body></html>");
		}
	}

	private String signInForm(HttpExchange exchange, String signInToken) {
		return "<html><body><h1>Sign in</h1>\n"
				+ "<form method=\"post\" action=\"" + host(exchange) + "/sso/login\">\n"
				+ "<input type=\"hidden\" name=\"site2pstoretoken\" value=\"" + signInToken + "\">\n"
				+ "<input type=\"text\" name=\"ssousername\" value=\"\">\n"
				+ "<input type=\"password\" name=\"password\" value=\"\">\n"
				+ "<input type=\"submit\" name=\"Login\" value=\"Login\">\n</form></body></html>";
	}

	/**
	 * The document store: POST /api/COLLECTION, and GET, PUT or DELETE /api/COLLECTION/ID.
	 */
	private void api(HttpExchange exchange) throws IOException {
		boolean xml = XML_TYPE.equals(exchange.getRequestHeaders().getFirst("Accept"));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Long expiry = authorization == null || !authorization.startsWith("Bearer ") ? null
				: accessTokens.get(authorization.substring("Bearer ".length()));
		if (expiry == null || expiry < System.currentTimeMillis()) {
			apiError(exchange, xml, 401, "INVALID_TOKEN", "Missing, unknown or expired access token", null);
			return;
		}
		String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
		String method = exchange.getRequestMethod();
		if (path.length == 1 && method.equals("POST")) {
			JSONObject document = document(exchange, xml);
			if (document != null) {
				document.put("id", ++lastId);
				documents.put(path[0] + "/" + lastId, document);
				sendDocument(exchange, xml, 201, document);
			}
		} else if (path.length == 2 && (method.equals("GET") || method.equals("PUT") || method.equals("DELETE"))) {
			String key = path[0] + "/" + path[1];
			if (!documents.containsKey(key)) {
				apiError(exchange, xml, 404, "NOT_FOUND", "No document " + path[1] + " in " + path[0], null);
			} else if (method.equals("GET")) {
				sendDocument(exchange, xml, 200, documents.get(key));
			} else if (method.equals("DELETE")) {
				sendDocument(exchange, xml, 200, documents.remove(key));
			} else {
				JSONObject document = document(exchange, xml);
				if (document != null) {
					document.put("id", documents.get(key).get("id"));
					documents.put(key, document);
					sendDocument(exchange, xml, 200, document);
				}
			}
		} else {
			apiError(exchange, xml, 405, "METHOD_NOT_ALLOWED", method + " is not allowed on " + exchange.getRequestURI().getPath(), null);
		}
	}

	/**
	 * Reads the body as its Content-Type says; a body that does not parse is answered with 400 and
	 * null comes back.
	 */
	private JSONObject document(HttpExchange exchange, boolean xml) throws IOException {
		String body = body(exchange);
		try {
			if (XML_TYPE.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
				DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
				return XML.toJSONObject(body);
			}
			return new JSONObject(body);
		} catch (SAXParseException e) {
			apiError(exchange, xml, 400, "INVALID_REQUEST", "The body is not well-formed XML",
					new String[] { "body", e.getMessage(), "line " + e.getLineNumber() + ", column " + e.getColumnNumber() });
		} catch (JSONException e) {
			apiError(exchange, xml, 400, "INVALID_REQUEST", "The body is not a JSON object",
					new String[] { "body", e.getMessage(), "" });
		} catch (Exception e) {
			apiError(exchange, xml, 400, "INVALID_REQUEST", e.getMessage(), null);
		}
		return null;
	}

	private void sendDocument(HttpExchange exchange, boolean xml, int status, JSONObject document) throws IOException {
		send(exchange, status, xml ? XML_TYPE : JSON, xml ? XML.toString(document, "document") : document.toString());
	}

	/**
	 * detail, when given, is the name, error and location of what did not parse.
	 */
	private void apiError(HttpExchange exchange, boolean xml, int status, String code, String description,
			String[] detail) throws IOException {
		if (!xml) {
			send(exchange, status, JSON, oauthError(code.toLowerCase(), description));
			return;
		}
		String body = "<errorResponse><errorCode>" + code + "</errorCode><message>" + XML.escape(description) + "</message>";
		if (detail != null) {
			body += "<detail><attribute><name>" + XML.escape(detail[0]) + "</name><error>" + XML.escape(detail[1])
					+ "</error><location>" + XML.escape(detail[2]) + "</location></attribute></detail>";
		}
		send(exchange, status, XML_TYPE, body + "</errorResponse>");
	}

	private static String oauthError(String error, String description) {
		return new JSONObject().put("error", error).put("error_description", description).toString();
	}

	/**
	 * The session of the request's cookie; a request without one gets a new session and its cookie.
	 */
	private Session session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				Session session = sessions.get(cookie.trim().substring(cookie.trim().indexOf('=') + 1));
				if (cookie.trim().startsWith(SESSION_COOKIE + "=") && session != null) {
					return session;
				}
			}
		}
		String id = newToken();
		Session session = new Session();
		sessions.put(id, session);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
		return session;
	}

	private String newToken() {
		return new BigInteger(130, random).toString(32);
	}

	private static String host(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	private static String body(HttpExchange exchange) {
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/html", "");
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
