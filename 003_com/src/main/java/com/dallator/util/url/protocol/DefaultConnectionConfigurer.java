package com.dallator.util.url.protocol;

import com.dallator.util.url.ProtocolHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The fallback handler for HTTP(S) of a {@link com.dallator.util.url.DefaultURLHandler}: opens the
 * connection with the Java runtime's own handler. A managed HTTP handler registered after it
 * replaces it for these protocols.
 */
public class DefaultConnectionConfigurer extends ProtocolHandler {

  @Override
  public String[] getProtocols() {
    return new String[]{"http", "https"};
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    // A URL created from its string form without a handler gets the runtime's default handler.
    return new URL(url.toExternalForm()).openConnection();
  }
}
