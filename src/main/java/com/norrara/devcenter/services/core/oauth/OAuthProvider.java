/*
 * Gets an OAuth access token, keeps it in a TokensCollection, and attaches it to outgoing HTTP
 * requests. ensure() checks the stored token: with no token it runs the full authorization-code
 * flow, and with an expired one it posts a refresh grant. The authorization code comes from one of
 * two paths, chosen by a static switch that all instances share. The browser path opens the
 * authorize page in a browser and reads the redirect on a local socket. The scripted path logs in
 * through a chain of redirects with a shared cookie store. Every call goes through the doRequest
 * override, which builds a new client each time and never follows redirects on its own.
 */
package com.norrara.devcenter.services.core.oauth;

import com.norrara.devcenter.services.core.HttpClientHelper;
import com.norrara.devcenter.services.core.IAuthProvider;
import com.norrara.devcenter.services.core.ServiceException;
import com.norrara.devcenter.services.tools.logger.ILogger;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * OAuth provider which create HttControl and perform all magic operation to provide my user access to requested service.
 */
public class OAuthProvider extends HttpClientHelper implements IAuthProvider{
	/**
	 * Shared by all instances. It is the accept timeout in waitForBrowserConnection and also the
	 * overall deadline of the receive loop in getCallbackCodeByBrowser; 0 turns off both limits.
	 */
	private static int m_nBrowserModeConnectionTimeOut = 60000; // int for connection timeout, 0 means - unlimited in
																// milliseconds
	private static boolean m_bEnableBrowserMode = true;
	/**
	 * One generator shared by every instance; it only supplies the state values sent with browser
	 * authorization requests.
	 */
	private static final SecureRandom m_StateRandom = new SecureRandom();

	/**
	 * 130 random bits written in base 32 give a nonnegative string of at most 26 characters (130 /
	 * 5). The same value goes into the authorize URL and must come back unchanged in the callback.
	 */
	private static String generateState() {
		return new BigInteger(130, m_StateRandom).toString(32);
	}

	/**
	 * Enables or disables callback code requesting by using browser. By default browser is enabled.
	 * 
	 * @param EnableBrowserMode
	 *            Browser mode enable ( disable )
	 */
	public static void setEnableBrowserMode(boolean EnableBrowserMode) {
		// Static, so it changes the path for every instance; getCallbackCode reads it each time a
		// new token is needed.
		m_bEnableBrowserMode = EnableBrowserMode;
	}

	/**
	 * Set connection timeout for TCP plug mechanism when receive CallBackCode from browser. Default value is 60000,
	 * 0 means - no time out.
	 * 
	 * @param connectionTimeOut
	 *            Specified TimeOut in milliseconds
	 */

	public static void setBrowserModeConnectionTimeOut(int connectionTimeOut) {
		// Negative values are ignored and the previous timeout stays; 0 is accepted and means no
		// limit.
		if (connectionTimeOut >= 0) {
			m_nBrowserModeConnectionTimeOut = connectionTimeOut;
		}
	}

