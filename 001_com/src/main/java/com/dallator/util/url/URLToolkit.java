package com.dallator.util.url;

import com.dallator.apache.xerces.impl.dv.util.Base64;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;

import org.xml.sax.InputSource;

/**
 *  Collection of handy URL-related utility methods.
 */
public class URLToolkit {

	/**
	 * Only these characters survive in a cleaned data: URI; whitespace, line breaks and any other
	 * character are dropped before parsing.
	 */
	private static final String dataUriChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=:;,%-._~";

	private final static URLStreamHandler defaultHandler = new DefaultURLHandler();


	public static URL makeURL(String uri) throws MalformedURLException {
		return makeURL(uri, null);
	}


	/**
	 *  Converts the given String to a URL.
	 *
	 * @param uri  The URI string to convert.
	 * @return The local URL.
	 * @throws MalformedURLException  Thrown if the URI string cannot be converted to a URL.
	 */
	public static URL makeURL(String uri, URLStreamHandler handler) throws MalformedURLException {
		// Any failure of the cleaned-URI path, including a null pointer from a null uri, falls
		// back to reading the string as a file path relative to the working directory.
		try {
			return uriToUrl(getCleanURI(uri), handler);
		}
		catch (Exception ex) {
			// if we have any exception, it could well be a non-URI-compliant file reference (which includes a space or curly bracket, for instance)
			// so we instead try it as a file name
			return (uriToUrl(new File(uri).toURI(), handler));
		}
	}


	/**
	 *  Convenience method that tests whether the given String can be converted to a valid URL.
	 *  
	 * @param uri  The URI string to test.
	 * @return <code>true</code> if the given string can be made into a valid URL, <code>false</code> otherwise.
	 */
	public static boolean isURL(String uri) {
		return isURL(uri, null);
	}


