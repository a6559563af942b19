/*
 * Log4j layout that turns each event into a single JSON string with the time in epoch
 * milliseconds, level, logger, thread and rendered message.
 */
package de.pridanex.core.log;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;

/**
 * Renders a log event as one JSON object (the line format CentralServerLogAppender sends).
 */
public class JSONLayout extends Layout {

	@Override
	public String format(LoggingEvent event) {
		
		JSONObject json = new JSONObject();
		
		json.put("time", event.getTimeStamp());
		json.put("level", event.getLevel().toString());
		json.put("logger", event.getLoggerName());
		json.put("thread", event.getThreadName());
		json.put("message", event.getRenderedMessage());
		
		// The stack trace lines are joined with newlines into one field, and the key is absent
		// when the event has no throwable.
		if(event.getThrowableStrRep() != null) {
			
			json.put("throwable", String.join("\n", event.getThrowableStrRep()));
		}
		
		return json.toString();
	}

	@Override
	public boolean ignoresThrowable() {
		
		// False because the stack trace is already part of the JSON output.
		return false;
	}

	@Override
	public void activateOptions() {
	}
}
