/*
 * Static helpers shared by the webservice layer: they classify a conversion input string as
 * markup, URL, relative path or Base64 and turn it into a SAX input source, translate between
 * numeric, PDFreactor and java.util.logging log levels, locate the license key and the jar or
 * class directory a class was loaded from, and marshal or unmarshal metadata and configuration as
 * XML or JSON. XML is always read through createSafeXmlReader. CLASS_PATH is filled once by the
 * static initializer and is read only by isJarInClassPath. Other helpers cover host name patterns,
 * relative URLs, Jackson message cleanup and copying non-null properties between configuration
 * objects.
 */
package com.dallator.pdfreactor.webservice.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.webservice.WebserviceAnchor;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.ContentType;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.KeyValuePair;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.OutputFormat;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.OutputType;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;
import com.dallator.security.SecurityContext;
import com.dallator.util.annotations.Obfuscation;
import com.dallator.util.webservice.exceptions.ErrorId;
import com.sun.istack.SAXParseException2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.InputSource;

@Obfuscation(exclude = true)
public class WebserviceToolkit {
	
	public static final WebserviceVersion VERSION = new WebserviceVersion();
	/**
	 * Shared by read, the TEXT branch of marshal and the percent-decoding of class path entries,
	 * so these never depend on the platform default charset.
	 */
	public static final Charset UTF_8 = Charset.forName("UTF-8");
	
	/**
	 * The input kinds getConversionSource tells apart; createInputSource handles CONTENT and PATH
	 * alike, as literal text.
	 */
	public enum ConversionSource {
		
		URL, CONTENT, BASE64, PATH;
	}
	
	
	/**
	 * Known webservice clients with their description and User-Agent name.
	 */
	public enum Client {
		
		
		/**
		 * Only DOTNET has a description (".Net") that differs from its User-Agent name ("DotNet");
		 * the others pass one string, which the one-argument constructor uses for both.
		 */
		CLI("CLI"), JAVA("Java"), DOTNET(".Net", "DotNet"), JAVASCRIPT("JavaScript"), PYTHON("Python"), RUBY("Ruby"), PHP("PHP"), NODEJS("Node.js"), PERL("Perl");
		
		private final String desc;
		private final String userAgent;
		
		private Client(String name) {
			this(name, name);
		}
		
		private Client(String desc, String userAgent) {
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
	
	/**
	 * Anything whose toString is non-empty counts as non-empty, so a string of spaces is not
	 * empty.
	 */
	public static boolean isEmpty(Object s) {
		return s == null || s.toString().length() == 0;
	}
		
	/**
	 * Numeric scale: -1 ALL, 0 FINEST, 1 INFO, 2 WARNING, 3 SEVERE; every other value, including 4
	 * from parseLogLevel(OFF), gives OFF.
	 */
	public static Level createLogLevel(int level) {
    	switch (level) {
		case -1:
			return Level.ALL;
		case 0:
			return Level.FINEST;
		case 1:
			return Level.INFO;
		case 2:
			return Level.WARNING;
		case 3:
			return Level.SEVERE;
		default:
			return Level.OFF;
		}
    }
	
	/**
	 * A null level, and any constant not listed, gives OFF.
	 */
	public static Level createLogLevel(Configuration.LogLevel level) {
		if (level != null) {
			switch (level) {
			case PERFORMANCE:
				return Level.ALL;
			case DEBUG:
				return Level.FINEST;
			case INFO:
				return Level.INFO;
			case WARN:
				return Level.WARNING;
			case FATAL:
				return Level.SEVERE;
			case NONE:
				return Level.OFF;
			default:
				break;
			}
		}
		return Level.OFF;
	}
	
	/**
	 * level must not be null, since equals is called on it. Levels that are not listed, such as
	 * FINEST and ALL, give -1.
	 */
	public static int parseLogLevel(Level level) {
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
		}
		return -1;
	}
	
