package com.dallator.pdfreactor.webservice.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration source that the generator writes compiles against the program's API annotations. */
class ConfigurationSourceGeneratorTest {

  @Test
  void generatedConfigurationCompiles(@TempDir Path dir) throws Exception {
    // the generator writes to ../../core/src of the folder it is given
    Path target = Files.createDirectories(dir.resolve("a").resolve("b"));
    ConfigurationSourceGenerator.main(new String[] {target.toString()});

    Path source = dir.resolve("core/src/com/dallator/pdfreactor/Configuration.java");
    assertTrue(Files.isRegularFile(source), "nothing written at " + source);
    String classPath = location(com.dallator.pdfreactor.api.Expose.class) + java.io.File.pathSeparator
        + location(com.dallator.pdfreactor.core.util.Generated.class) + java.io.File.pathSeparator
        + location(javax.xml.bind.annotation.XmlElement.class);
    int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d",
        dir.resolve("classes").toString(), "-cp", classPath, source.toString());
    assertEquals(0, result, Files.readString(source));
  }

  private static String location(Class<?> type) throws Exception {
    return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  }
}
