/*
 * Adapts the deprecated .NET generator to the current .NET client. It switches the protocol to
 * REST, writes collections as List<T>, capitalizes names and labels packages as namespaces under a
 * fixed root. Everything else is inherited unchanged, including mapType, the Timeout entry and the
 * exception suffix.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;
import com.dallator.util.StringToolkit;

import java.util.Map;

/**
 * API documentation generator for .NET.
 */
public class DotNetDocumentation extends DotNetDeprecatedDocumentation {
  public DotNetDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.REST;
  }

  @Override
  protected String getVersion() {
    return ".NET";
  }

  @Override
  protected String formatValue(String type) {
    return "List<" + type + ">";
  }

  @Override
  protected String progressLabel(String name) {
    return name + "Value";
  }

  @Override
  protected String decorateName(String name) {
    return StringToolkit.capitalize(name);
  }

  @Override
  protected Map<String, String> getExceptionMessages() {
    // The parent's messages are kept, and ClientTimeout is added to the same map.
    Map<String, String> messages = super.getExceptionMessages();
    messages.put("ClientTimeout", "The request to the PDFreactor Web Service timed out.");
    return messages;
  }

  @Override protected String getPackageLabel(String packageName) {
    String result = "DallaTor.PDFreactor.Webservice.Client";
    if (packageName != null) {
      // Only the first letter of the package name is upper-cased, so "config" adds ".Config" to
      // the root. An empty name throws on substring, and a null name leaves the bare root.
      result += "." + packageName.substring(0, 1).toUpperCase() + packageName.substring(1);
    }
    return result;
  }

  @Override
  protected String getPackageWord() {
    return "Namespace";
  }
}
