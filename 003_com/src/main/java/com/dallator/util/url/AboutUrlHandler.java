/*
 * Resolves "about" URLs by always failing: openConnection never returns a connection, and the type
 * of exception it throws tells callers why. The single shared INSTANCE serves the one protocol it
 * lists.
 */
package com.dallator.util.url;

import com.dallator.util.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class AboutUrlHandler extends ProtocolHandler {

  public static final String PROTOCOL = "about";

  public static final AboutUrlHandler INSTANCE = new AboutUrlHandler();

  private AboutUrlHandler() {
  }

  @Override
  public String[] getProtocols() {
    return new String[]{PROTOCOL};
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    String path = url.getPath();

    // A path of "invalid" in any letter case raises FileNotFoundException, any other non-empty
    // path raises a plain IOException, and an empty path is reported as unresolvable.
    if (TextUtils.isNotEmpty(path)) {
      switch (path.toLowerCase()) {
        case "invalid":
          throw new FileNotFoundException("Invalid resource.");
        default:
          throw new IOException("This URL does not provide data.");
      }
    } else {
      throw new IOException("Unresolvable URL.");
    }
  }
}
