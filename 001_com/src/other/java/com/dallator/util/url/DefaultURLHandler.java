package com.dallator.util.url;

import com.dallator.util.StringToolkit;
import com.dallator.util.url.data.DataURLProtocolHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Proxy URL stream handler that can be configured to pre and post process
 * a connection.
 */
public class DefaultURLHandler extends URLStreamHandler {
  /** Protocol stream handlers */
  private HashMap streamHandlers;

  /** Request properties */
  private HashMap requestProperties;

  /** Connection handlers */
  private ArrayList connectionHandlers;

  /**
   * Constructs a URL handler.
   */
  public DefaultURLHandler() {
    // The "data" protocol is registered up front, so getStreamHandler never sees a null map unless
    // removeAllStreamHandlers or removals empty it.
    putStreamHandler("data", new DataURLProtocolHandler());
  }

  /**
   * Puts a new protocol stream handler.
   * Returns the previously registered stream handler.
   *
   * @param protocol the URL protocol.
   * @param handler  the stream handler.
   * @return the previous handler.
   */
  public URLStreamHandler putStreamHandler(String protocol, URLStreamHandler handler) {
    // Both checks run before the map is created, so a rejected call leaves the handler state
    // untouched.
    if (StringToolkit.isEmpty(protocol)) throw new IllegalArgumentException("protocol can not be empty");
    if (handler == null) throw new IllegalArgumentException("stream handler can not be null");

    if (streamHandlers == null) streamHandlers = new HashMap();

    return (URLStreamHandler) streamHandlers.put(protocol, handler);
  }

  /**
   * Removes a protocol stream handler.
   * Returns the removed stream handler if any.
   *
   * @param protocol the URL protocol.
   * @return the removed handler.
   */
  public URLStreamHandler removeStreamHandler(String protocol) {
    if (streamHandlers != null) return (URLStreamHandler) streamHandlers.remove(protocol);
    else return null;
  }

  /**
   * Removes all protocol stream handlers.
   */
  public void removeAllStreamHandlers() {
    if (streamHandlers != null) streamHandlers.clear();
  }

  /**
   * Puts a new request property.
   *
   * @param key   the name of the request property.
   * @param value the value of the request property.
   * @return the previous requrest properties.
   */
  public String putRequestProperty(String key, String value) {
    if (requestProperties == null) requestProperties = new HashMap();

    return (String) requestProperties.put(key, value);
  }

  /**
   * Inserts a number of new request properties.
   *
   * @param properties the new request properties.
   */
  public void putAllRequestProperties(Map properties) {
    // A null or empty map neither throws nor creates the property map.
    if (properties != null && !properties.isEmpty()) {
      if (requestProperties == null) requestProperties = new HashMap();

      requestProperties.putAll(properties);
    }
  }

  /**
   * Returns a request property.
   * Returns null if the request property is not found.
   *
   * @param key the property key.
   * @return the request property value or <code>null</code>.
   */
  public String getRequestProperty(String key) {
    if (requestProperties != null) return (String) requestProperties.get(key);
    else return null;
  }

  /**
   * Removes all request properties.
   */
  public void removeAllRequestProperties() {
    if (requestProperties != null) requestProperties.clear();
  }

  /**
   * Adds a connection handler.
   * A connection handler can set up the connection before it is opened.
   *
   * @param handler a connection handler.
   */
  public void addConnectionHandler(URLConnectionHandler handler) {
    if (handler != null) {
      if (connectionHandlers == null) connectionHandlers = new ArrayList();
      connectionHandlers.add(handler);
    }
  }

  /**
   * Remove a connection handler.
   *
   * @param handler a connection handler.
   */
  public void removeConnectionHandler(URLConnectionHandler handler) {
    if (connectionHandlers != null) connectionHandlers.remove(handler);
  }

  /**
   * Removes all connection handlers.
   */
  public void removeAllConnectionHandlers() {
    if (connectionHandlers != null) connectionHandlers.clear();
  }

