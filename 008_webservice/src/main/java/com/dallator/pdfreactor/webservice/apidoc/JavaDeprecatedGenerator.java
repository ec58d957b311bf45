/*
 * Renders Java-style API documentation for the SOAP binding through ApiDocWriter hooks. Types map
 * to Java names such as int, boolean and byte[], and collections show as List<T>. Members show as
 * getX()/setX(type x) methods, qualified names are dotted and labels get an Exception suffix.
 * Parameter lists write only each parameter's name and text. JavaGenerator extends this class for
 * the REST binding.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;
import com.dallator.util.StringToolkit;

import java.util.List;
import java.util.Map;

public class JavaDeprecatedGenerator extends ApiDocWriter {

  /* --- Instance members --- */

  public JavaDeprecatedGenerator(String name) {
    super(name);
  }
  
  @Override
  protected DocWriterBase.BindingStyle binding() {
    return DocWriterBase.BindingStyle.SOAP;
  }

  @Override
  protected String getLanguage() {
    return "Java deprecated";
  }

  @Override
  protected String formatParam(String resolved, Map<String, String> param) {
    String result = "";
    String type = toLink(param.get("type"));
    // String parameters of the PDFreactor type are shown as URL
    if ("PDFreactor".equalsIgnoreCase(resolved) && TypeName.STRING.name().equalsIgnoreCase(type)) {
      type = "URL";
    }
    result += type;
    result += " " + param.get("name");
    return result;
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
  protected String resolveName(String type) {
    return "List<" + type + ">";
  }

  @Override
  protected String translate(String name) {
    if (name.equalsIgnoreCase(TypeName.BASE64.name()) ||
        name.equalsIgnoreCase(TypeName.BINARY.name())) {
      return "byte[]";
    } else if (name.equalsIgnoreCase(TypeName.INTEGER.name())) {
      return "int";
    } else if (name.equalsIgnoreCase(TypeName.BOOLEAN.name())) {
      return "boolean";
    } else if (name.equalsIgnoreCase(TypeName.STREAM.name())) {
      return "OutputStream";
    } else {
      return name;
    }
  }

  @Override
  protected String formatQualified(String namespace, String name) {
    return namespace + "." + name;
  }

  @Override
  protected String decorate(String name, String type, boolean getter) {
    if (getter) {
      return "get" + StringToolkit.capitalize(name) + "()";
    } else {
      return "set" + StringToolkit.capitalize(name) + "(" + type + " " + name + ")";
    }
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
