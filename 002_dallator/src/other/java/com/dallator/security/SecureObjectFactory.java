package com.dallator.security;

import com.dallator.util.annotation.SecurityAware;
import com.dallator.util.text.CssLoader;
import com.dallator.util.text.TextLoader;
import com.dallator.util.text.XmlLoader;
import com.dallator.util.text.JsLoader;
import com.dallator.util.url.SecurityUrlStreamHandler;
import com.dallator.xml.processor.XmlProcessor;
import com.dallator.xml.core.view.css.StyleContext;

import java.net.URLStreamHandler;

/**
 * Factory for loaders and processors that start with the blocking handler, so nothing they build
 * can open a connection unless the handler is replaced later.
 */
@SecurityAware(enabled = true)
public class SecureObjectFactory {
  
  /**
   * Creates a {@link StyleContext} instance that uses the blocking URL stream
   * handler. Any attempts to open connections through it will be blocked and
   * will throw a
   * {@link com.dallator.util.exceptions.ConnectionSecurityException} instead.
   * <br/><br/>
   * @return a {@code StyleContext} instance with the blocking handler
   *     already set.
   */
  public static StyleContext createViewRoot() {
    StyleContext result = new StyleContext();
    // The handler is set before the object is returned, so no caller ever holds an instance that
    // still has its default handler.
    result.setURLStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return result;
  }
  
  /**
   * Creates a {@link XmlProcessor} instance that uses the blocking URL stream
   * handler. Any attempts to open connections through it will be blocked and
   * will throw a
   * {@link com.dallator.util.exceptions.ConnectionSecurityException} instead.
   * <br/><br/>
   * @return a {@code XmlProcessor} instance with the blocking handler
   *     already set.
   */
  public static XmlProcessor createXmlProcessor() {
    XmlProcessor result = new XmlProcessor();
    result.setURLStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return result;
  }
  
  /**
   * Creates a {@link TextLoader} instance that uses the blocking URL stream
   * handler. Any attempts to open connections through it will be blocked and
   * will throw a
   * {@link com.dallator.util.exceptions.ConnectionSecurityException} instead.
   * <br/><br/>
   * @return a {@code TextLoader} instance with the blocking handler
   *     already set.
   */
  public static TextLoader createTextLoader() {
    TextLoader result = new TextLoader();
    result.setURLStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return result;
  }

  /**
   * Creates a {@link CssLoader} instance that uses the blocking URL stream
   * handler. Any attempts to open connections through it will be blocked and
   * will throw a
   * {@link com.dallator.util.exceptions.ConnectionSecurityException} instead.
   * <br/><br/>
   * @return a {@code CssLoader} instance with the blocking handler
   *     already set.
   */
  public static CssLoader createCssLoader() {
    CssLoader result = new CssLoader();
    result.setURLStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return result;
  }

  /**
   * Creates a {@link JsLoader} instance that uses the blocking URL stream
   * handler. Any attempts to open connections through it will be blocked and
   * will throw a
   * {@link com.dallator.util.exceptions.ConnectionSecurityException} instead.
   * <br/><br/>
   * @return a {@code JsLoader} instance with the blocking handler
   *     already set.
   */
  public static JsLoader createJsLoader() {
    JsLoader result = new JsLoader();
    result.setURLStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return result;
  }
  
  /**
   * Creates a {@link XmlLoader} instance that uses the blocking URL stream
   * handler. Any attempts to open connections through it will be blocked and
   * will throw a
   * {@link com.dallator.util.exceptions.ConnectionSecurityException} instead.
   * <br/><br/>
   * @return a {@code XmlLoader} instance with the blocking handler
   *     already set.
   */
  public static XmlLoader createXmlLoader() {
    XmlLoader result = new XmlLoader();
    result.setURLStreamHandler(DEFAULT_SECURE_URL_HANDLER);
    return result;
  }
  
  /**
   * Unlike the other factory methods, this one wraps whatever manager the caller passes; the false
   * flag selects the non-lenient mode used by the trusting and blocking handlers.
   */
  public static URLStreamHandler createUrlHandler(
      UrlConnectionSecurityManager connectionManager) {
    return new SecurityUrlStreamHandler(connectionManager, false);
  }
  
  /**
   * Declared last, but as a static final it is initialized when the class loads, before any
   * factory method can run. It is the same shared instance as SecurityContext's blocking handler.
   */
  private static final URLStreamHandler DEFAULT_SECURE_URL_HANDLER 
      = SecurityContext.BLOCKING_URL_HANDLER;
}
