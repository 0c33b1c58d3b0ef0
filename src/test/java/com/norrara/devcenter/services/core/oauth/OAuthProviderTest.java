package com.norrara.devcenter.services.core.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norrara.devcenter.services.core.DocumentService;
import com.norrara.devcenter.services.core.IAuthProvider;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import standin.PlatformStandIn;

public class OAuthProviderTest {
	private static final String LOGIN = System.getenv("STANDIN_LOGIN");
	private static final String PASSWORD = System.getenv("STANDIN_PASSWORD");
	// '+', '&' and '%' must reach the server as they are
	private static final String SECRET = "client+secret&100%";

	private PlatformStandIn standIn;

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	private String start(String redirectUri, int tokenLifetime) throws Exception {
		standIn = new PlatformStandIn(0, "client-1", SECRET, redirectUri, LOGIN, PASSWORD, tokenLifetime);
		return "http://localhost:" + standIn.getPort() + "/";
	}

	private static OAuthRecord record(String host, String base, String clientUri) {
		return new OAuthRecord(host + base, host + "sso/login", "client-1", SECRET, clientUri, "User",
				host + "sso/", LOGIN, PASSWORD);
	}

	private static void assertAccepted(String host, IAuthProvider provider) throws Exception {
		DocumentService service = new DocumentService(provider, host + "api/");
		assertEquals("a", new JSONObject(service.create("notes", "{\"text\":\"a\"}")).getString("text"));
	}

	@Test
	public void signsInWithoutBrowserThroughTheSignInChain() throws Exception {
		String host = start("http://127.0.0.1:1/callback", 3600);
		OAuthProvider.setEnableBrowserMode(false);
		OAuthProvider provider = new OAuthProvider(record(host, "oauth/", "http://127.0.0.1:1/callback"));

		provider.ensure(null);

		String token = provider.getTokensCollection().getToken();
		assertNotNull(token);
		assertTrue(provider.checkLogin().contains("token: " + token));
		assertTrue(provider.checkLogin().contains("expires after: 3600 sec"));
		assertAccepted(host, provider);
	}

	@Test(timeout = 60000)
	public void signsInWithBrowserWithoutTimeOut() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String clientUri = "http://127.0.0.1:" + port + "/callback";
		String host = start(clientUri, 3600);
		OAuthProvider.setEnableBrowserMode(true);
		OAuthProvider.setBrowserModeConnectionTimeOut(0);
		OAuthProvider provider = new OAuthProvider(record(host, "oauth/", clientUri));

		provider.ensure(null);

		assertNotNull(provider.getTokensCollection().getToken());
		assertAccepted(host, provider);
	}

	@Test
	public void signsInLocallyThroughTheApprovalPage() throws Exception {
		String host = start("http://127.0.0.1:1/callback", 3600);
		OAuthProviderLocal provider = new OAuthProviderLocal(record(host, "local/", "http://127.0.0.1:1/callback"));

		provider.ensure(null);

		assertNotNull(provider.getTokensCollection().getToken());
		assertAccepted(host, provider);
	}

	@Test
	public void bothProvidersRefreshAnExpiredTokenAndKeepTheRefreshToken() throws Exception {
		// A lifetime of 1 second makes both tokens expire during the 1.5-second sleep, so the next
		// create must refresh.
		String host = start("http://127.0.0.1:1/callback", 1);
		OAuthProvider.setEnableBrowserMode(false);
		OAuthProvider provider = new OAuthProvider(record(host, "oauth/", "http://127.0.0.1:1/callback"));
		OAuthProviderLocal local = new OAuthProviderLocal(record(host, "local/", "http://127.0.0.1:1/callback"));
		provider.ensure(null);
		local.ensure(null);
		String first = provider.getTokensCollection().getToken();
		String firstLocal = local.getTokensCollection().getToken();

		Thread.sleep(1500);
		assertAccepted(host, provider);
		assertAccepted(host, local);

		assertNotEquals(first, provider.getTokensCollection().getToken());
		assertNotEquals(firstLocal, local.getTokensCollection().getToken());

		// the stand-in answers a refresh without a new refresh token
		Thread.sleep(1500);
		// This second refresh reuses the refresh token from the first sign-in, so it passes only
		// if the providers kept that token.
		assertAccepted(host, provider);
		assertAccepted(host, local);
	}
}
