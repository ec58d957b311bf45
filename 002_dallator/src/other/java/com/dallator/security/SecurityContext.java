/*
 * Hands out three shared, stateless contexts that build URLs, files, streams and XML input sources
 * with a chosen URL stream handler. The untrusted context does the work: each of its methods swaps
 * a null handler for BLOCKING_URL_HANDLER and then delegates to UrlUtil. The trusted and inert
 * contexts mostly forward to it with TRUSTING_URL_HANDLER or LENIENT_INERT_URL_HANDLER fixed,
 * while some trusted methods call UrlUtil directly. The handler fields wrap either the trusting
 * manager or NonConnectingSecurityManager, whose connection check always throws.
 */
package com.dallator.security;

import com.dallator.util.annotation.SecurityAware;
import com.dallator.util.url.UrlUtil;
import com.dallator.util.url.SecurityUrlStreamHandler;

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
 * Entry points for creating URLs, files and streams with a trusting,
 * caller-supplied or lenient non-connecting URL stream handler.
 */
@SecurityAware(enabled = true)
public class SecurityContext {

  /**
   * The three context singletons have empty constructors and read the handler fields only inside
   * their methods, so creating them before the handler fields below are initialized is harmless.
   */
  private static final TrustedSecurityContext TRUSTED_CONTEXT
      = new TrustedSecurityContext();
  
  private static final UntrustedSecurityContext UNTRUSTED_CONTEXT
      = new UntrustedSecurityContext();
  
  private static final InertSecurityContext INERT_CONTEXT
      = new InertSecurityContext();
  
  /**
   * Each handler wraps one security manager; the boolean is false for the trusting and blocking
   * handlers and true only for the lenient inert one.
   */
  public static final SecurityUrlStreamHandler TRUSTING_URL_HANDLER
      = new SecurityUrlStreamHandler(TrustingSecurityManager.INSTANCE, false);
  
  public static final SecurityUrlStreamHandler BLOCKING_URL_HANDLER
      = new SecurityUrlStreamHandler(NonConnectingSecurityManager.INSTANCE, false);
  
  /**
   * Shares NonConnectingSecurityManager.INSTANCE with BLOCKING_URL_HANDLER; only the boolean flag
   * differs between the two.
   */
  public static final SecurityUrlStreamHandler LENIENT_INERT_URL_HANDLER
      = new SecurityUrlStreamHandler(NonConnectingSecurityManager.INSTANCE, true);
  
  /**
   * Refers to the same object as TRUSTING_URL_HANDLER rather than a separate handler, so an
   * identity comparison against either field matches.
   */
  public static final SecurityUrlStreamHandler DEFAULT_PUBLIC_API_URL_HANDLER
      = TRUSTING_URL_HANDLER;
  
  // Context that uses the trusting URL handler.
  public static final TrustedSecurityContext trusted() {
    return TRUSTED_CONTEXT;
  }
  
  // Context that uses the handler given by the caller, falling back
  //    to the blocking handler when none is given.
  public static final UntrustedSecurityContext untrusted() {
    // Returns the same instance on every call; the trusted and inert contexts also call this for
    // most of their work.
    return UNTRUSTED_CONTEXT;
  }
  
  // Context that uses the lenient non-connecting URL handler.
  public static final InertSecurityContext inert() {
    return INERT_CONTEXT;
  }
  
  /**
   * Methods that take a handler route through untrusted() with TRUSTING_URL_HANDLER; the others
   * call UrlUtil directly and pass no handler.
   */
  public static class TrustedSecurityContext {
    
    private TrustedSecurityContext() {
    }
    
    /**
     * Rebuilds the URL from its external form through newURL(String), so the result comes from
     * UrlUtil.newTrustedUrl rather than from whatever handler the input carried. A null input and
     * a MalformedURLException both yield null instead of an exception.
     */
    public URL makeTrusted(URL untrusted) {
      try {
        return untrusted != null
            ? newURL(untrusted.toExternalForm())
            : null;
      } catch (MalformedURLException ex) {
        return null;
      }
    }
    
    public URL makeURL(String spec) throws MalformedURLException {
      return untrusted().makeURL(spec, TRUSTING_URL_HANDLER);
    }
    
