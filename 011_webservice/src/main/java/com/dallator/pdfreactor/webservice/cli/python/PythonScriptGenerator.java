/*
 * Generates the Python client module as text: one PDFreactor class whose methods send JSON or
 * binary HTTP requests to the web service, with urllib imports that depend on the Python major
 * version. collectDefinitions appends the class header, then one client method per hook, then the
 * version field, all into the inherited output buffer in that order. Every request method goes
 * through writeRequest for the URL, headers, cookies and sticky-cookie handling.
 * writeErrorHandlers builds the status-code chain from a fresh ErrorTable. Enum classes come from
 * writeEnum, and the remaining ApiGenerator hooks are left empty.
 */
package com.dallator.pdfreactor.webservice.cli.python;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.cli.ApiGenerator;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils.ClientKind;

import java.io.File;

public class PythonScriptGenerator extends ApiGenerator implements ScriptGeneratorHooks {

    /**
     * Display name of the Python client kind, used in both User-Agent headers and as the language
     * name.
     */
    private static final String clientName = ClientKind.PYTHON.getDisplayName();


    /**
     * Python is indentation-sensitive, so every appended line carries exact leading spaces: four
     * for class members, eight for method bodies. The generated __init__ creates stickyMap, which
     * maps document IDs to cookies; convertAsync fills it and the document-ID requests read it.
     */
    @Override
    protected void collectDefinitions() {
        // Header
        writeLicenseHeader();

        output.append("import json\n");
        output.append("import sys\n");

        output.append("class PDFreactor:\n");
        output.append("    @property\n");
        output.append("    def headers(self):\n");
        output.append("        return self.__headers\n");
        output.append("    @property\n");
        output.append("    def cookies(self):\n");
        output.append("        return self.__cookies\n");

        output.append("    @property\n");
        output.append("    def apiKey(self):\n");
        output.append("        return self.__apiKey\n");
        output.append("    @apiKey.setter\n");
        output.append("    def apiKey(self, apiKey):\n");
        output.append("        self.__apiKey = apiKey\n");

        output.append("    url = \"\"\n");
        // If url is passed as None, the generated constructor falls back to the same default
        // address as the parameter default.
        output.append("    def __init__(self,url=\"").append("http://localhost:9423/service/rest").append("\"):\n");
        output.append("        \"\"\"Constructor\"\"\"\n");
        output.append("        self.url = url\n");
        output.append("        if (url is None):\n");
        output.append("            self.url = \"").append("http://localhost:9423/service/rest").append("\"\n");
        output.append("        self.__headers = {}\n");
        output.append("        self.__cookies = {}\n");
        output.append("        self.__apiKey = None\n");
        output.append("        self.stickyMap = {}\n");


        // Client Methods
        writeConvert();
        writeConvertAsBinary();
        writeConvertAsync();
        writeGetProgress();
        writeGetDocument();
        writeGetDocumentAsBinary();
        writeDeleteDocument();
        writeGetVersion();
        writeGetStatus();
        writeGetDocumentUrl();
        writeGetProgressUrl();

        // Class field containing the version number of the client.
        writeVersion();

        writeExtras();

        writeEnd();

        // Footer
        writeFooter();
    }


    /**
     * Method to write a request.
     *
     * @param method The HTTP method to be used.
     * @param path The path for the service.
     * @param format The file extension identifying the returntype
     * @param usesDocumentId <code>true</code> if the method uses a document id.
     */
    private void writeRequest(String method, String path, String format, boolean usesDocumentId) {
        // Shorthand for requests that read a result and are neither asynchronous nor conversions.
        writeRequest(method, path, format, true, usesDocumentId, false, false);
    }

    private void writeRequest(String method, String path, String format, boolean usesDocumentId, boolean asyncRequest, boolean convertRequest) {
        writeRequest(method, path, format, true, usesDocumentId, asyncRequest, convertRequest);
    }

