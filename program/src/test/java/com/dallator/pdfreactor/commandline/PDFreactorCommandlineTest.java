package com.dallator.pdfreactor.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.conversion2.Diagnostics;

/** The command line converts an HTML file to PDF, through what PDFreactorCommandline.main hands on to (no System.exit). */
class PDFreactorCommandlineTest {

  @Test
  void convertsHtmlFileToPdf(@TempDir Path dir) throws Exception {
    Path in = Files.writeString(dir.resolve("in.html"), "<html><body><h1>Title</h1><p>Text</p></body></html>");
    Path out = dir.resolve("out.pdf");

    assertTrue(new PdfReactorCommandLine().run(new String[] {"-i", in.toString(), "-o", out.toString()}));
    byte[] pdf = Files.readAllBytes(out);
    assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));

    // A missing input file is reported as a failed conversion (exit status 1 in main).
    assertFalse(new PdfReactorCommandLine().run(new String[] {"-i", dir.resolve("missing.html").toString(), "-o", dir.resolve("missing.pdf").toString()}));
  }

  @Test
  void optionsSetConfigurationOnTopOfConfigAndAcceptLegacyNames() {
    // -V only prints the version: the options are handled, nothing is converted.
    PdfReactorCommandLine cl = new PdfReactorCommandLine();
    assertFalse(cl.run(new String[] {"-V", "-C", "{\"title\":\"A\",\"author\":\"B\"}", "--title", "C",
        "--conversionName", "legacy", "-N", "x", "-f", "png"}));
    Configuration cfg = cl.getConfiguration();
    // --config is the base that later options edit
    assertEquals("C", cfg.getTitle());
    assertEquals("B", cfg.getAuthor());
    // the camel-case legacy name stands for --conversion-name
    assertEquals("legacy", cfg.getConversionName());
    // a bad value for one option (-N) doesn't stop the others; -f takes lower-case image types
    assertEquals(Configuration.OutputType.PNG, cfg.getOutputFormat().getType());

    cl = new PdfReactorCommandLine();
    cl.run(new String[] {"-V", "-f", "pdfa1b", "-C", "{\"logLevel\":\"DEBUG\"}"});
    assertEquals(Configuration.Conformance.PDFA1B, cl.getConfiguration().getConformance());
    // the console shows what the log level of the configuration given by --config lets through
    assertEquals(Diagnostics.toJulLevel(Configuration.LogLevel.DEBUG), cl.getLogLevel2());
  }
}
