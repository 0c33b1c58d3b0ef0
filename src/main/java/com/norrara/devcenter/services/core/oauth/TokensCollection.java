/*
 * Holds one token grant: the access token, refresh token, lifetime in seconds, local receipt time
 * and the cookie store of the session that produced it. OAuthProviderLocal builds a new instance
 * on each fetch or refresh and reads the fields to decide between fetching, refreshing or reusing.
 * The five-argument constructor replaces a null store with an empty one, and the four-argument
 * constructor always supplies one.
 */
package com.norrara.devcenter.services.core.oauth;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

 public class TokensCollection {
		private String token;
		private String refreshToken;
		private int expiresIn;
		private Date tokenReceivingTime;
		private CookieStore cookies;
		
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
		public String getRefreshToken() {
			return refreshToken;
		}
		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}
		public int getExpiresIn() {
			return expiresIn;
		}
		public void setExpiresIn(int expiresIn) {
			this.expiresIn = expiresIn;
		}
		public Date getTokenReceivingTime() {
			return tokenReceivingTime;
		}
		public void setTokenReceivingTime(Date tokenReceivingTime) {
			this.tokenReceivingTime = tokenReceivingTime;
		}
		public CookieStore getCookies() {
			return cookies;
		}
		public void setCookies(CookieStore cookies) {
			this.cookies = cookies;
		}	
		
		/**
		 * Leaves every field unset, so the token is null, which ensure() treats as "no token yet".
		 * The receiving time is also null, and tokenIsExpired would fail on it if it were called.
		 */
		TokensCollection(){}
		TokensCollection(String token, String refreshToken, int expiresIn, Date tokenReceivingTime) {
			// Supplies a fresh empty cookie store for grants that have no prior session.
			this(token,refreshToken,expiresIn,tokenReceivingTime,new BasicCookieStore());
		}
		TokensCollection(String token, String refreshToken, int expiresIn, Date tokenReceivingTime, CookieStore cookies) {
			setToken(token);
			setRefreshToken(refreshToken);
			setExpiresIn(expiresIn);
			setTokenReceivingTime(tokenReceivingTime);
			// Substituting an empty store means getCookies() is non-null after this constructor,
			// so refreshToken can pass it on as is.
			if (cookies == null)
				cookies = new BasicCookieStore();
			setCookies(cookies);
		}
		
	}
