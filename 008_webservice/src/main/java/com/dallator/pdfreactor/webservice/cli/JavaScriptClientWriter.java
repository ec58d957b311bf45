/*
 * Generates a browser JavaScript client as a single file. collectDefinitions writes a constructor
 * function whose closure holds serviceUrl, apiKey and a headers object, then calls the append
 * methods to add one XMLHttpRequest-based method per service endpoint. Each endpoint method is
 * built from the same private pieces in a fixed order: writeXhrRequest opens the request and the
 * load listener, writeSuccessBranch and writeErrorBranch fill that listener, the caller closes it,
 * and writeConnectionErrorHandlers adds the error and abort listeners before send. Enums and the
 * version constant are written as read-only properties on the constructor after it closes.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;

import java.io.File;
import java.util.Set;

/**
 * The PerlSections hooks that have no JavaScript form here (binary conversion, binary download,
 * trailer) are left empty.
 */
public class JavaScriptClientWriter extends ApiGenerator implements PerlSections {

    /**
     * Display name of the JavaScript client kind, reused in the user-agent string and returned as
     * the language name.
     */
    private static final String javascriptClientName = WebserviceUtils.ClientKind.JAVASCRIPT.getDisplayName();

    // File header
    @Override
    protected void collectDefinitions() {
        // The license header goes first so it precedes the constructor; getHeader, getLinePrefix
        // and getFooter supply its comment delimiters.
        super.writeLicenseHeader();
        // Constructor
        output.append("var PDFreactor = function(url) {\n");
        output.append("var self = this;\n");
        output.append("var headers = {};\n");
        output.append("var apiKey = '';\n");
        output.append("var serviceUrl;\n");
        // In the generated code a single trailing slash is stripped, because every resource path
        // starts with '/'; e.g. a url ending in "/rest/" becomes one ending in "/rest". Any falsy
        // url, undefined or empty, falls back to the built-in default.
        output.append("if (url) {\n");
        output.append("    if (url.substr(-1) === '/') {\n");
        output.append("        url = url.substr(0, url.length - 1);\n");
        output.append("    }\n");
        output.append("    serviceUrl = url;\n");
        output.append("} else {\n");
        output.append("    serviceUrl = '");
        output.append("http://localhost:9423/service/rest");
        output.append("';\n");
        output.append("}\n");
        // These calls must stay between the constructor's opening line and the closing brace
        // below, because the generated methods refer to the closure variables serviceUrl, apiKey
        // and self.
        appendConvert();
        appendConvertAsync();
        appendGetProgress();
        appendGetDocument();
        appendGetDocumentMetadata();
        appendDeleteDocument();
        appendGetStatus();
        appendGetVersion();
        appendGetDocumentUrl();
        appendGetProgressUrl();
        // appendExtras exposes the closure's headers object as self.headers, which every request
        // reads when it is sent; appendClose adds the apiKey accessor.
        appendExtras();
        appendTrailer();
        appendClose();
        // Closes the constructor function opened above.
        output.append("}\n");
    }

    // File footer
    @Override
    protected void writeBody() {
        // Runs outside the constructor body, so VERSION becomes a property of the constructor
        // function itself, which generated POST requests read as clientVersion.
        appendVersionConstant();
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
        // Each enum becomes a property on the constructor defined with defineProperty defaults, so
        // it is non-writable and non-enumerable; its members are likewise read-only string
        // properties.
        output.append("Object.defineProperty(PDFreactor, '");
        output.append(apiEnum.getName());
        output.append("', {\n");
        output.append("    value: {}");
        output.append("\n");
        output.append("});\n");
        for (String member : apiEnum.getMembers().keySet()) {
            output.append("Object.defineProperty(PDFreactor.");
            output.append(apiEnum.getName());
            output.append(", '");
            output.append(member);
            output.append("', {\n");
            output.append("    value: '");
            // String-valued enums use the mapped value; otherwise the member name itself is the
            // string, e.g. member A yields the value 'A'.
            if (apiEnum.hasStringValue()) {
                output.append(apiEnum.getValue(member));
            }
            else {
                output.append(member);
            }
            output.append("'\n");
            output.append("});\n");
        }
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
        return "javascript" + File.separator + "lib" + File.separator + "PDFreactor.js";
    }

