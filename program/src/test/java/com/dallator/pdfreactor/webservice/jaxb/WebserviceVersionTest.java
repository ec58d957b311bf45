package com.dallator.pdfreactor.webservice.jaxb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The version as the REST and SOAP endpoints write it: the fields that it inherits from the client's Version are in the service's namespace too. */
class WebserviceVersionTest {

  private static final String NAMESPACE = "http://webservice.pdfreactor.dallator.com/";

  @Test
  void writesInheritedFieldsQualified() throws Exception {
    StringWriter xml = new StringWriter();
    JAXBContext.newInstance(WebserviceVersion.class).createMarshaller().marshal(new WebserviceVersion(), xml);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element version = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
    assertEquals(NAMESPACE, version.getNamespaceURI(), xml.toString());
    for (String field : new String[] {"major", "minor", "micro", "build"}) {
      assertEquals(1, version.getElementsByTagNameNS(NAMESPACE, field).getLength(), field + " in " + xml);
    }
    assertEquals(String.valueOf(new WebserviceVersion().getMajor()),
        version.getElementsByTagNameNS(NAMESPACE, "major").item(0).getTextContent());
  }
}
