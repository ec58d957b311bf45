package com.dallator.security;

import com.dallator.util.ResourceType;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.handler.ImmutableUrlHandler;
import com.dallator.util.url.handler.SelfClosingUrlHandler;
import com.dallator.util.url.UrlUtils;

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
 * Security context for operations that may need permission checks.
 */
@CodeMarker(true)
public class SecurityContext {
  /**
   * One inert context serves every inert() call. This works because its withResourceType never
   * changes the inherited resource type.
   */
  private static final InertSecurityContext INERT_CONTEXT = new InertSecurityContext();
  /** URL handler using the trusting security manager. */
  public static final DefaultURLHandler TRUSTING_URL_HANDLER = new ImmutableUrlHandler(TrustingSecurityManager.INSTANCE, false);
  /** URL handler using the non-connecting security manager. */
  public static final DefaultURLHandler BLOCKING_URL_HANDLER = new ImmutableUrlHandler(NonConnectingSecurityManager.INSTANCE, false);

  /** Lenient URL handler using the non-connecting security manager. */
  public static final DefaultURLHandler LENIENT_INERT_URL_HANDLER = new ImmutableUrlHandler(NonConnectingSecurityManager.INSTANCE, true);

  /**
   * Default URL handler for the public API.
   */
  public static final DefaultURLHandler DEFAULT_PUBLIC_API_URL_HANDLER = new SelfClosingUrlHandler(TrustingSecurityManager.INSTANCE, false);

  /**
   * Creates a trusted security context.
   *
   * @return new trusted context
   */
  public static final TrustedSecurityContext trusted() {
    // A new instance per call, because withResourceType mutates and returns the same object. A
    // shared instance would carry one caller's resource type into another's calls.
    return new TrustedSecurityContext();
  }

  /**
   * Creates an untrusted security context.
   *
   * @return new untrusted context
   */
  public static final UntrustedSecurityContext untrusted() {
    // Fresh for the same reason. The trusted context builds a new one for each delegated call.
    return new UntrustedSecurityContext();
  }

  /**
   * Returns the shared inert security context.
   *
   * @return inert context
   */
  public static final InertSecurityContext inert() {
    return INERT_CONTEXT;
  }

  /**
   * Holds the resource type, which is UNKNOWN until withResourceType sets it.
   */
  private static abstract class ConfigurableSecurityContext {
    protected ResourceType resourceType = ResourceType.UNKNOWN;

    public abstract ConfigurableSecurityContext withResourceType(ResourceType resourceType);

    /**
     * Only DefaultURLHandler instances are configured for the resource type; any other handler is
     * returned unchanged.
     */
    protected URLStreamHandler setupUrlStreamHandlerForConnection(URLStreamHandler baseHandler) {
      return baseHandler instanceof DefaultURLHandler ? ((DefaultURLHandler) baseHandler).configure(resourceType)
          : baseHandler;
    }
  }

  /**
   * Security context that creates URLs with {@link SecurityContext#TRUSTING_URL_HANDLER}.
   */
  public static class TrustedSecurityContext extends ConfigurableSecurityContext {
    /**
     * Instances come only from SecurityContext.trusted().
     */
    private TrustedSecurityContext() {
    }

    @Override
    public TrustedSecurityContext withResourceType(ResourceType resourceType) {
      // Mutates this context and returns it for chaining, so a kept reference retains the last
      // type set.
      this.resourceType = resourceType;
      return this;
    }

    /**
     * Rebuilds the URL from its external form so it carries the trusting handler. Returns null for
     * null input or when that form no longer parses.
     */
    public URL makeTrusted(final URL url) {
      if (url != null) {
        try {
          return newURL(url.toExternalForm());
        } catch (MalformedURLException e) {
          return null;
        }
      }
      return null;
    }

    /**
     * @see UntrustedSecurityContext#makeURL(String, URLStreamHandler)
     */
    public URL makeURL(final String spec) throws MalformedURLException {
      // Delegates to a fresh untrusted context with this resource type. Because the trusting
      // handler is non-null, verifyHandler configures it instead of falling back to the blocking
      // handler; most methods below follow this pattern.
      return SecurityContext.untrusted().withResourceType(resourceType).makeURL(spec, TRUSTING_URL_HANDLER);
    }

    public URL newURL(final String spec) throws MalformedURLException {
      // Converts directly and configures the handler itself rather than delegating.
      return UrlUtils.toUrl(spec, setupUrlStreamHandlerForConnection(TRUSTING_URL_HANDLER));
    }