    @Override
    public String getHeader() {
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
    public String getLanguageName() {
        return javascriptClientName;
    }

    /**
     * Emits the request setup shared by every endpoint and ends by opening the load-listener
     * callback, so the caller must follow with writeSuccessBranch and writeErrorBranch and then
     * close the listener itself. For resource "/document" with isDocumentResource set and binary
     * false, the emitted URL expression is serviceUrl + '/document/' + documentId + '.json'. Any
     * documentId or configuration variable referenced here must exist in the enclosing generated
     * function.
     */
    private void writeXhrRequest(String type, String resource, boolean isDocumentResource, boolean binary) {
        output.append("    var xhr = new XMLHttpRequest();\n");
        output.append("    var url = serviceUrl + '");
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
        output.append("';\n");
        // The API key is added as a query parameter only when one has been set through the apiKey
        // property.
        output.append("    if (apiKey) {\n");
        output.append("        url += '?apiKey=' + apiKey;\n");
        output.append("    }\n");
        output.append("    xhr.open('");
        output.append(type.toUpperCase());
        output.append("', url, true);\n");

        // Only POST bodies carry the configuration, so only they are stamped with the client name
        // (the enum constant's string form) and the version before send serializes them.
        if(type.equals("post")) {
            output.append("    if (configuration) {\n");
            output.append("        configuration.clientName = \"");
            output.append(WebserviceUtils.ClientKind.JAVASCRIPT);
            output.append("\";\n");
            output.append("        configuration.clientVersion = PDFreactor.VERSION;\n");
            output.append("    }\n");
        }
        output.append("    xhr.setRequestHeader('Content-Type','application/json');\n");
        output.append("    xhr.setRequestHeader('");
        output.append("X-RO-User-Agent");
        output.append("','");
        output.append(String.format("PDFreactor %s API v%s", javascriptClientName, getApiVersion()));
        output.append("');\n");
        // withCredentials makes the browser include cookies on cross-origin requests.
        output.append("    xhr.withCredentials = true;\n");
        // Headers the caller put into the headers property are applied on each request;
        // hasOwnProperty skips inherited properties.
        output.append("    for (var name in self.headers) {\n");
        output.append("        if (self.headers.hasOwnProperty(name)) {\n");
        output.append("            xhr.setRequestHeader(name, self.headers[name]);\n");
        output.append("        }\n");
        output.append("    }\n");
        output.append("    xhr.addEventListener('load', function(e) {\n");
    }

    /**
     * Opens an if/else inside the load callback. Statuses 200 through 204 inclusive count as
     * success, and result, a JavaScript expression given as text, is passed to the success
     * callback. The else is left open for writeErrorBranch. An empty result calls success() with
     * no argument.
     */
    private void writeSuccessBranch(String result) {
        output.append("        if (xhr.status >= 200 && xhr.status <= 204) {\n");
        output.append("            if (success) success(");
        output.append(result);
        output.append(");\n");
        output.append("        } else {\n");
    }

    // Chained "if / else if" branches, one per known error status code
    private void writeStatusBranches(boolean converApiCall, boolean convertMethod) {
        // Counts the emitted branches so the first starts with "if" and each later one with "}
        // else if"; the last branch's brace is closed by writeErrorBranch's "} else {".
        int counter = 0;
        ErrorTable statusCodeTable = new ErrorTable();
        // The value closes the surrounding double-quoted JavaScript string, concatenates
        // serviceUrl and reopens the string, so wherever the table places it the runtime URL
        // appears.
        statusCodeTable.setServiceUrl("\" + serviceUrl + \"");
        for (ErrorTable.ErrorEntry statusCode : statusCodeTable.getErrorEntries()) {
            // Keys are added to each entry before its code and message are read, so these flags
            // can change what the entries report for async or convert calls.
            if(converApiCall) {
                statusCode.addKey("async");
            }
            if(convertMethod) {
                statusCode.addKey("convertMethod");
            }
            output.append("            ");
            if (counter++ > 0) {
                output.append("} else ");
            }
            output.append("if (xhr.status == ");
            output.append(statusCode.getCode());
            output.append(") {\n");
            // Four outcomes: a fixed message; a fixed message plus the server's JSON "error"
            // field; only that field; or no assignment, which leaves e undefined for that status.
            if (statusCode.hasMessage()) {
                output.append("                e = \"");
                output.append(statusCode.getMessage());
                if (statusCode.includesBody()) {
                    output.append(" \" + JSON.parse(xhr.responseText).error;\n");
                }
                else {
                    output.append("\";\n");
                }
            }
            else {
                if (statusCode.includesBody()) {
                    output.append("                e = JSON.parse(xhr.responseText).error;\n");
                }
            }
        }
    }

    /**
     * Declares e, emits the status chain, and adds a final else with a generic message that embeds
     * the runtime status; e.g. a 418 response passes "... (status: 418)." to error. Ends by
     * closing the else opened in writeSuccessBranch.
     */
    private void writeErrorBranch(boolean converApiCall, boolean convertMethod) {
        output.append("            var e;\n");
        writeStatusBranches(converApiCall, convertMethod);
        output.append("            } else {\n");
        output.append("                e = \"");
        output.append(String.format("PDFreactor Web Service error (status: %s).", "\" + xhr.status + \""));
        output.append("\";\n");
        output.append("            }\n");
        output.append("            if (error) error(e);\n");
        output.append("        }\n");

    }

    /**
     * Error and abort produce the same message apart from the trailing reason; the quotes in the
     * fragment splice serviceUrl into the generated single-quoted string.
     */
    private void writeConnectionErrorHandlers() {
        output.append("    xhr.addEventListener('error', function(e) {\n");
        output.append("        if (error) error('");
        output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
                "' + serviceUrl + '", "Connection failed"));
        output.append("');\n");
        output.append("    }, true);\n");
        output.append("    xhr.addEventListener('abort', function(e) {\n");
        output.append("        if (error) error('");
        output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
                "' + serviceUrl + '", "Connection canceled"));
        output.append("');\n");
        output.append("    }, true);\n");
    }

    @Override
    public void appendConvert() {
        // Follows the required order: request setup, success branch, error branch, closing the
        // load listener, connection handlers, and finally send with the JSON-serialized
        // configuration.
        output.append("this.convert = function(configuration, success, error) {\n");
        writeXhrRequest("post", "/convert", false, false);
        writeSuccessBranch("JSON.parse(xhr.response)");
        // convertMethod is set and async is not, so the error entries are keyed for the
        // synchronous convert.
        writeErrorBranch(false, true);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send(JSON.stringify(configuration));\n");
        output.append("};\n");
    }

    /**
     * No JavaScript counterpart is generated, and collectDefinitions never calls this.
     */
    @Override
    public void appendConvertAsBinary() {
        // nothing
    }

    @Override
    public void appendConvertAsync() {
        output.append("this.convertAsync = function(configuration, success, error) {\n");
        // Declared before the load listener so the callback can assign it and pass it to success.
        output.append("    var documentId;\n");
        writeXhrRequest("post", "/convert/async", false, false);
        // The document id is the last path segment of the Location header, e.g. a header ending in
        // "/progress/abc" gives "abc". Without the header, documentId stays undefined and success
        // still receives it.
        output.append("        var progressUrl = e.target.getResponseHeader(\"Location\");\n");
        output.append("        if (progressUrl) {\n");
        output.append("            documentId = progressUrl.substring(progressUrl.lastIndexOf(\"/\") + 1);\n");
        output.append("        }\n");
        writeSuccessBranch("documentId");
        // Both keys are set because this is the asynchronous form of convert.
        writeErrorBranch(true, true);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send(JSON.stringify(configuration));\n");
        output.append("}\n");
    }

    @Override
    public void appendGetProgress() {
        output.append("this.getProgress = function(documentId, success, error) {\n");
        writeXhrRequest("get", "/progress", true, false);
        writeSuccessBranch("JSON.parse(xhr.response)");
        writeErrorBranch(false, false);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void appendGetDocument() {
        output.append("this.getDocument = function(documentId, success, error) {\n");
        writeXhrRequest("get", "/document", true, false);
        writeSuccessBranch("JSON.parse(xhr.response)");
        writeErrorBranch(false, false);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void appendGetDocumentMetadata() {
        output.append("this.getDocumentMetadata = function(documentId, success, error) {\n");
        writeXhrRequest("get", "/document/metadata", true, false);
        writeSuccessBranch("JSON.parse(xhr.response)");
        writeErrorBranch(false, false);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void appendGetDocumentAsBinary() {
        // nothing
    }

    @Override
    public void appendDeleteDocument() {
        output.append("this.deleteDocument = function(documentId, success, error) {\n");
        writeXhrRequest("delete", "/document", true, false);
        // Deletion passes nothing to success, as does getStatus.
        writeSuccessBranch("");
        writeErrorBranch(false, false);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void appendGetVersion() {
        output.append("this.getVersion = function(success, error) {\n");
        writeXhrRequest("get", "/version", false, false);
        writeSuccessBranch("JSON.parse(xhr.response)");
        writeErrorBranch(false, false);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void appendVersionConstant() {
        // VERSION is written without quotes, so the text returned by getApiVersion is emitted as a
        // JavaScript literal.
        output.append("Object.defineProperty(PDFreactor, 'VERSION', {\n");
        output.append("    value: ");
        output.append(getApiVersion());
        output.append("\n");
        output.append("});\n");
    }

    @Override
    public void appendGetStatus() {
        output.append("this.getStatus = function(success, error) {\n");
        writeXhrRequest("get", "/status", false, false);
        writeSuccessBranch("");
        writeErrorBranch(false, false);
        output.append("    }, true);\n");
        writeConnectionErrorHandlers();
        output.append("    xhr.send();\n");
        output.append("}\n");
    }

    @Override
    public void appendGetProgressUrl() {
        // Builds the URL without sending a request and without the apiKey or a format suffix;
        // returns undefined for a falsy documentId.
        output.append("this.getProgressUrl = function(documentId) {\n");
        output.append("    if (documentId) {\n");
        output.append("        return serviceUrl + \"/progress/\" + documentId;\n");
        output.append("    }\n");
        output.append("}\n");
    }

    @Override
    public void appendGetDocumentUrl() {
        // Same as getProgressUrl but for the document resource.
        output.append("this.getDocumentUrl = function(documentId) {\n");
        output.append("    if (documentId) {\n");
        output.append("        return serviceUrl + \"/document/\" + documentId;\n");
        output.append("    }\n");
        output.append("}\n");
    }

    @Override
    public void appendExtras() {
        // Exposes the closure's headers object read-only on the instance; callers add headers by
        // changing that object, and each request copies them.
        output.append("Object.defineProperty(self, 'headers', {\n");
        output.append("    value: headers\n");
        output.append("});\n");
    }

    @Override
    public void appendTrailer() {
        // Nothing
    }

    @Override
    public void appendClose() {
        // A getter/setter pair over the closure variable, so setting apiKey on the instance
        // changes the query parameter of later requests.
        output.append("Object.defineProperty(self, 'apiKey', {\n");
        output.append("    set: function(value) {\n");
        output.append("        apiKey = value\n");
        output.append("    },\n");
        output.append("    get: function() {\n");
        output.append("        return apiKey\n");
        output.append("    }\n");
        output.append("});\n");
    }

}
