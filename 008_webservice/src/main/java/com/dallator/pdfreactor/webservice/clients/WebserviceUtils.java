package com.dallator.pdfreactor.webservice.clients;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;
import com.dallator.pdfreactor.webservice.support.MimeTypes;
import com.dallator.pdfreactor.webservice.util.AnnotatedClassScanner;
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
import java.io.StringReader;
import java.lang.reflect.Method;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.InputSource;

/**
 * Class with various convenience methods used by webservice clients. Mostly for data conversion.
 *
 */
public class WebserviceUtils {

  /**
   * The current webservice version.
   */
  public static final WebserviceVersion VERSION = new WebserviceVersion();

  /**
   * The UTF-8 character set.
   */
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  /**
   * Types for conversion input.
   */
  public enum ReferenceKind {

    URL, CONTENT, BASE64, PATH

  }

  /**
   * Types for available PDFreactor implementations.
   */
  public enum ClientKind {
    CLI("CLI"),
    JAVA("Java"),
    /**
     * Only this constant has an identifier that differs from its display name. All the others use
     * one string for both.
     */
    DOTNET(".Net", "DotNet"),
    JAVASCRIPT("JavaScript"),
    PYTHON("Python"),
    RUBY("Ruby"),
    PHP("PHP"),
    NODEJS("Node.js"),
    PERL("Perl");

    private final String displayName;
    private final String identifier;

    private ClientKind(String displayName) {
      this(displayName, displayName);
    }

    private ClientKind(String displayName, String identifier) {
      this.displayName = displayName;
      this.identifier = identifier;
    }

    public String getDisplayName() {
      return this.displayName;
    }

    public String getIdentifier() {
      return this.identifier;
    }
  }

  /**
   * The class path is split once at class load. It is null when java.class.path is unset, and then
   * isOnClassPath always returns false.
   */
  private static String[] classPathEntries;

  static {
    String classPath = System.getProperty("java.class.path");
    if (classPath != null) {
      // java.class.path uses os file separator
      classPathEntries = classPath.split(File.pathSeparator);
    } else {
      classPathEntries = null;
    }
  }

  /**
   * Checks an object if it is null or its String representation has no length.
   * 
   * @param value the object value
   * @return true, if object is null or its String representation has zero length
   */
  public static boolean isNullOrEmpty(Object value) {
    // Any object whose toString is empty counts, not only empty strings.
    return value == null || value.toString().length() == 0;
  }

  /**
   * Converts a number level code into an @{link java.util.logging.Level}.
   * 
   * @param code the level code
   * @return the log level
   */
  public static Level levelFromCode(int code) {
    // Codes 3 down to -1 map from SEVERE to ALL. Every other code gives OFF, including 4, which
    // levelToCode returns for OFF.
    switch (code) {
    case 3:
      return Level.SEVERE;
    case 2:
      return Level.WARNING;
    case 1:
      return Level.INFO;
    case 0:
      return Level.FINEST;
    case -1:
      return Level.ALL;
    default:
      return Level.OFF;
    }
  }

  /**
   * Converts the PDFreactor API log level into a Java log level.
   * 
   * @param level the PDFreactor log level
   * @return the Java log level
   */
  public static Level toJavaLevel(Configuration.LogLevel level) {
    if (level != null) {
      switch (level) {
      // PERFORMANCE maps to ALL, the most verbose level. A null level falls through to OFF.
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
      }
    }
    return Level.OFF;
  }

  /**
   * Converts a Java level into a numeric level code.
   * 
   * @param level the Java log level
   * @return the numeric code
   */
  public static int levelToCode(Level level) {
    // This is not an exact inverse of levelFromCode. FINE and FINER give 0, which maps back to
    // FINEST, and CONFIG gives 1, which maps back to INFO. FINEST, ALL and custom levels give -1.
    // A null level throws NullPointerException.
    if (level.equals(Level.SEVERE)) {
      return 3;
    }
    if (level.equals(Level.WARNING)) {
      return 2;
    }

    if (level.equals(Level.INFO) || level.equals(Level.CONFIG)) {
      return 1;
    }

    if (level.equals(Level.FINE) || level.equals(Level.FINER)) {
      return 0;
    }

    if (level.equals(Level.OFF)) {
      return 4;
    }

    return -1;
  }