    public URL newURL(final String context, final String spec) throws MalformedURLException {
      return SecurityContext.untrusted().withResourceType(resourceType).newURL(context, spec, TRUSTING_URL_HANDLER);
    }

    public URL newURL(final URL context, final String spec) throws MalformedURLException {
      return SecurityContext.untrusted().withResourceType(resourceType).newURL(context, spec, TRUSTING_URL_HANDLER);
    }

    public URL newURL(final String protocol, final String host, int port, final String file) throws MalformedURLException {
      // The java.net.URL constructor is used directly, so the handler is configured only by
      // setupUrlStreamHandlerForConnection here.
      return new URL(protocol, host, port, file, setupUrlStreamHandlerForConnection(TRUSTING_URL_HANDLER));
    }

    public InputStream makeInputStream(String spec) throws IOException {
      return SecurityContext.untrusted().withResourceType(resourceType).makeInputStream(spec, TRUSTING_URL_HANDLER);
    }

    public InputSource makeInputSource(String url) throws MalformedURLException {
      return SecurityContext.untrusted().withResourceType(resourceType).makeInputSource(url, TRUSTING_URL_HANDLER);
    }

    // Local file support

    public URL uriToUrl(URI uri) throws MalformedURLException {
      return SecurityContext.untrusted().withResourceType(resourceType).uriToUrl(uri, TRUSTING_URL_HANDLER);
    }

    public URL newFileURL(String path) {
      return SecurityContext.untrusted().withResourceType(resourceType).newFileURL(path, TRUSTING_URL_HANDLER);
    }

    public URL newFileURL(File file) {
      return SecurityContext.untrusted().withResourceType(resourceType).newFileURL(file, TRUSTING_URL_HANDLER);
    }

    /**
     * @see UrlUtils#uriStringToFile(String)
     */
    public File newFile(String path) throws URISyntaxException {
      // No handler or resource type takes part; the path goes straight to UrlUtils.
      return UrlUtils.uriStringToFile(path);
    }

    /**
     * @see #newFile(URL, String)
     */
    public File newFile(URL url) {
      // url must be non-null, or toString throws. Its string form becomes the href with no parent.
      return newFile(null, url.toString());
    }

    /**
     * @see UrlUtils#toFile(URL, String)
     */
    public File newFile(URL refParent, String href) {
      return UrlUtils.toFile(refParent, href);
    }

    /**
     * @see UrlUtils#fileToUri(File, boolean)
     */
    public URI getCleanFileURI(File path, boolean directory) {
      return UrlUtils.fileToUri(path, directory);
    }

    /**
     * @see UrlUtils#fixFileUri(URI, boolean)
     */
    public URI getCleanFileURI(URI uri, boolean directory) {
      return UrlUtils.fixFileUri(uri, directory);
    }

    /**
     * @see UrlUtils#createCleanURI(String)
     */
    public URI getCleanURI(String uriString) throws URISyntaxException {
      return UrlUtils.createCleanURI(uriString);
    }

    /**
     * @see UrlUtils#getCleanURL(URL, URLStreamHandler)
     */
    public URL getCleanURL(URL url) {
      return SecurityContext.untrusted().withResourceType(resourceType).getCleanURL(url, TRUSTING_URL_HANDLER);
    }

    public String getContentType(URL url) throws IOException {
      // Uses the URL as given; this context's resource type plays no part.
      return UrlUtils.getContentType(url);
    }

    // Support for resource ownership

    public URL getJarLocation() {
      // Delegates to the untrusted overload, which looks up the location for UrlUtils.
      return SecurityContext.untrusted().withResourceType(resourceType).getJarLocation(TRUSTING_URL_HANDLER);
    }

    public URL getJarLocation(final Class<?> resourceBase) {
      return SecurityContext.untrusted().withResourceType(resourceType).getJarLocation(resourceBase, TRUSTING_URL_HANDLER);
    }

    public URL getRootResource(String resourceName) {
      return SecurityContext.untrusted().withResourceType(resourceType).getRootResource(resourceName, TRUSTING_URL_HANDLER);
    }

    public URL getResource(Class<?> resourceBase, String resourceName) {
      // Resource lookups here pass no handler and ignore the resource type.
      return UrlUtils.getResource(resourceBase, resourceName);
    }

