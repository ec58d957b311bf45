package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.InputSource;

/**
 * Utility class for PDFreactor Web Service
 */
public class Utils {
	
	public static final WebserviceVersion version = new WebserviceVersion();
	
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public static enum SourceType { URL, CONTENT, BASE64 }
	
	
	/**
	 * Converts an integer log level to a {@link Level} instance.
	 * 
	 * @param source
	 * @return one of {@link Level#FINEST}, {@link Level#INFO},
	 *         {@link Level#WARNING}, {@link Level#SEVERE}, {@link Level#ALL} for -1
	 *         or {@link Level#OFF} for any other value. ({@link #levelToCode(Level)})
	 */
	public static Level levelFromCode(int source) {
		// Inverse of levelToCode for codes 0 to 3; 4 and any unknown code turn logging off, -1
		// turns on everything.
		switch (source) {
		// let's start with the actual log level codes...
		case 0:
			return Level.FINEST;
		case 1:
			return Level.INFO;
		case 2:
			return Level.WARNING;
		case 3:
			return Level.SEVERE;

		// and intuitive alternatives:
		case -1:
			return Level.ALL;

		case 4:
		default:
			return Level.OFF;
		}
	}

	public static int levelToCode(Level level) {
		if (level.equals(Level.SEVERE)) {
			return 3;
		} else if (level.equals(Level.WARNING)) {
			return 2;
		} else if (level.equals(Level.INFO) || level.equals(Level.CONFIG)) {
			return 1;
		} else if (level.equals(Level.FINE) || level.equals(Level.FINER)) {
			return 0;
		} else if (level.equals(Level.OFF)) {
			return 4;
		} else {
			return -1;
		}
	}

	public static InputSource toInputSource(String string, SourceType type) throws MalformedURLException {
		switch (type) {
		case URL:
			// Only the URL string is handed on, so the document is fetched when the InputSource is
			// parsed, not here.
			return new InputSource(new URL(string).toExternalForm());

		case BASE64:
			return new InputSource(new ByteArrayInputStream(Base64.decodeBase64(string)));

		default:
			return new InputSource(new StringReader(string));
		}
	}

	public static SourceType detectSourceType(String string) {
		// URL is checked before Base64 because an ordinary URL can still pass the Base64 character
		// test.
		if (isUrl(string)) {
			return SourceType.URL;
		} else if (isBase64(string)) {
			return SourceType.BASE64;
		} else {
			return SourceType.CONTENT;
		}

	}

	public static byte[] decodeBase64(String string) {
		return Base64.decodeBase64(string);
	}

	public static byte[] encodeBase64(byte[] value) {
		return Base64.encodeBase64(value);
	}

	public static boolean isUrl(String value) {
		// Matches any scheme followed by "://", or "file:/" with a single slash, e.g.
		// "file:/tmp/a.html".
		return value.matches("(\\w+\\:\\/\\/.*)|(file\\:\\/.*)");
	}

	public static boolean isBase64(String value) {
		return Base64.isBase64(value);
	}

