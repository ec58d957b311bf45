/*
 * Generates the Python client library by appending Python source text to the inherited output
 * buffer. writeHeader emits the license, imports, and a PDFreactor class with read-only headers
 * and cookies properties backed by name-mangled dicts. It then calls each operation emitter in
 * order and adds the version constant. Each emitted line carries fixed indentation so it lands in
 * the class or method body, which is why no closing text is needed. The shared request code from
 * appendRequestBody picks urllib2 or urllib.request at runtime from sys.version_info and maps HTTP
 * errors to exceptions.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;

/**
 * PythonGenerator implements a Python generator for the client
 * wrapper library of the PDFreactor web service API.
 */
public class PythonGenerator extends WebServiceCodeGenerator implements WebServiceOperations {

  /**
   * Used as the generator name only; the output path spells its directory as lowercase "python".
   */
  private static final String LANGUAGE = "Python";

  @Override
  protected void writeHeader() {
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
    // Class-level default that the constructor overwrites per instance.
    output.append("    url = \"\"\n");
    output.append("    def __init__(self,url=\"http://localhost:9423/service/rest\"):\n");
    output.append("        \"\"\"Constructor\"\"\"\n");
    output.append("        self.url = url\n");
    output.append("        self.__headers = {}\n");
    output.append("        self.__cookies = {}\n");

    convert();

    convertAsBinary();

    convertAsync();

    getProgress();

    getDocument();

    getDocumentAsBinary();

    deleteDocument();

    getVersion();

    getStatus();

    getDocumentUrl();
    getProgressUrl();

    appendVersionConstant();

    writeHelpers();

    writeTrailer();
  }

  /**
   * Reads the response body into result and adds no dedicated 503 branch.
   */
  private void appendRequest(final String method, final String path, final String format) {
    appendRequestBody(method, path, format, true, null);
  }

