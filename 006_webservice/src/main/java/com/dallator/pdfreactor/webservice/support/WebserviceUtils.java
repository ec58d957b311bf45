/*
 * Groups static helpers for the web service: mapping java.util.logging levels to integer codes and
 * back, classifying an input string as URL, Base64 or inline content and wrapping it as a SAX
 * InputSource, locating code and license files, and reading or writing ConversionMetadata with
 * JAXB. Most helpers catch their own exceptions and return null instead of throwing;
 * deleteRecursively and createInputSource declare checked exceptions instead. The InputType that
 * detectInputType returns is the kind createInputSource takes to choose how to wrap the string.
 */
package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.exceptions.ErrorId;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceVersion;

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
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.InputSource;

@SuppressWarnings("unused")
public class WebserviceUtils {

    public static final WebserviceVersion VERSION = new WebserviceVersion();

    public static final Charset UTF8 = Charset.forName("UTF-8");


    /**
     *  The possible ways to wrap an input.
     */
    public static enum InputType {
        URL,
        CONTENT,
        BASE64
    }

    /**
     * Only null and the zero-length string count; a string of spaces is not empty here.
     */
    public static boolean isNullOrEmpty(String s) {
        return s==null || s.length()==0;
    }


    /** Converts a level code to the corresponding log level value.
     * @param i The level code.
     * @return The corresponding log level value.
     */
    public static Level toLogLevel(int i) {
        // Codes -1 to 3 map to ALL, FINEST, INFO, WARNING and SEVERE; 4 and every other value fall
        // to OFF, so toLogLevel(7) returns Level.OFF.
        switch (i) {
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
     * Converts a log level value to the corresponding level code.
     *
     * @param lev The {@link Level} constant.
     * @return The corresponding level code.
     */
    public static int toLevelCode(Level lev) {
        // Several levels share a code: CONFIG shares 1 with INFO and FINER shares 0 with FINE,
        // while code 0 converts back to FINEST; ALL and FINEST fall to -1.
        if (lev.equals(Level.SEVERE)) {
            return 3;
        } else if (lev.equals(Level.WARNING)) {
            return 2;
        } else if (lev.equals(Level.INFO) || lev.equals(Level.CONFIG)) {
            return 1;
        } else if (lev.equals(Level.FINE) || lev.equals(Level.FINER)) {
            return 0;
        }  else if (lev.equals(Level.OFF)) {
            return 4;
        }
        else {
            return -1;
        }
    }


    /**
     * For URL the parser gets a system id and fetches the document itself; BASE64 is decoded to a
     * byte stream so the parser detects the encoding; CONTENT is read as literal characters.
     */
    public static InputSource createInputSource(String inputDocument, InputType type) throws MalformedURLException {
        switch (type) {
            case URL:
                return new InputSource(new URL(inputDocument).toExternalForm());
            case BASE64:
                return new InputSource(new ByteArrayInputStream(decodeBase64(inputDocument)));
            default:
                return new InputSource(new StringReader(inputDocument));
        }
    }


    /**
     * Checks run in order: text containing '<' or ':' is never Base64 by the alphabet test, but a
     * bare word such as "hello" passes isBase64 and is classed as BASE64.
     */
    public static InputType detectInputType(String inputDocument) {
        if (isUrl(inputDocument)) {
            return InputType.URL;
        } else if (isBase64(inputDocument)) {
            return InputType.BASE64;
        } else {
            return InputType.CONTENT;
        }
    }


    public static byte[] decodeBase64(String base64) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64);
    }