    public String getResourceDir(Class<?> resourceBase) {
      return UrlUtils.getResourceDir(resourceBase);
    }

    /**
     * @see UrlUtils#getResourceRef(String, String)
     */
    public URL getResourceRef(String resourceName, String resourceBase) {
      return UrlUtils.getResourceRef(resourceName, resourceBase);
    }
  }

  /**
   * Security context that creates URLs, streams and input sources with the
   * given {@link URLStreamHandler}, configured for the resource type. Without a
   * handler, {@link SecurityContext#BLOCKING_URL_HANDLER} is used.
   *
   * It is the user's responsibility to close any streams opened with
   * {@link #makeInputStream(String, URLStreamHandler)}.
   */
  public static class UntrustedSecurityContext extends ConfigurableSecurityContext {
    /**
     * Instances come only from SecurityContext.untrusted(), a new one per call.
     */
    private UntrustedSecurityContext() {
    }

    @Override
    public UntrustedSecurityContext withResourceType(ResourceType resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    /**
     * Creates a new URL from the given URL string.
     *
     * @param spec as string repr of an url
     * @param handler stream handler for the URL
     * @return url
     * @throws MalformedURLException if cannot create URL
     */
    public URL makeURL(String spec, URLStreamHandler handler) throws MalformedURLException {
      // Every public method routes its handler through verifyHandler. Null means the blocking
      // handler; anything else is configured for the resource type.
      return UrlUtils.createUrlFromString(spec, verifyHandler(handler));
    }

    /**
     * Creates a new URL from two URL strings.
     *
     * @param spec as string repr of an url
     * @param contextSpec as string repr of url
     * @param handler stream handler for the URL
     * @return url
     * @throws MalformedURLException if cannot create URL
     */
    public URL newURL(String spec, String contextSpec, URLStreamHandler handler) throws MalformedURLException {
      return UrlUtils.resolveUrlOrFile(spec, contextSpec, verifyHandler(handler));
    }

    /**
     * Simple overload of {@link UrlUtils#resolveFirstValidUrl(URLStreamHandler, String...)}.
     */
    public URL newURL(URLStreamHandler handler, String... specs) throws MalformedURLException {
      // The handler comes first because specs is a varargs parameter and must be last.
      return UrlUtils.resolveFirstValidUrl(verifyHandler(handler), specs);
    }

    /**
     * Creates a new URL from the given spec, resolved against the parent.
     *
     * @param parent context (can be <code>null</code>)
     * @param spec URL string
     * @param handler stream handler for the URL
     * @return new url
     * @throws MalformedURLException if cannot create URL
     */
    public final URL newURL(URL parent, String spec, URLStreamHandler handler) throws MalformedURLException {
      // parent may be null, which the no-parent overload relies on.
      return UrlUtils.createUrlFromSpec(parent, spec, verifyHandler(handler), false);
    }

    /**
     * Same as {@link #newURL(URL, String, URLStreamHandler)} without a parent.
     */
    public URL newURL(String url, URLStreamHandler handler) throws MalformedURLException {
      // verifyHandler runs here and again in the overload called. A null input becomes the
      // blocking handler, which the second pass then configures for the resource type. A non-null
      // handler passes through configure twice.
      URLStreamHandler verifiedHandler = verifyHandler(handler);
      return newURL((URL) null, url, verifiedHandler);
    }

    /**
     * Opens a stream for the given URL string.
     *
     * @param url URL string
     * @param handler stream handler for the URL
     * @return stream
     * @throws IOException if stream cannot be created
     */
    public InputStream makeInputStream(String url, URLStreamHandler handler) throws IOException {
      return UrlUtils.makeInputStream(url, verifyHandler(handler));
    }

    /**
     * Creates input sources for SAX parsers from content at the given URL string.
     *
     * @param pathOrUrl string containing file path or URL
     * @return input source from URL
     * @throws MalformedURLException if cannot create URL
     */
    public InputSource makeInputSource(String pathOrUrl, URLStreamHandler handler) throws MalformedURLException {
      return UrlUtils.inputSourceFromUrl(pathOrUrl, verifyHandler(handler));
    }

    // Local file support

    public URL uriToUrl(URI url, URLStreamHandler handler) throws MalformedURLException {
      return UrlUtils.uriToUrlWithHandler(url, verifyHandler(handler));
    }

    /**
     * Creates a file URL for the given path.
     *
     * @param path string
     * @return {@code file:} URL
     */
    public URL newFileURL(String path, URLStreamHandler handler) {
      URLStreamHandler verifiedHandler = verifyHandler(handler);
      // new File throws NullPointerException for a null path.
      return newFileURL(new File(path), verifiedHandler);
    }

    /**
     * Creates a file URL for the given file.
     *
     * @param file file
     * @return {@code file:} URL
     */
    public URL newFileURL(File file, URLStreamHandler handler) {
      return UrlUtils.fileToUrl(file, verifyHandler(handler));
    }

    public URL getCleanURL(URL url, URLStreamHandler handler) {
      return UrlUtils.getCleanURL(url, verifyHandler(handler));
    }

    // Support for resource ownership

    public URL getJarLocation(URLStreamHandler handler) {
      // Without a class, the location is looked up for UrlUtils.
      return UrlUtils.getJarLocation(verifyHandler(handler), UrlUtils.class);
    }

    public URL getJarLocation(final Class<?> resourceBase, URLStreamHandler handler) {
      return UrlUtils.getJarLocation(verifyHandler(handler), resourceBase);
    }

    public URL getRootResource(String resourceName, URLStreamHandler handler) {
      return UrlUtils.getRootResource(resourceName, verifyHandler(handler));
    }

    // Falls back to the blocking handler when no handler is given.
    protected URLStreamHandler verifyHandler(URLStreamHandler handler) {
      // The blocking fallback is returned as is, without configure. Any given handler is
      // configured for the resource type.
      return handler == null ? BLOCKING_URL_HANDLER : setupUrlStreamHandlerForConnection(handler);
    }
  }

