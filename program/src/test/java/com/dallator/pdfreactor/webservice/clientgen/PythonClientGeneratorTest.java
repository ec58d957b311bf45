package com.dallator.pdfreactor.webservice.clientgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client code generator's main writes its client into the folder that its argument names. */
class PythonClientGeneratorTest {

  @Test
  void mainWritesPythonClient(@TempDir Path dir) throws Exception {
    PythonClientGenerator.main(new String[] {dir.toString()});

    Path client = dir.resolve("python").resolve("lib").resolve("PDFreactor.py");
    assertTrue(Files.isRegularFile(client), "no client written at " + client);
    String source = Files.readString(client);
    assertTrue(source.contains("class PDFreactor:"), source);
    assertTrue(source.contains("def convert(self,config):"), source);
    assertTrue(source.contains("def getVersion(self):"), source);

    // deleteDocument addresses the document by its id and sends DELETE before the request goes out
    String delete = source.substring(source.indexOf("def deleteDocument"), source.indexOf("def getVersion"));
    assertTrue(delete.contains("url = url + \"/\" + documentId"), delete);
    assertTrue(delete.indexOf("get_method = lambda: \"DELETE\"") >= 0
        && delete.indexOf("get_method = lambda: \"DELETE\"") < delete.indexOf("urlopen(req)"), delete);
  }

  @Test
  void convertAsyncReadsResponseHeadersUnderPython3(@TempDir Path dir) throws Exception {
    PythonClientGenerator.main(new String[] {dir.toString()});

    String source = Files.readString(dir.resolve("python").resolve("lib").resolve("PDFreactor.py"));
    // Python 3's HTTPMessage has get() but no getheader()
    String async = source.substring(source.indexOf("def convertAsync"), source.indexOf("def getProgress"));
    assertTrue(async.contains("location = response.info().get(\"Location\")"), async);
    assertTrue(!async.contains("getheader("), async);
  }

  @Test
  void perlClientKeepsItsServiceUrl(@TempDir Path dir) throws Exception {
    com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator.create(PerlGenerator.class, dir.toString() + "/", 0).run();

    String source = Files.readString(dir.resolve("perl").resolve("lib").resolve("PDFreactor.pm"));
    // two clients for two services: each request goes to the URL of its own client object
    assertTrue(source.contains("url => $url,"), source);
    assertTrue(source.contains("HTTP::Request->new(GET => $self->{url}.\"/version.json\""), source);
  }
}
