/*
 * Generates a Python command-line script that converts documents by posting a JSON configuration
 * to a conversion web service, with argparse options derived from the API's method map.
 * writeHeader emits the imports, a top-level try block and the fixed wrapper options, then calls
 * writeArguments to add one option per CLI-compatible method and writeConfiguration to copy each
 * parsed option into a configuration dictionary. writeClosing emits the rest: the server version
 * check, the loop that posts each input and writes the returned PDF, and the except clause closing
 * the try opened in writeHeader, so header text must precede closing text. Both option writers
 * walk the same method map through the same isCliCompatible filter and use the method name as both
 * the argparse dest and the configuration key.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiMethod;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;
import com.dallator.util.StringToolkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * All script text comes from writeHeader and writeClosing; the enum, type, property and
 * configuration hooks further down emit nothing.
 */
public class PythonCliGenerator extends WebServiceCodeGenerator {
	
	/**
	 * Returned by getGeneratorName; writeClosing repeats the same literal when it builds the
	 * User-Agent string, so changing one does not change the other.
	 */
	private static final String toolName = "Python Command Line";

	@Override
	protected String getOutputFileName() {
		// The path is relative and uses the platform separator, giving cli/pdfreactor.py on
		// Unix-like systems.
		String file = "cli" + File.separator + "pdfreactor.py";
		return file;
	}

	@Override
	protected String getHeader() {
		// No header string is supplied because writeHeader is overridden to append the header text
		// itself.
		return null;
	}

