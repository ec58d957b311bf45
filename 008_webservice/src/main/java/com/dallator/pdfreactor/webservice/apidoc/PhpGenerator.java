/*
 * Documents the PHP client for the REST binding. Parameters show by name, collections as Array<T>,
 * and qualified names are joined with "::". Maps show as Array<String, String> and streams as
 * Handle. The namespace is a fixed backslash-separated name shown under the label "namespace".
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;

import java.util.List;
import java.util.Map;

public class PhpGenerator extends ApiDocWriter {

  /* --- Constructors --- */

  public PhpGenerator(String name) {
    super(name);
  }

  /* --- Instance members --- */

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return DocWriterBase.BindingStyle.REST;
  }

  @Override
  protected String getLanguage() {
    return "PHP";
  }

  @Override
  protected String formatParam(String resolved, Map<String, String> param) {
    return param.get("name");
  }

  @Override
  protected String resolveName(String type) {
    return "Array<" + type + ">";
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
      return "Array<String, String>";
    } else if (TypeName.STREAM.name().equalsIgnoreCase(name)) {
      return "Handle";
    } else {
      return super.translate(name);
    }
  }

  @Override
  protected String configName(String language) {
    return "com\\dallator\\pdfreactor\\webservice\\client";
  }

  @Override
  protected String packageLabel() {
    return "namespace";
  }

}
