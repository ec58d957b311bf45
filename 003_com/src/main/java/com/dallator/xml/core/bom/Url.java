/*
 * Implements the script-visible URL object by holding a URL as separate components: protocol,
 * username, password, hostname, port, pathname, search parameters and hash. The constructor and
 * the href setter run parse(), which lets java.net.URL split the string, resolving it against a
 * base when one is given, and then feeds each piece through its setter so the same encoding and
 * defaults apply as when a script sets that component. The serialized URL is never stored;
 * toString() and href rebuild it on each call through rebuildUrl(), with the search part coming
 * from a UrlSearchParams object. Static createObjectURL and revokeObjectURL add and remove blob
 * data with the window's blob stream handler.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.FunctionObject;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.annotations.JSConstructor;
import com.dallator.mozilla.javascript.annotations.JSFunction;
import com.dallator.mozilla.javascript.annotations.JSGetter;
import com.dallator.mozilla.javascript.annotations.JSSetter;
import com.dallator.security.SecurityContext;
import com.dallator.util.StringUtils;
import com.dallator.util.url.BlobUrlHandler;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.UrlEncoder;
import com.dallator.xml.core.bom.script.JsToolkit;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * Implements the JavaScript URL object
 * 
 */
public class Url extends ScriptableObject {

  /**
   * Script names under which finishInit registers the two static functions.
   */
  private static final String       REVOKE_OBJECT_URL  = "revokeObjectURL";
  private static final String       CREATE_OBJECT_URL  = "createObjectURL";

  private static final String       FTP                 = "ftp";
  private static final String       FILE                = "file";
  private static final String       GOPHER              = "gopher";
  private static final String       HTTP                = "http";
  private static final String       HTTPS               = "https";
  private static final String       WS                  = "ws";
  private static final String       WSS                 = "wss";

  /**
   * Its keys define the special schemes; file maps to null, so defaultPort() treats its default as
   * 0.
   */
  private static final Map<String, Integer> DEFAULT_PORTS = new HashMap<String, Integer>();

  private static final String       FILE_PREFIX        = FILE + ":/";
  private static final String       FILE_TRIPLE_PREFIX = FILE + ":///";
  private static final String       INVALID_URL_FORMAT = "Not a valid URL: %s";
  private static final String       NO_PROTOCOL_MESSAGE= "No protocol";
  private static final long         serialVersionUID   = -2074669149595716095L;
  /**
   * Used both as the script class name and in error messages.
   */
  public static final String        CLASS_NAME         = "URL";

  static {
    DEFAULT_PORTS.put(FTP, 21);
    DEFAULT_PORTS.put(FILE, null);
    DEFAULT_PORTS.put(GOPHER, 70);
    DEFAULT_PORTS.put(HTTP, 80);
    DEFAULT_PORTS.put(HTTPS, 443);
    DEFAULT_PORTS.put(WS, 80);
    DEFAULT_PORTS.put(WSS, 443);
  }

  /*
   * The url's protocol scheme including the colon, e.g. "http:"
   */
  private String                    protocol;

  /*
   * The url scheme is one of the known schemes of the default port table.
   */
  private boolean                   special;

  /*
   * The url scheme is "file"
   */
  private boolean                   fileScheme;
  
  /*
   * The url username
   */
  private String                    username;
  
  /*
   * The url password
   */
  private String                    password;
  
  /*
   * the url hostname "localhost"
   */
  private String                    hostname;
  
  /*
   * The url port "8080"
   */
  private String                    port;
  
  /**
   * The url pathname
   */
  private String                    pathname;

  /*
   * The url hash (internal anchor) "#top"
   */
  private String                    hash;

  /*
   * The params object for this URL
   */
  private final UrlSearchParams     searchParams;

  /**
   * Constructor.
   */
  public Url() {
    super();
    searchParams = null;
  }

  private Url(String url, String base, UrlSearchParams searchParams, Scriptable scope) {
    // When no params object is given, as in createObjectUrl, a fresh one is created; parse errors
    // propagate to the caller.
    this.searchParams = (searchParams != null ? searchParams : new UrlSearchParams());
    parse(url, base);
  }

