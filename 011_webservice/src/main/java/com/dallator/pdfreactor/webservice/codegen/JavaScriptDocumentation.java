/*
 * Tailors the inherited API documentation generator to the JavaScript client over REST. Signatures
 * show parameters by name only, arrays appear as Array<T> and members carry a fixed prefix before
 * Owner.Member. Handler support is switched on, so writeParameters lists callbacks after the
 * parameters and places the operation's faults under the error callback. Some binary and cookie
 * names are excluded, and the MAP and EXCEPTION types become Object and Error before the parent
 * mapping handles the rest.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.List;
import java.util.Map;

/**
 * API documentation generator for JavaScript.
 */
public class JavaScriptDocumentation extends ApiDocumentationBuilder {
  public JavaScriptDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.REST;
  }

  @Override
  protected String getVersion() {
    return "JavaScript";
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
    // Either list may be null here, unlike in the other generators, and an absent list simply
    // skips its part of the definition list.
    if (parameters != null) {
      for (Map<String, String> parameter : parameters) {
        appendDt(parameter.get("name") + "&nbsp;&rarr;&nbsp;" + renderType(parameter.get("type").toString()));
        appendDd(parameter.get("text"));
      }
    }

    // callbacks
    if (callbacks != null) {
      for (Map<String, String> callback : callbacks) {
        // A callback may lack a type key, and null is then passed on to renderType.
        String type = null;
        if (callback.containsKey("type")) {
          type = callback.get("type").toString();
        }
        appendDt(callback.get("name") + "&nbsp;&rarr;&nbsp;Function(" + renderType(type) + ")");
        // The error callback gets a hand-built dd element, so the fault list written by
        // writeFaults sits inside the same description, after the callback text.
        if (callback.get("name").equals("error")) {
          appendText("<dd>");
          openParagraph(null);
          appendRaw(callback.get("text"));
          closeParagraph();
          writeFaults(operation);
          appendText("</dd>");
        }
        else {
          appendDd(callback.get("text"));
        }
      }
    }

    closeDl();
  }

  @Override
  protected String formatMember(String owner, String member) {
    return "PDFreactor." + owner + "." + member;
  }

  @Override
  protected boolean supportsHandlers() {
    return true;
  }

  @Override
  protected String[] getExcludedNames() {
    return new String[]{"convertAsBinary", "getDocumentAsBinary", "cookies"};
  }

  @Override
  protected String mapType(String type) {
    if (type.equalsIgnoreCase(ParameterType.MAP.name())) {
      return "Object";
    }
    else if (type.equalsIgnoreCase(ParameterType.EXCEPTION.name())) {
      return "Error";
    }

    return super.mapType(type);
  }
}
