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

  @Test
  void sourceGeneratorClientCompiles(@TempDir Path dir) throws Exception {
    WebServiceCodeGenerator.create(ClientSourceGenerator.class, dir.toString() + "/", 0).run();

    java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("-proc:none", "-nowarn", "-d",
        dir.resolve("classes").toString(), "-cp", Path.of(javax.xml.bind.JAXBContext.class.getProtectionDomain()
        .getCodeSource().getLocation().toURI()).toString()));
    try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("javarest/src/com/dallator/pdfreactor/webservice/client"))) {
      files.forEach(file -> args.add(file.toString()));
    }
    java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
    int result = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, errors, args.toArray(new String[0]));
    assertTrue(result == 0, errors.toString());
  }
}
