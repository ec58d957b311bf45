package com.dallator.pdfreactor.net.handler;

import java.io.IOException;

/**
 * Gives an explicit shutdown path that is separate from release().
 */
public interface ConnectionCloser {

	void close() throws IOException;
}