  /**
   * Security context that creates URLs with
   * {@link SecurityContext#LENIENT_INERT_URL_HANDLER} and ignores the resource
   * type.
   */
  public static class InertSecurityContext extends ConfigurableSecurityContext {
    /**
     * Public, although inert() hands out a shared instance.
     */
    public InertSecurityContext() {
    }

    @Override
    public InertSecurityContext withResourceType(ResourceType resourceType) {
      // Ignores the type and returns itself, so the shared instance always stays at UNKNOWN.
      return this;
    }

    public URL newURL(String url) throws MalformedURLException {
      // Each call uses a fresh untrusted context at UNKNOWN. The lenient handler is non-null, so
      // it is configured for UNKNOWN rather than replaced by the blocking handler.
      return SecurityContext.untrusted().newURL(url, LENIENT_INERT_URL_HANDLER);
    }

    public URL newURL(String parentSpec, String spec) throws MalformedURLException {
      return SecurityContext.untrusted().newURL(parentSpec, spec, LENIENT_INERT_URL_HANDLER);
    }

    public URL newURL(URL contextSpec, String spec) throws MalformedURLException {
      return SecurityContext.untrusted().newURL(contextSpec, spec, LENIENT_INERT_URL_HANDLER);
    }

    public URL newURL(final String protocol, final String host, int port, final String file) throws MalformedURLException {
      // Unlike the other methods here, the lenient handler is passed as is, without configure.
      return new URL(protocol, host, port, file, LENIENT_INERT_URL_HANDLER);
    }

    public URL uriToUrl(URI uri) throws MalformedURLException {
      return SecurityContext.untrusted().uriToUrl(uri, LENIENT_INERT_URL_HANDLER);
    }

    public URL newFileURL(String name) {
      return SecurityContext.untrusted().newFileURL(name, LENIENT_INERT_URL_HANDLER);
    }

    public URL newFileURL(File file) {
      return SecurityContext.untrusted().newFileURL(file, LENIENT_INERT_URL_HANDLER);
    }

    public URL getCleanURL(URL url) {
      return SecurityContext.untrusted().getCleanURL(url, LENIENT_INERT_URL_HANDLER);
    }

    public URL getJarLocation() {
      return SecurityContext.untrusted().getJarLocation(LENIENT_INERT_URL_HANDLER);
    }

    public URL normalizeUrl(URL url, boolean iffNeeded) throws MalformedURLException {
      // Unlike the other methods here, this bypasses the untrusted context, so the lenient handler
      // is not configured.
      URL createdURL = UrlUtils.normalizeUrlWithFlag(url, LENIENT_INERT_URL_HANDLER, iffNeeded);
      return createdURL;
    }

    public String getNormalizedUrlString(URL url) {
      return UrlUtils.getCanonicalURLString(url, LENIENT_INERT_URL_HANDLER);
    }
  }

}
