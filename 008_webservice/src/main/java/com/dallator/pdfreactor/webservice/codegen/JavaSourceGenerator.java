/*
 * Generates one Java source file in the package of ResourceAnchor, with JAXB and Expose
 * annotations. It holds a configuration class with a field, getter and setter per property, a
 * static class per complex type, enums and a constants class, all nested in an outer class
 * WebserviceData. The inherited generator calls the hooks. writeFileHeader opens the outer class
 * and writeFileFooter closes it, so everything else lands inside it. The inherited sets
 * internalNames and hiddenNames decide how each property's XML and Expose annotations are written.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.webservice.jaxb.ResourceAnchor;
import com.dallator.util.StringToolkit;

import java.io.File;

/**
 * Creates a Java class for the Web Service.
 * 
 */
public class JavaSourceGenerator extends ApiGenerator {

	/**
	 * Ties the generated package to ResourceAnchor's package. getOutputFileName turns it into the
	 * output directory.
	 */
	public static final String PACKAGE_NAME = ResourceAnchor.class.getPackage().getName();
	
	/**
	 * Fragments joined into generated class names: WEBSERVICE + DATA gives WebserviceData, and
	 * WEBSERVICE + CONFIGURATION gives WebserviceConfiguration.
	 */
	public static final String WEBSERVICE = "Webservice";

	public static final String TYPE = "Type";

	public static final String DATA = "Data";

	public static final String CONFIGURATION = "Configuration";
	
	public static final String CONSTANTS = "Constants";
	
	public static final String PDFREACTOR = "PDFreactor";
	

	public static void main(String[] args) {
		String className=null;
		// The optional first argument becomes the className passed to createGenerator; it is null
		// when no argument is given.
		if (args.length>0) {
			className=args[0];
		}
		createGenerator(JavaSourceGenerator.class, className).run();
	}
	
	/**
	 * Writes the package, the imports and the opening of WebserviceData, whose brace stays open
	 * until writeFileFooter.
	 */
	@Override
	protected void writeFileHeader() {
		output.append("package ");
		output.append(PACKAGE_NAME);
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
		output.append("import javax.xml.bind.annotation.XmlTransient;\n");
		output.append("/**\n");
		output.append(" * @author ");
		output.append("jane.doe");
		output.append("\n");
		output.append(" */\n");
		appendGeneratedAnnotation();
		output.append("public class ");
		output.append(WEBSERVICE);
		output.append(DATA);
		output.append(" {\n");
	}

	@Override
	protected void writeFileFooter() {
		output.append("}");
	}
	
	/**
	 * PROPERTY access makes JAXB bind through getters and setters. That matches
	 * addPropertyWithOptions, which places the annotations before each getter, not on the field.
	 * ELEMENT_NAME becomes "configuration" and CLASS_NAME "Configuration".
	 */
	@Override
	protected void beginClass(){
		output.append("/**\n");
		output.append(" * <p>This class contains all options related to the PDF or image conversion.\n");
		output.append(" * Only {@link Configuration#setDocument(Object)} is required,\n");
		output.append(" * all other configuration settings are optional.</p>\n");
		output.append(" */\n");
		writeXmlAnnotations(CONFIGURATION);
		output.append("@XmlAccessorType(XmlAccessType.PROPERTY)\n");
		output.append("public static class ");
		output.append(WEBSERVICE);
		output.append(CONFIGURATION);
		output.append(" {\n");
		output.append("public static final String ELEMENT_NAME=\"");
		output.append(CONFIGURATION.toLowerCase());
		output.append("\";\n");
		output.append("public static final String CLASS_NAME=\"");
		output.append(CONFIGURATION);
		output.append("\";\n");
	}
	
	@Override
	protected void endClass(){
		output.append("}\n");
	}
	
