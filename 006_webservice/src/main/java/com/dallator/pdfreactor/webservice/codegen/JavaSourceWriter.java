package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ApiComplexType;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.webservice.jaxb.ResourceAnchor;
import com.dallator.util.StringToolkit;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Utility class to create the Java transport objects
 * for the PDFreactor webservice.
 */
public class JavaSourceWriter extends WebServiceCodeGenerator {

  /** The package of the classes in this project. */
  public static final String PACKAGE_NAME = ResourceAnchor.class.getPackage().getName();
  
  /** Prefix of the generated class names. */
  public static final String WEBSERVICE = "Webservice";

  /** Type name suffix. */
  public static final String TYPE = "Type";

  /** Suffix of the generated outer class name. */
  public static final String DATA = "Data";

  /** Name of the document configuration. */
  public static final String CONFIGURATION = "Configuration";

  /** Name of the constants type. */
  public static final String CONSTANTS = "Constants";
  
  /** Product name. */
  public static final String PDFREACTOR = "PDFreactor";
 

  /**
   * Generates the transport objects from PDFreactor complex types and configuration.
   *
   * @param args Command line arguments (optional: path to generate source file in)
   */
  public static void main(String[] args) {
    String pAPath=null;
    if (args.length>0) pAPath=args[0];
    create(JavaSourceWriter.class,pAPath).run();
  }

  /** {@inheritDoc} **/
  @Override
  protected void writeHeader() {
    output.append("package ");
    output.append(PACKAGE_NAME);
    output.append(";\n");
    // The generated file always imports every one of these, so each annotation used below must
    // already appear here or the output will not compile.
    output.append("import ");
    output.append(ApiComplexType.class.getCanonicalName());
    output.append(";\n");
    output.append("import ");
    output.append(Expose.class.getCanonicalName());
    output.append(";\n");
    output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
    output.append("import javax.xml.bind.annotation.XmlType;\n");
    output.append("import javax.xml.bind.annotation.XmlElement;\n");
    output.append("import javax.xml.bind.annotation.XmlAccessType;\n");
    output.append("import javax.xml.bind.annotation.XmlAccessorType;\n");
    output.append("import javax.xml.bind.annotation.XmlEnum;\n");
    output.append("/**\n");
    output.append(" * @author john.doe\n");
    output.append(" */\n");
    // Everything written after this point up to writeClosing lies inside one outer class, which is
    // why each generated type is declared public static.
    writeGeneratedAnnotation();
    output.append("public class ");
    output.append(WEBSERVICE);
    output.append(DATA);
    output.append(" {\n");
  }

  /** {@inheritDoc} **/
  @Override
  protected void writeClosing() {
    output.append("}");
  }

  /** {@inheritDoc} **/
  @Override
  protected void beginConfiguration() {
    output.append("/**\n");
    output.append(" * <p>This class contains all options related to the PDF or image conversion.\n");
    output.append(" * Only {@link Configuration#setDocument(Object)} is required,\n");
    output.append(" * all other configuration settings are optional.</p>\n");
    output.append(" */\n");
    // The root element name is lowercased and the type name keeps its case, so this must stay
    // consistent with the ELEMENT_NAME constant written below.
    writeRootElement(CONFIGURATION);
    output.append("@XmlAccessorType(XmlAccessType.PROPERTY)\n");
    output.append("@Expose\n");
    output.append("public static class ");
    output.append(WEBSERVICE);
    output.append(CONFIGURATION);
    output.append(" {\n");
    // ELEMENT_NAME is the lowercased root element, for example "configuration".
    output.append("public static final String ELEMENT_NAME=\"");
    output.append(CONFIGURATION.toLowerCase());
    output.append("\";\n");
    output.append("public static final String CLASS_NAME=\"");
    output.append(CONFIGURATION);
    output.append("\";\n");
  }

  /** {@inheritDoc} **/
  @Override
  protected void endConfiguration() {
    output.append("}\n");
  }

