/*
 * Builds one HTML API documentation page for a single client language, with subclasses supplying
 * the language name, parameter formatting and name resolution, and overriding the many default
 * hooks near the end. writePage drives everything in a fixed order: initFaults fills the fault
 * maps, then come the language switcher, the navigation sidebar, the method section (or plain
 * service links when apiType() is null), models and constants, exceptions in table layout, and the
 * footer. The page is then saved under a file name derived from the language. Navigation and body
 * are generated from the same inherited method, operation and model data. They build anchors the
 * same way (method name plus parameter names, or Type-Property), so sidebar links land on the
 * matching body entries. The two lazily built maps, faultReasons and exceptionDescriptions, are
 * shared between the navigation, the exception section and writeFaults.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.documentation.Documentation;
import com.dallator.documentation.Property;
import com.dallator.documentation.Type;
import com.dallator.pdfreactor.api.Api;
import com.dallator.pdfreactor.webservice.codegen.DocWriterBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ApiDocWriter extends DocWriterBase {
  /**
   * Second exclusion list consulted by isExcludedName after excludedNames(); being empty, it
   * matches no name.
   */
  private final static String[] NO_STRINGS = {};

  /**
   * Maps each fault code to its distinct reasons, with codes sorted because initFaults creates a
   * TreeMap; it stays null until initFaults runs, so initFaults must precede navigation and
   * exception output.
   */
  private Map<String, List<String>> faultReasons;
  /**
   * Descriptions of the three base exceptions (PDFreactorWebservice, Client, Server) that head the
   * exception hierarchy written by writeExceptions.
   */
  private Map<String, String> exceptionDescriptions;

  /**
   * Built-in type names; isTypeName matches input against the constant names after uppercasing, so
   * "string", "String" and "STRING" all count as built-ins and get no link.
   */
  protected static enum TypeName {
    INTEGER("Integer"), INT("int"), STRING("String"), BOOLEAN("Boolean"), BOOL("bool"), BASE64("Base64"), FUNCTION("Function"), BINARY("Binary"),
    MAP("Map"), EXCEPTION("Exception"), STREAM("Stream"), DATE("Date");

    private final String label;

    private TypeName(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Separator between a member and its type, padded with non-breaking spaces so the arrow never
   * wraps away from either side.
   */
  protected static final String ARROW = "&nbsp;&rarr;&nbsp;";

  public ApiDocWriter() {
  }

  public ApiDocWriter(String io) {
    super(io);
  }

  @Override
  protected void writePage() {
    // Must run first: writeNavigation (in table layout) and writeExceptions iterate faultReasons,
    // which is null before this call.
    initFaults();
    
    out.append("<div id=\"main\">\n");
    beginPage(getLanguage().toLowerCase());
    writeTitle("PDFreactor " + getLanguage() + " API Documentation");
    
    openBlock("languages");
    writeLink("Java", "java.html");
    appendRaw("&nbsp;|&nbsp;");
    writeLink(".NET", "dotnet.html");
    appendRaw("&nbsp;|&nbsp;");
    writeLink("JavaScript", "javascript.html");
    appendRaw("&nbsp;|&nbsp;");
    writeLink("Node.js", "nodejs.html");
    appendRaw("&nbsp;|&nbsp;");
    writeLink("PHP", "php.html");    
    appendRaw("&nbsp;|&nbsp;");
    writeLink("Python", "python.html"); 
    appendRaw("&nbsp;|&nbsp;");
    writeLink("Ruby", "ruby.html");    
    appendRaw("&nbsp;|&nbsp;");
    writeLink("Perl", "perl.html");
    appendRaw("&nbsp;|&nbsp;");
    writeLink("Web Service Client", "web-service-client.html");
    appendRaw("&nbsp;|&nbsp;");
    writeLink("SOAP Client", "soap-client.html");
    closeBlock();   
    
    openBlock(null);
    closeBlock();

    writeNavigation();

    // the main body
    if (apiType() != null) {
      writeMainSection();
    } else {
      openBlock("services");
      writeLink("REST", "rest.html");
      appendRaw("&nbsp;|&nbsp;");
      writeLink("SOAP", "soap.html");
      closeBlock();
    }

    writeModelsAndConstants();

    // The exception section is written only in table layout, matching the Exceptions list that
    // writeNavigation adds under the same condition.
    if (isTableLayout()) {
      writeExceptions();
    }
    writeFooter();

    out.append("</div>");

    // Derives the file name from the language so it matches the switcher links above: ".NET"
    // becomes ".net", then every "." is replaced by "dot" giving "dotnet"; "Node.js" loses its dot
    // giving "nodejs"; "Web Service Client" becomes "web-service-client".
    String file = getLanguage().toLowerCase();
    if (file.startsWith(".")) {
      file = file.replace(".", "dot");
    }
    file = file.replace(".", "");
    file = file.replace(" ", "-");
    saveAs(file + ".html");
  }

  /**
   * Writes the sidebar; every href it builds must equal an anchor written by writeMainSection,
   * writeTypeBody, writeConstantBody or writeExceptions.
   */
  private void writeNavigation() {
    out.append("<nav id=\"nav\">");
    if (apiType() != null) {
	    writeHeading("API Methods");
	    openList();
	    for (Map<String, Object> method : methods) {
        if (isExcludedName(method.get("name").toString())) {
          continue;
        }
        if(isForLanguage(method)){
			    // Constructors (entries flagged const) are left out of the sidebar, although
			    // writeMainSection still documents them.
			    if (!method.containsKey("const") || !Boolean.parseBoolean(method.get("const").toString())) {	
			      String name = method.get("name").toString();
			
			      String decoratemName = null;
			      // Properties are shown through the language's decorate hook; other methods drop
			      // everything from the first "-", so "foo-bar" is listed as "foo".
			      if (method.containsKey("property") && Boolean.parseBoolean(method.get("property").toString())) {
			        decoratemName = decorate(name, null, method.containsKey("readonly") && Boolean.parseBoolean(method.get("readonly").toString()));
			      } else {
			        decoratemName = baseName(name);
			      }
			      String decoratedPlain = decoratemName;
			      // Keeps only the part before a parameter list; indexOf > 0 means a "(" at
			      // position 0 is left alone.
			      if (decoratedPlain.indexOf("(") > 0) {
			        decoratedPlain = decoratedPlain.substring(0, decoratedPlain.indexOf("("));
			      }
			
			      // Same construction as anchorName: "convert" with one parameter named "config"
			      // gives "convert-config", which is the anchor writeMainSection puts on the
			      // heading.
			      String fullAnchor = method.get("name").toString();
			      if (method.get("params") != null) {
			        for (Map<String, Object> attr : (List<Map<String,Object>>)method.get("params")) {
			          fullAnchor += "-" + attr.get("name").toString();
			        }
			      }
	
			      List<Map<String, String>> params = (List<Map<String, String>>)method.get("params");
			      List<Map<String, String>> handlers = (List<Map<String, String>>)method.get("handlers");
            // withParens keeps the short type signature only for names with a method prefix:
            // "convert" becomes "convert(Configuration)", while a name such as "version" is cut
            // back to "version".
            decoratemName = withParens(decoratedPlain + signature(decoratemName, params, handlers, true));
			
			      writeListItem("<a href=\"#" + fullAnchor + "\">" + formatName(decoratemName) + "</a>", method.get("deprecated") != null);
			    }
        }
	    }
      // Extra members link to their name cut at the first "(", which is the same anchor
      // writeMainSection derives for them.
      if (extraMembers() != null) {
        for (Map<String, Object> method : extraMembers()) {
          String name = method.get("name").toString();
          List<Map<String, String>> params = (List<Map<String, String>>)method.get("params");
          List<Map<String, String>> handlers = (List<Map<String, String>>)method.get("handlers");
          String decoratemName = name + signature(name, params, handlers, true);
          String decoratedPlain = decoratemName;
          if (decoratedPlain.indexOf("(") > 0) {
            decoratedPlain = decoratedPlain.substring(0, decoratedPlain.indexOf("("));
          }
          decoratemName = withParens(decoratedPlain);
          writeListItem("<a href=\"#" + decoratedPlain + "\">" + formatName(decoratemName) + "</a>", method.get("deprecated") != null);
        }
      }
	    closeList();
    }

    writeHeading("Models");
    List<Type> types = model.getTypes();
    // the Configuration type is always listed first
    for (Type type : types) {
      if (type.getName().equals(com.dallator.pdfreactor.Configuration.class.getSimpleName())) {
        writeNavType(type);
        break;
      }
    }

    for (Type type : types) {
      if (type.getName().equals(com.dallator.pdfreactor.Configuration.class.getSimpleName())) {
        continue;
      }
      writeNavType(type);
    }
    writeHeading("Constants");
    // Constants are listed without the API, hidden or docs filters used for model properties,
    // mirroring writeModelsAndConstants, which documents every constant.
    for (Type type : model.getConstants()) {
      String anchor = type.getName();
      writeSubheading(decorateName(anchor));
      openList();
      List<Property> props = type.getProperties();
      for (Property prop : props) {
        writeListItem("<a href=\"#" + type.getName() + "-" + prop.getName() + "\">" + prop.getName() + "</a>", prop.isDeprecated());
      }
      closeList();
    }

    // Fault codes come out sorted (TreeMap), followed by the sorted transport errors, the same
    // order writeExceptions uses after its three base entries.
    if (isTableLayout()) {
      writeHeading(translate("Exception") + "s");
      openList();
      for (String name : faultReasons.keySet()) {
        writeListItem("<a href=\"#" + name + "\">" + formatLabel(name) + "</a>", false);
      }
      for (String name : transportErrors().keySet()) {
        writeListItem("<a href=\"#" + name + "\">" + formatLabel(name) + "</a>", false);
      }

      closeList();
    }

    out.append("</nav>");
  }

  /**
   * Skips types meant only for another API; property filters add isExcludedName to the ones
   * writeTypeBody applies.
   */
  private void writeNavType(Type type) {
    if (isExcludedType(type)) {
      return;
    }
    String anchor = type.getName();
    writeSubheading(anchor);
    openList();
    if (type.getProperties() == null) {
      return;
    }
    for (Property prop : type.getProperties()) {
      if (isExcludedProperty(prop) || isExcludedName(prop.getName()) || lacksDocs(prop) || prop.isHidden()) {
        continue;
      }

      // The visible text goes through the formatting hooks, but the anchor uses the raw property
      // name so it matches the Type-Property anchor from writePropertyBody.
      String propName = formatPropertyName(prop.getName());
      writeListItem("<a href=\"#" + type.getName() + "-" + prop.getName() + "\">" + formatName(propName) + "</a>", prop.isDeprecated());
    }
    closeList();
  }

  private void writeMainSection() {
    // A language such as "Java deprecated" is a deprecated variant; its first word picks the
    // replacement page, dotnet.html for ".NET" and java.html for anything else.
    if (getLanguage().contains("deprecated")) {
      String baseLang = getLanguage().split(" ")[0].toString();
      writeHeading("<span style=\"color: #C11B17;\">Deprecated</span>");
      appendRaw("This version of the API has been deprecated and will be removed in PDFreactor version 9. We highly recommend using the current version of the ");
      appendRaw("<b>");
      if(baseLang.equals(".NET")){
        writeLink(baseLang + " API", "dotnet.html");
      }else{
        writeLink(baseLang + " API", "java.html"); 
      }
      appendRaw("</b>");
      appendRaw(" instead.");  
  
    }
    
    // packageName() is configName(null), which is null by default, giving a plain heading without
    // a package label.
    if(packageName() == null){
      writeHeading("PDFreactor");
    }else{
      writeHeading("PDFreactor <span class='package'>" + packageLabel() + ": <span class='package-name'>" + packageName() + "</span></span>");
    }
    openBlock(null);
    
    appendRaw("The PDFreactor object handles all interaction with the PDFreactor Web Service. Only one instance per web service is required and the instance is reusable for subsequent conversions. The following describes the methods that can be called on the PDFreactor instance.");
    closeBlock();
    
    for (Map<String, Object> method : methods) {
      String name = method.get("name").toString();
      if (isExcludedName(name)) {
        continue;
      }
      if(!isForLanguage(method)){
        continue;
      }
      // Flags are read by parsing the map value's text; a missing key or any text other than
      // "true" (case-insensitive) counts as false.
      boolean isConst = method.containsKey("const") && Boolean.parseBoolean(method.get("const").toString());
      boolean isProperty = method.containsKey("property") && Boolean.parseBoolean(method.get("property").toString());
      boolean isReadonly = method.containsKey("readonly") && Boolean.parseBoolean(method.get("readonly").toString());
      String shortName = baseName(name);
      
      // A constructor named PDFreactor is renamed to the language's service name and gets no
      // prefix; all other names receive namePrefix() when one is set.
      if (isConst && shortName.equals("PDFreactor")) {
        shortName = defaultServiceName();
      } else if (namePrefix() != null) {
    	    shortName = namePrefix() + shortName;
      }
     
      List<Map<String, String>> params = (List<Map<String, String>>)method.get("params");
      List<Map<String, String>> handlers = (List<Map<String, String>>)method.get("handlers");
      
      String head = null;
      String tail = "";
      
      // Property headings come from decorate, passing the value of the first entry of the returns
      // map as the type, and only when handlers don't replace the return value.
      if (isProperty) {
        String type = null;
        if (method.containsKey("returns") && (handlers == null || !usesHandlers())) {
          Map.Entry<String, String> returns = ((Map<String, String>)method.get("returns")).entrySet().iterator().next();
          type = returns.getValue();
        }
        head = decorate(method.get("name").toString(), type, isReadonly);
      }else{
        // Methods show their full signature, with each parameter rendered by the subclass's
        // formatParam.
        head = formatName(shortName) + signature(method.get("name").toString(), params, handlers, false);
      }

      // Return type
      if ((!isProperty || isReadonly || !getLanguage().equalsIgnoreCase("java"))) {
        if (method.containsKey("returns") && (handlers == null || !usesHandlers())) {
          Map<String, String> returns = (Map<String, String>)method.get("returns");
          head += ARROW;
          // Unlike the property branch above, this reads the "type" key of the returns map
          // explicitly.
          String type = returns.get("type");
          String link = toLink(type);
          head += link;
        }
      }

      // Uses anchorName so the sidebar's fullAnchor link hits this heading; constructors get the
      // extra "constructor" class.
      writeMemberHeading(head, anchorName(method), (isConst ? "constructor" : ""));

      if (method.containsKey("text")) {
        openBlock(null);
        // Method text may name other methods in braces; linkifyMembers turns matching names into
        // links.
        appendRaw(linkifyMembers(method.get("text").toString()));
        closeBlock();
      }

      // The member section opens when either list exists, but the Parameters block appears only if
      // there are params or the language uses handlers.
      if (params != null || handlers != null) {
        openSection("member", null);
        if (params != null || usesHandlers()) {
          writeLabel("Parameters");
          writeParams(params, handlers, shortName);
        }
        closeSection();
      }
      
      // Handler-based languages report errors through handlers, so the exception list is written
      // only for the others and only when an operation with that name declares faults.
      if (!usesHandlers() && hasFaults(shortName)) {
        openSection("exceptions", null);
        writeLabel(translate("Exception") + "s");
        writeFaults(shortName);
        closeSection();
      }
    }
    
    // Extra members have no parameter rendering: just name, optional type arrow and raw text.
    if (extraMembers() != null) {
      for (Map<String, Object> method : extraMembers()) {
        String name = method.get("name").toString();
        String head = name;

        if (method.containsKey("type")) {
          head += ARROW;
          String type = method.get("type").toString();
          String link = toLink(type);
          head += link;
        }

        String aname = method.get("name").toString();
        if (aname.indexOf("(") > 0) {
          aname = aname.substring(0, aname.indexOf("("));
        }
        writeMemberHeading(head, aname, null);

        if (method.containsKey("text")) {
          openBlock(null);
          // Unlike regular methods, extra member text is appended without brace linkification.
          appendRaw(method.get("text").toString());
          closeBlock();
        }
      }
    }
  }

  private void writeModelsAndConstants() {
    writeHeading("Models");
    List<Type> types = model.getTypes();
    for (Type type : types) {
      if (type.getName().equals(com.dallator.pdfreactor.Configuration.class.getSimpleName())) {
        writeTypeBody(type);
        break;
      }
    }
    for (Type type : types) {
      if (type.getName().equals(com.dallator.pdfreactor.Configuration.class.getSimpleName())) {
        continue;
      }
      writeTypeBody(type);
    }

    writeHeading("Constants");
    for (Type type : model.getConstants()) {
    	// With a package label, constants show configName called with the Configuration type name,
    	// not packageName().
    	if(packageName() == null){
    	  writeMemberHeading(formatHeading(decorateName(type.getName()), true), type.getName(), null);
    	}else{
    	  writeMemberHeading(decorateName(type.getName()) + " <span class='package'>" + packageLabel() + ": <span class='package-name'>" + configName(com.dallator.pdfreactor.Configuration.class.getSimpleName()) + "</span></span>", type.getName(), null);
    	 }
      openSection("member enum", null);
      
      if (type.getInline() != null && type.getInline().size() > 0) {
        openSection("doc", null);
        for (Documentation docs : type.getInline()) {
          write(renderDoc(docs));
        }
        closeSection();
      }

      List<Property> props = type.getProperties();
      openDefinitionList();
      for (Property prop : props) {
        // Every constant is written; one without inline docs makes writeConstantBody throw and
        // stops page generation.
        writeConstantBody(type.getName(), prop);
      }
      closeDefinitionList();
      closeSection();
    }
  }

  /**
   * Writes one model type; properties are skipped for foreign API, hidden flag or missing docs.
   */
  private void writeTypeBody(Type type) {
    if (isExcludedType(type)) {
      return;
    }
    if(packageName() == null){
        writeMemberHeading(formatHeading(type.getName(), false), type.getName(), null);  
    } else{
    	writeMemberHeading(type.getName() + " <span class='package'>" + packageLabel() + ": <span class='package-name'>" + packageName() + "</span></span>", type.getName(), null);
    }
    openSection("member", null);
    if (type.getInline() != null && type.getInline().size() > 0) {
      openSection("doc", null);
      for (Documentation docs : type.getInline()) {
        write(renderDoc(docs));
      }
      closeSection();
    }
    List<Property> props = type.getProperties();
    openDefinitionList();
    for (Property prop : props) {
      // Because lacksDocs covers null inline docs, the exception in writePropertyBody is never
      // reached from this loop.
      if (isExcludedProperty(prop) || prop.isHidden() || lacksDocs(prop)) {
        continue;
      }
      writePropertyBody(prop, type.getName());
    }
    closeDefinitionList();
    closeSection();
  }

  /**
   * Writes the hierarchy: PDFreactorWebservice at the root, Client and Server extending it, each
   * fault code extending Server, and each transport error extending Client.
   */
  private void writeExceptions() {
    writeHeading(translate("Exception") + "s");
    writeExceptionEntry(exceptionDescriptions, "PDFreactorWebservice", false, null);
    writeExceptionEntry(exceptionDescriptions, "Client", false, "PDFreactorWebservice");
    writeExceptionEntry(exceptionDescriptions, "Server", true, "PDFreactorWebservice");

    for (String name : faultReasons.keySet()) {
      writeExceptionEntry(faultReasons, name, true, "Server");
    }

    for (String name : transportErrors().keySet()) {
      writeExceptionEntry(transportErrors(), name, false, "Client");
    }
  }
  
  /**
   * The description may be a list (fault reasons) or a single string (base exceptions, transport
   * errors); any other value leaves the causes list empty.
   */
  private void writeExceptionEntry(Map<String, ?> descriptions, String name, boolean includeAdditional, String parent) {
    if (parent == null) {
      writeMemberHeading(formatLabel(name), name, null);
    } else {
      // A subtype heading links to its parent's anchor, with the subclass's separator(), ":" by
      // default, in between.
      writeMemberHeading(
          formatLabel(name) + " <span class='extends'>" + separator() + " " + "<a href='#" + parent + "'>" + formatLabel(parent) +"</a></span>",
          name, null);
    }
    openSection("member", null);
    writeLabel("Possible Causes");
    openListWithClass("doc");
    Object des = descriptions.get(name);
    if (des instanceof List) {
      for (String description : (List<String>)des) {
        writeItem(description);
      }
    } else if (des instanceof String) {
      writeItem((String)des);
    }
    closeList();

    // Only server-side exceptions carry a partial conversion result, shown as a "result" property
    // of type Result.
    if (includeAdditional) {
      writeLabel("Additional Properties");
      String head = wrapDeprecated(formatName("result"), false);
      head += ARROW;
      head += linkFor("Result", false);
      writeTerm(head);
      writeDescription("The partial result of the conversion.");
    }

    closeSection();
  }

  /**
   * Builds "(...)" from params, then handlers, sharing one counter for the commas. With params
   * String and int plus one handler in a handler-based language, the short form is "(String, int,
   * Function)". When params is null and handlers are unused, the result is "()".
   */
  private String signature(String name, List<Map<String, String>> params, List<Map<String, String>> handlers, boolean short_) {
    int count = 0;

    StringBuilder tail = new StringBuilder();
    
    tail.append("(");
    if (params != null || usesHandlers()) {
      if (params != null) {
        for (Map<String, String> param : params) {
          if (count++ > 0) {
            tail.append(", ");
          }
          if (short_) {
            tail.append(translate(param.get("type").toString()));
          } else {
            tail.append(formatParam(name, param));
          }
        }
      }

      // Handlers are appended only for languages that use them; in short form each shows as the
      // translated Function type.
      if (usesHandlers() && handlers != null) {
        for (Map<String, String> param : handlers) {
          if (count++ > 0) {
            tail.append(", ");
          }
          if (short_) {
            tail.append(translate(TypeName.FUNCTION.getLabel()));
          } else {
            tail.append(formatParam(name, param));
          }
        }
      }
    }
    tail.append(")");

    return tail.toString();
  }

  /**
   * Writes one model property as a term anchored "Parent-name", with its type text from
   * formatEntry and its docs as the description.
   */
  private void writePropertyBody(Property property, String parent) {
    if (property.getInline() == null) {
      throw new RuntimeException("Documentation missing for property " + property.getName());
    }

    boolean array = property.isArray();
    boolean deprecated = property.isDeprecated();

    // collapseValues turns a single type into a string and several into a sorted list; the array
    // flag becomes formatEntry's plural argument.
    writeAnchoredTerm(formatEntry(property.getName(), collapseValues(property.getName(), property.getTypes()), array, deprecated), parent + "-" + property.getName());

    String docs = "";
    if (deprecated) {
    	docs += "<p class='deprecated'>Deprecated</p>";
    }
    for (Documentation doc : property.getInline()) {
      docs += renderDoc(doc);
    }

    // A property named "document" (any case) also gets the note about passing the input as binary
    // or Base64.
    if ("document".equalsIgnoreCase(property.getName()) && inputDocumentNote() != null) {
      docs += " " + inputDocumentNote();
    }

    writeDescription(docs);
  }

  /**
   * Writes one constant value, anchored "Parent-name" to match the Constants sidebar links.
   */
  private void writeConstantBody(String parent, Property property) {
    if (property.getInline() == null) {
      throw new RuntimeException("Documentation missing for constant " + property.getName());
    }

    boolean deprecated = property.isDeprecated();
    writeAnchoredTerm(wrapDeprecated(property.getName(), deprecated), parent + "-" + property.getName());

    String docs = "";
    if (deprecated) {
      docs += "<p class='deprecated'>Deprecated</p>";
    }
    for (Documentation doc : property.getInline()) {
      docs += renderDoc(doc);
    }

    writeDescription(docs);
  }

  private String renderDoc(Documentation doc) {
    String out = "";
    if (doc.getKind().equals("Text")) {
      out += doc.getText();
    } else if (doc.getKind().equals("@see")) {
      if (doc.getMember() != null) {
        String anchor = null;
        // A namespaced member becomes "Namespace-Name" before going through toLink, which renders
        // qualified and Configuration members as text and other names as a link.
        if (doc.getMember().getNamespace() != null) {
          anchor = toLink(doc.getMember().getNamespace() + "-" + doc.getMember().getName());
        } else {
          anchor = toLink(doc.getMember().getName());
        }
        
        // A "#" means toLink returned an anchor tag. The link text is extracted and redecorated:
        // '<a href="#Result">Result</a>' is stripped to "Result", then the text between '">' and
        // '<' is swapped for the decorated name.
        if (anchor.contains("#")) {
          // replace the link text by the decorated plain name
          String plainAnchor = anchor.replaceAll("<.*\">", "").replaceAll("<.*>", "");
          out += anchor.replaceAll("\">.*<", "\">" + decorateName(formatName(plainAnchor)) + "<");
        } else {
          // toLink produced plain text, so it is wrapped in a new link to the Namespace-Name or
          // bare-name anchor.
          String dstAnchor = null;
          if (doc.getMember().getNamespace() != null) {
            dstAnchor = doc.getMember().getNamespace() + "-" + doc.getMember().getName();
          } else {
            dstAnchor = doc.getMember().getName();
          }
          out += "<a href=\"#" + dstAnchor + "\">" + decorateName(formatName(anchor)) + "</a>";
        }
      } else {
        // Text without "#" is used unchanged as both anchor and link text.
        String dstAnchor = doc.getText();
        int cnt = dstAnchor.indexOf("#");
        if (cnt >= 0) {
          // turn "Class#getFoo(...)" into "foo"
          String w = dstAnchor.substring(cnt + 1, dstAnchor.indexOf("(") >= 0 ? dstAnchor.indexOf("(") : dstAnchor.length());
          if (w.startsWith("get") || w.startsWith("set")) {
            w = w.substring(3);
          }
          dstAnchor = w.substring(0, 1).toLowerCase() + w.substring(1);
        }
        out += "<a href=\"#" + dstAnchor + "\">" + decorateName(formatName(dstAnchor)) + "</a>";
      }
    }
    return out;
  }

  /**
   * Anchor shared by the method heading, the sidebar and brace links: the name followed by "-" and
   * each parameter name in order.
   */
  private String anchorName(Map<String, Object> method) {
    String fullAnchor = method.get("name").toString();
    if (method.get("params") != null) {
      for (Map<String, Object> attr : (List<Map<String, Object>>)method.get("params")) {
        fullAnchor += "-" + attr.get("name").toString();
      }
    }
    return fullAnchor;
  }

  /**
   * Replaces each {name} whose content equals a method name exactly; unmatched braces stay in the
   * text. replace swaps every occurrence at once, so for same-named methods the first match's
   * anchor wins.
   */
  private String linkifyMembers(String text) {
    String textWithLinks = text;
    Matcher m = Pattern.compile("\\{(.*?)\\}").matcher(text);
    while (m.find()) {
      String link = m.group(1);

      if (link != null) {
        for (Map<String, Object> method : methods) {
          String name = method.get("name").toString();

          if (name.equals(link)) {
            String fullAnchor = anchorName(method);

            textWithLinks = textWithLinks.replace("{" + link + "}", 
                "<a href='#" + fullAnchor + "'>" + decorateName(formatName(name)) + "</a>");
          }
        }
      }
    }
    return textWithLinks;
  }
  
  /**
   * A property without an API marker belongs to every API; otherwise it is kept only for
   * WEBSERVICE or ALL.
   */
  private boolean isExcludedProperty(Property prop) {
    return (prop.getApi() != null && prop.getApi() != Api.WEBSERVICE && prop.getApi() != Api.ALL);
  }

  private boolean isExcludedType(Type type) {
    return (type.getApi() != null && type.getApi() != Api.WEBSERVICE && type.getApi() != Api.ALL);
  }

  /**
   * Names are compared case-insensitively, first against the subclass's excludedNames() and then
   * against NO_STRINGS.
   */
  private boolean isExcludedName(String name) {
    if (excludedNames() != null) {
      for (String eName : excludedNames()) {
        if (eName.equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    if (NO_STRINGS != null) {
      for (String eName : NO_STRINGS) {
        if (eName.equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A method without a languages list appears for every language; otherwise one entry must equal
   * getLanguage() ignoring case.
   */
  private boolean isForLanguage(Map<String, Object> method) {
    List<String> languages = (List<String>)method.get("languages");
    
    if(languages == null) return true;

    for(String lang : languages){
      if(lang.equalsIgnoreCase(getLanguage())){
        return true;
      }
    }
    return false;
  }

  private boolean lacksDocs(Property prop) {
    List<Documentation> inline = prop.getInline();
    if (inline == null || inline.size() == 0) {
      return true;
    }
    return false;
  }

  /**
   * Keeps the part before the first "-", so "foo-bar" gives "foo" and a name without "-" is
   * returned unchanged.
   */
  private String baseName(String name) {
    if (name.contains("-")) {
      return name.substring(0, name.indexOf("-"));
    } else {
      return name;
    }
  }

  /**
   * Only angle brackets are escaped, enough for generic type names such as List<String> in the
   * page text.
   */
  private String escapeHtml(String s) {
    return s.replace("<", "&lt;").replace(">", "&gt;");
  }

  private void writeListItem(String content, boolean deprecated) {
    String text = "";
    if (deprecated) {
      text += "<span class='deprecated'>";
    }
    text += content;
    if (deprecated) {
      text += "</span>";
    }
    writeItem(text);
  }
  
  private String wrapDeprecated(String content, boolean deprecated) {
    String text = "";
    if (deprecated) {
      text += "<span class='deprecated'>";
    }
    text += content;
    if (deprecated) {
      text += "</span>";
    }
    return text;
  }

  /**
   * Lists the faults declared by every operation named shortName, followed by all transport
   * errors. Table layout writes term/description pairs linking to each fault's anchor; otherwise
   * it writes a "Reasons:" block and a bullet list.
   */
  protected final void writeFaults(String shortName) {
    
    // Binary variants share faults with the base operation: "convertAsBinary" is looked up as
    // "convert".
    if(shortName.endsWith("AsBinary")){
      shortName = shortName.substring(0, shortName.indexOf("AsBinary"));
    }

    for (Map<String, Object> operation : operations) {
      if (operation.get("operation") != null && operation.get("operation").equals(shortName)) {
        List<Map<String, Object>> faults = (List<Map<String, Object>>)operation.get("faults");

        if (faults != null) {
          if (isTableLayout()) {
            openDefinitionList();
          } else {
            openBlock(null);
            appendRaw("Reasons:");
            closeBlock();
            openList();
          }

          for (Map<String, Object> fault : faults) {
            for (Map<String, Object> reason : (List<Map<String, Object>>)fault.get("reasons")) {
              if (isTableLayout()) {
                write("<dt>");
                writeLink(formatLabel((String)reason.get("fault")), "#" + (String)reason.get("fault"));
                write("</dt>");
                writeDescription((String)reason.get("reason"));
              } else {
                writeItem((String)reason.get("reason"));
              }
            }
          }

          for (String fault : transportErrors().keySet()) {
            if (isTableLayout()) {
              write("<dt>");
              writeLink(formatLabel(fault), "#" + fault);
              write("</dt>");
              writeDescription(transportErrors().get(fault));
            } else {
              writeItem(transportErrors().get(fault));
            }
          }

          if (isTableLayout()) {
            closeDefinitionList();
          } else {
            closeList();
          }
        }
      }
    }
  }

  /**
   * Builds each map only when it is null, so repeated calls leave them untouched. Reasons are
   * grouped by fault code, duplicates dropped, and kept in first-seen order; reasons without a
   * fault code are ignored.
   */
  protected void initFaults() {
    if (faultReasons == null) {
      faultReasons = new TreeMap<String, List<String>>();
      for (Map<String, Object> operation : operations) {
        List<Map<String, Object>> faults = (List<Map<String, Object>>)operation.get("faults");
        if (faults != null) {
          for (Map<String, Object> fault : faults) {
            for (Map<String, Object> reason : (List<Map<String, Object>>)fault.get("reasons")) {
              String faultCode = (String)reason.get("fault");
              if (faultCode != null) {
                if (!faultReasons.containsKey(faultCode)) {
                  faultReasons.put(faultCode, new LinkedList<String>());
                }
                List<String> reasons = faultReasons.get(faultCode);
                if (!reasons.contains((String)reason.get("reason"))) {
                  reasons.add((String)reason.get("reason"));
                }
              }
            }
          }
        }
      }
    }

    if (exceptionDescriptions == null) {
      exceptionDescriptions = new TreeMap<String, String>();
      exceptionDescriptions.put("PDFreactorWebservice", "An exception thrown by the PDFreactor Web Service server or the wrapper client.");
      exceptionDescriptions.put("Client", "An exception thrown by the wrapper client because an exception occurred when connecting to the PDFreactor Web Service.");
      exceptionDescriptions.put("Server", "An excepion thrown by the server because an exception occurred when trying to convert the configuration to PDF.");
    }
  }

  /**
   * Cuts the name at the first "As" anywhere in it, so "convertAsBinary" checks "convert". It
   * returns true when an operation with that name has a non-null faults list, even an empty one.
   */
  private boolean hasFaults(String shortName) {
    boolean found = false;
    if(shortName.contains("As")){
      shortName = shortName.substring(0, shortName.indexOf("As"));
    }
    for (Map<String, Object> operation : operations) {
      if (operation.get("operation") != null && operation.get("operation").equals(shortName)) {
          List<Map<String, String>> faults = (List)operation.get("faults");
          if (faults != null) {
            return true;
          }
      }
    }
    return found;
  }
  /**
   * Names with a set, get, convert or delete prefix (either case) keep or gain parentheses, so
   * "getFoo" becomes "getFoo()"; other names lose any parameter list, so "bar(int)" becomes "bar".
   */
  private String withParens(String name) {
    boolean isMethod = (name.startsWith("set") || name.startsWith("Set") || name.startsWith("get") || name.startsWith("Get") || name.startsWith("convert") || name.startsWith("Convert") || name.startsWith("delete") || name.startsWith("Delete"));
  
    if (!isMethod && name.contains("(")) {
      name = name.substring(0, name.indexOf("("));
    } else if (isMethod && !name.endsWith(")")) {
      name += "()";
    }

    return name;
  }


  protected String toLink(String type) {
    return linkFor(type, false);
  }

  /**
   * Resolves a type to HTML in priority order: null gives "", built-ins give plain translated
   * text, "Class-member" goes to formatQualified, "Configuration-x" gives "Configuration.x", and
   * anything else becomes a link. The deep flag additionally passes the text through resolveName
   * and escapeHtml.
   */
  protected String linkFor(String type, boolean deep) {
    String anchor = null;

    if (type == null) {
      return "";
    }

    if (isTypeName(type)) {
      if (deep) {
        return escapeAndResolve(translate(type));
      } else {
        return escapeHtml(translate(type));
      }
    }
    
    if (isQualifiedName(type)) {
      String[] split = type.split("-");
      if (deep) {
        return escapeAndResolve(formatQualified(decorateName(split[0]), split[1]));
      } else {
        return formatQualified(decorateName(split[0]), split[1]);
      }
    }

    if (isConfigurationMember(type)) {
      if (type.contains("-")) {
        String shortName = type.split("-")[1];
        return com.dallator.pdfreactor.Configuration.class.getSimpleName() + "." + formatName(shortName);
      }
    }
    // lower case names are members of the configuration
    if (Character.isLowerCase(type.charAt(0))) {
      anchor = com.dallator.pdfreactor.Configuration.class.getSimpleName() + "-" + type;
    }

    return "<a href=\"#" + (anchor != null ? anchor : type) + "\">" 
        + (deep ? escapeAndResolve(
            decorateName(translate(type))) : decorateName(translate(type)))
            + "</a>";
  }

  /**
   * Any failure from valueOf, including an unknown constant, counts as "not a built-in", so
   * "Result" returns false and "int" returns true.
   */
  protected boolean isTypeName(String type) {
    try {
      Enum.valueOf(TypeName.class, type.toUpperCase());
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * "Foo-bar" is qualified, but "Configuration-bar" is handled separately as a configuration
   * member.
   */
  protected boolean isQualifiedName(String type) {
    return type.contains("-") && !type.startsWith(com.dallator.pdfreactor.Configuration.class.getSimpleName() + "-");
  }

  protected boolean isConfigurationMember(String type) {
    return type.startsWith(com.dallator.pdfreactor.Configuration.class.getSimpleName() + "-");
  }

  protected String escapeAndResolve(String type) {
    return escapeHtml(resolveName(type));
  }

  /**
   * Every raw fragment has the %%API_TYPE%% placeholder replaced by the lowercase API type name,
   * or removed when there is no API type.
   */
  @Override
  protected void appendRaw(String string) {
    if (apiType() != null) {
      out.append(string.replace("%%API_TYPE%%", apiType().name().toLowerCase()));
    } else {
      out.append(string.replace("%%API_TYPE%%", ""));
    }
  }

  /**
   * Language-specific hooks each subclass must supply; getLanguage also determines the output file
   * name and filters methods by language.
   */
  protected abstract String getLanguage();
  protected abstract String formatParam(String methodName, Map<String, String> param);
  protected abstract String resolveName(String type);
  protected abstract void writeParams(List<Map<String, String>> params, List<Map<String, String>> events, String methodName);
  protected abstract String formatQualified(String className, String memberName);

  /**
   * Default hooks return their input unchanged or a neutral value; subclasses override them for
   * language-specific naming and layout.
   */
  protected String translate(String type) {
    return type;
  }

  protected boolean usesHandlers() {
    return false;
  }

  protected String[] excludedNames() {
    return null;
  }
  
  protected String defaultServiceName() {
    return "PDFreactor";
  }
  
  protected String namePrefix() {
    return null;
  }
  
  protected List<Map<String, Object>> extraMembers() {
    return null;
  }
  
  protected String formatName(String name) {
    return name;
  }
  
  protected String formatPropertyName(String name) {
    return name;
  }
  
  protected String decorateName(String name) {
    return name;
  }
  
  protected String decorate(String name, String type, boolean readonly) {
    return name;
  }
  
  protected boolean isTableLayout() {
    return false;
  }
  
  protected String formatLabel(String name) {
    return name;
  }
  
  /**
   * Builds a new sorted map on every call, so InvalidService comes before UnreachableService
   * wherever the errors are listed.
   */
  protected Map<String, String> transportErrors() {
    Map<String, String> errors = new TreeMap<String, String>();
    errors.put("UnreachableService", "The PDFreactor Web Service could not be reached.");
    errors.put("InvalidService", "A response was received but it could not be identified as a response from the PDFreactor Web Service.");
    return errors;
  }
  
  private String packageName() {
    return configName(null);
  }
  
  protected String configName(String type) {
    return null;
  }
  
  protected String packageLabel() {
    return "Package";
  }
  
  protected String separator() {
    return ":";
  }
  
  protected String formatHeading(String heading, boolean forConstant) {
    return heading;
  }
  
  /**
   * Several types are joined with " | ", each linked shallowly; a single type uses linkFor with
   * plural as the deep flag. Types {"int","String"} sort to ["String","int"], giving "name →
   * String | int".
   */
  @SuppressWarnings("unchecked")
  protected String formatEntry(String name, Object type, boolean plural, boolean deprecated) {
    String text = wrapDeprecated(formatName(formatPropertyName(name)), deprecated);

    text += ARROW;

    if (type instanceof List) {
      List<String> types = (List<String>)type;
      for (int i = 0; i < types.size(); i++) {
        if (i > 0) {
          text += "&nbsp;|&nbsp;";
        }
        text += toLink(types.get(i));
      }
    } else {
      text += linkFor(type.toString(), plural);
    }

    return text;
  }
  
  /**
   * Several types become a sorted list (uppercase sorts before lowercase); exactly one type is
   * returned as its string.
   */
  protected Object collapseValues(String name, Set<String> types) {
    if (types.size() > 1) {
      ArrayList<String> list = new ArrayList<String>(types);
      Collections.sort(list);
      return list;
    } else {
      return types.toArray(new String[0])[0];
    }
  }
  
  protected String inputDocumentNote() {
    String note = "Alternatively, the input document can be specified directly as " + 
      translate(TypeName.BINARY.getLabel());

    // The Base64 alternative is mentioned only when the translated names differ. With the default
    // translate the note reads "...directly as Binary or as Base64-encoded string."
    if (!translate(TypeName.BINARY.getLabel()).equals(translate(TypeName.BASE64.getLabel()))) {
      note += " or as " + translate(TypeName.BASE64.getLabel()) +"-encoded string";
    }

    return note + ".";
  }
  

}
