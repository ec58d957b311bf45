/*
 * Generates the source of a Python client class for the PDFreactor web service as text in the
 * inherited output buffer. writeHeader writes the imports, the class with read-only headers and
 * cookies properties over name-mangled private dicts, the constructor and every endpoint method.
 * Each request method is built by writeRequestBody, which chooses at run time between urllib2 on
 * Python 2 and urllib.request on Python 3, then maps HTTPError codes to exceptions. As in the
 * generated PHP client, a stickyMap carries the cookies from convertAsync into later calls for the
 * same document id. Enums become nested classes, complex types produce nothing, and main runs the
 * generator from the command line.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;

import java.io.File;
import java.util.Set;

/**
 * Generates the Python client library for the PDFreactor web service.
 */
public class PythonClientGenerator extends WebServiceCodeGenerator implements ClientTemplate {

    /**
     * Used in the User-Agent strings and as the generator name.
     */
    private static final String language = "Python";

    @Override
    protected void writeHeader() {
        writeLicenseHeader();
        output.append("import json\n");
        output.append("import sys\n");
        // The properties have no setters, so callers change headers and cookies by mutating the
        // returned dicts.
        output.append("class PDFreactor:\n    @property\n");
        output.append("    def headers(self):\n");
        output.append("        return self.__headers\n");
        output.append("    @property\n");
        output.append("    def cookies(self):\n");
        output.append("        return self.__cookies\n");
        // Class-level default, replaced by the instance attribute that the constructor sets.
        output.append("    url = \"\"\n");
        output.append("    def __init__(self,url=\"").append("http://localhost:9423/service/rest").append("\"):\n");
        output.append("        \"\"\"Constructor\"\"\"\n");
        output.append("        self.url = url\n");
        // An explicit None bypasses the default argument, so it is mapped back to the default URL
        // here.
        output.append("        if (url is None):\n");
        output.append("            self.url = \"").append("http://localhost:9423/service/rest").append("\"\n");
        output.append("        self.__headers = {}\n");
        output.append("        self.__cookies = {}\n");
        output.append("        self.stickyMap = {}\n");
        // Every writer emits code at four- or eight-space indentation inside the class. Python
        // needs no closing token, which is why writeClosing is empty.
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
        writeVersion();
        writeTrailer();
        writeEpilogue();
    }

    /**
     * Reads the response body into result and adds no dedicated 503 branch.
     */
    private void writeRequest(String method, String path, String format, boolean hasDocumentId) {
        writeRequestBody(method, path, format, true, hasDocumentId, null);
    }

