package com.dallator.xml.core.javascript.objects;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.security.SecurityContext;
import com.dallator.util.TextUtils;
import com.dallator.util.url.BlobUrlHandler;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.UrlEncoder;
import com.dallator.util.url.UrlEncoder.UrlComponent;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.dom.UrlProto;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.DOMException;

/**
 * Exposed to scripts as URL. Components are kept separately and normalised by their setters, and
 * toString reassembles and revalidates them on every call.
 */
@JSName(name = "URL")
@JsToString
public class Url implements UrlProto {


    @HideFromJs
    public static final String STATIC_FUNCTION_REVOKE_OBJECT_URL = "revokeObjectURL";
    @HideFromJs
    public static final String STATIC_FUNCTION_CREATE_OBJECT_URL = "createObjectURL";

    private static final String FTP_SCHEME = "ftp";
    private static final String FILE_SCHEME = "file";
    private static final String GOPHER_SCHEME = "gopher";
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String WS_SCHEME = "ws";
    private static final String WSS_SCHEME = "wss";

    // @formatter:off
    private static final Map<String, Integer> DEFAULT_PORTS = new HashMap<>();
    static {
    	// The keys of this map define the special schemes used by updateSchemeFlags. File maps to
    	// null, so defaultPort gives 0 for it.
    	DEFAULT_PORTS.put(FTP_SCHEME, 21);
    	DEFAULT_PORTS.put(FILE_SCHEME, null);
    	DEFAULT_PORTS.put(GOPHER_SCHEME, 70);
    	DEFAULT_PORTS.put(HTTP_SCHEME, 80);
    	DEFAULT_PORTS.put(HTTPS_SCHEME, 443);
    	DEFAULT_PORTS.put(WS_SCHEME, 80);
    	DEFAULT_PORTS.put(WSS_SCHEME, 443);
    }
    // @formatter:on

    private static final String INVALID_URL_FORMAT = "Not a valid URL: %s";
    private static final String NO_PROTOCOL_MESSAGE = "No protocol";

    private final UrlSearchParams searchParams;

    /**
     * Both flags are derived from protocol by updateSchemeFlags and must be refreshed whenever
     * protocol changes.
     */
    private boolean specialScheme;
    private boolean fileScheme;

    private String protocol;
    private String hostname;
    private String port;
    private String pathname;
    private String hash;
    private String username;
    private String password;



    /**
     * Initializes a URL and parses the URL and performs initial processing of the URL.
     *
     * @param scriptContext the current script context
     * @param bridge        the java<>js bridge
     * @param url           The input url string
     * @param base          The optional base if relative is passed
     */
    public Url(ScriptContext scriptContext, ObjectBridge bridge, String url, String base) {
        // The search params must exist before parseUrl, because parseUrl calls setSearch on them.
        this.searchParams = new UrlSearchParams(scriptContext, bridge);
        this.parseUrl(url, base);
    }



