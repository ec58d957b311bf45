package com.dallator.pdfreactor.net.handler;

import java.io.IOException;

/**
 * Gives an explicit shutdown path that is separate from the session's close().
 */
public interface ConnectionCloser {

	void close2() throws IOException;
}
