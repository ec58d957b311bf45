/*
 * Builds a Ruby client library as text in the inherited output buffer. writeHeader emits the
 * requires and opens a class with its initializer, then calls each ClientTemplate write method in
 * turn. writeClosing appends the "end" that closes the class. Each operation method is assembled
 * in sequence: appendRequest ends by opening "case res", appendSuccessBranch adds the success when
 * clause, and the caller writes the body. appendErrorBranches then adds the remaining clauses, and
 * the caller emits one "end" for the case and one for the def.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;
import com.dallator.util.StringToolkit;

import java.io.File;
import java.util.Set;

public class RubyGenerator extends WebServiceCodeGenerator implements ClientTemplate {

	/**
	 * Used both in the User-Agent strings and as the generator name.
	 */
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
		output.append("    @serviceUrl = nil\n");
		// The default applies when the argument is omitted, and an explicit nil is mapped to the
		// same URL.
		output.append("    def initialize(url=\"");
		output.append("http://localhost:9423/service/rest");
		output.append("\")\n");
		output.append("        @serviceUrl = (url == nil) ? \"");
		output.append("http://localhost:9423/service/rest");
		output.append("\" : url\n");

		output.append("        @headers = Hash.new\n");
		output.append("        @cookies = Hash.new\n");
		// @stickyMap keys the per-document cookies and keepDocument flag captured by convertAsync
		// by document ID.
		output.append("        @stickyMap = Hash.new\n");
		output.append("    end\n");

		writeConvertAsync();
		writeConvert();
		writeConvertAsBinary();
		writeGetProgress();
		writeGetDocument();
		writeGetDocumentAsBinary();
		writeDeleteDocument();
		writeGetVersion();
		writeGetStatus();
		writeGetDocumentUrl();
		writeGetProgressUrl();
		writeVersion();
		writeTrailer();
		writeEpilogue();
	}

	private void appendSuccessBranch() {
		// Net::HTTP returns one response class per status, so this clause matches exactly 200,
		// 201, 202 and 204.
		output.append("            when Net::HTTPOK, Net::HTTPCreated, Net::HTTPAccepted, Net::HTTPNoContent\n");
	}

	/**
	 * Emits the remaining when clauses of the case opened by appendRequest. With binary set, the
	 * raw body is raised; otherwise the JSON "error" field is raised. A null unavailableMessage
	 * omits the 503 clause, leaving that status to the else.
	 */
	private void appendErrorBranches(String unavailableMessage, boolean binary) {
		output.append("            when Net::HTTPUnprocessableEntity\n");
		if (binary) {
			output.append("                raise res.body\n");
		} else {
			output.append("                raise JSON.parse(res.body)[\"error\"]\n");
		}
		output.append("            when Net::HTTPBadRequest\n");
		output.append("                raise '");
		output.append("Invalid configuration.");
		if (binary) {
			output.append(" ' + res.body\n");
		} else {
			output.append(" ' + JSON.parse(res.body)[\"error\"]\n");
		}
		output.append("            when Net::HTTPRequestEntityTooLarge\n");
		output.append("                raise '");
		output.append("The configuration is too large to process.");
		output.append("'\n");
		output.append("            when Net::HTTPNotFound\n");
		output.append("                raise '");
		output.append("Document with the given ID was not found.");
		output.append("'\n");
		output.append("            when Net::HTTPInternalServerError\n");
		if (binary) { 
			output.append("                raise res.body\n");
		} else {
			output.append("                raise JSON.parse(res.body)[\"error\"]\n");
		}
		if (unavailableMessage != null) {
			output.append("            when Net::HTTPServiceUnavailable\n");
			output.append("                raise '");
			output.append(unavailableMessage);
			output.append("'\n");
		}
		output.append("            else\n");
		output.append("                raise '");
		// The %s becomes a Ruby concatenation, so the raised text reads '... (status: ' + res.code
		// + ').'; res.code is a String in Net::HTTP, so this concatenates without conversion.
		output.append(String.format("PDFreactor Web Service error (status: %s).", "' + res.code + '"));
		output.append("'\n");
	}
	
	// Emits the request setup of a generated method, ending with the opening of "case res"
	private void appendRequest(String type, String urlSuffix, boolean withDocumentId, boolean binary) {
		// For "/document" with an ID and binary output, this produces URI(@serviceUrl +
		// '/document/' + documentId + '.bin').
		output.append("        uri = URI(@serviceUrl + '");
		output.append(urlSuffix);
		
		if (withDocumentId) {
			output.append("/'");
			output.append(" + documentId + '");
		}
		
		if (binary) {
			output.append(".bin");
		} else {
			output.append(".json");
		}
					
		output.append("')\n");

		output.append("        http = Net::HTTP.new(uri.host, uri.port)\n");
		// TLS is enabled only for an https scheme.
		output.append("        http.use_ssl = true if uri.scheme == 'https'\n");

		output.append("        req = Net::HTTP::");
		// The type must capitalize to a Net::HTTP request class such as Get, Post or Delete.
		output.append(StringToolkit.capitalize(type));
		output.append(".new(uri)\n");
		
		// User headers are lower-cased before comparison, so User-Agent, Content-Type and Range
		// set by the caller are skipped in any letter case.
		output.append("        @headers.each { |k, v|\n");
		output.append("                lck = k.downcase\n");
		output.append("                next if lck.eql? \"user-agent\"\n");
		output.append("                next if lck.eql? \"content-type\"\n");
		output.append("                next if lck.eql? \"range\"\n");
		output.append("                req[k] = v\n");
		output.append("        }\n");

		output.append("        cookieStr = \"\"\n");
		output.append("        @cookies.each { |k, v|\n");
		output.append("            cookieStr += k + \"=\" + v + \"; \"\n");
		output.append("        }\n");

		if (withDocumentId) {
			// Cookies stored by convertAsync for this ID are added to the request.
			output.append("        if @stickyMap.key?(documentId)\n");
			output.append("            @stickyMap[documentId][:cookies].each { |name, value|\n");
			output.append("                cookieStr += '; ' + name + '=' + value + '; '\n");
			output.append("            }\n");
			
			// Only the "/document" methods remove the entry. Delete always removes it, and a GET
			// removes it unless keepDocument is true under either the symbol or the string key.
			if (urlSuffix.endsWith("document")) {
				if (type.equalsIgnoreCase("delete")) {
					output.append("            @stickyMap.delete(documentId)\n");
				} else {
					output.append("            if @stickyMap[documentId][:keepDocument] != true && @stickyMap[documentId]['keepDocument'] != true\n");
					output.append("                @stickyMap.delete(documentId)\n");
					output.append("            end\n");
				}
			}
			output.append("        end\n");
		}

		output.append("        unless cookieStr.to_s.empty?\n");
		// The range 0..-3 drops the trailing two characters of the last "; " separator.
		output.append("            req[\"Cookie\"] = cookieStr[0..-3]\n");
		output.append("        end\n");

		if (type.equalsIgnoreCase("post")) {
			// config is the parameter of the enclosing def, so only the POST methods declare it.
			output.append("        req.body = config.to_json\n");
			output.append("        req.content_type = 'application/json'\n");
		}

		output.append("        req['User-Agent'] = '");
		output.append(String.format("PDFreactor %s API v%s", languageName, getVersion2()));
		output.append("'\n");
		output.append("        req['");
		output.append("X-RO-User-Agent");
		output.append("'] = '");
		output.append(String.format("PDFreactor %s API v%s", languageName, getVersion2()));
		output.append("'\n");

		// Any exception during connect or request is re-raised with the service URL and the
		// original message. http.start opens the connection and closes it after the block.
		output.append("        res = 0\n");
		output.append("        begin\n");
		output.append("            http.start do\n");
		output.append("                res = http.request(req)\n");
		output.append("            end\n");
		output.append("        rescue Exception => e\n");
		output.append("            raise '");
		output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
				"' + @serviceUrl + '", "' + e.message + '"));
		output.append("'\n");
		output.append("        end\n");

		// The case matches on the response object's class; callers must emit the closing "end" for
		// it.
		output.append("        case res\n");
	}

	@Override
	protected void writeClosing() {
		// Closes the class opened in writeHeader.
		output.append("end\n");
	}

	@Override
	protected void beginConfiguration() {
		//no-op
	}

	@Override
	protected void endConfiguration() {
		//no-op
	}

	@Override
	protected void writeEnum(ApiEnum e) {
		output.append("    class ");
		output.append(e.getName());
		output.append("\n");
		// A member is assigned its stored value when the enum has string values, otherwise its own
		// name, so ABC becomes ABC = "ABC".
		for (String member : (Set<String>) (Set) e.getMembers().keySet()) {
			output.append("        ");
			output.append(member);
			output.append(" = ");
			output.append("\"");
			if (e.hasStringValue()) {
				output.append(e.getValue(member));
			} else {
				output.append(member);
			}
			output.append("\"\n");
		}
		output.append("    end\n");
	}

	@Override
	protected void writeType(ComplexType type) {
		//no-op
	}

	@Override
	protected void writeProperty(String typeName, String[] xpath, Object property, boolean singular, boolean consolidated, String... enums) {
		//no-op
	}

	@Override
	protected String getOutputFileName() {
		// Relative path of the generated library, under ruby/lib.
		return ("ruby" + File.separator + "lib" + File.separator + "PDFreactor.rb");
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
	public void writeConvert() {
		output.append("    def convert(config)\n");
		appendRequest("post", "/convert", false, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeConvertAsBinary() {
		output.append("    def convertAsBinary(config)\n");
		appendRequest("post", "/convert", false, true);
		appendSuccessBranch();
		output.append("                return res.body\n");
		appendErrorBranches(null, true);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeConvertAsync() {
		output.append("    def convertAsync(config)\n");
		// documentId is nil before any Location header is parsed.
		output.append("        documentId = nil\n");
		appendRequest("post", "/convert/async", false, false);
		appendSuccessBranch();
		// rindex finds the last "/", so a Location ending in "/document/abc" yields "abc".
		// CGI::Cookie::parse maps each name to an array of values, and only the first value is
		// stored. The entry is created once per ID, with keepDocument read from a string or symbol
		// config key.
		output.append("                location = res['Location'].to_s\n");
		output.append("                if location != nil\n");
		output.append("                    documentId = location[(location.rindex(/\\//) + 1)..-1]\n");
		output.append("                end\n");
		output.append("                cookies = res['Set-Cookie'].to_s\n");
		output.append("                if cookies != nil\n");
		output.append("                    CGI::Cookie::parse(cookies).each { |name, value|\n");
		output.append("                        if !@stickyMap.key?(documentId)\n");
		output.append("                            @stickyMap[documentId] = { cookies: {}, keepDocument: config['keepDocument'] || config[:keepDocument] }\n");
		output.append("                        end\n");
		output.append("                        @stickyMap[documentId][:cookies][name] = value[0]\n");
		output.append("                    }\n");
		output.append("                end\n");
		output.append("                return documentId\n");
		// Only async conversion and status get a dedicated 503 message.
		appendErrorBranches("Asynchronous conversions are unavailable.", false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeGetProgress() {
		output.append("    def getProgress(documentId)\n");
		appendRequest("get", "/progress", true, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeGetDocument() {
		output.append("    def getDocument(documentId)\n");
		appendRequest("get", "/document", true, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeGetDocumentAsBinary() {
		output.append("    def getDocumentAsBinary(documentId)\n");
		appendRequest("get", "/document", true, true);
		appendSuccessBranch();
		output.append("                return res.body\n");
		appendErrorBranches(null, true);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeDeleteDocument() {
		output.append("    def deleteDocument(documentId)\n");
		appendRequest("delete", "/document", true, false);
		appendSuccessBranch();
		// The success clause has no body, so a successful delete evaluates to nil.
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeGetVersion() {
		output.append("    def getVersion()\n");
		appendRequest("get", "/version", false, false);
		appendSuccessBranch();
		output.append("                return JSON.parse(res.body)\n");
		appendErrorBranches(null, false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeGetStatus() {
		output.append("    def getStatus()\n");
		appendRequest("get", "/status", false, false);
		appendSuccessBranch();
		appendErrorBranches("PDFreactor Web Service is unavailable.", false);
		output.append("        end\n");
		output.append("    end\n");
	}

	@Override
	public void writeGetProgressUrl() {
		output.append("    def getProgressUrl(documentId)\n");
		// Both URL helpers concatenate directly, without checking the ID and without sending a
		// request.
		output.append("        return @serviceUrl + \"/progress/\" + documentId\n");
		output.append("    end\n");
	}

	@Override
	public void writeGetDocumentUrl() {
		output.append("    def getDocumentUrl(documentId)\n");
		output.append("        return @serviceUrl + \"/document/\" + documentId\n");
		output.append("    end\n");
	}

	@Override
	public void writeVersion() {
		// The value of getVersion2() is emitted unquoted as the Ruby constant.
		output.append("    VERSION = ");
		output.append(getVersion2());
		output.append("\n");
	}

	@Override
	public void writeTrailer() {
		//no-op
	}

	@Override
	public void writeEpilogue() {
		//no-op
	}
}
