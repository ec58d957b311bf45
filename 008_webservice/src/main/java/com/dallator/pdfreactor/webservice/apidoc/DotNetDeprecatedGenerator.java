/*
 * Renders .NET-style API documentation for the SOAP binding by overriding formatting hooks of
 * ApiDocWriter. Types are mapped to .NET names such as bool, byte[] and NameValueCollection, and
 * collections get a [] suffix. Members show as capitalized property names, and qualified names are
 * joined with a dot. Parameter lists write each parameter's name and text without faults, and one
 * extra Timeout member of type int is added to the documented members. DotNetGenerator extends
 * this class and reuses most of these hooks.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;
import com.dallator.util.StringToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotNetDeprecatedGenerator extends ApiDocWriter {

  /* --- Constructors --- */

  public DotNetDeprecatedGenerator(String name) {
    super(name);
  }

  /* --- Instance members --- */

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return DocWriterBase.BindingStyle.SOAP;
  }

  @Override
  protected String getLanguage() {
    return ".NET deprecated";
  }

  @Override
  protected String formatParam(String resolved, Map<String, String> param) {
    String result = "";
    result += toLink(param.get("type"));
    result += " " + param.get("name");
    return result;
  }

  @Override
  protected String resolveName(String type) {
    // Collections are shown as arrays, e.g. "String" becomes "String[]".
    return type + "[]";
  }

  @Override
  protected void writeParams(List<Map<String, String>> params, List<Map <String, String>> faults, String type) {
    initFaults();
    for (Map<String, String> param : params) {
      writeItem(param.get("name"));
      writeText(param.get("text"));
    }
    endList();
  }

  @Override
  protected String formatQualified(String namespace, String name) {
    return namespace + "." + name;
  }

  @Override
  protected List<Map<String, Object>> extraMembers() {
    List<Map<String, Object>> members = new ArrayList<>(1);
    Map<String, Object> map = new HashMap<>();
    map.put("name", "Timeout");
    map.put("type", "int");
    map.put("text", "Indicates the time the client waits for the reply to a request made to the PDFreactor Web Service to arrive (in milliseconds). The default value is 60000ms (10 minutes). A value of zero or negative values are interpreted as an infinite timeout.");
    members.add(map);
    return members;
  }

  @Override
  protected String translate(String name) {
       if (name.equalsIgnoreCase(TypeName.BASE64.name()) ||
           name.equalsIgnoreCase(TypeName.BINARY.name())) {
      return "byte[]";
    } else if (name.equalsIgnoreCase(TypeName.INTEGER.name())) {
      return "int";
    } else if (name.equalsIgnoreCase(TypeName.BOOLEAN.name())) {
      return "bool";
    } else if (name.equalsIgnoreCase(TypeName.MAP.name())) {
      return "NameValueCollection";
    } else if (name.equalsIgnoreCase(TypeName.EXCEPTION.name())) {
      return "Exception";
    } else if (name.equalsIgnoreCase(TypeName.STREAM.name())) {
      return "OutputStream";
    } else if (isTypeName(name)) {
      return name.toLowerCase();
    } else {
      return name;
    }
  }

  @Override
  protected String decorate(String name, String type, boolean getter) {
    return StringToolkit.capitalize(name);
  }

  @Override
  protected boolean isTableLayout() {
    return true;
  }

  @Override
  protected String formatLabel(String name) {
    return name + "Exception";
  }

}
