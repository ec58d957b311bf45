package com.dallator.pdfreactor.webservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web service as the Jetty base deploys it (webservice/jetty-base/webapps/service: web.xml, Spring beans.xml, CXF),
 * on a free port of localhost, with the classes of the test's classpath; its REST routes version, convert (sync
 * and async), progress and document, behind an API key; the management and monitoring routes behind an admin key.
 */
class PDFreactorRestTest {

  /** The service's apiKeys parameter as a system property: only requests that name a key are served. */
  private static final String API_KEYS = "com.dallator.pdfreactor.webservice.apiKeys";
  private static final String ADMIN_KEY = "com.dallator.pdfreactor.webservice.adminKey";
  private static final String SERVICE_TOKEN = "com.dallator.pdfreactor.webservice.managementServiceToken";

  private static Server server;
  private static URI rest;

  @BeforeAll
  static void deploy() throws Exception {
    System.setProperty(API_KEYS, "test-key");
    System.setProperty(ADMIN_KEY, "test-admin");
    System.setProperty(SERVICE_TOKEN, "test-token");
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(0);
    server.addConnector(connector);
    // Tests run in program/; the webapp folder is the one that the Jetty base deploys.
    WebAppContext webapp = new WebAppContext(Path.of("..", "webservice", "jetty-base", "webapps", "service").toString(), "/service");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
    rest = URI.create("http://localhost:" + connector.getLocalPort() + "/service/rest/");
  }

  @AfterAll
  static void undeploy() throws Exception {
    if (server != null) {
      server.stop();
    }
    System.clearProperty(API_KEYS);
    System.clearProperty(ADMIN_KEY);
    System.clearProperty(SERVICE_TOKEN);
  }

  private static URI at(String path) {
    return rest.resolve(path + "?apiKey=test-key");
  }

