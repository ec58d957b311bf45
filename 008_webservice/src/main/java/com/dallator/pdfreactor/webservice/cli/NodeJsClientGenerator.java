/*
 * Builds the text of a Node.js client module in the inherited output buffer. collectDefinitions
 * emits one JavaScript constructor whose closure holds the service URL, extra headers, cookies and
 * a per-document map of sticky cookies, and adds one callback-style function per REST endpoint.
 * writeBody then adds the VERSION constant and the module export. Each endpoint method calls
 * writeRequest, writeSuccessCallback, an error handler, two closing lines and
 * writeConnectionErrorHandler, in that order. Each helper leaves JavaScript blocks open that the
 * next one continues or closes, so that order cannot change.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;

import java.io.File;

/**
 * Creates the Node.js client library.
 * 
 */
public class NodeJsClientGenerator extends ApiGenerator implements PerlSections {
	
	
	/**
	 * Used as the language name and inside the User-Agent strings of every generated request.
	 */
	private static final String CLIENT_NAME = WebserviceUtils.ClientKind.NODEJS.getDisplayName();
	

	@Override
	protected void collectDefinitions() {
		writeLicenseHeader();
		
		output.append("const url = require('url');\n");
		output.append("const stream = require('stream');\n");
		
		output.append("const PDFreactor = function(serviceUrl) {\n");
		output.append("var http;\n");
		output.append("var self = this;\n");
		output.append("var headers = {};\n");
		output.append("var cookies = {};\n");
		output.append("var apiKey = null;\n");
		output.append("var stickyMap = {};\n");
		// With no constructor argument the client falls back to a fixed local address. The emitted
		// protocol check then picks the https or http module once, and every later request uses
		// it.
		output.append("var serviceUrl = serviceUrl || '");
		output.append("http://localhost:9423/service/rest");
		output.append("';\n");
		output.append("if (url.parse(serviceUrl).protocol === 'https:') {\n");
		output.append("    http = require('https');\n");
		output.append("} else {\n");
		output.append("    http = require('http');\n");
		output.append("}\n");
		
		// All append calls must run before the closing brace written at the end, so that each
		// emitted function sees the closure variables http, self, headers, cookies, stickyMap and
		// serviceUrl.
		appendConvert();
		
		appendConvertAsBinary();
		
		appendConvertAsync();
		
		appendGetProgress();
		
		appendGetDocument();
		
		appendGetDocumentAsBinary();
		
		appendGetDocumentMetadata();
		
		appendDeleteDocument();
		
		appendGetStatus();
	
		appendGetVersion();
		
		appendGetDocumentUrl();
		
		appendGetProgressUrl();
		
		// appendExtras and appendTrailer expose the headers and cookies objects through
		// defineProperty with only a value. Callers can add entries to the objects but cannot
		// reassign the properties.
		appendExtras();
		
		appendTrailer();
		
		output.append("}\n");
	}

	
	@Override
	protected void writeBody() {
		// The generated functions read PDFreactor.VERSION only when a request is made, so defining
		// it after the constructor is enough.
		appendVersionConstant();
		
		
		output.append("module.exports = PDFreactor;\n");
	}
	

	@Override
	protected void initialize() {
	}


	@Override
	protected void finalizeOutput() {
	}


	/**
	 * Each enum becomes a read-only property of the constructor whose members are read-only
	 * strings. A member's string is its value when hasStringValue is true and its key otherwise.
	 * For example, key A with value b gives PDFreactor.<enum>.A === 'b', or 'A' without string
	 * values.
	 */
	@Override
	protected void writeEnum(ApiEnum apiEnum) {
		output.append("Object.defineProperty(PDFreactor, '");
		output.append(apiEnum.getName());
		output.append("', {\n");
		output.append("    value: {}");
		output.append("\n");
		output.append("});\n");
				
		for (String key : apiEnum.getMembers().keySet()) {
			output.append("Object.defineProperty(PDFreactor.");
			output.append(apiEnum.getName());
			output.append(", '");
			output.append(key);
			output.append("', {\n");
			output.append("    value: '");
			if (apiEnum.hasStringValue()) {
				output.append(apiEnum.getValue(key));
			} else {
				output.append(key);
			}
			output.append("'\n");
			output.append("});\n");
		}
		
	}


	/**
	 * No output for complex types or methods: configurations reach the convert functions as plain
	 * objects and are serialized with JSON.stringify.
	 */
	@Override
	protected void writeComplexType(ComplexType type) {
	}


