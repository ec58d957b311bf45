package com.dallator.eong.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * A loader for resources, caching the content of jar: URLs.
 */
public class ResourceLoader {

	/**
	 * Maps a jar URL to a placeholder lock object while it is loading, then to the loaded bytes.
	 * Other threads wait on the placeholder.
	 */
	private static HashMap cache = new HashMap();

	private static Object getCached(String key) {
		synchronized (cache) {
			return cache.get(key);
		}
	}

	/**
	 * Opens a resource at the given URL.
	 * 
	 * @param url
	 *            the URL of the resource to open.
	 * @param useCache
	 *            whether the resource is read; if false, <CODE>null</CODE> is
	 *            returned.
	 * @param cookie
	 *            the cookie to send with the request, or <CODE>null</CODE>.
	 * @return an input stream for the resource data, or <CODE>null</CODE> if
	 *         the resource does not exist.
	 */
	public static InputStream openStream(URL url, boolean useCache, String cookie) throws IOException {
		InputStream result;

		if (url != null) {
			try {
				URLConnection ucon = url.openConnection();
				ucon.setDefaultUseCaches(true);
				ucon.setUseCaches(true);

				// The cookie is sent only when the caller provides one.
				if (cookie != null) {
					ucon.setRequestProperty("Cookie", cookie);
				}

				result = null;

				// When useCache is false, result stays null and the connection is never read.
				if (useCache) {

					final String urlString = url.toString();

					if (urlString.startsWith("jar:")) {
						 // try to read bytes out of cache
						 byte[] bytes = null;
						 // Loops until it gets bytes. A waiter retries if the loader failed and
						 // removed the entry; in that case it may load the URL itself.
						 do {
						 	 Object value = getCached(urlString);
						 	 if (null == value) {
							 	boolean mustLoad = false;
								// Double-checked under the map lock, so only one thread installs
								// the placeholder and loads the URL.
								synchronized (cache) {
									value = cache.get(urlString);
									if (null == value) {
										cache.put(urlString, value = new Object());
										mustLoad = true;
									}
								}
						 	 	if (mustLoad) {
						 	 		synchronized (value) {
						 	 			try {
											bytes = StreamBuffer.readFully(ucon.getInputStream());
											synchronized (cache) { cache.put(urlString, bytes); }
										} catch (IOException e) {
											synchronized (cache) { cache.remove(urlString); }
											throw e;
										} finally {
											value.notifyAll();
										}						 	 			
						 	 		}
						 	 	}
						 	 } else {
						 	 	if (value instanceof byte[]) {
						 	 		bytes = (byte[]) value;
						 	 	} else {
							 	    synchronized (value) {
							 	    	if (value == getCached(urlString)) {
							 	    		try {
							 	    			// A timed wait of 99 ms limits the delay even if the
							 	    			// notify is missed.
							 	    			value.wait(99);
							 	    		} catch (InterruptedException ignoredException) {}
							 	    	}
							 	    }
						 	 	}
						 	 }
						 } while (null == bytes);
						 // Each caller gets its own stream over the shared cached array.
						 result = new ByteArrayInputStream(bytes);
					 }
					 else {
						 result = ucon.getInputStream();						 
					 }
				}
			} catch (Exception e) {
				result = null;
				// The message is built but not used. Only IOExceptions are rethrown; other
				// exceptions give a null result.
				String message = "Could not load \"" + url + "\"" + (cookie != null ? " (Cookie: \"" + cookie + "\")" : "") + " because the file can not be found.";
				if (e instanceof IOException) {
					throw (IOException) e;
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	static class StreamBuffer extends BufferedInputStream {

    /**
     * Reads all available bytes from a stream into a byte array.
     */
    static byte[] readFully(final InputStream in) throws IOException {
        final StreamBuffer sb = new StreamBuffer(in);
        // With the mark set, the buffer grows to hold everything that is skipped, so after the
        // skips buf[0..count) holds the whole stream.
        sb.mark(Integer.MAX_VALUE);
        for(;;)
            if (sb.skip(Integer.MAX_VALUE) <= 0)
                break;
        byte[] buf2 = new byte[sb.count];
        System.arraycopy(sb.buf, 0, buf2, 0, sb.count);
        sb.close();
        return buf2;
    }

    /**
     * Private -> only accessible using readFully from this class.
     * 
     * @param in
     *            InputStream
     */
    private StreamBuffer(InputStream in) {
        super(in);
    }
}	

}
