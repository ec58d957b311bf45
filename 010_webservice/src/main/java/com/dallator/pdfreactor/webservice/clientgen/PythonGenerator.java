package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.generator.ScriptGenerator;

import java.io.File;

/**
 * PythonGenerator implements a Python generator for the client
 * wrapper library of the PDFreactor web service API.
 */
public class PythonGenerator extends ScriptGenerator implements WebServiceOperations {

  private static final String LANGUAGE = "Python";

  @Override
  protected void writeClass() {
    writeHeader();
    buffer.append("import json\n");
    buffer.append("import sys\n");
    buffer.append("class PDFreactor:\n");
    buffer.append("    @property\n");
    buffer.append("    def headers(self):\n");
    buffer.append("        return self.__headers\n");
    buffer.append("    @property\n");
    buffer.append("    def cookies(self):\n");
    buffer.append("        return self.__cookies\n");
    buffer.append("    url = \"\"\n");
    buffer.append("    def __init__(self,url=\"http://localhost:9423/service/rest\"):\n");
    buffer.append("        \"\"\"Constructor\"\"\"\n");
    buffer.append("        self.url = url\n");
    buffer.append("        self.__headers = {}\n");
    buffer.append("        self.__cookies = {}\n");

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

    writeAdditionalMembers();
  }

  /**
   * Shorthand that always reads the response body and emits no 503-specific branch.
   */
  private void appendRequest(final String method, final String path, final String format) {
    appendRequestBody(method, path, format, true, null);
  }

