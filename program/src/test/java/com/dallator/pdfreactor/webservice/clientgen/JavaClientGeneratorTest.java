package com.dallator.pdfreactor.webservice.clientgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Java client that the generator writes sends its cookies (the document's sticky cookie) under the header name "Cookie". */
class JavaClientGeneratorTest {

  @Test
  void clientSendsCookieHeader(@TempDir Path dir) throws Exception {
    WebServiceCodeGenerator.create(JavaClientGenerator.class, dir.toString() + "/", 0).run();

    Path client = dir.resolve("javarest/src/com/dallator/pdfreactor/webservice/client/PDFreactor.java");
    assertTrue(Files.isRegularFile(client), "no client written at " + client);
    String source = Files.readString(client);
    String getProgress = source.substring(source.indexOf("public Progress getProgress"), source.indexOf("public Result getDocument("));
    assertTrue(getProgress.contains("connection.setRequestProperty(\"Cookie\", cookieString);"), getProgress);
    assertFalse(source.contains("\"Cookie:\""), "a header name with a colon is refused by HttpURLConnection");
  }
}
