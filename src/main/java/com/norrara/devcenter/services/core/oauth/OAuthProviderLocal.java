/*
 * Obtains an OAuth bearer token without a browser and attaches it to outgoing requests. ensure()
 * is the entry point: with no token it calls getToken(), which calls the authorize endpoint, reads
 * the code from the redirect Location (posting an approval form first when that Location has no
 * code), and exchanges the code at the token endpoint; with an expired token it calls
 * refreshToken() instead. Both replace the shared TokensCollection field, and the cookie store
 * gathered during authorization is carried into later refreshes. doRequest() builds each HTTP call
 * with automatic redirects switched off, so 3xx responses and their Location headers stay visible
 * to the caller.
 */
package com.norrara.devcenter.services.core.oauth;

import com.norrara.devcenter.services.core.HttpClientHelper;
import com.norrara.devcenter.services.core.IAuthProvider;
import com.norrara.devcenter.services.core.ServiceException;
import com.norrara.devcenter.services.tools.logger.ILogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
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

public class OAuthProviderLocal extends HttpClientHelper implements IAuthProvider {
	/**
	 * Holds the authorize endpoint; unlike TokenHost it is normalised to end with a slash by its
	 * setter.
	 */
	private String OauthHost;
	private String TokenHost;
	private String RedirectHost;
	private String ClientUri;
	private String OssoHost;

	private String ClientID;
	private String ClientSecret;
	private String OssoLogin;
	private String OssoPassword;
	private String Scope;
	/**
	 * Starts as an empty collection with a null token, which makes the first ensure() fetch
	 * tokens. getToken and refreshToken replace it with a new object rather than mutating it.
	 * Inside this class, TokensCollection.getToken() resolves to this field, not to the type.
	 */
	private TokensCollection TokensCollection;
	
	public String getOauthHost() {
		return OauthHost;
	}

	public void setOauthHost(String oauthHost) {
		// A value like "x/authorize" becomes "x/authorize/", so the "?" query that getCallbackCode
		// appends follows a slash; a value already ending in "/" is kept unchanged.
		OauthHost = oauthHost.endsWith("/")?oauthHost:oauthHost+"/";
	}

	public String getTokenHost() {
		return TokenHost;
	}

	public void setTokenHost(String tokenHost) {
		TokenHost = tokenHost;
	}

	public String getRedirectHost() {
		return RedirectHost;
	}

	public void setRedirectHost(String redirectHost) {
		RedirectHost = redirectHost;
	}

	public String getClientUri() {
		return ClientUri;
	}

	public void setClientUri(String clientUri) {
		ClientUri = clientUri;
	}
	
	public String getOssoHost() {
		return OssoHost;
	}

	public void setOssoHost(String ossoHost) {
		OssoHost = ossoHost;
	}

	public String getClientID() {
		return ClientID;
	}

	public void setClientID(String clientID) {
		ClientID = clientID;
	}

	public String getClientSecret() {
		return ClientSecret;
	}

	public void setClientSecret(String clientSecret) {
		ClientSecret = clientSecret;
	}

	public String getOssoLogin() {
		return OssoLogin;
	}

	public void setOssoLogin(String ossoLogin) {
		OssoLogin = ossoLogin;
	}

	public String getOssoPassword() {
		return OssoPassword;
	}

	public void setOssoPassword(String ossoPassword) {
		OssoPassword = ossoPassword;
	}

	public String getScope() {
		return Scope;
	}

	public void setScope(String scope) {
		Scope = scope;
	}

	public TokensCollection getTokensCollection() {
		return TokensCollection;
	}

	public void setTokensCollection(TokensCollection tokensCollection) {
		TokensCollection = tokensCollection;
	}
	
	/**
	 * The record's host is concatenated directly with "authorize" and "token", so it must already
	 * end with a path separator for the two endpoints to be correct.
	 */
	public OAuthProviderLocal(OAuthRecord oauthRecord) {
		super("application/x-www-form-urlencoded", null, null);
		setOauthHost(oauthRecord.getOauthHost()+"authorize");
		setTokenHost(oauthRecord.getOauthHost()+"token");
		setRedirectHost(oauthRecord.getRedirectHost());
		setClientID(oauthRecord.getClientID());	
		setClientSecret(oauthRecord.getClientSecret());
		setClientUri(oauthRecord.getClientUrl());	
		setScope(oauthRecord.getScope());
		setOssoHost(oauthRecord.getOssoHost());
		setOssoLogin(oauthRecord.getOssoLogin());	
		setOssoPassword(oauthRecord.getOssoPassword());	
		setTokensCollection(new TokensCollection());
	}

