/*
 * Forwards every write, flush and close to each of the given output streams, in the order they
 * were passed.
 */
package com.dallator.pdfreactor.overlay;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {
  private final OutputStream[] streams;
  private final int count;

  public TeeOutputStream(OutputStream... streams) {
    if (streams == null || streams.length == 0) {
      throw new IllegalArgumentException("At least one OutputStream is required");
    }
    // The varargs array is stored without copying, so a caller passing an explicit array shares it
    // with this stream. count caches its length.
    this.streams = streams;
    this.count = streams.length;
  }

  @Override
  public void write(int b) throws IOException {
    // An IOException from one stream ends the loop, so streams after it miss that call. flush and
    // close behave the same way.
    for (int i = 0; i < count; i++) {
      streams[i].write(b);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    for (int i = 0; i < count; i++) {
      streams[i].write(b, off, len);
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    for (int i = 0; i < count; i++) {
      streams[i].write(b);
    }
  }

  @Override
  public void flush() throws IOException {
    for (int i = 0; i < count; i++) {
      streams[i].flush();
    }
  }

  @Override
  public void close() throws IOException {
    for (int i = 0; i < count; i++) {
      streams[i].close();
    }
  }
}
