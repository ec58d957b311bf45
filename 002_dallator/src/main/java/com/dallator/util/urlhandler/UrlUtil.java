package com.dallator.util.urlhandler;

import com.dallator.apache.xerces.impl.dv.util.Base64;
import com.dallator.util.EscapeMode;
import com.dallator.util.ObjectUtils;
import com.dallator.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;

import org.xml.sax.InputSource;

/**
 * Helper class with functions for inflating Java <i>URL</i> instances.
 */
public class UrlUtil {
    /**
     * Characters kept in data: URIs: the Base64 set, the separators ':', ';' and ',', '%' of
     * escapes and the unreserved '-', '.', '_' and '~'.
     */
    private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=:;,%-._~"; /*$NON-NLS-1$*/
    private static final URLStreamHandler DEFAULT_HANDLER = new VirtualCell();

    /**
     * Converts the specified parameter into a URL using the default stream handler and the current working directory, if appropriate.
     * 
     * @throws MalformedURLException if the URL cannot be generated
     * @see UrlUtil#toUrl(String, URLStreamHandler)
     */
    public static URL toUrl(String spec) throws MalformedURLException {
        return toUrl(spec, (URLStreamHandler) null);
    }

    /**
     * Converts the specified parameter into a URL using the specified stream handler and the current working directory, if appropriate.
     * 
     * @throws MalformedURLException if the end URL cannot be generated
     * @see URL#URL(URL, String, URLStreamHandler)
     */
    public static URL toUrl(String spec, URLStreamHandler handler) throws MalformedURLException {
        // The spec is first tried as an escaped URI; when that fails for any reason, it is read as
        // a file path relative to the working directory.
        try {
            return toUrl(toUriEncoded(spec), handler);
        } catch (Exception ex) {
            return toUrl(new File(spec).toURI(), handler);
        }
    }

    /**
     * Returns <i>true</i> if the specified parameter can be converted into a valid URL using the default stream handler.
     * 
     * @see UrlUtil#isUrl(String, URLStreamHandler)
     */
    public static boolean isUrl(String spec) {
        return isUrl(spec, (URLStreamHandler) null);
    }