  /**
   * Converts a webservice document reference into an @{link org.xml.sax.InputSource}. The webservice reference can either be a
   * URL or it contains the document content, encoded in Base64 format or raw.
   * 
   * @param content the webservice document reference
   * @param referenceKind the reference kind, either URL, BASE64 or CONTENT
   * @return the InputSource
   * @throws MalformedURLException if the content is marked as a URL but cannot be parsed into a URL, i.e. has not a URL format
   */
  public static InputSource toInputSource(String content, ReferenceKind referenceKind) throws MalformedURLException {
    // A null kind throws NullPointerException. PATH falls into the default branch with CONTENT, so
    // its text is parsed as document content here.
    switch (referenceKind) {
    case URL:
      return new InputSource(new URL(content).toExternalForm());
    case BASE64:
      return new InputSource(new ByteArrayInputStream(decodeBase64(content)));
    default:
      return new InputSource(new StringReader(content));
    }
  }

  /**
   * Detects what kind of document reference is contained in the content. Content with a leading tag is CONTENT; otherwise
   * it is a URL if it parses as one, a PATH if it parses as a URI and is not Base64, BASE64 if it only has Base64 chars, and
   * CONTENT in all other cases.
   * 
   * @param content the possible content
   * @return the document reference kind
   */
  public static ReferenceKind detectInputType(String content) {
    // The order of checks decides ambiguous input. A leading '<' wins, then anything new URL
    // accepts. A URI-parsable string counts as PATH only if it has a non-Base64 char. For example,
    // "report.html" is PATH because of the '.', while "abcd" is BASE64. A null string throws
    // NullPointerException.
    if (isXmlContent(content)) {
      return ReferenceKind.CONTENT;
    }
    if (isUrl(content)) {
      return ReferenceKind.URL;
    }
    if (isUri(content) && !isBase64(content)) {
      return ReferenceKind.PATH;
    }
    if (isBase64(content)) {
      return ReferenceKind.BASE64;
    }
    return ReferenceKind.CONTENT;
  }

  /**
   * Creates a Java logger and sets the log level provided.
   * 
   * @param level the Java log level
   * @return the logger
   */
  public static Logger createLogger(Level level) {
    // The logger has no parent handlers, so records reach only handlers the caller adds.
    Logger logger = Logger.getAnonymousLogger();
    logger.setLevel(level);
    // supress log output on console
    logger.setUseParentHandlers(false);
    return logger;
  }

  /**
   * Decodes Base64 content into a byte array.
   * 
   * @param base64 the Base64 content
   * @return the decoded binary content
   */
  public static byte[] decodeBase64(String base64) {
    return Base64.decodeBase64(base64);
  }

  /**
   * Encodes binary content into a Base64 array.
   * 
   * @param binary the binary content
   * @return the encoded Base64 content
   */
  public static byte[] encodeBase64(byte[] binary) {
    return Base64.encodeBase64(binary);
  }

