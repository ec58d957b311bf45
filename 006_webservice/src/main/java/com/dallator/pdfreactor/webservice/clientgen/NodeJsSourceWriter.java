/*
 * Emits the JavaScript source of a Node.js client for the conversion web service into the
 * inherited output buffer. writeHeader opens a constructor function holding per-instance headers,
 * cookies and a stickyMap of per-document cookies, picks the http or https module from the service
 * URL, then appends each API method inside it; writeClosing adds the VERSION constant and the
 * module export after the constructor. Each request-making method writer composes the same
 * fragments in a fixed order: writeRequest opens the request and response callbacks,
 * writeSuccessHandler branches on status, an error body fills the else branch, and the caller
 * closes both callbacks before writeConnectionErrorHandler and req.end(). The fragments leave
 * braces open for the next one, so that order must be kept.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;
import java.util.Set;

/**
 * Utility class to generate the PDFreactor Web Service NodeJs client.
 */
public class NodeJsSourceWriter extends WebServiceCodeGenerator implements ClientTemplate {

  /** The generator name. */
  private static final String NODEJS_NAME = "Node.js";

  /** {@inheritDoc} */
  @Override
  protected void writeHeader() {
    writeLicenseHeader();
    output.append("const url = require('url');\n");
    output.append("const PDFreactor = function(serviceUrl) {\n");
    output.append("var http;\n");
    output.append("var self = this;\n");
    output.append("var headers = {};\n");
    output.append("var cookies = {};\n");
    output.append("var stickyMap = {};\n");
    // The default URL is used whenever the constructor argument is falsy, so an empty string also
    // falls back to it.
    output.append("var serviceUrl = serviceUrl || '");
    output.append("http://localhost:9423/service/rest");
    output.append("';\n");
    // Only an exact 'https:' protocol selects the https module; any other protocol, or none, uses
    // plain http.
    output.append("if (url.parse(serviceUrl).protocol === 'https:') {\n");
    output.append("    http = require('https');\n");
    output.append("} else {\n");
    output.append("    http = require('http');\n");
    output.append("}\n");
    // The writers run in this order, so the generated methods appear in it; writeTrailer and
    // writeEpilogue must stay before the closing brace because the code they emit refers to the
    // constructor's local self, headers and cookies.
    writeConvert();
    writeConvertAsBinary();
    writeConvertAsync();
    writeGetProgress();
    writeGetDocument();
    writeGetDocumentAsBinary();
    writeDeleteDocument();
    writeGetStatus();
    writeGetVersion();
    writeGetDocumentUrl();
    writeGetProgressUrl();
    writeTrailer();
    writeEpilogue();
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  protected void writeClosing() {
    // VERSION is defined on the constructor after its closing brace, so it is a static property
    // rather than a per-instance one.
    writeVersion();
    output.append("module.exports = PDFreactor;\n");
  }

  /** {@inheritDoc} */
  @Override
  protected void beginConfiguration() {
    // nothing to do
  }

  /** {@inheritDoc} */
  @Override
  protected void endConfiguration() {
    // nothing to do
  }

  /** {@inheritDoc} */
  @Override
  protected void writeEnum(ApiEnum pEnum) {
    // The enum becomes an object property of the constructor; Object.defineProperty without flags
    // makes it non-writable, non-enumerable and non-configurable.
    output.append("Object.defineProperty(PDFreactor, '");
    output.append(pEnum.getName());
    output.append("', {\n");
    output.append("    value: {}");
    output.append("\n");
    output.append("});\n");
    // Each member becomes a string property of that object, whose value is the enum's string value
    // when it has one, otherwise the member name itself; a member A with no string value yields
    // PDFreactor.X.A === 'A' for an enum named X.
    for (String lMemberName : (Set<String>) (Set) pEnum.getMembers().keySet()) {
      output.append("Object.defineProperty(PDFreactor.");
      output.append(pEnum.getName());
      output.append(", '");
      output.append(lMemberName);
      output.append("', {\n");
      output.append("    value: '");
      if (pEnum.hasStringValue()) {
        output.append(pEnum.getValue(lMemberName));
      } else {
        output.append(lMemberName);
      }
      output.append("'\n");
      output.append("});\n");
    }
  }
  
  /**
   * No type or property code is emitted because the generated client sends the configuration as a
   * plain object through JSON.stringify.
   */
  @Override
  protected void writeType(ComplexType pType) {
    // nothing to do
  }

  @Override
  protected void writeProperty(String pName, String[] pTypeNames, Object pDefault, boolean pIsArray, boolean pRequired, String... pComment) {
    // nothing to do
  }

  @Override
  protected String getOutputFileName() {
    // The path is relative to the generator's output directory, e.g. nodejs/lib/PDFreactor.js
    // where the separator is '/'.
    return "nodejs"+File.separator+"lib"+File.separator+"PDFreactor.js";
  }

  /** {@inheritDoc} */
  @Override
  public String getHeader() {
    // These three strings form a JavaScript block comment: opener, per-line prefix and closer.
    return "/*";
  }

  /** {@inheritDoc} */
  @Override
  public String getLinePrefix() {
    return " * ";
  }

  /** {@inheritDoc} */
  @Override
  public String getFooter() {
    return " */";
  }
  
  /** {@inheritDoc} */
  @Override
  public String getGeneratorName() {
    return NODEJS_NAME;
  }

  /**
   * Creates the header for a request.
   * @param pMethod the HTTP method.
   * @param pPath the subpath.
   * @param pDocumentId the document ID if needed.
   * @param pIsBinary whether this is a binary stream instead of a JSON string.
   */
  private void writeRequest(String pMethod, String pPath, boolean pDocumentId, boolean pIsBinary) {
    // The URL is built from serviceUrl, the subpath, an optional '/' plus ID, and a suffix; for
    // "/progress" with an ID and JSON this emits serviceUrl + '/progress/' + documentId + '.json'.
    output.append("    var options = url.parse(");
    output.append("serviceUrl + '");
    output.append(pPath);
    if (pDocumentId) {
      output.append("/'");
      output.append(" + documentId + '");
    }
    if (pIsBinary) {
      output.append(".bin");
    } else {
      output.append(".json");
    }
    output.append("');\n");
    output.append("    options.headers = {};\n");
    // Caller headers are copied except the three the client sets itself; the comparison is
    // case-insensitive, so 'Range' and 'RANGE' are both dropped.
    output.append("    for (key in headers) {\n");
    output.append("        var lcKey = key.toLowerCase();\n");
    output.append("        if (lcKey !== \"user-agent\" && lcKey !== \"content-type\" && lcKey !== \"range\") {\n");
    output.append("            options.headers[key] = headers[key];\n");
    output.append("        }\n");
    output.append("    }\n");
    // The cookie header is reset on every request and then rebuilt from the global cookies.
    // Entries are separated by '; '.
    output.append("    options.headers.cookie = '';\n");
    // Content-Type is always application/json, also for GET, DELETE and binary requests; both
    // agent headers carry "PDFreactor Node.js API vN" with N from getVersion2().
    output.append("    options.headers['Content-Type'] = 'application/json';\n");
    output.append("    options.headers['User-Agent'] = '");
    output.append(String.format("PDFreactor %s API v%s", NODEJS_NAME, Integer.valueOf(getVersion2())));
    output.append("';\n");
    output.append("    options.headers['");
    output.append("X-RO-User-Agent");
    output.append("'] = '");
    output.append(String.format("PDFreactor %s API v%s", NODEJS_NAME, Integer.valueOf(getVersion2())));
    output.append("';\n");
    output.append("    options.method = '");
    output.append(pMethod);
    output.append("';\n");
    // Only the first entry gets no separator; cookies {a:'1', b:'2'} give the header "a=1; b=2".
    output.append("    for (var name in cookies) {\n");
    output.append("        if (cookies.hasOwnProperty(name)) {\n");
    output.append("            options.headers.cookie += (options.headers.cookie ? '; ' : '') + name + '=' + cookies[name];\n");
    output.append("        }\n");
    output.append("    }\n");
    // Sticky cookies captured from convertAsync are sent only on requests that carry a document
    // ID. They are appended after the global cookies with the same separator.
    if (pDocumentId) {
      output.append("    if (stickyMap[documentId]) {\n");
      output.append("        for (var name in stickyMap[documentId]['cookies']) {\n");
      output.append("            if (stickyMap[documentId]['cookies'].hasOwnProperty(name)) {\n");
      output.append("                options.headers.cookie += (options.headers.cookie ? '; ' : '') + name + '=' + stickyMap[documentId]['cookies'][name];\n");
      output.append("            }\n");
      output.append("        }\n");
      // For "/document" requests the sticky entry is dropped when the request is built, before any
      // response: always on delete, on get only when keepDocument was falsy. Subpaths such as
      // "/progress" keep it.
      if (pPath.endsWith("document")) {
        if (pMethod.equalsIgnoreCase("delete")) {
          output.append("        delete stickyMap[documentId];\n");
        } else {
          output.append("        if (!stickyMap[documentId]['keepDocument']) {\n");
          output.append("            delete stickyMap[documentId];\n");
          output.append("        }\n");
        }
      }
      output.append("    }\n");
    }

    // The body is accumulated as one string; with 'binary' encoding every byte maps to one
    // character, so callers receive the document as a byte string.
    output.append("    var responseText = '';\n");
    output.append("    var req = http.request(options, (res) => {\n");
    if (pIsBinary) {
      output.append("        res.setEncoding('binary');\n");
    } else {
      output.append("        res.setEncoding('utf8');\n");
    }
    output.append("        res.on('data', (chunk) => {\n");
    output.append("            responseText += chunk;\n");
    output.append("        });\n");
    // The fragment ends open inside the 'end' handler; the calling writer must close it and the
    // request callback.
    output.append("        res.on('end', () => {\n");
  }

  /**
   * Writes the header of the success handler.
   */
  private void writeSuccessHandler(String pResult) {
    // Statuses 200 through 204 inclusive count as success; the callback is optional, and an empty
    // pResult emits success() with no argument. The else branch is left open for writeErrorBody,
    // whose last brace closes it.
    output.append("            if (res.statusCode >= 200 && res.statusCode <= 204) {\n");
    output.append("                if (success) success(");
    output.append(pResult);
    output.append(");\n");
    output.append("            } else {\n");
  }

  /**
   * Writes the error handler.
   */
  private void writeErrorHandler(String pMessage503) {
    writeErrorBody(pMessage503, false);
  }

  /**
   * Writes the error handler.
   */
  private void writeErrorBody(String pMessage503, boolean pIsBinary) {
    // Statuses 422 and 500 pass on the server's message, parsed from the JSON error field or taken
    // as raw text in binary mode; 400 prefixes it with a fixed text; the 503 branch exists only
    // when a message is given.
    output.append("                var e;\n");
    output.append("                if (res.statusCode == 422) {\n");
    if (pIsBinary) {
      output.append("                    e = responseText;\n");
    } else {
      output.append("                    e = JSON.parse(responseText).error;\n");
    }
    output.append("                } else if (res.statusCode == 404) {\n");
    output.append("                    e = \"Document with the given ID was not found.\";\n");
    output.append("                } else if (res.statusCode == 400) {\n");
    output.append("                    e = \"Invalid configuration.");
    if (pIsBinary) {
      output.append(" \" + responseText;\n");
    } else {
      output.append(" \" + JSON.parse(responseText).error;\n");
    }
    output.append("                } else if (res.statusCode == 413) {\n");
    output.append("                    e = \"The configuration is too large to process.\";\n");
    output.append("                } else if (res.statusCode == 500) {\n");
    if (pIsBinary) {
      output.append("                    e = responseText;\n");
    } else {
      output.append("                    e = JSON.parse(responseText).error;\n");
    }
    if (pMessage503 != null) {
      output.append("                } else if (res.statusCode == 503) {\n");
      output.append("                    e = \"");
      output.append(pMessage503);
      output.append("\";\n");
    }
    output.append("                } else {\n");
    output.append("                    e = \"");
    // The format argument splices a JavaScript concatenation into the literal, so status 502
    // produces "PDFreactor Web Service error (status: 502).".
    output.append(String.format("PDFreactor Web Service error (status: %s).", "\" + res.statusCode + \""));
    output.append("\";\n");
    output.append("                }\n");
    output.append("                if (error) error(e);\n");
    output.append("            }\n");
  }

  /**
   * Writes the error handler for network, etc. problems.
   */
  private void writeConnectionErrorHandler() {
    // Network failures reach the same error callback as HTTP errors, with the service URL and the
    // underlying error in the message.
    output.append("    req.on('error', (e) => {\n");
    output.append("        if (error) error('");
    output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running",
        "' + serviceUrl + '"));
    output.append(" (' + e + ')');\n");
    output.append("    });\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeConvert() {
    // The request body is written only after the handlers are registered; req.end() then sends it.
    output.append("this.convert = function(configuration, success, error) {\n");
    writeRequest("post", "/convert", false, false);
    writeSuccessHandler("JSON.parse(responseText)");
    writeErrorHandler(null);
    // These two lines close the 'end' handler and the http.request callback opened by
    // writeRequest.
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.write(JSON.stringify(configuration));\n");
    output.append("    req.end();\n");
    output.append("};\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeConvertAsBinary() {
    output.append("this.convertAsBinary = function(configuration, success, error) {\n");
    writeRequest("post", "/convert", false, true);
    writeSuccessHandler("responseText");
    // The binary error body is used because a binary response is not parsed as JSON.
    writeErrorBody(null, true);
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.write(JSON.stringify(configuration));\n");
    output.append("    req.end();\n");
    output.append("};\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeConvertAsync() {
    output.append("this.convertAsync = function(configuration, success, error) {\n");
    // documentId is declared in the outer function so the response handler can set it and hand it
    // to success.
    output.append("    var documentId;\n");
    writeRequest("post", "/convert/async", false, false);
    output.append("            var progressUrl = res.headers[\"location\"];\n");
    output.append("            if (progressUrl) {\n");
    // The ID is the last path segment of the Location header; ".../progress/abc" yields "abc".
    output.append("                documentId = progressUrl.substring(progressUrl.lastIndexOf(\"/\") + 1);\n");
    output.append("                var cookieHeader = res.headers['set-cookie'];\n");
    output.append("                if (cookieHeader) {\n");
    output.append("                    if (!stickyMap[documentId]) {\n");
    // keepDocument is taken from the configuration at conversion time and later decides whether
    // fetching the document drops the entry.
    output.append("                        stickyMap[documentId] = { 'cookies': {}, 'keepDocument': configuration.keepDocument };\n");
    output.append("                    }\n");
    output.append("                    cookieHeader.forEach((item) => {\n");
    // Each Set-Cookie line is cut at its first '=' and first ';', so "n=v; Path=/" stores name n
    // with value v.
    output.append("                        var name = item.substring(0, item.indexOf('='));\n");
    output.append("                        var value = item.substring(item.indexOf('=') + 1, item.indexOf(';'));\n");
    output.append("                        stickyMap[documentId]['cookies'][name] = value;\n");
    output.append("                    });\n");
    output.append("                }\n");
    output.append("            }\n");
    // Success receives the extracted ID, which stays undefined when the response has no Location
    // header.
    writeSuccessHandler("documentId");
    // Only asynchronous conversion and the two status calls supply a 503 message; the other
    // methods report 503 through the generic status text.
    writeErrorHandler("Asynchronous conversions are unavailable.");
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.write(JSON.stringify(configuration));\n");
    output.append("    req.end();\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeGetProgress() {
    output.append("this.getProgress = function(documentId, success, error) {\n");
    writeRequest("get", "/progress", true, false);
    writeSuccessHandler("JSON.parse(responseText)");
    writeErrorHandler(null);
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    // GET requests write no body; req.end() alone sends them.
    output.append("    req.end();\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeGetDocument() {
    output.append("this.getDocument = function(documentId, success, error) {\n");
    writeRequest("get", "/document", true, false);
    writeSuccessHandler("JSON.parse(responseText)");
    writeErrorHandler(null);
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.end();\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeGetDocumentAsBinary() {
    output.append("this.getDocumentAsBinary = function(documentId, success, error) {\n");
    writeRequest("get", "/document", true, true);
    writeSuccessHandler("responseText");
    writeErrorBody(null, true);
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.end();\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeDeleteDocument() {
    output.append("this.deleteDocument = function(documentId, success, error) {\n");
    writeRequest("delete", "/document", true, false);
    // Deletion reports success with no argument.
    writeSuccessHandler("");
    writeErrorHandler(null);
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.end();\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeGetVersion() {
    output.append("this.getVersion = function(success, error) {\n");
    writeRequest("get", "/version", false, false);
    writeSuccessHandler("JSON.parse(responseText)");
    writeErrorHandler("PDFreactor Web Service is unavailable.");
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.end();\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeVersion() {
    output.append("Object.defineProperty(PDFreactor, 'VERSION', {\n");
    output.append("    value: ");
    // The version is emitted as a bare numeric literal, not a quoted string.
    output.append(getVersion2());
    output.append("\n");
    output.append("});\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeGetStatus() {
    output.append("this.getStatus = function(success, error) {\n");
    writeRequest("get", "/status", false, false);
    writeSuccessHandler("");
    writeErrorHandler("PDFreactor Web Service is unavailable.");
    output.append("        });\n");
    output.append("    });\n");
    writeConnectionErrorHandler();
    output.append("    req.end();\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeGetProgressUrl() {
    output.append("this.getProgressUrl = function(documentId) {\n");
    // Falsy IDs return undefined; unlike requests, these URLs carry no .json or .bin suffix.
    output.append("    if (documentId) {\n");
    output.append("        return serviceUrl + \"/progress/\" + documentId;\n");
    output.append("    }\n");
    output.append("}\n");
  }

  /** {@inheritDoc} */
  @Override
  public void writeGetDocumentUrl() {
    output.append("this.getDocumentUrl = function(documentId) {\n");
    output.append("    if (documentId) {\n");
    output.append("        return serviceUrl + \"/document/\" + documentId;\n");
    output.append("    }\n");
    output.append("}\n");
  }

  /**
   * Writes the definition of the headers property.
   */
  @Override
  public void writeTrailer() {
    // The property cannot be reassigned, but the object it holds stays mutable, so callers add
    // request headers through client.headers[name].
    output.append("Object.defineProperty(self, 'headers', {\n");
    output.append("    value: headers\n");
    output.append("});\n");
  }

  /**
   * Writes the definition of the cookies property.
   */
  @Override
  public void writeEpilogue() {
    // As with headers, cookies set on this object are sent with every request built by
    // writeRequest.
    output.append("Object.defineProperty(self, 'cookies', {\n");
    output.append("    value: cookies\n");
    output.append("});\n");
  }
}
