package com.dallator.pdfreactor.webservice;

/**
 * Holds a byte array, so that arrays of byte arrays can be passed as arrays
 * of wrappers.
 */
public class ByteArrayWrapper {

	private final byte[] bytes;

	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getByteArray() {
		return bytes;
	}
}
