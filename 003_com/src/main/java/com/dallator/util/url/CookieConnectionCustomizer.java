/*
 * Adds a Cookie request header to each configured connection, built from an insertion-ordered map
 * of names and values. configure asks buildCookieHeader for the text and sets the header only when
 * there is some. Because the map is read on every call, changes made through addCookie or
 * getCookies between connections show up in later headers.
 */
package com.dallator.util.url;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@Deprecated
public class CookieConnectionCustomizer implements ConfigurableStreamHandler.ConnectionConfigurer {
  private final Map cookies = new LinkedHashMap();

  public CookieConnectionCustomizer() {
  }

  public CookieConnectionCustomizer(String key, String value) {
    this();
    addCookie(key, value);
  }

  public CookieConnectionCustomizer(Map cookies) {
    this();
    this.cookies.putAll(cookies);
  }

  public final Object addCookie(String key, String value) {
    return cookies.put(key, value);
  }

  /**
   * Returns the live map, not a copy, so edits made here change every later header.
   */
  public final Map getCookies() {
    return cookies;
  }

  @Override
  public void configure(URLConnection connection) {
    String cookieHeader = buildCookieHeader(connection);
    if (cookieHeader != null) {
      connection.setRequestProperty("Cookie", cookieHeader);
    }
  }

  private String buildCookieHeader(URLConnection connection) {
    if (cookies != null && cookies.size() > 0) {
      StringBuilder sb = new StringBuilder();

      // an existing Cookie header is kept and extended
      String oldCookieHeader = connection.getRequestProperty("Cookie");
      if (oldCookieHeader != null) {
        sb.append(oldCookieHeader);
      }

      // A separator goes before each entry whenever text already exists, and the loop breaks after
      // the last entry. For an existing "s=0" and entries a=1 and b=null, the header becomes "s=0;
      // a=1; b".
      for (Iterator iterator = cookies.entrySet().iterator(); ; ) {
        if (sb.length() > 0) {
          sb.append(';').append(' ');
        }

        Map.Entry entry = (Map.Entry) iterator.next();
        if (entry.getKey() != null) {
          sb.append(entry.getKey());
          if (entry.getValue() != null) {
            sb.append('=').append(entry.getValue());
          }
        }
        if (!iterator.hasNext()) {
          break;
        }
      }
      if (sb.length() > 0) {
        return sb.toString();
      }
    }
    return null;
  }
}
