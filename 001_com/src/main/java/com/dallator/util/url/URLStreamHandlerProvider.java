package com.dallator.util.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides support for dynamically assigning a <code>URLStreamHandler</code>s to URLs.
 */
public class URLStreamHandlerProvider implements URLStreamHandlerFactory {
  /** Map of stream handlers for access by stream protocol */
  private Map streamHandlers = null;

  /**
   * Returns the URL stream handler registered for the protocol.
   *
   * @param protocol the stream protocol.
   * @return the URL stream handler for the protocol.
   */
  public URLStreamHandler createURLStreamHandler(String protocol) {
    return lookupStreamHandler(protocol);
  }

  /**
   * Looks up the URL stream handler for the given protocol, falling back to
   * the handler registered for <code>null</code>.
   * Returns <code>null</code> if no handler is found.
   *
   * @param protocol the stream protocol.
   * @return the URL stream handler for the protocol.
   */
  private URLStreamHandler lookupStreamHandler(String protocol) {
    URLStreamHandler foundStreamHandler=null;
    // An empty map is dropped to null so the default-handler lookup below is skipped.
    if (streamHandlers!=null && !streamHandlers.isEmpty()) foundStreamHandler =(URLStreamHandler)streamHandlers.get(protocol);
    else streamHandlers=null;

    // No specific handler found so try for default handler
    if (foundStreamHandler==null && streamHandlers!=null) foundStreamHandler =(URLStreamHandler)streamHandlers.get(null);
    return foundStreamHandler;
  }

  /**
   * Adds a new protocol handler.
   *
   * @param protocolHandler the protocol handler to be added.
   * @see com.dallator.util.url.URLProtocolHandler
   */
  public void addURLProtocolHandler(URLProtocolHandler protocolHandler) {
    // The same handler instance is registered for every protocol it reports.
    addURLStreamHandler(protocolHandler.protocolsHandled(), protocolHandler);
  }

  /**
   * Adds a stream handler for a number of protocols.
   *
   * @param protocols     the protocol to be handled.
   * @param streamHandler the stream handler for this protocol.
   */
  public void addURLStreamHandler(String[] protocols, URLStreamHandler streamHandler) {
    if (protocols != null) {
      for (int i = 0; i < protocols.length; ) {
        addURLStreamHandler(protocols[i++], streamHandler);
      }
    }
  }

  /**
   * Add a stream handler for a protocol.
   * If there is already a handler for this protocol it is meplaced with the
   * new handler.
   *
   * @param protocol      the protocol to be handled.
   * @param streamHandler the stream handler for this protocol.
   */
  public void addURLStreamHandler(String protocol, URLStreamHandler streamHandler) {
    // HashMap permits a null key, which is how the default handler is stored.
    if (streamHandlers == null) streamHandlers = new HashMap(4);

    streamHandlers.put(protocol, streamHandler);
  }

  /**
   * Removes a protocol handler by removal of its handled protocols.
   *
   * @param protocolHandler the protocol handler to be removed.
   */
  public void removeURLProtocolHandler(URLProtocolHandler protocolHandler) {
    String[] protocols = protocolHandler.protocolsHandled();
    if (protocols != null && streamHandlers != null) {
      // The loop stops early once the map is empty, since nothing more can match.
      for (int i = 0; i < protocols.length && !streamHandlers.isEmpty(); ) {
        removeStreamHandlerIfMatch(protocols[i++], protocolHandler);
      }
    }
  }

  /**
   * Removes a stream handler for one protocol if it is the given stream handler.
   * Returns <code>true</code> if the stream handler was indeed the one to be removed.
   *
   * @param protocol      the protocol.
   * @param streamHandler the stream handler expected for the protocol.
   * @return true if the parameters match.
   */
  private boolean removeStreamHandlerIfMatch(String protocol, URLStreamHandler streamHandler) {
    // Removal is by identity, so a protocol taken over by another handler keeps that newer
    // handler.
    if (streamHandlers.get(protocol) == streamHandler) {
      streamHandlers.remove(protocol);

      return true;
    }
    return false;
  }

  /**
   * Removes a stream handler.
   * Returns the removed stream handler.
   *
   * @param protocol the protocol to be removed.
   * @return the removed stream handler.
   */
  public URLStreamHandler removeURLStreamHandler(String protocol) {
    // Throws NullPointerException if no handler was ever added.
    return (URLStreamHandler) streamHandlers.remove(protocol);
  }
}
