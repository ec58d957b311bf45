package com.dallator.util.url.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes Base64 data read from an underlying InputStream.
 * Line feeds, carriage returns and spaces in the input are skipped.
 */
public class Base64DecodeStream
	extends InputStream {
	InputStream input;
	public Base64DecodeStream(InputStream input) {
		super();
		this.input = input;
	}


	public boolean markSupported() {
		return false;
	}

	public void close()
		throws IOException {
		// Only ends decoding; the underlying stream is left open.
		endOfInput = true;
	}

	public int available()
		throws IOException {
		// Counts only bytes already decoded and buffered; it never reports bytes still in the
		// underlying stream.
		return 3 - bufferPos;
	}

	/**
	 * Characters outside the Base64 alphabet, including '=', map to -1, so they corrupt the
	 * decoded bits rather than causing an error.
	 */
	private static final byte[] decodeTable = new byte[256];
	static {
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = (byte) -1;
		}
		int value = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			decodeTable[c] = (byte) value++;
		for (char c = 'a'; c <= 'z'; c++)
			decodeTable[c] = (byte) value++;
		for (char c = '0'; c <= '9'; c++)
			decodeTable[c] = (byte) value++;
		decodeTable['+'] = (byte) value++;
		decodeTable['/'] = (byte) value++;
	}

	byte[] encodedQuad = new byte[4];
	byte[] decodedQuad = new byte[3];

	int bufferPos = 3;

	/**
	 * Reads a single decoded byte from the stream.
	 */
	public int read()
		throws IOException {
		if (bufferPos == 3) {
			if (endOfInput || fillBuffer()) {
				endOfInput = true;
				return -1;
			}
		}
		return decodedQuad[bufferPos++] & 0xff;
	}

	/**
	 * Reads up to length decoded bytes into the given array.
	 */
	public int read(byte[] bytes, int offset, int length)
		throws IOException {
		int i;
		for (i = 0; i < length; i++) {
			if (bufferPos == 3) {
				if (endOfInput || fillBuffer()) {
					endOfInput = true;
					return i == 0 ? -1 : i;
				}
			}
			bytes[offset + i] = decodedQuad[bufferPos++];
		}
		return i;
	}

	boolean endOfInput = false;

	final boolean fillBuffer()
		throws IOException {
		int filled = 0;
		// try to fill the buffer, skipping whitespace
		while (filled != 4) {
			// Returns true when the input ends before four non-whitespace characters are gathered;
			// a trailing partial group is dropped.
			int r = input.read(encodedQuad, filled, 4 - filled);
			if (r == -1)
				return true;
			int n = filled;
			for (int i = filled; i < filled + r; ++i)
				if (encodedQuad[i] != '\n' &&
					encodedQuad[i] != '\r' &&
					encodedQuad[i] != ' ') {
					encodedQuad[n] = encodedQuad[i];
					++n;
				}
			filled = n;
		}
		// decode the contents
		byte a = decodeTable[encodedQuad[0] & 0xff];
		byte b = decodeTable[encodedQuad[1] & 0xff];
		byte c = decodeTable[encodedQuad[2] & 0xff];
		byte d = decodeTable[encodedQuad[3] & 0xff];

		decodedQuad[0] = (byte) ((a << 2) | (b >>> 4));
		decodedQuad[1] = (byte) ((b << 4) | (c >>> 2));
		// Example: "TWFu" gives 19,22,5,46, which decode to bytes 77,97,110.
		decodedQuad[2] = (byte) ((c << 6) | d);
		// we can get a maximum of two padding bytes at the end.
		// the final padding causes all the remaining stuff to be ignored
		if (encodedQuad[3] != '=') {
			bufferPos = 0;
		}
		else if (encodedQuad[2] == '=') {
			// With "xx==" only one byte is valid; it is moved to the last slot so reading from
			// position 2 yields exactly that byte.
			decodedQuad[2] = decodedQuad[0];
			bufferPos = 2;
			endOfInput = true;
		}
		else {
			// With "xxx=" two bytes are valid; they are shifted right so reading starts at
			// position 1.
			decodedQuad[2] = decodedQuad[1];
			decodedQuad[1] = decodedQuad[0];
			bufferPos = 1;
			endOfInput = true;
		}
		return false;
	}


}