	/**
	 *  Convenience method that tests whether the given String can be converted to a valid URL.
	 * 
	 * @param uri  The URI string to test.
	 * @param handler  The URL handler for the URL to create.
	 * @return <code>true</code> if the given string can be made into a valid URL, <code>false</code> otherwise.
	 */
	public static boolean isURL(String uri, URLStreamHandler handler) {
		try {
			makeURL(uri, handler);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}


	/**
	 * Makes an input stream for the given String that is interpreted as a URI.
	 *
	 * @param uri The URI String to make the input stream for.
	 * @return  The stream for the URI.
	 * @throws IOException  Thrown if an error occurs while opening the stream.
	 */
	public static InputStream makeInputStream(String uri) throws IOException {
		return makeInputStream(uri, null);
	}


	/**
	 * Makes an input stream for the given String that is interpreted as a URI.
	 *
	 * @param uri The URI String to make the input stream for.
	 * @return  The stream for the URI.
	 * @throws IOException  Thrown if an error occurs while opening the stream.
	 */
	public static InputStream makeInputStream(String uri, URLStreamHandler handler) throws IOException {
		URL url = makeURL(uri, handler);
		// Never null here, since makeURL either returns a URL or throws; the check only guards the
		// open.
		return url != null ? url.openStream() : null;
	}


	/**
	 * Makes a SAX InputSource from the given String, which is interpreted as a URI.
	 */
	public static InputSource makeInputSource(String uri) throws MalformedURLException {
		return makeInputSource(uri, null);
	}


	/**
	 * Makes a SAX InputSource from the given String, which is interpreted as a URI.
	 */
	public static InputSource makeInputSource(String uri, URLStreamHandler handler) throws MalformedURLException {
		URL url = makeURL(uri, handler);
		return url != null ? new InputSource(url.toExternalForm()) : null;
	}


	/**
	 * Creates a valid URI out of the given String.
	 *
	 * @param uri The URI String to make the URI for.
	 * @return  The clean, valid URI.
	 */
	public static URI getValidURI(String uri) {
		// Null and empty strings give null rather than an exception; every parse error is also
		// mapped to null.
		try{
			if (uri != null && uri.length() > 0)
				return new URI(uri);
			else
				return null;
		}
		catch (Throwable ex) {
			return null;
		}
	}


	/**
	 * Returns whether the given String is a valid URI, and if so, the clean URI string, otherwise null.
	 *
	 * @param uri The URI String to check/make the URI for.
	 * @return  The clean URI string if it is a valid URI, otherwise null.
	 */
	public static String getValidURIString(String uri) {
		URI validURI = getValidURI(uri);
		if (validURI != null) {
			return validURI.toString();
		}
		else {
			return null;
		}
	}


	/**
	 * Creates a valid URL out of the given String.
	 *
	 * @param url The URL String to make the URL for.
	 * @return  The clean, valid URL.
	 */
	public static URL getValidURL(String url) {
		// Same contract as getValidURI: null, empty or unparseable input all yield null.
		try{
			if (url != null && url.length() > 0)
				return new URL(url);
			else
				return null;
		}
		catch (Throwable ex) {
			return null;
		}
	}


	/**
	 * Returns whether the given String is a valid URL, and if so, the clean URL string, otherwise null.
	 *
	 * @param url The URL String to check/make the URL for.
	 * @return  The clean URL string if it is a valid URL, otherwise null.
	 */
	public static String getValidURLString(String url) {
		URL validURL = getValidURL(url);
		if (validURL != null) {
			return validURL.toString();
		}
		else {
			return null;
		}
	}


	/**
	 * Creates a clean version of the given URI by replacing illegal characters with their encoded equivalents.
	 *
	 * @param uri The URI String to create a clean URI for.
	 * @return  The clean URI.
	 * @throws URISyntaxException Thrown if the URI cannot be cleaned, i.e. if replacing an illegal character
	 *  does not move the parse error further along the string.
	 */
	public static URI getCleanURI(String uri) throws URISyntaxException {
		// The scheme test ignores case, so "DATA:" also takes the stripping path; the whole string
		// is filtered, scheme included.
		if (uri.toLowerCase().startsWith("data:")) {
			StringBuffer clean = new StringBuffer();
			// in the case of data: URIs, we strip out all characters not allowed in them
			for (int i=0; i < uri.length(); i++) {
				char next = uri.charAt(i);
				if (dataUriChars.indexOf(next) > -1) {
					clean.append(next);
				}
			}
			return new URI(clean.toString());
		}
		else {
			int lastBadIndex = -1;
			while(true) {
				try{
					return new URI(uri);
				}
				catch (URISyntaxException ex) {
					int currentBadIndex = ex.getIndex();
					// Each retry must move the parse error strictly forward, so the loop always
					// ends: a repeat or earlier index, or one past the end, rethrows the last
					// error.
					if (currentBadIndex > lastBadIndex && currentBadIndex < uri.length()) {
						StringBuffer clean = new StringBuffer(uri);
						// replace the offending character by '%' followed by its code in hex
						clean.replace(currentBadIndex, currentBadIndex+1, "%" + Integer.toHexString( (int)uri.charAt(currentBadIndex)));
						uri = clean.toString();
						lastBadIndex = currentBadIndex;
					}
					else{
						throw ex;
					}
				}
			}
		}
	}


	/**
	 * Creates a clean version of the given URL by replacing illegal characters
	 * with their encoded equivalents.
	 *
	 * @param url
	 *          The URL to create a clean URL for.
	 * @return The clean URL.
	 */
	public static URL getCleanURL(URL url) {
		return getCleanURL(url, null);
	}


	/**
	 * Creates a clean version of the given URL by replacing illegal characters
	 * with their encoded equivalents.
	 *
	 * @param url
	 *          The URL to create a clean URL for.
	 * @return The clean URL.
	 */
	public static URL getCleanURL(URL url, URLStreamHandler handler) {
		if (url != null) {
			try {
				// Goes through the string form so the same repair as getCleanURI applies; any
				// failure, including cleaning that cannot progress, yields null.
				return uriToUrl(getCleanURI(url.toExternalForm()), handler);
			}
			catch (Exception ex) {
				return null;
			}
		}
		return null;
	}


	/**
	 * Returns a cleaned file URI for the given file, with the slashes after "file:"
	 * normalized as done by {@link #getCleanFileURI(URI, boolean)}.
	 *
	 * @param file The file to return the URI for.
	 * @return The URI for the given file, the last URI obtained if cleaning fails, or null.
	 */
	public static URI getCleanFileURI(File file, boolean force) {
		URI newURI = null;
		try {
			// The URI is rebuilt from its URL form before slash normalisation; if any step throws,
			// the last URI assigned so far is returned, or null if the file gives none.
			newURI = file.toURI();
			newURI = new URI(newURI.toURL().toString());
			newURI = getCleanFileURI(newURI, force);
		}
		catch (Exception ex) {
		}
		return newURI;
	}


	/**
	 * Normalizes the number of slashes following "file:" in the given URI.
	 * <p>
	 *    Fewer than two slashes are turned into "file:///". With <code>force</code> set, more than three
	 *    slashes are turned into "file://"; otherwise exactly two or more than four slashes are turned
	 *    into "file:////".
	 * </p>
	 * <p>
	 *    When a URI is not a file URI, the URI is not modified. If the result cannot be parsed,
	 *    the given URI is returned.
	 * </p>
	 * @param uri The URI to process.
	 * @param force Selects the normalization applied to the slashes, as described above.
	 * @return The file URI for the given path, provided it is referencing a file.
	 */
	public static URI getCleanFileURI(URI uri, boolean force) {
		String path = "";
		try {
			if (uri == null) return null;
			String uristring = uri.toString();
			int urilen = uristring.length();
			if (!uristring.startsWith("file:")) return uri;
			// Index 5 is the first character after "file:".
			int index = 5;
			int hostlessCount = 0;
			while ((index < urilen) && (uristring.charAt(index) == '/')) {
				index++;
				hostlessCount++;
			}
			// Zero or one slash means no authority part, so three slashes are added to mark an
			// empty host.
			if (hostlessCount < 2) {
				uristring = "file:///" + uristring.substring(index);
			}
			if (force) {
				if (hostlessCount > 3) {
					// The branch is chosen against the rewritten string, whose length can differ
					// from the original after the fewer-than-two rewrite.
					if (uristring.length() > index) {
						uristring = "file://" + uristring.substring(index);
					} else {
						uristring = "file:///" + uristring.substring(index);
					}
				}
			} else {
				if ((hostlessCount == 2) || (hostlessCount > 4)) {
					uristring = "file:////" + uristring.substring(index);
				}
			}
			return new URI(uristring);
		}
		catch (Exception ex) {
		}
		return uri;
	}


	/**
	 * Resolves the given "spec" URL, possibly using the given "context" to resolve any relative URL.
	 * In effect similar to new URL(context, spec), except that the default URL handler is used and
	 * an invalid context is ignored. A null context is not prohibited.
	 *
	 * @param context The context to resolve the spec, if it is a relative URL. Can be null.
	 * @param spec A valid URL (either a relative or absolute URL), which is then resolved
	 * @return The resolved URL
	 * @throws MalformedURLException Thrown if the spec is an invalid URL (considering both the context, as well as the usual restrictions)
	 */
	public static URL resolveURL(String context, String spec) throws MalformedURLException {
		return newURL(context, spec);
	}

	public static URL newURL(String context, String spec) throws MalformedURLException {
		return newURL(context, spec, null);
	}

	public static URL newURL(String context, String spec, URLStreamHandler handler) throws MalformedURLException {
		URL urlContext = null;

		if (context != null) {
			try	{
				// An unparseable context is silently dropped, so spec is then resolved as
				// absolute.
				urlContext = newURL(context, handler);
			}
			catch (Exception ex) {
			}
		}

		return newURL(urlContext, spec, handler);
	}

	public static URL newURL(URL urlContext, String spec) throws MalformedURLException {
		return newURL(urlContext, spec, null);
	}

	public static final URL newURL(URL urlContext, String spec, URLStreamHandler handler) throws MalformedURLException {
		// The default handler replaces a null handler, so every URL made here uses a custom
		// handler unless the caller supplies one.
		return new URL(urlContext, spec, handler != null ? handler : defaultHandler);
	}

	public static URL newURL(final String spec) throws MalformedURLException {
		return newURL(spec,(URLStreamHandler) null);
	}

	public static URL newURL(final String spec, URLStreamHandler handler) throws MalformedURLException {
		return newURL((URL)null, spec, handler);
	}

	public static URL uriToUrl(URI uri) throws MalformedURLException {
		return uriToUrl(uri, null);
	}

	public static URL uriToUrl(URI uri, URLStreamHandler handler) throws MalformedURLException {
		// Converted via the string form so that the chosen handler, not the JDK lookup, is
		// attached.
		return newURL(uri.toString(), handler);
	}

	public static java.io.File newFile(final String spec) throws URISyntaxException {
		try {
			URI uri = new URI(spec);
			return new File(uri);
		}
		catch (IllegalArgumentException ex) {
			// File(URI) rejects URIs with an authority or wrong form; the slash-normalised variant
			// is tried once, and a second rejection propagates.
			return new File(getCleanFileURI(new URI(spec), false));
		}
	}

	public static java.io.File newFile(final URL url) {
		// Throws on a null url, unlike the two-argument form, which returns null on any failure.
		return newFile(null, url.toString());
	}

	public static java.io.File newFile(final URL context, final String spec) {
		try {
			URL url = newURL(context,spec);
			return newFile(url.toString());
		}
		catch (Exception ex) {
			return null;
		}
	}

	public static URL newFileURL(final String spec) {
		return newFileURL(spec,null);
	}

	public static URL newFileURL(final String spec, URLStreamHandler handler) {
		return newFileURL(new File(spec),handler);
	}

	public static URL newFileURL(File file, URLStreamHandler handler) {
		try {
			if (file == null) return null;
			URI uri = file.toURI();
			return uriToUrl(uri, handler);
		}
		catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Returns if a uri String is a file-based URI
	 * @param uri The URI String to check/make the URI for.
	 * @return  whether the URI refers to a file (using the file: protocol)
	 */
	public static boolean isFileURI (String uri) {
		try{
			if (uri != null) {
				// True only if a File can be built from the cleaned URI, which requires an
				// absolute, hierarchical file: URI without authority, query or fragment.
				new File(getCleanURI(uri));
				return true;
			}
			else {
				return false;
			}
		}
		catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * Returns the URL of the given resource, resolved through the class loader of URLToolkit.
	 * If a class is given, the resource path is taken relative to that class's package.
	 *
	 * @return the resource URL, or null if spec is null or the lookup fails.
	 */
	public static URL getResource(Class type, String spec) {
		if (spec != null) {
			try {
				if (type != null) {
					// Example: type in package a.b with spec "x.png" looks up "a/b/x.png". The
					// lookup always uses URLToolkit's class loader, not that of type.
					spec = SystemToolkit.getPackageName(type).replace('.', '/') + "/" + spec;
				}
				// A class loaded by the bootstrap loader has no class loader here, which raises an
				// exception and so returns null.
				return URLToolkit.class.getClassLoader().getResource(spec);
			}
			catch (Exception ex) {
				return null;
			}
		}
		return null;
	}


	/**
	 * Returns the URL for the location (JAR or class directory) that hosts URLToolkit.
	 *
	 * @return the URL to the location that hosts URLToolkit, or null if it cannot be determined. Never throws an exception.
	 */
	public static URL getJarLocation() {
		return getJarLocation(null);
	}

	/**
	 * Returns the URL for the location (JAR or class directory) that hosts URLToolkit.
	 *
	 * @return the URL to the location that hosts URLToolkit, or null if it cannot be determined. Never throws an exception.
	 */
	public static URL getJarLocation(URLStreamHandler handler) {
		return getJarLocation(handler, URLToolkit.class);
	}

	/**
	 * Returns the URL for the JAR that hosts the given class, or for the class directory if the
	 * class was loaded from a file: URL. Returns null for any other protocol or on failure.
	 *
	 * @param cls the class to get the containing location's URL for
	 * @return the URL to the JAR or directory that hosts the given class, or null.
	 */
	public static URL getJarLocation(final URLStreamHandler handler, final Class cls) {

		try {
			final String className = cls.getName();
			final String classNamePath = className.replace('.', '/') + ".class";
			final URL classUrl = cls.getClassLoader().getResource(classNamePath);
			if (classUrl == null) {
				return null;
			}
			final String classUrlProtocol = classUrl.getProtocol();
			if (classUrlProtocol == null) {
				return null;
			}

			if (classUrlProtocol.equalsIgnoreCase("jar")) {
				final String classUrlPath = classUrl.getPath();
				// A jar URL path has the form "file:/lib/x.jar!/a/B.class"; everything before "!/"
				// plus the class path is the JAR's URL.
				final int idx = classUrlPath.lastIndexOf("!/" + classNamePath);
				if (idx != -1) {
					return newURL(classUrlPath.substring(0, idx), handler);
				}
				else {
					return null;
				}
			}
			else if (classUrlProtocol.equalsIgnoreCase("file")) {
				final String classUrlStr = classUrl.toString();
				// For a class directory the prefix before the class path, ending in '/', is the
				// directory URL.
				final int idx = classUrlStr.lastIndexOf(classNamePath);
				if (idx == -1) {
					return null;
				}
				else {
					return newURL(classUrlStr.substring(0, idx),handler);
				}
			}
			else {
				return null;
			}
		}
		catch (Exception ex) {
			return null;
		}
	}


	/**
	 * Returns the URL for the given resource, resolved as "../" + spec against the JAR location,
	 * in a way that will never throw an exception. Returns null on failure.
	 */
	public static URL getRootResource(String spec) {
		return getRootResource(spec, null);
	}


	public static URL getRootResource(String spec, URLStreamHandler handler){
		try {
			URL jarPath = getJarLocation(handler);
			// Resolved against the JAR URL, "../" climbs from the JAR's directory; with a class
			// directory it climbs above that directory. A null location yields spec resolved as an
			// absolute URL.
			URL resourcePath = URLToolkit.newURL(jarPath, "../" + spec, handler);
			return resourcePath;
		}
		catch (Throwable e) {
			return null;
		}
	}


	public static String makeDataURI(byte[] content) {
		return makeDataURI(content, null);
	}


	public static String makeDataURI(byte[] content, String mimeType) {
		StringBuffer uri = new StringBuffer();
		uri.append("data:");
		// Without a MIME type the result starts "data:;base64,".
		if (!StringToolkit.isEmpty(mimeType)) {
			uri.append(mimeType);
		}
		uri.append(";base64,");
		String base64 = Base64.encode(content);
		if (!StringToolkit.isEmpty(base64)) {
			uri.append(base64);
		}
		return uri.toString();
	}
}
