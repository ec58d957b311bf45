/*
 * An output stream that discards every byte written to it.
 */
package com.dallator.pdfreactor.conversion2;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

  @Override
  public void write(int b) throws IOException {
    // intentionally blank
  }

}