    /**
     * Method to write a request.
     *
     * @param method The HTTP method to be used.
     * @param path The path for the service.
     * @param format The file extension identifying the returntype
     * @param returnsResult <code>true</code> if the method returns a result.
     * @param usesDocumentId <code>true</code> if the method uses a document id.
     * @param asyncRequest Indicates if this request handles asynchronous requests.
     * @param convertRequest Indicates if this request handles conversions.
     */
    private void writeRequest(String method, String path, String format, boolean returnsResult, boolean usesDocumentId, boolean asyncRequest, boolean convertRequest) {
        // Only the format "bin" switches to streamed or raw reads and to error bodies raised
        // without JSON parsing.
        boolean binary = "bin".equals(format);
        // Only POST requests send the config, so only they stamp the client name's string form and
        // the class VERSION into it; a None config is sent without these fields.
        if (method.equals("post")) {
            output.append("        if (config != None):\n");
            output.append("            config['clientName'] = \"").append(ClientKind.PYTHON).append("\"\n");
            output.append("            config['clientVersion'] = PDFreactor.VERSION;\n\n");
        }
        // The URL is the path, then "/" + documentId when used, then "." + format. For example,
        // getProgress yields self.url + "/progress/" + documentId + ".json", while the null format
        // in getVersion adds no extension.
        output.append("        url = self.url + \"").append(path);
        if (usesDocumentId) {
            output.append("/\" + documentId + \"");
        }
        if (format != null && format.length() > 0) {
            output.append(".").append(format);
        }
        output.append("\"\n");
        // The API key goes in as the first query parameter; none of the paths passed to this
        // method carry a query string.
        output.append("        if (self.apiKey != None):\n");
        output.append("            url += '?apiKey=' + self.apiKey\n");

        output.append("        result = \"\"\n");

        // Build headers map based on set headers excluding "Content-Type", "Range" and "User-Agent"
        output.append("        if len(self.__headers.keys()) == False:\n");
        // len(...) == False is true only for an empty dict, so the filtering loop runs only when
        // custom headers exist; keys are compared in lower case.
        output.append("            headers = self.__headers\n");
        output.append("        else :\n");
        output.append("            headers = {}\n");
        output.append("            for (key, value) in self.__headers.items():\n");
        output.append("                lcKey = key.lower()\n");
        output.append("                if lcKey != \"content-type\" and lcKey != \"range\" and lcKey != \"user-agent\":\n");
        output.append("                    headers[key] = value\n");

        // Set Content-Type
        output.append("        headers['Content-Type'] = 'application/json'\n");

        // Set Cookie header based on set cookies
        output.append("        headers['Cookie'] = '; '.join(['%s=%s' % (key, value) for (key, value) in self.__cookies.items()])\n");

        // Set User-Agent
        output.append("        headers['User-Agent'] = '").append(String.format("PDFreactor %s API v%s", clientName, getApiVersion())).append("'\n");
        // Set X-RO-User-Agent
        output.append("        headers['").append("X-RO-User-Agent").append("'] = '").append(String.format("PDFreactor %s API v%s", clientName, getApiVersion())).append("'\n");

        // Requests on a document from convertAsync add that document's stored cookies after the
        // user cookies. The '; ' separator is inserted only when user cookies exist.
        if (usesDocumentId) {
            // Add cookies for respective request
            output.append("        if (documentId in self.stickyMap):\n");
            output.append("            if (self.__cookies):\n");
            output.append("                headers['Cookie'] += '; '\n");
            output.append("            headers['Cookie'] += '; '.join(['%s=%s' % (key, value) for (key, value) in self.stickyMap[documentId]['cookies'].items()])\n");

            // Delete sticky cookie from map
            if (path.endsWith("document")) {
                // Only /document requests drop the stickyMap entry: DELETE always does, while GET
                // keeps the entry when the conversion was started with keepDocument True. Progress
                // requests never remove it.
                if (method.equalsIgnoreCase("delete")) {
                    output.append("        if documentId in self.stickyMap:\n");
                } else {
                    output.append("        if documentId in self.stickyMap and self.stickyMap[documentId]['keepDocument'] != True:\n");
                }
                output.append("            del self.stickyMap[documentId]\n");
            }
        }

        output.append("        req = None\n");
        // HTTPError is imported per Python major version before the try, because the except clause
        // below names it.
        output.append("        if sys.version_info[0] == 2:\n");
        output.append("            from urllib2 import HTTPError\n");
        output.append("        else:\n");
        output.append("            from urllib.error import HTTPError\n");

        output.append("        try:\n");
        // The POST body is the JSON-encoded config, which Python 3 needs as bytes via encode().
        // SimpleCookie is imported here so convertAsync can parse Set-Cookie afterwards.
        if (method.equals("post")) {
            output.append("            if sys.version_info[0] == 2:\n");
            output.append("                import Cookie\n");
            output.append("                from Cookie import SimpleCookie\n");
            output.append("                import urllib2\n");
            output.append("                from urllib2 import URLError\n");
            output.append("                options = json.dumps(config)\n");
            output.append("                req = urllib2.Request(url, options, headers)\n");
            output.append("                response = urllib2.urlopen(req)\n");
            output.append("            else:\n");
            output.append("                import http.cookies\n");
            output.append("                from http.cookies import SimpleCookie\n");
            output.append("                import urllib.request\n");
            output.append("                options = json.dumps(config)\n");
            output.append("                req = urllib.request.Request(url, options.encode(), headers)\n");
            output.append("                response = urllib.request.urlopen(req)\n");
        } else {
            // The request method has to be set before the request is sent
            output.append("            if sys.version_info[0] == 2:\n");
            output.append("                import urllib2\n");
            output.append("                from urllib2 import URLError\n");
            output.append("                req = urllib2.Request(url, None, headers)\n");
            // get_method is overridden so the request uses the exact verb, e.g. DELETE for
            // deleteDocument, since no body is given.
            output.append("                req.get_method = lambda: \"" + method.toUpperCase() + "\"\n");
            output.append("                response = urllib2.urlopen(req)\n");
            output.append("            else:\n");
            output.append("                import urllib.request\n");
            output.append("                req = urllib.request.Request(url, None, headers)\n");
            output.append("                req.get_method = lambda: \"" + method.toUpperCase() + "\"\n");
            output.append("                response = urllib.request.urlopen(req)\n");
        }

        // The response part
        if (binary) {
            // With a stream, the body is copied in 2048-byte chunks and the method returns None;
            // without one, the whole body is read into result.
            output.append("            if stream:\n");
            output.append("                CHUNK = 2 * 1024\n");
            output.append("                while True:\n");
            output.append("                    chunk = response.read(CHUNK)\n");
            output.append("                    if not chunk:\n");
            output.append("                        break\n");
            output.append("                    stream.write(chunk)\n");
            if (returnsResult) {
                output.append("                result = None\n");
                output.append("            else:\n");
                output.append("                result = response.read()\n");
            }
        } else if (returnsResult) {
            output.append("            result = response.read()\n");
        }
        output.append("        except HTTPError as e:\n");
        // The async and conversion flags select context-specific messages; binary requests raise
        // the raw body instead of the JSON 'error' field.
        writeErrorHandlers(asyncRequest, convertRequest, binary);

        // Catch all remaining, i.e. unknown and unwanted errors
        output.append("            elif (e.code > 400):\n");
        // The format placeholder is filled with Python concatenation, producing 'PDFreactor Web
        // Service error (status: ' + str(e.code) + ').' in the generated code.
        output.append("                raise Exception('").append(String.format("PDFreactor Web Service error (status: %s).", "' + str(e.code) + '")).append("')\n");
        output.append("        except Exception as e:\n");
        // Catch errors during connection
        output.append("            raise Exception('").append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)", "' + self.url + '", "' + str(e.reason) + '")).append("')\n");
    }

    /**
     * Emits an if/elif chain over e.code, one branch per ErrorTable entry in table order. A fresh
     * table per call keeps added context keys from carrying over between methods. The service URL
     * is passed as Python concatenation text, so the generated message shows self.url at runtime.
     * For 404 in convert, the branch raises the connection hint built around ' + self.url + ',
     * followed by json.loads(e.read())['error'].
     */
    private void writeErrorHandlers(boolean async, boolean convertMethod, boolean rawBody) {
        int index = 0;
        ErrorTable errorTable = new ErrorTable();
        errorTable.setServiceUrl("' + self.url + '");
        for (ErrorTable.ErrorEntry errorEntry : errorTable.getErrorEntries()) {
            // Keys are tried in the order added, async before convertMethod.
            if (async) {
                errorEntry.addKey("async");
            }
            if (convertMethod) {
                errorEntry.addKey("convertMethod");
            }
            output.append("            ");
            // The first branch is an if and each later one an elif, so the catch-all elif written
            // after this chain attaches to it.
            if (index++ > 0) {
                output.append("el");
            }
            output.append("if (e.code == ").append(errorEntry.getCode()).append("):\n");
            // There are three branch forms: fixed text plus body, fixed text alone, or body alone.
            // In the table, 413 and 503 use text alone, while 422 and 500 use body alone.
            if (errorEntry.hasMessage()) {
                output.append("                raise Exception('").append(errorEntry.getMessage());
                // The fixed text is followed by a space inside the Python literal before the body
                // is concatenated, e.g. 'Unauthorized. ' + e.read().
                if (errorEntry.includesBody()) {
                    if (rawBody) {
                        output.append(" ' + e.read())\n");
                    } else {
                        output.append(" ' + json.loads(e.read())['error'])\n");
                    }
                } else {
                    output.append("')\n");
                }
            } else if (errorEntry.includesBody()) {
                if (rawBody) {
                    output.append("                raise Exception(e.read())\n");
                } else {
                    output.append("                raise Exception(json.loads(e.read())['error'])\n");
                }
            }
        }
    }

    @Override
    protected void writeBody() {
        // not used with this implementation
    }

    @Override
    protected void initialize() {
        // not used with this implementation
    }

    @Override
    protected void finalizeOutput() {
        // not used with this implementation
    }

    /**
     * Emits a nested Python class whose attributes are strings. Each value is the enum's own
     * string value when it has one, otherwise the member name, so a member A without string values
     * becomes A = "A". Members come out in the key-set order of getMembers().
     */
    @Override
    protected void writeEnum(ApiEnum apiEnum) {

        output.append("    class " + apiEnum.getName() + ":\n");

        for (Object memberNameObject : apiEnum.getMembers().keySet()) {
            // Keys are cast from Object, so any non-String key in getMembers() throws
            // ClassCastException here.
            String memberName = (String) memberNameObject;
            output.append("        ").append(memberName).append(" = \"");
            if (apiEnum.hasStringValue()) {
                output.append(apiEnum.getValue(memberName));
            } else {
                output.append(memberName);
            }
            output.append("\"\n");
        }

    }

    @Override
    protected void writeComplexType(ComplexType type) {
        // not used with this implementation
    }

    @Override
    protected void writeMethod(String name, String[] paramNames, Object defaultReturnValue, boolean appendThis, boolean throwsLicenseException, String... paramTypesNames) {
        // not used with this implementation
    }

    @Override
    protected String getFileName() {
        // Relative path python/lib/PDFreactor.py built with the platform separator.
        return "python" + File.separator + "lib" + File.separator + "PDFreactor.py";
    }


    /**
     * Create the generator and run its process.
     *
     * @param args One optional argument: the output file.
     */
    public static void main(String[] args) {
        // Stays null when no argument is given and is handed to the inherited create factory as
        // is.
        String outputFile = null;
        if (args.length > 0) {
            outputFile = args[0];
        }
        create(PythonScriptGenerator.class, outputFile).run();
    }

    @Override
    public String getLinePrefix() {
        // Python line-comment marker followed by a space.
        return "# ";
    }

    @Override
    public String getLanguageName() {
        return clientName;
    }

    @Override
    public void writeConvert() {
        output.append("    def convert(self,config):\n");
        // Posts the config to /convert.json and parses the JSON reply; the conversion flag selects
        // the 404 connection-hint message.
        writeRequest("post", "/convert", "json", false, false, true);
        output.append("        return json.loads(result)\n");
    }

    @Override
    public void writeConvertAsBinary() {
        output.append("    def convertAsBinary(self,config,stream = None):\n");
        // Same endpoint with the .bin extension; if a stream is given, it receives the bytes and
        // the method returns None.
        writeRequest("post", "/convert", "bin", false, false, true);
        output.append("        return result\n");
    }

    @Override
    public void writeConvertAsync() {
        output.append("    def convertAsync(self,config):\n");
        // Posts to /convert/async.json with a null format and reads no result. The document ID is
        // the text after the last '/' in the Location header, so .../document/abc gives abc.
        writeRequest("post", "/convert/async.json", null, false, false, true, true);
        output.append("        documentId = None;\n");
        output.append("        if (response != None and response.info() != None):\n");
        output.append("            location = response.info().get(\"Location\")\n");
        output.append("            if (location != None):\n");
        output.append("                documentId = location[location.rfind(\"/\")+1:len(location)]\n");

        // keepDocument is copied from config, defaulting to False, and later decides whether a GET
        // on /document drops this entry; each cookie's value is stored under its name.
        output.append("            cookieHeader = response.info().get(\"Set-Cookie\")\n");
        output.append("            if (cookieHeader != None):\n");
        output.append("                self.stickyMap[documentId] = {'cookies': {}, 'keepDocument': config['keepDocument'] if ('keepDocument' in config) else False}\n");
        output.append("                cookies = SimpleCookie()\n");
        output.append("                cookies.load(cookieHeader)\n");
        output.append("                for name in cookies:\n");
        output.append("                    self.stickyMap[documentId]['cookies'][name] = cookies[name].value\n");
        output.append("        return documentId\n");
    }

    @Override
    public void writeGetProgress() {
        output.append("    def getProgress(self,documentId):\n");
        writeRequest("get", "/progress", "json", true);
        output.append("        return json.loads(result)\n");
    }

    @Override
    public void writeGetDocument() {
        output.append("    def getDocument(self,documentId):\n");
        // Uses the document ID, so it sends the stored cookies and removes the stickyMap entry
        // unless keepDocument was True.
        writeRequest("get", "/document", "json", true);
        output.append("        return json.loads(result)\n");
    }

    @Override
    public void writeGetDocumentAsBinary() {
        output.append("    def getDocumentAsBinary(self,documentId,stream = None):\n");
        writeRequest("get", "/document", "bin", true);
        output.append("        return result\n");
    }

    @Override
    public void writeDeleteDocument() {
        output.append("    def deleteDocument(self,documentId):\n");
        // Reads the result but returns nothing, and always removes the stickyMap entry.
        writeRequest("delete", "/document", "json", true);
    }

    @Override
    public void writeGetVersion() {
        output.append("    def getVersion(self):\n");
        writeRequest("get", "/version.json", null, false);
        output.append("        return json.loads(result)\n");
    }

    @Override
    public void writeGetStatus() {
        output.append("    def getStatus(self):\n");
        // Returns nothing, so a failing status shows only as a raised exception.
        writeRequest("get", "/status", null, false);
    }

    @Override
    public void writeGetProgressUrl() {
        output.append("    def getProgressUrl(self,documentId):\n");
        // Builds the URL text only, without extension, API key or request.
        output.append("        return self.url + \"/progress/\" + documentId\n");
    }

    @Override
    public void writeGetDocumentUrl() {
        output.append("    def getDocumentUrl(self,documentId):\n");
        output.append("        return self.url + \"/document/\" + documentId\n");
    }

    @Override
    public void writeVersion() {
        // Emitted without quotes, so the API version becomes a Python literal; POST requests send
        // it as clientVersion.
        output.append("    VERSION = ").append(getApiVersion()).append("\n");
    }

    @Override
    public void writeExtras() {
        // not used in this implementation
    }

    @Override
    public void writeEnd() {
        // not used in this implementation
    }

    @Override
    public void writeFooter() {
        // not used in this implementation
    }

}
