/*
 * Documents the JavaScript client for the REST binding. Parameters show by name only, collections
 * as Array<T>, and qualified names get a fixed prefix. Maps show as Object and exceptions as
 * Error. Parameter lists also document callback faults, and the error callback writes the fault
 * list for the operation's type. The writer turns on handler use and hides three binary or cookie
 * members; NodeJsGenerator extends it.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;

import java.util.List;
import java.util.Map;

public class JavaScriptGenerator extends ApiDocWriter {

  public JavaScriptGenerator(String name) {
    super(name);
  }

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return DocWriterBase.BindingStyle.REST;
  }

  @Override
  protected String getLanguage() {
    return "JavaScript";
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
    if (params != null) {
      for (Map<String, String> param : params) {
        writeItem(param.get("name") + "&nbsp;&rarr;&nbsp;" + toLink(param.get("type").toString()));
        writeText(param.get("text"));
      }
    }
    if (faults != null) {
      for (Map<String, String> param : faults) {
        String name = null;
        if (param.containsKey("type")) {
          name = param.get("type").toString();
        }
        writeItem(param.get("name") + "&nbsp;&rarr;&nbsp;" + "Function(" + toLink(name) + ")");
        // The error callback also lists the faults of the given type
        if (param.get("name").equals("error")) {
          writeTag("<dd>");
          writeSection(null);
          appendRaw(param.get("text"));
          closeTag();
          writeFaults(type);
          writeTag("</dd>");
        } else {
          writeText(param.get("text"));
        }
      }
    }
    endList();
  }

  @Override
  protected String formatQualified(String namespace, String name) {
    return "PDFreactor." + namespace + "." + name;
  }

  @Override
  protected boolean usesHandlers() {
    return true;
  }

  @Override
  protected String[] excludedNames() {
    return new String[] {"convertAsBinary", "getDocumentAsBinary", "cookies"};
  }

  @Override
  protected String translate(String name) {
    if (name.equalsIgnoreCase(TypeName.MAP.name())) {
      return "Object";
    } else if (name.equalsIgnoreCase(TypeName.EXCEPTION.name())) {
      return "Error";
    } else {
      return super.translate(name);
    }
  }

}
