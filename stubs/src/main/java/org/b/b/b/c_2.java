// Stand-in for the WebDAV resource class of the WebDAV client library that the editor's repository browser calls under the shrunk name org.b.b.b.c_2 (no registry serves it under these names and members): called members only, doing real WebDAV requests (PUT, DELETE, MKCOL, MOVE) over java.net.http.
package org.b.b.b;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.b.d.c.pb;

/**
 * A resource on a WebDAV server. Paths given to the methods are absolute paths on the resource's
 * server. Each request keeps its status for fc() and h().
 */
public class c_2 {

    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private final String authorization;

    private pb url;

    private boolean expectContinue;

    private int statusCode;

    private String statusMessage = "";

    /**
     * @param url the resource
     * @param user the user name, or null for no authentication
     * @param password the password
     */
    public c_2(pb url, String user, String password) {
        this.url = url;
        this.authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    /** The resource's path. */
    public String bc() {
        return url.ic();
    }

    /** The resource's URL. */
    public pb hb() {
        return url;
    }

    /** Points this object at another resource. */
    public void c(pb url) {
        this.url = url;
    }

    /** Whether a PUT first waits for the server's "100 Continue". */
    public void e(boolean expectContinue) {
        this.expectContinue = expectContinue;
    }

    /** PUTs text to a path; true on success. */
    public boolean j(String path, String data) throws IOException {
        return send(request(path).expectContinue(expectContinue)
                .PUT(HttpRequest.BodyPublishers.ofString(data, StandardCharsets.UTF_8)));
    }

    /** MOVEs a resource from one path to another; true on success. */
    public boolean l(String source, String destination) throws IOException {
        return send(request(source).header("Destination", address(destination).toString()).header("Overwrite", "F")
                .method("MOVE", HttpRequest.BodyPublishers.noBody()));
    }

    /** DELETEs the resource at a path; true on success. */
    public boolean ab(String path) throws IOException {
        return send(request(path).DELETE());
    }

    /** Makes a collection (MKCOL) at a path; true on success. */
    public boolean n(String path) throws IOException {
        return send(request(path).method("MKCOL", HttpRequest.BodyPublishers.noBody()));
    }

    /** The status code of the last request. */
    public int fc() {
        return statusCode;
    }

    /** The status line of the last request. */
    public String h() {
        return statusMessage;
    }

    private URI address(String path) {
        String base = url.bb() + "://" + url.tb() + (url.j() < 0 ? "" : ":" + url.j());
        return URI.create(base + (path.startsWith("/") ? path : "/" + path));
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(address(path));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private boolean send(HttpRequest.Builder request) throws IOException {
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            statusCode = response.statusCode();
            statusMessage = "HTTP " + statusCode;
            return statusCode >= 200 && statusCode < 300;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