	public OAuthProviderLocal(String oauthHost, String redirectHost, String clientID, String clientSecret, String clientUrl, 
			String scope, String ossoHost, String ossoLogin, String ossoPassword) {
		super("application/x-www-form-urlencoded", null, null);
		setOauthHost(oauthHost+"authorize");
		setTokenHost(oauthHost+"token");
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
	
	public OAuthProviderLocal(String oauthHost, String redirectHost, String clientID, String clientSecret, String clientUrl, 
			String scope, String ossoHost, String ossoLogin, String ossoPassword,
			ILogger logger)
	{
		// Delegates all setup, then attaches the logger, so tracing is only available once
		// construction completes.
		this(oauthHost,redirectHost,clientID,clientSecret,clientUrl,scope,ossoHost,ossoLogin,ossoPassword);
		setLogger(logger);
	}
	
	public OAuthProviderLocal(OAuthRecord oauthRecord, ILogger logger)
	{
		// Same as the record constructor, with the logger attached after setup.
		this(oauthRecord);
		setLogger(logger);
	}
	
	/**
	 * Calls ensure(null) so a token is fetched or refreshed without touching any request. It then
	 * returns a multi-line summary: %5$s inserts the platform line separator and %4$tF prints the
	 * receiving date as year-month-day. The summary includes the token and refresh token
	 * themselves.
	 */
	@Override
	public String checkLogin() throws UnsupportedEncodingException, ServiceException {

		ensure(null);
		
		return 
				String.format(
					"Oauth %5$s * token: %1$s %5$s * refresh token: %2$s %5$s * expires after: %3$d sec %5$s * token recieved in: %4$tF",
					TokensCollection.getToken(),
					TokensCollection.getRefreshToken(),
					TokensCollection.getExpiresIn(),
					TokensCollection.getTokenReceivingTime(),
					System.getProperty("line.separator")
				);
	}

	/**
	 * Fetches when no token is held and refreshes when the held one has expired; otherwise it
	 * makes no network call. It returns true only when a request was given and received the
	 * "Bearer <token>" header; with a null request it returns false after updating the tokens.
	 */
	@Override
	public Boolean ensure(HttpUriRequest request) throws UnsupportedEncodingException, ServiceException {
		if (TokensCollection.getToken()==null) {
			getToken();
		}else if(tokenIsExpired(TokensCollection.getExpiresIn(),TokensCollection.getTokenReceivingTime())){
			refreshToken();
		}	
		if (request!=null) {	
			request.addHeader("Authorization", "Bearer "+TokensCollection.getToken());		
			return true;
		}
		return false;
	}

	/**
	 * Worked example: with expiresIn 60, 59,999 ms elapsed is still valid, while exactly 60,000 ms
	 * counts as expired because the comparison is >=.
	 */
	private boolean tokenIsExpired(int expiresIn, Date tokenReceivingTime)
	{
		int MILISECONDS_IN_SECONDS = 1000;
		long milisecondsHasPassed = new Date().getTime() - tokenReceivingTime.getTime(); 
		
		// expiresIn is in seconds, so a value of 5 expires after 5000 ms. The long cast keeps
		// large values from overflowing int.
		return  (milisecondsHasPassed) >= ((long) expiresIn * MILISECONDS_IN_SECONDS); 
	}
	
	/**
	 * A fresh cookie store is shared by the authorize GET, the optional approval POST and the
	 * token POST, so the server sees one session. It is then stored in the collection for reuse by
	 * refreshToken.
	 */
	private void getToken() throws UnsupportedEncodingException, ServiceException {	
		
		trace("Oauth: Requesting authorization form...");
		CookieStore cookies = new BasicCookieStore();
		String callbackCode = getCallbackCode(cookies);
		
		trace("Oauth: Getting tokens...");
		// The secret and redirect URI are URL-encoded because doRequest splits the body on "&" and
		// "=" and URL-decodes each part. A raw "&" or "+" in them would otherwise break or alter
		// the pair. client_id and the code are inserted as they are.
		String tokenRequestParameters = 
				String.format(
						"grant_type=authorization_code&client_id=%1$s&client_secret=%2$s&redirect_uri=%3$s&code=%4$s",
						getClientID(),
						URLEncoder.encode(getClientSecret(), "UTF-8"),
						URLEncoder.encode(getClientUri(), "UTF-8"),
						callbackCode);
		
		HttpResponse tokensResponse = doPost(getTokenHost(), tokenRequestParameters,cookies);
		
		Map<String,String> parsedTokenResponse = getResponseJson(tokensResponse);
		
		String token = parsedTokenResponse.get("access_token");
		String refreshToken = parsedTokenResponse.get("refresh_token");
		// If expires_in is missing, parseInt receives null and throws NumberFormatException rather
		// than ServiceException.
		int expiresIn = Integer.parseInt(parsedTokenResponse.get("expires_in"));
		// The time is taken after the response arrives, so expiry is measured from local receipt,
		// not from when the server issued the token.
		Date tokenReceivingTime = new Date();
		
		TokensCollection = new TokensCollection(token,refreshToken,expiresIn, tokenReceivingTime, cookies);
		
		trace(
				"Oauth %3$s * tokens received %3$s * expires after: %1$d sec %3$s * token recieved in: %2$tF",
				TokensCollection.getExpiresIn(),
				TokensCollection.getTokenReceivingTime(),
				System.getProperty("line.separator")
			);
		
	}
	
	/**
	 * Uses the cookie store saved by the previous fetch and sends no redirect_uri. The new
	 * collection keeps that same store, so cookies accumulate across refreshes.
	 */
	private void refreshToken() throws UnsupportedEncodingException, ServiceException
	{
		CookieStore cookies = TokensCollection.getCookies();
		String tokenRequestParameters =
				String.format(
						"client_id=%1$s&client_secret=%2$s&refresh_token=%3$s&grant_type=refresh_token",
						getClientID(),
						URLEncoder.encode(getClientSecret(), "UTF-8"),
						TokensCollection.getRefreshToken()
					);
		HttpResponse tokensResponse = doPost(getTokenHost(), tokenRequestParameters, cookies);
		
		Map<String,String> parsedTokenResponse = getResponseJson(tokensResponse);
		
		String token = parsedTokenResponse.get("access_token");
		// A response without refresh_token keeps the current one for the next refresh.
		String refreshToken = parsedTokenResponse.get("refresh_token");
		if (refreshToken == null) {
			refreshToken = TokensCollection.getRefreshToken();
		}
		int expiresIn = Integer.parseInt(parsedTokenResponse.get("expires_in"));
		Date tokenReceivingTime = new Date();
		
		TokensCollection = new TokensCollection(token,refreshToken,expiresIn, tokenReceivingTime, cookies);
		
		trace("Oauth: Token was refreshed.");
	}

	/**
	 * Requests the authorization form with access_type=offline. The scope is inserted unencoded,
	 * while the client URI is encoded. The cookie store passed in must be the one later used for
	 * the token exchange.
	 */
	private String getCallbackCode(CookieStore cookies) throws UnsupportedEncodingException, ServiceException
	{	
		String authorizationRequestParameters = 
				String.format(
						"client_id=%1$s&response_type=code&redirect_uri=%2$s&scope=%3$s&access_type=offline",
						getClientID(),
						URLEncoder.encode(getClientUri(), "UTF-8"),
						getScope());
		
		String authorizationRequestUri =  getOauthHost()+"?"+authorizationRequestParameters;
		HttpResponse authorizationResponse = doGet(authorizationRequestUri, cookies);
		
		
		// With redirects disabled, a successful authorize call returns a 3xx whose last Location
		// header names the redirect target.
		Header authResponseLocationHeader = authorizationResponse.getLastHeader("Location");

        // With no Location, the body is read only to enrich the error message. A failure to read
        // it prints to stderr and leaves the text empty, so the ServiceException is still thrown.
        if (authResponseLocationHeader == null) 
	    {
	    	String responseString = "";
			HttpEntity entity = authorizationResponse.getEntity();
	    	 
	    	try{
				responseString = EntityUtils.toString(entity);    
	    	}catch(Exception except) { 
	    			System.err.println("Conversion exception in OAuthProviderLocal->getCallBakCode->EntityUtils.toString(entity) instruction");
                }
	    	  
	        throw new ServiceException("Error while getting callback code from "+authorizationRequestUri+" , StatusLine=" + authorizationResponse.getStatusLine().toString()+ 
	    		  "\nEntity value :\n"+responseString);
		}
		
        String responseUri = authResponseLocationHeader.getValue(); 
        
        // A Location without "?code=" is treated as needing approval. The approval form is then
        // posted back to the authorize endpoint with the same cookies, and its Location is used
        // instead. The check requires code to be the first query parameter; "...?state=1&code=x"
        // still takes the approval path.
        if (responseUri.indexOf("?code=")==-1) {
        	HttpResponse authResponse = doPost(getOauthHost(),"user_oauth_approval=true&authorize=true", cookies);
        	if (authResponse.getLastHeader("Location") == null) {
        		throw new ServiceException("Error while approving at "+getOauthHost()+" , StatusLine=" + authResponse.getStatusLine().toString());
        	}
        	responseUri = authResponse.getLastHeader("Location").getValue();
		}
        
	   	// parseQueryMap throws ServiceException if the URI has no "?". A missing code parameter
	   	// yields null here.
	   	Map<String,String> authorizeResponseParameters = parseQueryMap(responseUri);
		
		return authorizeResponseParameters.get("code");
	}
	
	/**
	 * Splits on "&" and then on the first "=" of each pair, so "a=b=c" gives key "a" and value
	 * "b=c". A pair with no "=" makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	private static List<NameValuePair> parseQueryString(String query) throws UnsupportedEncodingException, ServiceException {
	    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        nvps.add(new BasicNameValuePair(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), 
	        										URLDecoder.decode(pair.substring(idx + 1),"UTF-8")));
	    }
	    return nvps;
	}

	/**
	 * Parses only the text after the first "?". For a repeated key, the later value overwrites the
	 * earlier one, while the key keeps its first-seen position in the LinkedHashMap.
	 */
	private static Map<String, String> parseQueryMap(String query) throws UnsupportedEncodingException, ServiceException {
	    Map<String,String> nvps = new LinkedHashMap<String,String>();
	    if (query.indexOf("?")<0) {
			throw new ServiceException("Error in authorization processing");
		}
	    String[] pairs = query.substring(query.indexOf("?")+1).split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        nvps.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), 
					 		URLDecoder.decode(pair.substring(idx + 1),"UTF-8"));
	    }
	    return nvps;
	}

	
	@Override
	protected HttpResponse doRequest(
			String uri, 
			Method method,
			String contentType,
			String acceptType,
			String body,
			CookieStore cookies) throws UnsupportedEncodingException, ServiceException {
		
		trace("Request method: %1$s", method.toString()); 
		
		// Only spaces are escaped; any other character that is illegal in a URI reaches
		// HttpGet/HttpPost unchanged.
		uri = uri.replaceAll(" ", "%20");
		
		HttpClient httpclient = getNewHttpClient();
		
		// Keeps the client from following redirects, which getCallbackCode relies on to read the
		// Location header from the response.
		HttpClientParams.setRedirecting(httpclient.getParams(), false); 
		
		HttpRequestBase httpRequest = null;
		switch (method) {
		case GET:
			httpRequest = new HttpGet(uri);
			break;
		case POST:
			httpRequest = new HttpPost(uri);
			// The body is decoded into pairs and re-encoded by UrlEncodedFormEntity, so the
			// caller's body must already be URL-encoded form text.
			if ((body!=null) && (!body.isEmpty())) {
				// form body carries client credentials and tokens, so only its size is logged
				trace("Request body length: %1$d", body.length());  
				((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(parseQueryString(body)));
			}
			break;
		case DELETE:
			httpRequest = new HttpDelete(uri);
			break;
		case PUT:
			httpRequest = new HttpPut(uri);										
			if ((body!=null) && (!body.isEmpty())) {
				trace("Request body: %1$s", body);  
	            StringEntity params =new StringEntity(body, "UTF-8");
	            ((HttpPut)httpRequest).setEntity(params);
			}
		default:
			break;
		}
		
		// Runs before Accept and Content-Type are set, so those two setHeader calls replace any
		// same-named headers it adds.
		beforeRequest(httpRequest);
	
		if (acceptType!=null)
			httpRequest.setHeader("Accept", acceptType );
		
		// Content-Type is set on every method, including GET and DELETE that carry no body.
		httpRequest.setHeader("Content-Type", contentType );
		

		HttpContext hc = new BasicHttpContext();
		// Binding the caller's store to the context makes cookies set by the response land in that
		// same store for the next call.
		hc.setAttribute(ClientContext.COOKIE_STORE, cookies);
		
		HttpResponse response;
		
		try {
			
			trace("Request address: %1$s", httpRequest.getURI().toString());
			
			trace("Request headers:");
			
			Header[] headers = httpRequest.getAllHeaders();
			
			for (int i = 0; i < headers.length; i++) {
				// Authorization values are masked in the trace so bearer tokens do not reach the
				// log.
				String headerValue = "Authorization".equalsIgnoreCase(headers[i].getName()) ? "***" : headers[i].getValue();
				trace("\t\t\t\t  %1$d. %2$s : %3$s", i+1, headers[i].getName(), headerValue);  
			}
			
			((DefaultHttpClient)httpclient).setRedirectStrategy(new DefaultRedirectStrategy() {
			    // Treats 301 and 302 as redirects even when the default rules decline, for example
			    // for a POST.
			    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) {
			        boolean isRedirect=false;
					try {
						isRedirect = super.isRedirected(request, response, context);
					} catch (ProtocolException e) {
						// A ProtocolException is printed and counts as "not a redirect", after
						// which the 301/302 check still applies.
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
			
			response = httpclient.execute(httpRequest, hc);

		} catch (IOException e) {
			// I/O failures, such as a refused connection or a timeout, are rethrown as
			// ServiceException with the original as cause.
			throw new ServiceException(e.getMessage(),e);
		}
		
		trace("Response status: "+response.getStatusLine().toString()); 
		
		return response;

	}
}
