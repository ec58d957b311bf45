/*
 * Parses markup strings for scripts into documents using the supplied URL stream handler, and
 * links a parsed document's log to the parser's logger when that log has none.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.util.LogLevel;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.javascript.dom.ProtoDOMParser;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class DOMParser implements ProtoDOMParser {

	private final URLStreamHandler streamHandler;

	private final Logger logger;

	public DOMParser(final URLStreamHandler streamHandler, final Logger logger) {
		this.streamHandler = streamHandler;
		this.logger = logger;
	}

	@Override
	public Document parseFromString(final String markup, final String type) {
		try {
			final Document document = NodeUtils.parseDocumentWithFlag(markup, type, true, streamHandler);
			// Attached only for a PSVI document with no logger yet, prefixed Inner XHTML: and
			// given TRACE and WARN levels.
			if (document instanceof PSVIDocumentImplExt && ((PSVIDocumentImplExt) document).getLog().getLogger() == null && logger != null) {
				((PSVIDocumentImplExt) document).getLog().setLoggerPrefixed(logger, "Inner XHTML: ", LogLevel.TRACE, LogLevel.WARN);
			}
			return document;
		} catch (final Exception e) {
			return null;
		}
	}
}
