package com.dallator.pdfreactor.webservice.cli.python;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Python client that the launcher's generator writes names its HTTP verbs as HTTP spells them. */
class PythonScriptGeneratorTest {

  @Test
  void deleteDocumentSendsDelete(@TempDir Path dir) throws Exception {
    PythonScriptGenerator.main(new String[] {dir.toString()});

    String source = Files.readString(dir.resolve("python/lib/PDFreactor.py"));
    String delete = source.substring(source.indexOf("def deleteDocument"), source.indexOf("def getVersion"));
    assertTrue(delete.contains("req.get_method = lambda: \"DELETE\""), delete);
  }

  @Test
  void convertAsyncReadsHeadersUnderPython3(@TempDir Path dir) throws Exception {
    PythonScriptGenerator.main(new String[] {dir.toString()});

    String source = Files.readString(dir.resolve("python/lib/PDFreactor.py"));
    String async = source.substring(source.indexOf("def convertAsync"), source.indexOf("def getProgress"));
    assertTrue(async.contains("response.info().get(\"Location\")"), async);
    assertFalse(async.contains("getheader("), async);
  }
}
