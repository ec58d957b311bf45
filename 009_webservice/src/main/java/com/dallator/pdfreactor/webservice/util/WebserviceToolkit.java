/*
 * Static helpers for the webservice: classifying and opening conversion input (markup, URL, path
 * or Base64), locating the license key, the product jar and the class path, and converting
 * configurations, metadata and results to and from JSON, XML and text. They also derive file
 * names, media types and readable error texts. Many methods catch failures and return null or
 * false instead of throwing, so callers must check the result. A static initializer collects class
 * path entries once at class load, and isJarInClassPath later compares against them. Several
 * marshalling and reading methods close the stream they are given, so that stream cannot be reused
 * after the call.
 */
package com.dallator.pdfreactor.webservice.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Configuration.ConnectionRule;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.ContentType;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.KeyValuePair;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.OutputFormat;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.OutputType;
import com.dallator.pdfreactor.webservice.support.MimeTypes;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;
import com.dallator.security.SecurityContext;
import com.dallator.util.annotations.Obfuscation;
import com.dallator.util.webservice.exceptions.ErrorId;
import com.sun.istack.SAXParseException2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.InputSource;

@Obfuscation(exclude=true)
public class WebserviceToolkit {

  public static final WebserviceVersion VERSION = new WebserviceVersion();
  /**
   * Shared charset for text output in marshal, decoding in read, and URL decoding of class path
   * entries.
   */
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  //Enum definitions
  public static enum ConversionSource {
    URL, CONTENT, BASE64, PATH;
  };

  /**
   * Client libraries. Only DOTNET has a user agent (DotNet) that differs from its description
   * (.Net); every other constant uses its description for both.
   */
  public static enum Client {
    CLI("CLI"),
    JAVA("Java"),
    DOTNET(".Net", "DotNet"),
    JAVASCRIPT("JavaScript"),
    PYTHON("Python"),
    RUBY("Ruby"),
    PHP("PHP"),
    NODEJS("Node.js"),
    PERL("Perl");
    private final String desc;
    private final String userAgent;

