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
		final String NewLine = "\n";
		final String S = "[%1$s] : %2$s" + NewLine;
		// The timestamp is taken when the record is formatted, not when it was logged.
		final Date TM = new java.util.Date();
		// The raw message is used, so record parameters are never substituted.
		return String.format(S, TM.toString(), record.getMessage());
	}
}