  /** {@inheritDoc} **/
  @Override
  protected void writeType(ComplexType pType) {
    // The generated class is named after pType.getType() with no prefix, unlike the configuration
    // and constants classes.
    output.append("\n");
    output.append("@XmlType(name=\"");
    output.append(pType.getType());
    output.append("\")\n");
    output.append("public static class ");
    output.append(pType.getType());
    output.append(" implements ");
    output.append(ApiComplexType.class.getSimpleName());
    output.append(" {\n");
    output.append("public ");
    output.append(pType.getType());
    output.append("() {\n");
    output.append("}\n");
    // The raw List cast is needed because getProperties is used without a type argument; every
    // element must be an ApiParameter, or a ClassCastException will be thrown.
    for (ApiParameter parameter : (List<ApiParameter>) (List) pType.getProperties()) {
      addProperty(parameter.getName(),parameter.getTypeNames(),parameter.getDefaultValue());
    }
    output.append("public Object[] toArguments() {\n");
    output.append("return new Object[] {");
    // The loop runs up to getParameterCount rather than the list size, so the two must agree.
    // Arguments are written in property order, so for properties a and b the output is "return new
    // Object[] {a,b};".
    for (int i=0;i<pType.getParameterCount();i++) {
      ApiParameter lParameter=pType.getProperties().get(i);
      if (i>0) output.append(",");
      output.append(lParameter.getName());
    }
    output.append("};\n");
    output.append("}\n");
    output.append("}\n");
  }

  /** {@inheritDoc} **/
  @Override
  protected void writeProperty(String pName, String[] pTypeNames, Object pDefault, boolean pIsArray, boolean pRequired, String... pComment) {
    String lName=null;
    // A property that accepts several types is declared as String. Only the first type name is
    // used otherwise, so an empty array throws an ArrayIndexOutOfBoundsException.
    if (pTypeNames.length>1) lName=String.class.getSimpleName();
    else lName=pTypeNames[0];
    addProperty(pName,lName,pDefault,pIsArray,pRequired, pComment);
  }

  /**
   * Adds a property with the given type, default value and optional comment.
   *
   * @param pName Name of the property (and getter/setter method)
   * @param pType Type of the property
   * @param pDefault The default value (or null, if none)
   * @param pIsArray Is this an array?
   * @param pRequired Is this property required?
   * @param pComment Optional lines of comment above the property
   */
  @Override
  protected void addProperty(String pName, String pType, Object pDefault, boolean pIsArray, boolean pRequired, String... pComment) {
    output.append("private ");
    output.append(pType);
    if (pIsArray) output.append("[]");  // is this an array property?
    output.append(" ");
    output.append(pName);
    if (pDefault!=null) {
      output.append("=");
      // non-String types with a String default refer to a constant of that type
      if ((pDefault instanceof String) && (!pType.equals(String.class.getSimpleName()))) {
        output.append(pType);
        output.append(".");
        output.append(pDefault);
      }
      else if (pDefault instanceof String) {
        // The default is written between quotes without escaping, so a quote or backslash inside
        // it ends up verbatim in the generated source.
        output.append("\"");
        output.append(pDefault);
        output.append("\"");
      }
      else output.append(pDefault);
    }
    output.append(";\n");
    // The comment is written after the field, so it documents the getter that follows rather than
    // the field.
    if ((pComment!=null) && (pComment.length>0))
      writeComment(pComment);
    // The annotation is placed on the getter, which matches the PROPERTY access type declared for
    // the configuration class.
    if (pRequired) output.append("@XmlElement(required=true)\n");
    else           output.append("@XmlElement(required=false)\n");
    output.append("@Expose(name = \"");
    output.append(pName);
    output.append("\"");
    if (pRequired) {
      output.append(", required = true");
    }
    output.append(")\n");
    output.append("public ");
    output.append(pType);
    if (pIsArray) output.append("[]");
    output.append(" ");
    output.append("get");
    output.append(StringToolkit.capitalize(pName));
    output.append("() {\n");
    output.append("    return ");
    output.append(pName);
    output.append(";\n");
    output.append("}\n");
    output.append("public void ");
    output.append("set");
    output.append(StringToolkit.capitalize(pName));
    output.append("(");
    output.append(pType);
    if (pIsArray) output.append("[]");
    output.append(" value) {\n");
    output.append("    this.");
    output.append(pName);
    output.append("=value;\n");
    output.append("}\n");
  }

