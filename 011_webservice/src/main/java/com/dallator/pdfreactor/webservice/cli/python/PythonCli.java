/*
 * Generates a standalone Python command-line script that sends documents to the conversion web
 * service's REST interface and writes the returned PDFs. collectDefinitions writes the imports,
 * the fixed wrapper options and one argparse option per exposed API method, then the code that
 * copies parsed values into a configuration dict. writeBody writes the version check, the
 * per-input conversion loop, output naming and error handling. Both passes share the inherited
 * output buffer and walk the same method map with the same filters (hidden, internal,
 * keepDocument, isCliMethod), so every option that is defined is also read.
 */
package com.dallator.pdfreactor.webservice.cli.python;

import com.dallator.documentation.Documentation;
import com.dallator.documentation.Property;
import com.dallator.documentation.Type;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiEnum.ApiEnumMember;
import com.dallator.pdfreactor.api.ApiMethod;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.cli.ApiGenerator;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils.ClientKind;
import com.dallator.util.StringToolkit;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class PythonCli extends ApiGenerator {

	/**
	 * Returned as the language name and built into both user-agent headers of the generated
	 * requests.
	 */
	private static final String displayName = "Python Command Line";

	@Override
	protected void collectDefinitions() {
		// The shebang must be the script's very first line, so it is appended before anything
		// else.
		output.append("#!/usr/bin/env python\n\n");
		output.append("import datetime\n");
		output.append("import sys\n");
		// The script picks urllib2 or urllib.error by the interpreter's major version, so it runs
		// under Python 2 and Python 3.
		output.append("if sys.version_info[0] == 2:\n");
		output.append("    from urllib2 import HTTPError\n");
		output.append("    from urllib2 import URLError\n");
		output.append("else:\n");
		output.append("    from urllib.error import HTTPError\n");
		output.append("    from urllib.error import URLError\n");
		output.append("from argparse import ArgumentParser\n");
		output.append("from argparse import RawTextHelpFormatter\n\n");
		output.append("errrorStr = \"An error has occured.\" \n\n");

		// This Python try block is closed only by the except clauses that writeBody appends, so
		// this method's output must come before writeBody's.
		output.append("try:\n");
		output.append("    parser = ArgumentParser()\n");
		// RawTextHelpFormatter keeps the \n sequences placed in help texts as real line breaks
		// instead of rewrapping them.
		output.append("    parser.formatter_class=RawTextHelpFormatter\n");
		output.append("    configuration = {}\n\n");

		output.append("    '''Wrapper arguments'''\n");
		output.append(
				"    parser.add_argument(\"-i\", \"--document\", dest=\"url\", nargs=\"+\", help=\"The file to render as a PDF document ");
		output.append("(as an URL, path incl. wildcards or file URI). \")\n");
		output.append(
				"    parser.add_argument(\"-o\", \"--outputFile\", dest=\"outputFile\", help=\"The output file to write the document to.\\nOptional argument.");
		output.append(
				"\\nIf no argument is passed, the output file name is based on the input file name.\")\n");
		// With action count, args.verbose stays None when -v is absent and otherwise counts
		// repetitions, so -vv gives 2.
		output.append("    parser.add_argument(\"-v\", \"--verbose\", dest=\"verbose\", action=\"count\")\n");
		output.append(
				"    parser.add_argument(\"-s\", \"--serverUrl\", dest=\"serverUrl\", help=\"The URL of the PDFreactor Web Service.\")\n\n");
		output.append(
				"    parser.add_argument(\"--version\", dest=\"version\", action=\"count\", help=\"Prints the version of the PDFreactor Web Service and the CLI version.\")\n");
		output.append("    ''' Auto-generated arguments'''\n");
		try {
			addArgumentDefinitions();
			output.append("\n    '''Parse arguments'''");
			output.append("\n    args = parser.parse_args()\n\n");

			output.append("    '''Read argument values'''\n");
			addArgumentReads();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Cuts the text after its first period, so "Sets the size. Default is 1." keeps "Sets the
	 * size."; with no period indexOf gives -1 and the result is empty. A newline plus its
	 * following indentation becomes the two characters backslash-n, and double quotes become \",
	 * so the text fits inside a Python string literal. The tag regex drops tags such as <b> or
	 * </code>, but a tag whose second character is followed by 'r', such as <br>, is kept.
	 */
	private String escapeDescription(String description) {
		String tmp = description.substring(0, description.indexOf(".") + 1);
		tmp = tmp.replaceAll("\\\n\\s*", "\\\\\\n").replaceAll("\\\"", "\\\\\"");
		tmp = tmp.replaceAll("<.([^r>][^>]*)?>", "");
		return tmp;
	}

	/**
	 * After stripping one leading '#', a case-insensitive match on an enum member's original name
	 * gives "Enum#Member". A name containing '(' is matched on the part before '(' against
	 * visible, non-Java-only methods other than keepDocument, giving "#setName(type)". Later
	 * matches overwrite earlier ones, so a method match beats an enum match. Without any match the
	 * name comes back without its '#', e.g. "#foo" gives "foo".
	 */
	private String resolveName(String name) {
		String returnStr = null;
		if (name.startsWith("#")) {
			name = name.substring(1);
		}
		for (ApiEnum ae : apiType.getEnumMap().values()) {
			for (ApiEnumMember aem : ae.getMembers().values()) {
				if (aem.getOriginalName().equalsIgnoreCase(name)) {
					returnStr = ae.getName() + "#" + aem.getName();
				}
			}
		}
		if (name.contains("(")) {
			for (ApiMethod aem : apiType.getMethodMap().values()) {
				if (!aem.isHidden() && !aem.isInternal() && !isKeepDocument(aem.getName())
						&& (!aem.isJavaOnly() && aem.getOriginalName().equalsIgnoreCase(name.substring(0, name.indexOf('('))))) {
					returnStr = "#set" + StringToolkit.capitalize(aem.getName()) + "(" + aem.getType() + ")";
				}
			}
		}
		if (returnStr == null) {
			return name;
		}
		return returnStr;
	}

	private void addArgumentDefinitions() throws Exception {
		HashMap<String, String> descriptions = new HashMap<String, String>();
		// With no documentation nothing is emitted, not even the method options, because the
		// return comes before the method loop.
		if (apiDocumentation == null) {
			return;
		}
		List<Type> types = apiDocumentation.getTypes();
		Type type = null;
		// Help texts come only from the documented type whose name equals the Configuration
		// class's simple name.
		for (Type t : types) {
			if (t.getName().equals(Configuration.class.getSimpleName())) {
				type = t;
				break;
			}
		}
		for (Property property : type.getProperties()) {
			if (property.getName() != null && property.getInline() != null && property.getInline().size() > 0) {
				String key = property.getName();
				List<Documentation> docs = property.getInline();
				StringBuilder desc = new StringBuilder();
				// Only inline parts of kind "Text" are joined; other kinds are dropped before
				// escaping.
				for (Documentation doc : docs) {
					if (doc.getKind().equalsIgnoreCase("Text")) {
						desc.append(doc.getText());
					}
				}
				String tmp = escapeDescription(desc.toString());
				String descTmp = null;
				// The trailing literal \n pairs are stripped and exactly two are added back, so
				// every help entry ends with one blank line: "Sets x.\n" becomes "Sets x.\n\n".
				if (tmp.endsWith("\\n")) {
					descTmp = tmp.substring(0, tmp.length() - 2);
				} else {
					descTmp = tmp;
				}
				while (descTmp.endsWith("\\n")) {
					descTmp = descTmp.substring(0, descTmp.length() - 2);
				}
				descTmp = descTmp + "\\n\\n";
				descriptions.put(key, descTmp);
			}
		}

		// Descriptions are keyed by property name and looked up by method name, so an option gets
		// help only when its method and a documented property share a name.
		for (String key : apiType.getMethodMap().keySet()) {
			ApiMethod value = apiType.getMethodMap().get(key);
			if (!value.isHidden() && !value.isInternal() && !isKeepDocument(value.getName()) && isCliMethod(value)) {
				String name = value.getName();
				output.append("    parser.add_argument(");
				String shorthand = value.getCliShorthand();
				// A CLI shorthand adds a short flag; "p" with method pageSize gives "-p",
				// "--pageSize".
				if (!StringToolkit.isEmpty(shorthand)) {
					output.append("\"-" + shorthand + "\", ");
				}
				output.append("\"--" + name + "\", dest=\"" + name + "\"");

				if (descriptions.containsKey(name)) {
					output.append(", help=\"" + descriptions.get(name) + "\"");
				}

				ComplexType cmplx = findComplexType(value);
				ApiEnum aEnum = findEnum(value);
				// The checks run in order: plain Boolean, Integer, String and String[] parameters
				// first, then enums, and complex types last; a complex parameter skips every
				// earlier branch through the cmplx == null tests.
				if (value.getParameterCount() == 0) {
					// Options without parameters are handled below.
				} else if (cmplx == null && value.getParameters()[0].getType().equals(Boolean.class)) {
					// store_true makes args.name False rather than None when the flag is absent,
					// which addArgumentReads compares against the parameter's default.
					output.append(", action=\"store_true\"");
				} else if (cmplx == null && value.getParameters()[0].getType().equals(Integer.class)) {
					output.append(", metavar=\"" + toMetavar(name) + "\"");
					if (value.isRepeatable()) {
						// append plus nargs "+" turns each use into its own list, so "--x a b --x
						// c" gives [["a","b"],["c"]].
						output.append(", action=\"append\", nargs=\"+\"");
					}
				} else if (cmplx == null && value.getParameters()[0].getType().equals(String.class)) {
					output.append(", metavar=\"" + toMetavar(name) + "\"");
					if (value.isRepeatable()) {
						output.append(", action=\"append\", nargs=\"+\"");
					}
				} else if (cmplx == null && value.getParameters()[0].getType().equals(String[].class)) {						
					output.append(", nargs=\"+\", metavar=\"" + toMetavar(name) + "\"");
				} else if (cmplx == null && aEnum != null) {
					ApiParameter p = value.getParameters()[0];
					Map<String, ApiEnumMember> memberMap = aEnum.getMembers();
					String choice = "[";
					// The choices come from the enum's member-map keys in map order, e.g. ["A",
					// "B"].
					for (String n : memberMap.keySet()) {
						if (choice.length() > 1) {
							choice += ", ";
						}
						choice += "\"" + n + "\"";
					}
					choice += "]";

					if (value.isRepeatable()) {
						output.append(", nargs=\"+\"");
					}
					output.append(", metavar=\"" + toMetavar(name) + "\"");
					output.append(", choices=" + choice);
					// type=str.upper uppercases the user's value before argparse checks it against
					// the choices, so "a4" is accepted where "A4" is a key.
					output.append(", type=str.upper");
				} else if (cmplx != null) {
					// Each usable property of the complex type becomes one positional slot;
					// properties "name" and "value" give nargs=2, metavar=("NAME", "VALUE"). A
					// property without a name falls back to the method's metavar.
					ApiParameter[] params = getUsableParameters(cmplx);
					String choice = "";
					String seperator = value.isRepeatable() ? ", " : ", ";
					for (ApiParameter p : params) {
						if(choice.length() > 0){
							choice += seperator;
						}
						choice += "\"";
						if (!StringToolkit.isEmpty(p.getName())) {
							choice += toMetavar(p.getName());
						} else {
							choice += toMetavar(value.getName());
						}
						choice += "\"";
					}
					if (value.isRepeatable()) {
						// With append, each use of the option adds one list of nargs values, which
						// the generated read loop turns into one dict per use.
						output.append(", action=\"append\"");
					}
					output.append(", nargs=" + params.length + ", metavar=(");
					output.append(choice);
					output.append(")");
				}

				// Parameterless methods become counting flags, so their value is None when absent
				// and a count of uses otherwise.
				if (value.getParameterCount() == 0) {
					output.append(", action=\"count\"");
				}

				output.append(")\n");
			}
		}
	}

	/**
	 * A trailing "[]" is stripped so a parameter that is an array of a complex type maps to the
	 * same entry as the single type. Any exception, such as a method with no first parameter, is
	 * printed and yields null.
	 */
	private ComplexType findComplexType(ApiMethod value) {
		try {
			String complName = value.getParameter(0).getSimpleTypeName();
			if (complName.endsWith("[]")) {
				complName = complName.substring(0, complName.length() - 2);
			}
			return complexTypes.get(complName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private ApiEnum findEnum(ApiMethod value) {
		try {
			// A parameter listing more than one type name is never treated as an enum.
			if (value.getParameter(0).getTypeNames().length > 1) {
				return null;
			}
			String complName = value.getParameter(0).getSimpleTypeName();
			if (complName.endsWith("[]")) {
				complName = complName.substring(0, complName.length() - 2);
			}
			return enums.get(complName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void addArgumentReads() throws Exception {
		for (String key : apiType.getMethodMap().keySet()) {
			ApiMethod value = apiType.getMethodMap().get(key);
			// Same filter as in addArgumentDefinitions; changing one without the other would read
			// options that were never defined or skip ones that were.
			if (value.isHidden() || value.isInternal() || isKeepDocument(value.getName()) || !isCliMethod(value)) {
				continue;
			}
			String name = value.getName();
			ComplexType complName = findComplexType(value);
			// The header has no line break; each branch below starts its body with "\n".
			output.append("    if args." + name + " != None:");

			if (complName != null) {
				// These properties are read after removing the ones whose type is null, matching
				// the nargs count in addArgumentDefinitions.
				ApiParameter[] params = getUsableParameters(complName);
				// With append and nargs N, args.name is a list of N-value lists. Two uses of a
				// two-field option, [["a","b"],["c","d"]], become configuration["name"] =
				// [{"p1":"a","p2":"b"},{"p1":"c","p2":"d"}]. The integer division gives 1 per
				// group, and the range bound is taken before pop(0) shrinks the list.
				if (value.isRepeatable()) {
					output.append("\n        " + name + " = " + "args." + name + "\n");
					output.append("        configuration[\"" + name + "\"] = []\n");
					output.append("        for y in range(0, len(" + name + ")):\n");
					output.append("            " + name + "_group = " + name + ".pop(0)\n");
					output.append("            i = len(" + name + "_group) // " + params.length + "\n");
					output.append("            for x in range(0, i):\n");
					output.append("                values = {}\n");
					// Values are popped in property order, which must match the metavar order;
					// both come from getUsableParameters, so they stay aligned.
					for (ApiParameter p : params) {
						output.append("                values[\"" + p.getName() + "\"] = " + name + "_group.pop(0)\n");
					}
					output.append("            configuration[\"" + name + "\"].append(values)\n");
				} else {
					// Without append, args.name is one flat list of N values, popped front to back
					// into a single dict.
					output.append("\n        " + name + " = " + "args." + name + "\n");
					output.append("        values  = {}\n");
					for (ApiParameter p : params) {
						output.append("        values[\"" + p.getName() + "\"] = " + name + ".pop(0)\n");
					}
					output.append("        configuration[\"" + name + "\"] = values\n");
				}
			} else {
				// A Boolean is written only when it differs from its default, with a missing
				// default counting as False. For example, with default False, passing the flag
				// gives True and the key is sent.
				if(value.getParameterCount() > 0 && value.getParameters()[0].getType().equals(Boolean.class)){
					Boolean defaultVal = (Boolean)value.getParameters()[0].getDefaultValue();
					String defaultStr = defaultVal!=null && defaultVal?"True":"False";
					output.append("\n        defaultVal = "+defaultStr+"\n");
					output.append("        if defaultVal != args."+name+":\n");
					output.append("            configuration[\"" + name + "\"] = args." + name + "\n");
				}else{
					// Every other non-None value, including counts of parameterless flags and
					// lists, is copied into the configuration unchanged.
					output.append("\n        configuration[\"" + name + "\"] = args." + name + "\n");
				}
			}

		}
	}

	private ApiParameter[] getUsableParameters(ComplexType complName) throws Exception {
		// The for-each below iterates the array it read at the start, so reassigning params to the
		// copies returned by removeElement does not disturb the loop. Properties with a null type
		// are dropped, and the result is used for both nargs and the reads.
		ApiParameter[] params = complName.getProperties().toArray(new ApiParameter[0]);
		for (ApiParameter parameter : params) {
			if (parameter.getType() == null) {
				params = ArrayUtils.removeElement(params, parameter);
			}
		}
		return params;
	}

	private boolean isCliMethod(ApiMethod m) {
		// The result is decided by the Java-only flag and the name. "document" is excluded because
		// the generated loop sets configuration["document"] per input file from -i.
		if (!m.isJavaOnly() && !m.getName().equals("document")) {
			if (m.hasParameters()) {
				try {
					for (ApiParameter p : m.getParameters()) {
						Class<?> t = p.isEnum() ? p.getEnum().getType() : p.getType();
						if (t != null) {
							if (t == Boolean.class ||
									t == String.class ||
									t == Integer.class ||
									t == String[].class) {
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return true;
		}
		return false;
	}

	private String toMetavar(String name) {
		// Names containing "mergeurl" in any case get "merge_url", e.g. "mergeURLs" gives
		// "MERGE_URLS". Otherwise underscores go at camel-case boundaries, so "logLevel" gives
		// "LOG_LEVEL", "HTTPHeader" gives "HTTP_HEADER", and "page2" gives "PAGE_2".
		if (name.toLowerCase().contains("mergeurl")) {
			return name.toLowerCase().replace("mergeurl", "merge_url").toUpperCase();
		} else {
			return name.replaceAll(String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])", "(?<=[^A-Z])(?=[A-Z])",
					"(?<=[A-Za-z])(?=[^A-Za-z])"), "_").toUpperCase();
		}

	}

	@Override
	protected void writeBody() {
		try {
			collectApiMethods();

			output.append("\n    '''Read wrapper argument values'''\n");
			// The client version and name are sent with every conversion request as part of the
			// shared configuration dict.
			output.append("    configuration[\"clientVersion\"] = " + getApiVersion() + ";\n");
			output.append("    configuration[\"clientName\"] = \"" + ClientKind.CLI.toString() + "\";\n");
			output.append("    url = args.url\n");
			output.append("    outputFile = args.outputFile\n");
			output.append("    verbose = args.verbose\n");
			output.append("    serverUrl = args.serverUrl\n");
			output.append("    version = args.version\n\n");

			// Without -s a local default server URL is used.
			output.append("    if serverUrl == None:\n");
			output.append("        serverUrl = \"");
			output.append("http://localhost:9423/service/rest");
			output.append("\"\n\n");
			// One trailing slash is removed, so "/version.txt" and "/convert.json" are appended
			// with a single separator: ".../rest/" becomes ".../rest".
			output.append("    if serverUrl.endswith(\"/\"):\n");
			output.append("        serverUrl = serverUrl[0:-1]\n");

			output.append("    if sys.version_info[0] == 2:\n");
			output.append("        import urllib2\n");
			output.append("    else:\n");
			output.append("        import urllib.request\n");

			output.append("    clientVersion = \"" + getApiVersion() + "\"\n");
			output.append("    serverVersion = \"\"\n");
			// The version request runs before any conversion. An HTTPError ends the script here;
			// other failures reach the outermost except.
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
			output.append(
					"        sys.exit(\"Error connecting to PDFreactor Web Service at \"+serverUrl+\". Please make sure the PDFreactor Web Service is installed and running.\")\n");
			output.append("    if version != None:\n");
			output.append("        print(\"Client Version: \"+clientVersion)\n");
			output.append("        print(\"Server Version: \"+serverVersion)\n");
			output.append("    else:\n");
			// Without -i the script prints a banner and carries on, and since the conversion
			// branch also needs url, it ends without converting.
			output.append("        if url == None:\n");
			output.append("            print(\"PDFreactor(R) \"+serverVersion+\" by Example Corp (Python CLI version: \"+clientVersion+\")\\n\\nUse the \\\"--help\\\" argument for more information.\")\n");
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
			// Windows shells do not expand wildcards, so the first -i value is globbed here; if
			// nothing matches, url stays as given.
			output.append("            if (sys.platform.startswith(\"win\")):\n");
			output.append("                import glob\n");
			output.append("                globUrl = glob.glob(url[0])\n");
			output.append("                if len(globUrl) > 0:\n");
			output.append("                    tmpUrl = []\n");
			output.append("                    for globbedUrl in globUrl:\n");
			output.append("                        tmpUrl.append(globbedUrl)\n");
			output.append("                    url = tmpUrl\n\n");
			output.append("            docNumber = 0\n\n");
			output.append("            for path in url:\n");
			output.append("                absPath = \"\"\n");
			output.append("                import os\n");
			// Values without "://" are local paths. Opening the file fails early for a missing
			// path, which the outermost handler reports, and the absolute path becomes a file: URI
			// for the service and the base for the default output name.
			output.append("                if not \"://\" in path:\n");
			output.append("                    inputFile = open(path, \"r\")\n");
			output.append("                    absPath = os.path.abspath(inputFile.name)\n");
			output.append("                    if majorVersion == 2:\n");
			output.append("                        import urlparse, urllib\n");
			output.append(
					"                        path = urlparse.urljoin('file:', urllib.pathname2url(absPath))\n");
			output.append("                    else:\n");
			output.append("                        from urllib.parse import urljoin\n");
			output.append("                        from urllib.request import pathname2url\n");
			output.append(
					"                        path = urljoin('file:', pathname2url(absPath))\n\n");
			// Both user-agent headers carry the same text, built from the display name and the API
			// version.
			output.append("                headers = { \"Content-Type\": \"application/json\" }\n\n");
			output.append("                headers['User-Agent'] = '");
			output.append(String.format("PDFreactor %s API v%s", displayName,
					getApiVersion()));
			output.append("'\n");
			output.append("                headers['");
			output.append("X-RO-User-Agent");
			output.append("'] = '");
			output.append(String.format("PDFreactor %s API v%s", displayName,
					getApiVersion()));
			output.append("'\n");
			// One configuration dict is shared by all inputs; only "document" changes per
			// iteration.
			output.append("                configuration[\"document\"] =  path\n");
			output.append("                data = json.dumps(configuration)\n\n");
			output.append("                try:\n");
			output.append("                    if sys.version_info[0] == 2:\n");
			output.append(
					"                        req = urllib2.Request(serverUrl + \"/convert.json\", data, headers)\n");
			output.append("                        response = urllib2.urlopen(req)\n");
			output.append("                    else:\n");
			output.append(
					"                        req = urllib.request.Request(serverUrl + \"/convert.json\", data.encode(), headers)\n");
			output.append("                        response = urllib.request.urlopen(req)\n");
			output.append("                    res = response.read()\n");
			output.append("                    res = json.loads(res.decode('utf8'))\n");
			// This relies on a logLevel option being generated from the method map, since
			// args.logLevel is read unconditionally.
			output.append(
					"                    if (args.logLevel != None and args.logLevel != \"NONE\"):\n");
			output.append(
					"                        if (res[\"log\"] != None and len(res[\"log\"]) > 0):\n");
			output.append(
					"                            print(\"Logging at log level \"+args.logLevel+\":\")\n");
			output.append(
					"                            records = res[\"log\"][\"records\"]\n");
			output.append(
					"                            for record in records:\n");
			output.append(
					"                                timestamp = record[\"timestamp\"]\n");
			// Timestamps arrive in milliseconds, so 1000 becomes one second after the epoch before
			// formatting as local H:M:S.
			output.append(
					"                                timestamp = datetime.datetime.fromtimestamp(float(timestamp)/1000).strftime(\"%H:%M:%S\")\n");
			output.append(
					"                                print(\"       \"+timestamp+\" \"+record[\"message\"])\n");
			output.append(
					"                        else:\n");
			output.append(
					"                            print(\"No log output at log level \" + args.logLevel)\n");
			output.append("                    if (\"error\" in res):\n");
			output.append(
					"                        print(\"Error while trying to create PDF (code RO103):\")\n");
			output.append(
					"                        print(\"[\" + res[\"error\"] + \"]\")\n");
			output.append("                    elif (\"document\" in res):\n");
			output.append(
					"                        document = binascii.a2b_base64(res[\"document\"])\n");
			output.append("                        outputName = \"\"\n");
			// Without -o, a local input "/tmp/a.html" gives "/tmp/a.html.pdf". A remote input
			// gives "out.pdf", or the first free name among "out1.pdf", "out2.pdf" and so on.
			output.append("                        if outputFile == None:\n");
			output.append("                            if (absPath != \"\"):\n");
			output.append("                                outputName = absPath + \".pdf\"\n");
			output.append("                            else:\n");
			output.append("                                outputName = \"out.pdf\"\n");
			output.append("                                import os.path\n");
			output.append("                                i = 1\n");
			output.append("                                while (os.path.isfile(outputName)):\n");
			output.append(
					"                                    outputName = \"out\" + str(i) + \".pdf\"\n");
			output.append("                                    i = i+1\n");
			output.append("                        else:\n");
			output.append("                            outputName = outputFile\n");
			// When several inputs share a single -o name, later documents get a numbered name:
			// "out.pdf" becomes "out1.pdf", then "out2.pdf". rsplit(".", 1) splits on the last dot
			// only, so "a.b.pdf" becomes "a.b1.pdf".
			output.append("                            if (docNumber > 0):\n");
			output.append("                                lastDot = outputFile.rfind(\".\")\n");
			output.append("                                if (lastDot != -1):\n");
			output.append(
					"                                    tmpSplit = outputFile.rsplit(\".\", 1)\n");
			output.append(
					"                                    outputName = tmpSplit[0] + str(docNumber) + \".\" + tmpSplit[1]\n");
			output.append("                                else:\n");
			output.append(
					"                                    outputName = outputFile + \".pdf\"\n");
			output.append("                        f = open(outputName, 'wb')\n");
			output.append("                        f.write(document)\n");
			output.append("                        f.close()\n");
			// The counter grows only after a successful write, so numbered names count written
			// documents.
			output.append("                        docNumber = docNumber+1\n");
			output.append("                except HTTPError as e:\n");
			// The status-code chain comes from the error table; codes it does not list fall to the
			// else below.
			appendHttpErrorHandlers();
			output.append("                    else:\n");
			output.append(
					"                        sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e))\n");
			output.append("                except URLError as e:\n");
			// The format arguments are Python fragments, producing ...at "+serverUrl+".
			// ...\nError: "+str(e); the closing parenthesis is appended separately.
			output.append("                    sys.exit(\"");
			output.append(
					String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running.\\nError: %s",
							"\"+serverUrl+\"", "\"+str(e)"));
			output.append(")\n");

			output.append("                except Exception as e:\n");
			output.append(
					"                    sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e))\n");

			// Closes the try opened in collectDefinitions. sys.exit and argparse's exits raise
			// SystemExit, which is not an Exception subclass, so they pass through.
			output.append("except Exception as e2:\n");
			output.append(
					"    sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e2))\n");

		} catch (Exception e) {
			// Generation errors are printed, not rethrown, so the output may stop partway through
			// the script.
			e.printStackTrace();
		}
	}

	private void appendHttpErrorHandlers() {
		ErrorTable errorTable;
		int counter = 0;

		errorTable = new ErrorTable();
		// The value is a Python fragment: inside a quoted literal it closes the quote,
		// concatenates serverUrl and reopens the quote.
		errorTable.setServiceUrl("\" + serverUrl + \"");

		for (ErrorTable.ErrorEntry er : errorTable.getErrorEntries()) {
			er.addKey("convertMethod");
			output.append("                    ");
			// The first entry opens with "if" and each later one with "elif", forming one chain
			// ahead of the else that writeBody appends.
			if (counter++ > 0) {
				output.append("el");
			}
			output.append("if (e.code == ");
			output.append(er.getCode());
			output.append("):\n");
			if (er.hasMessage()) {
				output.append("                        print(\"");
				output.append(er.getMessage());
				// When the entry includes the body, the response is parsed as JSON and its "error"
				// field is appended to the printed message.
				if (er.includesBody()) {
					output.append(" \" + json.loads(e.read())['error'])\n");
				} else {
					output.append("\")\n");
				}
			} else {
				if (er.includesBody()) {
					output.append(
							"                        print(errrorStr + \" \" + json.loads(e.read())['error'])\n");
				}
			}

		}
	}

	private boolean isKeepDocument(String name) {
		// The comparison ignores case, so "KeepDocument" is excluded as well.
		if (name.equalsIgnoreCase("keepDocument")) {
			return true;
		}
		return false;
	}

	/**
	 * Nothing needs setting up or finishing; the whole script comes from collectDefinitions and
	 * writeBody.
	 */
	@Override
	protected void initialize() {

	}

	@Override
	protected void finalizeOutput() {

	}

	/**
	 * Enums and complex types produce no code of their own; they appear only as argparse choices
	 * and multi-value options.
	 */
	@Override
	protected void writeEnum(ApiEnum apiEnum) {

	}

	@Override
	protected void writeComplexType(ComplexType complexType) {

	}

	@Override
	protected void writeMethod(String typeName, String[] methodNames, Object documentation, boolean isStatic, boolean isReturningThis, String... parameterInfos) {

	}

	@Override
	protected String getFileName() {
		// The script is written as pdfreactor.py under a cli folder, using the platform's path
		// separator.
		return "cli" + File.separator + "pdfreactor.py";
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
		return displayName;
	}

	public static void main(String[] args) {
		String outputPath = null;
		// An optional first argument gives the output path; otherwise null is passed on.
		if (args.length > 0) {
			outputPath = args[0];
		}
		PythonCli cli = ApiGenerator.create(PythonCli.class, outputPath, 0);
		cli.run();
	}
}
