/*
 * Receives a stream's outcome: completion with a data event, or abortion with its cause.
 */
package com.dallator.util;

public interface StreamListener {

	public void completed(StreamEvent event);

	public void aborted(Throwable cause);

}
