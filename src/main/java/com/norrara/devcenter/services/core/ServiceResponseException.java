/*
 * Exception carrying the HTTP status code and error text of a failed response;
 * HttpClientHelper.processResponse throws it for every status other than 200, 201 or 202.
 */
package com.norrara.devcenter.services.core;

/**
 * Exception type when service returned the HTTP code different than succeeded
 */
public class ServiceResponseException extends ServiceException
{   
	private int statusCode;
	public int getStatusCode() { return statusCode; }

	/**
	 * Holds parseError's output: XML or JSON error bodies are reformatted, and other content types
	 * keep the raw text.
	 */
	private String responseContent;
	public String getResponseContent() { return responseContent; }

	public ServiceResponseException(int statusCode, String message, String responseContent) { 
		super(message);
		this.statusCode = statusCode;
		this.responseContent = responseContent;
	}

	public ServiceResponseException(int statusCode, String message, String responseContent, Exception innerException) { 
		super(message, innerException);
		this.statusCode = statusCode;
		this.responseContent = responseContent;
	}
}