  /**
   * Called by <code>URL</code> for opening a connection.
   *
   * @param url the URL.
   * @return an URL connection.
   * @throws IOException if an I/O error occured.
   * @see java.net.URL#openConnection
   */
  protected URLConnection openConnection(URL url) throws IOException {
    URLConnection connection = null;
    // The URL is rebuilt with the protocol's own handler so that handler, not this proxy, opens
    // the connection.
    connection = createHandledURL(url).openConnection();

    if (connection != null) {
      // Request properties are set before the connection handlers run, so a handler can see or
      // override them.
      applyRequestProperties(connection);
      // Each handler may return a different connection; the last one returned is what the caller
      // gets.
      connection = applyConnectionHandlers(connection);
    }

    return connection;
  }

  /**
   * Applys all request properties.
   *
   * @param connection a URL connection.
   */
  private void applyRequestProperties(URLConnection connection) {
    if (requestProperties != null && !requestProperties.isEmpty()) {
      Iterator iterator = requestProperties.entrySet().iterator();
      Map.Entry entry = null;
      String key = null;
      String value = null;

      while (iterator.hasNext()) {
        entry = (Map.Entry) iterator.next();

        key = (String) entry.getKey();

        value = (String) entry.getValue();

        // Entries with an empty key or a null value are skipped rather than passed to
        // setRequestProperty.
        if (StringToolkit.hasContent(key) && value != null) connection.setRequestProperty(key, value);
      }
    }
  }

  /**
   * Applys all connection handlers.
   *
   * @param connection a URL connection.
   * @return the connection
   */
  private URLConnection applyConnectionHandlers(URLConnection connection) {
    if (connectionHandlers != null) {
      int size = connectionHandlers.size();

      // The size is read once, so handlers added during the loop are not applied to this
      // connection.
      for (int i = 0; i < size; i++) connection = ((URLConnectionHandler) connectionHandlers.get(i)).setupConnection(
          connection);
    }

    return connection;
  }

  /**
   * Parses URL spec.
   *
   * @param url   the URL.
   * @param spec  the URL spec.
   * @param start the start index.
   * @param len   the length of the spec.
   * @see java.net.URLStreamHandler#parseURL
   */
  protected void parseURL(URL url, String spec, int start, int len) {
    URLStreamHandler streamHandler = getStreamHandler(url);

    try {
      URL base = null;

      // A base is built only when the URL already holds some component, so a relative spec
      // resolves against it; otherwise the spec is parsed on its own.
      if (url.getHost() != null || url.getFile() != null || url.getPath() != null || url.getPort() != -1 || url.getAuthority() != null || url.getUserInfo() != null) base = new URL(
          null, url.toExternalForm(), streamHandler);

      URL temp = new URL(base, spec, streamHandler);

      setURL(url, temp.getProtocol(), temp.getHost(), temp.getPort(), temp.getAuthority(), temp.getUserInfo(), temp
          .getPath(), temp.getQuery(), temp.getRef());
    } catch (MalformedURLException e) {
      // parseURL cannot declare MalformedURLException, so it is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a URL with protocol specific stream handler.
   *
   * @param url the URL.
   * @return the handles URL.
   * @throws MalformedURLException if URL spec is invalid.
   */
  private URL createHandledURL(URL url) throws MalformedURLException {
    return new URL(null, url.toExternalForm(), getStreamHandler(url));
  }

  /**
   * Returns the stream handler for protocol of the given URL.
   * Returns <code>null</code> if this handlers does not hold a matching
   * stream handler.
   *
   * @param url the URL.
   * @return the matching stream handler or <code>null</code>.
   */
  private URLStreamHandler getStreamHandler(URL url) {
    // Throws NullPointerException once the map is gone; returns null for a protocol with no
    // registered handler.
    return (URLStreamHandler) streamHandlers.get(url.getProtocol());
  }
}