  @JSConstructor
  public static Scriptable constructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
    // At least one argument is required; the error reports 1 expected against the count given.
    if (args == null || args.length == 0) {
      throw JsToolkit.ErrorBuilder.build(JsToolkit.ErrorBuilder.ErrorSource.CONSTRUCTOR, JsToolkit.ErrorBuilder.ErrorReason.INSUFFICIENT_ARGUMENTS, CLASS_NAME, 1, (args == null ? 0 : args.length));
    }
    String input = null;
    String base = null;
    if (args.length > 0) {
      input = ScriptRuntime.toString(args[0]);
      if (args.length > 1) {
        // The base is used only when a second argument is present.
        base = ScriptRuntime.toString(args[1]);
      }
    }
    Scriptable scope = ScriptableObject.getTopLevelScope(ctorObj);

    // The params object is made by the script's own URLSearchParams constructor, looked up in the
    // top-level scope, so it is a scriptable object belonging to that scope.
    UrlSearchParams searchParams = (UrlSearchParams) (((Function) ScriptableObject.getProperty(scope, "URLSearchParams")).construct(cx, scope, new Object[] {}));

    Url url = new Url(input, base, searchParams, ctorObj);
    // The new object is placed in the same parent scope as the constructor.
    url.setParentScope(ctorObj.getParentScope());
    return url;
  }

  public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
    // Both functions are attached to the constructor, not the prototype, and receive the current
    // window when called.
    JsToolkit.addWindowAwareStaticFunction(constructor, CREATE_OBJECT_URL, Url::createObjectUrl);
    JsToolkit.addWindowAwareStaticFunction(constructor, REVOKE_OBJECT_URL, Url::revokeObjectUrl);
  }

  /**
   * Gets the URL
   * @return the serialized url
   */
  @JSGetter
  public String getHref() {
    return toString();
  }

  /**
   * Sets the URL
   * @param href the URL
   */
  @JSSetter
  public void setHref(String href) {
    parse(href, null);
  }
  
  /**
   * Returns the origin of the URL. 
   * For special schemes: includes protocol, hostname, and port.
   * @return the serialized origin, or null if scheme is not special
   */
  @JSGetter
  public String getOrigin() {
    if (isSpecial()) {
      return getProtocol() + "//" + getHost();
    }
    return null;
  }  
  
  /**
   * Represents the URL protocol scheme
   * @return the protocol
   */
  @JSGetter
  public String getProtocol() {
    return protocol;
  }

  /**
   * Sets the URL protocol scheme
   * @param protocol the protocol
   */
  @JSSetter
  public void setProtocol(String protocol) {
    try {
      // A null or empty value throws, yet the finally block still recomputes the scheme flags.
      if (!StringUtils.isNotEmpty(protocol)) {
        throw JsToolkit.ErrorBuilder.build(NO_PROTOCOL_MESSAGE);
      }
      if (protocol.contains(":")) {
        protocol = protocol.substring(0, protocol.indexOf(":"));
      }
      while (protocol.endsWith("/")) {
        protocol = protocol.substring(0, protocol.lastIndexOf("/"));
      }
      // An invalid scheme is ignored silently and the previous protocol stays.
      if (UrlEncoder.UrlComponent.SCHEME.isValid(protocol)) {
          this.protocol = protocol + ":";
      }
    }
    finally {
      // The special and file flags must follow every protocol change because the port, pathname
      // and origin logic read them.
      updateSchemeFlags();
    }
  }

  /**
   * Gets the URL username
   * @return the username
   */
  @JSGetter
  public String getUsername() {
    return username;
  }

  /**
   * Sets the URL username
   * @param username the username
   */
  @JSSetter
  public void setUsername(String username) {
    // Userinfo can be set only when there is a hostname and the scheme is not file.
    if (cannotModifyHost()) {
      return;
    }
    // The value is percent-encoded for the userinfo component; null or empty becomes "".
    this.username = encodeComponent(username,UrlEncoder.UrlComponent.USER_INFO);
  }

  /**
   * Gets the URL password
   * @return the password
   */
  @JSGetter
  public String getPassword() {
    return password;
  }

  /**
   * Sets the URL password
   * @param password the password
   */
  @JSSetter
  public void setPassword(String password) {
    if (cannotModifyHost()) {
      return;
    }
    this.password = encodeComponent(password,UrlEncoder.UrlComponent.USER_INFO);
  }

  /**
   * Gets the host
   * @return the host
   */
  @JSGetter
  public String getHost() {
    String hostname = getHostname();
    if (StringUtils.isNotEmpty(hostname)) {
        String port = getPort();
        // The port is appended only when it is non-empty, so hostname "a.com" with port "8080"
        // gives "a.com:8080".
        return getHostname() + (StringUtils.isNotEmpty(port) ? ":" + port : "");
    }
    return hostname;
  }

  /**
   * Sets the host
   * @param host the host
   */
  @JSSetter
  public void setHost(String host) {
    if (isLocked()) {
      return;
    }
    String hostname = null;
    String port = null;
    if (StringUtils.isNotEmpty(host)) {
      if (host.contains(":")) {
        // With limit -1 a trailing colon keeps an empty port, so "a.com:" clears the port; text
        // after a second colon is dropped, so "a:1:2" gives port "1".
        String[] parts = host.split(":", -1);
        hostname = parts[0];
        port = parts[1];
      }
      else {
        hostname = host;
        // A host without a colon keeps the current port.
        port = getPort();
      }
    }
    // A null or empty host clears both the hostname and the port.
    setHostname(hostname);
    setPort(port);
  }

  /**
   * Gets the host name
   * @return the hostname
   */
  @JSGetter
  public String getHostname() {
    return (hostname != null ? hostname : "");
  }

  /**
   * Sets the hostname
   * @param hostname the hostname
   */
  @JSSetter
  public void setHostname(String hostname) {
    if (isLocked()) {
      return;
    }
    if (StringUtils.isNotEmpty(hostname)) {
        // Hostnames are stored in lower case; an empty value becomes null, which getHostname()
        // reports as "".
        this.hostname = hostname.toLowerCase();
    }
    else {
      this.hostname = null;
    }
  }

  /**
   * Gets the port
   * @return the port
   */
  @JSGetter
  public String getPort() {
    return port;
  }

  /**
   * Sets the port
   * @param port the port
   */
  @JSSetter
  public void setPort(String port) {
    if (isLocked()) {
      return;
    }
    // An empty port is set to "" here and then reaches the NumberFormatException branch below,
    // which also sets "".
    if (StringUtils.isEmpty(port)) {
      this.port = "";
    }
    try {
      int portValue = Integer.parseInt(port);
      // Negative values are stored as "0".
      if (portValue < 0) {
        this.port = 0 + "";
      }
      else if (portValue != defaultPort()) {
        this.port = portValue + "";
      }
      else {
        this.port = "";
      }
    }
    catch (NumberFormatException e) {
      this.port = "";
    }
  }

  /**
   * Represents the URL path name
   * @return the pathname
   */
  @JSGetter
  public String getPathname() {
    return pathname;
  }
  
  /**
   * Sets the URL path name
   * @param pathname the pathname
   */
  @JSSetter
  public void setPathname(String pathname) {
      if (pathname == null) {
          pathname = "";
      }
      // All leading slashes are removed, and special schemes get exactly one back, so "//a/b"
      // becomes "/a/b", while a non-special "a/b" stays "a/b".
      while (pathname.startsWith("/")) {
          pathname = pathname.substring(1);
      }
      if (isSpecial()) {
          pathname = "/" + pathname;
      }
      // The path is percent-encoded for the path component; an empty non-special path stays "".
      this.pathname = encodeComponent(pathname, UrlEncoder.UrlComponent.PATH);
  }

  /**
   * Represents the URL search string
   * @return the search
   */
  @JSGetter
  public String getSearch() {
    // The search string is whatever the params object serializes to, and is "" when it holds no
    // entries.
    if (searchParams.entryCount() > 0) {
        return "?" + searchParams.toString();
    }
    return "";
  }

  /**
   * Sets the URL search string
   * @param search the search string
   */
  @JSSetter
  public void setSearch(String search) {
    if (StringUtils.isNotEmpty(search)) {
      // Every leading "?" is removed before the rest is parsed into the params; null or empty
      // clears them.
      while (search.startsWith("?")) {
        search = search.substring(1);
      }
      searchParams.parseQuery(search);
    }
    else {
      searchParams.clear();
    }
  }

  /**
   * Gets the URL search parameters
   * @return the search parameters
   */
  @JSGetter
  public UrlSearchParams getSearchParams() {
    return searchParams;
  }

  /**
   * Gets the URL hash string (internal anchor)
   * @return the hash
   */
  @JSGetter
  public String getHash() {
    return hash;
  }

  /**
   * Sets the URL hash string (internal anchor)
   * @param hash the hash
   */
  @JSSetter
  public void setHash(String hash) {
    // One leading "#" is removed and added back after fragment encoding, so "#top" stays "#top"
    // and a lone "#" or an empty value gives "".
    if (hash != null && hash.startsWith("#")) {
      hash = hash.substring(1);
    }
    if (StringUtils.isNotEmpty(hash)) {
        this.hash = "#" + encodeComponent(hash, UrlEncoder.UrlComponent.FRAGMENT);
    }
    else {
      this.hash = "";
    }
  }
	
	/** 
	 * Gets the serialized URL
     * @return the url
     */
	@JSFunction
	@Override
    public String toString() {
      // The URL is rebuilt and validated on every call rather than cached.
      String contents = rebuildUrl().toExternalForm();
      if (isFileScheme() && contents.startsWith(FILE_PREFIX) && !contents.startsWith(FILE_TRIPLE_PREFIX)) {
          contents = FILE_TRIPLE_PREFIX+contents.substring(FILE_PREFIX.length());
      }
      return contents;
    }
	
    @JSFunction
    public String toJSON() {
        // JSON serialization gives the same string as href.
        return toString();
    }
    
    /**
     * 
     * @see com.dallator.mozilla.javascript.ScriptableObject#getClassName()
     */
    @Override
    public String getClassName() {
      return CLASS_NAME;
    }

    private static String createObjectUrl(WindowImpl window, Object... args) {
      Object firstArgument = JsToolkit.getArgument(args, 0);
      // The first argument must be the Blob object to be represented.
      byte[] data = null;
      String type = null;
      // Any argument that is not a Blob leaves data null, which leads to the INVALID_TYPE error
      // below.
      if (firstArgument instanceof Blob) {
        data = ((Blob) firstArgument).getData();
        type = ((Blob) firstArgument).getType();
      }
      if (data != null) {
        String origin = null;
        if (StringUtils.isNotEmpty(window.getLocation().getHref())) {
          try {
            Url url = new Url(window.getLocation().getHref(), null, null, null);
            if (!url.isFileScheme()) {
              origin = url.getOrigin();
            }
          }
          catch (Exception ignored) {
          }
        }
        String blobURL = "blob:" + origin + "/" + UUID.randomUUID().toString();
        BlobUrlHandler handler = getBlobHandler(window);
        // The blob handler stores the data under the generated URL and its return value is what
        // the script gets.
        return handler.addBlob(blobURL, type, data);
      }
      throw JsToolkit.ErrorBuilder.build(JsToolkit.ErrorBuilder.ErrorSource.FUNCTION, JsToolkit.ErrorBuilder.ErrorReason.INVALID_TYPE, CREATE_OBJECT_URL, CLASS_NAME, "Blob", ScriptRuntime.toString(firstArgument));
    }

    private static Object revokeObjectUrl(WindowImpl window, Object... args) {
      // A null argument does nothing; the result is undefined either way.
      String url = JsToolkit.getArgumentAsString(args, 0);
      if (url != null) {
        BlobUrlHandler handler = getBlobHandler(window);
        handler.removeBlob(url);
      }
      return JsToolkit.UNDEFINED;
    }
    
  /**
   * Deserialize a URL
   */
  private void parse(String url, String base) {
    URL deserializedURL = null;
    try {
      if (base != null) {
        deserializedURL = SecurityContext.inert().newURL(base, url);
      }
      else {
        deserializedURL = SecurityContext.inert().newURL(url);
      }
      // The protocol must be set first because the hostname, pathname and port steps depend on the
      // scheme flags and the default port.
      setProtocol(deserializedURL.getProtocol().toLowerCase());
      if (isSpecial()) {
          setHostname(deserializedURL.getHost());
          setPathname(deserializedURL.getPath());
      }
      else {
          // For non-special schemes the host is folded into the pathname, so host "bar" and path
          // "/baz" give pathname "bar/baz" and no hostname.
          setHostname(null);
          setPathname(deserializedURL.getHost()+deserializedURL.getPath());
      }
      // URL.getPort() is -1 when no port is given, which becomes "".
      setPort(deserializedURL.getPort() <= 0 ? "" : deserializedURL.getPort() + "");
      setSearch(deserializedURL.getQuery());
      // The "#" is added because setHash() expects it and strips it before encoding.
      setHash(deserializedURL.getRef() != null ? "#" + deserializedURL.getRef() : null);
      String userInfo = deserializedURL.getUserInfo();
      if (StringUtils.isNotEmpty(userInfo)) {
        if (userInfo.contains(":")) {
          // With limit -1, "u:" keeps an empty password; text after a second colon is dropped.
          String[] parts = userInfo.split(":", -1);
          // Userinfo is set after the hostname so the cannotModifyHost() check sees the new host.
          setUsername(parts[0]);
          setPassword(parts[1]);
        }
        else {
          setUsername(userInfo);
        }
      }
      else {
        // The fields are written directly so userinfo from a previous parse is cleared even where
        // the setters would refuse.
        this.username = "";
        this.password = "";
      }
      // The result is discarded; rebuilding only makes parse() throw when the components cannot
      // form a valid URL.
      rebuildUrl(); // last step to validate the state.
    }
    catch (MalformedURLException e) {
      // Only MalformedURLException is turned into the script error "Not a valid URL: ..."; other
      // exceptions pass through unchanged.
      throw JsToolkit.ErrorBuilder.build(String.format(INVALID_URL_FORMAT, e.getMessage()));
    }
  }

  /**
   * Re-serialize the URL
   * @return the serialized url
   */
  private URL rebuildUrl() {
    try {
      StringBuilder builder = new StringBuilder();
      builder.append(getProtocol());
      // "//" is written only when there is a host, so a hostless URL is serialized as protocol
      // followed directly by its path.
      if (StringUtils.isNotEmpty(getHost())) {
          builder.append("//");
      }
      builder.append(buildUserInfo());
      builder.append(getHost());
      // An empty pathname is written as "/".
      builder.append(StringUtils.isEmpty(getPathname()) ? "/" : getPathname());
      builder.append(getSearch());
      builder.append(getHash());
      URL newUrl = SecurityContext.inert().newURL(builder.toString());
      // The assembled string is parsed, cleaned and normalized, then parsed again, and both parse
      // failures become the same invalid-URL script error.
      URI clean = SecurityContext.trusted().getCleanURI(newUrl.toExternalForm()).normalize();
      URL ret = SecurityContext.inert().newURL(clean.toString());
      return ret;
    }
    catch (MalformedURLException | URISyntaxException e) {
      throw JsToolkit.ErrorBuilder.build(String.format(INVALID_URL_FORMAT, e.getMessage()));
    }
  }

  private String encodeComponent(String urlComponent,UrlEncoder.UrlComponent segment) {
    // Null or empty input gives "" without calling the encoder.
    if (StringUtils.isEmpty(urlComponent)) {
      return "";
    }
      return UrlEncoder.encode(urlComponent, StringUtils.UTF8_CHARSET, segment);
  }

  private String buildUserInfo() {
    String username = getUsername();
    String password = getPassword();
    // This gives "user:pw@", "user@" when there is no password, and "" when there is no username,
    // even if a password is set.
    return (StringUtils.isNotEmpty(username) ? username + (StringUtils.isNotEmpty(password) ? ":" + password : "") + "@" : "");
  }

  private boolean isSpecial() {
      return special;
  }

  private String schemeName() {
    String p = getProtocol();
    // The trailing colon is dropped, so "http:" gives "http"; this requires the protocol to be
    // set.
    return p.substring(0, p.length() - 1);
  }

  private int defaultPort() {
    Integer port = DEFAULT_PORTS.get(schemeName());
    // Unknown schemes and file both give 0.
    return (port != null ? port : 0);
  }

  private void updateSchemeFlags() {
    String scheme = schemeName();
    fileScheme = "file".equals(scheme);
    // A scheme is special when it is a key of DEFAULT_PORTS, and file is one of those keys.
    special = DEFAULT_PORTS.keySet().contains(scheme);
  }
  
  private static BlobUrlHandler getBlobHandler(WindowImpl window) {
    // The window's stream handler is cast to DefaultURLHandler, and the handler it registers for
    // "blob" is returned.
    return (BlobUrlHandler) ((DefaultURLHandler) window.getViewRoot().getURLStreamHandler()).getStreamHandler("blob");    
  }
  
  private boolean isFileScheme() {
      return fileScheme;
  }

  private boolean cannotModifyHost() {
      return StringUtils.isEmpty(getHostname()) || isLocked() || isFileScheme();
  }

  private boolean isLocked() {
      // Always false, so the host, hostname and port setters are never blocked by this check.
      return false;
  }
}
