package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.StringToolkit;
import com.dallator.pdfreactor.webservice.generator.ScriptGenerator;

import java.io.File;
import java.util.Set;

public class RubyBindingGenerator extends ScriptGenerator implements WebServiceOperations {

	private static final String languageName = "Ruby";

	@Override
	protected void buildScript() {
		// All parts go inside a single class PDFreactor; closeClass appends the matching end.
		beginScript();

		script.append("require 'cgi'\n");
		script.append("require 'net/http'\n");
		script.append("require 'uri'\n");
		script.append("require 'json'\n");
		script.append("# Returns a PDFreactor configuration object\n");
		script.append("# @private\n");
		script.append("class PDFreactor\n");
		script.append("    attr_reader :headers\n");
		script.append("    attr_reader :cookies\n");
		script.append("    @serviceUrl = nil\n");
		script.append("    def initialize(url=\"http://localhost:9423/service/rest\")\n");
		script.append("        @serviceUrl = url\n");
		script.append("        @headers = Hash.new\n");
		script.append("        @cookies = Hash.new\n");
		script.append("    end\n");

		// Methods are defined as the class body runs, so their order within the class does not
		// affect callers.
		convertAsync2();
		 
		convert2();

		convertAsBinary2();
		 
		
		getProgress2(); 
		
			 
		getDocument2();
		 
		getDocumentAsBinary2();
		 
		deleteDocument2();
		 
		getVersion2();
		 
		getStatus2();
		
		getDocumentUrl2();
		
		getProgressUrl2();

		appendVersionConstant();

		writeHelpers();

		writeTrailer();
	}

	/**
	 * Adds one "when" clause to the "case res" opened by appendRequest. The caller appends the
	 * body of that branch.
	 */
	private void appendSuccessBranch() {
		script.append("            when Net::HTTPOK, Net::HTTPAccepted, Net::HTTPNoContent\n");
	}

	/**
	 * Appends the 'else' branches for the web service return codes.
	 * @param unavailableMessage message for status 503, or null to omit that branch
	 * @param plainBody whether error responses are used as plain text instead of JSON
	 */
	private void appendErrorBranches(String unavailableMessage, boolean plainBody) {
		// Each clause matches the Net::HTTPResponse subclass for one status code. Binary calls
		// raise the raw body because it is not JSON.
		script.append("            when Net::HTTPUnprocessableEntity\n");
		if (plainBody) {
			script.append("                raise res.body\n");
		}
		else {
			script.append("                raise JSON.parse(res.body)[\"error\"]\n");
		}
		script.append("            when Net::HTTPBadRequest\n");
		script.append("                raise '");
		script.append("Invalid configuration.");
		if (plainBody) {
			script.append(" ' + res.body\n");
		} else {
			script.append(" ' + JSON.parse(res.body)[\"error\"]\n");
		}
		script.append("            when Net::HTTPNotFound\n");
		script.append("                raise '");
		script.append("Document with the given ID was not found.");
		script.append("'\n");
		script.append("            when Net::HTTPInternalServerError\n");
		if (plainBody) {
			script.append("                raise res.body\n");
		}
		else {
			script.append("                raise JSON.parse(res.body)[\"error\"]\n");
		}
		// Without a message, a 503 response is handled by the generic else clause.
		if (unavailableMessage != null) {
			script.append("            when Net::HTTPServiceUnavailable\n");
			script.append("                raise '");
			script.append(unavailableMessage);
			script.append("'\n");
		}
		script.append("            else\n");
		script.append("                raise '");
		script.append("PDFreactor Web Service error.");
		if (plainBody) {
			script.append("' + res.body\n");
		} else {
			script.append("' + JSON.parse(res.body)[\"error\"]\n");
		}
	}

