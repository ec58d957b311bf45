/*
 * Builds one HTML API reference page for a client language by appending markup to the superclass's
 * html buffer, then saves it to a file named after getVersion(). writeBody fixes the order of
 * work: it gathers exception data from docYamlEntries, then writes the navigation sidebar, then
 * the client method section (or links to the service pages when getProtocol() is null), then the
 * model and constant sections, and finally the optional exceptions section. Method entries come
 * from pdfreactorYamlEntries as maps with keys such as name, params, handlers, returns, const,
 * property and readonly. Models and constants come from container. Subclasses shape the output
 * through the abstract formatters and the protected hooks, whose defaults return the name
 * unchanged, null or false.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.documentation.Documentation;
import com.dallator.documentation.Property;
import com.dallator.documentation.Type;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.api.Api;
import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class ApiDocumentationBuilder extends HtmlDocBuilder {
	
	/**
	 * Empty array that isExcluded checks alongside getExcludedNames(). With no entries, it matches
	 * no name.
	 */
	private static final String[] noExcludedNames = new String[0];

	/**
	 * Sits between a member's name and its type. formatPropertyValue swaps the arrow for "|" when
	 * it joins several types.
	 */
	protected static final String ARROW_SEPARATOR = "&nbsp;&rarr;&nbsp;";

	/**
	 * Built-in type names the docs recognise. isEnumType upper-cases a type string and matches it
	 * against these constant names, so renderLink prints such types as plain text instead of
	 * links. The labels go through mapType for wording specific to each language, for example the
	 * exceptions heading and handler parameters.
	 */
	protected enum ParameterType {
		INTEGER("Integer"),
		INT("int"),
		STRING("String"),
		BOOLEAN("Boolean"),
		BOOL("bool"),
		BASE64("Base64"),
		FUNCTION("Function"),
		BINARY("Binary"),
		MAP("Map"),
		EXCEPTION("Exception"),
		STREAM("Stream"),
		DATE("Date");

		private final String label;

		private ParameterType(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Maps each fault name to its distinct reason texts, sorted by fault name. initExceptionData
	 * fills it once from docYamlEntries.
	 */
	private Map<String, List<String>> faultReasons;
	/**
	 * Descriptions of the three base exception ids that writeExceptionsSection writes first.
	 * initExceptionData fills it once.
	 */
	private Map<String, String> exceptionDescriptions;

	public ApiDocumentationBuilder() {
		super();
	}

	public ApiDocumentationBuilder(String path) {
		super(path);
	}
	
	/**
	 * Language label. It is used in the title, the article id and the output file name, and it is
	 * matched against each entry's "languages" list.
	 */
	protected abstract String getVersion();
	
	@Override
	protected void writeBody() {
		// Must run before the navigation is written, because writeNavigation and
		// writeExceptionsSection iterate faultReasons, which stays null until this call.
		initExceptionData();
		
		html.append("<div id=\"main\">\n");
		openArticle(getVersion().toLowerCase());
		appendH1("PDFreactor " + getVersion() + " API Documentation");
		
		openParagraph("languages");
		appendLink("Java", "java.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink(".NET", "dotnet.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("JavaScript", "javascript.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("Node.js", "nodejs.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("PHP", "php.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("Python", "python.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("Ruby", "ruby.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("Perl", "perl.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("Web Service Client", "web-service-client.html");
		appendRaw("&nbsp;|&nbsp;");
		appendLink("SOAP Client", "soap-client.html");
		closeParagraph();
		
		// Empty paragraph between the language links and the navigation.
		openParagraph(null);
		closeParagraph();

		writeNavigation();
		
		// With a protocol set, the page documents the client methods. Without one, only links to
		// the REST and SOAP pages come before the models.
		if (getProtocol() != null) {
			writePdfreactorSection();
		} else {
			openParagraph("services");
			appendLink("REST", "rest.html");
			appendRaw("&nbsp;|&nbsp;");
			appendLink("SOAP", "soap.html");
			closeParagraph();
		}
		
		writeModelsAndConstants();

		if (hasExceptions()) {
			writeExceptionsSection();
		}
		
		closeArticle();
		html.append("</div>");
		
		// The file name comes from the version. A leading dot turns every dot into "dot", then any
		// remaining dots are dropped and spaces become hyphens. For example ".NET" becomes ".net",
		// then "dotnet.html". "Node.js" becomes "nodejs.html", and "Web Service Client" becomes
		// "web-service-client.html".
		String fileName = getVersion().toLowerCase();
		if (fileName.startsWith(".")) {
			fileName = fileName.replace(".", "dot");
		}			
		fileName = fileName.replace(".", "").replace(" ", "-") + ".html";
		writeToFile(fileName);
	}

	/**
	 * Hook for names to leave out of both the navigation and the method section. They are compared
	 * case-insensitively, and null means no exclusions.
	 */
	protected String[] getExcludedNames() {
		return null;
	}
	
	/**
	 * Writes the sidebar. Its anchors must match the ids written by writePdfreactorSection,
	 * writeTypeSection, writeConstantEntry and writeExceptionEntry, or the links lead nowhere.
	 */
	private void writeNavigation() {
		html.append("<nav id=\"nav\">");
		if (getProtocol() != null) {
			appendH2("API Methods");
			openUl();
			
			for (Map<String, Object> map : pdfreactorYamlEntries) {
				if (isExcluded(map.get("name").toString())) {
					continue;
				}

				if (!isSupportedLanguage(map)) {
					continue;
				}
				
				// Const entries are left out of the sidebar, so they appear only in the method
				// section.
				if (map.containsKey("const")
						&& Boolean.parseBoolean(map.get("const").toString())) {
					continue;
				}

				String name = map.get("name").toString();
				String decoratedName;
				if (map.containsKey("property")
						&& Boolean.parseBoolean(map.get("property").toString())) {
					// Properties get their label from decorateReturn with no return type. Methods
					// use their name cut at the first hyphen.
					decoratedName = decorateReturn(name, null, map.containsKey("readonly")
							&& Boolean.parseBoolean(map.get("readonly").toString()));
				} else {
					decoratedName = stripSuffix(name);
				}
	
				// The label drops any parameter list already present in the name before a short
				// signature is appended.
				String tocName = decoratedName;
				if (tocName.indexOf("(") > 0) {
					tocName = tocName.substring(0, tocName.indexOf("("));
				}
	
				// The anchor is the raw name followed by each parameter name, joined with hyphens.
				// A name "a" with parameters "x" and "y" gives "a-x-y". writePdfreactorSection
				// builds ids by the same rule, so the links resolve.
				String anchor = map.get("name").toString();
				if (map.get("params") != null) {
					for (Map<String, String> param : (List<Map<String, String>>) map.get("params")) {
						anchor = anchor + "-" + param.get("name").toString();
					}
				}
	
				List<Map<String, String>> params = (List<Map<String, String>>) map
						.get("params");
				List<Map<String, String>> handlers = (List<Map<String, String>>) map
						.get("handlers");
	
				// With shortenTypes true, buildSignature yields type labels only, such as
				// "(String, Integer)". normalizeMethodName then decides whether that list is kept.
				tocName = normalizeMethodName(tocName + buildSignature(decoratedName, params, handlers,
						true));
	
				writeItem("<a href=\"#" + anchor + "\">" + decorateName(tocName) + "</a>", map.get("deprecated") != null);
			}
			
			// For extra methods, the anchor is the name cut before its first "(". This matches how
			// writePdfreactorSection cuts the id of the same entry.
			if (getExtraMethods() != null) {
				for (Map<String, Object> e : getExtraMethods()) {
					String name = e.get("name").toString();
					List<Map<String, String>> params = (List<Map<String, String>>) e.get("params");
					List<Map<String, String>> handlers = (List<Map<String, String>>) e.get("handlers");
					name = name + buildSignature(name, params, handlers, true);
					if (name.indexOf("(") > 0) {
						name = name.substring(0, name.indexOf("("));
					}
					String anchor = name;
					name = normalizeMethodName(name);
					
					writeItem("<a href=\"#" + anchor + "\">" + decorateName(name) + "</a>", e.get("deprecated") != null);
				}
			}
	
			closeUl();
		}
		
		// The Configuration type is listed first. The second loop skips it, so it appears once and
		// the remaining types keep container order. writeModelsAndConstants uses the same
		// ordering.
		appendH2("Models");
		List<Type> types = container.getTypes();
		for (Type type : types) {
			if (type.getName().equals(Configuration.class.getSimpleName())) {
				writeTypeNavigation(type);
				break;
			}
		}
		for (Type type : types) {
			if (type.getName().equals(Configuration.class.getSimpleName())) {
				continue;
			}
			writeTypeNavigation(type);
		}

		appendH2("Constants");
		for (Type constant : container.getConstants()) {
			appendH3(constant.getName());
			openUl();
			for (Property property : constant.getProperties()) {
				// Constant anchors have the form "Type-Property", matching the ids from
				// writeConstantEntry.
				writeItem("<a href=\"#" + constant.getName() + "-" + property.getName() + "\">" + property.getName() + "</a>", property.isDeprecated());
			}			
			closeUl();
		}

		// Lists fault names from faultReasons first, then the client exception names, under a
		// plural heading built from the mapped Exception label.
		if (hasExceptions()) {
			appendH2(
					mapType(ParameterType.EXCEPTION.getLabel()) + "s");
			openUl();
			for (String fault : faultReasons.keySet()) {
				writeItem("<a href=\"#" + fault + "\">" + decorateException(fault) + "</a>", false);
			}
			for (String exception : getExceptionMessages().keySet()) {
				writeItem("<a href=\"#" + exception + "\">" + decorateException(exception) + "</a>", false);
			}
			closeUl();
		}
		
		html.append("</nav>");
	}

	/**
	 * Applies the same property filter as writeTypeSection and additionally drops excluded names.
	 * Properties tied to another API, hidden properties and properties without inline docs are
	 * omitted.
	 */
	private void writeTypeNavigation(Type type) {
		if (isOtherApiType(type)) {
			return;
		}
		appendH3(type.getName());
		openUl();
		if (type.getProperties() == null) {
			return;
		}
		for (Property property : type.getProperties()) {
			if (isOtherApiProperty(property) || isExcluded(property.getName())
					|| hasNoInline(property) || property.isHidden()) {
				continue;
			}
			// The "progress" property takes its label from the progressLabel hook, but its anchor
			// still uses the raw name.
			if (property.getName().equals("progress")) {
				writeItem("<a href=\"#" + type.getName() + "-" + property.getName() + "\">" + decorateName(progressLabel(property.getName())) + "</a>", property.isDeprecated());
			} else {
				writeItem("<a href=\"#" + type.getName() + "-" + property.getName() + "\">" + decorateName(property.getName()) + "</a>", property.isDeprecated());
			}
		}
		closeUl();
	}

	/**
	 * A property belongs to another API only when its api is set and is neither WEBSERVICE nor
	 * ALL. A null api counts as included.
	 */
	private boolean isOtherApiProperty(Property property) {
		return property.getApi() != null && property.getApi() != Api.WEBSERVICE
				&& property.getApi() != Api.ALL;
	}

	private boolean isOtherApiType(Type type) {
		return type.getApi() != null && type.getApi() != Api.WEBSERVICE
				&& type.getApi() != Api.ALL;
	}

	/**
	 * Returns true on the first case-insensitive match in either list.
	 */
	private boolean isExcluded(String name) {
		if (getExcludedNames() != null) {
			for (String excludedName : getExcludedNames()) {
				if (excludedName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		if (noExcludedNames != null) {
			for (String excludedName : noExcludedNames) {
				if (excludedName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An entry without a "languages" list applies to every version. Otherwise the version must
	 * equal one listed value, ignoring case, so "php" matches version "PHP".
	 */
	private boolean isSupportedLanguage(Map<String, Object> entry) {
		List<String> languages = (List<String>) entry.get("languages");
		if (languages == null) {
			return true;
		}
		for (String language : languages) {
			if (language.equalsIgnoreCase(getVersion())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when inline docs are missing or empty. Callers use this to hide undocumented
	 * properties.
	 */
	private boolean hasNoInline(Property property) {
		List<Documentation> inline = property.getInline();
		if (inline != null) {
			return inline.size() == 0;
		}
		return true;
	}

	/**
	 * For each entry, builds a heading from the name, signature and return type, then writes its
	 * text, its parameters and, where applicable, its faults.
	 */
	private void writePdfreactorSection() {
		// Versions containing "deprecated" get a notice. The first word of the version picks the
		// link: ".NET deprecated" links ".NET API" to dotnet.html, and any other first word links
		// to java.html.
		if (getVersion().contains("deprecated")) {
			String p = getVersion().split(" ")[0].toString();
			appendH2("<span style=\"color: #C11B17;\">" + "Deprecated" + "</span>" );
			appendRaw("This version of the API has been deprecated and will be removed in PDFreactor version 9. We highly recommend using the current version of the ");
			appendRaw("<b>");
			if (p.equals(".NET")) {
				appendLink(p + " API", "dotnet.html");
			} else {
				appendLink(p + " API", "java.html");
			}
			
			appendRaw("</b>");
			appendRaw(" instead.");
		}
		
		if (getPackageName() == null) {
			appendH2("PDFreactor");
		} else {
			appendH2("PDFreactor <span class='package'>" + getPackageWord() + ": <span class='package-name'>" + getPackageName() + "</span></span>");
		}
		openParagraph(null);
		appendRaw("The PDFreactor object handles all interaction with the PDFreactor Web Service. Only one instance per web service is required and the instance is reusable for subsequent conversions. The following describes the methods that can be called on the PDFreactor instance.");
		closeParagraph();
		for (Map<String, Object> map : pdfreactorYamlEntries) {
			String name = map.get("name").toString();

			if (isExcluded(name)) {
				continue;
			}

			if (!isSupportedLanguage(map)) {
				continue;
			}
			
			// parseBoolean makes a missing key, or any value other than "true" in any letter case,
			// count as false. The same holds for the next two flags.
			boolean isConstant = map.containsKey("const")
					&& Boolean.parseBoolean(map.get("const").toString());
			
			boolean isProperty = map.containsKey("property")
					&& Boolean.parseBoolean(map.get("property").toString());
			
			boolean isReadOnly = map.containsKey("readonly")
					&& Boolean.parseBoolean(map.get("readonly").toString());

			// className is the name up to the first hyphen, so "a-b" becomes "a". It is used for
			// fault lookup and is passed to writeParameters.
			String className = stripSuffix(name);
			
			// The const entry whose base name equals the default literal is renamed by
			// getDefaultClassName(). Every other name gets the package prefix when one is set.
			if (isConstant
					&& className.equals("PDFreactor")) {
				className = getDefaultClassName();
			} else if (getPackagePrefix() != null) {
				className = getPackagePrefix() + className;
			}
			
			List<Map<String, String>> params = (List<Map<String, String>>) map
					.get("params");
			List<Map<String, String>> handlers = (List<Map<String, String>>) map
					.get("handlers");
			
			Map<String, ?> returns = null;
			String decoratedName = "";
			if (isProperty) {
				String returnType = null;
				// A property shows a return type only when the entry has "returns" and either
				// lacks handlers or the renderer does not support them. The value of the first
				// entry of the returns map is used.
				if (map.containsKey("returns")
						&& (handlers == null || !supportsHandlers())) {
					Map<String, String> ret = (Map<String, String>) map
							.get("returns");
					returnType = ret.entrySet().iterator().next().getValue();
				}
				decoratedName = decorateReturn(map.get("name").toString(), returnType, isReadOnly);
			} else {
				decoratedName = decorateName(className)
						+ buildSignature(map.get("name").toString(), params, handlers, false);
			}
			
			// Methods, read-only properties, and any property when the version is not "java" get
			// the arrow and return type. Writable properties in the Java docs show none. When
			// handlers are supported, entries that declare handlers also show no return.
			if (!isProperty || isReadOnly || !getVersion().equalsIgnoreCase("java")) {
				if (map.containsKey("returns")
						&& (handlers == null || !supportsHandlers())) {
					returns = (Map<String, ?>) map.get("returns");
					decoratedName = decoratedName
							+ ApiDocumentationBuilder.ARROW_SEPARATOR
							+ renderType((String) returns.get("type"));
				}
			}

			String id = map.get("name").toString();
			if (map.get("params") != null) {
				for (Map<String, String> param : (List<Map<String, String>>) map.get("params")) {
					id = id + "-" + param.get("name").toString();
				}
			}
			
			// Const entries get the "constructor" class on their heading.
			String classes = "";
			if (isConstant) {
				classes = "constructor";
			}
			appendHeadingWithAttrs(decoratedName, id, classes);
			
			if (map.containsKey("text")) {
				openParagraph(null);
				appendRaw(map.get("text").toString());
				closeParagraph();
			}
			
			// The member block opens whenever the entry has params or handlers. The heading and
			// list appear only when params exist or handlers are supported, so otherwise the block
			// stays empty.
			if (params != null || handlers != null) {
				openDiv("member", null);
				if (params != null || supportsHandlers()) {
					appendH4("Parameters");
					writeParameters(params, handlers, className);
				}
				closeDiv();
			}

			// Faults are listed inline only for renderers without handler support, and only when
			// the docs define faults for this operation.
			if (!supportsHandlers() && hasFaults(className)) {
				openDiv("exceptions", null);
				appendH4(mapType(ParameterType.EXCEPTION.getLabel()) + "s");
				writeFaults(className);
				closeDiv();
			}
		}
		
		if (getExtraMethods() != null) {
			for (Map<String, Object> e : getExtraMethods()) {
				String decoratedName = e.get("name").toString();
				// An extra method shows a return type only when its entry has a "type" key.
				if (e.containsKey("type")) {
					decoratedName += ApiDocumentationBuilder.ARROW_SEPARATOR;
					decoratedName += renderType(e.get("type").toString());
				}
				String id = e.get("name").toString();
				if (id.indexOf("(") > 0) {
					id = id.substring(0, id.indexOf("("));
				}
				appendHeadingWithAttrs(decoratedName, id, null);
				
				if (e.containsKey("text")) {
					openParagraph(null);
					appendRaw(e.get("text").toString());
					closeParagraph();
				}
			}
		}
	}
	
	private void writeModelsAndConstants() {
		appendH2("Models");
		List<Type> types = container.getTypes();
		for (Type type : types) {
			if (type.getName().equals(Configuration.class.getSimpleName())) {
				writeTypeSection(type);
				break;
			}
		}
		for (Type type : types) {
			if (type.getName().equals(Configuration.class.getSimpleName())) {
				continue;
			}
			writeTypeSection(type);
		}

		appendH2("Constants");
		for (Type constant : container.getConstants()) {
			// Without a package label, the heading is the formatted constant name. Otherwise it
			// shows the name with the package label for "Configuration".
			if (getPackageName() == null) {
				appendHeadingWithAttrs(formatTypeName(constant.getName(), true), constant.getName(), null);
			} else {
				appendHeadingWithAttrs(constant.getName() + " <span class='package'>" + getPackageWord() + ": <span class='package-name'>" + getPackageLabel("Configuration") + "</span></span>", constant.getName(), null);
			}
			openDiv("member enum", null);
			if (constant.getInline() != null && constant.getInline().size() > 0) {
				openDiv("doc", null);
				for (Documentation doc : constant.getInline()) {
					appendText(renderDocumentation(doc));
				}
				closeDiv();
			}
			List<Property> properties = constant.getProperties();
			openDl();
			for (Property property : properties) {
				writeConstantEntry(constant.getName(), property);
			}
			closeDl();
			closeDiv();
		}
	}
	
	/**
	 * Unlike writeTypeNavigation, this does not apply isExcluded, so excluded property names still
	 * get entries here.
	 */
	private void writeTypeSection(Type type) {
		if (isOtherApiType(type)) {
			return;
		}
		if (getPackageName() == null) {
			appendHeadingWithAttrs(formatTypeName(type.getName(), false), type.getName(), null);
		} else {
			appendHeadingWithAttrs(type.getName() + " <span class='package'>" + getPackageWord() + ": <span class='package-name'>" + getPackageName() + "</span></span>", type.getName(), null);
		}
		openDiv("member", null);
		if (type.getInline() != null && type.getInline().size() > 0) {
			openDiv("doc", null);
			for (Documentation doc : type.getInline()) {
				appendText(renderDocumentation(doc));
			}
			closeDiv();
		}
		List<Property> properties = type.getProperties();
		openDl();
		for (Property property : properties) {
			// Same filter as the navigation: another API, hidden, or no inline docs. This also
			// guarantees that writePropertyEntry finds non-empty inline docs.
			if (!isOtherApiProperty(property) && !property.isHidden() && !hasNoInline(property)) {
				writePropertyEntry(property, type.getName());
			}
		}
		closeDl();
		closeDiv();
	}
	
	/**
	 * When true, handlers count as parameters, entries with handlers lose their return type, and
	 * inline fault lists are suppressed.
	 */
	protected boolean supportsHandlers() {
		return false;
	}
	
	protected String getDefaultClassName() {
		return "PDFreactor";
	}
	
	protected String getPackagePrefix() {
		return null;
	}
	
	protected List<Map<String, Object>> getExtraMethods() {
		return null;
	}
	
	protected String decorateName(String name) {
		return name;
	}
	
	protected String decorateReturn(String name, String returnType, boolean readonly) {
		return name;
	}
	
	/**
	 * Defines whether this renderer supports printing exception information in a separate part of the API documentation.
	 */
	protected boolean hasExceptions() {
		return false;
	}
	
	protected String decorateException(String name) {
		return name;
	}
	
	/**
	 * Client-side exceptions and their descriptions.
	 */
	protected Map<String, String> getExceptionMessages() {
		Map<String, String> messages = new TreeMap<String, String>();
		messages.put("UnreachableService", "The PDFreactor Web Service could not be reached.");
		messages.put("InvalidService", "A response was received but it could not be identified as a response from the PDFreactor Web Service.");
		return messages;
	}
	
	private String getPackageName() {
		return getPackageLabel(null);
	}
	
	protected String getPackageLabel(String type) {
		return null;
	}
	
	protected String getPackageWord() {
		return "Package";
	}
	
	protected String getSeparator() {
		return ":";
	}
	
	protected String formatTypeName(String name, boolean escape) {
		return name;
	}
	
	/**
	 * Produces the label, the arrow, then the type. A list from toSingleOrList is joined with
	 * "&nbsp;|&nbsp;", so ["Integer", "String"] becomes two rendered types with a bar between
	 * them. A single value goes through renderLink with the escape flag. writePropertyEntry passes
	 * isArray as that flag.
	 */
	protected String formatPropertyValue(String key, Object value, boolean escape, boolean isDeprecated) {
		String str;
		if (key.equals("progress")) {
			str = wrapDeprecated(decorateName(progressLabel(key)), isDeprecated);
		} else {
			str = wrapDeprecated(decorateName(key), isDeprecated);
		}
		str += ApiDocumentationBuilder.ARROW_SEPARATOR;
		if (value instanceof List) {
			List<String> list = (List<String>) value;
			for (int i = 0, l = list.size(); i < l; i++) {
				if (i > 0) {
					str += ApiDocumentationBuilder.ARROW_SEPARATOR.replace("&rarr;", "|");
				}
				str += renderType(list.get(i));
			}
		} else {
			str += renderLink(value.toString(), escape);
		}
		return str;
	}
	
	/**
	 * Returns a sorted list if there are several types, otherwise the single type.
	 */
	protected Object toSingleOrList(String name, Set<String> types) {
		// Requires at least one type: an empty set fails with ArrayIndexOutOfBoundsException when
		// indexing the array. Lists are sorted so that a union of types renders in a stable order.
		if (types.size() > 1) {
			List<String> list = new ArrayList<String>(types);
			Collections.sort(list);
			return list;
		}
		return types.toArray(new String[0])[0];
	}
	
	/**
	 * One counter spans params and handlers, so commas separate both groups. Handlers are added
	 * only when supported. Shortened form uses mapped type labels and the Function label for
	 * handlers, so two params and one handler give "(String, Integer, Function)". The full form
	 * delegates each item to formatParameter. With nothing to list, the result is "()".
	 */
	private String buildSignature(String methodName, List<Map<String, String>> params, List<Map<String, String>> handlers, boolean shortenTypes) {
		StringBuilder builder = new StringBuilder();
		int counter = 0;
		builder.append("("); //$NON-NLS-1$
		if (params != null || supportsHandlers()) {
			if (params != null) {
				for (Map<String, String> param : params) {
					if (counter++ > 0) {
						builder.append(", "); //$NON-NLS-1$
					}
					if (shortenTypes) {
						String type = param.get("type");
						String typeLabel = mapType(type.toString());
						builder.append(typeLabel);
					} else {
						builder.append(formatParameter(methodName, param));
					}
				}
			}
			if (supportsHandlers() && handlers != null) {
				for (Map<String, String> handler : handlers) {
					if (counter++ > 0) {
						builder.append(", "); //$NON-NLS-1$
					}
					if (shortenTypes) {
						builder.append(mapType(ParameterType.FUNCTION.getLabel()));
					} else {
						builder.append(formatParameter(methodName, handler));
					}
				}
			}
		}
		builder.append(")"); //$NON-NLS-1$
		return builder.toString();
	}
	
	/**
	 * Writes the hierarchy. The base id comes first, then "Client" and "Server" extend it. Every
	 * fault from faultReasons extends "Server" and gets the result property, and every client
	 * message extends "Client". Headings link to their parents by these ids.
	 */
	private void writeExceptionsSection() {
		appendH2(mapType(ParameterType.EXCEPTION.getLabel())
				+ "s");
		String wsErrorId = "PDFreactorWebservice";
		writeExceptionEntry(exceptionDescriptions, wsErrorId, false, null);
		
		String clientErrorId = "Client";
		writeExceptionEntry(exceptionDescriptions, clientErrorId, false, wsErrorId);
		
		String serverErrorId = "Server";
		writeExceptionEntry(exceptionDescriptions, serverErrorId, true, wsErrorId);
		
		for (String ex : faultReasons.keySet()) {
			writeExceptionEntry(faultReasons, ex, true, serverErrorId);
		}

		for (String ex : getExceptionMessages().keySet()) {
			writeExceptionEntry(getExceptionMessages(), ex, false, clientErrorId);
		}
	}
	
	/**
	 * The heading links to superClass after getSeparator(). A List value yields one cause per
	 * element, a String yields one cause, and any other value, including null, leaves the causes
	 * list empty.
	 */
	private void writeExceptionEntry(Map<String, ?> exceptionData, String name, boolean addResult, String superClass) {
		if (superClass != null) {
			appendHeadingWithAttrs(decorateException(name) + " <span class='extends'>" + getSeparator() + " " + "<a href='#" + superClass + "'>" + decorateException(superClass) + "</a></span>", name, null);
		} else {
			appendHeadingWithAttrs(decorateException(name), name, null);
		}
		
		openDiv("member", null);
		appendH4("Possible Causes");
		openUlWithClass("doc");
		Object reason = exceptionData.get(name);
		if (reason instanceof List) {
			for (String r : (List<String>) reason) {
				appendListItem(r);
			}
		} else if (reason instanceof String) {
			appendListItem((String) reason);
		}
		closeUl();

		// Only server-side entries add the "result" property, linked to the Result model.
		if (addResult) {
			appendH4("Additional Properties");
			String decorated = wrapDeprecated(decorateName("result"), false);
			decorated += ApiDocumentationBuilder.ARROW_SEPARATOR;
			decorated += renderLink("Result", false);
			appendDt(decorated);
			appendDd("The partial result of the conversion.");
		}
		closeDiv();
	}
	
	/**
	 * Cuts at the first hyphen, for example "a-b-c" becomes "a". A name without a hyphen is
	 * returned as is.
	 */
	private String stripSuffix(String name) {
		if (name.contains("-")) {
			return name.substring(0, name.indexOf("-"));
		}
		return name;
	}
	
	/**
	 * Escapes only angle brackets. Ampersands and quotes pass through unchanged.
	 */
	private String escapeHtml(String str) {
		return str.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	protected abstract void writeParameters(List<Map<String, String>> params, List<Map<String, String>> handlers, String className);
	
	protected abstract String formatParameter(String methodName, Map<String, String> param);
	
	protected abstract String formatValue(String value);
	
	private void writePropertyEntry(Property property, final String className) {
		boolean isArray = property.isArray();
		boolean isDeprecated = property.isDeprecated();
		
		// The dt id "ClassName-property" matches the navigation anchor built in
		// writeTypeNavigation.
		appendDtWithId(formatPropertyValue(property.getName(), toSingleOrList(property.getName(), property.getTypes()), isArray, isDeprecated), className + "-" + property.getName());
		String description = "";
		if (isDeprecated) {
			description += "<p class='deprecated'>Deprecated</p>";
		}
		for (Documentation doc : property.getInline()) {
			description += renderDocumentation(doc);
		}
		appendDd(description);
	}
	
	protected abstract String formatMember(String declaringType, String memberName);

	private void writeItem(String str, boolean deprecated) {
		String result = "";
		if (deprecated) {
			result += "<span class='deprecated'>";
		}
		result += str;
		if (deprecated) {
			result += "</span>";
		}
		appendListItem(result);
	}

	private String wrapDeprecated(String str, boolean deprecated) {
		String result = "";
		if (deprecated) {
			result += "<span class='deprecated'>";
		}
		result += str;
		if (deprecated) {
			result += "</span>";
		}
		return result;
	}
	
	/**
	 * Unlike type properties, constants are written without a filter. The description is a
	 * deprecation marker followed by the rendered inline docs.
	 */
	private void writeConstantEntry(String className, Property property) {
		boolean isDeprecated = property.isDeprecated();
		
		appendDtWithId(wrapDeprecated(property.getName(), isDeprecated), className + "-" + property.getName());
		String description = "";
		if (isDeprecated) {
			description += "<p class='deprecated'>Deprecated</p>";
		}
		for (Documentation doc : property.getInline()) {
			description += renderDocumentation(doc);
		}
		appendDd(description);
	}
	
	protected final void writeFaults(String className) {
		// Removes the "AsBinary" suffix so that, for example, "convertAsBinary" shares the faults
		// of "convert".
		if (className.endsWith("AsBinary")) {
			className = className.substring(0, className.indexOf("AsBinary"));
		}
		for (Map<String, Object> docEntry : docYamlEntries) {
			if (docEntry.get("operation") != null
					&& docEntry.get("operation").equals(className)) {
				List<Map<String, Object>> faults = (List<Map<String, Object>>) docEntry.get("faults");
				if (faults != null) {
					// With an exceptions section, reasons become dt links to each fault's anchor.
					// Otherwise they become a plain list under "Reasons:".
					if (hasExceptions()) {
						openDl();
					} else {
						openParagraph(null);
						appendRaw("Reasons:");
						closeParagraph();
						openUl();
					}
					
					for (Map<String, Object> fault : faults) {
						List<Map<String, String>> reasons = (List<Map<String, String>>) fault.get("reasons");
						for (Map<String, String> reason : reasons) {
							if (hasExceptions()) {
								appendText("<dt>");
								appendLink(decorateException(reason.get("fault")), "#" + reason.get("fault"));
								appendText("</dt>");
								appendDd(reason.get("reason"));
							} else {
								appendListItem(reason.get("reason"));
							}
						}
					}
					
					// Client exception messages are appended after the faults of every matching
					// operation.
					for (String ex : getExceptionMessages().keySet()) {
						if (hasExceptions()) {
							appendText("<dt>");
							appendLink(decorateException(ex), "#" + ex);
							appendText("</dt>");
							appendDd(getExceptionMessages().get(ex));
						} else {
							appendListItem(getExceptionMessages().get(ex));
						}
					}
					
					if (hasExceptions()) {
						closeDl();
					} else {
						closeUl();
					}
				}
			}
		}
	}

	private String renderDocumentation(Documentation documentation) {
		String result = "";
		if (documentation.getKind().equals("Text")) {
			result += documentation.getText();
		} else if (documentation.getKind().equals("@see")) {
			if (documentation.getMember() != null) {
				String name = null;
				if (documentation.getMember().getNamespace() != null) {
					name = renderType(documentation.getMember().getNamespace() + "-"
							+ documentation.getMember().getName());
				} else {
					name = renderType(documentation.getMember().getName());
				}
				// renderType returned a link, so its text is replaced with the decorated text. The
				// first regex strips up to '">' and the second strips the remaining tags, so '<a
				// href="#X">X</a>' yields "X".
				if (name.contains("#")) {
					String original = name.replaceAll("<.*\">", "").replaceAll("<.*>", "");
					name = name.replaceAll("\">.*<", "\">" + decorateName(original) + "<");
					result += name;
				} else {
					String id = null;
					if (documentation.getMember().getNamespace() != null) {
						id = documentation.getMember().getNamespace() + "-"
								+ documentation.getMember().getName();
					} else {
						id = documentation.getMember().getName();
					}
					result += "<a href=\"#" + id + "\">" + decorateName(name) + "</a>";
				}
			} else {
				// A reference such as "Type#getTitle()" becomes "title": the code takes the part
				// after "#" up to "(", drops a get/set prefix, and lowercases the first letter.
				String name = documentation.getText();
				if (name.indexOf("#") >= 0) {
					name = name
							.substring(name.indexOf("#") + 1, name.indexOf("("));
					if (name.startsWith("get") || name.startsWith("set")) {
						name = name.substring(3);
					}
					name = name.substring(0, 1).toLowerCase() + name.substring(1);
				}
				result += "<a href=\"#" + name + "\">" + decorateName(name) + "</a>";
			}
		}
		return result;
	}
	
	protected String progressLabel(String key) {
		return key;
	}
	
	protected String renderType(String type) {
		return renderLink(type, false);
	}
	
	/**
	 * Null yields an empty string. ParameterType names print as text, escaped by the flag or by
	 * angle-bracket escaping. "Type-member" goes to formatMember. A lowercase name such as "title"
	 * links to "#Configuration-title", and any other name links to itself, such as "#Result".
	 */
	protected String renderLink(String type, boolean escape) {
		String anchor = null;
		if (type == null) {
			return "";
		}
		if (isEnumType(type)) {
			if (escape) {
				return escapeValue(mapType(type));
			}
			return escapeHtml(mapType(type));
		} else if (hasHyphen(type)) {
			String[] tokens = type.split("-");
			if (escape) {
				return escapeValue(formatMember(tokens[0], tokens[1]));
			}
			return formatMember(tokens[0], tokens[1]);
		} else if (Character.isLowerCase(type.charAt(0))) {
			anchor = "Configuration-" + type;
		}

		return "<a href=\"#" + ((anchor != null) ? anchor : type) + "\">" + (escape ? escapeValue(mapType(type)) : mapType(type)) + "</a>";
	}
	
	protected String mapType(String type) {
		return type;
	}
	
	/**
	 * Case-insensitive match against the ParameterType constants: "string" and "String" both
	 * return true, while "Result" throws inside valueOf and returns false.
	 */
	protected boolean isEnumType(String type) {
		try {
			Enum.valueOf(ParameterType.class, type.toUpperCase());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	protected boolean hasHyphen(String type) {
		return type.contains("-");
	}
	
	/**
	 * Each fault name collects its distinct reasons in first-seen order. Reasons without a fault
	 * name are skipped. Every fault in the docs must carry a non-null reasons list.
	 */
	private void initExceptionData() {
		if (faultReasons == null) {
			faultReasons = new TreeMap<String, List<String>>();
			for (Map<String, Object> docEntry : docYamlEntries) {
				List<Map<String, Object>> faults = (List<Map<String, Object>>) docEntry.get("faults");
				if (faults != null) {
					for (Map<String, Object> fault : faults) {
						List<Map<String, String>> reasons = (List<Map<String, String>>) fault.get("reasons");
						for (Map<String, String> reason : reasons) {
							String exceptionName = reason.get("fault");
							if (exceptionName != null) {
								if (!faultReasons.containsKey(exceptionName)) {
									faultReasons.put(exceptionName, new LinkedList<String>());
								}
								if (faultReasons.containsKey(exceptionName)) {
									List<String> tmp = faultReasons.get(exceptionName);
									if (!tmp.contains(reason.get("reason"))) {
										tmp.add(reason.get("reason"));
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Fixed texts for the three base ids that writeExceptionsSection writes first.
		if (exceptionDescriptions == null) {
			exceptionDescriptions = new TreeMap<String, String>();
			exceptionDescriptions.put("PDFreactorWebservice", "An exception thrown by the PDFreactor Web Service server or the wrapper client.");
			exceptionDescriptions.put("Client", "An exception thrown by the wrapper client because an exception occurred when connecting to the PDFreactor Web Service.");
			exceptionDescriptions.put("Server", "An excepion thrown by the server because an exception occurred when trying to convert the configuration to PDF.");
		}
	}
	
	/**
	 * Cuts the name before its first "As", so "convertAsBinary" is matched against the operation
	 * "convert".
	 */
	private boolean hasFaults(String className) {
		if (className.contains("As")) {
			className = className.substring(0, className.indexOf("As"));
		}
		for (Map<String, Object> docEntry : docYamlEntries) {
			if (docEntry.get("operation") != null
					&& docEntry.get("operation").equals(className)
					&& (List<Map<String, Object>>) docEntry.get("faults") != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Names starting with set, get, convert or delete (either case of the first letter) keep their
	 * parameter list and gain "()" when they do not end with ")". Other names lose everything from
	 * the first "(". For example "title(String)" becomes "title" and "convert" becomes
	 * "convert()".
	 */
	private String normalizeMethodName(String tocName) {
		boolean isRelevant = (tocName.startsWith("set")
				|| tocName.startsWith("Set") || tocName.startsWith("get")
				|| tocName.startsWith("Get")
				|| tocName.startsWith("convert")
				|| tocName.startsWith("Convert")
				|| tocName.startsWith("delete") || tocName.startsWith("Delete"));
		if (!isRelevant && tocName.contains("(")) {
			tocName = tocName.substring(0, tocName.indexOf("("));
		} else if (isRelevant && !tocName.endsWith(")")) {
			tocName += "()";
		}
		return tocName;
	}
	
	/**
	 * Every raw text written through this builder has its "%%API_TYPE%%" placeholder replaced by
	 * the lower-cased protocol name, or removed when there is no protocol.
	 */
	@Override
	protected void appendRaw(String str) {
		if (getProtocol() != null) {
			html.append(str.replace("%%API_TYPE%%", getProtocol().name()
					.toLowerCase()));
		} else {
			html.append(str.replace("%%API_TYPE%%", ""));
		}
	}

	/**
	 * Formats the value and escapes it for the HTML context.
	 * 
	 * @param str the HTML string
	 * @return escaped string
	 */
	protected String escapeValue(String str) {
		// The subclass's formatValue runs first, then angle brackets are escaped.
		return escapeHtml(formatValue(str));
	}
}
