/*
 * Generates a Python 2/3 command-line script as text by appending source lines to the inherited
 * output buffer; nothing here calls the web service itself. collectDefinitions writes imports,
 * helper functions and an argparse parser with fixed wrapper options, then one option per eligible
 * API method (addArgumentDefinitions) and code that copies parsed values into a configuration
 * dictionary (writeArgumentReaders). writeBody then writes the code that probes the server
 * version, turns each input into a URI, posts the configuration as JSON to the conversion endpoint
 * and writes the returned documents or prints errors. The script's main code sits in one top-level
 * try that collectDefinitions opens and writeBody closes, so collectDefinitions' text must come
 * first and both must keep the same four-space indentation.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.documentation.Documentation;
import com.dallator.documentation.Property;
import com.dallator.documentation.Type;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiMethod;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.util.StringToolkit;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class PythonCliGenerator extends ApiGenerator {

	/**
	 * Used both as the language name and inside the User-Agent headers of the generated requests.
	 */
	private static final String DISPLAY_NAME = "Python Command Line";

	@Override
	protected void collectDefinitions() {
		// Every version-dependent import is chosen at run time from sys.version_info, so one
		// script runs under Python 2 (urllib2, urlparse) and Python 3 (urllib.*).
		output.append("#!/usr/bin/env python\n\n");
		output.append("import datetime\n");
		output.append("import sys\n");
		output.append("if sys.version_info[0] == 2:\n");
		output.append("    from urllib2 import HTTPError\n");
		output.append("    from urllib2 import URLError\n");
		output.append("else:\n");
		output.append("    from urllib.error import HTTPError\n");
		output.append("    from urllib.error import URLError\n");
		output.append("from argparse import ArgumentParser\n");
		output.append("from argparse import RawTextHelpFormatter\n\n");
		
		output.append("\n# helper methods\n\n");
		output.append("def isUrl(u):\n");
		output.append("    try:\n");
		output.append("        if sys.version_info[0] == 2:\n");
		output.append("            from urlparse import urlparse\n");
		output.append("        else:\n");
		output.append("            from urllib.parse import urlparse\n");
		output.append("        result = urlparse(u)\n");
		output.append("        if result.scheme:\n");
		output.append("            return True\n");
		output.append("    except:\n");
		output.append("        return False\n");
		output.append("    return False\n");
		// Any exception, such as a non-string argument, yields False rather than stopping the
		// script.
		output.append("def isFile(f):\n");
		output.append("    try:\n");
		output.append("        import os.path\n");
		output.append("        return os.path.isfile(f)\n");
		output.append("    except:\n");
		output.append("        return False\n");
		output.append("    return False\n");
		// Decodes the base64 document, picks a file name and writes the bytes in binary mode. It
		// reads the module-level outputFile and absPath, which the main loop sets before the first
		// call.
		output.append("def writeOutputFiles(doc, docNumber, pageNumber, extension):\n");
		output.append("    document = binascii.a2b_base64(doc)\n");
		output.append("    outputName = \"\"\n");
		output.append("    if outputFile == None:\n");
		// Without -o, a local input names the output after its absolute path, e.g. "/tmp/in.html"
		// with extension "pdf" gives "/tmp/in.html.pdf"; page numbers add "-page<n>" before the
		// extension.
		output.append("        if (absPath != \"\"):\n");
		output.append("            outputName = absPath + getPageSuffix(pageNumber) + \".\" + extension\n");
		output.append("        else:\n");
		// URL inputs leave absPath empty, so the name becomes "out.pdf", then "out1.pdf",
		// "out2.pdf" and so on while a file of that name already exists.
		output.append("            outputName = \"out\" + getPageSuffix(pageNumber) + \".\" + extension\n");
		output.append("            import os.path\n");
		output.append("            i = 1\n");
		output.append("            while (os.path.isfile(outputName)):\n");
		output.append("                outputName = \"out\" + str(i) + getPageSuffix(pageNumber) + \".\" + extension\n");
		output.append("                i = i+1\n");
		output.append("    else:\n");
		output.append("        outputName = outputFile\n");
		// With -o and more than one document or page, the number goes before the extension. For
		// example, "report.pdf" becomes "report1.pdf" for document 1, or "report-page2.pdf" for
		// page 2 of document 0. rsplit(".", 1) splits on the last dot only, so the name before it
		// and the extension after it are kept whole.
		output.append("        if (docNumber > 0 or pageNumber > 0):\n");
		output.append("            lastDot = outputFile.rfind(\".\")\n");
		output.append("            if (lastDot != -1):\n");
		output.append("                tmpSplit = outputFile.rsplit(\".\", 1)\n");
		output.append("                outputName = tmpSplit[0]\n");
		output.append("                if (docNumber > 0):\n");
		output.append("                    outputName += str(docNumber)\n");
		output.append("                outputName += getPageSuffix(pageNumber) + \".\" + tmpSplit[1]\n");
		output.append("            else:\n");
		// An -o name without a dot gets the page suffix and the type extension, e.g. "report" for
		// page 2 gives "report-page2.pdf".
		output.append("                outputName = outputFile + getPageSuffix(pageNumber) + \".\" + extension\n");
		output.append("    f = open(outputName, 'wb')\n");
		output.append("    f.write(document)\n");
		output.append("    f.close()\n");
		// The caller stores this as the next document number, so a second single document written
		// with -o "a.pdf" becomes "a1.pdf".
		output.append("    return docNumber+1\n");
		// Keeps the text before the first underscore, lowercased, e.g. "ABC_DEF" gives "abc" and
		// "ABC" gives "abc".
		output.append("def getFileExtesionForType(type):\n");
		output.append("    return type.split('_')[0].lower()\n");
		// Zero or negative page numbers give no suffix, so single documents keep plain names; 3
		// gives "-page3".
		output.append("def getPageSuffix(pageNumber):\n");
		output.append("    if pageNumber <= 0:\n");
		output.append("        return '';\n");
		output.append("    return \"-page\" + str(pageNumber)\n");
		output.append("\n");
		
		// Prefix for every generic sys.exit message below.
		output.append("errrorStr = \"An error has occured.\" \n\n");
		// Top-level try of the generated script; its except is written at the end of writeBody, so
		// everything emitted in between must stay indented by at least four spaces.
		output.append("try:\n");
		output.append("    parser = ArgumentParser()\n");
		output.append("    parser.formatter_class=RawTextHelpFormatter\n");
		output.append("    configuration = {}\n\n");
		output.append("    '''Member'''\n");
		// Default extension for written files; the outputFormat reader overwrites it from the
		// chosen format.
		output.append("    outputType = \"pdf\"\n");
		output.append("    '''Wrapper arguments'''\n");
		// nargs="+" makes url a list, which the main loop walks one input at a time.
		output.append("    parser.add_argument(\"-i\", \"--document\", dest=\"url\", nargs=\"+\", help=\"The file to render as a PDF document (as an URL, path incl. wildcards or file URI). \")\n");
		output.append("    parser.add_argument(\"-o\", \"--outputFile\", dest=\"outputFile\", help=\"The output file to write the document to.\\nOptional argument.\\nIf no argument is passed, the output file name is based on the input file name.\")\n");
		// action="count" gives None when absent and the number of repetitions otherwise, e.g.
		// "-vv" gives 2.
		output.append("    parser.add_argument(\"-v\", \"--verbose\", dest=\"verbose\", action=\"count\")\n");
		output.append("    parser.add_argument(\"-s\", \"--serverUrl\", dest=\"serverUrl\", help=\"The URL of the PDFreactor Web Service.\")\n\n");
		output.append("    parser.add_argument(\"--version\", dest=\"version\", action=\"count\", help=\"Prints the version of the PDFreactor Web Service and the CLI version.\")\n");
		output.append("    parser.add_argument(\"-c\", \"--css\", dest=\"css\", nargs=\"+\", help=\"Adds a user style sheet to the document. Shorthand method for '--userStyleSheets'. The style sheet can be CSS content, an absolute URL or a file path.\")\n");
		output.append("    parser.add_argument(\"-j\", \"--javaScript\", dest=\"javaScript\", nargs=\"+\", help=\"Adds a user script to the document. Shorthand method for '--userScripts'. The script can be JavaScript content, an absolute URL or a file path.\")\n");
		output.append("    ''' Auto-generated arguments'''\n");
		// Any exception from the generator-side steps is printed and the text appended so far
		// stays in the output.
		try {
		addArgumentDefinitions();

		output.append("\n    '''Parse arguments'''");
		output.append("\n    args = parser.parse_args()\n\n");

		output.append("    '''Read argument values'''\n");
		// Readers run after parsing and before the -c and -j handling, so the shorthand style
		// sheets and scripts are added to a dictionary the readers have already filled.
		writeArgumentReaders();

		output.append("    '''Read additional values'''\n");
		// Each -c value becomes a "uri" entry when it has a scheme, file content when it names an
		// existing file, and literal CSS otherwise; the list is created only on the first value,
		// so configuration has no userStyleSheets key when -c is absent.
		output.append("    if args.css != None:\n");
		output.append("        for css in args.css:\n");
		output.append("            if \"userStyleSheets\" not in configuration:\n");
		output.append("                configuration[\"userStyleSheets\"] = []\n");
		output.append("            if isUrl(css):\n");
		output.append("                configuration[\"userStyleSheets\"].append({ \"uri\": css })\n");
		output.append("            elif isFile(css):\n");
		output.append("                f = open(css, 'r')\n");
		output.append("                configuration[\"userStyleSheets\"].append({ \"content\": f.read()})\n");
		output.append("                f.close()\n");
		output.append("            else:\n");
		output.append("                configuration[\"userStyleSheets\"].append({ \"content\": css})\n");
		// Same three-way classification as for -c, filling userScripts.
		output.append("    if args.javaScript != None:\n");
		output.append("        for script in args.javaScript:\n");
		output.append("            if \"userScripts\" not in configuration:\n");
		output.append("                configuration[\"userScripts\"] = []\n");
		output.append("            if isUrl(script):\n");
		output.append("                configuration[\"userScripts\"].append({ \"uri\": script })\n");
		output.append("            elif isFile(script):\n");
		output.append("                f = open(script, 'r')\n");
		output.append("                configuration[\"userScripts\"].append({ \"content\": f.read()})\n");
		output.append("                f.close()\n");
		output.append("            else:\n");
		output.append("                configuration[\"userScripts\"].append({ \"content\": script})\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only the text up to and including the first period, so without a period indexOf gives
	 * -1 and the result is empty. Each newline plus following indentation becomes a two-character
	 * "\n" escape, quotes become \" for the Python string literal, and tags are removed except
	 * those beginning "<br"; e.g. "Sets\n   the <code>x</code> mode. More." becomes "Sets\nthe x
	 * mode.".
	 */
	private String toHelpText(String docString) {
		return docString.substring(0, docString.indexOf(".") + 1).replaceAll("\\\n\\s*", "\\\\\\n").replaceAll("\\\"", "\\\\\"").replaceAll("<.([^r>][^>]*)?>", "");
	}

	/**
	 * Strips a leading "#", then maps an enum member's original name to "Enum#member", and text
	 * containing "(" whose part before "(" matches a visible method's original name to
	 * "#setName(type)". A later match overwrites an earlier one; with no match the stripped text
	 * is returned unchanged.
	 */
	private String resolveName(String docString) {
		String url = null;
		if (docString.startsWith("#")) {
			docString = docString.substring(1);
		}
		for (ApiEnum en : apiType.getEnumMap().values()) {
			for (ApiEnum.ApiEnumMember em : en.getMembers().values()) {
				if (em.getOriginalName().equalsIgnoreCase(docString)) {
					url = en.getName() + "#" + em.getName();
				}
			}
		}
		if (docString.contains("(")) {
			for (ApiMethod m : apiType.getMethodMap().values()) {
				if (!m.isHidden() && !m.isInternal() && !isKeepDocument(m.getName())) {
					if (m.isJavaOnly()) {
						continue;
					}
					if (m.getOriginalName().equalsIgnoreCase(docString.substring(0, docString.indexOf('(')))) {
						url = "#set" + StringToolkit.capitalize(m.getName()) + "(" + m.getType() + ")";
					}
				}
			}
		}
		if (url == null) {
			return docString;
		}

		return url;

	}
	private void addArgumentDefinitions() throws Exception {
		Map<String, String> argDocsMap = new HashMap<String, String>();
		if (apiDocumentation == null) {
			return;
		}
		List<Type> types = apiDocumentation.getTypes();
		Type type = null;
		for (Type aType : types) {
			if (aType.getName().equals(Configuration.class.getSimpleName())) {
				type = aType;
				break;
			}
		}
		List<Property> props = type.getProperties();
		for (Property prop : props) {
			if (prop.getName() != null && prop.getInline() != null
					&& prop.getInline().size() > 0) {
				String pName = prop.getName();
				List<Documentation> docs = prop.getInline();
				StringBuilder sb = new StringBuilder();
				for (Documentation doc : docs) {
					// Only inline parts of kind "Text" contribute, so other kinds of inline
					// documentation are dropped from the help.
					if (doc.getKind().equalsIgnoreCase("Text")) {
						sb.append(doc.getText());
					}
				}
				String text = toHelpText(sb.toString());
				// Trailing "\n" escapes are two characters each; they are trimmed and exactly two
				// are added back, so every help text ends with one blank line, e.g. "Sets x.\n"
				// becomes "Sets x.\n\n".
				while (text.endsWith("\\n")) {
					text = text.substring(0, text.length() - 2);
				}
				argDocsMap.put(pName, text + "\\n\\n");
			}
		}
		// writeArgumentReaders walks the same map with the same filters, so each option defined
		// here gets a matching reader.
		for (String name : apiType.getMethodMap().keySet()) {
			ApiMethod method = apiType.getMethodMap().get(name);
			if (method.isHidden() || method.isInternal()
					|| isKeepDocument(method.getName())) {
				continue;
			}
			if (!isCliMethod(method))
				continue;
			
			String argName = method.getName();
			output.append("    parser.add_argument(");
			String shorthand = method.getCliShorthand();
			// A shorthand adds a one-dash alias before the long option.
			if (!StringToolkit.isEmpty(shorthand)) {
				output.append("\"-" + shorthand + "\", ");
			}
			// dest equals the method name, which is what the generated readers access as
			// args.<name>.
			output.append("\"--" + argName + "\", dest=\"" + argName + "\"");
			if (argDocsMap.containsKey(argName)) {
				output.append(", help=\"" + argDocsMap.get(argName) + "\"");
			}
			ComplexType complexType = getComplexType(method);
			final ApiEnum enumType = getEnumType(method);
			// Booleans become plain flags. Integer and String options take one value, or for
			// repeatable methods one list per occurrence, e.g. "--x a b --x c" gives
			// [["a","b"],["c"]]. String arrays take one or more values.
			if (complexType == null && method.getParameters()[0].getType().equals(Boolean.class)) {
				output.append(", action=\"store_true\"");
			} else if (complexType == null && (method.getParameters()[0].getType().equals(Integer.class))) {
				output.append(", metavar=\"" + toMetavar(argName) + "\"");
				if (method.isRepeatable()) {
					output.append(", action=\"append\"");
					output.append(", nargs=\"+\"");
				}
			} else if (complexType == null && method.getParameters()[0].getType().equals(String.class)) {
				output.append(", metavar=\"" + toMetavar(argName) + "\"");
				if (method.isRepeatable()) {
					output.append(", action=\"append\"");
					output.append(", nargs=\"+\"");
				}
			} else if (complexType == null && method.getParameters()[0].getType().equals(String[].class)) {
				output.append(", nargs=\"+\"");
				output.append(", metavar=\"" + toMetavar(argName) + "\"");
			} else if (complexType == null && (enumType != null)) {
				ApiParameter p = method.getParameters()[0];
				Map<String, ApiEnum.ApiEnumMember> members = enumType.getMembers();
				String enumValues = "[";
				for (String key : members.keySet()) {
					if (enumValues.length() > 1) {
						enumValues += ", ";
					}
					enumValues += "\"" + key + "\"";
				}
				enumValues += "]";
				if (method.isRepeatable()) {
					output.append(", nargs=\"+\"");
				}
				output.append(", metavar=\"" + toMetavar(argName) + "\"");
				output.append(", choices=" + enumValues);
				output.append(", type=str.upper");
			} else if (complexType != null) {
				ApiParameter[] inlineParams = getInlineParameters(complexType);
				String metaVars = "";
				String order = null;
				if (method.isRepeatable()) {
					order = ", ";
				} else {
					order = ", ";
				}
				for (ApiParameter p : inlineParams) {
					if (metaVars.length() > 0) {
						metaVars += order;
					}
					metaVars += "\"";
					if (!StringToolkit.isEmpty(p.getName())) {
						metaVars += toMetavar(p.getName());
					} else {
						metaVars += toMetavar(method.getName());
					}
					metaVars += "\"";
				}
				if (method.isRepeatable()) {
					output.append(", action=\"append\"");
				}
				output.append(", nargs=" + inlineParams.length);
				output.append(", metavar=(");
				output.append(metaVars);
				output.append(")");
			}
			// A method without parameters becomes a count option, whose value is the number of
			// times it was given.
			if (method.getParameterCount() == 0) {
				output.append(", action=\"count\"");
			}
			output.append(")\n");
		}
	}
		
	
	/**
	 * Looks up the first parameter's simple type name with a trailing "[]" removed, so "Foo[]" and
	 * "Foo" find the same entry; returns null when there is no entry or an exception was printed.
	 */
	private ComplexType getComplexType(ApiMethod m) {
		ComplexType complexType = null;
		try {
			String type = null;
			type = m.getParameter(0).getSimpleTypeName();
			if (type.endsWith("[]")) {
				type = type.substring(0, type.length() - "[]".length());
			}
			complexType = complexTypes.get(type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return complexType;
	}
	
	private ApiEnum getEnumType(ApiMethod m) {
		ApiEnum enumType = null;
		try {
			// A parameter with more than one type name is never treated as an enum, so it gets no
			// choices list.
			if (m.getParameter(0).getTypeNames().length > 1) {
				return null;
			}
			String type = null;
			type = m.getParameter(0).getSimpleTypeName();
			if (type.endsWith("[]")) {
				type = type.substring(0, type.length() - "[]".length());
			}
			
			enumType = enums.get(type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enumType;
	}

	/**
	 * For each option defined by addArgumentDefinitions, emits code that copies its parsed value
	 * into configuration under the method name when argparse produced a value.
	 */
	private void writeArgumentReaders() throws Exception {
		for (String name : apiType.getMethodMap().keySet()) {
			ApiMethod method = apiType.getMethodMap().get(name);
			if (method.isHidden() || method.isInternal()
					|| isKeepDocument(method.getName())) {
				continue;
			}
			if (!isCliMethod(method))
				continue;
			
			String argName = method.getName();
			ComplexType complexType = getComplexType(method);

			output.append("    if args."+argName+" != None:");
			if (complexType == null) {
				if (method.getParameters()[0].getType().equals(Boolean.class)) {
					// store_true yields False rather than None when the flag is absent, so the
					// value is compared with the API default instead; with default False, the key
					// is written only when the flag is given.
					Boolean def = (Boolean) method.getParameters()[0].getDefaultValue();
					String defVal = (def != null && def) ? "True" : "False";
					output.append("\n        defaultVal = "+defVal+"\n");
					output.append("        if defaultVal != args."+argName+":\n");
					output.append("            configuration[\""+argName+"\"] = args."+argName+"\n");
				} else {
					output.append("\n        configuration[\""+argName+"\"] = args."+argName+"\n");
				}
				continue;
			}
			ApiParameter[] inlineParams = complexType.getProperties().toArray(new ApiParameter[0]);
			if (method.isRepeatable()) {
				// Repeatable complex options hold one list per occurrence. Each group is popped in
				// order, and i is its length divided by the property count, e.g. group ["a","b"]
				// with two properties gives i = 1 and values {"p1":"a","p2":"b"} for properties p1
				// and p2.
				output.append("\n        "+argName+" = "+"args."+argName+"\n");
				output.append("        configuration[\""+argName+"\"] = []\n");
				output.append("        for y in range(0, len("+argName+")):\n");
				output.append("            "+argName+"_group = "+argName+".pop(0)\n");
				output.append("            i = len("+argName+"_group) // "+inlineParams.length+"\n");
				output.append("            for x in range(0, i):\n");
				output.append("                values = {}\n");
				for (int i = 0; i < inlineParams.length; i++) {
					ApiParameter param = inlineParams[i];
					output.append("                values[\""+param.getName()+"\"] = "+argName+"_group.pop(0)\n");
				}
				output.append("            configuration[\""+argName+"\"].append(values)\n");
			} else {
				// A single complex option is one flat list, consumed with pop(0) in property order
				// into one dictionary.
				output.append("\n        "+argName+" = "+"args."+argName+"\n");
				output.append("        values  = {}\n");
				for (int i = 0; i < inlineParams.length; i++) {
					ApiParameter param = inlineParams[i];
					output.append("        values[\""+param.getName()+"\"] = "+argName+".pop(0)\n");
				}
				output.append("        configuration[\""+argName+"\"] = values\n");
				// Makes the file extension follow the requested output format via the value's
				// "type" entry.
				if (method.getName().equals("outputFormat")) {
					output.append("        outputType = getFileExtesionForType(values[\"type\"])\n");
				}
			}
		} 
	}
	
	/**
	 * Drops properties whose type is null. The for-each walks the original array, since it was
	 * evaluated once, while params is replaced by ArrayUtils' smaller copy.
	 */
	private ApiParameter[] getInlineParameters(ComplexType complexType) throws Exception {
		ApiParameter[] params = complexType.getProperties().toArray(new ApiParameter[0]);
		for (ApiParameter param : params) {
			if (param.getType() == null) {
				params = ArrayUtils.removeElement(params, param);
			}
		}
		return params;
	}
	
	private boolean isCliMethod(ApiMethod method) {
		// Java-only methods and the document setter are left out; the script sets document itself
		// for each input.
		if (method.isJavaOnly() || method.getName().equals("document")) {
			return false;
		}
		if (method.hasParameters()) {
			try {
				for (ApiParameter param : method.getParameters()) {
					Class<?> paramType = null;
					if (param.isEnum()) {
						paramType = param.getEnum().getType();
					} else {
						paramType = param.getType();
					}
					if (paramType == null
							|| ((paramType == Boolean.class
							|| paramType == String.class)
							|| (paramType == Integer.class)
							|| (paramType == String[].class)
							) 
							) {
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	
	/**
	 * Names containing "mergeurl" in any case become "MERGE_URL" through lowercasing. Otherwise an
	 * underscore goes between an uppercase run and a capitalized word, before each uppercase
	 * letter that follows a non-uppercase character, and between a letter and a non-letter; e.g.
	 * "userStyleSheets" gives "USER_STYLE_SHEETS", "HTTPProxy" gives "HTTP_PROXY" and "page2"
	 * gives "PAGE_2".
	 */
	private String toMetavar(String str) {
		if (str.toLowerCase().contains("mergeurl")) {
			return str.toLowerCase().replace("mergeurl", "merge_url").toUpperCase();
		}
		String camelCaseRegex = String.format("%s|%s|%s",
				   "(?<=[A-Z])(?=[A-Z][a-z])",
				   "(?<=[^A-Z])(?=[A-Z])",
				   "(?<=[A-Za-z])(?=[^A-Za-z])"
				);
		return str.replaceAll(camelCaseRegex, "_").toUpperCase();
	}

	@Override
	protected void initialize() {
	}

	@Override
	protected void finalizeOutput() {
		
	}

	@Override
	protected void writeEnum(ApiEnum apiEnum) {
		
	}

	@Override
	protected void writeComplexType(ComplexType complexType) {
		
	}

	@Override
	protected void writeMethod(String name, String[] types, Object defaultValue,
			boolean setterVisible, boolean itemsProperty, String... documentation) {
		
	}

	@Override
	protected String getFileName() {
		// The script is written under a cli subdirectory, joined with the platform's file
		// separator.
		return "cli"+File.separator+"pdfreactor.py";
	}

	@Override
	protected String getHeader() {
		return null;
	}

	@Override
	protected String getLinePrefix() {
		return null;
	}

	@Override
	protected String getFooter() {
		return null;
	}

	@Override
	protected String getLanguageName() {
		return DISPLAY_NAME;
	}
	
	@Override
	protected void writeBody() {
		try {
			// Called before any body text is written.
			collectApiMethods();
			output.append("\n    '''Read wrapper argument values'''\n");
			// The configuration gets the version unquoted and the client kind quoted; the trailing
			// semicolons are valid Python.
			output.append("    configuration[\"clientVersion\"] = " + getApiVersion() + ";\n");
			output.append("    configuration[\"clientName\"] = \"" + WebserviceUtils.ClientKind.CLI + "\";\n");
			output.append("    url = args.url\n");
			output.append("    outputFile = args.outputFile\n");
			output.append("    verbose = args.verbose\n");
			output.append("    serverUrl = args.serverUrl\n");
			output.append("    version = args.version\n\n");
			output.append("    if serverUrl == None:\n");
			output.append("        serverUrl = \"" + "http://localhost:9423/service/rest" + "\"\n\n");
			// Removes one trailing slash so the "/version.txt" and "/convert.json" suffixes join
			// with a single slash.
			output.append("    if serverUrl.endswith(\"/\"):\n");
			output.append("        serverUrl = serverUrl[0:-1]\n");
			output.append("    if sys.version_info[0] == 2:\n");
			output.append("        import urllib2\n");
			output.append("    else:\n");
			output.append("        import urllib.request\n");
			output.append("    clientVersion = \"" + getApiVersion() + "\"\n");
			output.append("    serverVersion = \"\"\n");
			// Version probe before any conversion. Only HTTPError is caught here; a refused
			// connection raises URLError, which reaches the outer handler at the end of the
			// script.
			output.append("    try:\n");
			output.append("        if sys.version_info[0] == 2:\n");
			output.append("            req = urllib2.Request(serverUrl + '/version.txt')\n");
			output.append("            response = urllib2.urlopen(req)\n");
			output.append("        else:\n");
			output.append("            req = urllib.request.Request(serverUrl + '/version.txt')\n");
			output.append("            response = urllib.request.urlopen(req)\n");
			output.append("        res = response.read()\n");
			output.append("        res = res.decode('utf8')\n");
			output.append("        serverVersion = res\n");
			output.append("    except HTTPError as e:\n");
			output.append("        sys.exit(\"Error connecting to PDFreactor Web Service at \"+serverUrl+\". Please make sure the PDFreactor Web Service is installed and running.\")\n");
			// --version prints both versions and skips conversion.
			output.append("    if version != None:\n");
			output.append("        print(\"Client Version: \"+clientVersion)\n");
			output.append("        print(\"Server Version: \"+serverVersion)\n");
			output.append("    else:\n");
			// A missing -i prints the banner without exiting; the later "url != None" test then
			// skips conversion.
			output.append("        if url == None:\n");
			output.append("            print(\"PDFreactor(R) \"+serverVersion+\" by Example Vendor Inc. (Python CLI version: \"+clientVersion+\")\\n\\nUse the \\\"--help\\\" argument for more information.\")\n");
			output.append("            #sys.exit('Error: Argument -i/--document is required.')\n");
			output.append("        if verbose != None and verbose > 0:\n");
			output.append("            print(\"Verbose Mode: \"+str(verbose))\n");
			output.append("            if (url != None):\n");
			output.append("                print(\"Source URL: \"+str(url))\n");
			output.append("            if (outputFile != None):\n");
			output.append("                print(\"Destination: \"+outputFile)\n");
			output.append("            if (serverUrl != None):\n");
			output.append("                print(\"Server URL: \"+serverUrl)\n");
			output.append("        if url != None:\n");
			output.append("            import json\n");
			output.append("            import binascii\n");
			output.append("            import sys\n");
			output.append("            majorVersion = sys.version_info[0]\n\n");
			// On Windows, only the first -i argument is globbed, and the list is replaced only
			// when the pattern matches something.
			output.append("            if (sys.platform.startswith(\"win\")):\n");
			output.append("                import glob\n");
			output.append("                globUrl = glob.glob(url[0])\n");
			output.append("                if len(globUrl) > 0:\n");
			output.append("                    tmpUrl = []\n");
			output.append("                    for globbedUrl in globUrl:\n");
			output.append("                        tmpUrl.append(globbedUrl)\n");
			output.append("                    url = tmpUrl\n\n");
			// Counts written documents across inputs so -o names get 1, 2 and so on.
			output.append("            docNumber = 0\n\n");
			output.append("            for path in url:\n");
			output.append("                absPath = \"\"\n");
			output.append("                import os\n");
			// Inputs without "://" are local paths. Opening the file makes a missing path fail
			// into the outer handler, absPath is kept for output naming, and the path is turned
			// into a file: URI for the server.
			output.append("                if not \"://\" in path:\n");
			output.append("                    inputFile = open(path, \"r\")\n");
			output.append("                    absPath = os.path.abspath(inputFile.name)\n");
			output.append("                    if majorVersion == 2:\n");
			output.append("                        import urlparse, urllib\n");
			output.append("                        path = urlparse.urljoin('file:', urllib.pathname2url(absPath))\n");
			output.append("                    else:\n");
			output.append("                        from urllib.parse import urljoin\n");
			output.append("                        from urllib.request import pathname2url\n");
			output.append("                        path = urljoin('file:', pathname2url(absPath))\n\n");
			output.append("                headers = { \"Content-Type\": \"application/json\" }\n\n");
			// Both headers carry the same string built from the display name and the API version.
			output.append("                headers['User-Agent'] = '"
					+ String.format("PDFreactor %s API v%s", DISPLAY_NAME, Integer.valueOf(getApiVersion()))
					+ "'\n");
			output.append("                headers['" + "X-RO-User-Agent" + "'] = '"
					+ String.format("PDFreactor %s API v%s", DISPLAY_NAME, Integer.valueOf(getApiVersion()))
					+ "'\n");
			// The same configuration dictionary is reused for every input; only document changes
			// per iteration.
			output.append("                configuration[\"document\"] =  path\n");
			output.append("                data = json.dumps(configuration)\n\n");
			output.append("                try:\n");
			output.append("                    if sys.version_info[0] == 2:\n");
			output.append("                        req = urllib2.Request(serverUrl + \"/convert.json\", data, headers)\n");
			output.append("                        response = urllib2.urlopen(req)\n");
			output.append("                    else:\n");
			output.append("                        req = urllib.request.Request(serverUrl + \"/convert.json\", data.encode(), headers)\n");
			output.append("                        response = urllib.request.urlopen(req)\n");
			output.append("                    res = response.read()\n");
			output.append("                    res = json.loads(res.decode('utf8'))\n");
			// Log records carry millisecond timestamps, divided by 1000 and shown as local H:M:S,
			// e.g. 3600000 is one hour past the epoch.
			output.append("                    if (args.logLevel != None and args.logLevel != \"NONE\"):\n");
			output.append("                        if (res[\"log\"] != None and len(res[\"log\"]) > 0):\n");
			output.append("                            print(\"Logging at log level \"+args.logLevel+\":\")\n");
			output.append("                            records = res[\"log\"][\"records\"]\n");
			output.append("                            for record in records:\n");
			output.append("                                timestamp = record[\"timestamp\"]\n");
			output.append("                                timestamp = datetime.datetime.fromtimestamp(float(timestamp)/1000).strftime(\"%H:%M:%S\")\n");
			output.append("                                print(\"       \"+timestamp+\" \"+record[\"message\"])\n");
			output.append("                        else:\n");
			output.append("                            print(\"No log output at log level \" + args.logLevel)\n");
			// A "document" result is written as one file and advances docNumber through the return
			// value. A "documentArray" writes one file per page numbered from 1, then advances
			// docNumber once; with -o "out.pdf", a paged first input gives "out-page1.pdf" and a
			// single second input gives "out1.pdf".
			output.append("                    if (\"error\" in res):\n");
			output.append("                        print(\"Error while trying to create PDF (code RO103):\")\n");
			output.append("                        print(\"[\" + res[\"error\"] + \"]\")\n");
			output.append("                    elif (\"document\" in res):\n");
			output.append("                        docNumber = writeOutputFiles(res[\"document\"], docNumber, 0, outputType)\n");
			output.append("                    elif (\"documentArray\" in res):\n");
			output.append("                        pageNumber = 1\n");
			output.append("                        for document in res[\"documentArray\"]:\n");
			output.append("                            writeOutputFiles(document, docNumber, pageNumber, outputType)\n");
			output.append("                            pageNumber += 1\n");
			output.append("                        docNumber += 1\n");
			output.append("                except HTTPError as e:\n");
			// Emits an if/elif chain on the HTTP status; the else written next completes it, so
			// the chain needs at least one entry to be valid Python.
			writeErrorHandlers();
			output.append("                    else:\n");
			output.append("                        sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e))\n");
			output.append("                except URLError as e:\n");
			// The two placeholders are filled with fragments that close and reopen the Python
			// string literal, so the generated line concatenates serverUrl and str(e) into the
			// message.
			output.append("                    sys.exit(\""
					+ String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running.\\nError: %s",
					"\"+serverUrl+\"", "\"+str(e)") + ")\n");
			output.append("                except Exception as e:\n");
			output.append("                    sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e))\n");
			// Closes the top-level try opened in collectDefinitions; any error not handled above
			// exits with errrorStr and the message.
			output.append("except Exception as e2:\n");
			output.append("    sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e2))\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one branch per error table entry, indented to sit inside the generated except
	 * HTTPError block. An entry's message is printed alone or followed by the "error" field of the
	 * JSON response body; an entry with a body flag but no message prints errrorStr plus that
	 * field.
	 */
	private void writeErrorHandlers() {
		int i = 0;
        ErrorTable codeTable = new ErrorTable();
        codeTable.setServiceUrl("\" + self.url + \"");
        for (ErrorTable.ErrorEntry node : codeTable.getErrorEntries()) {
        	node.addKey("convertMethod");
        	output.append("                    ");
        	// The first branch is "if" and every later one "elif", so only one branch runs per
        	// status code.
        	if (i++ > 0) {
        		output.append("el");
        	}
        	output.append("if (e.code == ");
        	output.append(node.getCode());
        	output.append("):\n");
            if (node.hasMessage()) {
        		output.append("                        print(\"");
           		output.append(node.getMessage());
            	if (node.includesBody()) {
            		output.append(" \" + json.loads(e.read())['error'])\n");
            	} else {
            		output.append("\")\n");
            	}
            } else if (node.includesBody()) {
        		output.append("                        print(errrorStr + \" \" + json.loads(e.read())['error'])\n");
            }
        }
	}

	private boolean isKeepDocument(String name) {
		// The match ignores case, so "KEEPDOCUMENT" is skipped as well.
		return name.equalsIgnoreCase("keepDocument");
	}

	public static void main(String[] args) {
		// Without command-line arguments, null is passed as the version to create.
		String realVersion = null;
		if (args.length > 0) {
			realVersion = args[0];
		}
		create(
				PythonCliGenerator.class, realVersion,
				0).run();
	}
	
	
}
