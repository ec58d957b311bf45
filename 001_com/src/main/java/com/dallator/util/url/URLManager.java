package com.dallator.util.url;

import com.dallator.util.StringToolkit;
import com.dallator.util.url.data.DataURLProtocolHandler;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages URLs and the stream protocol resolving them.
 * It supports to customize URL stream protocol and connections in a
 * common way. 
 */
public class URLManager extends URLStreamHandler {
  /** parent URL manager if any. */
  private final URLManager parent;

  /** the stream handler factory. */
  private URLStreamHandlerFactory urlStreamHandlerFactory = new URLStreamHandlerProvider();

  /** connection handler list. */
  private List connectionSetupHandlers = new ArrayList(5);

  /** the authorization username. */
  private String username = null;

  /** the authorization password. */
  private String password = null;

  /**
   * Consturcts a URL manager.
   *
   */
  public URLManager() {
    // Only the root manager gets the data handler; children built through the private constructor
    // start with an empty provider.
    this(null);
    ((URLStreamHandlerProvider) getUrlStreamHandlerFactory()).addURLProtocolHandler(new DataURLProtocolHandler());
  }

  private URLManager(URLManager parent){
    this.parent = parent;
  }

  /**
   * Returns the stream handler factory assigned to this manager.
   *
   * @return the URL stream handler factory.
   */
  public URLStreamHandlerFactory getUrlStreamHandlerFactory() {
    return urlStreamHandlerFactory;
  }


  /**
   * This method sets the stream handler factory for this manager.
   * The factory may be <code>null</code>.
   *
   * @param factory the URL stream handler factory.
   */
  public void setUrlStreamHandlerFactory(URLStreamHandlerFactory factory) {
    if (urlStreamHandlerFactory != factory) {
      urlStreamHandlerFactory = factory;
    }
  }

  /**
   * Returns a copy of the connection setup handler list.
   * Returns <code>null</code> if the list is empty.
   *
   * @return list of connection setup handlers.
   */
  public URLConnectionSetupHandler[] getUrlConnectionSetupHandlers() {
    if (getUrlConnectionSetupHandlerListSize() > 0) {
      return (URLConnectionSetupHandler[]) connectionSetupHandlers.toArray(new URLConnectionSetupHandler[connectionSetupHandlers.size()]);
    } else {
      return null;
    }
  }

  /**
   * Returns the number of connection setup handlers in the list.
   *
   * @return the connection setup handler list size.
   */
  public final int getUrlConnectionSetupHandlerListSize() {
    return connectionSetupHandlers.size();
  }

  /**
   * Removes all connection setup handlers from the list.
   */
  public final void clearUrlConnectionSetupHandlerList() {
    connectionSetupHandlers.clear();
  }

  /**
   * Returns a connection setup handler from the list.
   *
   * @param index the index in the list.
   * @return the connection setup handler.
   */
  public final URLConnectionSetupHandler getUrlConnectionSetupHandler(int index) {
    return (URLConnectionSetupHandler) connectionSetupHandlers.get(index);
  }

  /**
   * Removes a connection setup handler from the list.
   *
   * @param index the index in the list.
   * @return the removed connection setup handler.
   */
  public final URLConnectionSetupHandler removeUrlConnectionSetupHandler(int index) {
    return (URLConnectionSetupHandler) connectionSetupHandlers.remove(index);
  }

  /**
   * Adds a new connection setup handler to the list.
   *
   * @param urlConnectionSetupHandler a connection setup handler.
   */
  public final void addUrlConnectionSetupHandler(URLConnectionSetupHandler urlConnectionSetupHandler) {
    connectionSetupHandlers.add(urlConnectionSetupHandler);
  }

  /**
   * Adds a new connection setup handler to the list.
   *
   * @param index                     the index in the list.
   * @param urlConnectionSetupHandler a connection setup handler.
   */
  public final void addUrlConnectionSetupHandler(int index, URLConnectionSetupHandler urlConnectionSetupHandler) {
    connectionSetupHandlers.add(index, urlConnectionSetupHandler);
  }

  /**
   * Sets a credentials for this URL manager.
   * If both parameters are non-empty, HTTP connections are wrapped for authentication.
   *
   * @param username username or <code>null</code>.
   * @param password password or <code>null</code>.
   */
  public final void setCredentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public URLManager getParentURLManager(){
    return parent;
  }

  public URLManager createChildURLManager(){
    return new URLManager(this);
  }