	/**
	 * A URL is passed through newURL and toExternalForm, so a malformed one throws
	 * MalformedURLException here; BASE64 is decoded to bytes; CONTENT and PATH both reach the
	 * parser as literal text.
	 */
	public static InputSource createInputSource(String content, ConversionSource type) throws MalformedURLException {
		switch (type) {
		case URL:
			return new InputSource(SecurityContext.trusted().newURL(content).toExternalForm());			
		case BASE64:
			return new InputSource(new ByteArrayInputStream(decodeBase64(content)));
		default:
			return new InputSource(new StringReader(content));
		}
	}

	/**
	 * The order of the checks decides ambiguous strings. "doc.html" is a valid relative URI and
	 * contains '.', which is not a Base64 character, so it gives PATH. "abcd" is both a relative
	 * URI and valid Base64, so it gives BASE64. "50%" fails the URI parse and the Base64 check, so
	 * it falls back to CONTENT.
	 */
	public static ConversionSource getConversionSource(String content) {
		if (isContent(content)) {
			return ConversionSource.CONTENT;
		}
		if (WebserviceToolkit.isUrl(content)) {
			return ConversionSource.URL;
		}
		if (WebserviceToolkit.isRelativeUrlOrPath(content) && !isBase64(content)) {
			return ConversionSource.PATH;
		}
		if (isBase64(content)) {
		    return ConversionSource.BASE64;
		}
		return ConversionSource.CONTENT;
	}
	
	/**
	 * Parent handlers are turned off, so records reach only the handlers the caller adds and
	 * nothing goes to the root logger's output.
	 */
	public static Logger createLogger(Level level) {
	    Logger logger = Logger.getAnonymousLogger();
	    logger.setLevel(level);
	    logger.setUseParentHandlers(false);
	    return logger;
	}
	
	public static byte[] decodeBase64(String content) {
		return Base64.decodeBase64(content);
	}
	
	public static byte[] encodeBase64(byte[] content) {
		return Base64.encodeBase64(content);
	}
	
	/**
	 * Any exception thrown while constructing the URL is treated as "not a URL".
	 */
	public static boolean isUrl(String url) {
		try {
			SecurityContext.trusted().newURL(url);
			return true;
		} catch (Exception e) {
		    return false;
		}
	}
	
	/**
	 * Markup is excluded first. After that, any string java.net.URI accepts counts, including
	 * plain relative names. A Windows drive path such as "C:\docs\a.html" fails URI parsing
	 * because of the backslash, and is accepted by the regex instead.
	 */
	public static boolean isRelativeUrlOrPath(String path) {
		if (path.toString().startsWith("<")) {
			return false;
		}
		try {
			new URI(path.toString());
			return true;
		} catch (Exception e) {
			return path.toString().matches("[a-zA-Z]\\:\\\\.*"); // TODO platform-independent?
		} 
	}
	
	public static boolean isBase64(String s) {
		return Base64.isBase64(s);
	}
	
	/**
	 * Leading whitespace is ignored, so "  <html>" still counts as content.
	 */
	public static boolean isContent(String s) {
		return s.trim().startsWith("<");		
	}
	
	/**
	 * Resolves the license file in one of three ways. A null basePath means the classpath resource
	 * licensekey.txt in LicenseAnchor's package. A "file:/" URL means its decoded path. Anything
	 * else is read as a URI path, falling back to the raw string. A file is used only if it exists
	 * and is not a directory; any exception leaves licensePath null, so the result is null.
	 */
	public static String fetchLicenseString(String basePath) {
		URL licensePath = null;
		File licenseFile = null;
		try {
   	    	if (basePath == null) {
   	    		licensePath = getResource(Class.forName("com.dallator.pdfreactor.license.LicenseAnchor"), "licensekey.txt");
   	    	} else if (basePath.startsWith("file:/")) {
   	    		// a file URL
   	    	    licenseFile = new File(new URL(basePath).toURI().getPath() + File.separator + "licensekey.txt");
   	    	} else {
   	    	    // a system path
   	    		try {
   	    			// "/opt/app" yields "/opt/app/licensekey.txt"; "C:\app" throws
   	    			// URISyntaxException and takes the raw-string branch below.
   	    			licenseFile = new File(new URI(basePath).getPath() + File.separator + "licensekey.txt");
   	    		} catch (URISyntaxException e) {
   	    			licenseFile = new File( basePath + File.separator + "licensekey.txt");
   	    		}
   	    	}
		
		if (licenseFile != null && licenseFile.exists() && !licenseFile.isDirectory()) {
   	    	licensePath = licenseFile.toURI().toURL();
   	    }	            		
		} catch(Exception e) {/*sink*/}
		
		return fetchLicenseStringFromUrl(licensePath);
	}
	
	
	/**
	 * Lines are concatenated without separators, so a key spread over several lines comes back as
	 * one string. It is read with the platform default charset, and any failure gives null.
	 */
	public static String fetchLicenseStringFromUrl(URL url) {
		if (url != null) {
		    try {
		        URLConnection uc = url.openConnection();
		        BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
		        String inputLine;
		        StringBuilder license = new StringBuilder();
		        while ((inputLine = in.readLine()) != null) {
		        	license.append(inputLine);
		        }
		        in.close();
		        return license.toString();
		    } catch (Exception e) {
		    	// ignore
		    }
		}
		return null;
	}