	/**
	 * Appends the request handling.
	 * @param method The HTTP method for the request to be made - e.g. get, post
	 * @param path The path to be appended to the service URL
	 * @param includeDocumentId Should the request include the document ID?
	 * @param binary Whether the binary (.bin) rather than the JSON resource is requested
	 */
	private void appendRequest(String method, String path, boolean includeDocumentId, boolean binary) {
		// The URL is built by joining strings. For example, with the document ID, /document
		// becomes @serviceUrl + '/document/' + documentId + '.json'. The ID must be a String or
		// the + fails.
		script.append("        uri = URI(@serviceUrl + '");
		script.append(path);
		if (includeDocumentId) {
			script.append("/'");
			script.append(" + documentId + '");
		}
		if (binary)
			script.append(".bin");
		else
			script.append(".json");
		script.append("')\n");
		script.append("        req = Net::HTTP::");
		// The method name is capitalized to select the Net::HTTP request class. For example,
		// "delete" becomes Net::HTTP::Delete.
		script.append(StringToolkit.capitalize(method));
		script.append(".new(uri)\n");
		script.append("        @headers.each { |k, v|\n");
		script.append("            req[k] = v\n");
		script.append("        }\n");
		script.append("        cookieStr = \"\"\n");
		script.append("        @cookies.each { |k, v|\n");
		script.append("            cookieStr += k + \"=\" + v + \"; \"\n");
		script.append("        }\n");
		script.append("        unless cookieStr.to_s.empty?\n");
		// The range [0..-3] drops the trailing "; " that follows the last cookie.
		script.append("            req[\"Cookie\"] = cookieStr[0..-3]\n");
		script.append("        end\n");
		if (method.equalsIgnoreCase("post")) {
			// The config argument exists only in methods for POST requests, which declare it as a
			// parameter.
			script.append("        req.body = config.to_json\n");
			script.append("        req.content_type = 'application/json'\n");
		}
		script.append("        res = 0\n");
		script.append("        begin\n");
		// Any failure to connect is rescued and raised again with the service URL and the original
		// error message.
		script.append("            res = Net::HTTP.start(uri.hostname, uri.port) do |http|\n");
		script.append("                http.request(req)\n");
		script.append("            end\n");
		script.append("        rescue Exception => e\n");
		script.append("            raise '");
		// Each format argument closes the Ruby string literal, adds the expression and reopens the
		// literal.
		script.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)", "' + @serviceUrl + '", "' + e.message + '"));
		script.append("'\n");
		script.append("        end\n");
		// A response without the X-RO-Service header is rejected before any status is checked.
		script.append("        if res['");
		script.append("X-RO-Service");
		script.append("'] == nil\n");
		script.append("            raise '");
		script.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.", "' + @serviceUrl + '"));
		script.append("'\n");
		script.append("        end\n");
		// The case is left open here; the success and error helpers add its clauses, and the
		// caller closes it with "end".
		script.append("        case res\n");
	}

	@Override
	protected void closeClass() {
		script.append("end\n");
	}

	@Override
	protected void writeHeader() {}

	@Override
	protected void getFileFooter() {}

	@Override
	protected void appendEnum(ApiEnum type) {
		script.append("    class ");
		script.append(type.getName());
		script.append("\n");
		// The raw Set cast only changes the generic type; the member keys are used as Ruby
		// constant names.
		Set<String> memberNames = (Set<String>) (Set) type.getMembers().keySet();
		for (String memberName : memberNames) {
			script.append("        ");
			script.append(memberName);
			script.append(" = ");
			script.append("\"");
			
			if(type.hasStringValue())
				script.append((Object) type.getValue(memberName));
			else
				script.append(memberName);
			
			script.append("\"\n");
		}
		script.append("    end\n");
	}

	@Override
	protected void appendComplexType(ComplexType type) {			
	}

	@Override
	protected void appendMethod(String methodName, String[] paramNames, Object defaultValue, boolean instanceMethod, boolean setter, String... body) {}

	@Override
	protected String getFileName() {
		// The Ruby library is written to ruby/lib/PDFreactor.rb.
		return "ruby" + File.separator + "lib" + File.separator + "PDFreactor.rb";
	}

	@Override
	public String getCommentPrefix() {
		return "# ";
	}

	@Override
	public String getLanguageName() {
		return languageName;
	}

	@Override
	public void convert2() {
		script.append("    def convert(config)\n");
		appendRequest("post", "/convert", false, false);
		appendSuccessBranch();
		script.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		script.append("        end\n");
		script.append("    end\n");
	}

	@Override
	public void convertAsBinary2() {
		script.append("    def convertAsBinary(config)\n");
		appendRequest("post", "/convert", false, true);
		appendSuccessBranch();
		script.append("                return res.body\n");
		appendErrorBranches(null, true);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void convertAsync2() {
		script.append("    def convertAsync(config)\n");
		// documentId starts as nil, so nil is returned if there is no location.
		script.append("        documentId = nil\n");
		appendRequest("post", "/convert/async", false, false);
		appendSuccessBranch();
		// to_s turns a missing header into "", so the nil check below never fails. With an empty
		// location, rindex returns nil and adding 1 raises an error.
		script.append("                location = res['Location'].to_s\n");
		script.append("                if location != nil\n");
		script.append("                    documentId = location[(location.rindex(/\\//) + 1)..-1]\n");
		script.append("                end\n");
		script.append("                return documentId\n");
		appendErrorBranches(
				"Asynchronous conversions are unavailable.", false);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void getProgress2() {
		script.append("    def getProgress(documentId)\n");
		appendRequest("get", "/progress", true, false);
		appendSuccessBranch();
		script.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void getDocument2() {
		script.append("    def getDocument(documentId)\n");
		appendRequest("get", "/document", true, false);
		appendSuccessBranch();
		script.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void getDocumentAsBinary2() {
		script.append("    def getDocumentAsBinary(documentId)\n");
		appendRequest("get", "/document", true, true);
		appendSuccessBranch();
		script.append("                return res.body\n");
		appendErrorBranches(null, true);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void deleteDocument2() {
		script.append("    def deleteDocument(documentId)\n");
		appendRequest("delete", "/document", true, false);
		// A successful delete adds no body to its clause, so the method returns nil.
		appendSuccessBranch();
		appendErrorBranches(null, false);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void getVersion2() {
		script.append("    def getVersion()\n");
		appendRequest("get", "/version", false, false);
		appendSuccessBranch();
		script.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void getStatus2() {
		script.append("    def getStatus()\n");
		// The status check requests /version and treats any success status as available.
		appendRequest("get", "/version", false, false);
		appendSuccessBranch();
		appendErrorBranches(
				"PDFreactor Web Service is unavailable.", false);
		script.append("        end\n");
		script.append("    end\n");
	}
	
	@Override
	public void getProgressUrl2() {
		script.append("    def getProgressUrl(documentId)\n");
		// The URL helpers send no request, and a nil documentId raises a TypeError.
		script.append("        return @serviceUrl + \"/progress/\" + documentId\n");
		script.append("    end\n");
	}
	
	@Override
	public void getDocumentUrl2() {
		script.append("    def getDocumentUrl(documentId)\n");
		script.append("        return @serviceUrl + \"/document/\" + documentId\n");
		script.append("    end\n");
	}
	
	@Override
	public void appendVersionConstant() {
		script.append("    VERSION = ");
		script.append(getVersionString());
		script.append("\n");
	}

	@Override
	public void writeHelpers() {
	}
	

	@Override
	public void writeTrailer() {
	}
}