  /**
   * Emits a method body indented eight spaces. It expects config for POST, and documentId for
   * non-POST calls with a format, as parameters of the enclosing method. It leaves result and
   * response for the caller's appended lines.
   */
  private void appendRequestBody(final String method, final String path, final String format, final boolean hasResult, final String unavailableMessage) {
    // Decides whether error messages come from the raw body or from the error field of the decoded
    // JSON body.
    final boolean isBinary = "bin".equals(format);
    output.append("        url = self.url + \"" + path + "\"\n");
    output.append("        result = \"\"\n");
    // This binds the same dict as self.__headers, so the Content-type and Cookie entries set next
    // are written into the instance's own headers and stay visible through the headers property.
    output.append("        headers = self.__headers\n");
    output.append("        headers['Content-type'] = 'application/json'\n");
    // Joins pairs with "; ", e.g. {'a': '1', 'b': '2'} gives "a=1; b=2"; with no cookies the
    // header is an empty string.
    output.append("        headers['Cookie'] = '; '.join(['%s=%s' % (key, value) for (key, value) in self.__cookies.items()])\n");
    output.append("        req = None\n");
    // HTTPError is imported before the try so the except clause below can name it on either Python
    // version.
    output.append("        if sys.version_info[0] == 2:\n");
    output.append("            from urllib2 import HTTPError\n");
    output.append("        else:\n");
    output.append("            from urllib.error import HTTPError\n");
    output.append("        try:\n");
    if (method.equals("post")) {
      // For POST the format is appended directly, e.g. "/convert" becomes "/convert.json";
      // convertAsync passes null and keeps "/convert/async".
      if (format != null && format.length() > 0) {
        output.append("            url = url + \"." + format + "\"\n");
      }
      output.append("            if sys.version_info[0] == 2:\n");
      output.append("                import urllib2\n");
      output.append("                from urllib2 import URLError\n");
      output.append("                options = json.dumps(config)\n");
      output.append("                req = urllib2.Request(url, options, headers)\n");
      output.append("                response = urllib2.urlopen(req)\n");
      output.append("            else:\n");
      output.append("                import urllib.request\n");
      output.append("                options = json.dumps(config)\n");
      output.append("                req = urllib.request.Request(url, options.encode(), headers)\n");
      output.append("                response = urllib.request.urlopen(req)\n");
    } else {
      // The id and extension are added only when a format is given; getVersion and getStatus pass
      // null, so their paths are used as written and need no documentId.
      if (format != null && format.length() > 0) {
        output.append("            url = url + \"/\" + documentId + \"." + format + "\"\n");
      }
      output.append("            if sys.version_info[0] == 2:\n");
      output.append("                import urllib2\n");
      output.append("                from urllib2 import URLError\n");
      output.append("                req = urllib2.Request(url, None, headers)\n");
      // Overriding get_method sets the HTTP verb, e.g. DELETE for deleteDocument, since a request
      // without data would otherwise be sent as GET.
      output.append("                req.get_method = lambda: \"" + method.toUpperCase() + "\"\n");
      output.append("                response = urllib2.urlopen(req)\n");
      output.append("            else:\n");
      output.append("                import urllib.request\n");
      output.append("                req = urllib.request.Request(url, None, headers)\n");
      output.append("                req.get_method = lambda: \"" + method.toUpperCase() + "\"\n");
      output.append("                response = urllib.request.urlopen(req)\n");
    }
    // convertAsync and getStatus pass false, leaving result as the empty string.
    if (hasResult) {
      output.append("            result = response.read()\n");
    }
    // The service marker is checked in both its given and lowercase spelling before any status is
    // interpreted.
    output.append("        except HTTPError as e:\n");
    output.append("            if '");
    output.append("X-RO-Service");
    output.append("' not in e.headers.keys() and '");
    output.append("X-RO-Service".toLowerCase());
    output.append("' not in e.headers.keys():\n");
    output.append("                raise Exception('");
    output.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
        "' + self.url + '"));
    output.append("')\n");
    // Checked in the order 422, 404, 400, 500, optional 503, then any other code above 400.
    output.append("            elif (e.code == 422):\n");
    if (isBinary) {
      output.append("                raise Exception(e.read())\n");
    } else {
      output.append("                raise Exception(json.loads(e.read())['error'])\n");
    }
    output.append("            elif (e.code == 404):\n");
    output.append("                raise Exception(\"Document with the given ID was not found.\")\n");
    output.append("            elif (e.code == 400):\n");
    output.append("                raise Exception(\"Invalid configuration.");
    if (isBinary) {
      output.append(" \" + e.read())\n");
    } else {
      output.append(" \" + json.loads(e.read())['error'])\n");
    }
    output.append("            elif (e.code == 500):\n");
    if (isBinary) {
      output.append("                raise Exception(e.read())\n");
    } else {
      output.append("                raise Exception(json.loads(e.read())['error'])\n");
    }
    if (unavailableMessage != null && unavailableMessage.length() > 0) {
      output.append("            elif (e.code == 503):\n");
      output.append("                raise Exception(\"" + unavailableMessage + "\")\n");
    }
    output.append("            elif (e.code > 400):\n");
    output.append("                raise Exception('");
    output.append("PDFreactor Web Service error.");
    if (isBinary) {
      output.append(" ' + e.read())\n");
    } else {
      output.append(" ' + json.loads(e.read())['error'])\n");
    }
    // Exceptions raised inside the HTTPError handler are not caught here, since sibling except
    // clauses do not catch each other's raises. Other failures, such as connection errors, are
    // wrapped with their reason.
    output.append("        except Exception as e:\n");
    output.append("            raise Exception('");
    output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
        "' + self.url + '", "' + str(e.reason) + '"));
    output.append("')\n");
  }

  @Override
  protected void writeClosing() {
  }

  @Override
  protected void beginConfiguration() {
  }

  @Override
  protected void endConfiguration() {
  }

  /**
   * Emits a class nested four spaces deep inside PDFreactor, one attribute per member, valued like
   * the PHP enums: the string value when present, else the member name.
   */
  @Override
  protected void writeEnum(final ApiEnum enumType) {
    output.append("    class " + enumType.getName() + ":\n");
    for (final String member : enumType.getMembers().keySet()) {
      output.append("        ");
      output.append(member);
      output.append(" = \"");
      if (enumType.hasStringValue()) {
        output.append(enumType.getValue(member));
      } else {
        output.append(member);
      }
      output.append("\"\n");
    }
  }

  @Override
  protected void writeType(final ComplexType type) {
  }

  @Override
  protected void writeProperty(final String name, final String[] methodParameterTypes, final Object defaultValue, final boolean terminating, final boolean relaxed, final String... parameterNames) {
  }

  /**
   * Yields python/lib/PDFreactor.py with the platform's separator.
   */
  @Override
  protected String getOutputFileName() {
    return "python" + File.separator + "lib" + File.separator + "PDFreactor.py";
  }

  /**
   * The optional first argument is passed to create as the class name, or null when none is given,
   * and the resulting generator is run.
   */
  public static void main(final String[] args) {
    String className = null;
    if (args.length > 0) {
      className = args[0];
    }
    create(PythonGenerator.class, className).run();
  }

  /**
   * Prefixes each license line with "# "; no header or footer override is given here.
   */
  @Override
  public String getLinePrefix() {
    return "# ";
  }

  @Override
  public String getGeneratorName() {
    return LANGUAGE;
  }

  @Override
  public void convert() {
    output.append("    def convert(self,config):\n");
    appendRequest("post", "/convert", "json");
    output.append("        return json.loads(result)\n");
  }

  @Override
  public void convertAsBinary() {
    output.append("    def convertAsBinary(self,config):\n");
    appendRequest("post", "/convert", "bin");
    output.append("        return result\n");
  }

  /**
   * Passes no format and no result reading, so the URL stays "/convert/async" and only the
   * response object is used afterwards.
   */
  @Override
  public void convertAsync() {
    output.append("    def convertAsync(self,config):\n");
    appendRequestBody("post", "/convert/async", null, false, "Asynchronous conversions are unavailable.");
    // These lines read the response variable left by the request code. get is available on the
    // message API of both Python 2 and Python 3.
    output.append("        if (response != None and response.info() != None):\n");
    output.append("            location = response.info().get(\"Location\")\n");
    output.append("            if (location != None):\n");
    // Slices after the last slash, e.g. a Location ending in "/document/abc" returns "abc".
    output.append("                return location[location.rfind(\"/\")+1:len(location)]\n");
    output.append("        return None\n");
  }

  @Override
  public void getProgress() {
    output.append("    def getProgress(self,documentId):\n");
    appendRequest("get", "/progress", "json");
    output.append("        return json.loads(result)\n");
  }

  @Override
  public void getDocument() {
    output.append("    def getDocument(self,documentId):\n");
    appendRequest("get", "/document", "json");
    output.append("        return json.loads(result)\n");
  }

  @Override
  public void getDocumentAsBinary() {
    output.append("    def getDocumentAsBinary(self,documentId):\n");
    appendRequest("get", "/document", "bin");
    output.append("        return result\n");
  }

  /**
   * The emitted method reads the body but returns nothing; the URL becomes "/document/<id>.json".
   */
  @Override
  public void deleteDocument() {
    output.append("    def deleteDocument(self,documentId):\n");
    appendRequest("delete", "/document", "json");
  }

  /**
   * The extension is part of the path, and the format is null, so no documentId is appended.
   */
  @Override
  public void getVersion() {
    output.append("    def getVersion(self):\n");
    appendRequest("get", "/version.json", null);
    output.append("        return json.loads(result)\n");
  }

  /**
   * The generated method returns None; success means no exception was raised.
   */
  @Override
  public void getStatus() {
    output.append("    def getStatus(self):\n");
    appendRequestBody("get", "/status", null, false, "PDFreactor Web Service is unavailable.");
  }

  /**
   * Builds the URL by string concatenation, with no request and no file extension.
   */
  @Override
  public void getProgressUrl() {
    output.append("    def getProgressUrl(self,documentId):\n");
    output.append("        return self.url + \"/progress/\" + documentId\n");
  }

  @Override
  public void getDocumentUrl() {
    output.append("    def getDocumentUrl(self,documentId):\n");
    output.append("        return self.url + \"/document/\" + documentId\n");
  }

  /**
   * Written as a class attribute exactly as getVersion2 returns it.
   */
  @Override
  public void appendVersionConstant() {
    output.append("    VERSION = ");
    output.append(getVersion2());
    output.append("\n");
  }

  /**
   * Emits no helper code for Python.
   */
  @Override
  public void writeHelpers() {
    return;
  }

  @Override
  public void writeTrailer() {
  }

}
