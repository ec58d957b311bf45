/*
 * Keeps a separate decoded copy of each resource per thread: decode wraps the raw bytes in a
 * ThreadLocalValue, and convert asks it for the current thread's value, which a subclass's decode2
 * builds from the bytes on that thread's first get.
 */
package com.dallator.util;

import java.io.IOException;

abstract class ResourceDecoder<R> extends ResourceCache<ResourceDecoder<R>.ThreadLocalValue, R> {

    protected static final class DecodeException extends RuntimeException {

        public DecodeException(Throwable cause) {
            super(cause);
        }

    }

    final class ThreadLocalValue extends ThreadLocal<R> {
        private final byte[] bytes;

        public ThreadLocalValue(byte[] bytes) {
            this.bytes = bytes;
        }
        
		@Override
        protected R initialValue() {
            try {
              // Checked exceptions cannot leave initialValue, so they travel wrapped in
              // DecodeException; when it throws, no value is stored and the next get decodes
              // again.
              return decode2(bytes);
            } catch ( Exception e ) {
              throw new DecodeException(e);
            }
        }

    }

    public ResourceDecoder(int maxResources, Object resourceSource) {
        super(maxResources, resourceSource);
    }

    @Override
    protected ResourceDecoder<R>.ThreadLocalValue decode(byte[] bytes) {
    	return new ThreadLocalValue(bytes);
    }

	@Override
    protected R convert(ResourceDecoder<R>.ThreadLocalValue tl) throws IOException {
		R v = null;
		try {
			v = tl.get();
		} catch ( Exception e ) {
			// After unwrapping, an IOException from decode2 reaches the caller as itself, while
			// any other checked exception becomes a new IOException.
			if ( e instanceof DecodeException ) {
				e = (Exception) e.getCause();
			}
			if ( e instanceof RuntimeException ) {
				throw (RuntimeException) e;
			} else if ( e instanceof IOException ) {
				throw (IOException) e;
			}
			throw new IOException("Could not decode resource", e);
		}
		return v;
	}

    protected abstract R decode2(byte[] bytes) throws Exception;

}