	@Override
	protected void writeHeader() {
		// The version test picks the module HTTPError and URLError come from, so the generated
		// script runs under Python 2 or 3.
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
		// Prefix reused by the error messages that writeClosing emits, so the name must stay the
		// same in both places.
		output.append("errrorStr = \"An error has occured.\" \n\n");
		// Everything after this is indented four spaces because it sits inside this try; the
		// matching except is appended at the very end of writeClosing.
		output.append("try:\n");
		output.append("    parser = ArgumentParser()\n");
		output.append("    parser.formatter_class=RawTextHelpFormatter\n");
		output.append("    configuration = {}\n\n");
		output.append("    '''Wrapper arguments'''\n");
		// nargs="+" makes args.url a list, which the closing code iterates over to convert several
		// inputs in one run.
		output.append("    parser.add_argument(\"-i\", \"--document\", dest=\"url\", nargs=\"+\", help=\"The file to render as a PDF document (as an URL, path incl. wildcards or file URI). \")\n");
		output.append("    parser.add_argument(\"-o\", \"--outputFile\", dest=\"outputFile\", help=\"The output file to write the document to.\\nOptional argument.\\nIf no argument is passed, the output file name is based on the input file name.\")\n");
		output.append("    parser.add_argument(\"-v\", \"--verbose\", dest=\"verbose\", action=\"count\")\n");
		output.append("    parser.add_argument(\"-s\", \"--serverUrl\", dest=\"serverUrl\", help=\"The URL of the PDFreactor Web Service.\")\n\n");
		output.append("    parser.add_argument(\"--version\", dest=\"version\", action=\"count\", help=\"Prints the version of the PDFreactor Web Service and the CLI version.\")\n");
		output.append("    ''' Auto-generated arguments'''\n");
		
		// Argument definitions must come before parse_args and the configuration reads after it,
		// since the script needs the parser filled before parsing. A generator exception is only
		// printed, leaving a partial script in the output.
		try {
			writeArguments();
			output.append("\n    '''Parse arguments'''");
			output.append("\n    args = parser.parse_args()\n\n");
			output.append("    '''Read argument values'''\n");
			writeConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shortens documentation to first sentence and replaces line breaks with \n.
	 * The formatting tags are removed with a regular expression.
	 * 
	 * @return The formatted description String.
	 */
	private String formatDescription(String description){
		// Cuts the text after its first period (with no period, indexOf gives -1 and the result is
		// empty), turns each line break and the whitespace after it into a backslash followed by
		// that line break, escapes double quotes as \", then drops tags. The tag pattern removes
		// "<b>", "</b>" or "<code>", but keeps "<br>" because a tag whose second inner character
		// is 'r' cannot match.
		String text = description.substring(0, description.indexOf(".")+1).replaceAll("\\\n\\s*", "\\\\\\n").replaceAll("\\\"", "\\\\\"").replaceAll("<.([^r>][^>]*)?>","");
		return text;
	}
	
	/**
	 * Resolves a documentation link to an enum member or setter reference.
	 * @return The resolved name, or the given name if nothing matches.
	 */
	private String resolveName(String name){
		// Stays null unless a match is found, so the input name is returned unchanged when nothing
		// resolves.
		String ret = null;
		if (name.startsWith("#")) {
			name = name.substring(1);
		}
		// Every enum member is compared case-insensitively by original name; a later match
		// overwrites an earlier one, so the last match in map order wins.
		for(ApiEnum e : (Collection<ApiEnum>) (Collection) apiHolder.getEnumMap().values()){
			for(ApiEnum.ApiEnumMember m : (Collection<ApiEnum.ApiEnumMember>) (Collection) e.getMembers().values()){
				if(m.getOriginalName().equalsIgnoreCase(name)){
					ret = e.getName()+"#"+m.getName();
				}
			}
		}
		// A method reference overrides any enum match: for "#foo()" a non-JavaOnly method whose
		// original name is "foo" and whose name is "bar" yields "#setBar(" plus its type plus ")".
		if (name.contains("(")) {
			for(ApiMethod m : (Collection<ApiMethod>) (Collection) apiHolder.getMethodMap().values()){
				if(!m.isJavaOnly() && m.getOriginalName().equalsIgnoreCase(name.substring(0, name.indexOf('(')))){
					ret = "#set"+StringToolkit.capitalize(m.getName())+"("+m.getType()+")";
				}
			}
		}
		if(ret == null){
			return name;
		}
		else{
			return ret;	
		}
	}

	/**
	 * Writes the argparse argument definitions including their documentation.
	 * Nothing is written if no API document is available.
	 */
	private void writeArguments() throws Exception{
		
		// Maps a property name to its formatted help text; methods without an entry get no help
		// option.
		HashMap<String, String> jsonMapDoc = new HashMap<String, String>();

		// Without an API document nothing is written, not even the argument definitions.
		if (apiDocument == null) {
			return;
		}
			
		// Only the first entry of "types" is read. Each property with "name" and "inline"
		// contributes the concatenated text of its "Text" fragments; other fragment kinds are
		// dropped.
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> types = ((ArrayList<HashMap<String, Object>>) apiDocument
				.get("types"));
		HashMap<String, Object> typesmap = types.get(0);
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> props = ((ArrayList<HashMap<String, Object>>) typesmap
				.get("properties"));
		for (int i = 0; i < props.size(); i++) {
			HashMap<String, Object> map = props.get(i);
			if (map.containsKey("name") && map.containsKey("inline")) {
				String key = (String) map.get("name");
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> inline = (ArrayList<HashMap<String, Object>>) map.get("inline");
				StringBuilder b = new StringBuilder();
				for (int j = 0; j < inline.size(); j++) {
					HashMap<String, Object> m2 = inline.get(j);
					if (m2.get("kind").toString().equals("Text")) {
						b.append(m2.get("text").toString());
					}
				}
				String value = formatDescription(b.toString());
				// Trailing two-character backslash-n escapes are stripped so that exactly one pair
				// is appended, which RawTextHelpFormatter shows as a blank line after each
				// option's help.
				while (value.endsWith("\\n")) {
					value = value.substring(0, value.length()-2);
				}
				value += "\\n\\n";
				jsonMapDoc.put(key, value);
			}
		}
		
		// Generate arguments
		for(String methodName : apiHolder.getMethodMap().keySet()){
			ApiMethod method = apiHolder.getMethodMap().get(methodName);
			
			if(isCliCompatible(method)){
				String name = method.getName();
				
				// Start argument definition
				output.append("    parser.add_argument(");
				
				String shorthand = method.getCliShorthand();
				if(!StringToolkit.isEmpty(shorthand)){
					output.append("\"-"+shorthand+"\", ");
				}
				// dest is the method name so that writeConfiguration's args.<name> reads find the
				// value.
				output.append("\"--"+name+"\", dest=\""+name+"\"");
				
				// Add documentation
				if (jsonMapDoc.containsKey(name)) {
					output.append(", help=\"" + jsonMapDoc.get(name) +"\"");
				}
				
				// Set boolean arguments
				if (method.getParameterCount() == 1 && method.getParameters()[0].getType().equals(Boolean.class)) {
					output.append(", action=\"store_true\"");
				}
				
				// Integer arguments, optionally repeatable
				else if (method.getParameterCount() == 1 && method.getParameters()[0].getType().equals(Integer.class)) {
					// Example: "logLevel" becomes metavar "LOG_LEVEL". A repeatable option uses
					// append with nargs="+", so its value is a list of lists, one per occurrence.
					output.append(", metavar=\"" + toConstantName(name) + "\"");
					if (method.isRepeatable()) {
						output.append(", action=\"append\", nargs=\"+\"");
					}
				} 
				
				// String arguments (including string valued enums), optionally repeatable
				else if (method.getParameterCount() == 1 && (method.getParameters()[0].getType().equals(String.class) || (method.getParameters()[0].isEnum() && method.getParameters()[0].getEnum().hasStringValue() != false))) {
					output.append(", metavar=\"" + toConstantName(name) + "\"");
					if (method.isRepeatable()) {
						output.append(", action=\"append\", nargs=\"+\"");
					}
				} 
				
				// String arrays take multiple values
				else if (method.getParameterCount() == 1 && method.getParameters()[0].getType().equals(String[].class)) {
					// Without append, a repeated occurrence replaces the earlier list rather than
					// adding to it.
					output.append(", nargs=\"+\", metavar=\"" + toConstantName(name) + "\"");
				}
				
				// Enums only accept a certain selection of values
				else if (method.getParameterCount() == 1 && method.getParameters()[0].isEnum()) {
					ApiParameter param = method.getParameters()[0];
					
					// Collect enum members
					Map<String, ApiEnum.ApiEnumMember> choices = param.getEnum().getMembers();
					// Builds a Python list literal such as ["A", "B"]; a comma is added only once
					// the string is longer than the opening bracket.
					String choiceArray = "[";
					Iterator<String> it = choices.keySet().iterator();
					while (it.hasNext()) {
						if (choiceArray.length() > 1) choiceArray += ", ";
						choiceArray += "\"" + it.next() + "\"";
					}
					choiceArray += "]";
					
					// Enum array parameters accept one or more values.
					if(param.getType().equals(ApiEnum[].class)){
						output.append(", nargs=\"+\"");
					}
					output.append(", metavar=\"" + toConstantName(name) + "\"");
					output.append(", choices=" + choiceArray);
					output.append(", type=str.upper");
				}
				
				// Multiple parameters are passed as a fixed number of values
				else if (method.getParameterCount() > 1){
					// Parameters with a null type are dropped, so nargs and the metavar tuple
					// count only typed parameters, matching the pops writeConfiguration emits.
					ApiParameter[] params = getNonNullParameters(method);
					String paramNames = "";
					
					method.isRepeatable();
					
					// Add parameter names
					String separator = ", ";
					for (ApiParameter param : params) {
						if (paramNames.length() > 0) paramNames += separator;
						// A parameter without a name falls back to the method name; parameters
						// width and height give nargs=2 with metavar ("WIDTH", "HEIGHT").
						paramNames += "\"" + (!StringToolkit.isEmpty(param.getName()) ? toConstantName(param.getName()) : toConstantName(method.getName())) + "\"";
					}
					
					if(method.isRepeatable()) output.append(", action=\"append\"");
					output.append(", nargs=" + params.length + ", metavar=(");
					output.append(paramNames);
					output.append(")");
					
				}
				
				// Closing
				if (method.getParameterCount() == 0){
					// A method without parameters becomes a counting flag whose value is the
					// number of occurrences, or None when absent.
					output.append(", action=\"count\"");
				}
				output.append(")\n");
			}
		}
	}


	/**
	 * Writes configuration file content.
	 */
	private void writeConfiguration() throws Exception {

		// Every emitted block is guarded by a None test, so options the user did not give never
		// enter the configuration.
		for(String methodName : apiHolder.getMethodMap().keySet()){
			
			ApiMethod method = apiHolder.getMethodMap().get(methodName);
			
			if(isCliCompatible(method)){
				String name = method.getName();
				
				// Start
				output.append("    if args."+name+" != None:");
				if(method.getParameterCount() == 0 || (method.getParameterCount() == 1 && method.getParameters()[0].getType().equals(String[].class)) || (method.getParameterCount() == 1 && method.getParameters()[0].isEnum())){
					// Counting flags, string arrays and enum values (string-valued ones included)
					// are passed on exactly as argparse produced them.
					output.append("\n        configuration[\""+name+"\"] = args."+name+"\n");
				} else if (method.getParameterCount() == 1 && method.getParameters()[0].getType().equals(Boolean.class)){
					
					// Python boolean literals are capitalized
					String defaultValue = method.getParameters()[0].getDefaultValue() != null ? (((Boolean)method.getParameters()[0].getDefaultValue()).booleanValue() ? "True" : "False") : "False";	
					// store_true yields False rather than None when the flag is absent, so the
					// None guard passes; comparing with the default sends only changed values.
					// With a null default, "False" is used and only a given flag is sent.
					output.append("\n        defaultVal = "+defaultValue+"\n");
					output.append("        if defaultVal != args."+name+":\n");
					output.append("            configuration[\""+name+"\"] = args."+name+"\n");
				
				} else if (method.getParameterCount() > 1) {
					
					// Parameter list that can be repeated. Loop and output correctly.
					ApiParameter[] params = getNonNullParameters(method);
					
					if (method.isRepeatable()) {
						// With append and nargs=N each occurrence adds an N-element list; "--m a b
						// --m c d" with parameters p and q yields [{"p": "a", "q": "b"}, {"p":
						// "c", "q": "d"}].
						output.append("\n        "+name+" = args."+name+"\n");
						output.append("        configuration[\""+name+"\"] = []\n");
						output.append("        for y in range(0, len("+name+")):\n");
						output.append("            "+name+"_group = "+name+".pop(0)\n");
						// For the N-element groups argparse produces, this integer division gives
						// 1, so each group is read as one value set.
						output.append("            i = len("+name+"_group) // "+params.length+"\n");
						output.append("            for x in range(0, i):\n");
						output.append("                values = {}\n");
						for (ApiParameter p : params) {
							output.append("                values[\""+p.getName()+"\"] = "+name+"_group.pop(0)\n");
						}
						output.append("            configuration[\""+name+"\"].append(values)\n");
					} 
					
					// Parameter list. Can be set as is.
					else {
						// The single N-element list is popped in parameter order, so "--m 10 20"
						// for width and height gives {"width": "10", "height": "20"}; the values
						// stay strings because no type was set.
						output.append("\n        "+name+" = args."+name+"\n");
						output.append("        values  = {}\n");
						for (ApiParameter p : params) {
							output.append("        values[\""+p.getName()+"\"] = "+name+".pop(0)\n");
						}
					    output.append("        configuration[\""+name+"\"] = values\n");
					}
				} else {
					// Single Integer or String parameters are copied as is; repeatable ones stay
					// lists of lists.
					output.append("\n        configuration[\""+name+"\"] = args."+name+"\n");
				}
			}
		}
	}
	
	private ApiParameter[] getNonNullParameters(ApiMethod method) throws Exception{
		
		// Removing elements builds a new array while the for-each keeps walking the original one,
		// so reassigning params does not disturb the loop and the order is kept.
		ApiParameter[] params = method.getParameters();
		
		for(ApiParameter p : params){
			if(p.getType() == null){
				params = ArrayUtils.removeElement(params, p);
			}
		}
		
		return params;
	}
	
	/**
	 * A certain set of parameter types cannot be processed as CLI arguments.
	 */
	private boolean isCliCompatible(ApiMethod method){
		
		// Python CLI cannot set JavaOnly parameters
		if (method.isJavaOnly()) {
			// JavaOnly methods get no option and no configuration entry.
			return false;
		}
		
		if (method.hasParameters()) {
			
			// Too complex cases are excluded here.
			try {
				for (ApiParameter p : method.getParameters()) {
					
					Class<?> type;
					if(p.isEnum()) {
						// Enums are judged by their value type, so an enum with String values
						// passes.
						type = p.getEnum().getType();
					} else {
						type = p.getType();
					}
					
					// Parameters without a type are skipped here and later dropped by
					// getNonNullParameters; any type other than Boolean, String, Integer or
					// String[] rejects the whole method.
					if(type != null){
						
						// Only simple parameter types can be parameters
						if (type.equals(Boolean.class) || type.equals(String.class) || type.equals(Integer.class) || type.equals(String[].class)) {
							continue;
						} else {
							return false;
						}
					}
				}
				
			} catch (Exception e) {
				// An exception while inspecting parameters is printed and the method is still
				// treated as compatible.
				e.printStackTrace();
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Converts camel-case names into constant style names. For use with argparse.
	 */
	private String toConstantName(String name){
		// Any name containing "mergeurl" in any case bypasses the general regex, so "addMergeURL"
		// becomes "ADDMERGE_URL" with no underscore between the other words.
		if(name.toLowerCase().contains("mergeurl")){
			return name.toLowerCase().replace("mergeurl", "merge_url").toUpperCase();
		}
		// Underscores go between an uppercase run and a capitalised word ("HTMLFile" to
		// "HTML_File"), before an uppercase letter that follows a non-uppercase one ("logLevel" to
		// "log_Level"), and between a letter and a non-letter ("page2" to "page_2").
		final String regex = String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])", "(?<=[^A-Z])(?=[A-Z])", "(?<=[A-Za-z])(?=[^A-Za-z])");
		String result = name.replaceAll(regex, "_").toUpperCase();
			
		return result;
	}


	@Override
	protected void writeClosing() {
		try {
			collectApiMethods();
			
			// Header
			output.append("\n    '''Read wrapper argument values'''\n");
			output.append("    url = args.url\n");
			output.append("    outputFile = args.outputFile\n");
			output.append("    verbose = args.verbose\n");
			output.append("    serverUrl = args.serverUrl\n");
			output.append("    version = args.version\n\n");
			// Without -s the script uses a fixed local service address.
			output.append("    if serverUrl == None:\n");
			output.append("        serverUrl = \"");
			output.append("http://localhost:9423/service/rest");
			output.append("\"\n\n");
			
			
			// A trailing slash is removed so that appending "/version.txt" or "/convert.json" does
			// not produce a double slash.
			output.append("    if serverUrl.endswith(\"/\"):\n");
			output.append("        serverUrl = serverUrl[0:-1]\n");
			output.append("    if sys.version_info[0] == 2:\n");
			output.append("        import urllib2\n");
			output.append("    else:\n");
			output.append("        import urllib.request\n");
			// The client version is baked into the script as a literal at generation time.
			output.append("    clientVersion = \"" + getVersion2() + "\"\n");
			output.append("    serverVersion = \"\"\n");
			// Only HTTPError is handled here; an unreachable server raises URLError, which reaches
			// the outer except at the end of the script and exits.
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
			
			// --version prints both versions and converts nothing; without -i only a banner is
			// printed and the loop below is skipped.
			output.append("    if version != None:\n");
			output.append("        print(\"Client Version: \"+clientVersion)\n");
			output.append("        print(\"Server Version: \"+serverVersion)\n");
			output.append("    else:\n");
			output.append("        if url == None:\n");
			output.append("            print(\"PDFreactor(R) \"+serverVersion+\" by Example Software Ltd (Python CLI version: \"+clientVersion+\")\\n\\nUse the \\\"--help\\\" argument for more information.\")\n");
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
			// Only on Windows the first given path is expanded with glob; when it matches, the
			// whole list is replaced by the matches, so any further paths are dropped.
			output.append("            if (sys.platform.startswith(\"win\")):\n");
			output.append("                import glob\n");
			output.append("                globUrl = glob.glob(url[0])\n");
			output.append("                if len(globUrl) > 0:\n");
			output.append("                    tmpUrl = []\n");
			output.append("                    for globbedUrl in globUrl:\n");
			output.append("                        tmpUrl.append(globbedUrl)\n");
			output.append("                    url = tmpUrl\n\n");
			// Counts written documents; from the second one on it is inserted into the -o file
			// name.
			output.append("            docNumber = 0\n\n");
			output.append("            for path in url:\n");
			output.append("                absPath = \"\"\n");
			output.append("                import os\n");
			// A path without "://" is opened to get its absolute path, so a missing local file
			// raises outside the inner try and ends the script through the outer except.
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
			output.append("                headers['User-Agent'] = '");
			output.append(String.format("PDFreactor %s API v%s", "Python Command Line", getVersion2()));
			output.append("'\n");
			output.append("                headers['");
			output.append("X-RO-User-Agent");
			output.append("'] = '");
			output.append(String.format("PDFreactor %s API v%s", "Python Command Line", getVersion2()));
			output.append("'\n");
			// The same configuration dictionary serves every input; only "document" changes
			// between iterations.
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
			// args.logLevel exists only if the API has a CLI compatible logLevel method, so it is
			// read only where the parser has it.
			output.append("                    if (getattr(args, \"logLevel\", None) != None and args.logLevel != \"NONE\"):\n");
			// Record timestamps are milliseconds, hence the division by 1000 before fromtimestamp,
			// shown as hours, minutes and seconds.
			output.append("                        if (res[\"log\"] != None and len(res[\"log\"]) > 0):\n");
			output.append("                            print(\"Logging at log level \"+args.logLevel+\":\")\n");
			output.append("                            records = res[\"log\"][\"records\"]\n");
			output.append("                            for record in records:\n");
			output.append("                                timestamp = record[\"timestamp\"]\n");
			output.append("                                timestamp = datetime.datetime.fromtimestamp(float(timestamp)/1000).strftime(\"%H:%M:%S\")\n");
			output.append("                                print(\"       \"+timestamp+\" \"+record[\"message\"])\n");
			output.append("                        else:\n");
			output.append("                            print(\"No log output at log level \" + args.logLevel)\n");
			// A response containing "error" is reported and writes no file, even if it also holds
			// a document.
			output.append("                    if (\"error\" in res):\n");
			output.append("                        print(\"Error while trying to create PDF (code RO103):\")\n");
			output.append("                        print(\"[\" + res[\"error\"] + \"]\")\n");
			output.append("                    elif (\"document\" in res):\n");
			// The document arrives base64-encoded in the JSON response.
			output.append("                        document = binascii.a2b_base64(res[\"document\"])\n");
			output.append("                        outputName = \"\"\n");
			// Without -o, a local input "a.html" is written as "a.html.pdf" next to it, and a URL
			// input as out.pdf or the first free name among out1.pdf, out2.pdf and so on.
			output.append("                        if outputFile == None:\n");
			output.append("                            if (absPath != \"\"):\n");
			output.append("                                outputName = absPath + \".pdf\"\n");
			output.append("                            else:\n");
			output.append("                                outputName = \"out.pdf\"\n");
			output.append("                                import os.path\n");
			output.append("                                i = 1\n");
			output.append("                                while (os.path.isfile(outputName)):\n");
			output.append("                                    outputName = \"out\" + str(i) + \".pdf\"\n");
			output.append("                                    i = i+1\n");
			output.append("                        else:\n");
			output.append("                            outputName = outputFile\n");
			// With -o the first document uses the name as given; later ones insert the counter
			// before the last dot, so "r.pdf" gives "r1.pdf" then "r2.pdf", and a name without a
			// dot gets ".pdf" appended.
			output.append("                            if (docNumber > 0):\n");
			output.append("                                lastDot = outputFile.rfind(\".\")\n");
			output.append("                                if (lastDot != -1):\n");
			output.append("                                    tmpSplit = outputFile.rsplit(\".\", 1)\n");
			output.append("                                    outputName = tmpSplit[0] + str(docNumber) + \".\" + tmpSplit[1]\n");
			output.append("                                else:\n");
			output.append("                                    outputName = outputFile + \".pdf\"\n");
			output.append("                        f = open(outputName, 'wb')\n");
			output.append("                        f.write(document)\n");
			output.append("                        f.close()\n");
			output.append("                        docNumber = docNumber+1\n");
			output.append("                except HTTPError as e:\n");
			// Codes 422, 500 and 400 only print a message and the loop continues with the next
			// input; any other HTTP code ends the script.
			output.append("                    if (e.code == 422):\n");
			output.append("                        print(errrorStr + \" \" + json.loads(e.read())['error'])\n");
			output.append("                    elif (e.code == 400):\n");
			output.append("                        print(\"Invalid configuration.\")\n");
			output.append("                    elif (e.code == 500):\n");
			output.append("                        print(errrorStr + \" \" + json.loads(e.read())['error'])\n");
			output.append("                    else:\n");
			output.append("                        sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e))\n");
			output.append("                except URLError as e:\n");
			output.append("                    sys.exit(\"");
			// The two placeholders receive Python concatenation fragments, so together with the
			// quote from the line above and the parenthesis below the script gets sys.exit("... at
			// "+serverUrl+". ...\nError: "+str(e)).
			output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running.\\nError: %s", "\"+serverUrl+\"", "\"+str(e)"));
			output.append(")\n");
			output.append("                except Exception as e:\n");
			output.append("                    sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e))\n");
			// Closes the try opened in writeHeader, so any uncaught error in the script exits with
			// errrorStr plus the message.
			output.append("except Exception as e2:\n");
			output.append("    sys.exit(errrorStr + \" Please make sure the PDFreactor Web Service is installed and running.\\nError: \"+str(e2))\n");
			
			
		} catch (Exception e) {
			// A generator error is only printed, leaving the script without its closing except
			// clause.
			e.printStackTrace();
		}
	}


	/**
	 * This hook and the four after it are no-ops, since the configuration is written as Python
	 * code by writeConfiguration instead.
	 */
	@Override
	protected void beginConfiguration() {
		// Not implemented
	}


	@Override
	protected void endConfiguration() {
		// Not implemented
	}


	@Override
	protected void writeEnum(ApiEnum enumeration) {
		// Not implemented
	}


	@Override
	protected void writeType(ComplexType type) {
		// Not implemented
	}


	@Override
	protected void writeProperty(String key, String[] part, Object value, boolean last, boolean list, String... enumValues) {
		// Not implemented
	}
	
	@Override
	protected String getLinePrefix() {
		// Returns null; the script's indentation is written directly into each appended string.
		return null;
	}

	@Override
	protected String getFooter() {
		// Returns null; the script's last lines, including the closing except, come from
		// writeClosing.
		return null;
	}

	@Override
	protected String getGeneratorName() {
		return toolName;
	}

	public static void main(String[] args) {
		// The first command-line argument, if present, is handed to create as the file name;
		// otherwise null is passed.
		String filename = null;
		if(args.length > 0){
			filename = args[0];
		}
		create(PythonCliGenerator.class, filename, 0).run();
	}
}
