package com.norrara.devcenter.services.core;

/**
 * Exception type when input data is unexpectedly invalid
 */
public class InvalidInputException extends Exception
{
    /**
     * Carries only a message; no cause can be attached.
     */
    public InvalidInputException(String message) { super(message); }
}
