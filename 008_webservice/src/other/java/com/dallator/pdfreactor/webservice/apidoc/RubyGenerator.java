/*
 * Documents the Ruby client for the REST binding. Parameters show by name, collections as
 * Array(T), and qualified names are joined with "::". Maps show as Hash and exceptions as Error,
 * with other types going through the base mapping. Parameter lists show each name with an arrow to
 * its linked type, then its text.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;

import java.util.List;
import java.util.Map;

public class RubyGenerator extends ApiDocWriter {

  /* --- Constructors --- */

  public RubyGenerator(String name) {
    super(name);
  }

  /* --- Instance members --- */

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return DocWriterBase.BindingStyle.REST;
  }

  @Override
  protected String getLanguage() {
    return "Ruby";
  }

  @Override
  protected String formatParam(String resolved, Map<String, String> param) {
    return param.get("name");
  }

  @Override
  protected String resolveName(String type) {
    return "Array(" + type + ")";
  }

  @Override
  protected void writeParams(List<Map<String, String>> params, List<Map <String, String>> faults, String type) {
    initFaults();
    for (Map<String, String> param : params) {
      writeItem(param.get("name") + "&nbsp;&rarr;&nbsp;" + toLink(param.get("type").toString()));
      writeText(param.get("text"));
    }
    endList();
  }

  @Override
  protected String formatQualified(String namespace, String name) {
    return namespace + "::" + name;
  }

  @Override
  protected String translate(String name) {
    if (TypeName.MAP.name().equalsIgnoreCase(name)) {
      return "Hash";
    } else if (name.equalsIgnoreCase(TypeName.EXCEPTION.name())) {
      return "Error";
    } else {
      return super.translate(name);
    }
  }

}
