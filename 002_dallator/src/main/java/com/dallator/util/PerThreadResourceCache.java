package com.dallator.util;

import java.io.IOException;

/**
 * Generic base implementation for per-thread caching of arbitrary resources.
 * Immutable binary data (a byte array) is cached internally and decoded on
 * demand (per-thread) to a resource (object) suitable for further use. This
 * necessity comes from the fact that some resources are not thread safe and
 * cannot be shared between threads as is but must be decoded and held
 * separately per-thread to guarantee safe use.
 * 
 *
 * @param <R> the resource type
 */
abstract class PerThreadResourceCache<R> extends ResourceCache<PerThreadResourceCache<R>.ResourceHolder, R> {

	/**
	 * Wraps exceptions thrown while decoding a resource for a thread.
	 */
	protected static final class ExceptionWrapper extends RuntimeException {
		/**
		 * Unchecked carrier so a checked decode failure can leave ThreadLocal.initialValue, which
		 * declares no exceptions.
		 */
		public ExceptionWrapper(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Make sub-classes implement proper decoding of the resource.
	 * @param data the resource data
	 * @return a newly created resource instance
	 * @throws Exception (or subclass of) on any error
	 */
	protected abstract R decode(byte[]data) throws Exception;

	public PerThreadResourceCache(int cacheSize, Object lock) {
		super(cacheSize, lock);
	}

	/**
	 * One holder per cached entry; each thread that calls get decodes its own resource from the
	 * shared bytes, once.
	 */
	final class ResourceHolder
		extends ThreadLocal<R> {

		private final byte[] data;

		public ResourceHolder(byte[] data) {
			this.data = data;
		}

		/**
		 * A failed decode throws and stores no value, so that thread's next get tries to decode
		 * again.
		 */
		@Override
		protected R initialValue()
		{
			try {
				return decode(data);
			} catch (Exception e) {
				throw new ExceptionWrapper(e);
			}
		}
	}
	
	@Override
	protected PerThreadResourceCache<R>.ResourceHolder createEntry(byte[] data) {
		return new ResourceHolder(data);
	}

	@Override
	protected R getResource(PerThreadResourceCache<R>.ResourceHolder holder)
		throws IOException
	{
		// Unwraps the wrapper so callers see the decode's own runtime or I/O exception; any other
		// checked exception becomes an IOException with the original as cause.
		try {
			return holder.get();
		}
		catch (Exception e) {
			Exception t = e;
			if (t instanceof ExceptionWrapper)
				t = (Exception)t.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			if (t instanceof IOException)
				throw (IOException)t;
			throw new IOException("Could not decode resource", t);
		}
	}

}
