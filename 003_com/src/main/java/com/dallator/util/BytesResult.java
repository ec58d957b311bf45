package com.dallator.util;

/**
 * The bytes a load delivered, handed to a {@link LoadCallback}.
 */
public class BytesResult {

  private final byte[] bytes;

  public BytesResult(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }
}
