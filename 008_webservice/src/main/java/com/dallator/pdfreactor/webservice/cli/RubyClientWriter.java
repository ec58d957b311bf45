/*
 * Generates a Ruby client library. collectDefinitions writes the requires and opens a class whose
 * instances keep a service URL, custom headers, cookies, an API key and a per-document map of
 * sticky cookies, then calls the append methods to add one Net::HTTP method per endpoint. Each
 * endpoint is built from writeRequest, which sets up the request and opens a case on the status
 * code, then writeSuccessWhen, the caller's success body, and writeErrorHandling, which closes
 * every open block and raises on failure. Async conversion stores cookies from the response so
 * that later document-specific requests resend them.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.util.StringToolkit;

import java.io.File;
import java.util.Set;

/**
 * Hooks with no Ruby output here (extras, close, trailer) are left empty.
 */
public class RubyClientWriter extends ApiGenerator implements PerlSections {

    /**
     * Display name of the Ruby client kind, used in both user-agent strings and returned as the
     * language name.
     */
    private static final String rubyClientName = WebserviceUtils.ClientKind.RUBY.getDisplayName();

    // File header
    @Override
    protected void collectDefinitions() {
        super.writeLicenseHeader();
        // Dependencies
        output.append("require 'cgi'\n");
        output.append("require 'net/http'\n");
        output.append("require 'uri'\n");
        output.append("require 'json'\n");

        // Class PDFreactor
        output.append("# Returns a PDFreactor configuration object\n");
        output.append("# @private\n");
        output.append("class PDFreactor\n");

        // Attributes
        output.append("    attr_reader :headers\n");
        output.append("    attr_reader :cookies\n");
        output.append("    attr_accessor :apiKey\n");
        output.append("    @serviceUrl = nil\n");

        // Constructor
        output.append("    def initialize(url=\"");
        output.append("http://localhost:9423/service/rest");
        output.append("\")\n");
        output.append("        @serviceUrl = (url == nil) ? \"");
        output.append("http://localhost:9423/service/rest");
        output.append("\" : url\n");
        output.append("        @headers = Hash.new\n");
        output.append("        @cookies = Hash.new\n");
        output.append("        @apiKey = nil\n");
        // @stickyMap maps a document id to a hash with :cookies (name to value) and :keepDocument;
        // convertAsync fills it and document-specific requests read it.
        output.append("        @stickyMap = Hash.new\n");
        output.append("    end\n");

        // This order sets the method order in the class. appendVersionConstant is emitted inside
        // the class body, so VERSION is a class constant that generated POST requests read as
        // clientVersion.
        appendConvertAsync();
        appendConvert();
        appendConvertAsBinary();
        appendGetProgress();
        appendGetDocument();
        appendGetDocumentAsBinary();
        appendGetDocumentMetadata();

        appendDeleteDocument();
        appendGetVersion();
        appendGetStatus();
        appendGetDocumentUrl();
        appendGetProgressUrl();
        appendVersionConstant();
        appendExtras();
        appendTrailer();
    }

    private void writeSuccessWhen() {
        // 200, 201, 202 and 204 count as success; any other code falls through to the error whens
        // or the generic else.
        output.append("                        when 200, 201, 202, 204\n");
    }

    // One "when" branch per known error status code
    private void writeErrorCases(boolean converApiCall, boolean convertMethod, boolean binary) {
        // The fragment closes the single-quoted Ruby string, concatenates @serviceUrl and reopens
        // the string, so wherever the table places it the runtime URL appears.
        ErrorTable statusCodeTable = new ErrorTable();
        statusCodeTable.setServiceUrl("' + @serviceUrl + '");
        for (ErrorTable.ErrorEntry statusCode : statusCodeTable.getErrorEntries()) {
            // Keys are added before each entry's code and message are read, so the flags can
            // change what is reported for async or convert calls.
            if(converApiCall) {
                statusCode.addKey("async");
            }
            if(convertMethod) {
                statusCode.addKey("convertMethod");
            }
            output.append("                        when ");
            output.append(statusCode.getCode());
            output.append("\n");
            if (statusCode.hasMessage()) {
                output.append("                            errorMessage = '");
                output.append(statusCode.getMessage());
                // Binary responses are not parsed as JSON; their raw body, kept in result because
                // errorMode stayed true, becomes the detail. Otherwise the "error" field of the
                // JSON body is used.
                if (statusCode.includesBody()) {
                    if(binary) {
                        output.append(" ' + result\n");
                    } else {
                        output.append(" ' + JSON.parse(result)[\"error\"]\n");
                    }
                }
                else {
                    output.append("'\n");
                }
            }
            else {
                // An entry with neither message nor body emits an empty when, so errorMessage
                // stays nil and nothing is raised for that code.
                if (statusCode.includesBody()) {
                    if(binary) {
                        output.append("                            errorMessage = result\n");
                    } else {
                        output.append("                            errorMessage = JSON.parse(result)[\"error\"]\n");
                    }
                }
            }
        }
    }