	/**
	 * @return true if program runs under windows
	 */
	public static boolean isWindows() {
		// Case-insensitive substring test on os.name; for example "Windows 10" lowercases to
		// "windows 10", which contains "win".
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("win") >= 0);
	}

	/**
	 * @return true if program runs under MAC OS
	 */
	public static boolean isMac() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("mac") >= 0);
	}

	/**
	 * @return true if program runs under *nix OS
	 */
	public static boolean isUnix() {
		// Either suffix matches, so "Linux" passes through "nux".
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0);
	}

	/**
	 * Oauth URI
	 */
	private String OauthHost;

	/**
	 * @return Oauth URI
	 */
	public String getOauthHost() {
		return OauthHost;
	}

	/**
	 * @param oauthHost
	 *            Oauth URI
	 */
	public void setOauthHost(String oauthHost) {
		this.OauthHost = oauthHost.endsWith("/") ? oauthHost : oauthHost + "/";
	}

	/**
	 * Token URI
	 */
	private String TokenHost;

	/**
	 * @return Token URI
	 */
	public String getTokenHost() {
		return TokenHost;
	}

	/**
	 * @param tokenHost
	 *            Token URI
	 */
	public void setTokenHost(String tokenHost) {
		// Stored as given, with no slash added; doRequest posts token grants here.
		TokenHost = tokenHost;
	}

	/**
	 * Redirect URI
	 */
	private String RedirectHost;

	/**
	 * @return Redirect URI
	 */
	public String getRedirectHost() {
		return RedirectHost;
	}

	/**
	 * @param redirectHost
	 *            Redirect URI
	 */
	public void setRedirectHost(String redirectHost) {
		RedirectHost = redirectHost;
	}

	/**
	 * Access client URI
	 */
	private String ClientUri;

	/**
	 * @return Access client URI
	 */
	public String getClientUri() {
		return ClientUri;
	}

	/**
	 * @param clientUri
	 *            Access client URI
	 */
	public void setClientUri(String clientUri) {
		ClientUri = clientUri;
	}

	/**
	 * Osso URI for log in
	 */
	private String OssoHost;

	/**
	 * @return Osso URI for log in
	 */
	public String getOssoHost() {
		return OssoHost;
	}

	/**
	 * @param ossoHost
	 *            Osso URI for log in
	 */
	public void setOssoHost(String ossoHost) {
		OssoHost = ossoHost;
	}

	/**
	 * Client identifier
	 */
	private String ClientID;

	/**
	 * @return Client identifier
	 */
	public String getClientID() {
		return ClientID;
	}

	/**
	 * @param clientID
	 *            Client identifier
	 */
	public void setClientID(String clientID) {
		ClientID = clientID;
	}

	/**
	 * Client secret
	 */
	private String ClientSecret;

	/**
	 * @return Client secret
	 */
	public String getClientSecret() {
		return ClientSecret;
	}

	/**
	 * @param clientSecret
	 *            Client secret
	 */
	public void setClientSecret(String clientSecret) {
		ClientSecret = clientSecret;
	}

	/**
	 * User name for osso log in
	 */
	private String OssoLogin;

	/**
	 * @return User name for osso log in
	 */
	public String getOssoLogin() {
		return OssoLogin;
	}

	/**
	 * @param ossoLogin
	 *            User name for osso log in
	 */
	public void setOssoLogin(String ossoLogin) {
		OssoLogin = ossoLogin;
	}

	/**
	 * User password for osso log in
	 */
	private String OssoPassword;

	/**
	 * @return User password for osso log in
	 */
	public String getOssoPassword() {
		return OssoPassword;
	}

	/**
	 * @param ossoPassword
	 *            User password for osso log in
	 */
	public void setOssoPassword(String ossoPassword) {
		OssoPassword = ossoPassword;
	}

	/**
	 * Scope
	 */
	private String Scope;

	/**
	 * @return Scope
	 */
	public String getScope() {
		return Scope;
	}

	/**
	 * @param scope
	 *            Scope
	 */
	public void setScope(String scope) {
		Scope = scope;
	}

	/**
	 * Collection of tokens (access token, refresh token, expires in, received date)
	 */
	private TokensCollection TokensCollection;

	/**
	 * @return Collection of tokens
	 */
	public TokensCollection getTokensCollection() {
		return TokensCollection;
	}

	/**
	 * @param tokensCollection
	 *            Collection of tokens
	 */
	public void setTokensCollection(TokensCollection tokensCollection) {
		TokensCollection = tokensCollection;
	}

	/**
	 * Creates an instance of OAuthProvider with specified login parameters.
	 * 
	 * @param oauthRecord
	 *            OAuthRecord where all the login parameters are stecified
	 */
	public OAuthProvider(OAuthRecord oauthRecord) {
		// Requests from this provider default to the form-encoded content type that the token and
		// login posts use.
		super("application/x-www-form-urlencoded", null, null);

		setOauthHost(oauthRecord.getOauthHost() + "authorize");
		setTokenHost(oauthRecord.getOauthHost() + "token");
		setRedirectHost(oauthRecord.getRedirectHost());
		setClientID(oauthRecord.getClientID());
		setClientSecret(oauthRecord.getClientSecret());
		setClientUri(oauthRecord.getClientUrl());
		setScope(oauthRecord.getScope());
		setOssoHost(oauthRecord.getOssoHost());
		setOssoLogin(oauthRecord.getOssoLogin());
		setOssoPassword(oauthRecord.getOssoPassword());
		// A fresh collection is created; ensure starts the full flow while its token is null.
		setTokensCollection(new TokensCollection());
	}

	/**
	 * Creates an instance of OAuthProvider with specified login parameters.
	 * 
	 * @param oauthHost
	 *            Oauth URI
	 * @param redirectHost
	 *            Redirect URI
	 * @param clientID
	 *            Client ID (example 1)
	 * @param clientSecret
	 *            Client secret
	 * @param clientUrl
	 *            Access client URI (example http://127.0.0.1)
	 * @param scope
	 *            Scope (example User)
	 * @param ossoHost
	 *            Osso URI for log in
	 * @param ossoLogin
	 *            User name for osso log in
	 * @param ossoPassword
	 *            User password for osso log in
	 */
	public OAuthProvider(String oauthHost, String redirectHost, String clientID, String clientSecret,
			String clientUrl, String scope, String ossoHost, String ossoLogin, String ossoPassword) {
		super("application/x-www-form-urlencoded", null, null);

		setOauthHost(oauthHost + "authorize");
		setTokenHost(oauthHost + "token");
		setRedirectHost(redirectHost);
		setClientID(clientID);
		setClientSecret(clientSecret);
		setClientUri(clientUrl);
		setScope(scope);
		setOssoHost(ossoHost);
		setOssoLogin(ossoLogin);
		setOssoPassword(ossoPassword);
		setTokensCollection(new TokensCollection());
	}
	
	/**
	 * The same as {@link OAuthProvider#OAuthProvider(String, String, String, String, String , String, String , 
	 * String , String)} with adding logger argument
	 */
	public OAuthProvider(String oauthHost, String redirectHost, String clientID, String clientSecret,
			String clientUrl, String scope, String ossoHost, String ossoLogin, String ossoPassword, ILogger logger) {
		// Delegates all settings first, then attaches the logger that trace output uses.
		this(oauthHost, redirectHost, clientID, clientSecret, clientUrl, scope, ossoHost, ossoLogin, ossoPassword);

		setLogger(logger);
	}

	/**
	 * The same as {@link OAuthProvider#OAuthProvider(OAuthRecord)} with adding logger argument
	 */
	public OAuthProvider(OAuthRecord oauthRecord, ILogger logger) {
		this(oauthRecord);
		
		setLogger(logger);
	}
	
	/**
	 * Sleeps 300 ms, then reads one byte at a time while bytes are already available, and stops
	 * once the text contains " HTTP". For "GET /?code=abc&state=s1 HTTP/1.1" it returns "GET
	 * /?code=abc&state=s1 HTTP". Each byte becomes its own char, so non-ASCII bytes are not
	 * decoded as UTF-8.
	 */
	private String getNetworkStreamAsString(InputStream networkStream) throws IOException {
		try {
			// available() counts only bytes that have already arrived, so without this pause the
			// loops can find nothing and return an empty string. An interrupt is printed and
			// reading goes on.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String networkStreamValueAsString = "";
		int inputDataByte = 0;
		String httpString = " HTTP";

		// The loop ends at whichever comes first: no more buffered bytes, end of stream, or the
		// request-line marker.
		while (networkStream.available() != 0 && inputDataByte != -1
				&& networkStreamValueAsString.indexOf(httpString) < 0) {
			inputDataByte = networkStream.read();
			if (inputDataByte != -1)
				networkStreamValueAsString += (char) inputDataByte;
		}
		// Discards whatever else of the request has already arrived, such as headers, before the
		// reply is written.
		while (networkStream.available() != 0)
			networkStream.read();
		return networkStreamValueAsString;
	}

	private Socket waitForBrowserConnection(ServerSocket serverSocket) throws IOException {
		serverSocket.setSoTimeout(m_nBrowserModeConnectionTimeOut);
		if (m_nBrowserModeConnectionTimeOut != 0)
			trace("Waiting for browser localhost redirect connect for " + m_nBrowserModeConnectionTimeOut / 1000.0f
					+ " seconds...");
		else
			trace("Waiting for browser localhost redirect connect until it happens...");
			

		Socket connectionSocket = null;
		do {
			try {
				connectionSocket = serverSocket.accept();
			} catch (SocketTimeoutException except) {
				serverSocket.close();
				throw new IOException("Timeout receiving CallBackCode connection", except);
			}
		} while (connectionSocket == null || !connectionSocket.getInetAddress().toString().equals("/127.0.0.1"));
		
		return connectionSocket;
	}

	/**
	 * The page is written with the platform default charset after a status line and headers, and
	 * the socket is closed right after writing.
	 */
	private void sendCallBackCodeToBrowser(Socket connectionSocket, String callBackCode) throws IOException {
		// Writes the page only when the socket is connected; otherwise nothing is sent and the
		// socket is left as it is.
		if (connectionSocket.isConnected()) {
			String sResponceToBrowser = "<HTML><BODY><h1 style='text-align: center;'></h1><br/><br/><h1 style='text-align: center;'>CallBack Code: "
					+ callBackCode + "</h1></BODY></HTML>";
			// No Content-Length is sent, so "Connection: close" and the close that follows mark
			// the end of the body for the browser.
			connectionSocket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n" + sResponceToBrowser).getBytes());
			connectionSocket.close();
		}
	}

	private int parsePortFromURI(String uriString) {
		uriString = uriString.toLowerCase(Locale.getDefault());
		if (uriString.indexOf("http:") == 0)
			uriString = uriString.substring(7);
		if (uriString.indexOf("https:") == 0)
			uriString = uriString.substring(8);

		// find a first delim symbol filter
		int n = 0;
		for (n = 0; n < uriString.length()
				&& (uriString.charAt(n) != '\\' && uriString.charAt(n) != '/' && uriString.charAt(n) != '?' && uriString
						.charAt(n) != '%'); n++) {
		}
		
		if(n < uriString.length())
			uriString = uriString.substring(0, n);

		// now get a port number
		n = uriString.indexOf(":");
		if (n == -1)
			return 80;
		else {
			uriString = uriString.substring(n + 1);
			return Integer.parseInt(uriString);
		}
	}

	/**
	 * The browser flow opens a local server socket on the ClientUri port and sends the browser to
	 * the authorize URL with a fresh state. It then waits for the redirect request line and takes
	 * the query between '?' and " HTTP". The state is checked, the code is shown back in the
	 * browser, and the code is returned. Every IOException along the way becomes a
	 * ServiceException.
	 */
	private String getCallbackCodeByBrowser() throws ServiceException {
		String state = generateState();
		// The state is generated once per attempt and checked against the callback further down,
		// so a redirect from an earlier request fails the check.
		String authString = getOauthHost()
				+ String.format("?client_id=%1$s&response_type=code&scope=%2$s&access_type=offline&state=%3$s",
						getClientID(), getScope(), state);
		String callBackCode = "";
		Socket conSocket = null;ServerSocket serverSocket = null;
		
		int nBrowserModeListeningPort = parsePortFromURI(ClientUri);
		try {
			trace("Opening ServerScoket At "+ nBrowserModeListeningPort + " port");
			// Binding to the localhost address accepts only local connections. A backlog of 0 lets
			// the JDK choose its default queue length.
			serverSocket = new ServerSocket(nBrowserModeListeningPort, 0, InetAddress.getByName("localhost"));
			trace("Running under " +  System.getProperty("os.name") + ",version " + System.getProperty("os.version") );
			trace("Launching browser with target uri...");
			// Desktop browsing is preferred; on Windows without it, "cmd /C start" opens the URL,
			// with "" as the window title argument. On any other system nothing is launched, and
			// the code still waits for a connection until the timeout.
			if(Desktop.isDesktopSupported()){
				Desktop.getDesktop().browse(URI.create(authString));
			}else if(isWindows()){
				Runtime.getRuntime().exec("cmd /C start \"\" \"" + authString + "\"");
			}
			
			// Each accept has its own timeout, so this start time enforces one overall limit
			// across repeated connections.
			long started = System.currentTimeMillis();
			do{
				conSocket = waitForBrowserConnection(serverSocket);
				trace("LocalHost connection accepted, waiting for CallBackCode data...");
				InputStream iS = conSocket.getInputStream();
				
				callBackCode = getNetworkStreamAsString(iS);
				// A connection whose text has no request line with a query, such as "GET
				// /favicon.ico HTTP", is closed, and the loop waits for another one.
				if(callBackCode.indexOf(" HTTP") == -1 || callBackCode.indexOf("?") == -1){
					conSocket.close();
				}
				// The overall deadline is checked only after a connection has been read, so the
				// total wait can pass the limit by up to one accept timeout.
				if (m_nBrowserModeConnectionTimeOut != 0 && System.currentTimeMillis() - started > m_nBrowserModeConnectionTimeOut){
					throw new IOException("Connection Time Out for receiving Callback Code");
				}
			}while(callBackCode.indexOf(" HTTP") == -1 || callBackCode.indexOf("?") == -1);
			
			String httpString = " HTTP";
			if(callBackCode.indexOf(httpString) == -1 || callBackCode.indexOf("?") == -1){
				throw new IOException("Data received but not contains HTTP data");
			}
			// Cuts the query out of the request line: "GET /?code=abc&state=s1 HTTP" gives
			// "?code=abc&state=s1". The leading '?' is kept because parseQueryMap requires it.
			callBackCode = callBackCode.substring(callBackCode.indexOf("?"),callBackCode.indexOf(httpString));
			Map<String, String> authorizeResponseParameters = parseQueryMap(callBackCode);
			// A missing state parameter gives null, which also fails this comparison.
			if (!state.equals(authorizeResponseParameters.get("state"))) {
				throw new IOException("CallBack state does not match the authorization request");
			}
			callBackCode = authorizeResponseParameters.get("code");
			// The code is shown on the browser page, and that connection is closed after writing.
			sendCallBackCodeToBrowser(conSocket, callBackCode);
			
			serverSocket.close();
			
			trace("CallBackCode received, value = " + callBackCode);
			
			return callBackCode;
		} catch (IOException ex) {
			// Timeouts, bind failures, launch failures and a state mismatch all surface as this
			// one ServiceException, with the cause attached.
			throw new ServiceException("Failed receive CallBackCode from browser", ex);
		}finally{
			// Closes whatever is still open on every exit path; errors while closing are only
			// printed.
			try{
				if(conSocket != null && conSocket.isConnected()){
					conSocket.close();
				}
				serverSocket.close();
			}catch(Exception exc){
				exc.printStackTrace();
			}
		}
	}

	/**
	 * The cookie store is filled only by the scripted path; the browser path leaves it empty, but
	 * getToken still sends it with the token request and keeps it.
	 */
	protected String getCallbackCode(CookieStore cookies) throws ServiceException, UnsupportedEncodingException {
		return m_bEnableBrowserMode ? getCallbackCodeByBrowser() : getCallbackCodeWithoutBrowser(cookies);
	}

	@Override
	/**
     * See {@link IAuthProvider#checkLogin()}.
     */
	public String checkLogin() throws UnsupportedEncodingException, ServiceException {
		// With a null request, ensure only gets or refreshes tokens. The format then puts a line
		// separator at each %5$s and prints the receive date as yyyy-mm-dd through %4$tF.
		ensure(null);
		return String
				.format("Oauth %5$s * token: %1$s %5$s * refresh token: %2$s %5$s * expires after: %3$d sec %5$s * token recieved in: %4$tF",
						TokensCollection.getToken(), TokensCollection.getRefreshToken(),
						TokensCollection.getExpiresIn(), TokensCollection.getTokenReceivingTime(),
						System.getProperty("line.separator"));

	}

	@Override
	/**
     * See {@link IAuthProvider#ensure(HttpUriRequest )}.
     */
	public Boolean ensure(HttpUriRequest request) throws UnsupportedEncodingException, ServiceException {
		// A null token starts the full authorization flow, an expired one uses the refresh grant,
		// and otherwise the stored token is reused with no network call. True is returned only
		// when a Bearer header was added to a request.
		if (TokensCollection.getToken() == null) {
			getToken();
		} else if (tokenIsExpired(TokensCollection.getExpiresIn(), TokensCollection.getTokenReceivingTime())) {
			refreshToken();
		}

		if (request != null) {
			request.addHeader("Authorization", "Bearer " + TokensCollection.getToken());
			return true;
		}

		return false;
	}

	/**
	 * Uses the elapsed wall-clock time since the token arrived. With expiresIn 3600, a token
	 * received 3 600 000 ms ago counts as expired, because the test uses >=.
	 */
	private boolean tokenIsExpired(int expiresIn, Date tokenReceivingTime) {
		int MILISECONDS_IN_SECONDS = 1000;

		long milisecondsHasPassed = (new Date()).getTime() - tokenReceivingTime.getTime();
		// expiresIn is in seconds. The cast to long comes before the multiplication, so a large
		// expiresIn cannot overflow int.
		return milisecondsHasPassed >= expiresIn * (long) MILISECONDS_IN_SECONDS;
	}

	/**
	 * One new cookie store goes through the whole authorization and the token post, and is then
	 * stored in the collection so later refreshes send the same cookies. The secret and redirect
	 * URI are URL-encoded because doRequest splits and decodes the body in parseQueryString before
	 * encoding it again as a form entity.
	 */
	private void getToken() throws UnsupportedEncodingException, ServiceException {
		trace("Oauth: Requesting authorization form...");
		CookieStore cookies = new BasicCookieStore();
		String callbackCode = getCallbackCode(cookies);

		trace("Oauth: Getting tokens...");
		String tokenRequestParameters = String
				.format("grant_type=authorization_code&client_id=%1$s&client_secret=%2$s&redirect_uri=%3$s&code=%4$s",
						getClientID(), URLEncoder.encode(getClientSecret(), "UTF-8"), URLEncoder.encode(getClientUri(), "UTF-8"), callbackCode);
		HttpResponse tokensResponse = doPost(getTokenHost(), tokenRequestParameters, cookies);

		Map<String, String> parsedTokenResponse = getResponseJson(tokensResponse);

		String token = parsedTokenResponse.get("access_token");
		String refreshToken = parsedTokenResponse.get("refresh_token");
		// If the response has no "expires_in" value, parseInt(null) throws NumberFormatException
		// and the stored tokens stay unchanged.
		int expiresIn = Integer.parseInt(parsedTokenResponse.get("expires_in"));
		// The time is taken after the response arrives, and tokenIsExpired counts the lifetime
		// from it.
		Date tokenReceivingTime = new Date();

		TokensCollection = new TokensCollection(token, refreshToken, expiresIn, tokenReceivingTime, cookies);

		// Both tokens are written as "***", so only the lifetime and date appear in the trace.
		trace("Oauth %5$s * token: %1$s %5$s * refresh token: %2$s %5$s * expires after: %3$d sec %5$s * token recieved in: %4$tF",
				"***", "***", TokensCollection.getExpiresIn(),
				TokensCollection.getTokenReceivingTime(), System.getProperty("line.separator"));
	}

	/**
	 * Posts a refresh_token grant with the cookies stored from the original authorization. A new
	 * TokensCollection replaces the old one, so readers of the previous instance keep the old
	 * values.
	 */
	private void refreshToken() throws UnsupportedEncodingException, ServiceException {
		CookieStore cookies = TokensCollection.getCookies();
		String tokenRequestParameters = String
				.format("client_id=%1$s&client_secret=%2$s&refresh_token=%3$s&grant_type=refresh_token",
						getClientID(), URLEncoder.encode(getClientSecret(), "UTF-8"), TokensCollection.getRefreshToken());
		HttpResponse tokensResponse = doPost(getTokenHost(), tokenRequestParameters, cookies);

		Map<String, String> parsedTokenResponse = getResponseJson(tokensResponse);

		String token = parsedTokenResponse.get("access_token");
		String refreshToken = parsedTokenResponse.get("refresh_token");
		// A refresh answer often has no new refresh token; the current one then stays.
		if (refreshToken == null)
			refreshToken = TokensCollection.getRefreshToken();
		int expiresIn = Integer.parseInt(parsedTokenResponse.get("expires_in"));
		Date tokenReceivingTime = new Date();

		TokensCollection = new TokensCollection(token, refreshToken, expiresIn, tokenReceivingTime, cookies);
		trace("Oauth: Token was refreshed.");

	}

	/**
	 * The scripted path gets the code through log-in without a browser, following each Location
	 * header by hand because doRequest does not follow redirects. The cookie store carries the
	 * session across every hop. After log-in and two more hops, the third response must redirect.
	 * If that target has no code, an approval post to the authorize endpoint supplies it.
	 */
	private String getCallbackCodeWithoutBrowser(CookieStore cookies) throws UnsupportedEncodingException,
			ServiceException {
		String authorizationRequestUri = getOauthHost()
				+ String.format("?client_id=%1$s&response_type=code&scope=%2$s&access_type=offline", getClientID(),
						getScope());
		HttpResponse authorizationResponse = doGet(authorizationRequestUri, cookies);

		String responseUri = authorizationResponse.getLastHeader("Location").getValue();
		// If the first redirect already carries a code, its code parameter is returned.
		if (responseUri.indexOf("?code=") != -1)
			return parseQueryMap(responseUri).get("code");
		else {
			// Takes everything after the marker up to the end of the Location value, including any
			// later parameters, as the token sent in the log-in form.
			String site2pstoretoken = responseUri.substring(responseUri.indexOf("Site2pstoreToken=")
					+ "Site2pstoreToken=".length());
			// Login and password are URL-encoded so that they survive the decoding done by
			// parseQueryString in doRequest.
			String authParameters = String.format(
					"site2pstoretoken=%1$s&ssousername=%2$s&password=%3$s&Login=Login", site2pstoretoken,
					URLEncoder.encode(OssoLogin, "UTF-8"), URLEncoder.encode(OssoPassword, "UTF-8"));

			HttpResponse authResponse = doPost(RedirectHost, authParameters, cookies);

			String responseUri2 = authResponse.getLastHeader("Location").getValue();

			HttpResponse authResponse2 = doGet(responseUri2, cookies);

			String responseUri3 = authResponse2.getLastHeader("Location").getValue();

			HttpResponse authResponse3 = doGet(responseUri3, cookies);
			Header authResponse3LocationHeader = authResponse3.getLastHeader("Location");
			if(authResponse3LocationHeader == null)
			{
				String responseString = "";
				HttpEntity entity = authResponse3.getEntity();
				try {
					responseString = EntityUtils.toString(entity);
				} catch (Exception except) {
					System.err.println("Conversion exception in OAuthProvider->getCallBakCode->EntityUtils.toString(entity) instruction" );
				}

				// The status line and response body are put into the message so that a failed
				// log-in page can be inspected.
				throw new ServiceException("Error while getting callback code from " + responseUri3 + " , StatusLine=" + authResponse3.getStatusLine().toString() + "\nEntity value :\n" + responseString);
			}

			String responseUri4 = authResponse3LocationHeader.getValue();
			
			if (responseUri4.indexOf("?code=") == -1) {
				// This approval post is needed only when the redirect after log-in has no code;
				// its own Location header must then carry one.
				HttpResponse authResponse4 = doPost(getOauthHost(), "user_oauth_approval=true&authorize=true", cookies);
				if (authResponse4.getLastHeader("Location") == null)
					throw new ServiceException("Error while approving at " + getOauthHost() + " , StatusLine=" + authResponse4.getStatusLine().toString());
				responseUri4 = authResponse4.getLastHeader("Location").getValue();
			}

			Map<String, String> authorizeResponseParameters = parseQueryMap(responseUri4);

			return authorizeResponseParameters.get("code");
		}
	}

	/**
	 * Splits a form body on '&' and decodes each name and value as UTF-8, keeping duplicates and
	 * their order. Every pair must contain '=', and the split happens at the first one, so "a=b=c"
	 * gives the name "a" and the value "b=c".
	 */
	private static List<NameValuePair> parseQueryString(String query) throws UnsupportedEncodingException,
			ServiceException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String[] pairs = query.split("&");

		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			nvps.add(new BasicNameValuePair(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(
					pair.substring(idx + 1), "UTF-8")));
		}

		return nvps;
	}

	protected static Map<String, String> parseQueryMap(String query) throws UnsupportedEncodingException,
			ServiceException {
		Map<String, String> nvps = new LinkedHashMap<String, String>();
		if (query.indexOf("?") < 0)
			throw new ServiceException("Error in authorization processing");
		String[] pairs = query.substring(query.indexOf("?") + 1).split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			nvps.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1),
					"UTF-8"));
		}

		return nvps;
	}

	@Override
	/**
     * See {@link HttpClientHelper#doRequest(String, HttpClientHelper.Method, String, String, String, CookieStore)}.
     */
	protected HttpResponse doRequest(String uri, HttpClientHelper.Method method, String contentType, String acceptType,
			String body, CookieStore cookies) throws UnsupportedEncodingException, ServiceException{
		trace("Request method: %1$s", method.toString());

		// Only spaces are escaped, so "a b" becomes "a%20b"; every other character is passed on as
		// given.
		uri = uri.replaceAll(" ", "%20");

		// A new client per call means no connections are reused between calls; cookies persist
		// only through the store passed in.
		HttpClient httpclient = getNewHttpClient();

		// Automatic redirects are turned off so that callers can read the Location header of each
		// response themselves.
		HttpClientParams.setRedirecting(httpclient.getParams(), false);

		HttpRequestBase httpRequest = null;
		switch (method) {
		case GET: {
			httpRequest = new HttpGet(uri);

			break;
		}
		case POST: {
			httpRequest = new HttpPost(uri);

			// The body is split into pairs and sent as a form entity; only its length is traced,
			// because it can hold the client secret, a password or tokens.
			if (body != null && !body.isEmpty()) {
				// form body may carry client secret, password or tokens
				trace("Request body length: %1$d", body.length());
				((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(parseQueryString(body)));
			}

			break;
		}
		case DELETE: {
			httpRequest = new HttpDelete(uri);

			break;
		}
		case PUT: {
			httpRequest = new HttpPut(uri);

			if (body != null && !body.isEmpty()) {
				// A PUT body is sent as a UTF-8 string entity without being parsed.
				trace("Request body: %1$s", body);
				StringEntity params = new StringEntity(body, "UTF-8");
				((HttpPut) httpRequest).setEntity(params);
			}

			break;
		}
		default:
			break;
		}

		// The hook runs before Accept and Content-Type are set below, and setHeader replaces any
		// same-named header it added.
		beforeRequest(httpRequest);

		if (acceptType != null) {
			httpRequest.setHeader("Accept", acceptType);
		}

		// Content-Type is set for every method, including GET and DELETE, which have no body.
		httpRequest.setHeader("Content-Type", contentType);

		HttpContext hc = new BasicHttpContext();
		// Cookies set by each response go into the caller's store, which is how the scripted
		// log-in keeps its session across hops.
		hc.setAttribute(ClientContext.COOKIE_STORE, cookies);

		HttpResponse response = null;

		try {
			trace("Request address: %1$s", httpRequest.getURI().toString());
			trace("Request headers:");
			Header[] headers = httpRequest.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				Header h = headers[i];
				// The Authorization value is masked as "***" so that bearer tokens stay out of the
				// trace.
				trace("\t\t\t\t  %1$d. %2$s : %3$s", i + 1, h.getName(),
						"Authorization".equalsIgnoreCase(h.getName()) ? "***" : h.getValue());
			}
			
			((DefaultHttpClient) httpclient).setRedirectStrategy(new DefaultRedirectStrategy(){
				// Treats 301 and 302 as redirects even where the default strategy refuses, such as
				// after a POST. A ProtocolException from the default check is printed and counts
				// as no redirect.
				public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context){
					boolean isRedirect = false;
					try {
						isRedirect = super.isRedirected(request, response, context);
					} catch (ProtocolException e) {
						e.printStackTrace();
					}
					if (!isRedirect) {
						int responseCode = response.getStatusLine().getStatusCode();
						if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
							return true;
						}
					}
					return isRedirect;
				}
			});
			
			// Any I/O failure is wrapped in a ServiceException with the same message.
			response = httpclient.execute(httpRequest, hc);
		} catch (IOException e) {
			throw new ServiceException(e.getMessage(), e);
		}

		trace("Response status: " + response.getStatusLine().toString());
		// The response is returned with its entity still unread; callers such as getResponseJson
		// or EntityUtils consume it.
		return response;
	}
}