	@Override
	protected void writeMethod(String name, String[] types, Object defaultArg, boolean array, boolean provided, String... comment) {	
	}
	

	/**
	 * Relative path of the generated file, nodejs/lib/PDFreactor.js, built with the platform
	 * separator.
	 */
	@Override
	protected String getFileName() {
		return "nodejs"+File.separator+"lib"+File.separator+"PDFreactor.js";
	}	
	
	
	@Override
	public String getHeader() {
		return "/*";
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
		return CLIENT_NAME;
	}


	/**
	 * Emits the first part of one request function, up to an open 'end' handler that the caller
	 * must finish with the success and error branches. method is the lowercase HTTP verb and path
	 * is the endpoint. hasDocId appends '/' + documentId and applies the sticky cookies. binary
	 * selects the .bin suffix and streaming instead of .json.
	 */
	private void writeRequest(String method, String path, boolean hasDocId, boolean binary) {
		// The writeStream argument is optional. If it is not a stream with a write function, the
		// arguments shift left, so convertAsBinary(config, onSuccess, onError) still binds both
		// callbacks.
		if (binary) {
			output.append("    if (!(writeStream instanceof stream && typeof writeStream.write == 'function')) {\n");
			output.append("        error = success;\n");
			output.append("        success = writeStream;\n");
			output.append("        writeStream = undefined;\n");
			output.append("    }\n");
		}
		output.append("    var restUrl = ");
		output.append("serviceUrl + '");
		output.append(path);
		// Example: path /progress with hasDocId and no binary gives serviceUrl + '/progress/' +
		// documentId + '.json'.
		if (hasDocId) {
			output.append("/'");
			output.append(" + documentId + '");
		}
		if (binary) {
			output.append(".bin");			
		} else {
			output.append(".json");						
		}
		output.append("';\n");
		output.append("    if (self.apiKey) {\n");
		output.append("        restUrl += '?apiKey=' + self.apiKey;\n");
		output.append("    }\n");
		output.append("    var options = url.parse(restUrl);\n");
		
		// Only POST calls carry a configuration. The client name and version are written into the
		// caller's object before the function serializes it with req.write.
		if (method.equals("post")) {
			output.append("    if (configuration) {\n");
			output.append("        configuration.clientName = \"");
			output.append(WebserviceUtils.ClientKind.NODEJS);
			output.append("\";\n");
			output.append("        configuration.clientVersion = PDFreactor.VERSION;\n");
			output.append("    }\n");
		}
		
		// User headers are copied, except user-agent, content-type and range, compared
		// case-insensitively. The next lines set the first two themselves.
		output.append("    options.headers = {};\n");
		output.append("    for (key in headers) {\n");
		output.append("        var lcKey = key.toLowerCase();\n");
		output.append("        if (lcKey !== \"user-agent\" && lcKey !== \"content-type\" && lcKey !== \"range\") {\n");
		output.append("            options.headers[key] = headers[key];\n");
		output.append("        }\n");
		output.append("    }\n");
		// The cookie header starts empty and '; ' is inserted only once it is non-empty. For
		// example, cookies {a: '1', b: '2'} give 'a=1; b=2'.
		output.append("    options.headers.cookie = '';\n");
		output.append("    options.headers['Content-Type'] = 'application/json';\n");
		output.append("    options.headers['User-Agent'] = '");
		output.append(String.format("PDFreactor %s API v%s", CLIENT_NAME, getApiVersion()));
		output.append("';\n");
		output.append("    options.headers['");
		output.append("X-RO-User-Agent");
		output.append("'] = '");
		output.append(String.format("PDFreactor %s API v%s", CLIENT_NAME, getApiVersion()));
		output.append("';\n");
		output.append("    options.method = '");
		output.append(method);
		output.append("';\n");
		output.append("    for (var name in cookies) {\n");
		output.append("        if (cookies.hasOwnProperty(name)) {\n");
		output.append("            options.headers.cookie += (options.headers.cookie ? '; ' : '') + name + '=' + cookies[name];\n");
		output.append("        }\n");
		output.append("    }\n");
		// Cookies recorded by convertAsync for this document id are added after the global
		// cookies.
		if (hasDocId) {
			output.append("    if (stickyMap[documentId]) {\n");
			output.append("        for (var name in stickyMap[documentId]['cookies']) {\n");
			output.append("            if (stickyMap[documentId]['cookies'].hasOwnProperty(name)) {\n");
			output.append("                options.headers.cookie += (options.headers.cookie ? '; ' : '') + name + '=' + stickyMap[documentId]['cookies'][name];\n");
			output.append("            }\n");
			output.append("        }\n");
			// Only the plain /document path ends the sticky entry, because /document/metadata does
			// not end with "document". A delete always drops the entry. A fetch drops it unless
			// the conversion was started with keepDocument.
			if (path.endsWith("document")) {
				if (method.equalsIgnoreCase("delete")) {
					output.append("        delete stickyMap[documentId];\n");
				} else {
					output.append("        if (!stickyMap[documentId]['keepDocument']) {\n");
					output.append("            delete stickyMap[documentId];\n");
					output.append("        }\n");
				}
			}
			output.append("    }\n");
		}
		// errorMode starts true and is cleared only for statuses 200 to 204. Every non-2xx
		// response therefore goes to the error branch.
		output.append("    var errorMode = true;\n");
		output.append("    var responseText = '';\n");
		output.append("    var req = http.request(options, (res) => {\n");

		// For binary calls, 'binary' encoding turns chunks into latin1 strings, and the body is
		// piped into writeStream when one was given.
		if (binary) {
			output.append("        res.setEncoding('binary');\n");
			output.append("        if (writeStream) {\n");
			output.append("            res.pipe(writeStream);\n");
			output.append("        }\n");
		} else {
			output.append("        res.setEncoding('utf8');\n");			
		}
		// Listeners run in registration order, so this once handler sets errorMode before the
		// collecting handler sees the first chunk.
		if (binary) {
			output.append("        res.once('data', () => {\n");
			output.append("            if (res.statusCode >= 200 && res.statusCode <= 204) {\n");
			output.append("                errorMode = false;\n");
			output.append("            }\n");
			output.append("        });\n");
		}
		output.append("        res.on('data', (chunk) => {\n");
		if (binary) {
			// A successful streamed body is not buffered, so success then receives an empty
			// responseText. Error bodies and stream-less calls are collected.
			output.append("            if (errorMode || !writeStream) {\n");
			output.append("                responseText += chunk;\n");
			output.append("            }\n");
		} else {
			output.append("            responseText += chunk;\n");
		}
		output.append("        });\n");
		// The 'end' handler is left open. The caller's success and error code goes inside it.
		output.append("        res.on('end', () => {\n");
		if (!binary) {
			output.append("            if (res.statusCode >= 200 && res.statusCode <= 204) {\n");
			output.append("                errorMode = false;\n");
			output.append("            }\n");			
		}
	}


