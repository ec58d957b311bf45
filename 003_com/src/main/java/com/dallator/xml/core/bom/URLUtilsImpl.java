/*
 * Exposes the parts of a URL supplied by a URLProvider as location-style strings such as protocol,
 * host, path, search and hash, and never throws: a missing or unparseable URL, or any failing
 * step, yields an empty string. Every getter goes through currentUrl(), which asks the provider
 * again and reparses only when the returned string differs from the last one. A change also marks
 * the query dirty, so parseSearch() lazily rebuilds searchEntries from the new query. The inner
 * URLSearchParamsImpl reads and edits that same searchEntries list, so getSearch() shows its
 * appends, deletes and sets until the provider's URL changes.
 */
package com.dallator.xml.core.bom;

import com.dallator.security.SecurityContext;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.javascript.objects.util.URLUtils;

import java.net.URL;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides a {@link URLUtils} interface for different ways of accessing the current URL
 * 
 */
public class URLUtilsImpl implements URLUtils {
  private URLSearchParamsImpl           searchParams = null;
  /**
   * Provider string last parsed successfully; null before the first refresh and "" after an empty
   * or failed value, so an unparseable string is parsed again on every call.
   */
  private String                        lastUrl;
  private URL                           url          = null;
  /**
   * True means searchEntries no longer matches url's query and must be rebuilt by parseSearch().
   */
  private boolean                       queryDirty   = true;
  /**
   * Ordered key/value pairs shared by getSearch() and URLSearchParamsImpl; duplicate keys are kept
   * in query order.
   */
  private final LinkedList<SimpleEntry<String, String>> searchEntries= new LinkedList<SimpleEntry<String, String>>();
  private final URLProvider             urlProvider;

  /**
   * Instantiates the util instance with a provider for the URL
   * @param urlProvider the provider of the current URL
   */
  public URLUtilsImpl(URLProvider urlProvider) {
    this.urlProvider = urlProvider;
  }