	public static String readLicenseKey(String licensePath) {
		URL license = null;

		try {
			// With no path the key is read from the classpath beside the LicenseAnchor class;
			// errors while locating it yield null.
			if (licensePath == null) {
				// read from classpath
				license = findResource(
						Class.forName("com.dallator.pdfreactor.license.LicenseAnchor"), "licensekey.txt");
			} else if (licensePath.startsWith("file:/")) {
				license = new URL(licensePath);
			} else {
				license = (new File(licensePath)).toURI().toURL();
			}
		} catch (Exception e) {
		}

		if (license != null) {
			try {
				URLConnection connection = license.openConnection();
				BufferedReader reader = 
					new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				StringBuilder builder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, so a key split over several lines
					// becomes one string.
					builder.append(line);
				}
				reader.close();
				return builder.toString();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the number of processors available from the JavaVM. The value
	 * will be at least 1.
	 */
	public static int availableProcessors2() {
		return Math.max(Runtime.getRuntime().availableProcessors(), 1); 
	}

	/**
	 * Collects the String representation of all non-null objects in the supplied
	 * collection
	 * 
	 * @param collection
	 * @param separator
	 * @return All elements as String divided by the separator or null if the
	 *         collection is null or empty.
	 */
	public static String join(Collection<?> collection, String separator) {
		if (collection != null && !collection.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (Object obj : collection) {
				if (obj != null) {
					builder.append(obj.toString());
					builder.append(separator);
				}
			}
			// nothing was appended if all elements were null
			if (builder.length() > 0) {
				// Removes the trailing separator; for [a, null, b] and "," the result is "a,b".
				builder.delete(builder.length() - separator.length(), builder.length());
			}
			return builder.toString();
		} else {
			return null;
		}
	}
	
	public static URL getLibraryLocation() {
	  return getClassLocation(Utils.class);
	}

	public static URL getClassLocation(Class<?> c) {
		try {

			// For a.b.C this is "a/b/C.class", the name used for the class-loader lookup.
			final String resourceName = c.getName().replace('.', '/') + ".class";

			// Try to find 'c's class definition
			final URL url = Utils.class.getClassLoader().getResource(resourceName);
			if (url == null) {
				return null;
			}
			final String urlString = url.getProtocol();

			if (urlString == null) {
				return null;
			}

			// Strip the resource name from the location
			if (urlString.equalsIgnoreCase("jar")) {
				final String path = url.getPath();
				// For "file:/x/lib.jar!/a/b/C.class" this keeps "file:/x/lib.jar", the jar that
				// holds the class.
				final int bangSlash = path.lastIndexOf("!/" + resourceName);
				if (bangSlash != -1) {
					return new URL(path.substring(0, bangSlash));
				}
				return null;
			} else if (urlString.equalsIgnoreCase("file")) {
				final String temp = url.toString();
				final int colonSlash = temp.lastIndexOf(resourceName);
				if (colonSlash == -1) {
					return null;
				}
				return new URL(temp.substring(0, colonSlash));
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static String getInstallDirectory() {
		try {
			final String installLocation = getClassLocation(PDFreactor.class).toURI().toURL()
					.toExternalForm();

			// Cuts at the last slash, giving the directory holding the jar or class folder of
			// PDFreactor.
			return isEmpty(installLocation) ? null : installLocation.substring(0, installLocation
					.lastIndexOf("/"));
		} catch (Exception e) {
			return null;
		}
	}
	
	private static String[] readLines(InputStream source) {
		String line = null;
		BufferedReader reader = null;
		List<String> lines = new LinkedList<String>();
		try {
			reader = new BufferedReader(new InputStreamReader(source, UTF8));
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException ex) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		// An empty or unreadable stream gives null, not an empty array.
		return lines.isEmpty() ? null : lines.toArray(new String[0]);
	}

	/**
	 * Locates the resource identified by <code>filename</code> in the same
	 * package as <code>anchor</code>, or through the class loader's
	 * {@link ClassLoader#getResource(String) getResource} method. If
	 * <code>anchor</code> is <code>null</code>, <code>filename</code> is used
	 * as parameter for the class loader.
	 * 
	 * @param anchor
	 * @param filename
	 * @return the resource or null if it could not be found
	 */
	private static URL findResource(Class<?> anchor, String filename) {
		if (filename != null) {
			String path = filename;

			// resolve relative to the anchor's package
			if (anchor != null) {
				// The anchor's package becomes a path prefix, e.g. "com/x/licensekey.txt".
				path = packageOf(anchor).replace('.', '/') + "/" + filename;
			}

			try {
				URL result = Utils.class.getClassLoader().getResource(path);
				if (result != null) {
					return result;
				}
			} catch (Exception ex) {
			}

			if (anchor != null) {
				try {
					URL result = anchor.getClassLoader().getResource(path);
					if (result != null) {
						return result;
					}
				} catch (Exception ex) {
				}
			}
		}

		return null;
	}

	/**
	 * Returns the package name of the specified class
	 * 
	 * @param c
	 * @return
	 */
	private static String packageOf(Class<?> c) {
		String className = c.getName();
		int lastDot = className.lastIndexOf(".");
		// A class without a dot in its name is in the default package.
		return (lastDot != -1) ? className.substring(0, lastDot) : c.getPackage().getName();
	}

	public static boolean isEmpty(String input) {
		return input == null || input.length() == 0;
	}
}