    /**
     * Initializes a URL and parses the URL and performs initial processing of the URL.
     *
     * @param scriptContext the current script context,
     * @param bridge        The java<>js bridge
     * @param args          The arguments passed to the URL prototype
     */
    public Url(ScriptContext scriptContext, ObjectBridge bridge, Value[] args) {
        // At least one argument is required. A second argument, if present, is the base for a
        // relative url.
        if (args == null || args.length == 0) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
                    "Could not not initialize 'URL' because no arguments have been specified, but at least 1 was expected");
        }

        String urlString = (String)bridge.fromJs(args[0], String.class, false);
        String base = null;

        if (args.length > 1) {
            base = (String)bridge.fromJs(args[1], String.class, false);
        }
        this.searchParams = new UrlSearchParams(scriptContext, bridge);
        this.parseUrl(urlString, base);
    }



    /**
     * @return the fully formatted url
     * @throws DOMException if thrown if the passed in url is invalid
     */
    public String getHref() {
        return this.toString();
    }



    /**
     * @param url the url that we are setting
     * @throws DOMException if thrown if the passed in url is invalid
     */
    public void setHref(String url) {
        this.parseUrl(url, null);
    }



    /**
     * @return Returns a DOMString containing the origin of the URL, that is its scheme, its domain and its port
     */
    public String getOrigin() {
        if (this.isSpecialScheme()) {
            return this.getProtocol() + "//" + this.getHost();
        } else {
            return null;
        }
    }



    /**
     * @return A USVString containing the protocol scheme of the URL, including the final ':'.
     */
    public String getProtocol() {
        return this.protocol;
    }



    /**
     * @param scheme the scheme to set into this url
     */
    public void setProtocol(String scheme) {
        try {
            if (TextUtils.isNotEmpty(scheme)) {
                if (scheme.contains(":")) {
                    scheme = scheme.substring(0, scheme.indexOf(':'));
                }

                while (scheme.endsWith("/")) {
                    scheme = scheme.substring(0, scheme.lastIndexOf("/"));
                }

                if (UrlComponent.SCHEME.isValid(scheme)) {
                    this.protocol = scheme + ":";
                }
            } else {
                new DOMException(DOMException.TYPE_MISMATCH_ERR, Url.NO_PROTOCOL_MESSAGE);
            }
        } finally {
            // Runs in finally, so the scheme flags are recomputed even when the steps above throw.
            this.updateSchemeFlags();
        }
    }



    /**
     * @return A USVString containing the username specified before the domain name
     */
    public String getUsername() {
        return this.username;
    }



    /**
     * @param username the user name to set in this url
     */
    public void setUsername(String username) {
        // Credentials are ignored without a hostname and for file URLs. parseUrl sets the hostname
        // before the user info, so this check sees the new host.
        if (this.cannotHaveCredentials()) {
            return;
        }

        this.username = this.encodeComponent(username, UrlComponent.USER_INFO);
    }



    /**
     * @return A USVString containing the password specified before the domain name
     */
    public String getPassword() {
        return this.password;
    }



    /**
     * @param password the password to set in this url
     */
    public void setPassword(String password) {
        if (this.cannotHaveCredentials()) {
            return;
        }

        this.password = this.encodeComponent(password, UrlComponent.USER_INFO);
    }



    /**
     * @return A USVString containing the host, that is the hostname and, if present, the port number.
     */
    public String getHost() {
        String host = this.getHostname();

        if (TextUtils.isNotEmpty(host)) {
            String port = this.getPort();
            // For example, "example.com" with port "8080" gives "example.com:8080". A port equal
            // to the scheme default is stored as "", so it never appears here.
            return this.getHostname() + (TextUtils.isNotEmpty(port) ? ":" + port : "");
        }

        return host;
    }



    /**
     * @param hostAndPort The String could be in "host" or "host:port" form.
     */
    public void setHost(String hostAndPort) {
        // "host:port" is split on ':'. A bare host keeps the current port, and empty input clears
        // the hostname and stores an empty port.
        if (this.isReadOnly()) {
            return;
        }

        String port = null;
        String hostname = null;

        if (TextUtils.isNotEmpty(hostAndPort)) {
            if (hostAndPort.contains(":")) {
                String[] parts = hostAndPort.split(":", -1);
                hostname = parts[0];
                port = parts[1];
            } else {
                hostname = hostAndPort;
                port = this.getPort();
            }
        }

        this.setHostname(hostname);
        this.setPort(port);
    }



    /**
     * @return A USVString containing the domain of the URL.
     */
    public String getHostname() {
        // A missing hostname is stored as null but reported as "".
        return this.hostname != null ? this.hostname : "";
    }



    /**
     * @param hostname the host name to set into this URL
     */
    public void setHostname(String hostname) {
        if (this.isReadOnly()) {
            return;
        }

        if (TextUtils.isNotEmpty(hostname)) {
            // Hostnames are stored lower-cased, and an empty value is stored as null.
            this.hostname = hostname.toLowerCase();
        } else {
            this.hostname = null;
        }
    }



    /**
     * @return port A USVString containing the port number of the URL.
     */
    public String getPort() {
        return this.port;
    }



    /**
     * @param port the port to set into this URL
     */
    public void setPort(String port) {
        if (this.isReadOnly()) {
            return;
        }

        // Port rules: an empty or non-numeric port becomes "", and a negative one becomes "0". A
        // port equal to the scheme default also becomes "", so "443" on https gives "" and "0080"
        // on http gives "". Schemes without a default use 0, so "0" is dropped for them.
        if (TextUtils.isEmpty(port)) {
            this.port = "";
        } else {
            int intPort = -1;

            try {
                intPort = Integer.parseInt(port);

                if (intPort < 0) {
                    this.port = "0";
                } else if (intPort == this.defaultPort()) {
                    this.port = "";
                } else {
                    this.port = intPort + "";
                }
            } catch (NumberFormatException e) {
                this.port = "";
            }
        }
    }



    /**
     * @return A USVString containing an initial '/' followed by the path of the URL, not including the query string or fragment.
     */
    public String getPathname() {
        return this.pathname;
    }



    /**
     * @param path the path to set into the url
     */
    public void setPathname(String path) {
        // All leading slashes are removed. Special schemes then get exactly one, so "//a/b"
        // becomes "/a/b" for http and "a/b" for a non-special scheme.
        if (path == null) {
            path = "";
        }

        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (this.isSpecialScheme()) {
            path = "/" + path;
        }

        this.pathname = this.encodeComponent(path, UrlComponent.PATH);
    }



    /**
     * @return A USVString containing the ? followed by the parameters of the URL. Also known as "querystring".
     */
    public String getSearch() {
        // The query is rebuilt from the params, so an empty query or a lone "?" yields "".
        if (this.searchParams.size() > 0) {
            return "?" + this.searchParams.toString();
        } else {
            return "";
        }
    }



    /**
     * @param query the query parameter string to change the search params of this url to
     */
    public void setSearch(String query) {
        // A non-empty query replaces all existing params, and an empty or null one clears them.
        if (TextUtils.isNotEmpty(query)) {
            this.searchParams.parseQuery(query);
        } else {
            this.searchParams.clearAll();
        }
    }



    /**
     * @return A {@link UrlSearchParams} object which can be used to access the individual query parameters found in search.
     */
    public UrlSearchParams getSearchParams() {
        return this.searchParams;
    }



    /**
     * @return A USVString containing a '#' followed by the fragment identifier of the URL.
     */
    public String getHash() {
        return this.hash;
    }



    /**
     * @param hash the hash to set into the url
     */
    public void setHash(String hash) {
        // The stored value includes the leading '#'. Empty input is stored as "", not "#".
        if (hash != null && hash.startsWith("#")) {
            hash = hash.substring(1);
        }

        if (TextUtils.isNotEmpty(hash)) {
            this.hash = "#" + this.encodeComponent(hash, UrlComponent.FRAGMENT);
        } else {
            this.hash = "";
        }
    }



    /**
     * @return the string representation of the url
     * @throws DOMException if the url is malformed
     */
    @Override
    public String toString() throws DOMException {
        // Rebuilt and revalidated on each call, so this can throw DOMException.
        String url = this.buildUrl().toExternalForm();

        if (this.isFileUrl()) {
            url = UrlUtils.fixSingleSlashFileUrl(url);
        }

        return url;
    }



    /**
     * @return the string representation of the url
     * @throws DOMException if the url is malformed
     */
    @Override
    public String toJSON() throws DOMException {
        return this.toString();
    }



    /**
     * Creates a simple object URL from a blob
     *
     * @param scriptContext the js script context
     * @param bridge        the java<>js bridge
     * @param context       the window ({@link Window})
     * @param arg           the js arg that would be a blob
     * @return the newly created object url
     * @throws DOMException if the argument is not a valid blob
     *                      <p>
     *                      Method: createObjectURL(blob)
     */
    public static String createObjectURL(ScriptContext scriptContext, ObjectBridge bridge, Window context, Value arg) throws DOMException {
        // The id has the form "blob:" + origin + "/" + random UUID. Origin stays null when the
        // location is empty, cannot be parsed, or is a file URL, which gives "blob:null/...". The
        // returned string is whatever addBlob returns.
        if (arg != null) {
            Object o = bridge.fromJs(arg, Blob.class, false);

            String origin = null;
            byte[] data = null;
            String contentType = null;

            if (o instanceof Blob) {
                data = ((Blob)o).getData();
                contentType = ((Blob)o).getType();
            }

            if (data != null) {
                Url url;

                if (TextUtils.isNotEmpty(context.getLocation().getHref())) {
                    try {
                        url = new Url(scriptContext, bridge, context.getLocation().getHref(), null);
                        if (!url.isFileUrl()) {
                            origin = url.getOrigin();
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }

                String blobId = "blob:" + origin + "/" + UUID.randomUUID().toString();

                return Url.getBlobStreamHandler(context).addBlob(blobId, contentType, data);
            }
        }

        // Also reached when the argument does not convert to a Blob or the Blob has no data.
        throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Could not execute createObjectURL due to invalid argument.");
    }



    /**
     * Removes the blob object registered under the given object URL.
     *
     * @param bridge  the java<>js bridge
     * @param context the window ({@link Window})
     * @param arg     the js arg that would be a blob url
     * @return the result handed back to the script
     * <p>
     * Method: revokeObjectURL(blobUrl)
     */
    public static Object revokeObjectURL(ObjectBridge bridge, Window context, Value arg) {
        // A null or non-string argument does nothing. A new empty object is always returned.
        if (arg != null) {
            String blobUrl = (String)bridge.fromJs(arg, String.class, false);

            if (blobUrl != null) {
                Url.getBlobStreamHandler(context).removeBlob(blobUrl);
            }
        }

        return bridge.newObject();
    }



    /**
     * Parses the URL and performs initial processing of the URL.
     *
     * @param url  The input url string
     * @param base The optional base if relative is passed
     * @throws DOMException If the URL is malformed
     */
    private void parseUrl(String url, String base) {
        // The order of steps matters. Protocol comes first because the scheme flags decide host
        // and path handling and the default port. The hostname comes before the user info because
        // credentials are dropped without a host.
        try {
            java.net.URL parsed = null;

            if (base != null) {
                parsed = SecurityContext.inert().newURL(base, url);
            } else {
                parsed = SecurityContext.inert().newURL(url);
            }

            this.setProtocol(parsed.getProtocol().toLowerCase());

            if (this.isSpecialScheme()) {
                String hostname = parsed.getHost();
                // Spaces in the host are rejected whether they appear literally or as "%20".
                if (hostname.contains(" ") || hostname.contains("%20")) {
                    throw new MalformedURLException("Host may not contain spaces: " + hostname);
                }

                this.setHostname(hostname);
                this.setPathname(parsed.getPath());
            } else {
                // Non-special schemes have no hostname, so the parsed host is folded into the
                // pathname.
                this.setHostname(null);
                this.setPathname(parsed.getHost() + parsed.getPath());
            }

            // URL.getPort returns -1 when no port is given, so any value at or below 0 becomes "".
            this.setPort(parsed.getPort() <= 0 ? "" : parsed.getPort() + "");
            this.setSearch(parsed.getQuery());
            this.setHash(parsed.getRef() != null ? "#" + parsed.getRef() : null);

            String userInfo = parsed.getUserInfo();

            if (TextUtils.isNotEmpty(userInfo)) {
                if (userInfo.contains(":")) {
                    String[] parts = userInfo.split(":", -1);
                    this.setUsername(parts[0]);
                    this.setPassword(parts[1]);
                } else {
                    this.setUsername(userInfo);
                }
            } else {
                this.username = "";
                this.password = "";
            }

            // Builds the assembled URL once only so that an invalid result fails here as a
            // DOMException.
            this.buildUrl();
        } catch (MalformedURLException e) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR, String.format(Url.INVALID_URL_FORMAT, e.getMessage()));
        }
    }



    /**
     * @return the url that we want to convert to a java URL
     * @throws DOMException if the url is invalid
     */
    private URL buildUrl() {
        // The URL is assembled as protocol, "//" only when there is a host, credentials, host,
        // path ("/" when empty), query and hash. The result is then cleaned and normalised, which
        // removes "." and ".." path segments.
        try {

            StringBuilder buff = new StringBuilder();
            buff.append(this.getProtocol());
            if (TextUtils.isNotEmpty(this.getHost())) {
                buff.append("//");
            }
            buff.append(this.credentialsPrefix());
            buff.append(this.getHost());
            buff.append(TextUtils.isEmpty(this.getPathname()) ? "/" : this.getPathname());
            buff.append(this.getSearch());
            buff.append(this.getHash());


            URL url = SecurityContext.inert().newURL(buff.toString());
            URI uri = SecurityContext.trusted().getCleanURI(url.toExternalForm()).normalize();

            return SecurityContext.inert().newURL(uri.toString());
        } catch (MalformedURLException | URISyntaxException e) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR, String.format(Url.INVALID_URL_FORMAT, e.getMessage()));
        }
    }



    /**
     * @param component The component we want to encode
     * @param urlComp   Which URL component we are encoding (used to determine which values to not encode)
     * @return the encoded URL component
     */
    private String encodeComponent(String component, UrlComponent urlComp) {
        // Null and empty input both give "".
        if (TextUtils.isEmpty(component)) {
            return "";
        }

        return UrlEncoder.encode(component, TextUtils.UTF_8, urlComp);
    }



    /**
     * @return the credentials for this URL
     */
    private String credentialsPrefix() {
        String username = this.getUsername();
        String password = this.getPassword();

        // For example, "user" and "pw" give "user:pw@". A password without a username gives "".
        return //
                TextUtils.isNotEmpty(username) ? //
                        username + (TextUtils.isNotEmpty(password) ? ":" + password : "") + "@" : //
                        "";
    }



    /**
     * @return the scheme for this URL
     */
    private String getSchemeName() {
        String protocol = this.getProtocol();
        // Expects the protocol to end with ':', so "https:" gives "https".
        return protocol.substring(0, protocol.length() - 1);
    }



    /**
     * @return the default port or 0 if none exists
     */
    private int defaultPort() {
        // Returns 0 for unknown schemes and for file, whose map entry is null.
        Integer port = Url.DEFAULT_PORTS.get(this.getSchemeName());

        if (port != null) {
            return port.intValue();
        } else {
            return 0;
        }
    }



    /**
     * Updates flags that determine if this url is of a special scheme or not.
     */
    private void updateSchemeFlags() {
        String scheme = this.getSchemeName();

        this.fileScheme = Url.FILE_SCHEME.equals(scheme);
        // Every key of DEFAULT_PORTS, file included, counts as special.
        this.specialScheme = Url.DEFAULT_PORTS.keySet().contains(scheme);
    }



    /**
     * Get blob stream handler.
     *
     * @param context The window
     * @return The blob handler.
     */
    private static BlobUrlHandler getBlobStreamHandler(Window context) {
        return (BlobUrlHandler)((DefaultURLHandler) context.getViewRoot().getUrlStreamHandler()).getStreamHandler("blob");
    }



    /**
     * @return {@code true} if this URL has a special scheme, {@code false} otherwise.
     */
    private boolean isSpecialScheme() {
        return this.specialScheme;
    }



    /**
     * @return {@code true} if this URL has the FILE_SCHEME, {@code false} otherwise.
     */
    private boolean isFileUrl() {
        return this.fileScheme;
    }



    /**
     * @return {@code true} if this URL cannot have credentials, {@code false} otherwise.
     */
    private boolean cannotHaveCredentials() {
        return TextUtils.isEmpty(this.getHostname()) || this.isReadOnly() || this.isFileUrl();
    }



    /**
     * @return {@code true} if this URL is read only, {@code false} otherwise.
     */
    private boolean isReadOnly() {
        // Always false, so the host and port setters never return early here.
        return false;
    }


}