    public URL newURL(String spec) throws MalformedURLException {
      // Goes straight to UrlUtil instead of through the untrusted context, unlike the two-argument
      // overloads below.
      return UrlUtil.newTrustedUrl(spec);
    }
    
    public URL newURL(String spec, String contextSpec)
        throws MalformedURLException {
      return untrusted().newURL(
          spec, contextSpec, SecurityContext.TRUSTING_URL_HANDLER
      );
    }
    
    public URL newURL(URL context, String spec)
        throws MalformedURLException {
      return untrusted().newURL(
          context, spec, SecurityContext.TRUSTING_URL_HANDLER
      );
    }
    
    public URL newURL(
        String protocol, String host, int port, String file)
        throws MalformedURLException{
      // The four-argument URL constructor takes no handler, so Java picks its default handler for
      // the protocol here rather than TRUSTING_URL_HANDLER.
      return new URL(protocol, host, port, file);
    }
    
    public InputStream makeInputStream(String fileOrUrl)
        throws IOException {
      return untrusted().makeInputStream(
          fileOrUrl, SecurityContext.TRUSTING_URL_HANDLER
      );
    }
    
    public InputSource makeInputSource(String fileOrUrl)
        throws MalformedURLException {
      return untrusted().makeInputSource(
          fileOrUrl, SecurityContext.TRUSTING_URL_HANDLER
      );
    }
    
    public URL uriToUrl(URI uri) throws MalformedURLException {
      return untrusted().uriToUrl(uri, SecurityContext.TRUSTING_URL_HANDLER);
    }
    
    public URL newFileURL(String path) {
      return untrusted().newFileURL(path, SecurityContext.TRUSTING_URL_HANDLER);
    }
    
    public URL newFileURL(File file) {
      return untrusted().newFileURL(file, SecurityContext.TRUSTING_URL_HANDLER);
    }
    
    public File newFile(String spec) throws URISyntaxException {
      return UrlUtil.newFile(spec);
    }
    
    public File newFile(URL url) {
      // Passes a null context together with the URL's string form; a null url throws
      // NullPointerException from toString().
      return newFile(null, url.toString());
    }
    
    public File newFile(URL context, String spec) {
      return UrlUtil.newFileFromUrl(context, spec);
    }
    
    public URI getCleanFileURI(File file, boolean showFileAsAbsolute) {
      return UrlUtil.getCleanFileUriForFile(file, showFileAsAbsolute);
    }
    
    public URI getCleanFileURI(URI locationUri, boolean showFileAsAbsolute) {
      return UrlUtil.getCleanFileUriForUri(locationUri, showFileAsAbsolute);
    }
    
    public URI getCleanURI(String uriSpec) throws URISyntaxException {
      return UrlUtil.getCleanUri(uriSpec);
    }
    
    public URL getCleanURL(URL url) {
      return untrusted().getCleanURL(url, SecurityContext.TRUSTING_URL_HANDLER);
    }
    
    public String getContentType(URL url) throws IOException {
      return UrlUtil.getContentType(url);
    }
    
    public URL getJarLocation() {
      return untrusted().getJarLocation(SecurityContext.TRUSTING_URL_HANDLER);
    }
    
    public URL getRootResource(String name) {
      return untrusted().getRootResource(name, SecurityContext.TRUSTING_URL_HANDLER);
    }
    
    public URL getResource(Class<?> sourceClass, String resourceRelativePath) {
      return UrlUtil.getResource(sourceClass, resourceRelativePath);
    }

    public URL getResourceRef(String baseAbsolutePath, String resourceRelativePath) {
      return UrlUtil.getResourceRef(baseAbsolutePath, resourceRelativePath);
    }
    
  }
  
  /**
   * Replaces a null handler with BLOCKING_URL_HANDLER through verifyHandler before delegating to
   * UrlUtil, so a caller that passes null gets a URL backed by a manager that refuses every
   * connection.
   */
  public static class UntrustedSecurityContext {
    
    private UntrustedSecurityContext() {
    }
    
    public URL makeURL(String spec, URLStreamHandler handler)
        throws MalformedURLException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.makeUrl(spec, safeHandler);
    }
    