	/**
	 * Opens the success/error branch inside the 'end' handler. returnValue is a JavaScript
	 * expression passed to success; an empty string means success gets no argument. The else block
	 * stays open for the error handler.
	 */
	private void writeSuccessCallback(String returnValue) {
		output.append("            if (!errorMode) {\n");
		output.append("                if (success && typeof success == 'function') success(");
		output.append(returnValue);
		output.append(");\n");
		output.append("            } else {\n");
	}


	/**
	 * Error handler for JSON endpoints. binary is false, so error bodies are read through
	 * JSON.parse(...).error.
	 */
	private void writeResponseHandler(boolean async, boolean isAttached) {
		writeErrorHandler(async, isAttached, false);
	}
	
	
	/**
	 * Emits an if / else-if chain with one branch per ErrorTable entry, leaving the last branch
	 * open for writeErrorHandler's fallback. i counts the branches, so only the first one lacks "}
	 * else ". The service URL is set to a fragment that closes and reopens a JavaScript string
	 * literal, so messages embed serviceUrl at run time.
	 */
	private void writeStatusChecks(boolean async, boolean isAttached, boolean binary) {
		int i = 0;
		ErrorTable codeTable = new ErrorTable();
		codeTable.setServiceUrl("\" + serviceUrl + \"");
		for (ErrorTable.ErrorEntry statusCode : codeTable.getErrorEntries()) {
			if (async) {
				statusCode.addKey("async");
			}
			if (isAttached) {
				statusCode.addKey("convertMethod");
			}
			output.append("                ");
			if (i++ > 0) {
				output.append("} else ");
			}
			output.append("if (res.statusCode == ");
			output.append(statusCode.getCode());
			output.append(") {\n");
			// A message with a body appends the raw text for binary calls or the parsed error
			// field for JSON, for example e = "msg " + JSON.parse(responseText).error. An entry
			// with neither message nor body emits an empty branch and leaves e undefined.
			if (statusCode.hasMessage()) {
				output.append("                    e = \"");
				output.append(statusCode.getMessage());
				if (statusCode.includesBody()) {
					if (binary) {
						output.append(" \" + responseText;\n");
					} else {
						output.append(" \" + JSON.parse(responseText).error;\n");							
					}
				} else {
					output.append("\";\n");						
				}
			} else {
				if (statusCode.includesBody()) {
					if (binary) {
						output.append("                    e = responseText;\n");
					} else {
						output.append("                    e = JSON.parse(responseText).error;\n");						
					}
				}
			}				
		}
	}
	
	
	/**
	 * Closes the status chain with a fallback message carrying the numeric status, for example
	 * "(status: 599)" for an unlisted code. It then calls error with e and closes the else opened
	 * by writeSuccessCallback.
	 */
	private void writeErrorHandler(boolean async, boolean isAttached, boolean binary) {
		output.append("                var e;\n");
		writeStatusChecks(async, isAttached, binary);
		output.append("                } else {\n");
		output.append("                    e = \"");
		output.append(String.format("PDFreactor Web Service error (status: %s).",
				"\" + res.statusCode + \""));
		output.append("\";\n");
		output.append("                }\n");
		output.append("                if (error && typeof error == 'function') error(e);\n");
		output.append("            }\n");		
	}
	
	
	/**
	 * Failures raised on the request object, before any response, reach error with serviceUrl and
	 * the underlying error text.
	 */
	private void writeConnectionErrorHandler() {
		output.append("    req.on('error', (e) => {\n");
		output.append("        if (error && typeof error == 'function') error('");
		output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running",
				"' + serviceUrl + '"));
		output.append(" (' + e + ')');\n");
		output.append("    });\n");
	}

	
	@Override
	public void appendConvert() {
		output.append("this.convert = function(configuration, success, error) {\n");
		writeRequest("post", "/convert", false, false);				
		writeSuccessCallback("JSON.parse(responseText)");
		writeResponseHandler(false, true);
		// These two lines close the 'end' handler and the http.request callback. The body is
		// written and sent only after all handlers are attached.
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.write(JSON.stringify(configuration));\n");
		output.append("    req.end();\n");
		output.append("};\n");
	}


	@Override
	public void appendConvertAsBinary() {
		// success receives the collected text, which is empty when the body was piped into
		// writeStream.
		output.append("this.convertAsBinary = function(configuration, writeStream, success, error) {\n");
		writeRequest("post", "/convert", false, true);				
		writeSuccessCallback("responseText");
		writeErrorHandler(false, true, true);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.write(JSON.stringify(configuration));\n");
		output.append("    req.end();\n");
		output.append("};\n");
	}


	/**
	 * Takes the document id as the last path segment of the Location header, for example '.../abc'
	 * gives 'abc'. It stores that response's Set-Cookie pairs under the id, so later calls for it
	 * send the same cookies. Without a Location header, success receives undefined.
	 */
	@Override
	public void appendConvertAsync() {
		output.append("this.convertAsync = function(configuration, success, error) {\n");
		output.append("    var documentId;\n");
		writeRequest("post", "/convert/async", false, false);
		output.append("            var progressUrl = res.headers[\"location\"];\n");
		output.append("            if (progressUrl) {\n");
		output.append("                documentId = progressUrl.substring(progressUrl.lastIndexOf(\"/\") + 1);\n");
		output.append("                var cookieHeader = res.headers['set-cookie'];\n");
		output.append("                if (cookieHeader) {\n");
		// A sticky entry is created only when cookies arrive. It also remembers
		// configuration.keepDocument for the later getDocument call.
		output.append("                    if (!stickyMap[documentId]) {\n");
		output.append("                        stickyMap[documentId] = { 'cookies': {}, 'keepDocument': configuration.keepDocument };\n");
		output.append("                    }\n");
		output.append("                    cookieHeader.forEach((item) => {\n");
		// The name is taken before the first '=' and the value up to the first ';'. For example,
		// 'route=r1; Path=/' stores route → r1.
		output.append("                        var name = item.substring(0, item.indexOf('='));\n");
		output.append("                        var value = item.substring(item.indexOf('=') + 1, item.indexOf(';'));\n");
		output.append("                        stickyMap[documentId]['cookies'][name] = value;\n");
		output.append("                    });\n");
		output.append("                }\n");
		output.append("            }\n");
		writeSuccessCallback("documentId");
		writeResponseHandler(true, true);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.write(JSON.stringify(configuration));\n");
		output.append("    req.end();\n");
		output.append("}\n");
	}


	@Override
	public void appendGetProgress() {
		// Progress calls send the sticky cookies but never remove the entry, because the path is
		// not /document.
		output.append("this.getProgress = function(documentId, success, error) {\n");
		writeRequest("get", "/progress", true, false);				
		writeSuccessCallback("JSON.parse(responseText)");
		writeResponseHandler(false, false);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.end();\n");
		output.append("}\n");
	}


	@Override
	public void appendGetDocument() {
		output.append("this.getDocument = function(documentId, success, error) {\n");
		// A JSON fetch on /document removes the sticky entry unless keepDocument was set.
		writeRequest("get", "/document", true, false);				
		writeSuccessCallback("JSON.parse(responseText)");
		writeResponseHandler(false, false);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.end();\n");
		output.append("}\n");
	}


	@Override
	public void appendGetDocumentMetadata() {
		// The path ends in "metadata", so the sticky entry is kept.
		output.append("this.getDocumentMetadata = function(documentId, success, error) {\n");
		writeRequest("get", "/document/metadata", true, false);				
		writeSuccessCallback("JSON.parse(responseText)");
		writeResponseHandler(false, false);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.end();\n");
		output.append("}\n");
	}


	@Override
	public void appendGetDocumentAsBinary() {
		// Shares the removal rule of getDocument, but the body can be piped into writeStream.
		output.append("this.getDocumentAsBinary = function(documentId, writeStream, success, error) {\n");
		writeRequest("get", "/document", true, true);				
		writeSuccessCallback("responseText");
		writeErrorHandler(false, false, true);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.end();\n");
		output.append("}\n");
	}


	@Override
	public void appendDeleteDocument() {
		output.append("this.deleteDocument = function(documentId, success, error) {\n");
		writeRequest("delete", "/document", true, false);				
		// An empty return value means success is called without arguments. The emitted code also
		// drops the sticky entry for this id.
		writeSuccessCallback("");
		writeResponseHandler(false, false);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.end();\n");
		output.append("}\n");
	}


	@Override
	public void appendGetVersion() {
		output.append("this.getVersion = function(success, error) {\n");
		writeRequest("get", "/version", false, false);				
		writeSuccessCallback("JSON.parse(responseText)");
		writeResponseHandler(false, false);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.end();\n");
		output.append("}\n");
	}
	
	
	@Override
	public void appendVersionConstant() {
		// The version is inserted unquoted, so getApiVersion must return text that is a valid
		// JavaScript expression.
		output.append("Object.defineProperty(PDFreactor, 'VERSION', {\n");
		output.append("    value: ");
		output.append(getApiVersion());
		output.append("\n");
		output.append("});\n");
	}	
	

	@Override
	public void appendGetStatus() {
		output.append("this.getStatus = function(success, error) {\n");
		writeRequest("get", "/status", false, false);				
		writeSuccessCallback("");
		writeResponseHandler(false, false);
		output.append("        });\n");
		output.append("    });\n");
		writeConnectionErrorHandler();
		output.append("    req.end();\n");
		output.append("}\n");
	}

	
	@Override
	public void appendGetProgressUrl() {
		// Returns undefined for a missing id. The URL has no .json or .bin suffix and no apiKey
		// parameter.
		output.append("this.getProgressUrl = function(documentId) {\n");
		output.append("    if (documentId) {\n");
		output.append("        return serviceUrl + \"/progress/\" + documentId;\n");
		output.append("    }\n");
		output.append("}\n");
	}


	@Override
	public void appendGetDocumentUrl() {
		output.append("this.getDocumentUrl = function(documentId) {\n");
		output.append("    if (documentId) {\n");
		output.append("        return serviceUrl + \"/document/\" + documentId;\n");
		output.append("    }\n");
		output.append("}\n");
	}

	
	@Override
	public void appendExtras() {
		output.append("Object.defineProperty(self, 'headers', {\n");
		output.append("    value: headers\n");
		output.append("});\n");		
	}

	
	@Override
	public void appendTrailer() {
		output.append("Object.defineProperty(self, 'cookies', {\n");
		output.append("    value: cookies\n");
		output.append("});\n");		
	}
	
	
	@Override
	public void appendClose() {
		// Exposes the closure's apiKey as a non-writable self.apiKey. writeRequest's emitted code
		// checks this property before adding the apiKey query parameter.
		output.append("Object.defineProperty(self, 'apiKey', {\n");
		output.append("    value: apiKey\n");
		output.append("});\n");		
	}


}
