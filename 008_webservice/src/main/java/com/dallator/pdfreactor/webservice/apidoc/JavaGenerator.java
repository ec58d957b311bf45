/*
 * Documents the REST Java client by extending JavaDeprecatedGenerator. It keeps the parent's type
 * mapping, getter/setter naming and parameter list, but drops the URL substitution in parameters.
 * It adds a client timeout transport error and a setTimeout member, shows inheritance with
 * "extends" and names the client package.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaGenerator extends JavaDeprecatedGenerator {
  
  /* --- Instance members --- */

  public JavaGenerator(String name) {
    super(name);
  }
  
  @Override
  protected String getLanguage() {
    return "Java";
  }

  @Override
  protected DocWriterBase.BindingStyle binding() {
    return DocWriterBase.BindingStyle.REST;
  }
  @Override
  protected Map<String, String> transportErrors() {
    Map<String, String> map = super.transportErrors();
    map.put("ClientTimeout", "The request to the PDFreactor Web Service timed out.");
    return map;
  }
  
  @Override
  protected List<Map<String, Object>> extraMembers() {
    List<Map<String, Object>> members = new ArrayList<>(1);
    Map<String, Object> map = new HashMap<>();
    map.put("name", "setTimeout(int timeout)");
    map.put("text", "Indicates the time the client waits for the reply to a request made to the PDFreactor Web Service to arrive (in milliseconds). The default value is 60000ms (10 minutes). A value of zero or negative values are interpreted as an infinite timeout.");
    members.add(map);
    return members;
  }
  
  @Override
  protected String separator() {
    return "extends";
  }

  @Override
  protected String configName(String model) {
    String name = "com.dallator.pdfreactor.webservice.client";
    return model != null ? name + "." + model : name;
  }

  @Override
  protected String formatParam(String resolved, Map<String, String> param) {
    return toLink(param.get("type")) + " " + param.get("name");
  }
  
}