	/**
	 * Each complex type gets a public no-argument constructor, which JAXB needs to create
	 * instances. toArguments returns the first getParameterCount property values in list order,
	 * for example properties x and y give new Object[] {x,y}.
	 */
	@Override
	protected void writeComplexType(ComplexType type) {
		output.append("\n");
		output.append("@XmlType(name=\"");
		output.append(type.getType());
		output.append("\")\n");
		output.append("public static class ");
		output.append(type.getType());
		output.append(" {\n");
		output.append("public ");
		output.append(type.getType());
		output.append("() {\n");
		output.append("}\n");
		
		for (ApiParameter p:type.getProperties()) {
			addProperty(p.getName(), p.getTypeNames(), p.getDefaultValue());
		}
		output.append("public Object[] toArguments() {\n");
		output.append("return new Object[] {");
		
		for (int i=0;i<type.getParameterCount();i++) {
			ApiParameter p=type.getProperties().get(i);
			if (i>0) {
				output.append(",");
			}
			output.append(p.getName());
		}
		output.append("};\n");
		output.append("}\n");
		
		output.append("}\n");
	}
	
	@Override
	protected void writeProperty(String name, String[] typeNames, Object defaultValue, boolean collection, boolean required, String... javadoc){
		final String typeName;
		// Several possible types collapse to String, so {"Integer","String"} gives a String
		// property.
		if(typeNames.length>1){
			// use string for "any" type
			typeName=String.class.getSimpleName();
		}
		else{
			typeName=typeNames[0];
		}
		addPropertyWithOptions(name, typeName, defaultValue, collection, required, javadoc);
	}
	
	@Override
	protected void addPropertyWithOptions(String name, String datatype, Object defaultValue, boolean collection, boolean required, String... javadoc){
		
		// The property named document is always typed String, whatever its declared type.
		String finalDatatype=stripPackagePrefix(datatype);
		if(name.equals("document")){
			finalDatatype=String.class.getSimpleName();
		}
		
		output.append("private ");
		output.append(finalDatatype);
		output.append(" ");
		output.append(name);
		if(defaultValue != null){
			output.append("=");
			// A String default on a non-String type is treated as an enum constant, for example
			// type Mode with "FAST" gives Mode.FAST. A String type gets a quoted literal. Other
			// values are appended with their toString form, for example 5 gives =5.
			if(defaultValue instanceof String && !finalDatatype.equals(String.class.getSimpleName())){
				// reference enum value
				output.append(finalDatatype);
				output.append(".");
				output.append(defaultValue);
			}
			else if(defaultValue instanceof String){
				// plain string value
				output.append("\"");
				output.append(defaultValue);
				output.append("\"");
			}
			else{
				output.append(defaultValue);
			}
		}
		
		output.append(";\n");
		// The javadoc comes after the field and before the annotations, so it documents the
		// getter.
		if(javadoc != null && javadoc.length > 0){
			writeJavadoc(javadoc);
		}
		
		
		
		// Internal properties get XmlTransient and no Expose annotation. All others get an
		// XmlElement whose required flag mirrors the argument.
		if(internalNames.contains(name)){
			output.append("@XmlTransient\n");
		}
		else if(required){
			output.append("@XmlElement(required=true)\n");
		}
		else{
			output.append("@XmlElement(required=false)\n");
		}
		
		// Byte-array properties get Jackson's NON_EMPTY, so null or empty arrays are left out of
		// JSON output.
		if(finalDatatype.equals(byte[].class.getSimpleName())){
			output.append("@com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)\n");
		}
		
		// internal properties are not exposed
		if(!internalNames.contains(name)){
			output.append("@Expose(name = \"");
			output.append(name);
			output.append("\"");
			if(required){
				output.append(", required = true");
			}
			if(hiddenNames.contains(name)){
				output.append(", hidden = true");
			}
			output.append(")\n");
		}
		
		//-- getter
		output.append("public ");
		output.append(finalDatatype);
		output.append(" ");
		output.append("get");
		// For example, name pageSize gives getPageSize and setPageSize.
		output.append(StringToolkit.capitalize(name));
		output.append("() {\n");
		output.append("    return ");
		output.append(name);
		output.append(";\n");
		output.append("}\n");
		
		//-- setter
		output.append("public void ");
		output.append("set");
		output.append(StringToolkit.capitalize(name));
		output.append("(");
		output.append(finalDatatype);
		output.append(" value) {\n");
		output.append("    this.");
		output.append(name);
		output.append("=value;\n");
		output.append("}\n");
	}

