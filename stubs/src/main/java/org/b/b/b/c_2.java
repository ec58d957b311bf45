// Stand-in for the WebDAV resource class of the WebDAV client library that the editor's repository browser calls under the shrunk name org.b.b.b.c_2 (no registry serves it under these names and members): called members only, doing real WebDAV requests (PROPFIND, GET, PUT, DELETE, MKCOL, MOVE) over java.net.http.
package org.b.b.b;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.b.d.c.pb;

/**
 * A resource on a WebDAV server. Paths given to the methods are absolute, decoded paths on the
 * resource's server. Each request keeps its status for fc() and h().
 */
public class c_2 {

    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private final String authorization;

    private pb url;

    private boolean expectContinue;

    private int statusCode;

    private String statusMessage = "";

    private boolean collection;

    private long contentLength = -1;

    private String contentType;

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

    /** PUTs bytes to a path; true on success. */
    public boolean j(String path, byte[] data) throws IOException {
        return send(request(path).expectContinue(expectContinue).PUT(HttpRequest.BodyPublishers.ofByteArray(data)));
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

    /** Whether the resource is a collection, as its properties last read (properties() or members()) say. */
    public boolean f() {
        return collection;
    }

    /** The resource's length in bytes as its properties last read say, -1 when unknown. */
    public long contentLength() {
        return contentLength;
    }

    /** The resource's content type as its properties last read say, or null. */
    public String contentType() {
        return contentType;
    }

    /** Reads the resource's own properties (PROPFIND, depth 0); true on success. */
    public boolean properties() throws IOException {
        List<c_2> found = propfind("0");
        if (found == null || found.isEmpty()) {
            return false;
        }
        c_2 self = found.get(0);
        collection = self.collection;
        contentLength = self.contentLength;
        contentType = self.contentType;
        return true;
    }

    /** The members of this collection (PROPFIND, depth 1) with their properties; empty when the request fails. */
    public List<c_2> members() throws IOException {
        List<c_2> found = propfind("1");
        List<c_2> members = new ArrayList<c_2>();
        if (found != null) {
            String own = trimSlash(url.ic());
            for (c_2 resource : found) {
                if (!trimSlash(resource.url.ic()).equals(own)) {
                    members.add(resource);
                }
            }
        }
        return members;
    }

    /** GETs the resource's content; null when the request fails. */
    public byte[] read() throws IOException {
        HttpResponse<byte[]> response = exchange(request(url.ic()).GET(), HttpResponse.BodyHandlers.ofByteArray());
        return statusCode >= 200 && statusCode < 300 ? response.body() : null;
    }

    /** The status code of the last request. */
    public int fc() {
        return statusCode;
    }

    /** The status line of the last request. */
    public String h() {
        return statusMessage;
    }

    private List<c_2> propfind(String depth) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
                + "<D:resourcetype/><D:getcontentlength/><D:getcontenttype/></D:prop></D:propfind>";
        HttpResponse<byte[]> response = exchange(request(url.ic()).header("Depth", depth).header("Content-Type", "application/xml; charset=utf-8")
                .method("PROPFIND", HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)), HttpResponse.BodyHandlers.ofByteArray());
        if (statusCode != 207) {
            return null;
        }
        List<c_2> found = new ArrayList<c_2>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList responses = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body()))
                    .getElementsByTagNameNS("DAV:", "response");
            for (int i = 0; i < responses.getLength(); i++) {
                Element entry = (Element) responses.item(i);
                String href = text(entry, "href");
                if (href == null) {
                    continue;
                }
                c_2 resource = new c_2(new pb(url.bb(), url.tb(), url.j(), URI.create(href.trim()).getPath()), authorization);
                resource.expectContinue = expectContinue;
                resource.collection = entry.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
                String length = text(entry, "getcontentlength");
                try {
                    resource.contentLength = length == null ? -1 : Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    resource.contentLength = -1;
                }
                String type = text(entry, "getcontenttype");
                resource.contentType = type == null ? null : type.trim();
                found.add(resource);
            }
        } catch (Exception e) {
            throw new IOException("Unreadable PROPFIND response: " + e.getMessage(), e);
        }
        return found;
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("DAV:", name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private c_2(pb url, String authorization) {
        this.url = url;
        this.authorization = authorization;
    }

    /**
     * The address of a (decoded) path on the resource's server, its characters quoted as a URI needs.
     * A whole http(s) URL is also taken: its path is used, decoded when it is a well-formed URI.
     */
    private URI address(String path) {
        if (path.matches("(?i)https?://.*")) {
            int slash = path.indexOf('/', path.indexOf("://") + 3);
            String rest = slash < 0 ? "/" : path.substring(slash).replaceAll("[?#].*$", "");
            try {
                path = new URI(rest).getPath();
            } catch (java.net.URISyntaxException e) {
                path = rest;
            }
        }
        try {
            return new URI(url.bb(), null, url.tb(), url.j(), path.startsWith("/") ? path : "/" + path, null, null);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(address(path));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private boolean send(HttpRequest.Builder request) throws IOException {
        exchange(request, HttpResponse.BodyHandlers.ofString());
        return statusCode >= 200 && statusCode < 300;
    }

    private <T> HttpResponse<T> exchange(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            HttpResponse<T> response = client.send(request.build(), handler);
            statusCode = response.statusCode();
            statusMessage = "HTTP " + statusCode;
            return response;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