    Client(String desc) {
      this(desc, desc);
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

  /**
   * Uses toString, so any object whose string form has length zero counts as empty, not only null
   * and "".
   */
  public static boolean isEmpty(Object object) {
    return object == null || object.toString().length() == 0;
  }

  /**
   * URL input is handed over as a system id, so the parser fetches it. BASE64 is decoded to bytes
   * first. CONTENT and PATH both fall to the default, where the string itself is read as document
   * text.
   */
  public static InputSource createInputSource(String string, ConversionSource source) throws MalformedURLException {
    switch (source) {
      case URL:
        return (new InputSource(SecurityContext.trusted().newURL(string).toExternalForm()));
      case BASE64:
        return (new InputSource(new ByteArrayInputStream(decodeBase64(string))));
      default:
        return (new InputSource(new StringReader(string)));
    }
  }

  /**
   * The order of checks decides ambiguous strings, and the string must be non-null because
   * isContent trims it. Markup wins first, then anything newURL accepts. Then come relative paths,
   * but only if they are not also valid Base64. For example, "docs/a.html" contains '.', which is
   * outside the Base64 alphabet, so it is PATH. "abcd" parses as a URI but is also Base64, so it
   * is BASE64.
   */
  public static ConversionSource getConversionSource(String string) {
    if (isContent(string)) {
      return ConversionSource.CONTENT;
    }
    if (isUrl(string)) {
      return ConversionSource.URL;
    }
    if (isRelativeUrlOrPath(string) && !isBase64(string)) {
      return ConversionSource.PATH;
    }
    if (isBase64(string)) {
      return ConversionSource.BASE64;
    }
    return ConversionSource.CONTENT;
  }

  public static byte[] decodeBase64(String string) {
    return Base64.decodeBase64(string);
  }

  public static byte[] encodeBase64(byte[] binaryData) {
    return Base64.encodeBase64(binaryData);
  }

  /**
   * True exactly when newURL returns without throwing. Any exception, including one for null,
   * yields false.
   */
  public static boolean isUrl(String object) {
    try {
      SecurityContext.trusted().newURL(object);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Markup is rejected first because some snippets could otherwise parse as URIs. If java.net.URI
   * rejects the string, the regex still accepts Windows drive paths such as C:\docs\a.html, whose
   * backslashes URI does not allow.
   */
  public static boolean isRelativeUrlOrPath(String object) {
    if (object.toString().startsWith("<")) {
      return false;
    }
    try {
      new URI(object.toString());
      return true;
    } catch (Exception e) {
    }
    return object.toString().matches("[a-zA-Z]\\:\\\\.*");
  }

  /**
   * Delegates to Commons Codec, which accepts strings made only of Base64 alphabet characters and
   * whitespace. This is why plain words count as Base64 too.
   */
  public static boolean isBase64(String string) {
    return Base64.isBase64(string);
  }

  public static boolean isContent(String string) {
    return string.trim().startsWith("<");
  }

  /**
   * Returns the key text or null. With no directory, licensekey.txt is looked up in the package of
   * LicenseAnchor. Otherwise the argument may be a file URI or a plain path, naming either a
   * directory or the key file itself. Every exception, including a missing anchor class, is
   * swallowed and leaves url null.
   */
  public static String fetchLicenseString(String directory) {
    URL url = null;
    File dir = null;
    try {
      if (directory == null) {
        //no location given -> lookup root
        url = getResource(Class.forName("com.dallator.pdfreactor.license.LicenseAnchor"), "licensekey.txt");
      } else {
        //location specified by parameter
        try {
          // A file: URI such as file:/opt/keys is reduced to its path. A string URI cannot parse
          // falls back to a plain File path.
          dir = new File((new URI(directory)).getPath());
        } catch (URISyntaxException e) {
          dir = new File(directory);
        }
        if (dir != null && dir.isDirectory()) {
          //lookup for file
          File[] files = dir.listFiles(new FilenameFilter() {
            // find() is used, so a name only has to contain a match of the pattern, not match it
            // whole.
            Pattern pattern = Pattern.compile(Toolkit.LICENSEKEY_PATTERN);
            public boolean accept(File dir, String name) {
              Matcher matcher = pattern.matcher(name);
              return matcher.find();
            }
          });

          // Takes the first regular file in listing order, which depends on the file system. If
          // none matches, dir stays a directory and url stays null.
          for (File file : files) {
            if (file.isFile()) {
              dir = file;
              break;
            }
          }
        }
        if (dir != null && dir.isFile()) {
          //file specified by parameter
          url = dir.toURI().toURL();
        }
      }
    } catch (Exception e) {
    }
    return fetchLicenseStringFromUrl(url);
  }

  /**
   * Lines are joined without separators, so a key split over several lines comes back as one
   * string. Any read or connection failure gives null.
   */
  public static String fetchLicenseStringFromUrl(URL url) {
    if (url != null) {
      try {
        URLConnection urlConn = url.openConnection();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {
          StringBuilder sb = new StringBuilder();
          String line = null;
          while ((line = r.readLine()) != null) {
            sb.append(line);
          }
          return sb.toString();
        }
      } catch (Exception e) {
      }
    }
    return null;
  }

  /**
   * Concatenates base, "/" and key literally. A result that is not valid URI syntax, for example
   * one containing a space, gives null instead of an exception.
   */
  public static URI createUri(String base, String key) {
    try {
      return new URI(base + "/" + key);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Null items are skipped, and the delimiter is added after each item and then trimmed once at
   * the end. For example, [a, null, b] with "," builds "a,b," and returns "a,b". A null or empty
   * collection returns null, not "".
   */
  public static String join(Collection<?> col, String delimiter) {
    if (col == null || col.isEmpty()) {
      return null;
    }
    StringBuilder output = new StringBuilder();
    for (Object item : col) {
      if (item == null) {
        continue;
      }
      output.append(item.toString());
      output.append(delimiter);
    }
    output.delete(output.length() - delimiter.length(), output.length());
    return output.toString();
  }

  /**
   * Returns the location of the jar file containing WebserviceToolkit, or null. If a String is needed, append
   * toExternalForm().
   * @return URL of jar file or null
   */
  public static URL getJarLocation() {
    return getJarLocation(WebserviceToolkit.class);
  }

  /**
   * Returns the location of the jar file containing the given class, or null. If a String is needed, append
   * toExternalForm().
   * @param clazz the class
   * @return URL of jar file or null
   */
  public static URL getJarLocation(Class<?> clazz) {
    try {
      // Builds the resource name of the class file, e.g. com/x/Foo.class for com.x.Foo. It is
      // looked up through this class's loader, not the loader of clazz.
      String classfilePath = clazz.getName().replace('.', '/') + ".class";
      URL classFileUrl = WebserviceToolkit.class.getClassLoader().getResource(classfilePath);
      if (classFileUrl != null) {
        String classFileProtocol = classFileUrl.getProtocol();
        if (classFileProtocol != null) {
          // A jar URL path looks like file:/opt/lib/x.jar!/com/x/Foo.class. Cutting at "!/" plus
          // the class path leaves file:/opt/lib/x.jar.
          if (classFileProtocol.equalsIgnoreCase("jar")) {
            String classFilePath = classFileUrl.getPath();
            int index = classFilePath.lastIndexOf("!/" + classfilePath);
            return index != -1 ? SecurityContext.trusted().newURL(classFilePath.substring(0, index)) : null;
          } else if (classFileProtocol.equalsIgnoreCase("file")) {
            String classFileUrlString = classFileUrl.toString();
            int index = classFileUrlString.lastIndexOf(classfilePath);
            return index != -1 ? SecurityContext.trusted().newURL(classFileUrlString.substring(0, index)) : null;
          }
        }
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Strips the last "/" segment from the jar location. For example, file:/opt/lib/pdfreactor.jar
   * gives file:/opt/lib, while a directory root file:/opt/classes/ only loses its trailing slash.
   * A null jar location causes an exception, which is caught and returns null.
   */
  public static String getPDFreactorBaseLocation() {
    try {
      String loc = getJarLocation(PDFreactorLegacy.class).toURI().toURL().toExternalForm();
      if (isEmpty(loc)) {
        return null;
      }
      int index = loc.lastIndexOf("/");
      return loc.substring(0, index);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Closing the writer also closes outputStream. Failures are only printed when debug mode is on
   * and never reach the caller.
   */
  public static void marshalConversionMetadata(OutputStream outputStream, ConversionMetadata cm) {
    try {
      try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
        JAXBContext ctx = JAXBContext.newInstance(ConversionMetadata.class);
        Marshaller marshaller = ctx.createMarshaller();
        marshaller.marshal(cm, writer);
      }
    } catch (Exception e) {
      if (ServiceContext.getConfiguration().isDebug()) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Closes inputStream through the reader. It returns null on any parse or read error, so null is
   * also what a caller sees for malformed XML.
   */
  public static ConversionMetadata unmarshalConversionMetadata(InputStream inputStream) {
    try {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
        JAXBContext ctx = JAXBContext.newInstance(ConversionMetadata.class);
        Unmarshaller unmarshaller = ctx.createUnmarshaller();
        return (ConversionMetadata) unmarshaller.unmarshal(reader);
      }
    } catch (Exception e) {
      if (ServiceContext.getConfiguration().isDebug()) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Expects a JSON array of connection rules. The stream is closed in every case, and any error
   * yields null rather than an empty array.
   */
  public static ConnectionRule[] unmarshalSecurityRules(InputStream inputStream) {
    try {
      ObjectMapper mapper = new ObjectMapper();
      return mapper.readValue(inputStream, ConnectionRule[].class);
    } catch (Exception e) {
      if (ServiceContext.getConfiguration().isDebug()) {
        e.printStackTrace();
      }
      return null;
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Unlike the metadata variant, JAXB and IO errors propagate to the caller. The stream is still
   * closed by try-with-resources.
   */
  public static WebserviceConfiguration unmarshalConfigurationFromXml(InputStream inputStream) throws JAXBException, IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
      JAXBContext ctx = JAXBContext.newInstance(WebserviceConfiguration.class);
      Unmarshaller unmarshaller = ctx.createUnmarshaller();
      Object object = unmarshaller.unmarshal(reader);
      return (WebserviceConfiguration) object;
    }
  }

  public static WebserviceConfiguration unmarshalConfigurationFromJson(InputStream inputStream) throws JsonParseException, JsonMappingException, IOException {
    return (WebserviceConfiguration) unmarshalFromJson(inputStream, WebserviceConfiguration.class);
  }


  /**
   * Parse errors propagate, but the stream is closed first in finally. A close failure is ignored
   * so it cannot hide the parse error.
   */
  public static Object unmarshalFromJson(InputStream is, Class<?> clazz) throws JsonParseException, JsonMappingException, IOException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      return mapper.readValue(is, clazz);
    } finally {
      try {
        is.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Finds the class whose ErrorId annotation equals the metadata's error id and calls its restore
   * method reflectively. Invoking with a null target only works for a static method. No matching
   * class, no such method, or a failing call all give null.
   */
  public static WebserviceFault restoreFault(ConversionMetadata cm) {
    Class<?> clazz = AnnotatedClassScanner.findByAnnotationValue(ErrorId.class, cm.getErrorId());
    if (clazz != null) {
      try {
        final Method m = clazz.getMethod("restore", ConversionMetadata.class);
        final Object o = m.invoke(null, cm);
        return (WebserviceFault) o;
      } catch (Exception e) {
      }
    }
    return null;
  }

  /**
   * Children are deleted before their parent because a directory must be empty to be removed. The
   * first failed delete throws, leaving the remaining entries in place.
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

  /**
   * The output stream is always closed in finally, even on success, so nothing more can be written
   * after this call. TEXT writes only String objects, as UTF-8, and any other object writes
   * nothing. XML builds a JAXB context from the object's runtime class, so that class must be
   * JAXB-bindable. Content types not listed write nothing.
   */
  public static void marshal(OutputStream outputStream, Object object, ContentType ct) throws Exception {
    try {
      switch (ct) {
        case TEXT:
          if (object instanceof String) {
            outputStream.write(((String) object).getBytes(UTF_8));
          }
          break;
        case JSON:
          ObjectMapper mapper = new ObjectMapper();
          mapper.writeValue(outputStream, object);
          break;
        case XML:
          try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
            JAXBContext ctx = JAXBContext.newInstance(object.getClass());
            javax.xml.bind.Marshaller marshaller = ctx.createMarshaller();
            marshaller.marshal(object, writer);
          }
          break;
        default:
      }
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Writes into memory and returns the bytes, or null on an IO error. toByteArray after the stream
   * is closed still works because closing a ByteArrayOutputStream has no effect.
   */
  public static byte[] marshalConfigurationToJson(WebserviceConfiguration conf) {
    try {
      try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024)) {
        marshalConfigurationToJsonStream(conf, outputStream);
        return outputStream.toByteArray();
      }
    } catch (IOException e) {
      if (ServiceContext.getConfiguration().isDebug()) {
        e.printStackTrace();
      }
      return null;
    }
  }

  public static void marshalConfigurationToJsonStream(WebserviceConfiguration conf, OutputStream os) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    // NON_NULL leaves unset configuration properties out of the JSON instead of writing them as
    // null.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    try {
      mapper.writeValue(os, conf);
    } finally {
      try {
        os.close();
      } catch (IOException e) {
      }
    }
  }

  public static String getMediaTypeString(ContentType ct) {
    return MimeTypes.toMimeType(ct);
  }

  /**
   * A null format is not rejected. It passes a null output type on to MimeTypes.
   */
  public static String getMediaTypeString(OutputFormat outputFormat) {
    OutputType outputType = null;
    if (outputFormat != null) {
      outputType = outputFormat.getType();
    }
    return MimeTypes.outputMimeType(outputType);
  }

  public static String getMediaTypeString(WebserviceConfiguration conf) {
    return getMediaTypeString(conf != null ? conf.getOutputFormat() : null);
  }

  public static boolean isHostNameMatching(String actualHostName, String ruleHostName) {
    return com.dallator.util.webservice.WebserviceToolkit.isHostNameMatching(actualHostName, ruleHostName);
  }

  /**
   * Decodes as UTF-8 one character at a time. An IOException is swallowed, so the text read up to
   * that point is returned. An empty stream, or a failure before the first character, gives null
   * rather than "".
   */
  public static String read(InputStream inputStream) {
    BufferedReader reader = null;
    StringBuilder builder = new StringBuilder();
    try {
      reader = new BufferedReader(new InputStreamReader(inputStream, WebserviceToolkit.UTF_8));
      for (int i = -1; (i = reader.read()) != -1; ) {
        builder.append((char) i);
      }
    } catch (IOException e) {
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
    if (builder.length() == 0) {
      return null;
    }
    return builder.toString();
  }

  /**
   * Shortens long paths for messages. Anything over 100 characters becomes the first 50
   * characters, "..." and the last 50, so a 150-character path shows characters 0 to 49 and 100 to
   * 149. A null or empty input becomes the text unknown path.
   */
  public static String getInputDocumentPath(String string) {
    if (isEmpty(string)) {
      string = "unknown path";
    } else if (string.length() > 100) {
      string = string.substring(0, 50) + "..." + string.substring(string.length() - 50);
    }
    return string;
  }

  /**
   * Passes String, Integer, Float, Long and Boolean through unchanged. Lists become String arrays
   * and maps become HashMaps of strings, both via toString. Any other type, such as Double,
   * becomes its toString. A null list element or map value throws inside the try, so the whole
   * collection falls back to its toString. A null o is not caught and throws.
   */
  public static Object toSimpleObject(Object o) {
    try {
      if (o instanceof String) {
        return o;
      } else if (o instanceof Integer) {
        return o;
      } else if (o instanceof Float) {
        return o;
      } else if (o instanceof Long) {
        return o;
      } else if (o instanceof Boolean) {
        return o;
      } else if (o instanceof List) {
        List<String> list = new LinkedList<>();
        for (Object item : (List<?>) o) {
          list.add(item.toString());
        }
        return list.toArray(new String[0]);
      } else if (o instanceof Map) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
          map.put(e.getKey().toString(), e.getValue().toString());
        }
        return map;
      }
    } catch (Exception e) {
    }
    return o.toString();
  }

  /**
   * Filled once at class load and read by isJarInClassPath. It holds the decoded loader URLs of
   * the webservice and PDFreactor classes plus the java.class.path entries, with duplicates
   * removed by the set and in no fixed order.
   */
  private static final String[] CLASS_PATH;
  static {
    Set<String> cplist = new HashSet<>();
    cplist.addAll(getClassPathEntries(AbstractWebservice.class));
    cplist.addAll(getClassPathEntries(PDFreactor.class));
    String cp = System.getProperty("java.class.path");
    if (cp != null) {
      String[] classPath = cp.split(File.pathSeparator);
      for (String entry : classPath) {
        cplist.add(entry);
      }
    }
    CLASS_PATH = cplist != null ? cplist.toArray(new String[cplist.size()]) : null;
  }

  /**
   * Expects a jar URL whose path contains "!", e.g. jar:file:/opt/lib/x.jar!/a. Its path
   * file:/opt/lib/x.jar!/a is cut at "!" and turned into the absolute file path /opt/lib/x.jar.
   * That path must equal a class path entry exactly as stored, so entries are compared by string,
   * not by file identity.
   */
  public static boolean isJarInClassPath(URL url) {
    try {
      File file = new File(SecurityContext.trusted().newURL(url.getPath().substring(0, url.getPath().indexOf("!"))).toURI());
      String filePath = file.getAbsolutePath();
      if (CLASS_PATH != null) {
        for (String entry : CLASS_PATH) {
          if (entry != null && entry.equals(filePath)) {
            return true;
          }
        }
      }
    } catch (URISyntaxException e) {
    } catch (MalformedURLException e) {
    }
    return false;
  }

  /**
   * Loopback, site-local private ranges, the wildcard address, link-local and multicast all count
   * as local. A host name that cannot be resolved counts as not local.
   */
  public static boolean isLocal(URL url) {
    boolean isLocal = false;
    try {
      InetAddress inetAddress = InetAddress.getByName(url.getHost());
      if (inetAddress.isLoopbackAddress() || inetAddress.isSiteLocalAddress() || inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isMulticastAddress()) {
        isLocal = true;
      }
    } catch (UnknownHostException e) {
    }
    return isLocal;
  }

  /**
   * Example: url file:/a/b/c/doc.html with base file:/a/b/x/. The trailing slash is dropped to
   * give file:/a/b/x, which is not a prefix. One segment is removed to give file:/a/b, so
   * pathLevels is 1, and the result is ../c/doc.html. If the common prefix shrinks to file: or
   * less, the plain URL path is returned. A base that runs out of '/' throws inside the try and
   * yields null.
   */
  public static String absoluteToRelativeUrl(URL url, URL baseUrl) {
    try {
      String documentLocation = url.toExternalForm();
      String baseLocation = baseUrl.toExternalForm();

      if (baseLocation.endsWith("/")) {
        baseLocation = baseLocation.substring(0, baseLocation.length() - 1);
      }
      int pathLevels = 0;

      while (!documentLocation.startsWith(baseLocation)) {
        baseLocation = baseLocation.substring(0, baseLocation.lastIndexOf('/'));
        ++pathLevels;
      }

      // The length test keeps a bare scheme from being used as a base, where everything would need
      // climbing to the root.
      if (baseLocation != null && baseLocation.length() > "file:".length()) {
        String relativeLocation = "";
        if (pathLevels > 0) {
          for (int i = 0; i < pathLevels; ++i) {
            relativeLocation += "../";
          }
        }
        relativeLocation += documentLocation.replace(baseLocation + "/", "");
        return relativeLocation;
      } else {
        return url.getPath();
      }

    } catch (Exception e) {

    }
    return null;
  }

  /**
   * For Jackson errors, the message is cut at the " at [Source:" location suffix. Words naming
   * WebserviceData lose that fully qualified prefix and a leading '$', and WebserviceConfiguration
   * is renamed Configuration. So com...WebserviceData$WebserviceConfiguration shows as
   * Configuration. Messages of all other throwables are returned unchanged.
   */
  public static String getCleanUnmarshallingMessage(Throwable t) {
    if (t instanceof JsonProcessingException || t.getClass().getName().startsWith("com.fasterxml")) {
      String message = t.getMessage();
      StringBuilder builder = new StringBuilder();
      String[] parts = message.split(" ");
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];
        if (part.equals("at") && i < parts.length - 1 && parts[i + 1].equalsIgnoreCase("[Source:")) {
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
        builder.append(part).append(" ");
      }
      // If the very first word is "at" followed by "[Source:", nothing is collected, so the full
      // original message is used instead.
      if (builder.length() == 0) {
        builder.append(message);
      }
      return builder.toString().trim();
    }
    if (t instanceof XMLStreamException || t instanceof SAXParseException2) {
      return t.getMessage();
    }
    return t.getMessage();
  }

  /**
   * Copies each key and value into the webservice's own pair type, keeping order and length. A
   * null array gives null.
   */
  public static KeyValuePair[] transformKeyValuePairs(Configuration.KeyValuePair[] properties) {
    if (properties == null) {
      return null;
    }
    KeyValuePair[] theps = new KeyValuePair[properties.length];
    for (int i = 0; i < theps.length; i++) {
      KeyValuePair tekvpn = new KeyValuePair();
      tekvpn.setKey(properties[i].getKey());
      tekvpn.setValue(properties[i].getValue());
      theps[i] = tekvpn;
    }
    return theps;
  }

  /**
   * The trailing slash is needed so relative URLs resolved against this base land inside the
   * directory, not beside it. For example, file:/opt/docs becomes file:/opt/docs/. A malformed URL
   * gives null.
   */
  public static URL toBaseUrl(File file) {
    try {
      String base = file.toURI().toURL().toExternalForm();
      if (!base.endsWith("/")) {
        base += "/";
      }
      return Toolkit.getCleanUrl(SecurityContext.trusted().newURL(base));
    } catch (MalformedURLException e) {
    }
    return null;
  }

  public static String getStackTrace(Throwable e) {
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    return sw.toString();
  }

  /**
   * When both are non-null, the copying is delegated to PropertyCopier, which receives the
   * negation of override. The source object is returned in every case, never the target, even when
   * nothing was copied.
   */
  public static Object overrideConfig(WebserviceConfiguration source, WebserviceConfiguration target, boolean override) {
    if (source != null && target != null) {
      PropertyCopier propertyCopier = new PropertyCopier(!override, WebserviceConfiguration.class.getPackage().getName());
      propertyCopier.copyWebserviceConfiguration(source, target);
    }
    return source;
  }

  /**
   * Takes the conversion name, or the task id if there is none, and makes it unique within
   * documentNames. For example, with "report" already mapped to 0, the next "report" increments
   * that counter to 1 and tries "report 1". If "report 1" is free it is registered with its own
   * counter at 0. Multi-image tasks then get " page #" added after registration, giving e.g.
   * "report page #.png".
   */
  public static String getDocumentFileName(ConversionTask task, Map<String, AtomicInteger> documentNames) {
    String baseName = null;
    if (task.getMetadata().getConversionName() != null) {
      baseName = task.getMetadata().getConversionName();
    } else {
      baseName = task.getId().toString();
    }
    if (documentNames != null) {
      while (documentNames.containsKey(baseName)) {
        int appendix = documentNames.get(baseName).incrementAndGet();
        baseName = baseName + " " + appendix;
      }
      documentNames.put(baseName, new AtomicInteger(0));
    }
    String extension = contentTypeToFileExtension(task.getMetadata().getContentType());
    if (task.isMultiImage2()) {
      baseName = appendPageNumberToDocumentFileName(baseName, 0);
    }
    return baseName + "." + extension;
  }

  /**
   * Zero or negative page numbers produce a literal "#" placeholder, e.g. "report page #", instead
   * of a number.
   */
  public static String appendPageNumberToDocumentFileName(String baseName, int appendix) {
    return baseName + " page " + (appendix > 0 ? appendix : "#");
  }

  /**
   * Three generic types get fixed extensions. Any other type uses its subtype, so image/png gives
   * png and application/pdf gives pdf. A string without "/" is returned whole because indexOf
   * gives -1 and the substring starts at 0. The argument must be non-null, since a switch on a
   * null string throws.
   */
  public static String contentTypeToFileExtension(String contentType) {
    switch (contentType) {
      case "application/octet-stream":
        return "bin";
      case "text/plain":
        return "txt";
      case "*/*":
        return "dat";
      default:
        return contentType.substring(contentType.indexOf("/") + 1);
    }
  }

  /**
   * The caller owns the returned stream and must close it. A missing resource is reported as
   * FileNotFoundException rather than null.
   */
  public static InputStream getSchemaJson() throws IOException {
    URL resource = SecurityContext.trusted().getResource(WebserviceData.class, "schema.json");
    if (resource != null) {
      return resource.openStream();
    } else {
      throw new FileNotFoundException("schema.json");
    }
  }

  /**
   * The name is made relative to the package of clazz, e.g.
   * com/dallator/pdfreactor/license/licensekey.txt. This class's loader is tried first, then the
   * loader of clazz. Lookup exceptions are ignored so the next loader still gets a chance, and a
   * null name gives null.
   */
  private static URL getResource(Class<?> clazz, String name) {
    if (name != null) {
      if (clazz != null) {
        name = getPackageName(clazz).replace('.', '/') + "/" + name;
      }

      try {
        URL resource = WebserviceToolkit.class.getClassLoader().getResource(name);
        if (resource != null) {
          return resource;
        }
      } catch (Exception e) {
      }

      if (clazz != null) {
        try {
          URL resource = clazz.getClassLoader().getResource(name);
          if (resource != null) {
            return resource;
          }
        } catch (Exception e) {
        }
      }
    }
    return null;
  }

  /**
   * Everything before the last dot of the class name, without needing a Package object. Only a
   * class with no dot in its name falls back to getPackage.
   */
  private static String getPackageName(Class<?> clazz) {
    String className = clazz.getName();
    int i = className.lastIndexOf(".");
    if (i != -1) {
      className = className.substring(0, i);
    } else {
      Package pkg = clazz.getPackage();
      className = pkg.getName();
    }
    return className;
  }

  /**
   * Only URLClassLoaders expose their entries, and for any other loader the list is empty. URL
   * file parts are decoded, so %20 becomes a space and matches plain file paths.
   */
  private static List<String> getClassPathEntries(Class<?> clazz) {
    List<String> jarPaths = new LinkedList<>();
    try {
      ClassLoader classLoader = clazz.getClassLoader();
      if (classLoader instanceof URLClassLoader) {
        URL[] urls = ((URLClassLoader) classLoader).getURLs();
        for (URL u : urls) {
          try {
            jarPaths.add(URLDecoder.decode(u.getFile(), UTF_8.name()));
          } catch (UnsupportedEncodingException e) {
          }
        }
      }
    } catch (Exception e) {
    }
    return jarPaths;
  }

  /**
   * Turns a camel-case simple name into words, dropping a trailing Exception. For example,
   * FileNotFoundException (21 characters) gives end 11, which is the index of the final 'd' of
   * FileNotFound. The loop emits " F", "ile", " n", "ot", " f", "oun", the last character 'd' is
   * appended, and the leading space is cut to give "File not found".
   */
  public static String getExceptionName(Exception exception) {
    String exceptionName = exception.getClass().getName();
    int end = 0;
    exceptionName = exception.getClass().getSimpleName();
    if (exceptionName.endsWith("Exception") && exceptionName.length() > "Exception".length()) {
      end = exceptionName.length() - "Excpetion".length() - 1;
    } else {
      end = exceptionName.length() - 1;
    }
    StringBuilder originalName = new StringBuilder(end * 2);
    char c = exceptionName.charAt(0);
    boolean characterLast = false;
    boolean characterCurrent = Character.isUpperCase(c);
    boolean characterNext = false;
    boolean characterTmp = false;
    char tmp = 0;
    for (int i = 0; i < end; i++) {
      tmp = exceptionName.charAt(i + 1);
      characterTmp = Character.isUpperCase(tmp);
      characterNext = characterTmp;
      // An uppercase letter followed by lowercase starts a new lowercase word. Inside a run of
      // capitals, such as an acronym, only the first capital gets a space and the letters keep
      // their case.
      if (characterCurrent) {
        if (characterNext != false) {
          if (characterLast == false) {
            originalName.append(' ');
          }
        } else {
          originalName.append(' ');
          c = Character.toLowerCase(c);
        }
      }
      // The first character is always written uppercase, whatever its word handling lowered it to.
      if (i == 0) {
        originalName.append(Character.toUpperCase(c));
      } else {
        originalName.append(c);
      }
      characterLast = characterCurrent;
      characterCurrent = characterNext;
      c = tmp;
    }
    originalName.append(exceptionName.charAt(end));
    return originalName.substring(originalName.charAt(0) == ' ' ? 1 : 0);
  }
}