    /**
     * Must follow the success body. Emits the generic else, then closes the case, the request
     * block, http.start and the begin, in that order.
     */
    private void writeErrorHandling(boolean converApiCall, boolean convertMethod, boolean binary) {
        writeErrorCases(converApiCall, convertMethod, binary);
        output.append("                        else\n");
        output.append("                            errorMessage = '");
        output.append(String.format("PDFreactor Web Service error (status: %s).", "' + res.code + '"));
        output.append("'\n");
        output.append("                    end\n");
        output.append("                end\n");
        output.append("            end\n");
        // Any exception raised inside the begin is rewrapped as a connection error carrying
        // e.message, including a JSON parse failure in a success body.
        output.append("        rescue Exception => e\n");
        output.append("            raise '");
        output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
                "' + @serviceUrl + '", "' + e.message + '"));
        output.append("'\n");
        output.append("        end\n");
        // Raised after the rescue has ended, so service errors reach the caller unchanged instead
        // of being rewrapped as connection errors.
        output.append("        if errorMessage != nil\n");
        output.append("            raise errorMessage\n");
        output.append("        end\n");
    }

    private void writeRequest(String type, String resource, boolean isDocumentResource, boolean binary) {
        output.append("        uriStr = @serviceUrl + '");
        output.append(resource);
        if(isDocumentResource) {
            output.append("/'");
            output.append(" + documentId + '");
        }
        if(binary) {
            output.append(".bin");
        } else {
            output.append(".json");
        }
        output.append("'\n");

        // The API key is added as a query parameter only when it is not nil.
        output.append("        if @apiKey != nil\n");
        output.append("            uriStr += '?apiKey=' + @apiKey\n");
        output.append("        end\n");
        output.append("        uri = URI(uriStr)\n");

        // Only POST calls take a config; it is stamped with the client name and VERSION before
        // to_json serializes it further down.
        if(type.equals("post")) {
            output.append("        if config != nil\n");
            output.append("            config['clientName'] = \"");
            output.append(WebserviceUtils.ClientKind.RUBY);
            output.append("\";\n");
            output.append("            config['clientVersion'] = VERSION;\n");
            output.append("        end\n");
        }

        output.append("        http = Net::HTTP.new(uri.host, uri.port)\n");
        // TLS is turned on only when the URL scheme is https.
        output.append("        http.use_ssl = true if uri.scheme == 'https'\n");
        output.append("        req = Net::HTTP::");
        // The capitalized type selects Net::HTTP::Post, Get or Delete.
        output.append(StringToolkit.capitalize(type));
        output.append(".new(uri)\n");
        // Custom headers are copied except user-agent, content-type and range, compared
        // case-insensitively; the first two are set by the generated code below.
        output.append("        @headers.each { |k, v|\n");
        output.append("                lck = k.downcase\n");
        output.append("                next if lck.eql? \"user-agent\"\n");
        output.append("                next if lck.eql? \"content-type\"\n");
        output.append("                next if lck.eql? \"range\"\n");
        output.append("                req[k] = v\n");
        output.append("        }\n");
        // With @cookies {"a"=>"1"} the string becomes "a=1; ", and [0..-3] later drops the final
        // two characters to give "a=1".
        output.append("        cookieStr = \"\"\n");
        output.append("        @cookies.each { |k, v|\n");
        output.append("            cookieStr += k + \"=\" + v + \"; \"\n");
        output.append("        }\n");

        // For document-specific requests, cookies that convertAsync stored for this id are
        // appended.
        if(isDocumentResource) {
            output.append("        if @stickyMap.key?(documentId)\n");
            output.append("            @stickyMap[documentId][:cookies].each { |name, value|\n");
            output.append("                cookieStr += '; ' + name + '=' + value + '; '\n");
            output.append("            }\n");
            // Only "/document" ends in "document", so progress and metadata requests keep the
            // entry. DELETE always drops it; a document GET drops it unless keepDocument was true
            // under either a symbol or a string key.
            if(resource.endsWith("document")) {
                if(type.equalsIgnoreCase("delete")) {
                    output.append("            @stickyMap.delete(documentId)\n");
                } else {
                    output.append("            if @stickyMap[documentId][:keepDocument] != true && @stickyMap[documentId]['keepDocument'] != true\n");
                    output.append("                @stickyMap.delete(documentId)\n");
                    output.append("            end\n");
                }
            }
            output.append("        end\n");
        }
        // The Cookie header is set only when at least one cookie was collected.
        output.append("        unless cookieStr.to_s.empty?\n");
        output.append("            req[\"Cookie\"] = cookieStr[0..-3]\n");
        output.append("        end\n");

        if(type.equalsIgnoreCase("post")) {
            output.append("        req.body = config.to_json\n");
            output.append("        req.content_type = 'application/json'\n");
        }

        // Both headers carry the same client name and API version string.
        output.append("        req['User-Agent'] = '");
        output.append(String.format("PDFreactor %s API v%s", rubyClientName, getApiVersion()));
        output.append("'\n");
        output.append("        req['");
        output.append("X-RO-User-Agent");
        output.append("'] = '");
        output.append(String.format("PDFreactor %s API v%s", rubyClientName, getApiVersion()));
        output.append("'\n");
        output.append("        result = nil\n");
        output.append("        errorMessage = nil\n");
        // errorMode starts true and is cleared only for success codes, so the body is streamed
        // only when a stream was given and the response succeeded.
        if(binary) {
            output.append("        errorMode = true\n");
        }
        output.append("        begin\n");
        output.append("            http.start do\n");
        output.append("                http.request(req) do |res|\n");
        if(binary) {
            output.append("                    case res.code.to_i\n");
            writeSuccessWhen();
            output.append("                            errorMode = false\n");
            output.append("                    end\n");
        }
        if(binary) {
            // Without a stream, or on an error, the whole body goes into result. Otherwise chunks
            // are written to the stream, which ensure closes even if writing fails, and result
            // stays nil.
            output.append("                    if stream == nil || errorMode\n");
            output.append("                        result = res.body\n");
            output.append("                    else\n");
            output.append("                        begin\n");
            output.append("                            res.read_body do |chunk|\n");
            output.append("                                stream.write(chunk)\n");
            output.append("                            end\n");
            output.append("                        ensure\n");
            output.append("                            stream.close()\n");
            output.append("                        end\n");
            output.append("                    end\n");
        } else {
            output.append("                    result = res.body\n");
        }
        output.append("                    case res.code.to_i\n");
    }

    // File footer
    @Override
    protected void writeBody() {
        // Closes the class that collectDefinitions opens.
        output.append("end\n");
    }

    // Class
    @Override
    protected void initialize() {
        // No output
    }

    // Class
    @Override
    protected void finalizeOutput() {
        // No output
    }

    // Enums
    @Override
    protected void writeEnum(ApiEnum apiEnum) {
        // Each enum becomes a nested class with one string constant per member; member names are
        // written as-is, so they must be valid Ruby constant names.
        output.append("    class ");
        output.append(apiEnum.getName());
        output.append("\n");
        for (String member : apiEnum.getMembers().keySet()) {
            output.append("        ");
            output.append(member);
            output.append(" = ");
            output.append("\"");
            // String-valued enums use the mapped value; otherwise the member name is the
            // constant's value.
            if (apiEnum.hasStringValue()) {
                output.append(apiEnum.getValue(member));
            }
            else {
                output.append(member);
            }
            output.append("\"\n");
        }
        output.append("    end\n");
    }

    // Complex types
    @Override
    protected void writeComplexType(ComplexType complexType) {
        // No output
    }

    // Property
    @Override
    protected void writeMethod(String propertyName, String[] propertyValues, Object defaultValue, boolean isEnum, boolean isCollection, String... javaTypes) {
        // No output
    }

    @Override
    protected String getFileName() {
        // Path relative to the generator's output root, joined with the platform separator.
        return "ruby" + File.separator + "lib" + File.separator + "PDFreactor.rb";
    }

    @Override
    public String getLinePrefix() {
        return "# ";
    }

    @Override
    public String getLanguageName() {
        return rubyClientName;
    }

    @Override
    public void appendConvert() {
        // The return inside the request block exits the whole generated method, so nothing after
        // the case runs on success.
        output.append("    def convert(config)\n");
        writeRequest("post", "/convert", false, false);
        writeSuccessWhen();
        output.append("                            return JSON.parse(res.body)\n");
        writeErrorHandling(false, true, false);
        output.append("    end\n");
    }

    @Override
    public void appendConvertAsBinary() {
        // stream is an optional IO: without one the raw bytes are returned; with one they are
        // written to it and nil is returned.
        output.append("    def convertAsBinary(config, stream = nil)\n");
        writeRequest("post", "/convert", false, true);
        writeSuccessWhen();
        output.append("                            return result\n");
        writeErrorHandling(false, true, true);
        output.append("    end\n");
    }

    @Override
    public void appendConvertAsync() {
        output.append("    def convertAsync(config)\n");
        // Initialized before the request block so the block can assign it and return it.
        output.append("        documentId = nil\n");
        writeRequest("post", "/convert/async", false, false);
        writeSuccessWhen();
        output.append("                            location = res['Location'].to_s\n");
        output.append("                            if location != nil\n");
        // Takes the text after the last slash, e.g. a Location ending in "/progress/abc" gives
        // "abc".
        output.append("                                documentId = location[(location.rindex(/\\//) + 1)..-1]\n");
        output.append("                            end\n");
        // Each cookie from Set-Cookie is stored under the document id. The entry is created once,
        // with keepDocument taken from the config's string or symbol key, and value[0] is the
        // cookie's first value.
        output.append("                            cookies = res['Set-Cookie'].to_s\n");
        output.append("                            if cookies != nil\n");
        output.append("                                CGI::Cookie::parse(cookies).each { |name, value|\n");
        output.append("                                    if !@stickyMap.key?(documentId)\n");
        output.append("                                        @stickyMap[documentId] = { cookies: {}, keepDocument: config['keepDocument'] || config[:keepDocument] }\n");
        output.append("                                    end\n");
        output.append("                                    @stickyMap[documentId][:cookies][name] = value[0]\n");
        output.append("                                }\n");
        output.append("                            end\n");
        output.append("                            return documentId\n");
        writeErrorHandling(true, true, false);
        output.append("    end\n");
    }

    @Override
    public void appendGetProgress() {
        output.append("    def getProgress(documentId)\n");
        writeRequest("get", "/progress", true, false);
        writeSuccessWhen();
        output.append("                            return JSON.parse(res.body)\n");
        writeErrorHandling(false, false, false);
        output.append("    end\n");
    }

    @Override
    public void appendGetDocument() {
        output.append("    def getDocument(documentId)\n");
        writeRequest("get", "/document", true, false);
        writeSuccessWhen();
        output.append("                            return JSON.parse(res.body)\n");
        writeErrorHandling(false, false, false);
        output.append("    end\n");
    }

    @Override
    public void appendGetDocumentMetadata() {
        output.append("    def getDocumentMetadata(documentId)\n");
        writeRequest("get", "/document/metadata", true, false);
        writeSuccessWhen();
        output.append("                            return JSON.parse(res.body)\n");
        writeErrorHandling(false, false, false);
        output.append("    end\n");
    }

    @Override
    public void appendGetDocumentAsBinary() {
        output.append("    def getDocumentAsBinary(documentId, stream = nil)\n");
        // Binary download of a document: streamed when a stream is given, and the sticky entry is
        // dropped unless keepDocument was set.
        writeRequest("get", "/document", true, true);
        writeSuccessWhen();
        output.append("                            return result\n");
        writeErrorHandling(false, false, true);
        output.append("    end\n");
    }

    @Override
    public void appendDeleteDocument() {
        output.append("    def deleteDocument(documentId)\n");
        writeRequest("delete", "/document", true, false);
        writeSuccessWhen();
        // A bare return makes deleteDocument return nil on success.
        output.append("                            return\n");
        writeErrorHandling(false, false, false);
        output.append("    end\n");
    }

    @Override
    public void appendGetVersion() {
        output.append("    def getVersion()\n");
        writeRequest("get", "/version", false, false);
        writeSuccessWhen();
        output.append("                            return JSON.parse(res.body)\n");
        writeErrorHandling(false, false, false);
        output.append("    end\n");
    }

    @Override
    public void appendGetStatus() {
        output.append("    def getStatus()\n");
        writeRequest("get", "/status", false, false);
        writeSuccessWhen();
        output.append("                            return\n");
        writeErrorHandling(false, false, false);
        output.append("    end\n");
    }

    @Override
    public void appendGetProgressUrl() {
        output.append("    def getProgressUrl(documentId)\n");
        // Builds the URL without sending a request and without the API key or a format suffix.
        output.append("        return @serviceUrl + \"/progress/\" + documentId\n");
        output.append("    end\n");

    }

    @Override
    public void appendGetDocumentUrl() {
        output.append("    def getDocumentUrl(documentId)\n");
        output.append("        return @serviceUrl + \"/document/\" + documentId\n");
        output.append("    end\n");
    }

    @Override
    public void appendVersionConstant() {
        // VERSION is written without quotes, so getApiVersion's text becomes a Ruby literal.
        output.append("    VERSION = ");
        output.append(getApiVersion());
        output.append("\n");
    }

    @Override
    public void appendExtras() {
        // Nothing
    }

    @Override
    public void appendClose() {
        // Nothing
    }

    @Override
    public void appendTrailer() {
        // Nothing
    }

}
