/*
 * Wraps a byte array and a type string as a script-visible Blob, built either from raw bytes or
 * from JavaScript constructor arguments (a buffer or an array of parts, plus an options object).
 * The text and arrayBuffer reads wrap the same bytes in already resolved promises. slice copies a
 * clamped sub-range into a new Blob, and stream hands out a reader whose first read yields all
 * bytes and whose next read reports done. Every path reads the bytes through getData, so the
 * nested stream classes share the outer instance's data and context.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.TextUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.ScriptContext2;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.dom.ProtoBlob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.w3c.dom.DOMException;

public class Blob implements ProtoBlob {

	private final ScriptContext context;
	private final ObjectBridge bridge;
	/**
	 * Stored as passed, not copied; slice hands back this same array when its range covers the
	 * whole Blob.
	 */
	private final byte[] data;
	private final String type;

	public Blob(final ScriptContext context, final ObjectBridge bridge, final byte[] data, final String type) {
		this.context = context;
		this.bridge = bridge;
		this.data = data;
		this.type = normalizeType(type);
	}

	/**
	 * Follows the Blob(parts, options) call shape, reading options first so the endings flag is
	 * known before parts are converted. A buffer is copied byte by byte, and an array of parts is
	 * converted part by part through the bridge and concatenated. Any other first argument, or no
	 * arguments at all, leaves an empty array.
	 */
	public Blob(final ScriptContext context,
				final ScriptContext2 scriptContext,
				final ObjectBridge bridge,
				final Value... params) {
		this.context = context;
		this.bridge = bridge;
		String type = "";
		boolean convertEndings = false;
		byte[] data = null;
		if (params.length > 0) {
			final Value blobParts = params[0];
			if (params.length > 1) {
				final Value options = params[1];
				if (options.hasMember("type")) {
					type = readType(options.getMember("type"));
				}
				if (options.hasMember("endings")) {
					// Only the exact string native turns line-ending conversion on; any other
					// value leaves it off.
					convertEndings = "native".equals(bridge.fromJs(options.getMember("endings"), String.class, false));
				}
			}
			if (blobParts.hasBufferElements()) {
				final long length = blobParts.getBufferSize();
				// Buffer sizes are longs but a Java array holds at most Integer.MAX_VALUE
				// elements, so larger sources are rejected with TYPE_MISMATCH_ERR.
				if (length > Integer.MAX_VALUE) {
					throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "The buffer specified to create a Blob was too large");
				}
				final int length2 = (int) length;
				data = new byte[length2];
				for (int index = 0; index < length2; index++) {
					data[index] = blobParts.readBufferByte(index);
				}
			} else if (blobParts.hasArrayElements()) {
				final long length = blobParts.getArraySize();
				if (length > Integer.MAX_VALUE) {
					throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "The array specified to create a Blob was too large");
				}
				final int length2 = (int) length;
				// A single part passes true as the second toBytes flag, unlike the multi-part loop
				// below, which passes false; an empty array leaves data null.
				if (length2 == 1) {
					// Special case
					data = bridge.toBytes(blobParts.getArrayElement(0L), true, convertEndings);
				} else if (length2 > 1) {
					final var byteArrayOutputStream = new ByteArrayOutputStream();
					for (int index = 0; index < length2; index++) {
						final var partBytes = bridge.toBytes(blobParts.getArrayElement(index), false, convertEndings);
						try {
							byteArrayOutputStream.write(partBytes);
						} catch (final IOException e) {
						}
					}
					data = byteArrayOutputStream.toByteArray();
				}
			}
		}
		this.data = data != null ? data : new byte[0];
		this.type = type;
	}

	public int getSize() {
		return getData().length;
	}

	public String getType() {
		return type;
	}

	@Override
	public Value text() {
		return context.resolvedPromise(decodeText(null));
	}

	String decodeText(final String encoding) {
		return new String(getData(), TextDecoder.charsetOf(encoding));
	}

	@Override
	public Value arrayBuffer() {
		return context.resolvedPromise(toArrayBufferValue());
	}

	Value toArrayBufferValue() {
		return context.toArrayBuffer(getData());
	}

	@Override
	public ProtoBlob slice(final Integer start, final Integer end, final String contentType) {

		// Negative bounds count back from the end and clamp at zero, and positive bounds clamp at
		// size. With size 10, start -3 and no end give s 7 and e 10, so bytes 7 to 9 are copied;
		// start 5 and end 2 give an empty Blob.
		final int size = getSize();

		int s = 0;
		if (start != null) {
			s = start.intValue();
			if (s < 0) {
				s = Math.max(size + s, 0);
			} else {
				s = Math.min(s, size);
			}
		}
		int e = size;
		if (end != null) {
			e = end.intValue();
			if (e < 0) {
				e = Math.max(size + e, 0);
			} else {
				e = Math.min(e, size);
			}
		}

		final byte[] data;
		if (s == size || s > e) {
			data = new byte[0];
		} else if (s == 0 && e == size) {
			data = getData();
		} else {
			data = Arrays.copyOfRange(getData(), s, e);
		}
		// The byte-array constructor normalizes the content type, so a null or non-printable type
		// becomes empty.
		return new Blob(context, bridge, data, contentType);
	}

	public class ReadableStream {

		private boolean locked = false;

		@KeepMethodInJs
		public Object getReader() {
			locked = true;
			return new ReadableStreamDefaultReader();
		}

		public Value cancel(final Object reason) {
			return context.resolvedPromise(bridge.toJs(reason));
		}

		public boolean isLocked() {
			return locked;
		}

		public class ReadableStreamDefaultReader {

			public class Chunk {

				private final boolean done;

				public Chunk(final boolean done) {
					this.done = done;
				}

				public boolean isDone() {
					return done;
				}

				public Value getValue() {
					return done ? null : context.newUint8Array(getData(), 0, getSize());
				}
			}

			private boolean reading = false;

			private final Promise closedPromise = context.newPromise();

			/**
			 * The first call yields a chunk carrying all bytes with done false; each later call
			 * yields a done chunk with no value and resolves the closed promise.
			 */
			public Value read() {
				// Create new chunk for each invocation
				final var chunk = new Chunk(reading);
				if (reading) {
					resolveClosed();
				}
				reading = true;
				return context.resolvedPromise(bridge.toJs(chunk));
			}

			public void releaseLock() {
				locked = false;
			}

			public Value cancel(final Object reason) {
				resolveClosed();
				return context.resolvedPromise(bridge.toJs(reason));
			}

			public Value getClosed() {
				return closedPromise.getPromise();
			}

			private void resolveClosed() {
				closedPromise.resolve(context.getUndefinedValue());
			}
		}
	}

	@Override
	public Object stream() {
		return bridge.toJs(new ReadableStream());
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Empty input, or any character below 0x20 or above 0x7E, gives the empty string; otherwise
	 * the type is lower-cased, so text/HTML becomes text/html.
	 */
	private String normalizeType(final String type) {
		return TextUtils.isEmpty((CharSequence) type) || type.chars()
				.anyMatch(c -> c < 0x20 || c > 0x7E) ? ""
				: type.toLowerCase();
	}

	private String readType(final Value value) {
		if (value == null) {
			return "";
		}
		return normalizeType((String) bridge.fromJs(value, String.class, false));
	}

	@Override
	public String toString() {
		return "[object Blob]";
	}
}
