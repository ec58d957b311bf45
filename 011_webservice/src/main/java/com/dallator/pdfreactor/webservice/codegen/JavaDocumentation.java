/*
 * Adapts the deprecated Java generator to the current REST-based Java client. It adds a
 * ClientTimeout exception message and a setTimeout entry, uses "extends" as the separator word and
 * prefixes package names with the client's root package. Parameters are written as type then name,
 * and everything not overridden comes from JavaDeprecatedDocumentation.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API documentation generator for Java.
 */
public class JavaDocumentation extends JavaDeprecatedDocumentation {
  public JavaDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected String getVersion() {
    return "Java";
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.REST;
  }

  @Override
  protected Map<String, String> getExceptionMessages() {
    // The parent's map is extended rather than replaced, so its messages stay in the result next
    // to ClientTimeout.
    Map<String, String> messages = super.getExceptionMessages();
    messages.put("ClientTimeout", "The request to the PDFreactor Web Service timed out.");
    return messages;
  }

  @Override
  protected List<Map<String, Object>> getExtraMethods() {
    List<Map<String, Object>> extraMethods = new ArrayList<>(1);
    Map<String, Object> method = new HashMap<>();
    // Unlike the .NET entry, the name holds the whole method signature, and no type key is set.
    method.put("name", "setTimeout(int timeout)");
    method.put("text", "Indicates the time the client waits for the reply to a request made to the PDFreactor Web Service to arrive (in milliseconds). The default value is 60000ms (10 minutes). A value of zero or negative values are interpreted as an infinite timeout.");
    extraMethods.add(method);
    return extraMethods;
  }

  @Override
  protected String getSeparator() {
    return "extends";
  }

  @Override
  protected String getPackageLabel(String packageName) {
    String result = "com.dallator.pdfreactor.webservice.client";
    if (packageName != null) {
      // A null package name leaves the bare root package; any other name is appended after a dot,
      // so "config" gives the root followed by ".config".
      result += "." + packageName;
    }
    return result;
  }

  @Override protected String formatParameter(String typeName, Map<String, String> parameter) {
    return renderType(parameter.get("type")) + " " + parameter.get("name");
  }
}
