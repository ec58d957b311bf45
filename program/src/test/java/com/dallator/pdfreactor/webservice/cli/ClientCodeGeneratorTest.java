package com.dallator.pdfreactor.webservice.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.pdfreactor.webservice.AbstractWebservice;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Java client that the cli launcher writes is complete (its Configuration holds what its PDFreactor class sets)
 * and compiles against the JAXB API, and its package declares the service's namespace.
 */
class ClientCodeGeneratorTest {

  @Test
  void generatedJavaClientCompiles(@TempDir Path dir) throws Exception {
    ApiGenerator.create(ClientCodeGenerator.class, dir.toString(), 0).run();

    Path client = dir.resolve("javarest/src/com/dallator/pdfreactor/webservice/client");
    assertTrue(Files.readString(client.resolve("package-info.java")).contains(AbstractWebservice.TARGET_NAMESPACE));
    List<String> args = new ArrayList<>(List.of("-proc:none", "-nowarn", "-d", dir.resolve("classes").toString(), "-cp",
        Path.of(javax.xml.bind.JAXBContext.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
    try (Stream<Path> files = Files.list(client)) {
      files.forEach(file -> args.add(file.toString()));
    }
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    int result = ToolProvider.getSystemJavaCompiler().run(null, null, errors, args.toArray(new String[0]));
    assertEquals(0, result, errors.toString());
  }

  @Test
  void generatedJavaClientAsksForMetadataByDocumentPath(@TempDir Path dir) throws Exception {
    ApiGenerator.create(ClientCodeGenerator.class, dir.toString(), 0).run();

    String source = Files.readString(dir.resolve("javarest/src/com/dallator/pdfreactor/webservice/client/PDFreactor.java"));
    String metadata = source.substring(source.indexOf("public Result getDocumentMetadata("));
    metadata = metadata.substring(0, metadata.indexOf("\n    }\n"));
    assertTrue(metadata.contains("\"/document/metadata/\" + documentId + \".xml\""), metadata);
  }

  @Test
  void generatedPhpClientChecksStatusAtStatusPath(@TempDir Path dir) throws Exception {
    ApiGenerator.create(PhpClientWriter.class, dir.toString(), 0).run();

    String source = Files.readString(dir.resolve("php/lib/PDFreactor.class.php"));
    String status = source.substring(source.indexOf("function getStatus()"));
    status = status.substring(0, status.indexOf("function ", 1));
    assertTrue(status.contains("$this->url .\"/status.json\""), status);
  }
}
