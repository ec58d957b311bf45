/*
 * Builds, in the inherited output buffer, the Java source of a Configuration class whose nested
 * enums and static classes come from the API model. writeFileHeader opens the class and must run
 * first, since it sets currentTypeName, which generated setters use as their return type;
 * writeEnum and writeComplexType then append nested types inside that class, and writeFileFooter
 * closes its brace. Each property becomes a private field, an annotated getter and one or two
 * setters, with string-valued enums stored as their string. Protected hooks such as writePackage,
 * writeImports and writeClassSuffix let subclasses change the package, imports and annotations.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Result;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiMethod;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.StringToolkit;

import java.io.File;

/**
 * Generates the Java source of the Configuration class and its nested types.
 */
public class JavaGeneratorBase extends ApiGenerator {

    private static final String LOGGER_NAME = "logger";

    /**
     * Type name written as the return type of generated fluent setters; it tracks the type
     * currently being emitted.
     */
    private String currentTypeName = null;
    /**
     * Set once the first complex type starts and never reset in this class.
     */
    private boolean inComplexType = false;
    private static final String PACKAGE_NAME = Result.class.getPackage().getName();
    private static final String CONFIGURATION_NAME = "Configuration";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeFileHeader() {
	// Order matters: header comment, package, imports, class doc and annotations must all precede
	// the opening class line, because every later write lands inside that class body.
	writeHeader();
	output.append("package ");
	writePackage();
	output.append(";\n");
	writeImports();
	output.append("import javax.xml.bind.annotation.XmlElement;\n");
	output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
	output.append("import java.util.ArrayList;\n");
	output.append("import java.util.Arrays;\n");
	output.append("import java.util.List;\n");
	output.append("/**\n");
	output.append(" * <p>This class contains all options related to the PDF or image conversion.\n");
	output.append(" * Only {@link Configuration#setDocument(String)} or {@link Configuration#setDocument(byte[])} is required,\n");
	output.append(" * all other configuration settings are optional.</p>\n");
	output.append(" * @author jane.roe\n");
	output.append(" */\n");
	output.append("@XmlRootElement\n");
	writeAnnotations();
	appendGeneratedAnnotation();
	output.append("public class ").append(CONFIGURATION_NAME).append(" {\n");
	// Properties written after this point, before any enum or complex type, get setters returning
	// Configuration.
	currentTypeName = CONFIGURATION_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeFileFooter() {
	// Closes the Configuration class opened in writeFileHeader, so every nested type must be
	// written before this.
	output.append("}");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void beginClass() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endClass() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEnum(final ApiEnum apiEnum) {
	// Cleared before the exclusion check, so even an excluded enum resets the fluent return type.
	currentTypeName = null;
	if (isExcluded(apiEnum.getName())) {
	    return;
	}
	output.append("public enum ").append(apiEnum.getName()).append(" {\n");
	int index = 0;
	for (final ApiEnum.ApiEnumMember member : apiEnum.getMembers().values()) {
	    // The post-increment puts a separator before every member but the first, e.g. members A
	    // and B give A ("a"),\nB ("b").
	    if (index++ > 0) {
		output.append(",\n");
	    }
	    output.append(member.getName()).append(" (\"").append(member.getValue()).append("\")");
	}
	output.append(";\n");
	output.append("private String stringValue;\n");
	output.append("private ").append(apiEnum.getName()).append("(String stringValue) {\n");
	output.append("    this.stringValue = stringValue;\n");
	output.append("}\n");
	output.append("public String getValue() {\n");
	output.append("    return stringValue;\n");
	output.append("};\n");
	output.append("\n}\n");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeComplexType(final ComplexType type) {
	// A missing or empty type name returns before any state changes, so currentTypeName stays as
	// it was.
	if ((type.getType() == null) || (type.getType().length() == 0)) {
	    return;
	}
	// State is set before the exclusion check, so an excluded type still becomes the current type
	// for later setters.
	currentTypeName = type.getType();
	inComplexType = true;
	if (isExcluded(type.getType())) {
	    return;
	}
	output.append("\n");
	// Emitted as a static nested class because it sits inside the Configuration body.
	output.append("public static class ").append(type.getType());
	writeClassSuffix();
	output.append(" {\n");

	// public ComplexType() {}
	output.append("/*").append("*/");
	output.append("public ").append(type.getType()).append("() {\n");
	output.append("}\n");
	// additional constructor
	final ApiParameter[] constructorParams = type.getConstructorParams();
	if (constructorParams != null) {

	    // Every constructor-parameter constructor except the one for KeyValuePair is marked
	    // deprecated.
	    if (!type.getType().equals(Configuration.KeyValuePair.class.getSimpleName())) {
		output.append("@Deprecated\n");
	    }

	    // Constructor with the constructor parameters as arguments
	    output.append("public ").append(stripPackagePrefix(type.getType())).append("(");
	    for (int i = 0; i < constructorParams.length; i++) {
		final ApiParameter parameter = constructorParams[i];
		if (i > 0) {
		    output.append(", ");
		}
		final String typeName = stripPackagePrefix(parameter.getTypeNames()[0]);
		// A parameter whose first type is an enum but which accepts several types is declared as
		// String, matching the String field that writeProperty creates for multi-type properties.
		output.append((isEnumName(typeName) && (parameter.getTypeNames().length > 1)) ? String.class.getSimpleName() : typeName).append(" ").append(parameter.getName());
	    }
	    output.append(") {\n");
	    // set every parameter
	    for (int i = 0; i < constructorParams.length; i++) {
		final ApiParameter parameter = constructorParams[i];
		output.append("this.").append(parameter.getName()).append(" = ").append(parameter.getName()).append(";\n");
	    }
	    output.append("}\n");

	    // Constructor with all properties as arguments
	    if (type.hasOverloadedParameters()) {
		output.append("@Deprecated\n");
		output.append("public ").append(stripPackagePrefix(type.getType())).append("(");
		// Takes the first getParameterCount properties in list order, the same order
		// writeToArguments uses.
		for (int i = 0; i < type.getParameterCount(); i++) {

		    final ApiParameter parameter = type.getProperties().get(i);
		    if (i > 0) {
			output.append(", ");
		    }
		    output.append(stripPackagePrefix(parameter.getTypeName())).append(" ").append(parameter.getName());
		}
		output.append(") {\n");
		for (int i = 0; i < type.getParameterCount(); i++) {
		    final ApiParameter parameter = type.getProperties().get(i);
		    output.append("this.").append(parameter.getName()).append(" = ").append(parameter.getName());
		    // String-valued enum arguments are turned into their string, since the field holds
		    // that string rather than the enum.
		    if (parameter.isEnum() && parameter.getEnum().hasStringValue()) {
			output.append(".getValue()");
		    }
		    output.append(";\n");
		}
		output.append("}\n");
	    }

	}
	// Fields, getters and setters for every property are written after the constructors, so the
	// constructors assign fields declared later in the class, which Java allows.
	for (final ApiParameter parameter : type.getProperties()) {
	    addProperty(parameter.getName(), parameter.getTypeNames(), parameter.getDefaultValue());
	}

	writeToArguments(type);

	output.append("}\n");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addPropertyWithOptions(final String name, final String typeName, final Object defaultValue, final boolean repeatable, final boolean withReturn, final String... docLines) {
	// Wraps the single type in a one-element array so both entry points share writeProperty.
	writeProperty(name, new String[] {typeName}, defaultValue, repeatable, withReturn, docLines);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeProperty(final String name, final String[] typeNames, final Object defaultValue, final boolean repeatable, final boolean withReturn, final String... docLines) {
	if (isExcluded(name)) {
	    return;
	}
	// With more than one allowed type the field is a String, written as java.lang.String, which
	// the default-value check below also accepts.
	String typeName = stripPackagePrefix(typeNames[0]);
	if (typeNames.length > 1) {
	    typeName = String.class.getName();
	}
	output.append("private ");
	if (repeatable) {
	    output.append("List<");
	    // Array element types are unwrapped for lists, e.g. Foo[] gives List<Foo>, while byte[]
	    // stays List<byte[]> because it stands for one binary value.
	    if (typeName.endsWith("[]") && !"byte[]".equals(typeName)) {
		output.append(typeName.substring(0, typeName.lastIndexOf("[")));
	    } else {
		output.append(typeName);
	    }
	    output.append(">");
	} else {
	    // The document field is typed Object so it can hold either a String or a byte array.
	    if (name.equals("document")) {
		output.append(Object.class.getSimpleName());
	    } else {
		output.append(typeName);
	    }
	    if (repeatable) {
		output.append("[]");
	    }
	}
	output.append(" ").append(name);
	if (defaultValue != null) {
	    output.append("=");
	    // A String default on a non-String type is written as a constant of that type, e.g. type
	    // Mode with default FAST gives =Mode.FAST; on a String type it is quoted.
	    if (defaultValue instanceof String && !typeName.equals("String") && !typeName.equals(String.class.getName())) {
		output.append(typeName).append(".").append(defaultValue);
	    } else if (defaultValue instanceof String) {
		output.append("\"").append(defaultValue).append("\"");
	    } else {
		output.append(defaultValue);
	    }
	}
	output.append(";\n");
	if (name.equals(LOGGER_NAME)) {
	    output.append("@XmlTransient\n");
	} else {
	    output.append("@XmlElement\n");
	}
	writeExposeAnnotation(name, withReturn);

	output.append("public ");

	if (repeatable) {
	    output.append("List<");
	    if (typeName.endsWith("[]") && !"byte[]".equals(typeName)) {
		output.append(typeName.substring(0, typeName.lastIndexOf("[")));
	    } else {
		output.append(typeName);
	    }
	    output.append(">");
	} else {
	    if (name.equals("document")) {
		output.append(Object.class.getSimpleName());
	    } else {
		output.append(typeName);
	    }
	    if (repeatable) {
		output.append("[]");
	    }
	}
	output.append(" ").append("get").append(StringToolkit.capitalize(name)).append("() {\n");
	// Repeatable getters create the list on first access, so callers never get null and setters
	// can clear it through the getter.
	if (repeatable) {
	    output.append("    if (").append(name).append("==null) {\n");
	    output.append("        ").append(name).append("=new ArrayList<");
	    if (typeName.endsWith("[]") && !"byte[]".equals(typeName)) {
		output.append(typeName.substring(0, typeName.lastIndexOf("[")));
	    } else {
		output.append(typeName);
	    }
	    output.append(">();\n");
	    output.append("    }\n");
	}
	output.append("    return ").append(name).append(";\n");
	output.append("}\n");

	if (name.equals("document")) {
	    // The document gets two setters, one per accepted form, both writing the same Object
	    // field.
	    writeSetter(name, String.class.getSimpleName(), false, false, "The input document. This can either be a URL string, XML or HTML source code string.");
	    writeSetter(name, byte[].class.getSimpleName(), false, false, "The input document as a byte array.");
	}
	// single type, or several types of which one may be an enum
	else {
	    boolean multiEnumArray = false;
	    // A multi-type property counts as enum-backed if any of its type names is a known enum.
	    if (typeNames.length > 1) {
		for (final String name1 : typeNames) {
		    if (isEnumName(name1)) {
			multiEnumArray = true;
			break;
		    }
		}
	    }
	    if (multiEnumArray) {
		// one setter for each of the first two types
		writeSetter(name, typeNames[0], repeatable, multiEnumArray, docLines);
		writeSetter(name, typeNames[1], repeatable, multiEnumArray, docLines);
	    } else {
		writeSetter(name, typeNames[0], repeatable, multiEnumArray, docLines);
	    }

	}
    }

    private boolean isEnumName(final String typeName) {
	// Strips any package prefix before the lookup: a.b.Mode becomes Mode, and a name with no dot
	// is used whole because lastIndexOf returns -1.
	return enums.containsKey(typeName.substring(typeName.lastIndexOf(".") + 1));
    }

    private void writeSetter(final String name, final String typeName, final boolean repeatable, final boolean multiEnum, final String... docLines) {
	// Always generates the fluent form that returns the current type.
	writeSetter(name, typeName, repeatable, true, multiEnum, docLines);
    }

    private void writeSetter(final String name, final String typeName, final boolean repeatable, final boolean returnObject, final boolean multiEnum, final String... docLines) {
	// byte[] is treated as a scalar value, not as varargs.
	final boolean isArray = typeName.endsWith("[]") && !typeName.equals("byte[]");
	final String javaType = stripPackagePrefix(typeName);
	Object defaultValue = null;
	if (inComplexType) {
	    final String complexTypesKey = "complexTypes";
	}
	String[] docs = null;
	if (
	    name.equals(LOGGER_NAME)
		    || (name.equals("document"))
	) {
	    docs = docLines;
	}
	if (returnObject) {

	    String[] extendedDocs;
	    if (docs != null && docs.length >= 1) {
		extendedDocs = new String[docs.length + 1];
		for (int i = 0; i < docs.length; i++) {
		    extendedDocs[i] = docs[i];
		}
	    } else {
		extendedDocs = new String[1];
	    }
	    extendedDocs[extendedDocs.length - 1] = "@return The current {@link " + currentTypeName + "} instance.";
	}
	output.append("public ");

	if (returnObject) {
	    output.append(currentTypeName);
	} else {
	    output.append("void");
	}
	output.append(" ");
	if (returnObject) {
	    output.append("set");
	} else {
	    output.append("set");
	}
	output.append(StringToolkit.capitalize(name));
	output.append("(");
	if (isArray) {
	    // An array type becomes varargs of its element type, e.g. Foo[] gives Foo... values.
	    output.append(javaType.subSequence(0, javaType.length() - 2)).append("...");
	} else {
	    output.append(javaType);
	    if (repeatable) {
		output.append("...");
	    }
	}

	output.append(" ").append("value");
	if (repeatable || isArray) {
	    output.append("s");
	}
	output.append(") {\n");
	if (repeatable) {
	    // Clearing through the getter creates the list if needed, so the following addAll on the
	    // field cannot hit null; a null varargs array leaves the list empty.
	    output.append("    this.").append("get").append(StringToolkit.capitalize(name)).append("().clear();\n");
	    output.append("    if (values != null) {\n");
	    output.append("        this.").append(name).append(".addAll(Arrays.asList(values));\n");
	    output.append("    }\n");
	} else if (isArray) {
	    output.append("    this.").append(name).append("=values;\n");
	} else {
	    output.append("    this.").append(name).append("=value");
	    // Enums are stored as their string when they are string-valued or when the field is String
	    // because several types were allowed.
	    if (stringEnumNames.contains(javaType) || (multiEnum && isEnumName(javaType))) {
		output.append(".getValue()");
	    }
	    output.append(";\n");
	}
	if (returnObject) {
	    output.append("    return this;\n");
	}
	output.append("}\n");
    }

    private String resolveLink(String link) {
	String resolved = null;
	if (link.startsWith("#")) {
	    link = link.substring(1);
	}
	for (final ApiEnum apiEnum : apiType.getEnumMap().values()) {
	    for (final ApiEnum.ApiEnumMember member : apiEnum.getMembers().values()) {
		if (member.getOriginalName().equalsIgnoreCase(link)) {
		    resolved = apiEnum.getName() + "#" + member.getName();
		}
	    }
	}

	// resolve method references to the matching setter signature
	if (link.contains("(")) {
	    for (final ApiMethod method : apiType.getMethodMap().values()) {
		if (method.getOriginalName().equalsIgnoreCase(link.substring(0, link.indexOf('(')))) {
		    String signature = "#set" + StringToolkit.capitalize(method.getName()) + "(";
		    for (int i = 0; i < method.getParameterTypes().length; i++) {
			if (i > 0) {
			    signature = signature + ",";
			}
			final Class paramType = method.getParameterTypes()[i];
			String simpleName = paramType.getSimpleName();
			if (paramType.equals(ApiEnum.class)) {
			    try {
				simpleName = method.getParameter(i).getEnum().getName();
			    } catch (final Exception ex) {
				ex.printStackTrace();
			    }
			}
			signature = signature + simpleName;
		    }
		    resolved = (signature + ")");
		}
	    }
	}

	if (resolved == null) {
	    return link;
	}
	return resolved;
    }

    @Override
    protected boolean isJavaOnlyIncluded() {
	return true;
    }

    protected void writePackage() {
	output.append(PACKAGE_NAME);
    }

    protected void writeImports() {
	output.append("import javax.xml.bind.annotation.XmlTransient;\n");
	output.append("import com.dallator.pdfreactor.api.Expose;\n");
    }

    protected void writeAnnotations() {
	output.append("@Expose(javaOnly = true)\n");
    }

    protected void writeClassSuffix() {
    }

    protected void writeExposeAnnotation(final String name, final boolean required) {
	output.append("@Expose(name = \"").append(name).append("\"");

	if (required) {
	    output.append(", required = true");
	}

	output.append(")\n");
    }

    protected boolean isExcluded(final String name) {
	// Names in either set produce no output from writeEnum, writeComplexType or writeProperty.
	return webserviceOnlyNames.contains(name) || internalNames.contains(name);
    }

    protected void writeToArguments(final ComplexType type) {
	output.append("/**\n");
	output.append(" * @exclude\n");
	output.append(" */\n");
	// The @exclude tag marks this helper for exclusion from generated documentation; the array
	// lists the first getParameterCount property values in property order.
	output.append("public Object[] toArguments() {\n");
	output.append("return new Object[] {");
	for (int i = 0; i < type.getParameterCount(); i++) {
	    final ApiParameter parameter = type.getProperties().get(i);
	    if (i > 0) {
		output.append(",");
	    }
	    output.append(parameter.getName());
	}
	output.append("};\n");
	output.append("}\n");
    }

    @Override
    protected String getOutputFileName() {
	// The path is relative to the working directory: two levels up, then core/src, then the
	// package folders, for example ../../core/src/com/dallator/pdfreactor/Configuration.java.
	return ".." + File.separator + ".." + File.separator + "core" + File.separator + "src" + File.separator + PACKAGE_NAME.replace(".", File.separator) + File.separator + CONFIGURATION_NAME + ".java";
    }

    @Override
    protected String getHeader() {
	// Together with the line prefix and footer these form a Java block comment.
	return "/*";
    }

    @Override
    protected String getLinePrefix() {
	return " * ";
    }

    @Override
    protected String getFooter() {
	return " */";
    }
}
