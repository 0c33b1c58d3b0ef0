/*
 * Declares tracing for format strings and for payloads with content type.
 */
package com.norrara.devcenter.services.tools.logger;

public interface ILogger {
	public void trace(String format, Object... inputs);
	public void trace(String data, String contentType);
}
