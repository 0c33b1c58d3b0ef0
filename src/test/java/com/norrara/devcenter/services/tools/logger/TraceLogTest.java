/*
 * Routes a TraceLog to a StreamHandler with TraceFormatter over an in-memory buffer and checks
 * what comes out. written flushes the handler, takes the text and clears the buffer, so each check
 * sees only the output since the last one.
 */
package com.norrara.devcenter.services.tools.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.StreamHandler;

import org.junit.Before;
import org.junit.Test;

public class TraceLogTest {
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private StreamHandler handler;
	private TraceLog log;

	@Before
	public void listen() {
		handler = new StreamHandler(output, new TraceFormatter());
		log = new TraceLog("trace-test-" + System.nanoTime());
		log.addTraceListener(handler);
	}

	private String written() {
		handler.flush();
		String text = output.toString();
		output.reset();
		return text;
	}

	@Test
	public void tracesFormattedTextWithTheDate() {
		log.trace("Response status: %1$d %2$s", 200, "OK");

		String text = written();
		// Each entry starts with a bracketed date, three-letter day and month first and a
		// four-digit year last, then " : " and the message.
		assertTrue(text, text.matches("\\[\\w{3} \\w{3} .+ \\d{4}\\] : Response status: 200 OK\n"));
	}

	@Test
	public void prettyPrintsJsonAndXmlAndLogsWhatDoesNotParseAsItIs() {
		// The second argument is a content type: JSON and XML are indented by two spaces, and text
		// that does not parse is logged as it is.
		log.trace("{\"a\":1,\"b\":2}", "application/json");
		assertTrue(written().endsWith("] : {\n  \"a\": 1,\n  \"b\": 2\n}\n"));

		log.trace("<a><b>1</b></a>", "application/xml");
		assertTrue(written().contains("<a>\n  <b>1</b>\n</a>"));

		log.trace("{not json", "application/json");
		String text = written();
		assertTrue(text, text.endsWith("] : {not json\n"));
	}
}
