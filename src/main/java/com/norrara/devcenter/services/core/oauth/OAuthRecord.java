/*
 * Immutable holder of the nine settings passed to OAuthProviderLocal(OAuthRecord), which copies
 * each value into its own setters. All fields are set once in the constructor and have only
 * getters.
 */
package com.norrara.devcenter.services.core.oauth;

public class OAuthRecord {
	
	private String oauthHost;
	private String redirectHost;
	private String clientID;
	private String clientSecret;
	private String clientUrl;
	private String scope;
	private String ossoHost;
	private String ossoLogin;
	private String ossoPassword;
	
	public String getOauthHost() {
		return oauthHost;
	}

	public String getRedirectHost() {
		return redirectHost;
	}

	public String getClientID() {
		return clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getClientUrl() {
		return clientUrl;
	}

	public String getScope() {
		return scope;
	}

	public String getOssoHost() {
		return ossoHost;
	}

	public String getOssoLogin() {
		return ossoLogin;
	}

	public String getOssoPassword() {
		return ossoPassword;
	}


	/**
	 * Stores every argument as given with no checks. oauthHost should end with a separator because
	 * the provider appends "authorize" and "token" to it directly.
	 */
	public OAuthRecord(
			String oauthHost, 
			String redirectHost,
			String clientID,
			String clientSecret, 
			String clientUrl,
			String scope,
			String ossoHost,
			String ossoLogin,
			String ossoPassword
			) {
		this.oauthHost = oauthHost;
		this.redirectHost = redirectHost;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.clientUrl = clientUrl;
		this.scope = scope;
		this.ossoHost = ossoHost;
		this.ossoLogin = ossoLogin;
		this.ossoPassword = ossoPassword;
	}
}
