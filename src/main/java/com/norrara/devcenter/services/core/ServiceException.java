/*
 * A checked exception for service calls, with a message and, in the second form, its cause.
 */
package com.norrara.devcenter.services.core;

/**
 * Exception type when a request to a service could not be made or its result was an error
 */
public class ServiceException extends Exception
{
	public ServiceException(String message) { super(message); }

	public ServiceException(String message, Exception innerException) { super(message, innerException); }
}
