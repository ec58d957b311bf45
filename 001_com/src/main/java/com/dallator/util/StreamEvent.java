/*
 * Carries a byte array, stored and returned as the same reference without copying.
 */
package com.dallator.util;

public class StreamEvent {

	private byte[] data = null;

	public StreamEvent(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

}
