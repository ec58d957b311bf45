/*
 * Documents the web service client with no binding style. It uses the same generic hooks as the
 * SOAP client: parameters by name, collections as Array<T>, dotted qualified names, and parameter
 * lists showing each name with an arrow to its linked type. Type translation comes unchanged from
 * ApiDocWriter.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;

import java.util.List;
import java.util.Map;

public class WebServiceClientGenerator extends ApiDocWriter {

  /* --- Constructors --- */

  public WebServiceClientGenerator(String name) {
    super(name);
  }

  /* --- Instance members --- */

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return null;
  }

  @Override
  protected String getLanguage() {
    return "Web Service Client";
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
    return namespace + "." + name;
  }
}
