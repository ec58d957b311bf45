package com.dallator.security;

import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.text.CSSSourceLoader;
import com.dallator.util.text.TextSourceLoader;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.handler.CloseableUrlHandler;
import com.dallator.xml.htmlmodel.SourceLoader;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.net.URLStreamHandler;

/**
 * Creates instances with {@link SecurityContext#BLOCKING_URL_HANDLER} installed
 * as their {@link URLStreamHandler}, to avoid connecting to external resources.
 */
@CodeMarker(true)
public class SecureObjectFactory {
  /**
   * One shared handler; every object built here gets this same instance.
   */
  private static final URLStreamHandler DEFAULT_SECURE_URL_HANDLER = SecurityContext.BLOCKING_URL_HANDLER;

  /**
   * @return {@link CloseableUrlHandler} using the given security manager.
   */
  public static DefaultURLHandler createUrlHandler(UrlConnectionSecurityManager securityManager, int maxRedirects) {
    // A new handler on each call. Unlike the other methods here, it uses the given security
    // manager and redirect limit rather than the blocking handler.
    return new CloseableUrlHandler(securityManager, false, maxRedirects);
  }

  /**
   * @return {@link CloseableUrlHandler} using the given security manager, following as many
   *         redirects as the converter's handlers (8).
   */
  public static DefaultURLHandler createUrlHandler(UrlConnectionSecurityManager securityManager) {
    return createUrlHandler(securityManager, 8);
  }

  /**
   * @return {@link ViewRoot} using the blocking URL stream handler.
   */
  public static ViewRoot createViewRoot() {
    final ViewRoot viewRoot = new ViewRoot();
    // The handler is set before the object is returned, so callers never receive one with its
    // default handler.
    viewRoot.setUrlStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return viewRoot;
  }

  /**
   * @return {@link SourceLoader} using the blocking URL stream handler.
   */
  public static SourceLoader createXmlProcessor() {
    final SourceLoader xmlProcessor = new SourceLoader();
    xmlProcessor.setUrlStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return xmlProcessor;
  }

  /**
   * @return {@link TextSourceLoader} using the blocking URL stream handler.
   */
  public static TextSourceLoader createTextLoader() {
    final TextSourceLoader textLoader = new TextSourceLoader();
    textLoader.setStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return textLoader;
  }

  /**
   * @return {@link CSSSourceLoader} using the blocking URL stream handler.
   */
  public static CSSSourceLoader createCssLoader() {
    final CSSSourceLoader cssLoader = new CSSSourceLoader();
    cssLoader.setStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return cssLoader;
  }

  /**
   * @return {@link XMLSourceLoader} using the blocking URL stream handler.
   */
  public static XMLSourceLoader createXmlLoader() {
    final XMLSourceLoader textLoader = new XMLSourceLoader();
    textLoader.setStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return textLoader;
  }
}