  /**
   * Convenience check that uses the Java URL class to verify a String is a URL. Exceptions will be ignored and cause a false
   * value.
   * 
   * @param string the URL String to check
   * @return true, if the String could be parsed into an URL
   */
  public static boolean isUrl(String string) {
    try {
      // Parsing needs a scheme with an installed protocol handler. "page.html" or null gives
      // false.
      new URL(string);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Convenience check that uses the Java URI class to verify the String contains a valid URI. Exceptions will be ignored and
   * cause a false value.
   * 
   * @param string the URI String to check
   * @return false if string starts with a XML tag, true, if the string could be parsed into a URI
   */
  public static boolean isUri(String string) {
    // A null string throws NullPointerException here rather than returning false.
    if (string.toString().startsWith("<")) {
      return false;
    }
    try {
      new URI(string.toString());
      return true;
    } catch (Exception e) {
      // When URI parsing fails, Windows drive paths such as "C:\docs\a.html" still count, because
      // backslashes make them invalid URIs.
      return string.toString().matches("[a-zA-Z]\\:\\\\.*");
    }
  }

  /**
   * Convenience delegator for the Base64 detection using Apache Commons Codec Base64.
   * 
   * @param string the possible Base64 content
   * @return true, if <code>string</code> only contains chars that conform the Base64 definition.
   */
  public static boolean isBase64(String string) {
    return Base64.isBase64(string);
  }

  /**
   * Returns true if string has a leading &lt; XML tag.
   * 
   * @param string the possible XML content
   * @return true, if the string starts with &lt;
   */
  public static boolean isXmlContent(String string) {
    // Leading whitespace is ignored. A null string throws NullPointerException.
    return string.trim().startsWith("<");
  }

  /**
   * Reads the license key contained in a licensekey.txt file within the resources location provided.
   * 
   * @param resourceLocation the resources location
   * @return the license key if present, null if any exception occurs or no licensekey.txt file is present.
   */
  public static String readLicenseKey(String resourceLocation) {
    URL licenseKeyFileName = null;
    File licenseKeyFile = null;

    try {
      if (resourceLocation == null) {
        // use the license key used for the motor, if present
        Class<?> anchor = Class.forName("com.dallator.pdfreactor.license.LicenseAnchor");
        licenseKeyFileName = findResourceUrl(anchor, "licensekey.txt");
      } else {
        // "file:/" locations are decoded through URL and URI. Other strings are tried as a URI
        // path first, and as raw text when they are not a valid URI.
        if (resourceLocation.startsWith("file:" + "/")) {
          licenseKeyFile = new File(new URL(resourceLocation).toURI().getPath() + File.separator + "licensekey.txt");
        } else {
          try {
            licenseKeyFile = new File(new URI(resourceLocation).getPath() + File.separator + "licensekey.txt");
          } catch (URISyntaxException e) {
            licenseKeyFile = new File(resourceLocation + File.separator + "licensekey.txt");
          }
        }
        // Only an existing regular file is used. A missing file or a directory gives null.
        if (licenseKeyFile != null && licenseKeyFile.exists() && !licenseKeyFile.isDirectory()) {
          licenseKeyFileName = licenseKeyFile.toURI().toURL();
        }
      }
    } catch (Exception e) {
    }

    if (licenseKeyFileName == null) {
      return null;
    }

    try {
      URLConnection connection = licenseKeyFileName.openConnection();

      // This reader uses the platform default charset. Lines are appended without separators, so a
      // key spread over several lines is joined into one string.
      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

      StringBuilder licenseKey = new StringBuilder();
      String inputLine;
      while ((inputLine = in.readLine()) != null) {
        licenseKey.append(inputLine);
      }
      in.close();

      return licenseKey.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Joins a base and a path with a slash into a URI.
   * 
   * @param base the base part of the URI
   * @param path the path portion of the URI
   * @return the URI, or null if it is not valid
   */
  public static URI joinUri(String base, String path) {
    try {
      return new URI(base + "/" + path);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Joins a collection of items into a String. Items are separated with a separator chars, null items are skipped.
   * 
   * @param items the collection of items
   * @param separator the separator
   * @return the resulting String, or null if the collection is null or empty
   */
  public static String join(Collection<?> items, String separator) {
    // For example, [a, null, b] joined with "," gives "a,b". Null items are skipped, and the
    // trailing separator is removed afterwards.
    if (items != null && !items.isEmpty()) {
      StringBuilder buffer = new StringBuilder();
      for (Object item : items) {
        if (item == null) {
          continue;
        }
        buffer.append(item.toString());
        buffer.append(separator);
      }
      buffer.delete(buffer.length() - separator.length(), buffer.length());
      return buffer.toString();
    }
    return null;
  }

  /**
   * Searches for the location of the compiled WebserviceUtils class, i.e. the jar or class path root containing it.
   * 
   * @return the class location URL, or null, if not found or an exception occurs
   */
  public static URL getClassLocationUrl() {
    return getClassLocation(WebserviceUtils.class);
  }

  /**
   * Searches for the location of a given class.
   * 
   * @param clazz the class
   * @return the path or null, if it cannot be determined an exception occurs
   */
  public static URL getClassLocation(Class<?> clazz) {
    try {
      String fileClassName = clazz.getName().replace('.', '/') + ".class";
      // The class file is looked up with this class's loader, not with the loader of clazz.
      URL url = WebserviceUtils.class.getClassLoader().getResource(fileClassName);
      if (url == null) {
        return null;
      }
      String protocol = url.getProtocol();
      if (protocol == null) {
        return null;
      }
      // For a jar, the entry part is cut off. For example, path "file:/x/app.jar!/p/C.class" gives
      // "file:/x/app.jar". For a directory, the root with its trailing slash remains. Any other
      // protocol gives null.
      if (protocol.equalsIgnoreCase("jar")) {
        String path = url.getPath();
        int chop = path.lastIndexOf("!/" + fileClassName);
        if (chop != -1) {
          return new URL(path.substring(0, chop));
        }
      } else if (protocol.equalsIgnoreCase("file")) {
        String fullPath = url.toString();
        int chop = fullPath.lastIndexOf(fileClassName);
        if (chop != -1) {
          return new URL(fullPath.substring(0, chop));
        }
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Searches for the installation location, i.e. the location of the installation jar.
   * 
   * @return the path or null, if it cannot be determined an exception occurs
   */
  public static String getInstallDirectory() {
    try {
      // search using the class PDFreactor class, hopefully it hasn't been overridden or moved
      String location = getClassLocation(PDFreactor.class).toURI().toURL().toExternalForm();
      if (WebserviceUtils.isNullOrEmpty(location)) {
        return null;
      } else {
        // chop of the last path segment
        return location.substring(0, location.lastIndexOf("/"));
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Writes conversion metadata as XML document into the output stream
   * 
   * @param stream the stream
   * @param metadata the conversion metadata
   */
  public static void writeMetadata(OutputStream stream, ConversionMetadata metadata) {
    try {
      // Any failure is swallowed, so the caller cannot tell whether anything was written. The
      // writer uses the platform default charset.
      OutputStreamWriter writer = new OutputStreamWriter(stream);
      JAXBContext context = JAXBContext.newInstance(ConversionMetadata.class);
      Marshaller marshaller = context.createMarshaller();
      marshaller.marshal(metadata, writer);
    } catch (Exception e) {
    }
  }

  /**
   * Reads conversion metadata from the given input stream. Only works if an XML document is read.
   * 
   * @param stream the stream
   * @return the conversion metadata
   */
  public static ConversionMetadata readMetadata(InputStream stream) {
    try {
      // Null is returned on any failure, including input that is not XML.
      BufferedReader in = new BufferedReader(new InputStreamReader(stream));
      JAXBContext context = JAXBContext.newInstance(ConversionMetadata.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();
      ConversionMetadata metadata = (ConversionMetadata) unmarshaller.unmarshal(in);
      return metadata;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads conversion configuration from the given input stream as XML document.
   * 
   * @param stream the stream
   * @return the webservice configuration
   * @throws JAXBException if the document cannot be unmarshalled
   */
  public static WebserviceData.WebserviceConfiguration readXmlConfiguration(InputStream stream) throws JAXBException {
    // The stream is decoded with the platform default charset. Unmarshalling errors propagate to
    // the caller.
    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
    JAXBContext context = JAXBContext.newInstance(WebserviceData.WebserviceConfiguration.class);
    Unmarshaller unmarshaller = context.createUnmarshaller();
    WebserviceData.WebserviceConfiguration config = (WebserviceData.WebserviceConfiguration) unmarshaller.unmarshal(in);
    return config;
  }

  /**
   * Reads conversion configuration from the given input stream as JSON document.
   * 
   * @param stream the stream
   * @return the webservice configuration
   */
  public static WebserviceData.WebserviceConfiguration readJsonConfiguration(InputStream stream) throws JsonParseException,
      JsonMappingException, IOException {
    // A plain ObjectMapper is used here, so unknown properties fail the read, unlike in
    // ConfigurationMapper.
    return new ObjectMapper().readValue(stream, WebserviceData.WebserviceConfiguration.class);
  }

  /**
   * Restores a {@link WebserviceFault} from conversion metadata.
   * 
   * @param metadata the conversion metadata
   * @return the exception
   */
  public static WebserviceFault restoreFault(ConversionMetadata metadata) {
    WebserviceFault fault = null;
    // The fault class is chosen by the error id and must offer a public static
    // restore(ConversionMetadata). The result is null when no class is found or the call fails.
    Class<?> clazz = AnnotatedClassScanner.findByAnnotationValue(ErrorId.class, metadata.getErrorId());
    if (clazz != null) {
      try {
        Method method = clazz.getMethod("restore", ConversionMetadata.class);
        fault = (WebserviceFault) method.invoke(null, metadata);
      } catch (Exception e) {
      }
    }
    return fault;
  }

  /**
   * Recursively deletes all files starting from a file node.
   * 
   * @param file the file node to delete
   * @throws IOException if a file cannot be removed
   */
  public static void deleteRecursively(File file) throws IOException {
    // Children are deleted first, because a directory must be empty before it can be deleted. Any
    // file that cannot be removed stops the walk with FileNotFoundException.
    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        deleteRecursively(child);
      }
    }
    if (!file.delete()) {
      throw new FileNotFoundException("Failed to delete file: " + file);
    }
  }

  /**
   * Writes a resource object into content according to the ContentType provided.
   * 
   * @param outputStream the output stream
   * @param object the object to write
   * @param contentType the content type
   * @throws Exception if the object cannot be written
   */
  public static void writeContent(OutputStream outputStream, Object object, WebserviceData.ContentType contentType)
      throws Exception {
    // TEXT writes only String objects as UTF-8. Other objects produce no output. XML builds a JAXB
    // context from the object's runtime class.
    switch (contentType) {
    case TEXT:
      if (object instanceof String) {
        outputStream.write(((String) object).getBytes(UTF_8));
      }
      break;
    case JSON:
      new ObjectMapper().writeValue(outputStream, object);
      break;
    case XML:
      OutputStreamWriter out = new OutputStreamWriter(outputStream);
      JAXBContext context = JAXBContext.newInstance(object.getClass());
      Marshaller marshaller = context.createMarshaller();
      marshaller.marshal(object, out);
      break;
    }
  }

  /**
   * Maps a ContentType to a MimeType as String.
   * 
   * @param contentType the content type
   * @return the MIME type
   */
  public static String contentTypeToMime(WebserviceData.ContentType contentType) {
    return MimeTypes.toMimeType(contentType);
  }

  /**
   * Maps the type of an output format to a MimeType as String.
   * 
   * @param outputFormat the output format
   * @return the MIME type
   */
  public static String formatToMime(WebserviceData.OutputFormat outputFormat) {
    WebserviceData.OutputType type = null;
    // A null format passes a null type on to mimeFor.
    if (outputFormat != null) {
      type = outputFormat.getType();
    }
    return MimeTypes.outputMimeType(type);
  }

  /**
   * Uses a simple matching algorithm to match a host pattern with an actual host domain. Simple matching refers to the character
   * * that can be placed in any position in a separated String and represents an arbitrary character sequence.
   * 
   * @param actualHost the actual host domain
   * @param hostPattern the host pattern
   * @return true, if domain matches the pattern
   */
  public static boolean matchesHost(String actualHost, String hostPattern) {
    return com.dallator.util.webservice.WebserviceToolkit.isHostNameMatching(actualHost, hostPattern);
  }

  /**
   * Reads a String from the input stream using UTF-8 encoding. The stream will be closed after reading.
   * 
   * @param inputStream the input stream
   * @return the String that was read from the stream, can be null if the stream was empty
   */
  public static String readString(InputStream inputStream) {
    // An IOException is swallowed, and whatever was read before it is kept. Empty input returns
    // null.
    BufferedReader in = null;
    int c;
    StringBuilder result = new StringBuilder();
    try {
      in = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
      while ((c = in.read()) != -1) {
        result.append((char) c);
      }
    } catch (IOException e) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
    if (result.length() == 0) {
      return null;
    }
    return result.toString();
  }

  /**
   * <p>
   * Abbreviates a path that is too long to enable better error messages for information security.
   * </p>
   * <p>
   * Paths longer than 100 characters keep their first and last 50 characters, joined by "...".
   * </p>
   *
   * @param path a path to be abbreviates
   * @return the abbreviated path, or "unknown path" if the path is null or empty
   */
  public static String abbreviatePath(String path) {

    if (isNullOrEmpty(path))
      return "unknown path";

    // For example, a 130-char path becomes its first 50 chars, "...", and its last 50 chars, 103
    // chars in all. Exactly 100 chars are kept as they are.
    if (path.length() > 100) {

      StringBuilder b = new StringBuilder();

      b.append(path.substring(0, 50));
      b.append("...");
      b.append(path.substring(path.length() - 50));

      return b.toString();
    }

    return path;
  }

  /**
   * Converts known classes into serializable counterparts. The items of lists and the entries of maps are converted into
   * Strings.
   * 
   * @param object the object to convert
   * @return the converted object or the String representation of the object
   */
  public static Object toSerializable(Object object) {
    try {
      // Only these five types pass through unchanged. Double, Short and the like become strings.
      // Lists become String[], and maps become String-to-String maps. A null element makes the
      // whole object fall back to its toString. A null object throws NullPointerException.
      if (object instanceof String ||
          object instanceof Integer ||
          object instanceof Float ||
          object instanceof Long ||
          object instanceof Boolean) {
        return object;
      } else if (object instanceof List<?>) {
        List<String> newList = new LinkedList<String>();
        for (Object item : ((List<?>) object)) {
          newList.add(item.toString());
        }
        return newList.toArray(new String[0]);
      } else if (object instanceof Map<?, ?>) {
        Map<String, String> newMap = new HashMap<String, String>();
        for (Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
          newMap.put(entry.getKey().toString(), entry.getValue().toString());
        }
        return newMap;
      }
    } catch (Exception e) {
    }
    return object.toString();
  }

  /**
   * Checks whether the jar file of a jar URL is an entry of the Java class path.
   */
  public static boolean isOnClassPath(URL url) {
    try {
      String path = url.getPath();
      // The URL path must contain '!', as in "file:/x/a.jar!/p/C.class", otherwise substring
      // throws. Entries are compared by exact string equality with the absolute path, so a
      // relative class path entry never matches.
      String jarUrl = path.substring(0, path.indexOf("!"));
      String absolutePath = new File(new URL(jarUrl).toURI()).getAbsolutePath();
      if (classPathEntries != null) {
        for (String entry : classPathEntries) {
          if (entry != null && entry.equals(absolutePath)) {
            return true;
          }
        }
      }
    } catch (URISyntaxException | MalformedURLException e) {
      return false;
    }
    return false;
  }

  /**
   * Checks whether the host of the URL resolves to a loopback, site local, any local, link local or multicast address.
   */
  public static boolean isLocalAddress(URL url) {
    try {
      // This resolves the host name, which may need a DNS lookup. An unknown host gives false.
      InetAddress inetAddress = InetAddress.getByName(url.getHost());
      if (inetAddress.isLoopbackAddress() || inetAddress.isSiteLocalAddress() || inetAddress.isAnyLocalAddress()
          || inetAddress.isLinkLocalAddress() || inetAddress.isMulticastAddress()) {
        return true;
      }
    } catch (UnknownHostException e) {
    }
    return false;
  }

  /**
   * Relativizes a URL against the basis URL. e.g., for the URL = <code>basis/x/y/z.html</code> and the basis
   * <code>basis/x/other_file.htm</code>, this method will return <code>../y/z.html</code>.
   */
  public static String relativize(URL url, URL basis) {
    try {
      // Despite its name, baseString holds the target URL. The basis is cut back one segment at a
      // time until it is a whole-segment prefix of the target, and each cut adds one "../". For example, basis
      // "basis/x/other_file.htm" becomes "basis/x" with diff 1, and the target "basis/x/y/z.html"
      // gives "../y/z.html".
      final String baseString = url.toExternalForm();
      String additionalChars = "";
      String basisString = basis.toExternalForm();
      if (basisString.endsWith("/")) {
        basisString = basisString.substring(0, basisString.length() - 1);
      }
      int diff = 0;
      String newBasisString = basisString;
      while (!baseString.equals(newBasisString) && !baseString.startsWith(newBasisString + "/")) {
        newBasisString = newBasisString.substring(0, newBasisString.lastIndexOf('/'));
        diff++;
      }
      basisString = newBasisString;

      String completeName;
      // If only the "file:" scheme is shared, the plain path of the URL is returned. URLs with
      // different schemes run out of '/' and end up returning null.
      if (basisString == null || basisString.length() <= "file:".length()) {
        completeName = url.getPath();
      } else {
        if (diff > 0) {
          for (int i = 0; i < diff; i++) {
            additionalChars = additionalChars + "../";
          }
        }

        String smallerUrl = baseString.replace(basisString + "/", "");
        completeName = additionalChars + smallerUrl;
      }
      return completeName;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the message of the exception; for Jackson errors the source context and the WebserviceData class names are
   * removed.
   */
  public static String cleanErrorMessage(Throwable e) {
    // The message is split on spaces, so runs of whitespace collapse. Everything from "at
    // [Source:" onward is dropped. A token such as "...WebserviceData$WebserviceConfiguration"
    // becomes "Configuration".
    if (e instanceof JsonProcessingException || e.getClass().getName().startsWith("com.fasterxml")) {
      String message = e.getMessage();
      StringBuilder result = new StringBuilder();
      String[] parts = message.split(" ");
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];
        if (part.equals("at") && i < parts.length - 1 && parts[i + 1].equalsIgnoreCase("[Source:")) {
          // remove context
          break;
        }
        if (part.contains(WebserviceData.class.getName())) {
          // remove package name
          part = part.replace(WebserviceData.class.getName(), "");
          // remove nested class marker
          if (part.startsWith("$")) {
            part = part.substring(1);
          }
          // rename config to Configuration
          if (part.contains(WebserviceData.WebserviceConfiguration.class.getSimpleName())) {
            part = part.replace(WebserviceData.WebserviceConfiguration.class.getSimpleName(), "Configuration");
          }
        }
        result.append(part);
        result.append(" ");
      }
      // If the message starts with the source context, nothing was collected, so the full message
      // is kept.
      if (result.length() == 0) {
        result.append(message);
      }
      return result.toString().trim();
    } else if (e instanceof XMLStreamException || e instanceof SAXParseException2) {
      String message = e.getMessage();
      return message;
    }
    return e.getMessage();
  }

  /**
   * Converts PDFreactor key value pairs into webservice key value pairs.
   */
  public static WebserviceData.KeyValuePair[] convertPairs(final Configuration.KeyValuePair[] pairs) {
    if (pairs == null) {
      return null;
    }
    // The result has the same length and order as the input. A null array gives null.
    WebserviceData.KeyValuePair[] result = new WebserviceData.KeyValuePair[pairs.length];
    for (int i = 0; i < result.length; i++) {
      WebserviceData.KeyValuePair pair = new WebserviceData.KeyValuePair();
      pair.setKey(pairs[i].getKey());
      pair.setValue(pairs[i].getValue());
      result[i] = pair;
    }
    return result;
  }

  /**
   * Returns the cleaned URL of the file with a trailing slash, or null if it cannot be built.
   */
  public static URL toDirectoryUrl(File file) {
    try {
      // The trailing slash makes relative references resolve inside the directory. For example,
      // "file:/tmp/res" becomes "file:/tmp/res/".
      String externalForm = file.toURI().toURL().toExternalForm();
      if (!externalForm.endsWith("/")) {
        externalForm += "/";
      }
      return Toolkit.getCleanUrl(new URL(externalForm));
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Looks up a resource, relative to the package of the reference class if one is given, first with the class loader of
   * this class and then with that of the reference class.
   */
  private static URL findResourceUrl(Class<?> refClass, String resourceName) {
    // The name is resolved relative to the package of refClass. For example, class a.b.C and
    // "licensekey.txt" give "a/b/licensekey.txt". This class's loader is tried first, then the
    // loader of refClass. An exception from the second lookup gives null.
    if (resourceName != null) {
      String path = resourceName;
      if (refClass != null) {
        String packageName = getPackageName(refClass);
        path = packageName.replace('.', '/') + "/" + resourceName;
      }
      try {
        URL resourceURL = WebserviceUtils.class.getClassLoader().getResource(path);
        if (resourceURL != null) {
          return resourceURL;
        }
      } catch (Exception e) {
      }
      if (refClass != null) {
        try {
          URL resourceURL = refClass.getClassLoader().getResource(path);
          if (resourceURL != null) {
            return resourceURL;
          }
        } catch (Exception e) {
          return null;
        }
      }
    }
    return null;
  }

  private static String getPackageName(Class<?> refClass) {
    String fullName = refClass.getName();
    int idx = fullName.lastIndexOf(".");
    // A name without a dot falls back to the package object.
    if (idx != -1) {
      return fullName.substring(0, idx);
    }
    return refClass.getPackage().getName();
  }

}
