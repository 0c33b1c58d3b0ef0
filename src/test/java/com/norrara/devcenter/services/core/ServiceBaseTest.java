package com.norrara.devcenter.services.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrara.devcenter.services.core.oauth.OAuthProvider;
import com.norrara.devcenter.services.core.oauth.OAuthRecord;

import java.net.InetSocketAddress;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.PlatformStandIn;

public class ServiceBaseTest {
	private static final String NL = System.getProperty("line.separator");

	private PlatformStandIn standIn;
	private String api;
	private OAuthProvider provider;

	@Before
	public void signIn() throws Exception {
		standIn = new PlatformStandIn(0, "client-1", "client-secret", "http://127.0.0.1:1/callback", "tester", "pw", 3600);
		String host = "http://localhost:" + standIn.getPort() + "/";
		api = host + "api/";
		OAuthProvider.setEnableBrowserMode(false);
		provider = new OAuthProvider(new OAuthRecord(host + "oauth/", host + "sso/login", "client-1", "client-secret",
				"http://127.0.0.1:1/callback", "User", host + "sso/", "tester", "pw"));
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	/**
	 * If call returns normally the test fails; exceptions of other types propagate out of the
	 * test.
	 */
	private static ServiceResponseException failure(Call call) throws Exception {
		try {
			call.run();
		} catch (ServiceResponseException e) {
			return e;
		}
		fail("no ServiceResponseException");
		return null;
	}

	private interface Call {
		void run() throws Exception;
	}

	@Test
	public void storesReadsChangesAndDeletesADocument() throws Exception {
		DocumentService service = new DocumentService(provider, api);

		// characters outside Latin-1 must come back as they were sent
		long id = new JSONObject(service.create("orders", "{\"item\":\"pen \u2713\"}")).getLong("id");
		assertEquals("pen \u2713", new JSONObject(service.read("orders", id)).getString("item"));
		assertEquals("ink \u20ac", new JSONObject(service.update("orders", id, "{\"item\":\"ink \u20ac\"}")).getString("item"));
		assertEquals("ink \u20ac", new JSONObject(service.read("orders", id)).getString("item"));
		// Delete answers with the removed document, so its item still reads ink €.
		assertEquals("ink \u20ac", new JSONObject(service.delete("orders", id)).getString("item"));
		assertEquals(404, failure(() -> service.read("orders", id)).getStatusCode());
	}

	@Test
	public void mapsErrorStatusesToServiceResponseExceptions() throws Exception {
		ServiceResponseException missing = failure(() -> new DocumentService(provider, api).read("orders", 99));
		assertEquals(404, missing.getStatusCode());
		assertEquals("Error: not_found" + NL + "Description: No document 99 in orders", missing.getResponseContent());

		ServiceResponseException invalid = failure(
				() -> new DocumentService(provider, api, "application/xml").create("orders", "<order><item>pen</order>"));
		assertEquals(400, invalid.getStatusCode());
		String content = invalid.getResponseContent();
		assertTrue(content, content.startsWith("Error code: Invalid request" + NL + "Description: The body is not well-formed XML" + NL
				+ "Details:" + NL + "\tName: body" + NL + "\tError: "));
		assertTrue(content, content.contains(NL + "\tLocation: line 1, column "));

		assertEquals(401, failure(() -> new DocumentService(null, api).read("orders", 1)).getStatusCode());
	}

	@Test
	public void parseErrorReadsEachFormOfErrorBody() {
		DocumentService service = new DocumentService(null, api);
		String attribute = "<attribute><name>%1$s</name><error>bad</error><location>%1$s line</location></attribute>";
		String xml = "<errorResponse><errorCode>INVALID_TOKEN</errorCode><message>m</message><detail>%s</detail></errorResponse>";
		String details = "Error code: Invalid token" + NL + "Description: m" + NL + "Details:" + NL;

		// Each detail attribute becomes a tab-indented Name, Error, Location group in document
		// order, and the code INVALID_TOKEN reads as Invalid token.
		assertEquals(details + "\tName: a" + NL + "\tError: bad" + NL + "\tLocation: a line" + NL + "\tName: b" + NL
				+ "\tError: bad" + NL + "\tLocation: b line" + NL,
				service.parseError(String.format(xml, String.format(attribute, "a") + String.format(attribute, "b")), "application/xml"));
		assertEquals(details + "\tName: a" + NL + "\tError: bad" + NL + "\tLocation: a line" + NL,
				service.parseError(String.format(xml, String.format(attribute, "a")), "application/xml"));
		// A JSON body with only error_description still gets an Error line, left empty.
		assertEquals("Error: " + NL + "Description: expired",
				service.parseError("{\"error_description\":\"expired\"}", "application/json"));
		// With a charset parameter on the content type, the raw body is expected back unchanged.
		assertEquals("{\"error\":\"x\"}", service.parseError("{\"error\":\"x\"}", "application/json; charset=utf-8"));
	}

	@Test
	public void anErrorWithoutContentTypeKeepsItsRawBody() throws Exception {
		// A bare JDK server answers 502 with a plain body and no Content-Type header.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "Bad gateway".getBytes("UTF-8");
			exchange.sendResponseHeaders(502, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			ServiceResponseException e = failure(
					() -> new DocumentService(null, "http://localhost:" + server.getAddress().getPort() + "/").read("orders", 1));
			assertEquals(502, e.getStatusCode());
			assertEquals("Bad gateway", e.getResponseContent());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void doGetSendsTheCallersCookies() throws Exception {
		StringBuilder received = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			received.append(exchange.getRequestHeaders().getFirst("Cookie"));
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			BasicClientCookie cookie = new BasicClientCookie("session", "abc");
			// Domain localhost and path / make the cookie match the request to /orders, so the
			// cookie store offers it.
			cookie.setDomain("localhost");
			cookie.setPath("/");
			CookieStore cookies = new BasicCookieStore();
			cookies.addCookie(cookie);

			new DocumentService(null, "").doGet("http://localhost:" + server.getAddress().getPort() + "/orders", cookies);
		} finally {
			server.stop(0);
		}
		assertEquals("session=abc", received.toString());
	}
}
