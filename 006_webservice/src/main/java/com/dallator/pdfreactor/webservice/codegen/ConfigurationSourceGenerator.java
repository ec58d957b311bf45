/*
 * Generates the Java source of the public Configuration class by appending text to the inherited
 * output buffer. It writes a license header, package, imports and the annotated class declaration,
 * then a logger property, then a nested enum for each API enum and a nested static class for each
 * complex type it is given, and finally the closing brace. Each nested class gets constructors,
 * fields with getters and setters, and a toArguments method. Member Javadoc is looked up in the
 * parsed API documentation map when one is loaded, and the descriptions table adds a one-line
 * summary for each enum and complex type. The fields currentTypeName and inComplexType carry the
 * type being written from writeHeader, writeEnum and writeType into the setter writer, so those
 * hooks must set them before that type's properties are written.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Result;
import com.dallator.pdfreactor.api.ApiComplexType;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiMethod;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.StringToolkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ConfigurationSourceGenerator extends WebServiceCodeGenerator {

	private final static String loggerName = "logger";
	/**
	 * Package of Result; it is written as the generated package declaration and, with dots turned
	 * into separators, becomes the output directory.
	 */
	private final static String packageName = Result.class.getPackage()
			.getName();
	/**
	 * Simple name of the generated top-level class, used for its declaration, its file name and
	 * the fluent return type while writeHeader's state holds.
	 */
	private final static String configurationName = "Configuration";
	/**
	 * One-line Javadoc summaries keyed by the simple name of each nested Configuration type;
	 * writeEnum and writeType look them up by API name, so a name with no entry yields a null
	 * entry in the doc lines.
	 */
	private final static Map<String, String> descriptions = new HashMap<String, String>();

	static {
		// Keys come from the compiled Configuration class, so renaming a nested type there also
		// changes its key here.
		descriptions.put(Configuration.Attachment.class.getSimpleName(),
				"An object containing attachment data.");
		descriptions.put(Configuration.BookletMode.class.getSimpleName(),
				"An object containing booklet mode data.");
		descriptions.put(Configuration.Cleanup.class.getSimpleName(),
				"An enum containing cleanup constants.");
		descriptions.put(Configuration.ColorSpace.class.getSimpleName(),
				"An enum containing color space constants.");
		descriptions.put(Configuration.Conformance.class.getSimpleName(),
				"An enum containing conformance constants.");
		descriptions.put(Configuration.ContinuousOutput.class.getSimpleName(),
				"A object containing continuous output data.");
		descriptions.put(Configuration.Doctype.class.getSimpleName(),
				"An enum containing document type constants.");
		descriptions.put(Configuration.Encryption.class.getSimpleName(),
				"An enum containing encryprion constants.");
		descriptions.put(Configuration.ExceedingContentAgainst.class.getSimpleName(),
				"An enum containing constants for logging exceeding content against.");
		descriptions.put(Configuration.ExceedingContentAnalyze.class.getSimpleName(),
				"An enum containing constants for analyzing exceeding content.");
		descriptions.put(Configuration.Font.class.getSimpleName(),
				"An object containing font data.");
		descriptions.put(Configuration.HttpsMode.class.getSimpleName(),
				"An enum containing HTTPS mode constants.");
		descriptions.put(Configuration.JavaScriptDebugMode.class.getSimpleName(),
				"An enum containing JavaScript mode constants.");
		descriptions.put(Configuration.KeystoreType.class.getSimpleName(),
				"An enum containing keystore type constants.");
		descriptions.put(Configuration.KeyValuePair.class.getSimpleName(),
				"An object containing a key-value-pair.");
		descriptions.put(
				Configuration.LogExceedingContent.class.getSimpleName(),
				"An object containing data for logging exceeding content.");
		descriptions.put(Configuration.LogLevel.class.getSimpleName(),
				"An enum containing log level constants.");
		descriptions.put(Configuration.MediaFeature.class.getSimpleName(),
				"An enum containing media feature constants.");
		descriptions.put(Configuration.MediaFeatureValue.class.getSimpleName(),
				"An object containing media feature data.");
		descriptions.put(Configuration.MergeMode.class.getSimpleName(),
				"An enum containing merge mode constants.");
		descriptions.put(Configuration.OutputFormat.class.getSimpleName(),
				"An object containing output data.");
		descriptions.put(Configuration.OutputType.class.getSimpleName(),
				"An enum containing output format constants.");
		descriptions.put(Configuration.OutputIntent.class.getSimpleName(),
				"An object containing data for an output intents.");
		descriptions.put(Configuration.OverlayRepeat.class.getSimpleName(),
				"An object containing data for repeating overlays.");
		descriptions.put(
				Configuration.PagesPerSheetDirection.class.getSimpleName(),
				"An enum containing constants for pages per sheet directions.");
		descriptions.put(
				Configuration.PagesPerSheetProperties.class.getSimpleName(),
				"An object containing data for pages per sheet properties.");
		descriptions.put(
				Configuration.ProcessingPreferences.class.getSimpleName(),
				"An enum containing constants for processing preferences.");
		descriptions
				.put(Configuration.Resource.class.getSimpleName(),
						"An object containing data for external resources such as style sheets.");
		// scripts are resources with a script subtype now, so the one description names both
		descriptions.put(Configuration.Resource.class.getSimpleName(),
				"An object containing data for external resources such as style sheets and scripts.");
		descriptions.put(Configuration.SigningMode.class.getSimpleName(),
				"An enum containing signing mode constants.");
		descriptions.put(Configuration.SignPDF.class.getSimpleName(),
				"An object containing data for signing the PDF.");
		descriptions.put(
				Configuration.ViewerPreferences.class.getSimpleName(),
				"An object containing constants for viewer preferences.");
		descriptions.put(
				Configuration.PdfScriptAction.class.getSimpleName(),
				"An object containing PDF script data.");
		descriptions.put(
				Configuration.PdfScriptTriggerEvent.class.getSimpleName(),
				"An enum containing trigger events for PDF scripts.");
		descriptions.put(Configuration.CustomUrlStreamHandler.class.getSimpleName(),
				"An object containing a custom URLStreamHandler for a certain protocol.");
		descriptions.put(Configuration.OutputIntentDefaultProfile.class.getSimpleName(),
				"An enum containing default profiles for output intents. ");
		descriptions.put(Configuration.Xmp.class.getSimpleName(),
				"An object containing XMP data.");
		descriptions.put(Configuration.XmpPriority.class.getSimpleName(),
				"An enum containing the priority for XMP.");
		descriptions.put(Configuration.PageOrder.class.getSimpleName(),
				"An enum containing pre-defined page orders");
	}

	/**
	 * Runs this generator on its own; the first argument, when present, is the target path,
	 * otherwise null is passed to create.
	 */
	public static void main(String[] args) {
		String targetPath = null;
		if (args.length > 0) {
			targetPath = args[0];
		}

		create(ConfigurationSourceGenerator.class, targetPath).run();
	}

	/**
	 * Type whose members are being written: Configuration after writeHeader, the complex type's
	 * name in writeType, and null inside an enum. Fluent setters use it as their return type, and
	 * the Javadoc lookup uses it as the complex type to search.
	 */
	private String currentTypeName = null;
	/**
	 * Set to true by writeType; while true, setter Javadoc comes from the complexTypes section
	 * under currentTypeName instead of the top-level properties list.
	 */
	private boolean inComplexType = false;

	@Override
	protected void writeHeader() {
		writeLicenseHeader();
		output.append("package ");
		writePackage();
		output.append(";\n");
		writeImports();
		// List, ArrayList and Arrays are needed by repeatable properties, whose getters create an
		// ArrayList on demand and whose setters call Arrays.asList.
		output.append("import javax.xml.bind.annotation.XmlElement;\n");
		output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		output.append("import java.util.ArrayList;\n");
		output.append("import java.util.Arrays;\n");
		output.append("import java.util.List;\n");
		output.append("/**\n");
		output.append(" * <p>This class contains all options related to the PDF or image conversion.\n");
		output.append(" * Only {@link Configuration#setDocument(Object)} is required,\n");
		output.append(" * all other configuration settings are optional.</p>\n");
		output.append(" * @author john.doe\n");
		output.append(" */\n");

		output.append("@XmlRootElement\n");
		writeJavaOnlyExpose();
		writeGeneratedAnnotation();
		output.append("public class ");
		output.append(configurationName);
		output.append(" {\n");
		currentTypeName = configurationName;
	}

	@Override
	protected void writeClosing() {
		// Closes the Configuration class body opened by writeHeader, so nested types written
		// before this call end up inside it.
		output.append("}");
	}

	@Override
	protected void beginConfiguration() {
		// The logger property is written when the configuration section begins; endConfiguration
		// adds nothing.
		writeLoggerField();
	}

	@Override
	protected void endConfiguration() {
		// NOOP: endConfiguration
	}

	@Override
	protected void writeEnum(ApiEnum ae) {
		// Cleared because constants get no setters; the constant Javadoc lookup is given the enum
		// name explicitly instead.
		currentTypeName = null;
		writeJavadoc(ae.getName(), null, "enum",
				new String[] { descriptions.get(ae.getName()) });
		output.append("public enum ");
		output.append(ae.getName());
		output.append(" {\n");
		// The counter puts a comma before every constant except the first, so constants A and B
		// come out as "A,\nB" with no trailing separator.
		int i = 0;
		for (ApiEnum.ApiEnumMember method : ae.getMembers().values()) {
			if (i++ > 0) {
				output.append(",\n");
			}
			writeJavadoc(method.getName(), ae.getName(), "constants");
			output.append(method.getName());
			// String-valued enums pass a constructor argument for each constant, as in NAME
			// ("value"), which the field and constructor written below store.
			if (ae.hasStringValue()) {
				output.append(" (\"");
				output.append(method.getValue());
				output.append("\")");
			}
		}
		// The semicolon ends the constant list, which Java requires before the field, constructor
		// and getValue accessor; plain enums have no body, so none is written.
		if (ae.hasStringValue()) {
			output.append(";\n");
			output.append("private String stringValue;\n");
			output.append("private ").append(ae.getName())
					.append("(String stringValue) {\n");
			output.append("    this.stringValue = stringValue;\n");
			output.append("}\n");
			output.append("public String getValue() {\n");
			output.append("    return stringValue;\n");
			output.append("};\n");
		}
		output.append("\n}\n");
	}

	@Override
	protected void writeType(ComplexType type) {
		// Each complex type becomes a nested static class with a no-argument constructor, a
		// constructor over its parameters, an optional second constructor using the alternative
		// types, then fields with accessors and toArguments.
		currentTypeName = type.getType();
		inComplexType = true;
		output.append("\n");
		writeJavadoc(type.getType(), null, "complexTypes",
				new String[] { descriptions.get(type.getType()) });
		output.append("public static class ");
		output.append(type.getType());
		writeImplementsClause();
		output.append(" {\n");
		output.append("/*");
		output.append("*/");
		// The no-argument constructor lets JAXB and callers create the object before setting its
		// properties.
		output.append("public ");
		output.append(type.getType());
		output.append("() {\n");
		output.append("}\n");

		output.append("public ");
		output.append(type.getType());
		output.append("(");
		// Only the first getParameterCount entries of getProperties become parameters, each with
		// its first type name; properties a and b of types T and U give (T a, U b).
		for (int i = 0; i < type.getParameterCount(); i++) {
			ApiParameter parameter = type.getProperties().get(i);
			if (i > 0) {
				output.append(", ");
			}
			output.append(parameter.getTypeNames()[0]);
			output.append(" ");
			output.append(parameter.getName());
		}
		output.append(") {\n");
		// Assigns each parameter to the field of the same name that addProperty writes below.
		for (int i = 0; i < type.getParameterCount(); i++) {
			ApiParameter parameter = type.getProperties().get(i);
			output.append("this.");
			output.append(parameter.getName());
			output.append(" = ");
			output.append(parameter.getName());
			output.append(";\n");
		}
		output.append("}\n");

		// The second constructor declares each parameter with getTypeName rather than the first of
		// getTypeNames. Enum arguments whose enum has string values are passed through getValue(),
		// converting them to that string before assignment.
		if (type.hasOverloadedParameters()) {
			output.append("public ");
			output.append(type.getType());
			output.append("(");
			for (int i = 0; i < type.getParameterCount(); i++) {
				ApiParameter parameter = type.getProperties().get(i);
				if (i > 0) {
					output.append(", ");
				}
				output.append(parameter.getTypeName()); // difference to above
				output.append(" ");
				output.append(parameter.getName());
			}
			output.append(") {\n");
			for (int i = 0; i < type.getParameterCount(); i++) {
				ApiParameter parameter = type.getProperties().get(i);
				output.append("this.");
				output.append(parameter.getName());
				output.append(" = ");
				output.append(parameter.getName());
				if (parameter.isEnum()) {
					if (parameter.getEnum().hasStringValue()) {
						output.append(".getValue()");
					}
				}
				output.append(";\n");
			}
			output.append("}\n");
		}

		// Each property is handed to addProperty with all of its type names and its default value.
		for (ApiParameter parameter : type.getProperties()) {
			addProperty(parameter.getName(), parameter.getTypeNames(),
					parameter.getDefaultValue());
		}
		// toArguments returns the same parameters as the full constructor, in the same order.
		writeToArguments(type);
		output.append("}\n");
	}

	@Override
	protected void addProperty(String name, String type, Object defaultValue,
			boolean repeatable, boolean required, String... docs) {
		// Single-type form; wraps the type in a one-element array so that writeProperty handles
		// both forms.
		writeProperty(name, new String[] { type }, defaultValue, repeatable,
				required, docs);
	}

	@Override
	protected void writeProperty(String name, String[] types,
			Object defaultValue, boolean repeatable, boolean required,
			String... docs) {
		// Names are matched without regard to case, so APIKEY and apiKey are treated alike.
		if (shouldSkipInternalFields() && name.equalsIgnoreCase("keepDocument")
				|| name.equalsIgnoreCase("apiKey")) {
			return;
		}
		// The first type declares the field and getter; every type in the array still gets its own
		// setter at the end.
		String type = types[0];
		output.append("private ");
		// Repeatable properties are stored as List<T>; for example, a repeatable String becomes
		// List<String>.
		if (repeatable) {
			output.append("List<").append(type).append(">");
		} else {
			// The document property is declared as Object in its field, getter and setter,
			// whatever its API type says.
			if (name.equals("document")) {
				output.append(Object.class.getSimpleName());
			} else {
				output.append(type);
			}
			if (repeatable) {
				output.append("[]");
			}
		}
		output.append(" ");
		output.append(name);
		// Default initializer: a String default for a non-String type is written as a constant
		// reference (type T with default X gives =T.X), a String type gets a quoted literal, and
		// other values are appended as text.
		if (defaultValue != null) {
			output.append("=");
			if (defaultValue instanceof String && !type.equals("String")) {
				output.append(type).append(".").append(defaultValue);
			} else if (defaultValue instanceof String) {
				output.append("\"").append(defaultValue).append("\"");
			} else {
				output.append(defaultValue);
			}
		}
		output.append(";\n");
		// Each field gets an @exclude Javadoc block, but writeJavadoc writes it only when the API
		// documentation is loaded.
		writeJavadoc(null, null, null, "@exclude");
		// The logger is kept out of XML serialization, and every other property is written as an
		// element.
		if (name.equals(loggerName)) {
			output.append("@XmlTransient\n");
		} else {
			output.append("@XmlElement\n");
		}
		writeExpose(name, required);
		output.append("public ");
		if (repeatable) {
			output.append("List<").append(type).append(">");
		} else {
			if (name.equals("document")) {
				output.append(Object.class.getSimpleName());
			} else {
				output.append(type);
			}
			if (repeatable) {
				output.append("[]");
			}
		}
		output.append(" ");
		// The getter name is get followed by the name passed through StringToolkit.capitalize.
		output.append("get").append(StringToolkit.capitalize(name));
		output.append("() {\n");
		// Repeatable getters create the list on first access, so callers never see null; the
		// generated setters rely on this by calling the getter before addAll.
		if (repeatable) {
			output.append("    if (").append(name).append("==null) {\n");
			output.append("        ").append(name).append("=new ArrayList<");
			output.append(type).append(">();\n");
			output.append("    }\n");
		}
		output.append("    return ").append(name).append(";\n");
		output.append("}\n");

		// Document gets a single Object setter, while other properties get one setter per type
		// name, so a property with types A and B gets setX(A value) and setX(B value).
		if (name.equals("document")) {
			writeSetter(name, Object.class.getCanonicalName(), false);
		} else {
			for (String t : types) {
				writeSetter(name, t, repeatable, docs);
			}
		}
	}

	private void writeSetter(String name, String type, boolean repeatable,
			String... docs) {
		writeSetterOrFluent(name, type, repeatable, false, docs);
	}

	/**
	 * Writes either a void setX method or, with fluent set, a withX method that returns
	 * currentTypeName for chaining; repeatable properties get no fluent form.
	 */
	private void writeSetterOrFluent(String name, String type,
			boolean repeatable, boolean fluent, String... docs) {
		if (repeatable && fluent) {
			return;
		}
		// Type names ending in [] become varargs parameters named values, so String[] gives
		// setX(String... values); byte[] stays a plain parameter named value.
		boolean array = type.endsWith("[]") && !type.equals("byte[]");
		String section = null;
		if (inComplexType) {
			section = "complexTypes";
		}
		// Only the logger keeps the caller's doc lines; other setters take their text only from
		// the documentation lookup, and fluent methods get an @return line instead.
		String[] javadocLines = null;
		if (name.equals(loggerName)) {
			javadocLines = docs;
		}
		if (fluent) {
			javadocLines = new String[] { "@return The current {@link "
					+ currentTypeName + "} instance." };
		}
		// Inside a complex type, the lookup searches that type's params; otherwise a null section
		// selects the top-level properties list.
		writeJavadoc(name, inComplexType ? currentTypeName : null, section,
				javadocLines);
		output.append("public ");
		if (fluent) {
			output.append(this.currentTypeName);
		} else {
			output.append("void");
		}
		output.append(" ");
		if (fluent) {
			output.append("with");
		} else {
			output.append("set");
		}
		output.append(StringToolkit.capitalize(name));
		output.append("(");
		if (array) {
			output.append(type.subSequence(0, type.length() - 2)).append("...");
		} else {
			output.append(type);
			if (repeatable) {
				output.append("...");
			}
		}
		output.append(" value");
		if (repeatable || array) {
			output.append("s");
		}
		output.append(") {\n");
		// Repeatable setters replace the contents: they clear through the getter, which creates
		// the list, then add the values unless the varargs array is null, so setX() leaves an
		// empty list.
		if (repeatable) {
			output.append("    this.get").append(StringToolkit.capitalize(name))
					.append("().clear();\n");
			output.append("    if (values != null) {\n");
			output.append("        this.").append(name)
					.append(".addAll(Arrays.asList(values));\n");
			output.append("    }\n");
		} else if (array) {
			// The array reference is assigned as passed.
			output.append("    this.").append(name).append("=values;\n");
		} else {
			output.append("    this.").append(name).append("=value");
			// Values whose type appears in the inherited enumNames are stored through getValue().
			if (enumNames.contains(type)) {
				output.append(".getValue()");
			}
			output.append(";\n");
		}
		if (fluent) {
			output.append("    return this;\n");
		}
		output.append("}\n");
	}

	@SuppressWarnings("unchecked")
	private void writeJavadoc(String name, String type, String section,
			String... docs) {
		// Without loaded API documentation, no Javadoc is written at all, including the extra doc
		// lines.
		if (apiDocument == null) {
			return;
		}
		output.append("/**\n");
		if (name != null) {
			try {
				// A null section searches the properties of the first entry under types; constants
				// finds the enum named by type and uses its properties; complexTypes finds the
				// complex type and uses its params. Names are compared ignoring case.
				if (section == null) {
					writeDocFromList(name, (ArrayList<?>) ((HashMap<String, Object>) ((ArrayList<?>) apiDocument.get("types")).get(0)).get("properties"));
				} else if (section.equals("constants")) {
					ArrayList<?> list = (ArrayList<?>) apiDocument.get(section);
					ArrayList<?> params = null;
					for (HashMap<String, Object> entry : (ArrayList<HashMap<String, Object>>) list) {
						if (((String) entry.get("name")).equalsIgnoreCase(type)) {
							params = (ArrayList<?>) entry.get("properties");
							break;
						}
					}
					writeDocFromList(name, params);
				} else if (section.equals("complexTypes")) {
					ArrayList<?> list = (ArrayList<?>) apiDocument.get(section);
					if (type != null) {
						ArrayList<?> params = null;
						for (HashMap<String, Object> entry : (ArrayList<HashMap<String, Object>>) list) {
							if (((String) entry.get("name")).equalsIgnoreCase(type)) {
								params = (ArrayList<?>) entry.get("params");
								break;
							}
						}
						if (params != null) {
							writeDocFromList(name, params);
						}
					}
				}
			} catch (Exception ex) {
				// Lookup errors, such as a missing key or an unexpected structure, are printed,
				// and the block is still finished with any extra lines and closed.
				ex.printStackTrace();
			}
		}
		// Extra lines come after the looked-up text, so @return lines and descriptions follow it.
		if (docs != null) {
			for (String doc : docs) {
				output.append(" * ").append(doc).append("\n");
			}
		}
		output.append(" */\n");
	}

	@SuppressWarnings("unchecked")
	private void writeDocFromList(String name, ArrayList<?> list) {
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> p = (HashMap<String, Object>) list.get(i);
			if (name.equalsIgnoreCase(p.get("name").toString())) {
				ArrayList<Object> inline = (ArrayList<Object>) p.get("inline");
				for (int j = 0; j < inline.size(); j++) {
					HashMap<String, Object> i2 = (HashMap<String, Object>) inline.get(j);
					// A piece whose kind is not Text is identified by its name field, and only
					// @link is kept inline.
					if (i2.get("kind").toString().equals("Text")) {
						writeDocLine(i2.get("text").toString());
					} else if ((i2.get("name").toString().equals("@link"))) {
						writeDocLine(" {@link "
								+ toDocReference(i2.get("text").toString())
								+ "} ");
					}
				}
				for (int j = 0; j < inline.size(); j++) {
					HashMap<String, Object> i2 = (HashMap<String, Object>) inline.get(j);
					// @see entries without a member key are dropped.
					if (i2.get("kind").toString().equals("@see")
							&& i2.containsKey("member")) {
						writeDocLine("@see "
								+ toDocReference(i2.get("text").toString()));
					}
				}
			}
		}
	}

	private void writeDocLine(String text) {
		output.append(" * ").append(text).append("\n");
	}

	/**
	 * Rewrites a documentation reference for the generated class. A leading # is removed, an enum
	 * member's original name becomes Enum#Member, and a call form becomes #set, or #get for
	 * repeatable methods, plus StringToolkit.capitalize of the name and its parameter list. Later
	 * matches overwrite earlier ones, so a method match wins over an enum match, and unmatched
	 * text is returned without its #.
	 */
	private String toDocReference(String text) {
		String reference = null;
		if (text.startsWith("#")) {
			text = text.substring(1);
		}
		for (ApiEnum ae : apiHolder.getEnumMap().values()) {
			for (ApiEnum.ApiEnumMember method : ae.getMembers().values()) {
				if (method.getOriginalName().equalsIgnoreCase(text)) {
					reference = ae.getName() + "#" + method.getName();
				}
			}
		}
		// Only text containing a parenthesis is treated as a method; the part before the
		// parenthesis is compared with each method's original name.
		if (text.contains("(")) {
			for (ApiMethod method : apiHolder.getMethodMap().values()) {
				if (method.getOriginalName().equalsIgnoreCase(
						text.substring(0, text.indexOf('(')))) {
					String prefix;
					if (method.isRepeatable()) {
						prefix = "#get";
					} else {
						prefix = "#set";
					}
					String signature = prefix
							+ StringToolkit.capitalize(method.getName()) + "(";
					// Complex-type methods list only the type, and repeatable ones list nothing,
					// since they map to a getter. Other methods list each parameter's simple class
					// name, with API enum parameters replaced by the enum's name, e.g.
					// (String,LogLevel).
					if (method.getComplexType() != null) {
						if (!method.isRepeatable()) {
							signature = signature
									+ method.getComplexType().getType();
						}
					} else {
						for (int i = 0; i < method.getParameterTypes().length; i++) {
							if (i > 0) {
								signature = signature + ",";
							}
							Class<?> parameterType = method.getParameterTypes()[i];
							String simpleName = parameterType.getSimpleName();
							if (parameterType.equals(ApiEnum.class)) {
								try {
									simpleName = method.getParameter(i).getEnum().getName();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							signature = signature + simpleName;
						}
					}
					reference = signature + ")";
				}
			}
		}
		if (reference == null) {
			return text;
		}
		return reference;
	}

	@Override
	protected boolean includeJavaOnly() {
		return true;
	}

	protected void writePackage() {
		output.append(packageName);
	}

	protected void writeImports() {
		output.append("import ");
		output.append(ApiComplexType.class.getCanonicalName());
		output.append(";\n");
		output.append("import javax.xml.bind.annotation.XmlTransient;\n");
		output.append("import com.dallator.pdfreactor.api.Expose;\n");
		output.append("import com.dallator.pdfreactor.api.Api;\n");
	}

	protected void writeJavaOnlyExpose() {
		output.append("@Expose(api = Api.JAVA)\n");
	}

	protected void writeLoggerField() {
		// The logger is not repeatable, not required and has no default; these three doc lines are
		// the only caller docs that writeSetterOrFluent keeps.
		writeProperty(
				loggerName,
				new String[] { Logger.class.getCanonicalName() },
				null,
				false,
				false,
				"<p>Sets a {@link Logger} to receive log messages.</p>",
				"<p>The default value is <code>null</code>.</p>",
				"@param object The {@link Logger} to use.");
	}

	protected void writeImplementsClause() {
		output.append(" implements ");
		output.append(ApiComplexType.class.getSimpleName());
	}

	protected void writeExpose(String name, boolean required) {
		// Required properties add required = true, so name x with required set gives @Expose(name
		// = "x", required = true).
		output.append("@Expose(name = \"").append(name).append("\"");
		if (required) {
			output.append(", required = true");
		}
		output.append(")\n");
	}

	protected boolean shouldSkipInternalFields() {
		// Returning true lets writeProperty drop the keepDocument property, and subclasses can
		// override it.
		return true;
	}

	// writes an excluded toArguments() method returning the constructor arguments in order
	protected void writeToArguments(ComplexType type) {
		output.append("/**\n");
		output.append(" * @exclude\n");
		output.append(" */\n");
		output.append("public Object[] toArguments() {\n");
		output.append("return new Object[] {");
		// Field names are separated by commas in constructor order; a type with no parameters
		// yields an empty array.
		for (int i = 0; i < type.getParameterCount(); i++) {
			ApiParameter parameter = type.getProperties().get(i);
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
		// The path is relative to the working directory, two levels up into core/src, e.g.
		// ../../core/src/com/dallator/pdfreactor/Configuration.java for the package of Result.
		return ".." + File.separator + ".." + File.separator + "core"
				+ File.separator + "src" + File.separator + packageName.replace(".", File.separator)
				+ File.separator + configurationName + ".java";
	}

	@Override
	protected String getHeader() {
		// Block-comment delimiters and the line prefix returned to the base generator.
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