    public URL newURL(String spec, String contextSpec, URLStreamHandler handler)
        throws MalformedURLException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.newUrlWithContextSpec(spec, contextSpec, safeHandler);
    }
    
    public URL newURL(URLStreamHandler handler, String... parts)
        throws MalformedURLException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.newUrlFromParts(safeHandler, parts);
    }
    
    public final URL newURL(URL context, String spec, URLStreamHandler handler)
        throws MalformedURLException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      // The one-handler newURL(String, URLStreamHandler) overload funnels into this final method.
      return UrlUtil.newUrlInContext(context, spec, safeHandler, false);
    }
    
    public URL newURL(String spec, URLStreamHandler handler)
        throws MalformedURLException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      // The cast selects the (URL, String, URLStreamHandler) overload; a bare null would match
      // both it and (String, String, URLStreamHandler) and fail to compile. The handler is checked
      // again there, which changes nothing because it is already non-null.
      return newURL(
          (URL) null, spec, safeHandler);
    }
    
    public InputStream makeInputStream(
        String fileOrUrl, URLStreamHandler handler)
        throws IOException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.openInputStream(fileOrUrl, safeHandler);
    }
    
    public InputSource makeInputSource(String fileOrUrl,
        URLStreamHandler handler) throws MalformedURLException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.makeInputSource(fileOrUrl, safeHandler);
    }
    
    public URL uriToUrl(URI uri, URLStreamHandler handler)
        throws MalformedURLException {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.uriToUrl(uri, safeHandler);
    }
    
    public URL newFileURL(String path, URLStreamHandler handler) {
      URLStreamHandler safeHandler = verifyHandler(handler);
      // The path is wrapped in a File before the File overload is called; a null path throws
      // NullPointerException from the File constructor.
      return newFileURL(new File(path), safeHandler);
    }
    
    public URL newFileURL(File file, URLStreamHandler handler) {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.newFileUrl(file, safeHandler);
    }
    
    public URL getCleanURL(URL url, URLStreamHandler handler) {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.getCleanUrl(url, safeHandler);
    }
    
    public URL getJarLocation(URLStreamHandler handler) {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.getJarLocation(safeHandler, UrlUtil.class);
    }
    
    public URL getRootResource(String name, URLStreamHandler handler) {
      URLStreamHandler safeHandler = verifyHandler(handler);
      return UrlUtil.getRootResource(name, safeHandler);
    }
    
    /**
     * Example: verifyHandler(null) returns BLOCKING_URL_HANDLER, and
     * verifyHandler(TRUSTING_URL_HANDLER) returns TRUSTING_URL_HANDLER unchanged. Any non-null
     * handler passes through as it is, and nothing checks what it allows.
     */
    protected URLStreamHandler verifyHandler(URLStreamHandler handler) {
      return handler != null ? handler
          : SecurityContext.BLOCKING_URL_HANDLER;
    }
    
  }
  
  /**
   * Every method fixes LENIENT_INERT_URL_HANDLER. This class has no stream, input source or file
   * methods. Unlike the other two contexts, it declares no private constructor, so its implicit
   * public constructor lets outside code create instances.
   */
  public static class InertSecurityContext {
    
    public URL newURL(String spec) throws MalformedURLException {
      return untrusted().newURL(
          spec, SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL newURL(String spec, String contextSpec)
        throws MalformedURLException {
      return untrusted().newURL(
          spec, contextSpec, SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL newURL(URL context, String spec)
        throws MalformedURLException {
      return untrusted().newURL(
          context, spec, SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL newURL(
        String protocol, String host, int port, String file)
        throws MalformedURLException{
      // Builds the URL directly with the five-argument constructor and skips verifyHandler, which
      // would return this non-null handler unchanged anyway.
      return new URL(protocol, host, port, file,
          SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL uriToUrl(URI uri) throws MalformedURLException {
      return untrusted().uriToUrl(
          uri, SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL newFileURL(String path) {
      return untrusted().newFileURL(
          path, SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL newFileURL(File file) {
      return untrusted().newFileURL(
          file, SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL getCleanURL(URL url) {
      return untrusted().getCleanURL(
          url, SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
    public URL getJarLocation() {
      // Passes the lenient handler to the same untrusted path that the trusted context uses with
      // TRUSTING_URL_HANDLER, so the two differ only in the handler.
      return untrusted().getJarLocation(
          SecurityContext.LENIENT_INERT_URL_HANDLER
      );
    }
    
  }
  
}
