/*
 * Output stream wrapper that passes every write straight to the wrapped stream and keeps a running
 * total of the bytes handed over.
 */
package com.dallator.pdfreactor.webservice.support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

  private long count = 0;

  public CountingOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * All three write methods are overridden so each byte is counted exactly once and bulk writes
   * reach the delegate whole, rather than going through FilterOutputStream's byte-by-byte
   * fallback.
   */
  @Override
  public void write(byte[] b) throws IOException {
    count += b.length;
    out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    count += len;
    out.write(b, off, len);
  }

  @Override
  public void write(int b) throws IOException {
    count++;
    out.write(b);
  }

  public long getCount() {
    return count;
  }

  public OutputStream getDelegate() {
    return out;
  }
  
  
}
