package com.norrara.devcenter.services.core;

import com.norrara.devcenter.services.tools.logger.ILogger;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base class for simple requests to a server.
 * Use this class serve the basic requests or as a base class for implementation of services.
 */
public abstract class ServiceBase extends HttpClientHelper 
{	
	
	/**
	 * Provider of authorization 
	 */
	public IAuthProvider authenticationProvider;

	/**
	 * Provider of authorization
	 */
	public IAuthProvider getAuthenticationProvider() { return authenticationProvider; }

	/**
	 * Content and accept types default to JSON, and with no logger, trace output is off.
	 */
	public ServiceBase(IAuthProvider authProvider) { 
		super("application/json", "application/json"); 
		this.authenticationProvider = authProvider;
	}

	public ServiceBase(IAuthProvider authProvider, String contentType, String acceptType) { 	
		super(contentType, acceptType); 
		this.authenticationProvider = authProvider;
	}

	public ServiceBase(IAuthProvider authProvider, String contentType, String acceptType, ILogger logger) {
		super(contentType, acceptType, logger);
		this.authenticationProvider = authProvider;
	}

	/**
	 * Executes before each request
	 * @param request               Request was made
	 * @throws UnsupportedEncodingException
	 * @throws ServiceException 
	 */
	@Override
	public void beforeRequest(HttpUriRequest request) throws UnsupportedEncodingException, ServiceException { 
		// With no provider, requests go out without authentication. The Boolean returned by ensure
		// is not checked here, so only a thrown exception stops the request.
		if(authenticationProvider != null){
			authenticationProvider.ensure(request);
		}
	}
}