	/**
	 * Joins with a single '/', so a baseDir that already ends in '/' gives "//". Any string URI
	 * rejects, such as one containing a space, gives null.
	 */
	public static URI createUri(String baseDir, String path) {
		try {
			return new URI(baseDir + "/" + path);
		} catch (Exception e) {
		    return null;
		}		
	}
	
	/**
	 * Null elements are skipped, and the trailing delimiter is removed at the end: [a, null, b]
	 * with ", " builds "a, b, " and returns "a, b". A null or empty collection gives null.
	 */
	public static String join(Collection<?> col, String delim) {
	    if (col == null || col.isEmpty()) return null;
	    StringBuilder sb = new StringBuilder();
	    Iterator<?> iter = col.iterator();
	    while (iter.hasNext()) {
	        Object next = iter.next();
	        if (next == null) continue;
	        sb.append(next.toString()).append(delim);
	    }
	    sb.delete(sb.length() - delim.length(), sb.length());
	    return sb.toString();
	}

    public static URL getJarLocation() {
    	return getJarLocation(WebserviceToolkit.class);
    }
    
    /**
     * The class file is looked up through this class's loader, not clazz's.
     */
    public static URL getJarLocation(Class<?> clazz) {
    	try {
	        String className = clazz.getName().replace('.', '/') + ".class";
	        URL url = WebserviceToolkit.class.getClassLoader()
	                .getResource(className);
	        
			if (url == null) {
				return null;
			}
			
			String protocol = url.getProtocol();
			if (protocol == null) {
				return null;
			}
			
			// "jar:file:/x/lib/a.jar!/com/.../C.class" has the path
			// "file:/x/lib/a.jar!/com/.../C.class"; cutting at "!/" plus the class name leaves
			// "file:/x/lib/a.jar".
			if (protocol.equalsIgnoreCase("jar")) {
				String path = url.getPath();
				int x = path.lastIndexOf("!/" + className);
	            if (x != -1) return SecurityContext.trusted().newURL(path.substring(0, x));
			} else if (protocol.equalsIgnoreCase("file")) {
			    String loc = url.toString();
			    int x = loc.lastIndexOf(className);
	            if (x == -1) {
	                return null;
	            }
	            return SecurityContext.trusted().newURL(loc.substring(0, x));
	        }
    	} catch (Exception e) {
    		// ignore
    	}
        
        return null;
    }
    
    /**
     * Cuts at the last '/', so "file:/x/lib/a.jar" gives "file:/x/lib". If getJarLocation returns
     * null, the resulting exception is caught and null is returned.
     */
    public static String getPDFreactorBaseLocation() {
    	try {
	        String loc = getJarLocation(com.dallator.pdfreactor.legacy.PDFreactor.class).toURI().toURL().toExternalForm();
	        if (isEmpty(loc)) return null;
	        return loc.substring(0, loc.lastIndexOf("/"));
        } catch (Exception e) {
        	// ignore;
        }
        return null;
    }
	
