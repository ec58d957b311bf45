package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Generates the API documentation HTML page for a single web service
 * implementation. Subclasses supply language-specific type formatting, name
 * conversion, and navigation rules. Consumes the shared {@link #apiDoc} and
 * {@link #docYaml} YAML structures described by the parent class.
 *
 * @see ApiDocGenerator
 */
public abstract class DocGenerator extends ApiDocGenerator {

	// Names that are always skipped in the output.
	private static final String[] ignoredNames = {
			"apiKey"
	};

	/**
	 * Simple type names that are rendered as plain text instead of a link to
	 * a model.
	 *
	 * @see #isEnumType(String)
	 */
	protected enum ApiType {
		/**
		 * Matched against the upper-cased type name in isEnumType, so YAML may spell these in any
		 * case, e.g. "integer" or "Base64".
		 */
		INTEGER, STRING, BOOLEAN, BASE64, FUNCTION, BINARY, MAP, EXCEPTION
	}

	/**
	 * Non-breaking spaces keep the name, the arrow and the type on one line in signatures and
	 * property lines.
	 */
	protected static final String arrowSeparator = "&nbsp;&rarr;&nbsp;";

	public DocGenerator() {
		super();
	}

	public DocGenerator(String fileName) {
		super(fileName);
	}

	private Map<String, List<String>> faultReasons;

	private Map<String, String> exceptionDescriptions;

	/**
	 * Assembles the complete API documentation page: the header, navigation
	 * menu, per-method documentation, model/constant sections, and the
	 * exception catalogue.
	 *
	 * @see #buildNavigation()
	 * @see #buildApiSection()
	 * @see #buildModels()
	 * @see #buildExceptions()
	 */
	@Override
	protected void writeContent() {
		// Must run first: the navigation and exception sections iterate faultReasons and
		// exceptionDescriptions, which stay null until this fills them.
		initExceptions();

		html.append("<div id=\"main\">\n");
		beginArticle(getProductName().toLowerCase());
		appendH1("PDFreactor " + getProductName() + " API Documentation");

		beginParagraph("languages");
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
		endParagraph();

		beginParagraph(null);
		endParagraph();

		buildNavigation();

		// Without a service type there is no method list, so the page links to the REST and SOAP
		// pages instead.
		if (getServiceType() != null) {
			buildApiSection();
		} else {
			beginParagraph("services");
			appendLink("REST", "rest.html");
			appendRaw("&nbsp;|&nbsp;");
			appendLink("SOAP", "soap.html");
			endParagraph();
		}

		buildModels();

		if (hasExceptions()) {
			buildExceptions();
		}

		endArticle();
		html.append("</div>");

		// A leading dot turns into "dot", and other dots and spaces are dropped or hyphenated, so
		// ".NET" becomes "dotnet.html", matching the language links above.
		String fileName = getProductName().toLowerCase();
		if (fileName.startsWith(".")) {
			fileName = fileName.replace(".", "dot");
		}
		writeFile(fileName.replace(".", "").replace(" ", "-") + ".html");
	}

	/**
	 * Writes the sidebar navigation listing the API methods (when present),
	 * the data models, the constants, and the exception entries. Entries
	 * marked {@code const: true} are omitted from the method list.
	 *
	 * @see #buildApiSection() the method entries rendered here
	 * @see #buildExceptions() the exception entries rendered here
	 */
	@SuppressWarnings("unchecked")
	private void buildNavigation() {
		html.append("<nav id=\"nav\">");
		if (getServiceType() != null) {
			appendH2("API Methods");
			beginList();
			for (Map<String, Object> yaml : pdfreactorYaml) {
				// The same filter as buildApiSection, so every navigation link has a matching
				// heading; constant entries are also left out here.
				if (!isIgnored(yaml.get("name").toString()) && appliesToLanguage(yaml)
						&& (!yaml.containsKey("const") || !Boolean.parseBoolean(yaml.get("const").toString()))) {
					String methodName = yaml.get("name").toString();
					String navLabel;
					if (yaml.containsKey("property") && Boolean.parseBoolean(yaml.get("property").toString())) {
						navLabel = formatProperty(methodName);
					} else {
						navLabel = baseName(methodName);
					}
					// Only a parenthesis after the first character is cut, so "convert(x)" becomes
					// "convert" while a name that starts with "(" is kept whole.
					if (navLabel.indexOf("(") > 0) {
						navLabel = navLabel.substring(0, navLabel.indexOf("("));
					}
					addNavItem("<a href=\"#" + (getPackagePrefix() != null ? getPackagePrefix() : "") + baseName(methodName) + "\">" + formatName(navLabel) + "</a>", yaml.get("deprecated") != null);
				}
			}
			if (getExtraMethods() != null) {
				for (Map<String, Object> method : getExtraMethods()) {
					String name = method.get("name").toString();
					if (name.indexOf("(") > 0) {
						name = name.substring(0, name.indexOf("("));
					}
					addNavItem("<a href=\"#" + name + "\">" + formatName(name) + "</a>", method.get("deprecated") != null);
				}
			}
			endList();
		}

		appendH2("Models");
		for (Map<String, Object> type : (List<Map<String, Object>>) apiDoc.get("types")) {
			appendH3(type.get("name").toString());
			beginList();
			for (Map<String, Object> property : (List<Map<String, Object>>) type.get("properties")) {
				if (!isIgnored(property.get("name").toString())) {
					// "progress" is shown under its value-wrapper name, but its anchor keeps the
					// raw name so it still matches the id that writeProperty writes.
					if (property.get("name").toString().equals("progress")) {
						addNavItem("<a href=\"#" + type.get("name") + "_" + property.get("name").toString() + "\">" + formatName(toValueName(property.get("name").toString())) + "</a>", property.get("deprecated") != null);
					} else {
						addNavItem("<a href=\"#" + type.get("name") + "_" + property.get("name").toString() + "\">" + formatName(property.get("name").toString()) + "</a>", property.get("deprecated") != null);
					}
				}
			}
			endList();
		}
		for (Map<String, Object> type : (List<Map<String, Object>>) apiDoc.get("complexTypes")) {
			appendH3(type.get("name").toString());
			beginList();
			for (Map<String, Object> param : (List<Map<String, Object>>) type.get("params")) {
				addNavItem("<a href=\"#" + type.get("name") + "_" + param.get("name").toString() + "\">" + formatName(param.get("name").toString()) + "</a>", param.get("deprecated") != null);
			}
			endList();
		}

		appendH2("Constants");
		for (Map<String, Object> constant : (List<Map<String, Object>>) apiDoc.get("constants")) {
			appendH3(constant.get("name").toString());
			beginList();
			for (Map<String, Object> con : (List<Map<String, Object>>) constant.get("properties")) {
				// The anchor uses "-" between group and constant name, unlike "_" for models; it
				// must match the id written by writeConstant.
				addNavItem("<a href=\"#" + constant.get("name") + "-" + con.get("name") + "\">" + con.get("name") + "</a>", con.get("deprecated") != null);
			}
			endList();
		}

		if (hasExceptions()) {
			appendH2(displayName("Exception") + "s");
			beginList();
			// Both maps are TreeMaps, so the entries appear sorted by name within each group, in
			// the same order buildExceptions writes them.
			for (String key : faultReasons.keySet()) {
				addNavItem("<a href=\"#" + key + "\">" + formatException(key) + "</a>", false);
			}
			for (String key : getDefaultExceptions().keySet()) {
				addNavItem("<a href=\"#" + key + "\">" + formatException(key) + "</a>", false);
			}
			endList();
		}

		html.append("</nav>");
	}

	/**
	 * Emits the per-method API reference: an optional deprecation notice, the
	 * PDFreactor entity, the signatures, description text, parameters,
	 * exceptions, and any additional methods not described in the YAML.
	 *
	 * @see #buildParamList(String, List, List)
	 */
	@SuppressWarnings("unchecked")
	private void buildApiSection() {
		if (getProductName().contains("deprecated")) {
			// The first word of the product name picks the link target, e.g. ".NET deprecated"
			// gives ".NET".
			String product = getProductName().split(" ")[0].toString();
			appendH2("<span style=\"color: #C11B17;\">Deprecated</span>");
			appendRaw("This version of the API has been deprecated and will be removed in PDFreactor version 9. We highly recommend using the current version of the ");
			appendRaw("<b>");
			if (product.equals(".NET")) {
				appendLink(product + " API", "dotnet.html");
			} else {
				appendLink(product + " API", "java.html");
			}
			appendRaw("</b>");
			appendRaw(" instead.");
		}
		if (getPackageName() == null) {
			appendH2("PDFreactor");
		} else {
			appendH2("PDFreactor <span class='package'>" + getScopeLabel() + ": <span class='package-name'>" + getPackageName() + "</span></span>");
		}
		beginParagraph(null);
		appendRaw("The PDFreactor object handles all interaction with the PDFreactor Web Service. Only one instance per web service is required and the instance is reusable for subsequent conversions. The following describes the methods that can be called on the PDFreactor instance.");
		endParagraph();

		for (Map<String, Object> yaml : pdfreactorYaml) {
			String name = yaml.get("name").toString();
			if (!isIgnored(name) && appliesToLanguage(yaml)) {
				boolean isConst = yaml.containsKey("const") && Boolean.parseBoolean(yaml.get("const").toString());
				boolean isProperty = yaml.containsKey("property") && Boolean.parseBoolean(yaml.get("property").toString());
				String methodName = baseName(name);
				// The YAML constructor entry named "PDFreactor" takes the language's root name;
				// any other entry gets the package prefix instead.
				if (isConst && methodName.equals("PDFreactor")) {
					methodName = rootName();
				} else if (getPackagePrefix() != null) {
					methodName = getPackagePrefix() + methodName;
				}
				List<Map<String, String>> params = (List<Map<String, String>>) yaml.get("params");
				List<Map<String, String>> handlers = (List<Map<String, String>>) yaml.get("handlers");
				Map<String, String> returns = null;
				String header = "";
				if (isProperty) {
					header = formatProperty(yaml.get("name").toString());
				} else {
					header = formatName(methodName) + buildParamList(yaml.get("name").toString(), params, handlers);
				}
				// When the language documents handlers and the entry has some, the return type is
				// left out of the header.
				if (yaml.containsKey("returns") && (handlers == null || !hasHandlers())) {
					returns = (Map<String, String>) yaml.get("returns");
					header += arrowSeparator + typeRef(returns.get("type"));
				}
				appendH3WithId(header, methodName, isConst ? "constructor" : "");
				if (yaml.containsKey("text")) {
					beginParagraph(null);
					appendRaw(yaml.get("text").toString());
					endParagraph();
				}

				if (params != null || handlers != null) {
					beginDiv("member", null);
					// Entries with handlers but no params show a Parameters heading only when the
					// language documents handlers.
					if (params != null || hasHandlers()) {
						appendH4("Parameters");
						writeParams(params, handlers, methodName);
					}
					endDiv();
				}
				// A language with handlers never gets a per-method exception block.
				if (!hasHandlers() && hasFaults(methodName)) {
					beginDiv("exceptions", null);
					appendH4(displayName("Exception") + "s");
					writeFaults(methodName);
					endDiv();
				}
			}
		}

		if (getExtraMethods() != null) {
			for (Map<String, Object> method : getExtraMethods()) {
				String text = method.get("name").toString();
				if (method.containsKey("type")) {
					text += arrowSeparator;
					text += typeRef(method.get("type").toString());
				}
				String anchor = method.get("name").toString();
				if (anchor.indexOf("(") > 0) {
					anchor = anchor.substring(0, anchor.indexOf("("));
				}
				appendH3WithId(text, anchor, null);
				if (method.containsKey("text")) {
					beginParagraph(null);
					appendRaw(method.get("text").toString());
					endParagraph();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void buildModels() {
		appendH2("Models");

		for (Map<String, Object> yaml : (List<Map<String, Object>>) apiDoc.get("types")) {
			if (getPackageName() == null) {
				appendH3WithId(formatConstantName(yaml.get("name").toString(), false), yaml.get("name").toString(), null);
			} else {
				appendH3WithId(yaml.get("name").toString() + " <span class='package'>" + getScopeLabel() + ": <span class='package-name'>" + getPackageName() + "</span></span>", yaml.get("name").toString(), null);
			}
			beginDiv("member", null);

			if (yaml.containsKey("doc")) {
				beginDiv("doc", null);
				for (Map<String, String> doc : (List<Map<String, String>>) yaml.get("doc")) {
					appendText(renderInlineDoc(doc));
				}
				endDiv();
			}

			List<Map<String, Object>> properties = (List<Map<String, Object>>) yaml.get("properties");
			beginDefinitionList();
			for (Map<String, Object> property : properties) {
				if (!isIgnored(property.get("name").toString())) {
					writeProperty(property, yaml.get("name").toString());
				}
			}
			endDefinitionList();
			endDiv();
		}

		for (Map<String, Object> yaml : (List<Map<String, Object>>) apiDoc.get("complexTypes")) {
			if (getPackageName() == null) {
				appendH3WithId(formatConstantName(yaml.get("name").toString(), false), yaml.get("name").toString(), null);
			} else {
				appendH3WithId(yaml.get("name").toString() + " <span class='package'>" + getScopeLabel() + ": <span class='package-name'>" + getQualifiedName("Configuration") + "</span></span>", yaml.get("name").toString(), null);
			}
			beginDiv("member", null);

			if (yaml.containsKey("doc")) {
				beginDiv("doc", null);
				for (Map<String, String> doc : (List<Map<String, String>>) yaml.get("doc")) {
					appendText(renderInlineDoc(doc));
				}
				endDiv();
			}

			List<Map<String, Object>> params = (List<Map<String, Object>>) yaml.get("params");
			beginDefinitionList();
			for (Map<String, Object> param : params) {
				writeProperty(param, yaml.get("name").toString());
			}
			endDefinitionList();
			endDiv();
		}

		for (Map<String, Object> yaml : (List<Map<String, Object>>) apiDoc.get("constants")) {
			if (getPackageName() == null) {
				appendH3WithId(formatConstantName(yaml.get("name").toString(), true), yaml.get("name").toString(), null);
			} else {
				appendH3WithId(yaml.get("name").toString() + " <span class='package'>" + getScopeLabel() + ": <span class='package-name'>" + getQualifiedName("Configuration") + "</span></span>", yaml.get("name").toString(), null);
			}

			beginDiv("member enum", null);

			if (yaml.containsKey("doc")) {
				beginDiv("doc", null);
				for (Map<String, String> doc : (List<Map<String, String>>) yaml.get("doc")) {
					appendText(renderInlineDoc(doc));
				}
				endDiv();
			}
			List<Map<String, Object>> properties = (List<Map<String, Object>>) yaml.get("properties");
			beginDefinitionList();
			for (Map<String, Object> property : properties) {
				writeConstant(yaml.get("name").toString(), property);
			}
			endDefinitionList();
			endDiv();
		}
	}

	private void buildExceptions() {
		appendH2(displayName("Exception") + "s");
		// The order builds the hierarchy: fault reasons extend Server, default exceptions extend
		// Client, and both of those extend PDFreactorWebservice.
		writeExceptionEntry(exceptionDescriptions, "PDFreactorWebservice", false, null);
		writeExceptionEntry(exceptionDescriptions, "Client", false, "PDFreactorWebservice");
		writeExceptionEntry(exceptionDescriptions, "Server", true, "PDFreactorWebservice");
		for (String error : faultReasons.keySet()) {
			writeExceptionEntry(faultReasons, error, true, "Server");
		}
		for (String error : getDefaultExceptions().keySet()) {
			writeExceptionEntry(getDefaultExceptions(), error, false, "Client");
		}
	}

	@SuppressWarnings("unchecked")
	private void writeExceptionEntry(Map<String, ?> reasons, String fault, boolean addResult, String extend) {
		if (extend == null) {
			appendH3WithId(formatException(fault), fault, null);
		} else {
			appendH3WithId(formatException(fault) + " <span class='extends'>" + getExtendsWord() + " " + "<a href='#" + extend + "'>" + formatException(extend) + "</a></span>", fault, null);
		}
		beginDiv("member", null);
		appendH4("Possible Causes");
		beginListWithClass("doc");
		Object reason = reasons.get(fault);
		// Fault reasons are lists and the built-in descriptions are plain strings; any other value
		// gives an empty cause list.
		if (reason instanceof List) {
			for (String r : (List<String>) reason) {
				appendListItem(r);
			}
		} else if (reason instanceof String) {
			appendListItem((String) reason);
		}
		endList();
		if (addResult) {
			appendH4("Additional Properties");
			String result = wrapDeprecated(formatName("result"), false);
			result += arrowSeparator;
			appendDefinitionTerm(result + (linkType("Result", false)));
			appendDefinitionDescription("The partial result of the conversion.");
		}
		endDiv();
	}

	private String buildParamList(String method, List<Map<String, String>> params, List<Map<String, String>> handlers) {
		StringBuilder paramBuilder = new StringBuilder();
		paramBuilder.append("(");
		if (params != null || hasHandlers()) {
			if (params != null) {
				for (Map<String, String> param : params) {
					paramBuilder.append(formatParam(method, param));
					paramBuilder.append(", ");
				}
			}
			if (hasHandlers() && handlers != null) {
				for (Map<String, String> param : handlers) {
					paramBuilder.append(param.get("name").toString());
					paramBuilder.append(", ");
				}
			}
			// Removes the trailing ", " after the last item; a length of one means only "(" was
			// written and nothing is cut.
			if (paramBuilder.length() > 1) {
				paramBuilder.delete(paramBuilder.length() - 2, paramBuilder.length());
			}
		}
		paramBuilder.append(")");
		return paramBuilder.toString();
	}

	@SuppressWarnings("unchecked")
	private void writeProperty(Map<String, Object> property, String parent) {
		boolean repeatable = property.containsKey("repeatable") && Boolean.parseBoolean(property.get("repeatable").toString());
		boolean deprecated = property.get("deprecated") != null;
		appendDefinitionTermWithId(buildPropertyLine(property.get("name").toString(), property.get("type"), repeatable, deprecated), parent + "_" + property.get("name").toString());
		String description = "";
		if (deprecated) {
			description += "<p class='deprecated'>Deprecated</p>";
		}
		for (Map<String, String> doc : (List<Map<String, String>>) property.get("inline")) {
			description += renderInlineDoc(doc);
		}
		appendDefinitionDescription(description);
	}

	@SuppressWarnings("unchecked")
	private void writeConstant(String parent, Map<String, Object> constant) {
		boolean deprecated = constant.get("deprecated") != null;
		appendDefinitionTermWithId(wrapDeprecated(constant.get("name").toString(), deprecated), parent + "-" + constant.get("name").toString());
		String description = "";
		if (deprecated) {
			description += "<p class='deprecated'>Deprecated</p>";
		}
		for (Map<String, String> doc : (List<Map<String, String>>) constant.get("inline")) {
			description += renderInlineDoc(doc);
		}
		appendDefinitionDescription(description);
	}

	/**
	 * Converts one inline documentation fragment from the YAML model into
	 * HTML. Plain text passes through; {@code @see} references with an explicit
	 * member become section links (preserving existing anchor markup); bare
	 * symbol fallbacks derive a camel-cased anchor from the trailing method
	 * name.
	 *
	 * @param inlineDoc map with {@code kind} and either {@code text} or
	 *                  {@code member}.
	 *
	 * @return HTML fragment.
	 */
	private String renderInlineDoc(Map<String, String> inlineDoc) {
		String text = "";
		if (inlineDoc.get("kind").equals("Text")) {
			text += inlineDoc.get("text");
		} else if (inlineDoc.get("kind").equals("@see")) {
			if (inlineDoc.containsKey("member")) {
				String link = typeRef(inlineDoc.get("member").toString());
				if (link.contains("#")) {
					// Drops the anchor tags and keeps the link text, so that the text can be
					// passed through formatName and put back between the tags.
					String memberName = link.replaceAll("<.*\">", "").replaceAll("<.*>", "");
					link = link.replaceAll("\">.*<", "\">" + formatName(memberName) + "<");
					text += link;
				} else {
					text += "<a href=\"#" + inlineDoc.get("member") + "\">" + formatName(link) + "</a>";
				}
			} else {
				// Without a member, the text must hold "#" and "(", e.g. "PDFreactor#getVersion()"
				// gives "version"; if "(" is missing, substring throws.
				String member = inlineDoc.get("text");
				member = member.substring(member.indexOf("#") + 1, member.indexOf("("));
				if (member.startsWith("get") || member.startsWith("set")) {
					member = member.substring(3);
				}
				member = member.substring(0, 1).toLowerCase() + member.substring(1);
				text += "<a href=\"#" + member + "\">" + formatName(member) + "</a>";
			}
		}
		return text;
	}

	private boolean isIgnored(String property) {
		if (getIgnoredNames() != null) {
			for (String ignore : getIgnoredNames()) {
				if (ignore.equalsIgnoreCase(property)) {
					return true;
				}
			}
		}
		// Runs after the subclass list, so "apiKey" is skipped in every language, compared without
		// case.
		if (ignoredNames != null) {
			for (String ignore : ignoredNames) {
				if (ignore.equalsIgnoreCase(property)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean appliesToLanguage(Map<String, Object> yaml) {
		List<String> languages = (List<String>) yaml.get("languages");
		if (languages == null) {
			return true;
		}
		for (String language : languages) {
			if (language.equalsIgnoreCase(getProductName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Text from the first underscore on is dropped, e.g. "convert_async" becomes "convert", so
	 * overloads share one displayed name.
	 */
	private String baseName(String name) {
		if (name.contains("_")) {
			return name.substring(0, name.indexOf("_"));
		}
		return name;
	}

	private String escapeHtml(String text) {
		return text.replace("<", "&lt;").replace(">", "&gt;");
	}

	private void addNavItem(String text, boolean deprecated) {
		String html = "";
		if (deprecated) {
			html += "<span class='deprecated'>";
		}
		html += text;
		if (deprecated) {
			html += "</span>";
		}
		appendListItem(html);
	}

	private String wrapDeprecated(String text, boolean deprecated) {
		String result = "";
		if (deprecated) {
			result += "<span class='deprecated'>";
		}
		result += text;
		if (deprecated) {
			result += "</span>";
		}
		return result;
	}

	/**
	 * Writes an HTML description list of the documented fault reasons
	 * associated with an operation. Also appends the default exception
	 * entries.
	 *
	 * @param method operation name to look up in the YAML.
	 *
	 * @see #hasExceptions()
	 */
	@SuppressWarnings("unchecked")
	protected final void writeFaults(String method) {
		// Binary variants share the fault entries of their base operation, e.g. "convertAsBinary"
		// looks up "convert".
		if (method.endsWith("AsBinary")) {
			method = method.substring(0, method.indexOf("AsBinary"));
		}
		for (Map<String, Object> yaml : docYaml) {
			if (yaml.get("operation") != null && yaml.get("operation").equals(method)) {
				List<Map<String, Object>> faults = (List<Map<String, Object>>) yaml.get("faults");
				if (faults != null) {
					// With a full catalogue each reason links to its exception entry; without one,
					// only the reason texts are listed.
					if (hasExceptions()) {
						beginDefinitionList();
					} else {
						beginParagraph(null);
						appendRaw("Reasons:");
						endParagraph();
						beginList();
					}
					for (Map<String, Object> fault : faults) {
						List<Map<String, Object>> reasons = (List<Map<String, Object>>) fault.get("reasons");
						for (Map<String, Object> reason : reasons) {
							if (hasExceptions()) {
								appendText("<dt>");
								appendLink(formatException((String) reason.get("fault")), "#" + (String) reason.get("fault"));
								appendText("</dt>");
								appendDefinitionDescription((String) reason.get("reason"));
							} else {
								appendListItem((String) reason.get("reason"));
							}
						}
					}

					// The default exceptions are appended to every operation that has fault
					// entries.
					for (String key : getDefaultExceptions().keySet()) {
						if (hasExceptions()) {
							appendText("<dt>");
							appendLink(formatException(key), "#" + key);
							appendText("</dt>");
							appendDefinitionDescription(getDefaultExceptions().get(key));
						} else {
							appendListItem(getDefaultExceptions().get(key));
						}
					}
					if (hasExceptions()) {
						endDefinitionList();
					} else {
						endList();
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void initExceptions() {
		// Runs once per instance; reasons are grouped by fault name, and a duplicate reason text
		// is kept only once.
		if (faultReasons == null) {
			faultReasons = new TreeMap<>();
			for (Map<String, Object> yaml : docYaml) {
				List<Map<String, Object>> faults = (List<Map<String, Object>>) yaml.get("faults");
				if (faults != null) {
					for (Map<String, Object> fault : faults) {
						List<Map<String, Object>> reasons = (List<Map<String, Object>>) fault.get("reasons");
						for (Map<String, Object> reason : reasons) {
							String faultName = (String) reason.get("fault");
							if (faultName != null) {
								if (!faultReasons.containsKey(faultName)) {
									faultReasons.put(faultName, new LinkedList<String>());
								}
								if (faultReasons.containsKey(faultName)) {
									List<String> reasonList = faultReasons.get(faultName);
									if (!reasonList.contains(reason.get("reason"))) {
										reasonList.add((String) reason.get("reason"));
									}
								}
							}
						}
					}
				}
			}
		}

		if (exceptionDescriptions == null) {
			exceptionDescriptions = new TreeMap<>();
			exceptionDescriptions.put("PDFreactorWebservice", "An exception thrown by the PDFreactor Web Service server or the wrapper client.");
			exceptionDescriptions.put("Client", "An exception thrown by the wrapper client because an exception occurred when connecting to the PDFreactor Web Service.");
			exceptionDescriptions.put("Server", "An excepion thrown by the server because an exception occurred when trying to convert the configuration to PDF.");
		}
	}

	@SuppressWarnings("unchecked")
	private boolean hasFaults(String method) {
		// Cuts at the first "As" anywhere in the name, which is broader than the "AsBinary" rule
		// in writeFaults.
		if (method.contains("As")) {
			method = method.substring(0, method.indexOf("As"));
		}
		for (Map<String, Object> yaml : docYaml) {
			if (yaml.get("operation") != null && yaml.get("operation").equals(method)) {
				List<Map<String, Object>> faults = (List<Map<String, Object>>) yaml.get("faults");
				if (faults != null) {
					return true;
				}
			}
		}
		return false;
	}

	protected String typeRef(String type) {
		return linkType(type, false);
	}

	protected String linkType(String type, boolean list) {
		if (type == null) {
			return "";
		}
		if (isEnumType(type)) {
			if (list) {
				return escapedType(displayName(type));
			} else {
				return escapeHtml(displayName(type));
			}
		} else if (isCompoundType(type)) {
			// Only the first two hyphen-separated parts reach linkHyphenated.
			String[] types = type.split("-");
			if (list) {
				return escapedType(linkHyphenated(types[0], types[1]));
			} else {
				return linkHyphenated(types[0], types[1]);
			}
		} else {
			return "<a href=\"#" + type + "\">" + (list ? escapedType(displayName(type)) : displayName(type)) + "</a>";
		}
	}

	protected boolean isEnumType(String type) {
		try {
			// Any exception, including from a name not in ApiType, means the type is linked as a
			// model.
			Enum.valueOf(ApiType.class, type.toUpperCase());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	protected boolean isCompoundType(String type) {
		return type.contains("-");
	}

	protected String escapedType(String type) {
		return escapeHtml(wrapListType(type));
	}

	/**
	 * Appends raw HTML text, substituting {@code %%API_TYPE%%} placeholders
	 * with the lower-cased service type identifier when one is defined.
	 *
	 * @param text raw HTML to append.
	 */
	@Override
	protected void appendRaw(String text) {
		if (getServiceType() != null) {
			// For example, a REST service turns "%%API_TYPE%%" into "rest"; with no service type
			// the placeholder is removed.
			html.append(text.replace("%%API_TYPE%%", getServiceType().name().toLowerCase()));
		} else {
			html.append(text.replace("%%API_TYPE%%", ""));
		}
	}

	//////////////////////////////////////////////////////////////////////

	/**
	 * Returns the product name.
	 *
	 * @return product name.
	 */
	protected abstract String getProductName();

	/**
	 * Formats a constructor or method parameter for the doc's signature.
	 *
	 * @param methodName name of the enclosing operation.
	 * @param param      YAML map with {@code name} and {@code type}.
	 *
	 * @return formatted parameter string.
	 */
	protected abstract String formatParam(String methodName, Map<String, String> param);

	/**
	 * Wraps a type name so it can be used as a list element type (e.g.
	 * {@code List<Foo>}).
	 *
	 * @param type type name.
	 *
	 * @return list-wrapped type.
	 */
	protected abstract String wrapListType(String type);

	/**
	 * Emits the parameter table (or list) describing a method's parameters and
	 * handlers.
	 *
	 * @param params   list of parameter maps; may be {@code null}.
	 * @param handlers list of handler maps; may be {@code null}.
	 * @param method   owning method name for per-language lookups.
	 */
	protected abstract void writeParams(List<Map<String, String>> params, List<Map<String, String>> handlers, String method);

	/**
	 * Builds a link for a compound (hyphenated) type name of the form
	 * {@code owner-member}.
	 *
	 * @param owner  owner type name.
	 * @param member member name.
	 *
	 * @return HTML anchor for the compound type.
	 */
	protected abstract String linkHyphenated(String owner, String member);

	//////////////////////////////////////////////////////////////////////

	/**
	 * Hook to provide language-specific display names. Defaults to the input.
	 *
	 * @param name raw name.
	 *
	 * @return display name.
	 */
	protected String displayName(String name) {
		return name;
	}

	/**
	 * Whether this product has event handlers.
	 *
	 * @return {@code true} when handlers should be documented.
	 */
	protected boolean hasHandlers() {
		return false;
	}

	/**
	 * Returns a list of names to skip from the doc output.
	 *
	 * @return array of names to ignore, or {@code null} for none.
	 */
	protected String[] getIgnoredNames() {
		return null;
	}

	/**
	 * Returns the name used for the root doc entity (defaults to
	 * {@code "PDFreactor"}).
	 *
	 * @return root name.
	 */
	protected String rootName() {
		return "PDFreactor";
	}

	/**
	 * Returns an optional prefix prepended to each method name when rendering
	 * the API docs.
	 *
	 * @return prefix or {@code null}.
	 */
	protected String getPackagePrefix() {
		return null;
	}

	/**
	 * Returns a list of "extra" methods rendered separately from the YAML
	 * (e.g. language-specific additions).
	 *
	 * @return list of method maps; may be {@code null}.
	 */
	protected List<Map<String, Object>> getExtraMethods() {
		return null;
	}

	/**
	 * Formats a method or property name for the docs. Defaults to identity.
	 *
	 * @param name raw name.
	 *
	 * @return formatted name.
	 */
	protected String formatName(String name) {
		return name;
	}

	/**
	 * Maps a property name to the name used by the value wrapper (e.g.
	 * {@code "progress" -> "progressValue"}).
	 *
	 * @param name raw property name.
	 *
	 * @return value wrapper name.
	 */
	protected String toValueName(String name) {
		return name;
	}

	/**
	 * Formats the name of an API entry marked as a property. Defaults to
	 * identity.
	 *
	 * @param name raw property name.
	 *
	 * @return formatted property name.
	 */
	protected String formatProperty(String name) {
		return name;
	}

	/**
	 * Whether this product has a full exception catalogue. Defaults to
	 * {@code false}.
	 *
	 * @return {@code true} to render the exception section.
	 *
	 * @see #buildExceptions()
	 */
	protected boolean hasExceptions() {
		return false;
	}

	/**
	 * Formats an exception type name for docs. Defaults to identity.
	 *
	 * @param name raw name.
	 *
	 * @return formatted name.
	 */
	protected String formatException(String name) {
		return name;
	}

	/**
	 * Returns the map of default client exceptions documented for the
	 * product.
	 *
	 * @return map of exception name to description.
	 */
	protected Map<String, String> getDefaultExceptions() {
		Map<String, String> defaultExceptions = new TreeMap<>();
		defaultExceptions.put("UnreachableService", "The PDFreactor Web Service could not be reached.");
		defaultExceptions.put("InvalidService", "A response was received but it could not be identified as a response from the PDFreactor Web Service.");
		return defaultExceptions;
	}

	/**
	 * Returns the PDFreactor package/namespace name (for namespace labels in
	 * the docs).
	 *
	 * @return package name or {@code null} when no scope is applied.
	 */
	private String getPackageName() {
		return getQualifiedName(null);
	}

	/**
	 * Returns the fully-qualified name of a scope-relative type.
	 *
	 * @param scopedName local name within the scope.
	 *
	 * @return full qualified name or {@code null}.
	 */
	protected String getQualifiedName(String scopedName) {
		return null;
	}

	/**
	 * Returns the human-readable scope label (e.g. {@code "Namespace"},
	 * {@code "Package"}). Defaults to {@code "Package"}.
	 *
	 * @return scope label.
	 */
	protected String getScopeLabel() {
		return "Package";
	}

	/**
	 * Returns the word used between a derived-exception name and its base.
	 * Defaults to {@code ":"}.
	 *
	 * @return extends-word token.
	 */
	protected String getExtendsWord() {
		return ":";
	}

	/**
	 * Formats a model or constant group name for display. Defaults to
	 * identity.
	 *
	 * @param name    raw name.
	 * @param section whether the name belongs to a constants group.
	 *
	 * @return formatted name.
	 */
	protected String formatConstantName(String name, boolean section) {
		return name;
	}

	/**
	 * Builds the display signature for a property line (name, arrow, type
	 * markup).
	 *
	 * @param name       property name.
	 * @param type       type (string) or list of types.
	 * @param repeatable whether the property repeats.
	 * @param deprecated whether it is deprecated.
	 *
	 * @return HTML fragment showing the property signature.
	 */
	@SuppressWarnings("unchecked")
	protected String buildPropertyLine(String name, Object type, boolean repeatable, boolean deprecated) {
		String property;
		// Same special case as the navigation, so the displayed name for "progress" matches in
		// both places.
		if (name.equals("progress")) {
			property = wrapDeprecated(formatName(toValueName(name)), deprecated);
		} else {
			property = wrapDeprecated(formatName(name), deprecated);
		}
		property += arrowSeparator;

		// A list of types is shown as alternatives joined by "|", never as a list type; the
		// repeatable flag is ignored for it.
		if (type instanceof List) {
			List<String> types = (List<String>) type;
			for (int i = 0; i < types.size(); i++) {
				if (i > 0) {
					property += "&nbsp;|&nbsp;";
				}
				property += typeRef(types.get(i));
			}
		} else {
			property += linkType(type.toString(), repeatable);
		}
		return property;
	}
}
