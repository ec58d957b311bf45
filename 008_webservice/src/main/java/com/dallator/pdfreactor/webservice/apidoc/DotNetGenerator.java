/*
 * Documents the .NET client for the REST binding by reusing DotNetDeprecatedGenerator and changing
 * only a few hooks. Collections show as List<T>, names are capitalized, a progress property is
 * renamed, a timeout transport error is added and the configuration namespace is dotted. Type
 * translation, parameter lists and the Timeout member come unchanged from the parent.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;
import com.dallator.util.StringToolkit;

import java.util.Map;

public class DotNetGenerator extends DotNetDeprecatedGenerator {

  /* --- Constructors --- */

  public DotNetGenerator(String name) {
    super(name);
  }

  /* --- Instance members --- */

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return DocWriterBase.BindingStyle.REST;
  }

  @Override
  protected String getLanguage() {
    return ".NET";
  }

  @Override
  protected String resolveName(String type) {
    return "List<" + type + ">";
  }
  
  @Override
  protected String formatPropertyName(String name) {
    if ("progress".equals(name)) {
      return name + "Value";
    } else {
      return name;
    }
  }

  @Override
  protected String decorateName(String name) {
    return super.decorateName(name);
  }

  @Override
  protected String formatQualified(String namespace, String name) {
    return super.formatQualified(namespace, name);
  }

  @Override
  protected String formatName(String name) {
    return StringToolkit.capitalize(name);
  }

  @Override
  protected Map<String, String> transportErrors() {
    // Adds ClientTimeout to the map returned by the parent and returns that same map.
    Map<String, String> map = super.transportErrors();
    map.put("ClientTimeout", "The request to the PDFreactor Web Service timed out.");
    return map;
  }
  
  @Override
  protected String configName(String language) {
    String name = "DallaTor.PDFreactor.Webservice.Client";
    // The language's first letter is upper-cased, e.g. "model" appends ".Model". A null language
    // returns the bare namespace, and an empty string would throw from substring.
    return language != null ? name + "." + language.substring(0, 1).toUpperCase() + language.substring(1) : name;
  }
  
  @Override
  protected String packageLabel() {
    return "Namespace";
  }

}
