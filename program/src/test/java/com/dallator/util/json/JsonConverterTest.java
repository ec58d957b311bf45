package com.dallator.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.pdfreactor.webservice.client.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The web service client's JSON converter reads the service's Version answer and writes a Version. */
class JsonConverterTest {

  @Test
  void readsVersionFromServiceJson() throws Exception {
    String json = "{\"build\":4711,\"label\":\"beta\",\"major\":11,\"micro\":3,\"minor\":2,\"revision\":\"r5\",\"unknown\":1}";
    Version read = new JsonConverter().readValue(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), Version.class);
    assertEquals("11.2.3.4711.r5", read.toString());
    assertEquals("beta", read.getLabel());
  }

  @Test
  void writesVersionProperties() throws Exception {
    Version version = new Version();
    version.setMajor(11);
    version.setLabel("beta");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new JsonConverter().writeValue(out, version);
    String json = out.toString("UTF-8");
    assertTrue(json.contains("\"label\":\"beta\""), json);
    assertTrue(json.contains("\"major\":"), json);
  }

  @Test
  void readsBackWrittenVersion() throws Exception {
    Version version = new Version();
    version.setMajor(11);
    version.setMinor(2);
    version.setLabel("beta");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new JsonConverter().writeValue(out, version);
    Version read = new JsonConverter().readValue(new ByteArrayInputStream(out.toByteArray()), Version.class);
    assertEquals(11, read.getMajor());
    assertEquals(2, read.getMinor());
    assertEquals("beta", read.getLabel());
  }
}