  @Override
  public String getHref() {
    if (currentUrl() == null) {
      return "";
    }
    try {
      return getOrigin() + getPathname() + getSearch() + getHash();
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getOrigin() {
    if (currentUrl() == null) {
      return "";
    }
    try {
      return getProtocol() + "//" + getHost();
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getProtocol() {
    URL url = currentUrl();
    if (url == null) {
      return "";
    }
    try {
      String protocol = url.getProtocol();
      if (StringUtils.isEmpty(protocol)) {
        return "";
      }
      return protocol + ":";
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getUsername() {
    URL url = currentUrl();
    if (url == null) {
      return "";
    }
    try {
      String userInfo = url.getUserInfo();
      if (userInfo == null) {
        return "";
      }
      if (!userInfo.contains(":")) {
        return userInfo;
      }
      // Only the text before the first colon is returned, so "user:pw" gives "user".
      return userInfo.substring(0, userInfo.indexOf(':'));
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getPassword() {
    URL url = currentUrl();
    if (url == null) {
      return "";
    }
    try {
      String userInfo = url.getUserInfo();
      if (userInfo == null) {
        return "";
      }
      if (!userInfo.contains(":")) {
        return "";
      }
      // Everything after the first colon is returned, so "a:b:c" gives "b:c", and user info with
      // no colon has no password.
      return userInfo.substring(userInfo.indexOf(':') + 1);
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getHost() {
    if (currentUrl() == null) {
      return "";
    }
    try {
      String hostname = getHostname();
      // With no hostname the result is "" even if the URL carries a port.
      if (StringUtils.isEmpty(hostname)) {
        return "";
      }
      String port = getPort();
      if (StringUtils.isEmpty(port)) {
        return hostname;
      }
      return hostname + ":" + port;
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getHostname() {
    URL url = currentUrl();
    if (url == null) {
      return "";
    }
    try {
      String host = url.getHost();
      if (StringUtils.isEmpty(host)) {
        return "";
      }
      return host;
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getPort() {
    URL url = currentUrl();
    if (url == null) {
      return "";
    }
    try {
      int port = url.getPort();
      // URL.getPort() returns -1 when the URL names no explicit port.
      if (port == -1) {
        return "";
      }
      if (port == 80 && url.getProtocol().equalsIgnoreCase("http")) {
        return "";
      }
      return port + "";
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getPathname() {
    URL url = currentUrl();
    if (url == null) {
      return "";
    }
    try {
      String path = url.getPath();
      if (StringUtils.isEmpty(path)) {
        return "/";
      }
      return path;
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String getSearch() {
    if (currentUrl() == null) {
      return "";
    }
    // The string is rebuilt from searchEntries rather than taken from the raw query, so edits made
    // through the search params appear here; values are written as stored, and a bare "flag" comes
    // back as "flag=".
    parseSearch();
    if (searchEntries.isEmpty()) {
      return "";
    }
    StringBuilder search = new StringBuilder();
    search.append("?");
    int nr = 0;
    for (SimpleEntry<String, String> entry : searchEntries) {
      if (nr++ > 0) {
        search.append("&");
      }
      search.append(entry.getKey()).append("=").append(entry.getValue());
    }
    return search.toString();
  }

  @Override
  public URLSearchParamsImpl getSearchParams() {
    // Created on first use and then kept for the life of this object; it holds no entries of its
    // own and always works on the outer searchEntries.
    if (searchParams == null) {
      searchParams = new URLSearchParamsImpl();
    }
    return searchParams;
  }

  @Override
  public String getHash() {
    URL url = currentUrl();
    if (url == null) {
      return "";
    }
    try {
      String ref = url.getRef();
      if (StringUtils.isEmpty(ref)) {
        return "";
      }
      return "#" + ref;
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String toString() {
    return getHref();
  }

  private URL currentUrl() {
    refreshUrl();
    return url;
  }

  private void refreshUrl() {
    // Without a provider url stays null and every getter returns "".
    if (urlProvider != null) {
      String currentValue = urlProvider.getURL();
      if (lastUrl == null || !lastUrl.equals(currentValue)) {
        // State is reset before parsing so a failed parse leaves url null and the query dirty.
        url = null;
        lastUrl = "";
        queryDirty = true;
        if (!StringUtils.isEmpty(currentValue)) {
          try {
            // The provider string is cleaned and normalized through the security context before it
            // becomes a URL.
            url = SecurityContext.trusted().getCleanURI(currentValue).normalize().toURL();
            lastUrl = currentValue;
          } catch (Exception e) {
            // an invalid URL leaves url unset
          }
        }
      }
    }
  }

  private void parseSearch() {
    refreshUrl();
    // Reparsing happens only after a URL change, so edits to searchEntries survive while the
    // provider keeps returning the same string.
    if (queryDirty) {
      searchEntries.clear();
      if (url != null) {
        String query = url.getQuery();
        if (StringUtils.isNotEmpty(query)) {
          // Empty terms are skipped, so "a=1&&b" yields the two entries a=1 and b="".
          String[] terms = query.split("&");
          for (String term : terms) {
            String[] parts = term.split("=", 2);
            // Terms are split at their first "="; "a=b=c" gives a and "b=c", and "a=" and a bare
            // "flag" give an empty value.
            if (!term.isEmpty()) {
              searchEntries.add(new SimpleEntry<String, String>(parts[0], parts.length == 2 ? parts[1] : ""));
            }
          }
        }
        // The flag is cleared only when a URL exists; while url is null, each call clears the list
        // again.
        queryDirty = false;
      }
    }
  }

  /**
   * Implements the URLSearchParams specification
   * 
   */
  public class URLSearchParamsImpl implements URLSearchParams {

    /**
     * Label that opens the toString() form.
     */
    private static final String typeName = "URLSearchParams";

    /**
     * Constructor
     */
    public URLSearchParamsImpl() {
    }

    @Override
    public void append(String key, String value) {
      // Parsing first settles any pending rebuild; otherwise a later parseSearch() would clear the
      // list and drop the entry added here.
      parseSearch();
      // Appends a specified key/value pair as a new search parameter.
      searchEntries.add(new SimpleEntry<String, String>(key, value));
    }

    @Override
    public void delete(String key) {
      parseSearch();
      // Deletes the first search parameter with the given key.
      SimpleEntry<String, String> match = null;
      for (SimpleEntry<String, String> entry : searchEntries) {
        if (entry.getKey().equals(key)) {
          match = entry;
          break;
        }
      }
      if (match != null) {
        searchEntries.remove(match);
      }
    }

    @Override
    public String get(String key) {
      // A missing key gives "" rather than null.
      parseSearch();
      // Returns the first value associated to the given search parameter.
      for (SimpleEntry<String, String> entry : searchEntries) {
        if (entry.getKey().equals(key)) {
          return entry.getValue();
        }
      }
      return "";
    }

    @Override
    public String[] getAll(String key) {
      parseSearch();
      // Returns all the values association with a given search parameter.
      List<String> values = new LinkedList<String>();
      for (SimpleEntry<String, String> entry : searchEntries) {
        if (entry.getKey().equals(key)) {
          values.add(entry.getValue());
        }
      }
      // A missing key gives an empty array.
      return values.toArray(new String[0]);
    }

    @Override
    public boolean has(String key) {
      parseSearch();
      // Returns a Boolean that indicates whether a parameter is present.

      for (SimpleEntry<String, String> entry : searchEntries) {
        if (entry.getKey().equals(key)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void set(String key, String value) {
      parseSearch();
      // Sets the given value on every search parameter with the given key,
      // or appends a new parameter if there is none.

      boolean found = false;
      for (SimpleEntry<String, String> entry : searchEntries) {
        if (entry.getKey().equals(key)) {
          found = true;
          entry.setValue(value);
        }
      }
      if (!found) {
        append(key, value);
      }
    }

    @Override
    public String toString() {
      // Produces a form such as "URLSearchParams { a: 1, b: 2 }", or "URLSearchParams {  }" when
      // empty.
      parseSearch();
      StringBuilder sb = new StringBuilder();
      sb.append(typeName);
      sb.append(" { ");
      int count = 0;
      for (SimpleEntry<String, String> entry : searchEntries) {
        if (count++ > 0) {
          sb.append(", ");
        }
        sb.append(entry.getKey());
        sb.append(": ");
        sb.append(entry.getValue());
      }
      sb.append(" }");
      return sb.toString();
    }
  }
}
