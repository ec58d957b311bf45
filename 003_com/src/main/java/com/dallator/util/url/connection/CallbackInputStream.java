/*
 * In-memory byte stream that runs its callback once, on the first close, and clears its buffer and
 * positions so the bytes can be freed; later closes return at once.
 */
package com.dallator.util.url.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class CallbackInputStream extends ByteArrayInputStream {
  private final Runnable onClose;
  private boolean closed = false;

  public CallbackInputStream(byte[] backing, Runnable onClose) {
    super(backing);
    this.onClose = onClose;
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) {
      return;
    }

    closed = true;

    buf = null;
    mark = 0;
    pos = 0;

    if (onClose != null) {
      onClose.run();
    }
  }
}
