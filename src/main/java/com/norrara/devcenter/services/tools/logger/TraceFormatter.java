package com.norrara.devcenter.services.tools.logger;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class TraceFormatter extends Formatter {
	public TraceFormatter(){
		super();
	}
	
	@Override
	public String format(LogRecord record) {
		// The timestamp is taken when the record is formatted, not when it was logged. The raw
		// message is used, so record parameters are never substituted.
		return String.format("[%1$s] : %2$s\n", new Date(), record.getMessage());
	}
}