	/**
	 * The writer uses the platform default charset, and every failure is silently ignored.
	 */
	public static void marshalConversionMetadata(OutputStream out, ConversionMetadata metadata) {
		try {
		    Writer writer = new OutputStreamWriter(out);

			JAXBContext jaxbCtx = JAXBContext.newInstance(ConversionMetadata.class);			
			jaxbCtx.createMarshaller().marshal(metadata, writer);
		} catch (Exception e) {
			// ignore;
		}		
	}
	
	/**
	 * Malformed XML and any other failure give null instead of an exception.
	 */
	public static ConversionMetadata unmarshalConversionMetadata(InputStream in) {
		try {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        JAXBContext jaxbCtx = JAXBContext.newInstance(ConversionMetadata.class);			
	        return (ConversionMetadata) jaxbCtx.createUnmarshaller().unmarshal(createSafeXmlReader(reader));
	    } catch (Exception e) { 
	        return null;
	    }       
	}
	
	/**
	 * Expects a JSON array of connection rules; any parse or I/O error gives null.
	 */
	public static Configuration.ConnectionRule[] unmarshalSecurityRules(InputStream in) {
        try {
            return new ObjectMapper().readValue(in, Configuration.ConnectionRule[].class);
        } catch (Exception e) {
            return null;
        }
    }
	
	/**
	 * XMLStreamException from creating the reader is wrapped, so callers handle JAXBException
	 * only.
	 */
	public static WebserviceConfiguration unmarshalConfigurationFromXml(InputStream in) throws JAXBException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        JAXBContext jaxbCtx = JAXBContext.newInstance(WebserviceConfiguration.class);           
        try {
            return (WebserviceConfiguration) jaxbCtx.createUnmarshaller().unmarshal(createSafeXmlReader(reader));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }
	
	/**
	 * Creates an XML reader that neither processes DTDs nor resolves external entities.
	 */
	private static XMLStreamReader createSafeXmlReader(Reader reader) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory.createXMLStreamReader(reader);
    }
	
	public static WebserviceConfiguration unmarshalConfigurationFromJson(InputStream in) throws JsonParseException, JsonMappingException, IOException {
		return (WebserviceConfiguration) unmarshalFromJson(in, WebserviceConfiguration.class);
	}
	
	/**
	 * Unlike unmarshalSecurityRules, parse and mapping errors reach the caller.
	 */
	public static Object unmarshalFromJson(InputStream in, Class<?> clazz) throws JsonParseException, JsonMappingException, IOException {
        return new ObjectMapper().readValue(in, clazz);
	}