  /**
   * Appends the body of a Python method. The format decides the suffix: "json" or "bin" is
   * appended, and null appends none. Only "bin" makes error messages use the raw body instead of
   * the JSON "error" field. For non-POST methods a non-empty format also appends "/" plus
   * documentId, so in that case the surrounding method must have a documentId parameter.
   */
  private void appendRequestBody(final String method, final String path, final String format, final boolean hasResult, final String unavailableMessage) {
    final boolean isBinary = "bin".equals(format);
    buffer.append("        url = self.url + \"" + path + "\"\n");
    buffer.append("        result = \"\"\n");
    // headers aliases self.__headers, so the Content-type and Cookie entries set here are stored
    // in the instance's header dictionary.
    buffer.append("        headers = self.__headers\n");
    buffer.append("        headers['Content-type'] = 'application/json'\n");
    buffer.append("        headers['Cookie'] = '; '.join(['%s=%s' % (key, value) for (key, value) in self.__cookies.items()])\n");
    buffer.append("        req = None\n");
    buffer.append("        if sys.version_info[0] == 2:\n");
    buffer.append("            from urllib2 import HTTPError\n");
    buffer.append("        else:\n");
    buffer.append("            from urllib.error import HTTPError\n");
    buffer.append("        try:\n");
    if (method.equals("post")) {
      // For POST requests the document ID is never part of the URL; only the format suffix is
      // added, for example "/convert.bin".
      if (format != null && format.length() > 0) {
        buffer.append("            url = url + \"." + format + "\"\n");
      }
      buffer.append("            if sys.version_info[0] == 2:\n");
      buffer.append("                import urllib2\n");
      buffer.append("                from urllib2 import URLError\n");
      buffer.append("                options = json.dumps(config)\n");
      buffer.append("                req = urllib2.Request(url, options, headers)\n");
      buffer.append("                response = urllib2.urlopen(req)\n");
      buffer.append("            else:\n");
      buffer.append("                import urllib.request\n");
      buffer.append("                options = json.dumps(config)\n");
      buffer.append("                req = urllib.request.Request(url, options.encode(), headers)\n");
      buffer.append("                response = urllib.request.urlopen(req)\n");
    } else {
      if (format != null && format.length() > 0) {
        // With no format, the URL is left as the bare path. This is why getVersion passes
        // "/version.json" as its path.
        buffer.append("            url = url + \"/\" + documentId + \"." + format + "\"\n");
      }
      buffer.append("            if sys.version_info[0] == 2:\n");
      buffer.append("                import urllib2\n");
      buffer.append("                from urllib2 import URLError\n");
      buffer.append("                req = urllib2.Request(url, None, headers)\n");
      buffer.append("                response = urllib2.urlopen(req)\n");
      // get_method is assigned after urlopen has already run, so the request is sent with urllib's
      // default method.
      buffer.append("                req.get_method = lambda: \"" + method + "\"\n");
      buffer.append("            else:\n");
      buffer.append("                import urllib.request\n");
      buffer.append("                req = urllib.request.Request(url, None, headers)\n");
      buffer.append("                response = urllib.request.urlopen(req)\n");
      buffer.append("                req.get_method = lambda: \"" + method + "\"\n");
    }
    // When hasResult is false, result keeps the empty string set above, while response stays
    // available for the caller to use.
    if (hasResult) {
      buffer.append("            result = response.read()\n");
    }
    buffer.append("        except HTTPError as e:\n");
    // The header is checked under both spellings because the case of header names as reported by
    // e.headers can differ.
    buffer.append("            if '");
    buffer.append("X-RO-Service");
    buffer.append("' not in e.headers.keys() and '");
    buffer.append("X-RO-Service".toLowerCase());
    buffer.append("' not in e.headers.keys():\n");
    buffer.append("                raise Exception('");
    buffer.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
        "' + self.url + '"));
    buffer.append("')\n");
    buffer.append("            elif (e.code == 422):\n");
    if (isBinary) {
      buffer.append("                raise Exception(e.read())\n");
    } else {
      buffer.append("                raise Exception(json.loads(e.read())['error'])\n");
    }
    buffer.append("            elif (e.code == 404):\n");
    buffer.append("                raise Exception(\"Document with the given ID was not found.\")\n");
    buffer.append("            elif (e.code == 400):\n");
    buffer.append("                raise Exception(\"Invalid configuration.");
    if (isBinary) {
      buffer.append(" \" + e.read())\n");
    } else {
      buffer.append(" \" + json.loads(e.read())['error'])\n");
    }
    buffer.append("            elif (e.code == 500):\n");
    if (isBinary) {
      buffer.append("                raise Exception(e.read())\n");
    } else {
      buffer.append("                raise Exception(json.loads(e.read())['error'])\n");
    }
    // Unlike the PHP generator, an empty message also suppresses the 503 branch.
    if (unavailableMessage != null && unavailableMessage.length() > 0) {
      buffer.append("            elif (e.code == 503):\n");
      buffer.append("                raise Exception(\"" + unavailableMessage + "\")\n");
    }
    // This catch-all must stay last among the status branches so that the specific codes above
    // take precedence.
    buffer.append("            elif (e.code > 400):\n");
    buffer.append("                raise Exception('");
    buffer.append("PDFreactor Web Service error.");
    if (isBinary) {
      buffer.append(" ' + e.read())\n");
    } else {
      buffer.append(" ' + json.loads(e.read())['error'])\n");
    }
    // Any other exception is reported as a connection failure using e.reason. The HTTPError
    // handler's own raise escapes this clause, because an except clause only catches exceptions
    // raised inside its try block.
    buffer.append("        except Exception as e:\n");
    buffer.append("            raise Exception('");
    buffer.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
        "' + self.url + '", "' + str(e.reason) + '"));
    buffer.append("')\n");
  }

  @Override
  protected void writeFooter() {
  }

  @Override
  protected void writeSeparator() {
  }

  @Override
  protected void writeTrailer() {
  }

  /**
   * Enums become nested classes inside PDFreactor, hence the extra indentation. writeEnum is
   * expected to run while the class body is still open.
   */
  @Override
  protected void writeEnum(final ApiEnum enumType) {
    buffer.append("    class " + enumType.getName() + ":\n");
    for (final String member : enumType.getMembers().keySet()) {
      buffer.append("        ");
      buffer.append(member);
      buffer.append(" = \"");
      if (enumType.hasStringValue()) {
        buffer.append(enumType.getValue(member));
      } else {
        buffer.append(member);
      }
      buffer.append("\"\n");
    }
  }

  @Override
  protected void writeComplexType(final ComplexType type) {
  }

  @Override
  protected void writeMethod(final String name, final String[] methodParameterTypes, final Object defaultValue, final boolean terminating, final boolean relaxed, final String... parameterNames) {
  }

  @Override
  protected String getOutputPath() {
    return "python" + File.separator + "lib" + File.separator + "PDFreactor.py";
  }

  /**
   * The optional first argument is passed to create as the class name; with no arguments, null is
   * passed.
   */
  public static void main(final String[] args) {
    String className = null;
    if (args.length > 0) {
      className = args[0];
    }
    create(PythonGenerator.class, className).run();
  }

  @Override
  public String getCommentPrefix() {
    return "# ";
  }

  @Override
  public String getName() {
    return LANGUAGE;
  }

  @Override
  public void convert() {
    buffer.append("    def convert(self,config):\n");
    appendRequest("post", "/convert", "json");
    buffer.append("        return json.loads(result)\n");
  }

  @Override
  public void convertAsBinary() {
    buffer.append("    def convertAsBinary(self,config):\n");
    appendRequest("post", "/convert", "bin");
    buffer.append("        return result\n");
  }

  @Override
  public void convertAsync() {
    buffer.append("    def convertAsync(self,config):\n");
    appendRequestBody("post", "/convert/async", null, false, "Asynchronous conversions are unavailable.");
    // These lines read the response variable left by the request code. getheader is the Python 2
    // message API.
    buffer.append("        if (response != None and response.info() != None):\n");
    buffer.append("            location = response.info().getheader(\"Location\")\n");
    buffer.append("            if (location != None):\n");
    buffer.append("                return location[location.rfind(\"/\")+1:len(location)]\n");
    buffer.append("        return None\n");
  }

  @Override
  public void getProgress() {
    buffer.append("    def getProgress(self,documentId):\n");
    appendRequest("get", "/progress", "json");
    buffer.append("        return json.loads(result)\n");
  }

  @Override
  public void getDocument() {
    buffer.append("    def getDocument(self,documentId):\n");
    appendRequest("get", "/document", "json");
    buffer.append("        return json.loads(result)\n");
  }

  @Override
  public void getDocumentAsBinary() {
    buffer.append("    def getDocumentAsBinary(self,documentId):\n");
    appendRequest("get", "/document", "bin");
    buffer.append("        return result\n");
  }

  @Override
  public void deleteDocument() {
    buffer.append("    def deleteDocument(self,documentId):\n");
    appendRequest("delete", "/document", null);
  }

  @Override
  public void getVersion() {
    buffer.append("    def getVersion(self):\n");
    appendRequest("get", "/version.json", null);
    buffer.append("        return json.loads(result)\n");
  }

  @Override
  public void getStatus() {
    buffer.append("    def getStatus(self):\n");
    appendRequestBody("get", "/status", null, false, "PDFreactor Web Service is unavailable.");
  }

  @Override
  public void getProgressUrl() {
    buffer.append("    def getProgressUrl(self,documentId):\n");
    // documentId must be a string, because it is joined with "+".
    buffer.append("        return self.url + \"/progress/\" + documentId\n");
  }

  @Override
  public void getDocumentUrl() {
    buffer.append("    def getDocumentUrl(self,documentId):\n");
    buffer.append("        return self.url + \"/document/\" + documentId\n");
  }

  @Override
  public void appendVersionConstant() {
    buffer.append("    VERSION = ");
    buffer.append(getVersionLiteral());
    buffer.append("\n");
  }

  @Override
  public void writeHelpers() {
    return;
  }

  @Override
  public void writeAdditionalMembers() {
  }

}
