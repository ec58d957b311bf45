/*
 * Collects each java.util.logging record in memory as an HTML table row, and toHtml wraps the rows
 * collected so far in a complete XHTML document. The header's stylesheet defines the red and green
 * classes that publish sets on rows by level. close and flush do nothing, and the rows are never
 * cleared, so the buffer grows as long as the handler gets records.
 */
package com.dallator.pdfreactor.render;

import com.dallator.util.EscapeMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class HtmlLogHandler extends Handler {

	/**
	 * The time shown is when publish runs, not the record's own timestamp.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Rows build up here between the header and footer; toHtml reads it without clearing it.
	 */
	private StringBuffer body = new StringBuffer();
	
	public HtmlLogHandler() {
	}

	@Override
	public void close() throws SecurityException {
	}

	@Override
	public void flush() {
	}

	@Override
	public void publish(LogRecord record) {
		String time = timeFormat.format(new Date());
		Level level = record.getLevel();
		String msg = record.getMessage();
		// XML escaping makes markup characters in messages show as text instead of being parsed.
		String escapedMsg = EscapeMode.XML.escapeString(msg);

		body.append("      <tr");
		// WARNING (900) and SEVERE rows get "red"; INFO (800) and CONFIG (700) are above FINE
		// (500) and get "green"; FINE and lower get no class.
		if(level.intValue() >= Level.WARNING.intValue()) {
			body.append(" class=\"red\"");
		}
		else if(level.intValue() > Level.FINE.intValue()) {
			body.append(" class=\"green\"");
		}
		body.append(">").append(
			"<td>").append(time).append("</td>").append(
		    "<td>").append(level.getName()).append("</td>").append(
		    "<td>").append(escapedMsg).append("</td>").append(
			"</tr>\n");
	}
	
	/**
	 * Each call builds a new document from the current rows, so it can be called more than once as
	 * logging goes on.
	 */
	public String toHtml() {
		StringBuffer result = new StringBuffer(htmlHeader());
		result.append(body);
		result.append(htmlFooter());
		return result.toString();
	}
	
	private String htmlHeader() {
		StringBuffer result = new StringBuffer();
		result.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">\n");
		result.append("<html>\n");
		result.append("  <head>\n");
		result.append("    <style type=\"text/css\">\n");
		result.append("      @page { size: A4; margin: 0.5cm; -ro-pdf-tag-type: \"artifact\" }\n");
		result.append("      body { font: 8pt sans-serif }\n");
		result.append("      table { width: 100%; border-collapse:collapse }\n");
		result.append("      td { border: 1pt solid black; padding: 2pt; padding-left: 5pt; vertical-align: top }\n");
		result.append("      thead { font-weight: bold; background-color: black; color: white }\n");
		result.append("      .red { color: red }\n");
		result.append("      .green { color: darkgreen }\n");
		result.append("    </style>\n");
		result.append("  </head>\n");
		result.append("  <body>\n");
		result.append("    <table>\n");
		result.append("      <thead><tr><td>Time</td><td>Level</td><td>Log Message</td></tr></thead>\n");
		return result.toString();
	}
	
	/**
	 * Closes the table, body and html elements opened by htmlHeader; the rows sit directly after
	 * the thead.
	 */
	private String htmlFooter() {
		StringBuffer result = new StringBuffer();
		result.append("    </table>\n");
		result.append("  </body>\n");
		result.append("</html>\n");
		return result.toString();
	}

}