    /**
     * Returns <i>true</i> if the specified parameter can be converted into a valid URL using the specified stream handler.
     * 
     * @see UrlUtil#toUrl(String, URLStreamHandler)
     */
    public static boolean isUrl(String spec, URLStreamHandler handler) {
        try {
            toUrl(spec, handler);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * @see UrlUtil#openStream(String, URLStreamHandler)
     */
    public static InputStream openStream(String spec) throws IOException {
        return openStream(spec, null);
    }

    /**
     * Converts the specified <i>spec</i> parameter into a {@link URL} instance and invokes its <i>openStream()</i> method.
     * 
     * @return the input stream for the specified <i>spec</i>
     * @throws IOException if URL contruction or invocation of URL#openStream fails
     * @see UrlUtil#toUrl(String, URLStreamHandler)
     */
    public static InputStream openStream(String spec, URLStreamHandler handler) throws IOException {
        URL url = toUrl(spec, handler);
        return url != null ? url.openStream() : null;
    }

    /**
     * Convenience method for converting a pathname into an input source for SAX.<br/>
     * Same as invoking {@link UrlUtil#toInputSource(String, URLStreamHandler)} with null as second parameter.
     * 
     * @see UrlUtil#toInputSource(String, URLStreamHandler)
     */
    public static InputSource toInputSource(String spec) throws MalformedURLException {
        return toInputSource(spec, (URLStreamHandler) null);
    }

    /**
     * Convenience method for converting a pathname into an input source for SAX, using the specified stream handler.
     * 
     * @see URL#URL(URL, String, URLStreamHandler)
     * @throws MalformedURLException
     */
    public static InputSource toInputSource(String spec, URLStreamHandler handler) throws MalformedURLException {
        URL url = toUrl(spec, handler);
        return url != null ? new InputSource(url.toExternalForm()) : null;
    }

    /**
     * Exception-safe method for generating an {@link URI} from the specified name.
     * 
     * @see URI#URI(String)
     */
    public static URI toUri(String spec) {
        URI result = null;
        try {
            if (spec != null && spec.length() > 0) {
                result = new URI(spec);
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * Attempts to format an URL String.
     * 
     * @see URI#toString()
     */
    public static String normalizeUri(String spec) {
        URI uri = toUri(spec);
        return uri != null ? uri.toString() : null;
    }

    /**
     * Exception-safe method for generating an {@link URL} from the specified name.
     * 
     * @see URL#URL(String)
     */
    public static URL parseUrl(String spec) {
        URL result = null;
        try {
            if (spec != null && spec.length() > 0) {
                result = new URL(spec);
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * Attempts to format an URL String.
     * 
     * @see UrlUtil#parseUrl(String)
     * @see URL#toString()
     */
    public static String normalizeUrl(String spec) {
        URL url = parseUrl(spec);
        return url != null ? url.toString() : null;
    }

    /**
     * Validates the input field by trying to create an {@link URI} instance. If a syntax error is caught the exception is analyzed and the invalid character is escaped.
     * For <i>data:</i> URIs all characters outside the Base64 alphabet, <i>:;,</i>, <i>%</i> and <i>-._~</i> are dropped.
     * 
     * @see URI#URI(String)
     * @see EscapeMode#URL
     */
    public static URI toUriEncoded(String spec) throws URISyntaxException {
        // Every character outside the alphabet is dropped, such as spaces and line breaks.
        if (spec.toLowerCase().startsWith("data:")) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < spec.length(); i++) {
                char c = spec.charAt(i);
                if (BASE64_ALPHABET.indexOf(c) > -1) {
                    buffer.append(c);
                }
            }
            return new URI(buffer.toString());
        } else {
            int prevIndex = -1;
            // Each pass escapes the one character the parser rejected. The loop stops when the
            // error index fails to move forward or lies past the end, so it cannot run forever.
            while (true) {
                try {
                    return new URI(spec);
                } catch (URISyntaxException ex) {
                    int newIndex = ex.getIndex();
                    if (newIndex <= prevIndex || newIndex >= spec.length()) {
                        throw ex;
                    } else {
                        prevIndex = newIndex;
                        StringBuffer buffer = new StringBuffer(spec);
                        buffer.replace(newIndex, newIndex + 1, EscapeMode.URL.escape(spec.charAt(newIndex), true));
                        spec = buffer.toString();
                    }
                }
            }
        }
    }

    /**
     * Calls {@link UrlUtil#normalizeUrl(URL, URLStreamHandler)} using <i>null</i> as {@link URLStreamHandler}.<br>
     * This method follows the same rules as {@link UrlUtil#normalizeUrl(URL, URLStreamHandler)}.
     * 
     * @see UrlUtil#normalizeUrl(URL, URLStreamHandler)
     */
    public static URL normalizeUrl(URL url) {
        return normalizeUrl(url, (URLStreamHandler) null);
    }

    /**
     * Re-parses <i>url</i> with invalid characters escaped, using the specified URLStreamHandler. Returns <i>null</i> if <i>url</i> is null or cannot be converted.
     * 
     * @see UrlUtil#toUriEncoded(String)
     */
    public static URL normalizeUrl(URL url, URLStreamHandler handler) {
        if (url != null) {
            try {
                return toUrl(toUriEncoded(url.toExternalForm()), handler);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Goes through toURL() so the string form matches the URL form; returns null if any step
     * fails.
     */
    public static URI fileToUri(File file, boolean windowsFileUri) {
        URI result = null;

        try {
            result = file.toURI();
            result = new URI(result.toURL().toString());
            result = fixFileUri(result, windowsFileUri);
        } catch (Exception ignore) {
        }

        return result;
    }

    public static URI fixFileUri(URI uri, boolean windowsFileUri) {
        int slashCount = 0;
        String stringURI = ""; //$NON-NLS-1$
        try {
            if (uri == null) {
                return null;
            }

            stringURI = uri.toString();

            if (!stringURI.startsWith("file:")) { //$NON-NLS-1$
                return uri;
            }

            // Index 5 is the first character after "file:".
            int i = 5;
            for (; i < stringURI.length(); i++) {
                if (stringURI.charAt(i) == '/') {
                    slashCount++;
                } else {
                    break;
                }
            }

            if (slashCount < 2) {
                // i still indexes the original string, so the substring is taken after the old
                // slashes and the new prefix is added in front.
                stringURI = "file:///" + stringURI.substring(i); //$NON-NLS-1$
            }

            if (windowsFileUri) {
                // more than three slashes: two before a remaining path, three otherwise
                if (slashCount > 3) {
                    // i refers to the string from before the rewrite.
                    if (stringURI.length() > i) {
                        stringURI = "file://" + stringURI.substring(i); //$NON-NLS-1$
                    } else {
                        stringURI = "file:///" + stringURI.substring(i); //$NON-NLS-1$
                    }
                }
            } else if (slashCount == 2 || slashCount > 4) {
                // UNC-style paths get four slashes
                stringURI = "file:////" + stringURI.substring(i); //$NON-NLS-1$
            }
            return new URI(stringURI);
        } catch (Exception ignore) {
        }
        return uri;
    }

    /**
     * Resolves <i>spec</i> against <i>base</i> using the default handler. If <i>base</i> cannot be parsed, <i>spec</i> is resolved on its own.
     * 
     * @see #resolve(String, String, URLStreamHandler)
     */
    public static URL resolve(String base, String spec) throws MalformedURLException {
        return resolve(base, spec, null);
    }

    /**
     * A base that cannot be parsed is treated as no base, so spec must then be absolute.
     */
    public static URL resolve(String base, String spec, URLStreamHandler handler) throws MalformedURLException {
        URL baseURL = null;
        if (base != null) {
            try {
                baseURL = parseUrl(base, handler);
            } catch (Exception e) {
            }
        }
        return resolve(baseURL, spec, handler);
    }

    /**
     * Resolves a {@link URL} from the optional <i>base</i> and <i>spec</i> using the default handler.
     * 
     * @see #resolve(URL, String, URLStreamHandler)
     */
    public static URL resolve(URL base, String spec) throws MalformedURLException {
        return resolve(base, spec, null);
    }

    /**
     * Resolves a {@link URL} from the optional <i>base</i> and <i>spec</i> using the specified handler, or the default handler if none is given.
     * 
     * @see URL#URL(URL, String, URLStreamHandler)
     */
    public static final URL resolve(URL base, String spec, URLStreamHandler handler) throws MalformedURLException {
        // Without a handler, the VirtualCell default is used rather than the JDK's handler for the
        // protocol.
        return new URL(base, spec, handler != null ? handler : DEFAULT_HANDLER);
    }

    /**
     * Creates a {@link URL} instance for the specified String using the default URLHandler.
     * 
     * @throws java.net.MalformedURLException if error contstructing URL
     * @see UrlUtil#parseUrl(String, URLStreamHandler)
     */
    public static URL parseUrlStrict(String url) throws MalformedURLException {
        return parseUrl(url, (URLStreamHandler) null);
    }

    /**
     * Creates a {@link URL} instance for the specified String using the specified handler.
     * 
     * @throws MalformedURLException
     */

    public static URL parseUrl(String url, URLStreamHandler handler) throws MalformedURLException {
        return resolve((URL) null, url, handler);
    }

    /**
     * Generates the {@link URL} instance using the default handler, if any.
     * 
     * @see UrlUtil#toUrl(URI, URLStreamHandler)
     */
    public static URL toUrl(URI uri) throws MalformedURLException {
        return toUrl(uri, null);
    }

    /**
     * Generates the {@link URL} instance using the specified handler.
     * 
     * @see UrlUtil#parseUrl(String, URLStreamHandler)
     */
    public static URL toUrl(URI uri, URLStreamHandler handler) throws MalformedURLException {
        return parseUrl(uri.toString(), handler);
    }

    /**
     * Returns <i>true</i> if the specified <i>name</i> can be converted to a {@link File} pathname.
     * 
     * @see UrlUtil#toUriEncoded(String)
     */
    public static boolean isFilePath(String name) {
        File file;
        try {
            if (name == null) {
                return false;
            }
            file = new File(toUriEncoded(name));
        } catch (Throwable ignore) {
            return false;
        }
        return true;
    }

    /**
     * Generates a {@link File} instance from the specified URI string, retrying with a fixed <i>file</i> URI if the first attempt is rejected.
     */
    public static java.io.File toFile(String name) throws URISyntaxException {
        try {
            return new java.io.File(new URI(name));
        } catch (IllegalArgumentException ex) {
            return new File(fixFileUri(new URI(name), false));
        }
    }

    public static File toFile(URL url) {
        return toFile((URL) null, url.toString());
    }

    public static File toFile(URL contextUrl, String name) {
        try {
            return toFile(resolve(contextUrl, name).toString());
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Attempts to generate an <i>file</i>-type {@link URL} from the specified String.
     * 
     * @see #fileUrl(String, URLStreamHandler)
     */
    public static URL fileUrl(String name) {
        return fileUrl(name, (URLStreamHandler) null);
    }

    /**
     * Attempts to generate an <i>file</i>-type {@link URL} from the specified String using the specified handler.
     * 
     * @see #toUrl(URI, URLStreamHandler)
     * @see java.io.File#toURI()
     */
    public static URL fileUrl(String name, URLStreamHandler handler) {
        return fileUrl(new File(name), handler);
    }

    /**
     * Attempts to generate am <i>file</i>-type {@link URL} from the specified {@link File} and {@link URLStreamHandler} instances.
     * 
     * @see #toUrl(URI, URLStreamHandler)
     * @see File#toURI()
     */
    public static URL fileUrl(File file, URLStreamHandler handler) {
        try {
            return file != null ? toUrl(file.toURI(), handler) : null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Looks up the resource in order: this class's loader, then the loader of resourceClass, then
     * the OSGi bundle's getResource and getEntry. If resourceClass is given, the name is made
     * relative to its package.
     */
    public static URL findResource(Class<?> resourceClass, String resourceName) {
        if (resourceName != null) {
            if (resourceClass != null) {
                resourceName = ObjectUtils.getClassPackageName(resourceClass).replace('.', '/') + "/" + resourceName; /*$NON-NLS-1$*/
            }
            try {
                // Reflection is used here so the code runs without OSGi classes on the classpath.
                // A missing framework, or a null resourceClass, only skips this step.
                URL url = UrlUtil.class.getClassLoader().getResource(resourceName);
                if (url != null) {
                    return url;
                }
            } catch (Exception ignore) {
            }
            if (resourceClass != null) {
                try {
                    URL url = resourceClass.getClassLoader().getResource(resourceName);
                    if (url != null) {
                        return url;
                    }
                } catch (Exception ignore) {
                }
            }

            /*
             * Available only to OSGi-capable loaders.
             */
            Object bundle = null;
            try {
                bundle = invokeStatic("org.osgi.framework.FrameworkUtil", "getBundle", resourceClass);
            } catch (Exception ignore) {
            }
            if (bundle != null) {
                try {
                    URL url = (URL) invokeInstance(bundle, "getResource", resourceName);
                    if (url != null) {
                        return url;
                    }
                } catch (Exception ignore) {
                }
                try {
                    URL url = (URL) invokeInstance(bundle, "getEntry", resourceName);
                    if (url != null) {
                        return url;
                    }
                } catch (Exception ignore) {
                }
            }
        }
        return null;
    }

    private static Object invokeStatic(String className, String methodName, Object param) throws Exception {
        return invokeMethod(Class.forName(className), null, methodName, param);
    }

    private static Object invokeInstance(Object target, String methodName, Object param) throws Exception {
        return invokeMethod(target.getClass(), target, methodName, param);
    }

    private static Object invokeMethod(Class<?> type, Object target, String methodName, Object param) throws Exception {
        // The method is looked up by the runtime class of param, so param must not be null and
        // must match the declared parameter type exactly.
        return type.getMethod(methodName, param.getClass()).invoke(target, param);
    }

    public static URL findResource(String resourceClass, String resourceName) {
        try {
            return findResource(Class.forName(resourceClass), resourceName);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static URL getClassLocation() {
        return getClassLocation((URLStreamHandler) null);
    }

    public static URL getClassLocation(URLStreamHandler streamHandler) {
        return getClassLocation(streamHandler, UrlUtil.class);
    }

    /**
     * Returns the jar URL, or the classpath root directory, that holds cls; any other protocol
     * gives null. For example, "jar:file:/x.jar!/a/B.class" becomes "file:/x.jar".
     */
    public static URL getClassLocation(URLStreamHandler streamHandler, Class<?> cls) {
        try {
            String className = cls.getName().replace('.', '/') + ".class"; /*$NON-NLS-1$*/
            URL url = cls.getClassLoader().getResource(className);
            if (url == null) {
                return null;
            } else {
                String protocol = url.getProtocol();
                if (protocol == null) {
                    return null;
                } else if (protocol.equalsIgnoreCase("jar")) { /*$NON-NLS-1$*/
                    String path = url.getPath();
                    int i = path.lastIndexOf("!/" + className); /*$NON-NLS-1$*/
                    return i != -1 ? parseUrl(path.substring(0, i), streamHandler) : null;
                } else if (protocol.equalsIgnoreCase("file")) { /*$NON-NLS-1$*/
                    String path = url.toString();
                    int i = path.lastIndexOf(className);
                    return i != -1 ? parseUrl(path.substring(0, i), streamHandler) : null;
                }
            }
            return null;
        } catch (Exception ignore) {
            return null;
        }
    }

    public static URL getResourceUrl(String path) {
        return getResourceUrl(path, (URLStreamHandler) null);
    }

    /**
     * Resolves the specified name against the parent of this class's location.
     * 
     * @see #getClassLocation(URLStreamHandler)
     */
    public static URL getResourceUrl(String name, URLStreamHandler handler) {
        try {
            // The "../" steps up from a classpath folder; a jar location is resolved against
            // directly, which gives the folder that contains it.
            URL location = getClassLocation(handler);
            return resolve(location, (location.getPath().endsWith("/") ? "../" : "") + name, handler); /*$NON-NLS-1$*/
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * @see #toDataUrl(byte[], String)
     */
    public static String toDataUrl(byte[] data) {
        return toDataUrl(data, null);
    }

    /**
     * A null or empty mime is simply left out, which gives "data:;base64,...".
     */
    public static String toDataUrl(byte[] data, String mime) {
        StringBuffer buffer = new StringBuffer("data:");
        if (!Strings.isEmpty(mime)) {
            buffer.append(mime);
        }
        buffer.append(";base64,");
        String encoded = Base64.encode(data);
        if (!Strings.isEmpty(encoded)) {
            buffer.append(encoded);
        }
        return buffer.toString();
    }

    public static String encodeUrlComponent(String component) {
        try {
            return URLEncoder.encode(component, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return component;
        }
    }

    public static String decodeUrlComponent(String component) {
        try {
            return URLDecoder.decode(component, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return component;
        }
    }

    /**
     * The charset of the content type is used when it names one; otherwise the stream is read
     * as UTF-8.
     */
    public static Reader getReader(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        String contentType = connection.getContentType();
        int at = contentType == null ? -1 : contentType.toLowerCase(java.util.Locale.ROOT).indexOf("charset=");
        String characterEncoding = at < 0 ? null : contentType.substring(at + 8).split(";")[0].replace("\"", "").trim();
        if (!Strings.isEmpty(characterEncoding)) {
            try {
                return new InputStreamReader(in, characterEncoding);
            } catch (Exception ignored) {
            }
        }
        return new InputStreamReader(in, "UTF-8");
    }

    /**
     * An empty spec yields the base, or null if the base is empty too; when resolving fails, the
     * raw spec is returned.
     */
    public static String resolveOrElse(String base, String spec) {
        if (Strings.isEmpty(spec)) {
            return Strings.isEmpty(base) ? null : base;
        } else if (!Strings.isEmpty(base)) {
            try {
                return resolve(base, spec).toExternalForm();
            } catch (Exception ex) {
                return spec;
            }
        } else {
            return spec;
        }
    }
}
