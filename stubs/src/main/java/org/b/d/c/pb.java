// Stand-in for the HTTP URL class of the WebDAV client library that the editor's repository browser calls under the shrunk name org.b.d.c.pb (no registry serves it under these names and members): called members only.
package org.b.d.c;

/**
 * An HTTP or HTTPS URL made of scheme, host, port and path.
 */
public class pb {

    private final String scheme;

    private final String host;

    private final int port;

    private final String path;

    public pb(String scheme, String host, int port, String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path.startsWith("/") ? path : "/" + path;
    }

    /** The scheme, such as "http". */
    public String bb() {
        return scheme;
    }

    /** The host. */
    public String tb() {
        return host;
    }

    /** The port, -1 for the scheme's default. */
    public int j() {
        return port;
    }

    /** The path. */
    public String ic() {
        return path;
    }

    @Override
    public String toString() {
        return scheme + "://" + host + (port < 0 ? "" : ":" + port) + path;
    }
}
