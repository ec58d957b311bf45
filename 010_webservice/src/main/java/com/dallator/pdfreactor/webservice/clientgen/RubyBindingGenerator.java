/*
 * Generates the source of a Ruby client class as text appended to the inherited output buffer.
 * writeHeader writes the requires, opens the class with its initializer, then appends one method
 * per service operation, the VERSION constant, helpers and trailer, and writeClosing later closes
 * the class. Each HTTP operation writes its def line, then appendRequest (which ends by opening
 * "case res"), then appendSuccessBranch plus the caller's own return line, then
 * appendErrorBranches. Finally the caller writes "end" twice, once for the case and once for the
 * method. Enums become nested classes of string constants, while complex types, properties and the
 * configuration hooks produce nothing.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.StringToolkit;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;
import java.util.Set;

public class RubyBindingGenerator extends WebServiceCodeGenerator implements WebServiceOperations {

	private static final String languageName = "Ruby";

	@Override
	protected void writeHeader() {
		writeLicenseHeader();

		output.append("require 'cgi'\n");
		output.append("require 'net/http'\n");
		output.append("require 'uri'\n");
		output.append("require 'json'\n");
		output.append("# Returns a PDFreactor configuration object\n");
		output.append("# @private\n");
		output.append("class PDFreactor\n");
		output.append("    attr_reader :headers\n");
		output.append("    attr_reader :cookies\n");
		// This sets a class-level instance variable. The per-object @serviceUrl that requests read
		// is assigned in initialize.
		output.append("    @serviceUrl = nil\n");
		// The URL defaults to a local service address. headers and cookies are exposed read-only
		// as Hash objects, so callers add entries to them in place before making requests.
		output.append("    def initialize(url=\"http://localhost:9423/service/rest\")\n");
		output.append("        @serviceUrl = url\n");
		output.append("        @headers = Hash.new\n");
		output.append("        @cookies = Hash.new\n");
		output.append("    end\n");

		convertAsync();
		 
		convert();

		convertAsBinary();
		 
		
		getProgress(); 
		
			 
		getDocument();
		 
		getDocumentAsBinary();
		 
		deleteDocument();
		 
		getVersion();
		 
		getStatus();
		
		getDocumentUrl();
		
		getProgressUrl();

		// The constant is written inside the class, after all operation methods.
		appendVersionConstant();

		writeHelpers();

		writeTrailer();
	}

	/**
	 * Writes a when clause that matches the Net::HTTP response classes for 200, 202 and 204. case
	 * uses ===, so the match is on the response's class. The caller must append the branch body
	 * right after this.
	 */
	private void appendSuccessBranch() {
		output.append("            when Net::HTTPOK, Net::HTTPAccepted, Net::HTTPNoContent\n");
	}

	/**
	 * Appends the 'else' branches for the web service return codes.
	 * @param unavailableMessage message for status 503, or null to omit that branch
	 * @param plainBody whether error responses are used as plain text instead of JSON
	 */
	private void appendErrorBranches(String unavailableMessage, boolean plainBody) {
		// These when clauses follow the success branch inside the open case. For 422 and 500 the
		// server message is raised: the raw body when plainBody is set (the binary methods),
		// otherwise the "error" field of the parsed JSON body.
		output.append("            when Net::HTTPUnprocessableEntity\n");
		if (plainBody) {
			output.append("                raise res.body\n");
		}
		else {
			output.append("                raise JSON.parse(res.body)[\"error\"]\n");
		}
		// Prefixes a fixed text, giving for example raise 'Invalid configuration. ' +
		// JSON.parse(res.body)["error"].
		output.append("            when Net::HTTPBadRequest\n");
		output.append("                raise '");
		output.append("Invalid configuration.");
		if (plainBody) {
			output.append(" ' + res.body\n");
		} else {
			output.append(" ' + JSON.parse(res.body)[\"error\"]\n");
		}
		output.append("            when Net::HTTPNotFound\n");
		output.append("                raise '");
		output.append("Document with the given ID was not found.");
		output.append("'\n");
		output.append("            when Net::HTTPInternalServerError\n");
		if (plainBody) {
			output.append("                raise res.body\n");
		}
		else {
			output.append("                raise JSON.parse(res.body)[\"error\"]\n");
		}
		// Only convertAsync and getStatus pass a message, so only they get a 503 clause; other
		// statuses reach the final else.
		if (unavailableMessage != null) {
			output.append("            when Net::HTTPServiceUnavailable\n");
			output.append("                raise '");
			output.append(unavailableMessage);
			output.append("'\n");
		}
		// The catch-all adds the server message directly after the period. The case is left open
		// for the caller to close with "end".
		output.append("            else\n");
		output.append("                raise '");
		output.append("PDFreactor Web Service error.");
		if (plainBody) {
			output.append("' + res.body\n");
		} else {
			output.append("' + JSON.parse(res.body)[\"error\"]\n");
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
		// Builds the request URI from @serviceUrl. For example, getDocument yields URI(@serviceUrl
		// + '/document/' + documentId + '.json'), so documentId must be a String because it is
		// joined with +.
		output.append("        uri = URI(@serviceUrl + '");
		output.append(path);
		if (includeDocumentId) {
			output.append("/'");
			output.append(" + documentId + '");
		}
		if (binary)
			output.append(".bin");
		else
			output.append(".json");
		output.append("')\n");
		// Picks the Net::HTTP request class by the capitalized method name, for example
		// Net::HTTP::Post for "post".
		output.append("        req = Net::HTTP::");
		output.append(StringToolkit.capitalize(method));
		output.append(".new(uri)\n");
		output.append("        @headers.each { |k, v|\n");
		output.append("            req[k] = v\n");
		output.append("        }\n");
		// Joins the cookies as "k=v; " pairs, and [0..-3] removes the last two characters. For
		// example "a=1; b=2; " becomes "a=1; b=2".
		output.append("        cookieStr = \"\"\n");
		output.append("        @cookies.each { |k, v|\n");
		output.append("            cookieStr += k + \"=\" + v + \"; \"\n");
		output.append("        }\n");
		output.append("        unless cookieStr.to_s.empty?\n");
		output.append("            req[\"Cookie\"] = cookieStr[0..-3]\n");
		output.append("        end\n");
		// The generated code reads a variable named config, so every POST operation's method must
		// declare a parameter with that exact name.
		if (method.equalsIgnoreCase("post")) {
			output.append("        req.body = config.to_json\n");
			output.append("        req.content_type = 'application/json'\n");
		}
		output.append("        res = 0\n");
		output.append("        begin\n");
		output.append("            res = Net::HTTP.start(uri.hostname, uri.port, :use_ssl => uri.scheme == 'https') do |http|\n");
		output.append("                http.request(req)\n");
		output.append("            end\n");
		// Any exception while connecting is re-raised as one message that carries the service URL
		// and the original error text.
		output.append("        rescue Exception => e\n");
		output.append("            raise '");
		// Each format argument closes the single-quoted Ruby string, joins the value with +, and
		// reopens the string, so the URL and error text are filled in at run time.
		output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)", "' + @serviceUrl + '", "' + e.message + '"));
		output.append("'\n");
		output.append("        end\n");
		// A response missing the X-RO-Service header raises before any status branch is tried.
		output.append("        if res['");
		output.append("X-RO-Service");
		output.append("'] == nil\n");
		output.append("            raise '");
		output.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.", "' + @serviceUrl + '"));
		output.append("'\n");
		output.append("        end\n");
		output.append("        case res\n");
	}

	/**
	 * Emits the "end" that closes the class opened in writeHeader.
	 */
	@Override
	protected void writeClosing() {
		output.append("end\n");
	}

	@Override
	protected void beginConfiguration() {}

	@Override
	protected void endConfiguration() {}

	@Override
	protected void writeEnum(ApiEnum type) {
		output.append("    class ");
		output.append(type.getName());
		output.append("\n");
		Set<String> memberNames = (Set<String>) (Set) type.getMembers().keySet();
		for (String memberName : memberNames) {
			output.append("        ");
			output.append(memberName);
			output.append(" = ");
			output.append("\"");
			
			if(type.hasStringValue())
				output.append(type.getValue(memberName));
			else
				output.append(memberName);
			
			output.append("\"\n");
		}
		output.append("    end\n");
	}

	@Override
	protected void writeType(ComplexType type) {			
	}

	@Override
	protected void writeProperty(String methodName, String[] paramNames, Object defaultValue, boolean instanceMethod, boolean setter, String... body) {}

	@Override
	protected String getOutputFileName() {
		// Relative output path built with the platform separator, for example
		// ruby/lib/PDFreactor.rb.
		return "ruby" + File.separator + "lib" + File.separator + "PDFreactor.rb";
	}

	@Override
	public String getLinePrefix() {
		return "# ";
	}

	@Override
	public String getGeneratorName() {
		return languageName;
	}

	@Override
	public void convert() {
		output.append("    def convert(config)\n");
		appendRequest("post", "/convert", false, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void convertAsBinary() {
		output.append("    def convertAsBinary(config)\n");
		appendRequest("post", "/convert", false, true);
		appendSuccessBranch();
		output.append("                return res.body\n");
		appendErrorBranches(null, true);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void convertAsync() {
		output.append("    def convertAsync(config)\n");
		output.append("        documentId = nil\n");
		appendRequest("post", "/convert/async", false, false);
		appendSuccessBranch();
		output.append("                location = res['Location'].to_s\n");
		output.append("                if location != nil\n");
		output.append("                    documentId = location[(location.rindex(/\\//) + 1)..-1]\n");
		output.append("                end\n");
		output.append("                return documentId\n");
		appendErrorBranches(
				"Asynchronous conversions are unavailable.", false);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void getProgress() {
		output.append("    def getProgress(documentId)\n");
		appendRequest("get", "/progress", true, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void getDocument() {
		output.append("    def getDocument(documentId)\n");
		appendRequest("get", "/document", true, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void getDocumentAsBinary() {
		output.append("    def getDocumentAsBinary(documentId)\n");
		appendRequest("get", "/document", true, true);
		appendSuccessBranch();
		output.append("                return res.body\n");
		appendErrorBranches(null, true);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void deleteDocument() {
		output.append("    def deleteDocument(documentId)\n");
		appendRequest("delete", "/document", true, false);
		appendSuccessBranch();
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void getVersion() {
		output.append("    def getVersion()\n");
		appendRequest("get", "/version", false, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void getStatus() {
		output.append("    def getStatus()\n");
		appendRequest("get", "/version", false, false);
		appendSuccessBranch();
		appendErrorBranches(
				"PDFreactor Web Service is unavailable.", false);
		output.append("        end\n");
		output.append("    end\n");
	}
	
	@Override
	public void getProgressUrl() {
		output.append("    def getProgressUrl(documentId)\n");
		output.append("        return @serviceUrl + \"/progress/\" + documentId\n");
		output.append("    end\n");
	}
	
	@Override
	public void getDocumentUrl() {
		output.append("    def getDocumentUrl(documentId)\n");
		output.append("        return @serviceUrl + \"/document/\" + documentId\n");
		output.append("    end\n");
	}
	
	@Override
	public void appendVersionConstant() {
		output.append("    VERSION = ");
		output.append(getVersion2());
		output.append("\n");
	}

	@Override
	public void writeHelpers() {
	}
	

	@Override
	public void writeTrailer() {
	}
}
