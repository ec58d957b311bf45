/*
 * Static helpers shared by the service. They sort input strings into URL, path or markup, locate
 * class-path resources and the jar of a class, read the license key file and streams into strings,
 * join collections, match host names, test addresses for locality and write JSON with Jackson.
 * Most helpers return null or false on failure instead of throwing. The class path is split once
 * when the class loads, and isJarInClassPath checks against it later.
 */
package com.dallator.util.webservice;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WebserviceToolkit {

	public static enum ConversionSource {
		URL, CONTENT, BASE64, PATH
	}

	/**
	 * Each client has a description and a user-agent string. The one-argument constructor uses the
	 * description for both, so DOTNET is the only constant whose two values differ.
	 */
	public enum Client {

		CLI("CLI"), JAVA("Java"), DOTNET(".Net", "DotNet"), JAVASCRIPT(
				"JavaScript"), PYTHON("Python"), RUBY("Ruby"), PHP("PHP"), NODEJS(
				"Node.js"), PERL("Perl");

		private final String desc;

		private final String userAgent;

		Client(String description) {
			this(description, description);
		}

		Client(String desc, String userAgent) {
			this.desc = desc;
			this.userAgent = userAgent;
		}

		public String getDescription() {
			return desc;
		}

		public String getUserAgent() {
			return userAgent;
		}

	}

	public final static Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Entries of the java.class.path property, split on the platform path separator; null if the
	 * property is unset.
	 */
	private static String[] CLASS_PATH;
	static {
		String classPathProperty = System.getProperty("java.class.path");
		if (classPathProperty != null){
			CLASS_PATH = classPathProperty.split(File.pathSeparator);
		} else{
			CLASS_PATH = null;
		}
	}

	/**
	 * Resolves a resource name, relative to the package of clazz when clazz is given. It tries
	 * this class's loader first, then clazz's loader. With clazz null the name is used as is and
	 * only the first loader is tried. Example: clazz in package a.b with resource x.txt looks up
	 * a/b/x.txt.
	 */
	private static URL getResource(Class<?> clazz, String resource) {
		URL url = null;

		if (resource != null) {
			if (clazz != null) {
				resource = getPackageName(clazz).replace('.', '/') + "/"
						+ resource;
			}

			try {
				url = WebserviceToolkit.class.getClassLoader().getResource(
						resource);
				if (url != null) {
					return url;
				}
			} catch (Exception e) {
				url = null;
			}

			if (clazz != null) {
				try {
					url = clazz.getClassLoader().getResource(resource);
				} catch (Exception e) {
					return null;
				}
				if (url == null) {
					return null;
				}
			}
		}

		return url;
	}

	public static boolean isEmpty(String string) {
		return (string == null || string.length() == 0);
	}

	public static boolean isUrl(String content) {
		return content.matches("(\\w+\\:\\/\\/.*)|(file\\:\\/.*)");
	}

	/**
	 * Markup that starts with < is ruled out first. Anything java.net.URI accepts counts. Strings
	 * URI rejects are still accepted when they are a Windows drive path such as C:\docs.
	 */
	public static boolean isRelativeUrlOrPath(String content) {
		if (content.toString().startsWith("<")) {
			return false;
		}

		try {
			new URI(content.toString());
			return true;
		} catch (Exception e) {
			return content.toString().matches("[a-zA-Z]\\:\\\\.*");
		}
	}

	/**
	 * Leading whitespace is ignored here, unlike the < check in isRelativeUrlOrPath.
	 */
	public static boolean isContent(String content) {
		return content.trim().startsWith("<");
	}

	/**
	 * Reads licensekey.txt and returns its lines joined without line breaks, or null when the file
	 * cannot be found or read. A null path looks the file up in the package of a class loaded by
	 * name. A file: URL or any other URI string names the directory that holds the file.
	 */
	public static String fetchLicenseString(String path) {
		File file = null;
		URL url = null;

		try {
			if (path == null) {
				url = getResource(
						Class.forName("com.dallator.pdfreactor.license.LicenseAnchor"),
						"licensekey.txt");
			} else if (path.startsWith("file:/")) {
				// Going through URL and then URI decodes escapes such as %20 in the directory
				// path.
				file = new File(new URL(path).toURI().getPath() + File.separator
						+ "licensekey.txt");
			} else {
				file = new File(new URI(path).getPath() + File.separator
						+ "licensekey.txt");
			}

			// Only an existing regular file is used; otherwise url stays null and the method
			// returns null.
			if ((file != null) && (file.exists()) && (!file.isDirectory())) {
				url = file.toURI().toURL();
			}
		} catch (Exception e) {
			url = null;
		}

		if (url != null) {
			try {
				URLConnection connection = url.openConnection();
				// Decodes with the platform default charset, unlike read, which uses UTF-8.
				BufferedReader bufInput = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				StringBuilder result = new StringBuilder();
				String tmp;
				while ((tmp = bufInput.readLine()) != null) {
					result.append(tmp);
				}

				bufInput.close();

				return result.toString();
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	public static URI createUri(String post, String get) {
		try {
			return new URI(post + "/" + get);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Skips null elements, appends the delimiter after each item, then trims the final delimiter.
	 * Example: [a, null, b] with ", " becomes "a, b". A null or empty collection returns null, but
	 * a collection of only nulls returns an empty string.
	 */
	public static String join(Collection<?> col, String delim) {
		if (col == null || col.isEmpty()) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			Iterator<?> iter = col.iterator();
			while (iter.hasNext()) {
				Object next = iter.next();
				if (next == null) {
					continue;
				}

				sb.append(next.toString());
				sb.append(delim);
			}
			if (sb.length() > 0) {
				sb.delete(sb.length() - delim.length(), sb.length());
			}

			return sb.toString();
		}
	}

	public static URL getJarLocation() {
		return getJarLocation(WebserviceToolkit.class);
	}

	/**
	 * Finds the class file through this class's loader and cuts the class path off its URL. For
	 * jar:file:/lib/x.jar!/p/C.class the result is file:/lib/x.jar. For file:/classes/p/C.class it
	 * is the directory file:/classes/. Other protocols and any failure give null.
	 */
	public static URL getJarLocation(Class<?> clazz) {
		try {
			String path = clazz.getName().replace('.', '/') + ".class";
			URL jar = WebserviceToolkit.class.getClassLoader().getResource(
					path);
			if (jar == null) {
				return null;
			}
			String s = jar.getProtocol();
			if (s == null) {
				return null;
			} else if (s.equalsIgnoreCase("jar")) {
				s = jar.getPath();
				int i = s.lastIndexOf("!/" + path);
				if (i == -1) {
					return null;
				} else {
					return new URL(s.substring(0, i));
				}
			} else if (s.equalsIgnoreCase("file")) {
				s = jar.toString();
				int i = s.lastIndexOf(path);
				if (i == -1) {
					return null;
				} else {
					return new URL(s.substring(0, i));
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Takes the text before the last dot of the class name; a name without a dot falls back to the
	 * class's Package.
	 */
	private static String getPackageName(Class<?> clazz) {
		String name = clazz.getName();
		int lastIndexOf = name.lastIndexOf(".");
		if (lastIndexOf != -1) {
			return name.substring(0, lastIndexOf);
		} else {
			return clazz.getPackage().getName();
		}
	}

	/**
	 * Deletes children first so each directory is empty when its own delete runs. The first file
	 * that cannot be deleted stops the walk with FileNotFoundException, and the files not yet
	 * reached stay in place.
	 */
	public static void deleteRecursive(File rootFile) throws IOException {
		if (rootFile.isDirectory()) {
			File[] files = rootFile.listFiles();
			for (File file : files) {
				deleteRecursive(file);
			}
		}
		if (!rootFile.delete()) {
			throw new FileNotFoundException("Failed to delete file: "
					+ rootFile);
		}
	}

	public static boolean isHostNameMatching(String name, String pattern) {
		if (name.equalsIgnoreCase("localhost")
				|| name.equalsIgnoreCase("127.0.0.1")) {
			return true;
		}

		if (pattern.contains("*")) {
			StringBuilder regex = new StringBuilder();
			// The -1 limit keeps empty fragments, so a leading or trailing * still adds .* to the
			// regex.
			for (String fragment : pattern.split("\\*", -1)) {
				if (regex.length() > 0) {
					regex.append(".*");
				}
				regex.append(Pattern.quote(fragment));
			}
			return name.matches(regex.toString());
		} else {
			return pattern.equalsIgnoreCase(name);
		}
	}

	/**
	 * Decodes the stream as UTF-8 one char at a time and closes it. An I/O error keeps whatever
	 * was read so far. An empty result returns null instead of an empty string.
	 */
	public static String read(InputStream in) {
		BufferedReader reader = null;
		int b;
		StringBuilder strBuf = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(in, UTF_8));
			while ((b = reader.read()) != -1) {
				strBuf.append((char) b);
			}
		} catch (IOException e) {
			// ignore
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		if (strBuf.length() == 0) {
			return null;
		} else {
			return strBuf.toString();
		}
	}

	/**
	 * Strings over 100 characters become their first 50 characters, three dots and their last 50,
	 * 103 characters in all. Null or empty input becomes a placeholder.
	 */
	public static String getInputDocumentPath(String inputDocument) {
		if (isEmpty(inputDocument)) {
			inputDocument = "unknown path";
		} else {
			if (inputDocument.length() > 100) {
				inputDocument = inputDocument.substring(0, 50) + "..."
						+ inputDocument.substring(inputDocument.length() - 50);
			}
		}
		return inputDocument;
	}

	/**
	 * String, Integer, Float, Long and Boolean pass through unchanged. A List becomes a String
	 * array of its element strings, and a Map becomes a HashMap of key and value strings. Anything
	 * else, or a conversion that throws (for example on a null element), falls back to
	 * value.toString().
	 */
	public static Object toSimpleObject(Object value) {
		try {
			if (value instanceof String || value instanceof Integer
					|| value instanceof Float || value instanceof Long
					|| value instanceof Boolean) {
				return value;
			} else if (value instanceof List<?>) {
				List<String> result = new LinkedList<String>();
				for (Object element : (List<?>) value) {
					result.add(element.toString());
				}
				return result.toArray(new String[0]);
			} else if (value instanceof Map<?, ?>) {
				Map<String, String> result = new HashMap<String, String>();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					result.put(entry.getKey().toString(), entry.getValue()
							.toString());
				}
				return result;
			}
		} catch (Exception e) {
		}

		return value.toString();
	}

	/**
	 * Takes the part of a jar URL path before the first !, turns it into an absolute file path and
	 * looks for an exact match among the class-path entries captured at class load. Example:
	 * jar:file:/lib/x.jar!/C.class checks /lib/x.jar.
	 */
	public static boolean isJarInClassPath(URL url) {
		try {
			String jarPath = new File(new URL(url.getPath().substring(0, url
					.getPath().indexOf("!"))).toURI()).getAbsolutePath();
			if (CLASS_PATH != null) {
				for (String classPathEntry : CLASS_PATH) {
					if (classPathEntry != null && classPathEntry.equals(jarPath)) {
						return true;
					}
				}
			}
		} catch (URISyntaxException | MalformedURLException e) {
		}
		return false;
	}

	/**
	 * Checks if the target URL is local (i.e. not accessible from other machines).
	 * 
	 * @param target
	 * 			the URL to test for locality
	 * 
	 * @return <code>true</code>, if the target URL is local, <code>false</code> otherwise.
	 */
	public static boolean isLocal(URL target) {
		try {
			// Resolving the host may need a name lookup. An unknown host counts as not local, and
			// multicast addresses count as local.
			InetAddress address = InetAddress.getByName(target.getHost());
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isAnyLocalAddress() 
					|| address.isLinkLocalAddress() || address.isMulticastAddress()) {
				return true;
			}
		} catch (UnknownHostException ex) {
		}
		
		return false;
	}

	/**
	 * Marshals Java objects to JSON using the Jackson library.
	 * 
	 * @param object
	 * 			An object to marshal
	 * 
	 * @param out
	 * 			the <code>OutputStream</code> on which the resulting JSON should be written
	 * 
	 * @throws JsonGenerationException if there are errors when generating json
	 * 
	 * @throws JsonMappingException if the mapping of objects to JSON fails
	 * 
	 * @throws IOException if an I/O exception occurs
	 */
	public static void marshal(Object object, OutputStream out) throws JsonGenerationException,
	        JsonMappingException, IOException {
		// A new ObjectMapper with Jackson's default settings is built on each call.
		ObjectMapper mapper = new ObjectMapper();
		
		mapper.writeValue(out, object);
	}
	
}