  @Test
  void answersVersionAndConvertsToPdf() throws Exception {
    HttpClient client = HttpClient.newHttpClient();

    HttpResponse<String> unauthorized = client.send(HttpRequest.newBuilder(rest.resolve("version.json")).build(),
        BodyHandlers.ofString());
    assertEquals(401, unauthorized.statusCode(), unauthorized.body());

    // The clients name the answer's type by a suffix (beans.xml's extension mappings).
    HttpResponse<String> version = client.send(HttpRequest.newBuilder(at("version.json")).build(),
        BodyHandlers.ofString());
    assertEquals(200, version.statusCode(), version.body());
    assertTrue(version.body().contains("\"major\""), version.body());

    HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(at("convert"))
        .header("Content-Type", "application/json").header("Accept", "application/pdf")
        .POST(BodyPublishers.ofString("{\"document\":\"<html><body><p>Hello</p></body></html>\"}")).build(),
        BodyHandlers.ofByteArray());
    String body = new String(pdf.body(), StandardCharsets.ISO_8859_1);
    assertEquals(200, pdf.statusCode(), body);
    assertTrue(body.startsWith("%PDF"), body.length() > 200 ? body.substring(0, 200) : body);
  }

  @Test
  void convertsAsynchronously() throws Exception {
    HttpClient client = HttpClient.newHttpClient();

    // Asynchronous conversions need the storage plugin, which the service finds by scanning its package.
    HttpResponse<String> started = client.send(HttpRequest.newBuilder(at("convert/async.json"))
        .header("Content-Type", "application/json")
        .POST(BodyPublishers.ofString("{\"document\":\"<p>Later</p>\"}")).build(), BodyHandlers.ofString());
    assertEquals(202, started.statusCode(), started.body());
    String id = started.headers().firstValue("Location").orElseThrow().replaceAll(".*/", "");

    HttpResponse<String> progress = null;
    for (int i = 0; i < 300 && (progress == null || progress.statusCode() == 200); i++) {
      Thread.sleep(200);
      progress = client.send(HttpRequest.newBuilder(at("progress/" + id + ".json")).build(), BodyHandlers.ofString());
    }
    assertEquals(201, progress.statusCode(), progress.body());

    HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(at("document/" + id + ".bin")).build(),
        BodyHandlers.ofByteArray());
    assertEquals(200, pdf.statusCode());
    assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
  }

  @Test
  void registerTakesTheAdminKey() throws Exception {
    HttpClient client = HttpClient.newHttpClient();
    URI manage = rest.resolve("../manage/register");
    HttpResponse<String> withKey = client.send(HttpRequest.newBuilder(URI.create(manage
        + "?serviceUrl=http://localhost:1/x&token=t&adminKey=test-admin")).PUT(BodyPublishers.noBody()).build(),
        BodyHandlers.ofString());
    assertEquals(200, withKey.statusCode(), withKey.body());
    HttpResponse<String> keyAsUrl = client.send(HttpRequest.newBuilder(URI.create(manage
        + "?serviceUrl=test-admin&token=t")).PUT(BodyPublishers.noBody()).build(), BodyHandlers.ofString());
    assertEquals(401, keyAsUrl.statusCode(), keyAsUrl.body());
  }

  @Test
  void serverInfoLeavesOutTheManagementToken() throws Exception {
    HttpResponse<String> info = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        rest.resolve("../monitor/server?adminKey=test-admin")).build(), BodyHandlers.ofString());
    assertEquals(200, info.statusCode(), info.body());
    assertTrue(info.body().contains("serverLogLevel") && !info.body().contains("test-token"), info.body());
  }

  @Test
  void countsAFinishedConversionOnce() throws Exception {
    HttpClient client = HttpClient.newHttpClient();
    HttpRequest count = HttpRequest.newBuilder(rest.resolve("../monitor/conversions/finished?adminKey=test-admin")).build();
    long before = Long.parseLong(client.send(count, BodyHandlers.ofString()).body().trim());

    HttpResponse<String> started = client.send(HttpRequest.newBuilder(at("convert/async.json"))
        .header("Content-Type", "application/json")
        .POST(BodyPublishers.ofString("{\"document\":\"<p>Kept</p>\",\"keepDocument\":true}")).build(),
        BodyHandlers.ofString());
    String id = started.headers().firstValue("Location").orElseThrow().replaceAll(".*/", "");
    HttpResponse<String> progress = null;
    for (int i = 0; i < 300 && (progress == null || progress.statusCode() == 200); i++) {
      Thread.sleep(200);
      progress = client.send(HttpRequest.newBuilder(at("progress/" + id + ".json")).build(), BodyHandlers.ofString());
    }
    assertEquals(before + 1, Long.parseLong(client.send(count, BodyHandlers.ofString()).body().trim()), "when it finished");

    // retrieving the kept document twice and deleting it are no further conversions
    client.send(HttpRequest.newBuilder(at("document/" + id + ".bin")).build(), BodyHandlers.ofByteArray());
    client.send(HttpRequest.newBuilder(at("document/" + id + ".json")).build(), BodyHandlers.ofString());
    client.send(HttpRequest.newBuilder(at("document/" + id)).DELETE().build(), BodyHandlers.ofString());
    Thread.sleep(1000);
    assertEquals(before + 1, Long.parseLong(client.send(count, BodyHandlers.ofString()).body().trim()), "after retrievals");
  }

  @Test
  void convertsWithAnEmptyCallbackList() throws Exception {
    HttpResponse<byte[]> pdf = HttpClient.newHttpClient().send(HttpRequest.newBuilder(at("convert"))
        .header("Content-Type", "application/json").header("Accept", "application/pdf")
        .POST(BodyPublishers.ofString("{\"document\":\"<p>Hello</p>\",\"callbacks\":[]}")).build(),
        BodyHandlers.ofByteArray());
    String body = new String(pdf.body(), StandardCharsets.ISO_8859_1);
    assertEquals(200, pdf.statusCode(), body);
    assertTrue(body.startsWith("%PDF"));
  }

  @Test
  void bundleOfAnUnknownDocumentIsNotFound() throws Exception {
    HttpResponse<String> bundle = HttpClient.newHttpClient().send(HttpRequest.newBuilder(at("document/bundle"))
        .header("Content-Type", "application/json")
        .POST(BodyPublishers.ofString("{\"documents\":[{\"id\":\"00000000-0000-0000-0000-000000000001\"}]}")).build(),
        BodyHandlers.ofString());
    assertEquals(404, bundle.statusCode(), bundle.body());
  }
}
