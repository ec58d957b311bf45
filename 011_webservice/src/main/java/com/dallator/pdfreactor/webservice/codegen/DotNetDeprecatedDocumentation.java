/*
 * Tailors the inherited API documentation generator to the older .NET client. It selects the SOAP
 * protocol and writes parameters as type then name, arrays as Type[], members as Owner.Member and
 * exception names with an Exception suffix. mapType turns the generic parameter types into .NET
 * type names, and getExtraMethods adds a Timeout property that the generic description lacks.
 * DotNetDocumentation extends this class and changes only the protocol, version, collection and
 * naming details.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;
import com.dallator.util.StringToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API documentation generator for deprecated .NET binding.
 */
public class DotNetDeprecatedDocumentation extends ApiDocumentationBuilder {
  public DotNetDeprecatedDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.SOAP;
  }

  @Override
  protected String getVersion() {
    return ".NET deprecated";
  }

  @Override protected String formatParameter(String typeName, Map<String, String> parameter) {
    // The leading empty string forces string concatenation of whatever renderType returns; the
    // name follows after one space, so a type rendered as int with the name x gives "int x".
    String text = "" + renderType(parameter.get("type"));
    return text + " " + parameter.get("name");
  }

  @Override
  protected String formatValue(String type) {
    return type + "[]";
  }

  @Override
  protected void writeParameters(List<Map<String, String>> parameters, List<Map<String, String>> callbacks, String operation) {
    openDl();
    // Only the name and the description are written, so the type and the callbacks list play no
    // part here, and parameters must not be null.
    for (Map<String, String> parameter : parameters) {
      appendDt(parameter.get("name"));
      appendDd(parameter.get("text"));
    }

    closeDl();
  }

  @Override
  protected String formatMember(String owner, String member) {
    return owner + "." + member;
  }

  @Override
  protected List<Map<String, Object>> getExtraMethods() {
    // Each extra entry is a plain map with name, type and text keys; the list is sized for its
    // single entry.
    List<Map<String, Object>> extraMethods = new ArrayList<>(1);
    Map<String, Object> method = new HashMap<>();
    method.put("name", "Timeout");
    method.put("type", "int");
    method.put("text", "Indicates the time the client waits for the reply to a request made to the PDFreactor Web Service to arrive (in milliseconds). The default value is 60000ms (10 minutes). A value of zero or negative values are interpreted as an infinite timeout.");
    extraMethods.add(method);
    return extraMethods;
  }

  @Override
  protected String mapType(String type) {
    // Types are compared case-insensitively against the enum constant names, so "integer" and
    // "INTEGER" both give int, and BASE64 and BINARY both give byte[].
    if (type.equalsIgnoreCase(ParameterType.BASE64.name()) || type.equalsIgnoreCase(ParameterType.BINARY.name())) {
      return "byte[]";
    }
    else if (type.equalsIgnoreCase(ParameterType.INTEGER.name())) {
      return "int";
    }
    else if (type.equalsIgnoreCase(ParameterType.BOOLEAN.name())) {
      return "bool";
    }
    else if (type.equalsIgnoreCase(ParameterType.MAP.name())) {
      return "NameValueCollection";
    }
    else if (type.equalsIgnoreCase(ParameterType.EXCEPTION.name())) {
      return "Exception";
    }
    else if (type.equalsIgnoreCase(ParameterType.STREAM.name())) {
      return "OutputStream";
    }
    else if (hasHyphen(type)) {
      return type.toLowerCase();
    }

    return type;
  }

  @Override
  protected String decorateReturn(String returnType, String name, boolean required) {
    // Only returnType is passed to StringToolkit.capitalize; name and required are ignored.
    return StringToolkit.capitalize(returnType);
  }

  @Override
  protected boolean hasExceptions() {
    return true;
  }

  @Override
  protected String decorateException(String name) {
    // The suffix is added to every exception name, so "Validation" becomes "ValidationException".
    return name + "Exception";
  }
}
