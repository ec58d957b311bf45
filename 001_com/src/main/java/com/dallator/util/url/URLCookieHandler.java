package com.dallator.util.url;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets up cookies on a URL connection.
 */
public class URLCookieHandler implements URLManager.URLConnectionSetupHandler {
  /** the cookies */
  private final Map cookies;

  public URLCookieHandler(){
    cookies = new LinkedHashMap();
  }

  /**
   * The map keeps insertion order, so cookies appear in the header in the order they were put.
   */
  public URLCookieHandler(String cookieName, String cookieValue){
    this();
    put(cookieName, cookieValue);
  }

  public URLCookieHandler(Map cookieMap){
    this();
    // A null map throws NullPointerException here.
    cookies.putAll(cookieMap);
  }
  /**
   * Adds a cookie.
   *
   * @param cookieName the name of the cookie.
   * @param value the cookie value.
   * @return the cookie value.
   */
  public final Object put(String cookieName, String value) {
    return cookies.put(cookieName, value);
  }


  /**
   * Returns the cookie map.
   *
   * @return the cookie map.
   */
  public final Map getCookieMap() {
    // The live map is returned; changes to it affect later headers.
    return cookies;
  }

  /**
   * Applies a "Cookie" header to the connection request properties if there
   * are any cookies known.
   *
   * @param connection the URL conncetion.
   * @see com.dallator.util.url.URLManager.URLConnectionSetupHandler#setupConnection(java.net.URLConnection)
   */
  public void setupConnection(URLConnection connection) {
    String cookieValue = buildCookieHeader(connection);

    if (cookieValue != null) connection.setRequestProperty("Cookie", cookieValue);
  }

  private String buildCookieHeader(URLConnection connection) {
    if (cookies != null && cookies.size() > 0) {
      StringBuffer cookieString = new StringBuffer();
      // check if there allready is a cookie value
      String existing = connection.getRequestProperty("Cookie");

      // Cookies already set on the connection are kept and ours appended after them.
      if (existing != null) cookieString.append(existing);

      Iterator cookieEntries = cookies.entrySet().iterator();
      Map.Entry cookieEntry = null;

      // do-while is safe because the size check above guarantees at least one entry.
      do {
        // if we have a value in our string
        if (cookieString.length() > 0) // the value ends with ; and is followed by a space
        cookieString.append(';').append(' ');

        cookieEntry = (Map.Entry) cookieEntries.next();

        if (cookieEntry.getKey() != null) {
          cookieString.append(cookieEntry.getKey());

          // Example: {a=1, b=null} after existing "x=9" gives "x=9; a=1; b".
          if (cookieEntry.getValue() != null) cookieString.append('=').append(cookieEntry.getValue());
        }
      } while (cookieEntries.hasNext());

      if (cookieString.length() > 0) return cookieString.toString();
    }

    return null;
  }
}