	/**
	 * Finds the class registered under the metadata's error id through ClassScanner. It then calls
	 * that class's public restore(ConversionMetadata), which is invoked with a null target and so
	 * must be static. A missing class or any reflection failure gives null.
	 */
	public static WebserviceFault restoreFault(ConversionMetadata metadata) {
        Class<?> faultClass = ClassScanner.findAnnotatedClassByValue(ErrorId.class, metadata.getErrorId());
        if (faultClass != null) {
            try {
                Method captureMethod = faultClass.getMethod("restore", ConversionMetadata.class);
                return (WebserviceFault)captureMethod.invoke(null, metadata);
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }
	
	/**
	 * Children are deleted before their directory, because only empty directories can be deleted.
	 * The first failure throws and stops the walk, leaving the remaining files in place.
	 */
	public static void deleteRecursive(File file) throws IOException {
		if (file.isDirectory()) { 
			for (File child : file.listFiles()) {
				deleteRecursive(child);
			}
		}
		if (!file.delete()) {
			throw new FileNotFoundException("Failed to delete file: " + file);
		}
	}
	
	@SuppressWarnings("unused")
    public static void marshal(OutputStream out, Object content, ContentType type) throws Exception {
		switch (type) {
		case TEXT:
			if (content instanceof String) {
				out.write(((String)content).getBytes(UTF_8));
			}
			break;
		case JSON:
			new ObjectMapper().writeValue(out, content);
			break;
		case XML:
			Writer writer = new OutputStreamWriter(out);
			JAXBContext jaxbCtx = JAXBContext.newInstance(content.getClass());			
			jaxbCtx.createMarshaller().marshal(content, writer);
			break;    			
		}
	}
	
	public static String getMediaTypeString(ContentType type) {
		return MediaType.toString(type);
	}
	
	/**
	 * A null format passes a null OutputType on to MediaType.toString.
	 */
	public static String getMediaTypeString(OutputFormat format) {
		OutputType outputType = null;
		if (format != null) {
			outputType = format.getType();
		}
		return MediaType.toString(outputType);
	}
	
	public static boolean isHostNameMatching(String actualHostName, String pattern) {
		if (actualHostName.equalsIgnoreCase("localhost") || actualHostName.equalsIgnoreCase("127.0.0.1")) {
			return true;
		}
		if (pattern.contains("*")) {
			String[] parts = pattern.split("\\*");
			for (String part : parts) {
				int index = actualHostName.indexOf(part);
				if (index != -1) {
					actualHostName = actualHostName.substring(index + part.length());
				} else {
					return false;
				}
			}
			return true;
		}
		return pattern.equalsIgnoreCase(actualHostName);
	}
	
	/**
	 * The stream is decoded as UTF-8 and closed afterwards. An IOException ends reading and keeps
	 * what was already read. An empty stream gives null, not "".
	 */
	public static String read(InputStream in) {
	    BufferedReader reader = null;
		StringBuilder buf = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(in, UTF_8));
			int i;
			while ((i = reader.read()) != -1) {
			    buf.append((char)i);
			}			
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// sink
				}
			}
		}
		return buf.length() == 0 ? null : buf.toString();
	}
	
	/**
	 * Paths longer than 100 characters keep their first and last 50 characters around "...", 103
	 * characters in all.
	 */
	public static String getInputDocumentPath(String path) {
		if (isEmpty(path)) {
			path = "unknown path";
		} else if (path.length() > 100){ 
			path = path.substring(0, 50) + "..." + path.substring(path.length() - 50);
		}
		return path;
	}
	
	/**
	 * Strings, integers, floats, longs and booleans are returned as they are, lists become
	 * string arrays and maps become string maps; anything else becomes its string representation.
	 */
	public static Object toSimpleObject(Object o) {
		try {
		    // Double and other number types are not listed, so they end up as strings.
		    if (o instanceof String || o instanceof Integer || o instanceof Float || o instanceof Long || o instanceof Boolean) return o;
		    if (o instanceof List<?>) {
			    List<String> l = new LinkedList<String>();
			    for (Object e : (List<?>)o) {
			        l.add(e.toString());
			    }
			    return l.toArray(new String[0]);
			}
		    // A null key, value or list element throws inside the try, so the whole collection
		    // falls back to o.toString().
		    if (o instanceof Map<?,?>) {
			    Map<String, String> m = new HashMap<String, String>();
			    for (Entry<?,?> e : ((Map<?,?>)o).entrySet()) {
			        m.put(e.getKey().toString(), e.getValue().toString());
			    }
			    return m;
			}
        } catch (Exception e) {
            // ignore
        }
        return o.toString();
		
	}
	
	/**
	 * url must contain '!' (a jar URL), or substring throws. "jar:file:/x/a.jar!/..." gives
	 * "file:/x/a.jar", which is turned into an absolute file path and compared exactly with each
	 * CLASS_PATH entry.
	 */
	public static boolean isJarInClassPath(URL url) {
		try {
			String p1 = new File(SecurityContext.trusted().newURL(url.getPath().substring(0, url.getPath().indexOf("!"))).toURI()).getAbsolutePath();
			if (CLASS_PATH != null) {
				for (String p2 : CLASS_PATH) {
					if (p2 != null && p2.equals(p1)) {
						return true;
					}
				}
			}
			return false;
		} catch (URISyntaxException e) {
			return false;
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * Resolves the host name, possibly through DNS. Loopback, site-local, wildcard, link-local and
	 * multicast addresses count as local; a host that cannot be resolved counts as not local.
	 */
	public static boolean isLocal(URL url) {
	    try {
	        InetAddress address = InetAddress.getByName(url.getHost());
	        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isMulticastAddress()) return true;
	    } catch (UnknownHostException e) {
	        // return false
	    }
	    return false;
	}

	/**
	 * Drops one path segment from the base at a time until the template starts with it, adding one
	 * "../" per step. With template "file:/a/b/c.html" and base "file:/a/d/", the base becomes
	 * "file:/a/d", then "file:/a" after one step, which gives "../b/c.html".
	 */
	public static String absoluteToRelativeUrl(URL templateUrl, URL baseUrl) {		
		try {
			String templateUrlString = templateUrl.toExternalForm();
			String baseUrlString = baseUrl.toExternalForm();
			int relParts = 0;
			if (baseUrlString.endsWith("/")) {
				baseUrlString = baseUrlString.substring(0, baseUrlString.length()-1);
			}
			while (!templateUrlString.startsWith(baseUrlString)) {
				baseUrlString = baseUrlString.substring(0, baseUrlString.lastIndexOf('/'));
				relParts++;
			}
			
			String returnUrl = "";
			// If the common prefix shrinks to "file:" or shorter, the directories share nothing,
			// and the template's plain path is returned. A base with no '/' left makes lastIndexOf
			// return -1, and the exception gives null.
			if (baseUrlString != null && (baseUrlString.length() > ("file:".length()))) {
				if (relParts > 0) {
					for (int i=0; i < relParts; i++) {
						returnUrl = returnUrl + "../";
					}
				}
				returnUrl = returnUrl + templateUrlString.replace(baseUrlString + "/", "");
			} else {
				returnUrl = templateUrl.getPath();
			}
			
			return returnUrl;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * For Jackson exceptions, the message is cut before "at [Source:", and the package-qualified
	 * WebserviceData prefix and the '$' after it are removed.
	 * "...WebserviceData$WebserviceConfiguration" thus becomes "Configuration". If no words
	 * remain, the whole message is used. Every other exception returns its message unchanged.
	 */
	public static String getCleanUnmarshallingMessage(Throwable e) {
		if (e instanceof JsonProcessingException || e.getClass().getName().startsWith("com.fasterxml")) {
			String message = e.getMessage();
			StringBuilder buf = new StringBuilder();
			String[] parts = message.split(" ");
			for (int i = 0; i<parts.length; i++) {
				String part = parts[i];
				if (part.equals("at") && i < parts.length-1 && parts[i+1].equalsIgnoreCase("[Source:")) {
					break;
				}
				if (part.contains(WebserviceData.class.getName())) {
					part = part.replace(WebserviceData.class.getName(), "");
					if (part.startsWith("$")) {
						part = part.substring(1);
					}
					if (part.contains(WebserviceConfiguration.class.getSimpleName())) {
						part = part.replace(WebserviceConfiguration.class.getSimpleName(), "Configuration");
					}
				}
				buf.append(part);
				buf.append(" ");
			}
			if (buf.length() == 0) buf.append(message);
			return buf.toString().trim();
		} else if (e instanceof XMLStreamException || e instanceof SAXParseException2) {
			return e.getMessage();
		}
		
		return e.getMessage();
	}

	/**
	 * Copies each key and value into the webservice's own pair type, index by index; a null array
	 * gives null.
	 */
	public static KeyValuePair[] transformKeyValuePairs(
            com.dallator.pdfreactor.Configuration.KeyValuePair[] providedCredentials) {
	    if (providedCredentials == null) return null;
        KeyValuePair[] pairs = new KeyValuePair[providedCredentials.length];
        for (int i = 0; i < pairs.length; i++) {
            KeyValuePair pair = new KeyValuePair();
            pair.setKey(providedCredentials[i].getKey());
            pair.setValue(providedCredentials[i].getValue());
            pairs[i] = pair;
        }
        return pairs;
    }
	
	/**
	 * A trailing '/' is forced, so relative URLs resolve inside the sandbox folder instead of
	 * replacing its last segment: "file:/tmp/sbx" becomes "file:/tmp/sbx/".
	 */
	public static URL toBaseUrl(File sandbox) {
		try {
			String cleanUrl = sandbox.toURI().toURL().toExternalForm();
			if (!cleanUrl.endsWith("/")) {
				cleanUrl+="/";
			}
			
			return com.dallator.pdfreactor.util.Toolkit.getCleanUrl(SecurityContext.trusted().newURL(cleanUrl));
		} catch (MalformedURLException e) {
			// ignore
		}
		return null;
	}
	
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Reads every getter declared on applied's class from override, and passes each non-null value
	 * to the matching setter, which must take exactly the getter's return type. Inherited getters
	 * are not visited, and null values never reset a field. override must be an instance of that
	 * class, otherwise invoke fails and the failure is printed. applied is changed in place and
	 * returned.
	 */
	public static Object overrideConfig(Object applied, Object override) {
		if (applied == null || override == null) {
			return applied;
		}
		Class<?> clazz = applied.getClass();
		for(Method getter : clazz.getDeclaredMethods()) {
			if (getter.getName().startsWith("get")) {
				try {
					Object value = getter.invoke(override);
					if (value != null) {
						Method setter = clazz.getMethod("set" + getter.getName().substring(3), getter.getReturnType());
						setter.invoke(applied, value);
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}
		}
		return applied;
	}
	
	/**
	 * The name is made relative to clazz's package. This class's loader is tried first, then
	 * clazz's own loader; if neither finds the resource, the result is null.
	 */
	private static URL getResource(Class<?> clazz, String name) {
        if (name == null) return null;
        if (clazz != null) {
            String packageName = getPackageName(clazz);
            // The resource name is made absolute to the class's package, e.g.
            // "com/dallator/pdfreactor/license/licensekey.txt".
            name = packageName.replace('.', '/') + "/" + name; // TODO platform independant?
        }

        try {
        	URL url = WebserviceToolkit.class.getClassLoader().getResource(name);        	
        	if(url != null) return url;
        } catch (Exception e) {
        	// sink, continue below
        }
        
        try {
        	if (clazz == null) return null;
            URL url = clazz.getClassLoader().getResource(name);
            if (url == null) return null;
            return url;
        } catch (Exception e) {
        	// sink
        }        
        return null;
    }
	
	private static String getPackageName(Class<?> clazz) {
        String className = clazz.getName();
        int index = className.lastIndexOf(".");
        return index != -1 ? className.substring(0, index) : clazz.getPackage()
                .getName();
    }
	
	
    /**
     * Built once when the class loads: the URLs of the loaders of WebserviceAnchor and PDFreactor,
     * plus every java.class.path entry, with duplicates removed by the set.
     */
    private static final String[] CLASS_PATH;

    static {
            Set<String> classPathEntries = new HashSet<String>();
            classPathEntries.addAll(getClassPathEntries(WebserviceAnchor.class));
            classPathEntries.addAll(getClassPathEntries(PDFreactor.class));

            String classPath = System.getProperty("java.class.path");
            if (classPath != null) {
                    for (String path : classPath.split(File.pathSeparator)) {
                            classPathEntries.add(path);
                    }
            }

            CLASS_PATH = classPathEntries != null ? Arrays.copyOf(
                            classPathEntries.toArray(), classPathEntries.size(),
                            String[].class) : null;
    }

    /**
     * Only URLClassLoader exposes its URLs; any other loader adds nothing here, and
     * java.class.path supplies the entries instead. Percent-escapes are decoded, e.g. "%20"
     * becomes a space, so entries can equal File.getAbsolutePath results.
     */
    private static List<String> getClassPathEntries(Class<?> cls) {
            List<String> entries = new LinkedList<String>();
            try {
                    ClassLoader classLoader = cls.getClassLoader();
                    if (classLoader instanceof URLClassLoader) {
                            URL[] urls = ((URLClassLoader) classLoader).getURLs();
                            for (URL url : urls) {
                                    try {
                                            entries.add(URLDecoder.decode(url.getFile(), UTF_8.name()));
                                    } catch (UnsupportedEncodingException e) {
                                            // ignore
                                    }
                            }
                    }
            } catch (Exception e) {
            }
            return entries;
    }
    
}