	/**
	 * A constants class with a NAME field and one public String field per entry of the API's
	 * constant map, in the map's iteration order.
	 */
	private void writeConstants() {
		writeXmlAnnotations(CONSTANTS);
		output.append("@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)\n");
		output.append("public static class ");
		output.append(WEBSERVICE);
		output.append(CONSTANTS);
		output.append(" {\n");
		
		output.append("public static final String NAME = \"");
		output.append(CONSTANTS);
		output.append("\";\n");
		
		for (String constName : apiType.getConstantMap().keySet()) {
			writeConstant(constName, apiType.getConstantMap().get(constName).toString());
		}
		
		output.append("}\n");
	}

	private void writeConstant(String name, String value) {
		// The value appears both as the XML default and as the field initializer. For example,
		// MAX_PAGES with 10 gives maxPages="10".
		output.append("@XmlElement(required=true,defaultValue=\"");
		output.append(value);
		output.append("\")\n");
		output.append("public String ");
		output.append(toCamelCase(name));
		output.append("=\"");
		output.append(value);
		output.append("\";\n");
	}

	/**
	 * Only member keys are written; enum values are ignored, unlike in the Node.js client.
	 */
	@Override
	protected void writeEnum(ApiEnum apiEnum) {
		output.append("@XmlEnum\n");
		output.append("@XmlType(name=\"");
		output.append(apiEnum.getName());
		output.append("\")\n");
		output.append("@Expose\n");
		output.append("public enum ");
		output.append(apiEnum.getName());
		output.append(" {\n");
		int i=0;
		for (String key : apiEnum.getMembers().keySet()) {
			if (i++>0) {
				output.append(",\n");
			}
			output.append(key);
		}
		output.append("\n}\n");
	}

	/**
	 * Splits on underscores, lowercases every part and capitalizes all parts after the first. For
	 * example, PAGE_SIZE gives pageSize and NAME gives name.
	 */
	private String toCamelCase(String source) {
		String result="";
		String[] parts = source.split("_");
		for (int i=0;i<parts.length;i++) {
			String part=parts[i].toLowerCase();
			if (i>0) {
				result=result+StringToolkit.capitalize(part);
			}
			else {
				result=result+part;
			}
		}
		return result;
	}

	/**
	 * The root element name is lowercased while the type name keeps its case. A null argument
	 * yields empty names in both annotations.
	 */
	private void writeXmlAnnotations(String rootElement){
		output.append("@XmlRootElement(name=\"");
		if (rootElement!=null) {
			output.append(rootElement.toLowerCase());
		}
		output.append("\")\n");
		output.append("@XmlType(name=\"");
		if (rootElement!=null) {
			output.append(rootElement);
		}
		output.append("\")\n");
	}
	
	private boolean hasConstant(String constName){
		return complexTypes.containsKey(constName);
	}

	@Override
	protected String getOutputFileName() {
		// For example, package a.b gives a/b/WebserviceData.java with the platform separator.
		return PACKAGE_NAME.replace(".", File.separator)+File.separator+WEBSERVICE+DATA+".java";
	}
	
	/**
	 * Each argument becomes one " * " line of the comment.
	 */
	protected void writeJavadoc(String... javadoc){
		output.append("/**\n");
		for(String line : javadoc){
			output.append(" * ");
			output.append(line);
			output.append("\n");
		}
		output.append(" */\n");
	}
	
}
