package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.contentobserver.MissingResource;
import com.dallator.pdfreactor.conversion2.BufferedLogHandler;

/**
 * The log of one conversion job: the records kept by the conversion's log handler and the results
 * attached to them (exceeding content, missing resources, connections), as text and as the HTML
 * document that is appended to the output.
 */
final class SourceText {

	private final BufferedLogHandler handler;

	private final StringBuilder attachments = new StringBuilder();

	private SourceText(BufferedLogHandler handler) {
		this.handler = handler;
	}

	/**
	 * @return the job log of the handler, or null without a handler
	 */
	static SourceText forHandler(BufferedLogHandler handler) {
		return handler == null ? null : new SourceText(handler);
	}

	void attach(ExceedingContent[] contents) {
		if (contents != null && contents.length > 0) {
			attachments.append("\nExceeding content (").append(contents.length).append(")\n");
			for (ExceedingContent content : contents) {
				attachments.append(content).append('\n');
			}
		}
	}

	void attach(MissingResource[] resources) {
		if (resources != null && resources.length > 0) {
			attachments.append("\nMissing resources (").append(resources.length).append(")\n");
			for (MissingResource resource : resources) {
				attachments.append(resource.getType()).append(' ').append(resource.getResource()).append(": ")
						.append(resource.getMessage()).append('\n');
			}
		}
	}

	void attach(Connection[] connections) {
		if (connections != null && connections.length > 0) {
			attachments.append("\nConnections (").append(connections.length).append(")\n");
			for (Connection connection : connections) {
				attachments.append(connection.getMethod()).append(' ').append(connection.getUrl()).append(' ')
						.append(connection.isConnected() ? connection.getStatusCode() + " " + connection.getStatusMessage()
								: connection.getError())
						.append('\n');
			}
		}
	}

	/**
	 * The log records, one a line, followed by the attached results.
	 */
	String getText() {
		return handler.getTextLog() + attachments;
	}

	/**
	 * The text as a preformatted HTML document.
	 */
	String toHtml() {
		String text = getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<!DOCTYPE html><html><head><title>Log</title></head><body><pre>" + text + "</pre></body></html>";
	}
}