    /**
     * The emitted code expects config for POST and documentId for document calls to be parameters
     * of the enclosing method. It leaves response and result as locals for the code the caller
     * appends. With readResult false, result stays "".
     */
    private void writeRequestBody(String method, String path, String format, boolean readResult, boolean hasDocumentId, String unavailableMessage) {
        // A null format, as used by async, version and status, counts as JSON when error bodies
        // are decoded.
        boolean isBinary = "bin".equals(format);
        output.append("        url = self.url + \"").append(path).append("\"\n");
        output.append("        result = \"\"\n");
        //HEADERS
        output.append("        if len(self.__headers.keys()) == False:\n");
        output.append("            headers = self.__headers\n");
        output.append("        else :\n");
        output.append("            headers = {}\n");
        output.append("            for (key, value) in self.__headers.items():\n");
        output.append("                lcKey = key.lower()\n");
        output.append("                if lcKey != \"content-type\" and lcKey != \"range\" and lcKey != \"user-agent\":\n");
        output.append("                    headers[key] = value\n");
        output.append("        headers['Content-Type'] = 'application/json'\n");
        // Joins cookies as "a=1; b=2", or gives an empty string when there are none.
        output.append("        headers['Cookie'] = '; '.join(['%s=%s' % (key, value) for (key, value) in self.__cookies.items()])\n");
        output.append("        headers['User-Agent'] = '").append(String.format("PDFreactor %s API v%s", language, getVersion2())).append("'\n");
        output.append("        headers['").append("X-RO-User-Agent").append("'] = '").append(String.format("PDFreactor %s API v%s", language, getVersion2())).append("'\n");


        if (hasDocumentId) {
            output.append("        if (documentId in self.stickyMap):\n");
            // The separator is added only when instance cookies exist, so global a=1 and sticky
            // s=x give "a=1; s=x" with no leading "; ".
            output.append("            if (self.__cookies):\n");
            output.append("                headers['Cookie'] += '; '\n");
            output.append("            headers['Cookie'] += '; '.join(['%s=%s' % (key, value) for (key, value) in self.stickyMap[documentId]['cookies'].items()])\n");
            // As in the PHP generator, the entry is removed after its cookies were copied into the
            // header: always on delete, and on a fetch only when keepDocument is not True.
            if (path.endsWith("document")) { //clear sticky data
                if (method.equalsIgnoreCase("delete")) {
                    output.append("        if documentId in self.stickyMap:\n");
                } else {
                    output.append("        if documentId in self.stickyMap and self.stickyMap[documentId]['keepDocument'] != True:\n");
                }
                output.append("            del self.stickyMap[documentId]\n");
            }
        }
        output.append("        req = None\n");
        // Only HTTPError is imported here, so that both except clauses below can name it on either
        // Python version.
        output.append("        if sys.version_info[0] == 2:\n"); //python 2 vs 3
        output.append("            from urllib2 import HTTPError\n");
        output.append("        else:\n");
        output.append("            from urllib.error import HTTPError\n");
        output.append("        try:\n");
        // The method name is compared case-sensitively, so only the lowercase "post" takes this
        // branch. A format gives "/convert" + ".json", while a null format leaves "/convert/async"
        // unchanged.
        if (method.equals("post")) {
            if (format != null && format.length() > 0) {
                output.append("            url = url + \".").append(format).append("\"\n");
            }
            output.append("            if sys.version_info[0] == 2:\n");
            output.append("                import Cookie\n");
            // The import binds SimpleCookie in the generated method's local scope, where
            // convertAsync's appended code uses it.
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
            // Python 3 requires a bytes body, hence encode().
            output.append("                req = urllib.request.Request(url, options.encode(), headers)\n");
            output.append("                response = urllib.request.urlopen(req)\n");

        } else {
            if (format != null && format.length() > 0) {
                // For example, getProgress requests self.url + "/progress/" + documentId +
                // ".json". With a null format, no id or suffix is added.
                output.append("            url = url + \"/\" + documentId + \".").append(format).append("\"\n");
            }
            output.append("            if sys.version_info[0] == 2:\n");
            output.append("                import urllib2\n");
            output.append("                from urllib2 import URLError\n");
            output.append("                req = urllib2.Request(url, None, headers)\n");
            // A Request without data defaults to GET, so get_method is replaced to send the
            // intended verb, such as DELETE.
            output.append("                req.get_method = lambda: \"").append(method.toUpperCase()).append("\"\n");
            output.append("                response = urllib2.urlopen(req)\n");
            output.append("            else:\n");
            output.append("                import urllib.request\n");
            output.append("                req = urllib.request.Request(url, None, headers)\n");
            output.append("                req.get_method = lambda: \"").append(method.toUpperCase()).append("\"\n");
            output.append("                response = urllib.request.urlopen(req)\n");
        }
        if (readResult) {
            output.append("            result = response.read()\n");
        }
        // HTTPError is handled first. Exceptions raised inside this handler are not caught by the
        // except Exception clause below.
        output.append("        except HTTPError as e:\n");
        output.append("            if (e.code == 422):\n");
        if (isBinary) {
            output.append("                raise Exception(e.read())\n");
        } else {
            output.append("                raise Exception(json.loads(e.read())['error'])\n");
        }
        output.append("            elif (e.code == 404):\n");
        output.append("                raise Exception(\"").append("Document with the given ID was not found.").append("\")\n");
        output.append("            elif (e.code == 400):\n");
        output.append("                raise Exception(\"").append("Invalid configuration.");
        if (isBinary) {
            output.append(" \" + e.read())\n");
        } else {
            output.append(" \" + json.loads(e.read())['error'])\n");
        }
        output.append("            elif (e.code == 413):\n");
        output.append("                raise Exception(\"").append("The configuration is too large to process.").append("\")\n");
        output.append("            elif (e.code == 500):\n");
        if (isBinary) {
            output.append("                raise Exception(e.read())\n");
        } else {
            output.append("                raise Exception(json.loads(e.read())['error'])\n");
        }
        if (unavailableMessage != null && unavailableMessage.length() > 0) {
            output.append("            elif (e.code == 503):\n");
            output.append("                raise Exception(\"").append(unavailableMessage).append("\")\n");
        }
        // Any other error code above 400, e.g. 401, gives "PDFreactor Web Service error (status:
        // 401).".
        output.append("            elif (e.code > 400):\n");
        output.append("                raise Exception('").append(String.format("PDFreactor Web Service error (status: %s).", "' + str(e.code) + '")).append("')\n");
        output.append("        except Exception as e:\n");
        // The message includes e.reason, as carried by URLError connection failures.
        output.append("            raise Exception('").append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)", "' + self.url + '", "' + str(e.reason) + '")).append("')\n");
    }

    @Override
    protected void writeClosing() {
        //do nothing
    }

    @Override
    protected void beginConfiguration() {
    }

    @Override
    protected void endConfiguration() {
    }

    @Override
    protected void writeEnum(ApiEnum apiEnum) {
        // The enum class is indented like the methods, so it is written as a member of the
        // generated class. Its value falls back to the member name when the enum has no string
        // value.
        output.append("    class ").append(apiEnum.getName()).append(":\n");
        Set<String/*member*/> members = apiEnum.getMembers().keySet();
        for (String member : members) {
            output.append("        ").append(member).append(" = \"");
            if (apiEnum.hasStringValue()) {
                output.append(apiEnum.getValue(member));
            } else {
                output.append(member);
            }
            output.append("\"\n");
        }
    }

    @Override
    protected void writeType(ComplexType type) {
        //do nothing
    }

    @Override
    protected void writeProperty(String property, String[] targetRelativeLocation, Object type, boolean subclass, boolean array, String... values) {
        //do nothing
    }

    @Override
    protected String getOutputFileName() {
        // Uses the fixed lowercase directory python, not the language constant.
        return "python" + File.separator + "lib" + File.separator + "PDFreactor.py";
    }

    /**
     * Passes the first command-line argument, or null when there is none, to the inherited create
     * factory and runs the resulting generator.
     */
    public static void main(String[] args) {
        String className = null;
        if (args.length > 0) {
            className = args[0];
        }
        create(PythonClientGenerator.class, className).run();
    }

    @Override
    public String getLinePrefix() {
        // Prefix for license header lines, making each one a Python comment.
        return "# ";
    }

    @Override
    public String getGeneratorName() {
        return language;
    }

    @Override
    public void writeConvert() {
        output.append("    def convert(self,config):\n");
        writeRequest("post", "/convert", "json", false);
        output.append("        return json.loads(result)\n");

    }

    @Override
    public void writeConvertAsBinary() {
        output.append("    def convertAsBinary(self,config):\n");
        // The same endpoint with the ".bin" suffix, returning the raw bytes.
        writeRequest("post", "/convert", "bin", false);
        output.append("        return result\n");
    }

    @Override
    public void writeConvertAsync() {
        output.append("    def convertAsync(self,config):\n");
        // readResult is false because only the response headers are used. A null format keeps the
        // URL at /convert/async.
        writeRequestBody("post", "/convert/async", null, false, false, "Asynchronous conversions are unavailable.");
        output.append("        documentId = None;\n");
        output.append("        if (response != None and response.info() != None):\n");
        output.append("            location = response.info().get(\"Location\")\n");
        output.append("            if (location != None):\n");
        // A Location of "/service/rest/progress/abc" yields the documentId "abc".
        output.append("                documentId = location[location.rfind(\"/\")+1:len(location)]\n");
        output.append("            cookieHeader = response.info().get(\"Set-Cookie\")\n");
        output.append("            if (cookieHeader != None):\n");
        // Each convertAsync call that receives cookies replaces any earlier entry for this id.
        // keepDocument defaults to False when config has no such key.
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
        // Requests self.url + "/progress/" + documentId + ".json".
        writeRequest("get", "/progress", "json", true);
        output.append("        return json.loads(result)\n");
    }

    @Override
    public void writeGetDocument() {
        output.append("    def getDocument(self,documentId):\n");
        writeRequest("get", "/document", "json", true);
        output.append("        return json.loads(result)\n");
    }

    @Override
    public void writeGetDocumentAsBinary() {
        output.append("    def getDocumentAsBinary(self,documentId):\n");
        writeRequest("get", "/document", "bin", true);
        output.append("        return result\n");
    }

    @Override
    public void writeDeleteDocument() {
        output.append("    def deleteDocument(self,documentId):\n");
        // The body is read but not returned. The sticky entry is always removed.
        writeRequest("delete", "/document", "json", true);
    }

    @Override
    public void writeGetVersion() {
        output.append("    def getVersion(self):\n");
        // The ".json" suffix is part of the path, because a null format adds no extension.
        writeRequest("get", "/version.json", null, false);
        output.append("        return json.loads(result)\n");
    }

    @Override
    public void writeGetStatus() {
        output.append("    def getStatus(self):\n");
        // Nothing is returned, so getStatus signals problems only by raising.
        writeRequestBody("get", "/status", null, false, false, "PDFreactor Web Service is unavailable.");
    }

    @Override
    public void writeGetProgressUrl() {
        output.append("    def getProgressUrl(self,documentId):\n");
        // Plain concatenation, so documentId must be a string; None raises a TypeError here.
        output.append("        return self.url + \"/progress/\" + documentId\n");
    }

    @Override
    public void writeGetDocumentUrl() {
        output.append("    def getDocumentUrl(self,documentId):\n");
        output.append("        return self.url + \"/document/\" + documentId\n");
    }

    @Override
    public void writeVersion() {
        // The version value is written without quotes, as a bare Python literal.
        output.append("    VERSION = ").append(getVersion2()).append("\n");
    }

    @Override
    public void writeTrailer() {
    }

    @Override
    public void writeEpilogue() {
    }

}
