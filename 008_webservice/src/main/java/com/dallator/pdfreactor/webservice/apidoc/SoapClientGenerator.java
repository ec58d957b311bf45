/*
 * Documents raw SOAP messages rather than a language client, so it returns no binding style.
 * Besides the plain-name, Array<T> and dotted-name hooks, it renders element anchors and entries
 * as escaped XML start tags wrapped in styled spans. Entries add their linked type with minimum
 * and maximum occurrence.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;

import java.util.List;
import java.util.Map;

public class SoapClientGenerator extends ApiDocWriter {
  
  /* --- Constructors --- */

  public SoapClientGenerator(String name) {
    super(name);
  }

  /* --- Instance members --- */

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return null;
  }

  @Override
  protected String getLanguage() {
    return "SOAP Client";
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
  
  @Override
  protected String formatAnchor(String name, boolean root) {
    StringBuilder result =  new StringBuilder();
    // The element is rendered as escaped markup, e.g. "&lt;web:name xmlns:web=...&gt;", so it
    // shows as text and not as a tag.
    result.append("<span class='soap-title'>&lt;web:<span class='name'>" + name + "</span> xmlns:web=\"" + "http://webservice.example" + "\"");
    result.append("&gt;");
    if (root) {
      result.append(" <span class='type'>String</span>");
    }
    result.append("</span>");
    return result.toString();
  }
  
  @Override
  protected String formatEntry(String name, Object type, boolean multiple, boolean sequence) {
    StringBuilder result =  new StringBuilder();
    result.append("<span class='soap-title'>&lt;web:<span class='name'>" + name + "</span> xmlns:web=\"" + "http://webservice.example" + "\"");
    result.append("&gt; <br/><span class='type'>" + toLink(type.toString()) + "</span>");
    if (!name.equals("document")) { 
      result.append("<span class='min'>0</span>"); 
    }
    if (multiple) {
      result.append("<span class='max'>Unbounded</span>");
    } else {
      result.append("<span class='max'>1</span>");
    }
    result.append("</span>");
    return result.toString();
  }
  
}