  /**
   * Creates the constants class.
   */
  private void writeConstants() {
    writeRootElement(CONSTANTS);
    output.append("@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)\n");
    output.append("public static class ");
    output.append(WEBSERVICE);
    output.append(CONSTANTS);
    output.append(" {\n");
    output.append("public static final String NAME = \"");
    output.append(CONSTANTS);
    output.append("\";\n");
    // Constants are written in whatever order the map's key set iterates.
    for (String name : (Set<String>) (Set) apiHolder.getConstantMap().keySet()) {
      writeConstant(name,apiHolder.getConstantMap().get(name).toString());
    }
    output.append("}\n");
  }

  /**
   * Writes a single constant
   *
   * @param pName Name of the constant
   * @param pValue Value of the constant
   */
  private void writeConstant(String pName, String pValue) {
    output.append("@XmlElement(required=true,defaultValue=\"");
    output.append(pValue);
    output.append("\")\n");
    output.append("public String ");
    // Field names are converted from underscore style, so "MEDIA_TYPE" becomes "mediaType". Two
    // keys that differ only in case would collide.
    output.append(toCamelCase(pName));
    output.append("=\"");
    output.append(pValue);
    output.append("\";\n");
  }

  /** {@inheritDoc} */
  @Override
  protected void writeEnum(ApiEnum pEnum) {
    output.append("@XmlEnum\n");
    output.append("@XmlType(name=\"");
    output.append(pEnum.getName());
    output.append("\")\n");
    output.append("@Expose\n");
    output.append("public enum ");
    output.append(pEnum.getName());
    output.append(" {\n");
    int i=0;
    for (String member : (Set<String>) (Set) pEnum.getMembers().keySet()) {
      // The counter puts a comma before every member except the first, so an enum with no members
      // produces an empty body.
      if (i++>0) output.append(",\n");
      output.append(member);
    }
    output.append("\n}\n");
  }

  /**
   * Convert from lowercase with underscores to camel case with mixed case.
   *
   * @param pName Name in lowercase and underscores
   * @return Name in mixed case letters
   */
  private String toCamelCase(String pName) {
    String result = "";
    // Empty parts, such as those produced by a double underscore, add nothing to the name. A
    // leading underscore makes the first part empty, so the next part is capitalized.
    String[] lSplit = pName.split("_");
    for (int i=0;i<lSplit.length;i++) {
      String lPart = lSplit[i].toLowerCase();
      if (i>0) result+=StringToolkit.capitalize(lPart);
      else result+=lPart;
    }
    return result;
  }


  /**
   * Writes the root element.
   *
   * @param pRoot Name of the root element
   */
  private void writeRootElement(String pRoot) {
    output.append("@XmlRootElement(name=\"");
    // With a null root, both names are written as empty strings.
    if (pRoot!=null) output.append(pRoot.toLowerCase());
    output.append("\")\n");
    output.append("@XmlType(name=\"");
    if (pRoot!=null) output.append(pRoot);
    output.append("\")\n");
  }
  

  /**
   * States whether the document configuration has a property of a given name.
   *
   * @param pName Name of the property to check
   * @return If the document configuration has a property with the given name
   */
  private boolean hasProperty(String pName) {
    return complexTypes.containsKey(pName);
  }

  @Override
  protected String getOutputFileName() {
    // For example, package a.b produces a/b/WebserviceData.java on systems that use / as the
    // separator.
    return PACKAGE_NAME.replace(".",File.separator)+File.separator+WEBSERVICE+DATA+".java";
  }

  /**
   * Write the given general comment lines to the output.
   *
   * @param pComment General comment lines
   */
  protected void writeComment(String... pComment) {
    output.append("/**\n");
    for (String line : pComment) {
      output.append(" * ");
      output.append(line);
      output.append("\n");
    }
    output.append(" */\n");
  }
}
