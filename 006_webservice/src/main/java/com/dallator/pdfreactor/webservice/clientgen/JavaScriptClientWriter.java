/*
 * Generates the source of a browser JavaScript client for the web service by appending text to the
 * inherited output buffer. writeHeader emits a constructor that takes an optional service URL and,
 * inside it, one instance method per endpoint, each built from the same helpers: beginRequest
 * opens an XMLHttpRequest and starts a load listener, writeSuccessHandler opens the status check,
 * and writeErrorHandler closes it. Each endpoint writer then closes the listener, adds error and
 * abort listeners and sends the request, so the helpers must be called in that order. Enums and
 * the version constant become read-only properties on the constructor, while types and properties
 * produce no output.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;
import java.util.Set;

public class JavaScriptClientWriter extends WebServiceCodeGenerator implements ClientTemplate {

    private static final String LANGUAGE = "JavaScript";

    @Override
    protected void writeHeader() {
        writeLicenseHeader();

        // The endpoint methods are emitted inside this constructor body, so each instance method
        // closes over serviceUrl and self; when no url argument is given, serviceUrl falls back to
        // the built-in local default.
        output.append("var PDFreactor = function(url) {\n");

        output.append("var self = this;\n");
        output.append("var headers = {};\n");
        output.append("var serviceUrl = url || '");
        output.append("http://localhost:9423/service/rest");
        output.append("';\n");

        writeConvert();
        writeConvertAsync();
        writeGetProgress();
        writeGetDocument();
        writeDeleteDocument();
        writeGetStatus();
        writeGetVersion();
        writeGetDocumentUrl();
        writeGetProgressUrl();
        // writeTrailer exposes the local headers object as self.headers, which beginRequest's
        // emitted loop reads on every request, so callers can add custom request headers after
        // construction.
        writeTrailer();
        writeEpilogue();

        // Closes the constructor opened above; every method written between these two appends must
        // leave its own braces balanced.
        output.append("}\n");
    }

    @Override
    protected void writeClosing() {
        // The emitted VERSION property is defined on the constructor object, so it has to appear
        // in the script after the constructor assignment, or defineProperty would receive
        // undefined.
        writeVersion();
    }

    @Override
    protected void beginConfiguration() {
    }

    @Override
    protected void endConfiguration() {
    }

    @Override
    protected void writeEnum(ApiEnum apiEnum) {
        // Object.defineProperty with only a value creates a property that is not writable,
        // enumerable or configurable, so the enum and its members cannot be changed by client
        // code.
        output.append("Object.defineProperty(PDFreactor, '");
        output.append(apiEnum.getName());
        output.append("', {\n");
        output.append("    value: {}");
        output.append("\n");
        output.append("});\n");

        // The member names are the keys of the enum's member map; one property is emitted per key.
        Set<String> members = (Set<String>) (Set) apiEnum.getMembers().keySet();
        for (String member : members) {
            output.append("Object.defineProperty(PDFreactor.");
            output.append(apiEnum.getName());
            output.append(", '");
            output.append(member);
            output.append("', {\n");
            output.append("    value: '");

            // Enums with string values expose that value; otherwise the member name itself is the
            // value, so an enum member A with no string value becomes the string 'A'.
            if (apiEnum.hasStringValue()) {
                output.append(apiEnum.getValue(member));
            } else {
                output.append(member);
            }

            output.append("'\n");
            output.append("});\n");
        }
    }

    @Override
    protected void writeType(ComplexType type) {

    }

    @Override
    protected void writeProperty(String name, String[] type, Object value, boolean isArray, boolean isSingleton, String... description) {

    }

    @Override
    protected String getOutputFileName() {
        return "javascript" + File.separator + "lib" + File.separator + "PDFreactor.js";
    }

    @Override
    public String getHeader() {
        // Together with the line prefix and footer, this wraps the license header in a block
        // comment opened with the bang form that many JavaScript minifiers keep.
        return "/*!";
    }

    @Override
    public String getLinePrefix() {
        return " * ";
    }

    @Override
    public String getFooter() {
        return " */";
    }

    @Override
    public String getGeneratorName() {
        return LANGUAGE;
    }

    /**
     * Leaves an unclosed load listener function open; each caller must later append the closing
     * line. For example, ("get", "/progress", true, false) emits xhr.open('GET', serviceUrl +
     * '/progress/' + documentId + '.json', true), with documentId taken from the emitted
     * function's parameter.
     */
    private void beginRequest(String method, String serviceMethod, boolean hasResponse, boolean isBinary) {
        output.append("    var xhr = new XMLHttpRequest();\n");
        output.append("    xhr.open('");
        output.append(method.toUpperCase());
        output.append("', serviceUrl + '");
        output.append(serviceMethod);
        // the document ID is appended to the request path
        if (hasResponse) {
            output.append("/'");
            output.append(" + documentId + '");
        }
        if (isBinary) {
            output.append(".bin");
        } else {
            output.append(".json");
        }
        output.append("', true);\n");
        output.append("    xhr.setRequestHeader('Content-Type','application/json');\n");
        output.append("    xhr.setRequestHeader('");
        output.append("X-RO-User-Agent");
        output.append("','");
        // The user agent header carries the generator language and the value of getVersion2.
        output.append(String.format("PDFreactor %s API v%s", LANGUAGE, getVersion2()));
        output.append("');\n");
        // Makes the browser send cookies and similar credentials with cross-origin requests to the
        // service.
        output.append("    xhr.withCredentials = true;\n");
        output.append("    for (var name in self.headers) {\n");
        // Skips inherited properties, so only headers set directly on the object are sent.
        output.append("        if (self.headers.hasOwnProperty(name)) {\n");
        output.append("            xhr.setRequestHeader(name, self.headers[name]);\n");
        output.append("        }\n");
        output.append("    }\n");

        output.append("    xhr.addEventListener('load', function(e) {\n");
    }

    private void writeSuccessHandler(String target) {
        // Status codes 200 through 204 inclusive count as success; an empty target emits success()
        // with no argument.
        output.append("        if (xhr.status >= 200 && xhr.status <= 204) {\n");
        output.append("            if (success) success(");
        output.append(target);
        output.append(");\n");
        // The else branch opened here is left open for writeErrorHandler to fill and close, so the
        // two must be called back to back.
        output.append("        } else {\n");
    }

    private void writeErrorHandler(String serverUnavailable) {
        output.append("            var e;\n");
        output.append("            if (xhr.status == 422) {\n");
        // For 422 and 500 the server's JSON body supplies the message, so a non-JSON body there
        // would make JSON.parse throw inside the listener.
        output.append("                e = JSON.parse(xhr.responseText).error;\n");
        output.append("            } else if (xhr.status == 404) {\n");
        output.append("                e = \"");
        output.append("Document with the given ID was not found.");
        output.append("\";\n");
        output.append("            } else if (xhr.status == 400) {\n");
        output.append("                e = \"");
        output.append("Invalid configuration.");
        // The 400 message joins a fixed prefix, a space and the server's error text.
        output.append(" \" + JSON.parse(xhr.responseText).error;\n");
        output.append("            } else if (xhr.status == 413) {\n");
        output.append("                e = \"");
        output.append("The configuration is too large to process.");
        output.append("\";\n");
        output.append("            } else if (xhr.status == 500) {\n");
        output.append("                e = JSON.parse(xhr.responseText).error;\n");
        // Only callers passing a message get a 503 branch; with null, a 503 falls through to the
        // generic status message below.
        if (serverUnavailable != null) {
            output.append("            } else if (xhr.status == 503) {\n");
            output.append("                e = \"");
            output.append(serverUnavailable);
            output.append("\";\n");
        }
        output.append("            } else {\n");
        output.append("                e = \"");
        // The inserted fragment ends the double-quoted literal and concatenates the runtime
        // status, so a 502 yields a message ending in (status: 502).
        output.append(String.format("PDFreactor Web Service error (status: %s).", "\" + xhr.status + \""));
        output.append("\";\n");
        output.append("            }\n");
        output.append("            if (error) error(e);\n");
        output.append("        }\n");
    }

    private void writeConnectionErrorHandlers() {
        output.append("    xhr.addEventListener('error', function(e) {\n");
        // The serviceUrl fragment ends and reopens the single-quoted literal so the emitted
        // message names the URL actually used at run time.
        output.append("        if (error) error('");
        output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
                "' + serviceUrl + '", "Connection failed"));
        output.append("');\n");
        output.append("    }, true);\n");

        // Aborted requests report through the same error callback, differing only in the final
        // detail text.
        output.append("    xhr.addEventListener('abort', function(e) {\n");
        output.append("        if (error) error('");
        output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
                "' + serviceUrl + '", "Connection canceled"));
        output.append("');\n");
        output.append("    }, true);\n");
    }

    @Override
    public void writeConvert() {
        output.append("this.convert = function(configuration, success, error) {\n");
        beginRequest("post", "/convert", false, false);
        writeSuccessHandler("JSON.parse(xhr.response)");
        writeErrorHandler(null);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send(JSON.stringify(configuration));\n");
        output.append("};\n");
    }

    @Override
    public void writeConvertAsBinary() {
    }

    @Override
    public void writeConvertAsync() {
        output.append("this.convertAsync = function(configuration, success, error) {\n");
        output.append("    var documentId;\n");
        beginRequest("post", "/convert/async", false, false);

        // The server returns the new document's location in the Location header; the part after
        // the last slash is the document ID, so a header ending in /progress/abc gives abc.
        output.append("        var progressUrl = e.target.getResponseHeader(\"Location\");\n");
        output.append("        if (progressUrl) {\n");
        output.append("            documentId = progressUrl.substring(progressUrl.lastIndexOf(\"/\") + 1);\n");
        output.append("        }\n");

        // On success the callback receives the document ID parsed above, which stays undefined
        // when the header is missing.
        writeSuccessHandler("documentId");
        writeErrorHandler("Asynchronous conversions are unavailable.");
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send(JSON.stringify(configuration));\n");
        output.append("}\n");
    }

    @Override
    public void writeGetProgress() {
        output.append("this.getProgress = function(documentId, success, error) {\n");
        beginRequest("get", "/progress", true, false);
        writeSuccessHandler("JSON.parse(xhr.response)");
        writeErrorHandler(null);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void writeGetDocument() {
        output.append("this.getDocument = function(documentId, success, error) {\n");
        beginRequest("get", "/document", true, false);
        writeSuccessHandler("JSON.parse(xhr.response)");
        writeErrorHandler(null);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void writeGetDocumentAsBinary() {
    }

    @Override
    public void writeDeleteDocument() {
        output.append("this.deleteDocument = function(documentId, success, error) {\n");
        beginRequest("delete", "/document", true, false);
        // Deletion succeeds without parsing a body, calling success with no argument.
        writeSuccessHandler("");
        writeErrorHandler(null);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void writeGetVersion() {
        output.append("this.getVersion = function(success, error) {\n");
        beginRequest("get", "/version", false, false);
        writeSuccessHandler("JSON.parse(xhr.response)");
        writeErrorHandler("PDFreactor Web Service is unavailable.");
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void writeGetStatus() {
        output.append("this.getStatus = function(success, error) {\n");
        // Status reports only availability, so success gets no argument and a 503 gets a dedicated
        // unavailable message.
        beginRequest("get", "/status", false, false);
        writeSuccessHandler("");
        writeErrorHandler("PDFreactor Web Service is unavailable.");
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void writeGetProgressUrl() {
        output.append("this.getProgressUrl = function(documentId) {\n");
        // Returns undefined when documentId is falsy, such as an empty string or null, instead of
        // building a URL.
        output.append("    if (documentId) {\n");
        output.append("        return serviceUrl + \"/progress/\" + documentId;\n");
        output.append("    }\n");
        output.append("}\n");
    }

    @Override
    public void writeGetDocumentUrl() {
        output.append("this.getDocumentUrl = function(documentId) {\n");
        output.append("    if (documentId) {\n");
        output.append("        return serviceUrl + \"/document/\" + documentId;\n");
        output.append("    }\n");
        output.append("}\n");
    }

    @Override
    public void writeVersion() {
        output.append("Object.defineProperty(PDFreactor, 'VERSION', {\n");
        output.append("    value: ");
        // The version is written unquoted, so the emitted property is a bare JavaScript
        // expression, not a string literal.
        output.append(getVersion2());
        output.append("\n");
        output.append("});\n");
    }

    @Override
    public void writeTrailer() {
        // Defined on self, the instance, with the same defaults as the enum properties, so headers
        // cannot be replaced, though its contents can still be changed.
        output.append("Object.defineProperty(self, 'headers', {\n");
        output.append("    value: headers\n");
        output.append("});\n");
    }

    @Override
    public void writeEpilogue() {

    }
}
