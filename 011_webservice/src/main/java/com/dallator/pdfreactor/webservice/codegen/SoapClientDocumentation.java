/*
 * Tailors the inherited API documentation generator to the SOAP client page. It reports no
 * protocol, lists parameters with their rendered types, and shows type names and property values
 * as SOAP element headings in the web service namespace taken from SoapDocumentation. Signatures
 * show parameters by name only, arrays appear as Array<T> and members as Owner.Member.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.List;
import java.util.Map;

/**
 * API documentation generator for the SOAP client.
 */
public class SoapClientDocumentation extends ApiDocumentationBuilder {
  public SoapClientDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    // Unlike the other generators, this one reports no protocol.
    return null;
  }

  @Override
  protected String getVersion() {
    return "SOAP Client";
  }

  @Override protected String formatParameter(String typeName, Map<String, String> parameter) {
    return parameter.get("name");
  }

  @Override
  protected String formatValue(String type) {
    return "Array<" + type + ">";
  }

  @Override
  protected void writeParameters(List<Map<String, String>> parameters, List<Map<String, String>> callbacks, String operation) {
    openDl();
    for (Map<String, String> parameter : parameters) {
      appendDt(parameter.get("name") + "&nbsp;&rarr;&nbsp;" + renderType(parameter.get("type").toString()));
      appendDd(parameter.get("text"));
    }

    closeDl();
  }

  @Override
  protected String formatMember(String owner, String member) {
    return owner + "." + member;
  }

  @Override
  protected String formatTypeName(String name, boolean withType) {
    // Angle brackets are escaped so the element shows as text; a name Config renders as a
    // web:Config element tag carrying the namespace declaration, and withType appends a String
    // type label.
    String result = "<span class='soap-title'>&lt;web:<span class='name'>" + name + "</span> xmlns:web=\"" + SoapDocumentation.webServiceNamespace + "\"&gt;";
    if (withType) {
      result += " <span class='type'>String</span>";
    }

    result += "</span>";

    return result;
  }

  @Override
  protected String formatPropertyValue(String name, Object value, boolean unbounded, boolean nillable) {
    String result = "<span class='soap-title'>&lt;web:<span class='name'>" + name + "</span> xmlns:web=\"" + SoapDocumentation.webServiceNamespace + "\"&gt; <br/>";
    result += "<span class='type'>" + renderType(value.toString()) + "</span>";
    // Every property except document gets a minimum of 0, which marks it optional; document gets
    // no minimum span.
    if (!name.equals("document")) {
      result += "<span class='min'>0</span>";
    }

    // The maximum reads Unbounded for repeatable properties and 1 otherwise; nillable plays no
    // part.
    if (unbounded) {
      result += "<span class='max'>Unbounded</span>";
    }
    else {
      result += "<span class='max'>1</span>";
    }
    result += "</span>";

    return result;
  }
}