  /**
   * Opens a connection depending on the URL and the credentials.
   *
   * @param url the URL.
   * @return the URL connection.
   * @throws IOException if an I/O error occurs.
   * @see java.net.URLStreamHandler#openConnection
   */
  protected URLConnection openConnection(URL url) throws IOException {
    URL urlHandled = createURL(url);
    if (urlHandled != null){
      URLConnection connection = urlHandled.openConnection();
      for (int i = 0; i < getUrlConnectionSetupHandlerListSize(); i++) {
        getUrlConnectionSetupHandler(i).setupConnection(connection);
      }

      // Wrapping needs both credentials non-empty and an HTTP connection; otherwise the plain
      // connection is returned.
      if (StringToolkit.isEmpty(username) || StringToolkit.isEmpty(password) || !(connection instanceof HttpURLConnection)) {
        return connection;
      } else{
        try {
          // The wrapper is loaded reflectively, so this class works without it on the classpath.
          Class wrapperClass = Class.forName("com.dallator.util.url.AuthenticatingURLConnectionWrapper");
          Class authClasses[] = {HttpURLConnection.class, String.class, String.class};
          Constructor authenticatingURLConnectionWrapperConstructor = wrapperClass.getConstructor(authClasses);

          Object authenticatingURLConnectionWrapper = authenticatingURLConnectionWrapperConstructor.newInstance(new Object[] {connection, username, password});

          return (HttpURLConnection) authenticatingURLConnectionWrapper;
        } catch (Throwable e) {
          // the wrapper is optional, fall back to the plain connection
          return connection;
        }
      }
    } else return null;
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
    // A child with no handler for the protocol looks the handler up along its parent chain; if
    // none has one, parsing uses a null handler, i.e. the JDK default.
    for (URLManager manager = parent; streamHandler == null && manager != null; manager = manager.parent){
      streamHandler = manager.getStreamHandler(url);
    }
    {
      try {
        URL base = null;
        if (url.getHost() != null || url.getFile() != null || url.getPath() != null || url.getPort() != -1 || url.getAuthority() != null || url.getUserInfo() != null) {
          // This assertion fails for URLs with a file or path but no host when assertions are
          // enabled.
          assert url.getHost() != null;
          base = createURLWithHandler(url, streamHandler);
        }
        URL temp = new URL(base, spec, streamHandler);

        // setURL is protected, which is why the result is copied from the temporary URL instead of
        // returned.
        super.setURL(url, temp.getProtocol(), temp.getHost(), temp.getPort(), temp.getAuthority(), temp.getUserInfo(), temp.getPath(), temp.getQuery(), temp.getRef());
      } catch (MalformedURLException e) {
        // parseURL cannot throw checked exceptions, so the failure is wrapped unchecked with its
        // message kept.
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }

  /**
   * Creates a URL with protocol specific stream handler.
   *
   * @param url the URL.
   * @return the handles URL.
   * @throws MalformedURLException if URL spec is invalid.
   */
  private URL createURL(URL url) throws MalformedURLException {
    URLStreamHandler streamHandler = getStreamHandler(url);
    // Resolution walks up to the nearest manager whose factory knows the protocol.
    if (streamHandler == null && parent != null){
      return parent.createURL(url);
    } else {
      return createURLWithHandler(url, streamHandler);
    }
  }

  private URL createURLWithHandler(URL url, URLStreamHandler streamHandler) throws MalformedURLException {
    return new URL(null, url.toExternalForm(), streamHandler);
  }

  /**
   * Returns the stream handler for protocol of the given URL.
   * Returns <code>null</code> if this manager does not hold a matching
   * stream handler. This can might indicate to lookup the parent URL manager.
   *
   * @param url the URL.
   * @return the matching stream handler or <code>null</code>.
   */
  private URLStreamHandler getStreamHandler(URL url) {
    // With a null factory every protocol falls through to the parent or the JDK default handler.
    return urlStreamHandlerFactory != null ? urlStreamHandlerFactory.createURLStreamHandler(url.getProtocol()) : null;
  }

  public URL newURL(URL url) throws MalformedURLException {
    // URLs built here route parsing and opening through this manager.
    return new URL(null, url.toExternalForm(), this);
  }

  public URL newURL(URL context, String spec) throws MalformedURLException {
    return new URL(context, spec, this);
  }

  public URL newURL(String spec) throws MalformedURLException {
    return newURL(null, spec);
  }

  public URL uriToUrl(URI uri) throws MalformedURLException {
    return newURL(uri.toString());
  }

  /**
   * This interface defines connection setup handlers.
   * A handler is used to massage the connection coming from an URL.
   */
  public interface URLConnectionSetupHandler {
    /**
     * Configures an URL connection.
     *
     * @param connection the connection.
     */
    void setupConnection(URLConnection connection);
  }
}