    public static byte[] encodeBase64(byte[] content) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(content);
    }

    public static boolean isUrl(String inputDocument) {
        if (inputDocument.matches("(\\w+\\:\\/\\/.*)|(file\\:\\/.*)")) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isBase64(String inputDocument) {
        // True when every character is in the Base64 alphabet or is whitespace; length and padding
        // are not checked.
        return org.apache.commons.codec.binary.Base64.isBase64(inputDocument);
    }


    /**
     * Without codeDir, licensekey.txt is sought as a classpath resource in LicenseAnchor's
     * package; otherwise it is sought inside the directory codeDir names, given as a file: URL or
     * another URI. Any failure to find or read it yields null.
     */
    public static String readLicenseKey(String codeDir) {
        URL location = null;
        File licensDeployed = null;
        try {
            if (codeDir==null) {
                location = findResource(Class.forName("com.dallator.pdfreactor.license.LicenseAnchor"),"licensekey.txt");
            } else if (codeDir.startsWith("file:/")) {
                // The file: form goes through URL.toURI so the path is decoded, e.g.
                // "file:/opt/app" gives /opt/app followed by the separator and licensekey.txt.
                licensDeployed = new File(new URL(codeDir).toURI().getPath()+File.separator+"licensekey.txt");
            } else {
                licensDeployed = new File(new URI(codeDir).getPath()+File.separator+"licensekey.txt");
            }
            // Only the codeDir branches set licensDeployed, and its URL is used only if the file
            // exists and is not a directory.
            if (licensDeployed!=null && licensDeployed.exists() && !licensDeployed.isDirectory()) {
                location = licensDeployed.toURI().toURL();
            }
        } catch (Exception e) {
            // ignore if cannot be found.
        }
        if (location!=null) {
            try {
                URLConnection connection = location.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are appended without separators, so a key split over several lines
                    // comes back as one string; the reader uses the platform default charset.
                    builder.append(line);
                }
                reader.close();
                String content = builder.toString();
                return content;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static URI joinUri(String base, String append) {
        URI uri;
        try {
            uri = new URI(base+"/"+append);
        } catch (Exception e) {
            uri = null;
        }
        return uri;
    }


    /**
     * Returns null rather than an empty string for a null or empty collection; null entries are
     * skipped and the last delimiter is cut off afterwards, so [a, b] with ", " gives "a, b".
     */
    public static String join(Collection<?> s,String delimiter) {
        if (s==null || s.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Object entry : s) {
            if (entry!=null) {
                builder.append(entry.toString());
                builder.append(delimiter);
            }
        }
        builder.delete(builder.length()-delimiter.length(), builder.length());
        return builder.toString();
    }


    public static URL getCodeLocation() {
        return getCodeLocation(WebserviceUtils.class);
    }

    /**
     * Asks WebserviceUtils' own class loader, not clazz's, for the .class resource and strips the
     * class path off the resulting URL; protocols other than jar and file, and any error, give
     * null.
     */
    public static URL getCodeLocation(Class<?> clazz) {
        try {
            String resource = clazz.getName().replace('.','/')+".class";
            URL location = WebserviceUtils.class.getClassLoader().getResource(resource);
            if (location==null) {
                return null;
            }

            String proto = location.getProtocol();
            if (proto==null) {
                return null;
            }

            if (proto.equalsIgnoreCase("jar")) {
                String path = location.getPath();
                // A jar URL's path looks like file:/x/app.jar!/com/A.class, so cutting at "!/"
                // plus the resource leaves file:/x/app.jar.
                int end = path.lastIndexOf("!/"+resource);
                if (end!=-1) {
                    return new URL(path.substring(0,end));
                }
                return null;
            } else if (proto.equalsIgnoreCase("file")) {
                String uri = location.toString();
                int end = uri.lastIndexOf(resource);
                if (end==-1) {
                    return null;
                }
                // The trailing slash is kept: file:/x/classes/com/A.class gives file:/x/classes/.
                return new URL(uri.substring(0,end));
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String getInstallDirectory() {
        try {
            String location = getCodeLocation(PDFreactor.class).toURI().toURL().toExternalForm();
            if (WebserviceUtils.isNullOrEmpty(location)) {
                return null;
            }
            // Cuts at the last slash: file:/opt/lib/core.jar gives file:/opt/lib, and
            // file:/x/classes/ gives file:/x/classes; a null code location throws above and is
            // caught, returning null.
            return location.substring(0,location.lastIndexOf("/"));
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Writes the conversion metadata to an output stream.
     *
     * @param out The output stream to write to.
     * @param metadata The conversion metadata to write.
     */
    public static void writeMetadata(OutputStream out, ConversionMetadata metadata) {
        // Errors are caught and ignored, so callers cannot tell whether anything was written; each
        // call builds a new JAXBContext, and the writer uses the platform default charset.
        try {
            OutputStreamWriter writer = new OutputStreamWriter(out);
            JAXBContext ctx = JAXBContext.newInstance(ConversionMetadata.class);
            ctx.createMarshaller().marshal(metadata, writer);
        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * Reads conversion metadata from an input stream.
     *
     * @param in The stream to read from.
     * @return The corresponding conversion metadata.
     */
    public static ConversionMetadata readMetadata(InputStream in) {
        try {
            // Any read or unmarshal error, or a root element that is not ConversionMetadata, makes
            // this return null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            JAXBContext ctx = JAXBContext.newInstance(ConversionMetadata.class);
            return (ConversionMetadata) ctx.createUnmarshaller().unmarshal(reader);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Restores a web service fault instance based on metadata.
     *
     * @param metadata The error metadata to process.
     * @return An instance of {@link WebserviceFault} from the restored metadata.
     */
    public static WebserviceFault restoreFault(ConversionMetadata metadata) {
        // Gets a class from AnnotationScanner by ErrorId and the metadata's error id, then calls
        // its public restore(ConversionMetadata) with a null receiver, which works only for a
        // static method; no class, no method or a failing call yields null.
        Class<?> clazz = AnnotationScanner.findAnnotatedClass(ErrorId.class, metadata.getErrorId());
        if (clazz!=null) {
            try {
                Method m = clazz.getMethod("restore", ConversionMetadata.class);
                return (WebserviceFault) m.invoke(null, metadata);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }



    public static void deleteRecursively(File path) throws IOException {
        // Children go first because File.delete refuses non-empty directories; the first failure
        // throws FileNotFoundException, and earlier deletions stay done.
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                deleteRecursively(child);
            }
        }
        if (!path.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + path);
        }
    }


    private static String[] readLines(InputStream in) {
        BufferedReader reader = null;
        List<String> lines = new LinkedList<String>();
        try {
            reader = new BufferedReader(new InputStreamReader(in, UTF8));
            String line;
            while ((line = reader.readLine())!=null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // ignore file reading
        } finally {
            if (reader!=null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore closing the steam
                }
            }
        }
        // Returns null rather than an empty array when no lines were read; after a read error the
        // lines read so far are kept.
        return !lines.isEmpty() ? lines.toArray(new String[0]) : null;
    }


    private static URL findResource(Class<?> context, String resource) {
        if (resource==null) {
            return null;
        }
        if (context!=null) {
            // The name becomes relative to context's package, e.g. licensekey.txt for a class in
            // a.b becomes a/b/licensekey.txt.
            resource = getPackageName(context).replace('.', '/') + "/" + resource;
        }
        URL resourceUrl;
        try {
            resourceUrl = WebserviceUtils.class.getClassLoader().getResource(resource);
            if (resourceUrl!=null) {
                return resourceUrl;
            }
        } catch (Exception e) {
            // ignore potential exceptions...
        }
        // WebserviceUtils' loader was tried first; context's loader is the second and last try.
        if (context!=null) {
            try {
                resourceUrl = context.getClassLoader().getResource(resource);
                return (resourceUrl!=null) ? resourceUrl : null;
            } catch (Exception e) {
                // ignore potential exceptions...
            }
        }
        return null;
    }


    private static String getPackageName(Class<?> clazz) {
        String fqn = clazz.getName();
        // Cuts at the last dot, so a.b.C gives a.b; nested classes are named with '$', so a.b.C$D
        // still gives a.b.
        int idx = fqn.lastIndexOf(".");
        if (idx!=-1) {
            return fqn.substring(0, idx);
        } else {
            return clazz.getPackage().getName();
        }
    }

}
