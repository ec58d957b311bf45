/*
 * Generates the source of a Python client module for the PDFreactor web service by appending text
 * to the inherited output buffer. collectDefinitions writes the class header, properties and
 * constructor, then one Python method per service call, then a VERSION attribute. Each
 * request-making method writes its own def line and delegates the body to writeRequest, which
 * emits URL building, headers, cookies, the HTTP call, response reading and an error chain built
 * by writeErrorHandlers. In the generated code, convertAsync fills stickyMap from Set-Cookie
 * headers, and calls taking a documentId read and prune it. Python indentation matters: defs are
 * written at 4 spaces and their bodies at 8, so every appended fragment must keep those levels.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils.ClientKind;

import java.io.File;
import java.util.Set;

public class PythonClientGenerator extends ApiGenerator implements PerlSections {
  
  /**
   * Display name of the Python client kind, reused in both user-agent strings and as the language
   * name.
   */
  private static final String clientVersion = ClientKind.PYTHON.getDisplayName();

  @Override
  protected void collectDefinitions() {

    // The Python text below is indented one level, so everything from here on lands inside class
    // PDFreactor until the buffer ends.
    writeLicenseHeader();
    
    // Print header stuff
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
    output.append("    def __init__(self,url=\"" + "http://localhost:9423/service/rest" + "\"):\n");
    output.append("        \"\"\"Constructor\"\"\"\n");
    output.append("        self.url = url\n");
    // The generated constructor falls back to the same local endpoint when None is passed
    // explicitly, not only when the argument is omitted.
    output.append("        if (url is None):\n");
    output.append("            self.url = \"" + "http://localhost:9423/service/rest" + "\"\n");
    output.append("        self.__headers = {}\n");
    output.append("        self.__cookies = {}\n");
    output.append("        self.__apiKey = None\n");
    // stickyMap maps a documentId to {'cookies': {...}, 'keepDocument': bool}, as filled in by
    // convertAsync.
    output.append("        self.stickyMap = {}\n");

    // Print api implementation for each function.
    appendConvert();
    appendConvertAsBinary();
    appendConvertAsync();
    appendGetProgress();
    appendGetDocument();
    appendGetDocumentAsBinary();
    appendGetDocumentMetadata();
    appendDeleteDocument();
    appendGetVersion();
    appendGetStatus();
    appendGetDocumentUrl();
    appendGetProgressUrl();

    // Write constant version at end of class
    appendVersionConstant();

    // Append extras
    appendExtras();

    appendTrailer();
    appendClose();
  }

  /**
   * Shorthand for calls that return a result and are neither async nor conversions.
   */
  private void writeRequest(String method, String path, String type, boolean hasDocumentId) {
    writeRequest(method, path, type, true, hasDocumentId, false, false );
  }

  private void writeRequest(String method, String path, String type, boolean hasDocumentId, boolean async, boolean convertMethod) {
    writeRequest(method, path, type, true, hasDocumentId, async, convertMethod);
  }

  /**
   * Emits the body of one generated Python method; the def line must already be written and must
   * declare config for "post" and documentId when hasDocumentId is set. Example for getDocument
   * ("get", "/document", "json", hasDocumentId): the URL line becomes url = self.url +
   * "/document/" + documentId + ".json". A null or empty type adds no suffix, so
   * "/convert/async.json" stays as given.
   */
  private void writeRequest(final String method, final String path, final String type, final boolean returnsResult, final boolean hasDocumentId, final boolean async, final boolean convertMethod) {
    boolean isBinary = "bin".equals(type);
    if ( method.equals( "post" ) ) {
      output.append( "        if (config != None):\n" );
      // ClientKind.PYTHON is appended through its toString, while clientVersion is resolved at
      // runtime from the generated VERSION attribute.
      output.append( "            config['clientName'] = \"" ).append( ClientKind.PYTHON ).append( "\"\n" );
      output.append( "            config['clientVersion'] = PDFreactor.VERSION;\n\n" );
    }
    output.append("        url = self.url + \"");
    output.append(path);
    if (hasDocumentId) {
      output.append("/\" + documentId + \"");
    }
    if (type != null && type.length() > 0) {
      output.append( "." );
      output.append( type );
    }
    output.append("\"\n");
    output.append("        if (self.apiKey != None):\n");
    // The key is the only query parameter any generated URL carries, hence the leading '?'.
    output.append("            url += '?apiKey=' + self.apiKey\n");
    output.append("        result = \"\"\n");
    // An empty header dict is used as is; otherwise the user's headers are copied, dropping
    // Content-Type, Range and User-Agent case-insensitively, because Content-Type and User-Agent
    // are set by the client right after.
    output.append("        if len(self.__headers.keys()) == False:\n");
    output.append("            headers = self.__headers\n");
    output.append("        else :\n");
    output.append("            headers = {}\n");
    output.append("            for (key, value) in self.__headers.items():\n");
    output.append("                lcKey = key.lower()\n");
    output.append("                if lcKey != \"content-type\" and lcKey != \"range\" and lcKey != \"user-agent\":\n");
    output.append("                    headers[key] = value\n");
    output.append("        headers['Content-Type'] = 'application/json'\n");
    output.append("        headers['Cookie'] = '; '.join(['%s=%s' % (key, value) for (key, value) in self.__cookies.items()])\n");
    output.append("        headers['User-Agent'] = '");
    output.append(String.format("PDFreactor %s API v%s", clientVersion, getApiVersion()));
    output.append("'\n");
    output.append("        headers['");
    output.append("X-RO-User-Agent");
    output.append("'] = '");
    output.append(String.format( "PDFreactor %s API v%s", clientVersion, getApiVersion()));
    output.append("'\n");
    // Only calls addressed to a stored document add its sticky cookies, joined to any user cookies
    // with "; ".
    if (hasDocumentId) {
      output.append("        if (documentId in self.stickyMap):\n");
      output.append("            if (self.__cookies):\n");
      output.append("                headers['Cookie'] += '; '\n");
      output.append("            headers['Cookie'] += '; '.join(['%s=%s' % (key, value) for (key, value) in self.stickyMap[documentId]['cookies'].items()])\n");
      // Matches "/document" but not "/document/metadata" or "/progress". A DELETE always drops the
      // sticky entry; a fetch drops it unless the conversion was started with keepDocument set to
      // True.
      if (path.endsWith("document")) {
        if (method.equalsIgnoreCase("delete")) {
          // Delete sticky
          output.append("        if documentId in self.stickyMap:\n");
        } else {
          // Delete sticky unless the document is kept
          output.append("        if documentId in self.stickyMap and self.stickyMap[documentId]['keepDocument'] != True:\n");
        }
        output.append("            del self.stickyMap[documentId]\n");
      }
    }
    output.append("        req = None\n");
    // Every generated request branches on the major Python version, because the HTTP classes live
    // in urllib2 on Python 2 and in urllib.request on Python 3.
    output.append("        if sys.version_info[0] == 2:\n");
    output.append("            from urllib2 import HTTPError\n");
    output.append("        else:\n");
    output.append("            from urllib.error import HTTPError\n");
    output.append("        try:\n");
    if (method.equals("post")) {
      output.append("            if sys.version_info[0] == 2:\n");
      // The SimpleCookie import in the post branch is what convertAsync later uses to parse
      // Set-Cookie, so that method depends on this branch being emitted before its own code.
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
      // Python 3's Request needs a bytes body, hence encode() here but not in the Python 2 branch.
      output.append("                req = urllib.request.Request(url, options.encode(), headers)\n");
      output.append("                response = urllib.request.urlopen(req)\n");
    } else {
      output.append("            if sys.version_info[0] == 2:\n");
      output.append("                import urllib2\n");
      output.append("                from urllib2 import URLError\n");
      output.append("                req = urllib2.Request(url, None, headers)\n");
      // Without a body, urllib sends GET, so get_method is overridden to send the requested verb
      // such as DELETE.
      output.append("                req.get_method = lambda: \"" + method.toUpperCase() + "\"\n");
      output.append("                response = urllib2.urlopen(req)\n");
      output.append("            else:\n");
      output.append("                import urllib.request\n");
      output.append("                req = urllib.request.Request(url, None, headers)\n");
      output.append("                req.get_method = lambda: \"" + method.toUpperCase() + "\"\n");
      output.append("                response = urllib.request.urlopen(req)\n");
    }
    // Binary calls accept an optional stream: when given, the body is copied in 2 * 1024 =
    // 2048-byte chunks and the result is None; otherwise the whole body is returned.
    if (isBinary) {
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

    // The table's entries start an if/elif chain on e.code that the next line extends, so the
    // table must yield at least one entry.
    writeErrorHandlers(async, convertMethod, isBinary);

    output.append("            elif (e.code > 400):\n");
    output.append("                raise Exception('" + String.format("PDFreactor Web Service error (status: %s).", "' + str(e.code) + '") + "')\n");
    output.append("        except Exception as e:\n");
    output.append("            raise Exception('" + String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)", "' + self.url + '", "' + str(e.reason) + '") + "')\n");
  }

  /**
   * Writes one branch per entry of the error table; the first is an "if" and every later one an
   * "elif" because index is only zero on the first pass.
   */
  private void writeErrorHandlers(final boolean async, final boolean convertMethod, final boolean binary) {
    int index = 0;
    ErrorTable table = new ErrorTable();
    // The URL value closes and reopens a single-quoted Python string, so a message that contains
    // it concatenates the client's self.url at runtime.
    table.setServiceUrl("' + self.url + '");
    for (final ErrorTable.ErrorEntry statusCode : table.getErrorEntries()) {
      // The async and convertMethod flags are passed on to each entry via addKey before its
      // message is read.
      if (async) {
        statusCode.addKey("async");
      }
      if (convertMethod) {
        statusCode.addKey("convertMethod");
      }
      output.append("            ");
      if (index++ > 0) {
        output.append("el");
      }
      output.append("if (e.code == ").append(statusCode.getCode()).append("):\n");
      if (statusCode.hasMessage()) {
        output.append("                raise Exception('").append(statusCode.getMessage());
        // For binary calls the raw error body is appended; for JSON calls the body is parsed and
        // its 'error' field is appended after the message.
        if (statusCode.includesBody()) {
          if (binary) {
            output.append(" ' + e.read())\n");
          } else {
            output.append(" ' + json.loads(e.read())['error'])\n");
          }
        } else {
          output.append("')\n");
        }
      } else if (statusCode.includesBody()) {
        if (binary) {
          output.append("                raise Exception(e.read())\n");
        } else {
          output.append("                raise Exception(json.loads(e.read())['error'])\n");
        }
      }
    }
  }

  /**
   * Left empty, as are the other hooks below; the module's text comes from collectDefinitions and
   * writeEnum.
   */
  @Override
  protected void writeBody() {
  }

  @Override
  protected void initialize() {
  }

  @Override
  protected void finalizeOutput() {
  }

  /**
   * Writes the enum as a class nested in PDFreactor, at the same indentation as the methods.
   */
  @Override
  protected void writeEnum( final ApiEnum apiEnum ) {
    // Write enum to output
    output.append("    class " + apiEnum.getName() + ":\n");

    // The key set is cast through the raw type so its members can be iterated as strings.
    for (final String memberName : (Set<String>) (Set) apiEnum.getMembers().keySet()) {
      output.append( "        " );
      output.append( memberName );
      output.append( " = \"" );
      // Members without a string value use their own name, so a member FOO becomes FOO = "FOO".
      if (apiEnum.hasStringValue()) {
        output.append( apiEnum.getValue(memberName));
      } else {
        output.append( memberName );
      }

      output.append( "\"\n" );
    }
  }

  @Override
  protected void writeComplexType( final ComplexType complexType ) {
  }

  @Override
  protected void writeMethod( final String propertyName, final String[] propertyNameChain, final Object propertyType, final boolean readable, final boolean writable, final String... valueConstraints ) {
  }

  @Override
  protected String getFileName() {
    // Builds python/lib/PDFreactor.py with the platform's separator.
    return "python" + File.separator + "lib" + File.separator + "PDFreactor.py";
  }

  /**
   * The optional first argument is the output path; without it, create receives null.
   */
  public static void main( String[] args ) {
    String outputPath = null;
    if ( args.length > 0 ) {
      outputPath = args[0];
    }
    create( PythonClientGenerator.class, outputPath ).run();
  }

  @Override
  public String getLinePrefix() {
    // Python's line-comment marker.
    return "# ";
  }

  @Override
  public String getLanguageName() {
    return clientVersion;
  }

  // Functional methods

  @Override
  public void appendConvert() {
    output.append( "    def convert(self,config):\n" );
    // The def line declares no documentId, matching hasDocumentId false; convertMethod marks the
    // error entries for conversions.
    writeRequest( "post", "/convert", "json", false, false, true );
    output.append( "        return json.loads(result)\n" );
  }

  @Override
  public void appendConvertAsBinary() {
    output.append( "    def convertAsBinary(self,config,stream = None):\n" );
    // Passing "bin" as type adds the .bin suffix and the chunked stream handling, which relies on
    // the stream parameter declared just above.
    writeRequest( "post", "/convert", "bin", false, false, true );
    output.append( "        return result\n" );
  }

  @Override
  public void appendConvertAsync() {
    output.append( "    def convertAsync(self,config):\n" );
    // returnsResult is false, so the body is never read; the document ID comes from the response
    // headers instead, reading the response variable left by the generated request code.
    writeRequest( "post", "/convert/async.json", null, false, false, true, true );
    output.append( "        documentId = None;\n" );
    output.append( "        if (response != None and response.info() != None):\n" );
    // get is available on response.info() under both Python 2 and Python 3; the generated code
    // relies on it for both versions.
    output.append( "            location = response.info().get(\"Location\")\n" );
    output.append( "            if (location != None):\n" );
    // The ID is the text after the last slash of Location, so a Location ending in /document/abc
    // yields abc.
    output.append( "                documentId = location[location.rfind(\"/\")+1:len(location)]\n" );
    output.append( "            cookieHeader = response.info().get(\"Set-Cookie\")\n" );
    output.append( "            if (cookieHeader != None):\n" );
    // The entry is created only when the server sends Set-Cookie, and it records keepDocument so
    // later getDocument calls know whether to keep the sticky cookies.
    output.append( "                self.stickyMap[documentId] = {'cookies': {}, 'keepDocument': config['keepDocument'] if ('keepDocument' in config) else False}\n" );
    output.append( "                cookies = SimpleCookie()\n" );
    output.append( "                cookies.load(cookieHeader)\n" );
    output.append( "                for name in cookies:\n" );
    output.append( "                    self.stickyMap[documentId]['cookies'][name] = cookies[name].value\n" );
    output.append( "        return documentId\n" );
  }

  @Override
  public void appendGetProgress() {
    output.append( "    def getProgress(self,documentId):\n" );
    writeRequest( "get", "/progress", "json", true );
    output.append( "        return json.loads(result)\n" );
  }

  @Override
  public void appendGetDocument() {
    output.append( "    def getDocument(self,documentId):\n" );
    writeRequest( "get", "/document", "json", true );
    output.append( "        return json.loads(result)\n" );
  }

  @Override
  public void appendGetDocumentMetadata() {
    output.append( "    def getDocumentMetadata(self,documentId):\n" );
    writeRequest( "get", "/document/metadata", "json", true );
    output.append( "        return json.loads(result)\n" );
  }

  @Override
  public void appendGetDocumentAsBinary() {
    output.append( "    def getDocumentAsBinary(self,documentId,stream = None):\n" );
    // Same URL as getDocument but with the .bin suffix and optional streaming into the caller's
    // stream.
    writeRequest( "get", "/document", "bin", true );
    output.append( "        return result\n" );
  }

  @Override
  public void appendDeleteDocument() {
    output.append( "    def deleteDocument(self,documentId):\n" );
    // A delete call; because the path ends in "document", the generated code always drops this
    // document's sticky entry.
    writeRequest( "delete", "/document", "json", true );
  }

  @Override
  public void appendGetVersion() {
    output.append( "    def getVersion(self):\n" );
    // The suffix is part of the path, so type is null and no extra extension is added.
    writeRequest( "get", "/version.json", null, false );
    output.append( "        return json.loads(result)\n" );
  }

  @Override
  public void appendGetStatus() {
    output.append( "    def getStatus(self):\n" );
    writeRequest( "get", "/status", null, false );
  }

  @Override
  public void appendGetProgressUrl() {
    output.append( "    def getProgressUrl(self,documentId):\n" );
    // Builds the URL locally without any request, so it has no apiKey or file suffix.
    output.append( "        return self.url + \"/progress/\" + documentId\n" );
  }

  @Override
  public void appendGetDocumentUrl() {
    output.append( "    def getDocumentUrl(self,documentId):\n" );
    output.append( "        return self.url + \"/document/\" + documentId\n" );
  }

  @Override
  public void appendVersionConstant() {
    // The version is written unquoted, so getApiVersion() must produce a valid Python literal.
    output.append( "    VERSION = " );
    output.append( getApiVersion() );
    output.append( "\n" );
  }

  @Override
  public void appendExtras() {
  }

  @Override
  public void appendTrailer() {
  }

  @Override
  public void appendClose() {
  }

}
