/*
 * Generates the source of a Java REST client for the PDFreactor web service by appending Java text
 * to the inherited output buffer and flushing that buffer to one file per class. writeHeader
 * drives the run. It first runs the library generator into the client source folder. It then
 * builds each helper class (exceptions, Result, ExceedingContent, Log, Version, Progress,
 * package-info) in the buffer and writes it at once. Last, it starts the main PDFreactor class,
 * whose methods are assembled from shared fragments for request setup, success check,
 * unmarshalling and error handling. The buffer and currentFileName are shared state: writeFile
 * clears the buffer after writing, so each generated file must be complete before it is called,
 * and the main class stays buffered until writeClosing adds its closing brace and names its file.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.ApiGenerator;
import com.dallator.pdfreactor.webservice.codegen.JavaGenerator;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Generator class to create the Java REST client code.
 *
 */
public class JavaClientGenerator extends WebServiceCodeGenerator implements ClientTemplate {

  /**
   * Top folder of the generated client below outputPath; it holds NOTICE.txt and the src tree, and
   * ends with the platform separator so that further names can be appended directly.
   */
  private static final String restDirectory = "javarest" + File.separator;

  /**
   * Package of every generated class; it is written into each package statement and import, and,
   * with its dots turned into separators, forms the folder path of the sources.
   */
  private static final String clientPackageName = "com.dallator.pdfreactor.webservice.client";

  /**
   * Package folder for the generated sources, for example
   * "javarest/src/com/dallator/pdfreactor/webservice/client/" on a system that uses "/" as
   * separator.
   */
  private static final String sourceDirectory = restDirectory + "src" + File.separator + clientPackageName.replace('.', File.separatorChar) + File.separator;

  /**
   * Location of the notice file relative to outputPath, beside the src folder rather than inside
   * the package folders.
   */
  private static final String noticeFilePath = restDirectory + "NOTICE.txt";

  //name of the file currently being produced
  private String currentFileName = null;

  /**
   * Language label placed in the User-Agent strings of the generated requests, giving "PDFreactor
   * Java API v" followed by getVersion2(), and also returned as the generator name, which
   * writeNoticeFile substitutes for %%NAME%%.
   */
  public static final String LANGUAGE_NAME = "Java";

  /**
   * Builds the whole client except the final brace of PDFreactor. Order matters because everything
   * shares one buffer: every helper class is appended and flushed to its own file before the main
   * class starts, and the main class text is then left in the buffer for writeClosing. The library
   * sources are produced first, into the same source folder.
   */
  @Override
  protected void writeHeader() {
    // copy PDFreactor client
    copyLibrarySources();
    // generate additional classes
    generateWebserviceException();
    generateResultClass();
    generateExceedingContentClass();
    generateLogClass();
    generateVersionClass();
    generateProgressClass();
    generatePackageInfo();
    // Runs after the helper classes, whose writeFile calls created the javarest/src folders;
    // writeNoticeFile creates no folders itself, so it relies on its javarest parent already
    // existing from those mkdirs calls.
    writeNoticeFile();

    writeLicenseHeader();
    // From here on the buffer holds PDFreactor.java; nothing in writeHeader flushes it, so the
    // remaining appends all belong to that one class.
    output.append("package ").append(clientPackageName).append(";\n");
    //java client imports
    output.append("import java.net.URL;\n");
    output.append("import java.net.HttpURLConnection;\n");
    output.append("import java.net.MalformedURLException;\n");
    output.append("import java.net.SocketTimeoutException;\n");
    output.append("import java.io.InputStream;\n");
    output.append("import java.io.InputStreamReader;\n");
    output.append("import java.io.IOException;\n");
    output.append("import java.io.OutputStreamWriter;\n");
    output.append("import java.io.ByteArrayOutputStream;\n");
    output.append("import java.io.BufferedReader;\n");
    output.append("import java.util.HashMap;\n");
    output.append("import java.util.Map;\n");

    output.append("\n");
    //jaxb imports
    output.append("import javax.xml.bind.JAXBContext;\n");
    output.append("import javax.xml.bind.Marshaller;\n");
    output.append("import javax.xml.bind.Unmarshaller;\n");

    output.append("\n");
    //generate import statements for generated classes
    output.append("import ").append(clientPackageName).append(".Configuration;\n");
    output.append("import ").append(clientPackageName).append(".Progress;\n");
    output.append("import ").append(clientPackageName).append(".Result;\n");
    output.append("import ").append(clientPackageName).append(".PDFreactorWebserviceException;\n");


    output.append("\n\n\n");
    output.append("public class PDFreactor {\n");
    output.append("    \n");

    // Default endpoint, used by the no-argument constructor and by the one-argument constructor
    // when it is given null.
    output.append("    private final static String SERVICE_PATH = ").append("\"").append("http://localhost:9423/service/rest").append("\";\n");
    output.append("    private URL serviceUrl;\n");
    // Default timeout of 600000 milliseconds, that is ten minutes, applied to both the connect and
    // the read timeout of every request until setTimeout changes it.
    output.append("    private int timeout = ").append(600000).append(";\n");
    output.append("    \n");
    // Caller-supplied maps handed out by getHeaders and getCookies and read again at every
    // request, so entries added through those getters take effect on the next call.
    output.append("    Map<String, String> headers = new HashMap<String, String>();\n" );
    output.append("    Map<String, String> cookies = new HashMap<String, String>();\n" );
    // Cookies taken from the Set-Cookie headers of convertAsync, keyed by document id and sent
    // again with every later request that carries that id.
    output.append("    Map<String, StickyCookieContainer> stickyMap= new HashMap<String, StickyCookieContainer>();\n");
    output.append("    \n");
    // Builds serviceUrl from SERVICE_PATH; new URL declares MalformedURLException, which must be
    // caught, and the catch here does nothing.
    output.append("    public PDFreactor() {\n");
    output.append("        try {\n");
    output.append("            serviceUrl = new URL(SERVICE_PATH);\n ");
    output.append("        } catch (MalformedURLException e) {\n");
    output.append("        }\n");
    output.append("    }\n");
    // A null argument falls back to SERVICE_PATH, and a string that new URL rejects becomes a
    // RuntimeException naming the bad value, so the constructor never returns normally with
    // serviceUrl unset.
    output.append("    public PDFreactor(String serviceUrl) {\n");
    output.append("        try {\n");
    output.append("            if (serviceUrl != null) {\n");
    output.append("                this.serviceUrl = new URL(serviceUrl);\n");
    output.append("            }\n");
    output.append("            else {\n");
    output.append("                this.serviceUrl = new URL(SERVICE_PATH);\n");
    output.append("            }\n");
    output.append("        } catch (MalformedURLException e) {\n");
    output.append("            throw new RuntimeException(\"Malformed URL: \" + serviceUrl);\n");
    output.append("        }\n");
    output.append("    }\n");
    output.append("    \n");
    // Each call below appends one public method of the client; the order of these calls is the
    // member order in PDFreactor.java.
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
    generateSetTimeout();
    //generate getHeaders
    this.writeTrailer();
    // generate getCookies
    this.writeEpilogue();
    // generate resolveRestUrl
    generateResolveRestUrl();
    //generate sticky session Map container
    generateStickyCookieContainer();
  }

  /**
   * Opens the success branch for any status from 200 through 204; the caller appends the branch
   * body, and appendErrorHandling supplies the closing brace together with its chain of else-if
   * branches.
   */
  private void appendSuccessCheck() {
    output.append("            if (status >= 200 && status <= 204) {\n");
  }
  /**
   * Closes the success branch and the try opened by appendRequestSetup with a status-by-status
   * error chain and a catch block. parseErrorResult is passed on as appendThrow's
   * handleBinaryResponse, so true reads an error body as plain UTF-8 text and false unmarshals it
   * as a Result. returnResult only picks the 404 exception: true gives UnreachableServiceException
   * naming the service URL, false gives DocumentNotFoundException. A non-null serviceName adds a
   * 503 branch whose exceptions carry that text as message.
   */
  private void appendErrorHandling(String serviceName, boolean parseErrorResult, boolean returnResult) {
    // Status 422, 400 and 500 map the X-RO-Error-ID header to a named exception and hand it the
    // error body; no message text is added in these branches.
    output.append("            } else if (status == 422) {\n");
    appendErrorIdMapping(null, true, parseErrorResult);
    output.append("            } else if (status == 400) {\n");
    appendErrorIdMapping(null, true, parseErrorResult);
    output.append("            } else if (status == 404) {\n");
    if(returnResult){
      appendThrow("UnreachableServiceException", "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running", false, parseErrorResult);
    } else {
      appendThrow("DocumentNotFoundException", "Document with the given ID was not found.", false, parseErrorResult);
    }
    // Status 413 throws with a fixed message and leaves the error body unread.
    output.append("            } else if (status == 413) {\n");
    appendThrow("UnprocessableConfigurationException", "The configuration is too large to process.", false, parseErrorResult);
    output.append("            } else if (status == 500) {\n");
    appendErrorIdMapping(null, true, parseErrorResult);
    // The 503 branch exists only for callers that pass a serviceName; its exceptions take that
    // text as message, and the body is not read because addUnknownExceptionImpl is false.
    if(serviceName!= null){
        output.append("            } else if (status == 503) {\n");
        appendErrorIdMapping(serviceName, false, parseErrorResult);
    }
    // Any other status, for example 401, throws the base exception. String.format places the
    // quote-plus-status fragment where %s stands, so the emitted argument is "PDFreactor Web
    // Service error (status: " + status + ")." and the runtime status is spliced in.
    output.append("            } else {\n");
    appendThrow("PDFreactorWebserviceException", String.format("PDFreactor Web Service error (status: %s).", "\" + status + \""), false, parseErrorResult);
    output.append("            }\n");
    // A PDFreactorWebserviceException, or any subclass of it, thrown inside the try is rethrown
    // unchanged, so the type checks below never rewrap it as a timeout, connection or internal
    // error.
    output.append("        } catch (Exception e) {\n");
    output.append("                if (e instanceof PDFreactorWebserviceException) {\n");
    output.append("                    throw (PDFreactorWebserviceException)e;\n");
    output.append("                }\n");
    // SocketTimeoutException is a subclass of IOException, so it has to be tested first to surface
    // as ClientTimeoutException rather than UnreachableServiceException.
    output.append("                if (e instanceof SocketTimeoutException) {\n");
    appendThrow("ClientTimeoutException", "Connection timeout.", false, parseErrorResult);
    output.append("                }\n");
    // Any other I/O failure names the service URL through %s and appends the caught exception's
    // text in parentheses.
    output.append("                if (e instanceof IOException) {\n");
    appendThrow("UnreachableServiceException", "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (\" + e + \")", false, parseErrorResult);
    output.append("                }\n");
    // Fallback for everything else: the message argument ends in "e", so appendThrow adds no
    // closing quote and the emitted line is throw new PDFreactorWebserviceException("Internal
    // error", e), keeping the caught exception as cause.
    appendThrow("PDFreactorWebserviceException", "Internal error\", e", false, parseErrorResult);
    output.append("        }\n");
  }

  /**
   * Emits an if/else-if chain that turns the X-RO-Error-ID response header into an exception class
   * name and throws the matching type. serviceName becomes the message, with null meaning none.
   * addUnknownExceptionImpl makes appendThrow read the error body. The third parameter is
   * forwarded as appendThrow's handleBinaryResponse and chooses text over an unmarshalled Result.
   */
  private void appendErrorIdMapping(String serviceName, boolean addUnknownExceptionImpl, boolean returnResult) {
    output.append("                    String exception = connection.getHeaderField(\"").append("X-RO-Error-ID").append("\");\n");
    output.append("                    if (exception != null) {\n");
    // Only the first letter is upper-cased and "Exception" is appended, so a header value "fooBar"
    // becomes "FooBarException" before the comparisons below. A missing header leaves exception
    // null; no equals test then matches and the final else runs.
    output.append("                        exception = exception.substring(0, 1).toUpperCase() + exception.substring(1) + \"Exception\";\n");
    output.append("                    }\n");

    // The loop starts at index 1, so SERVER_EXCEPTION_NAMES[0] gets no branch; the first name
    // handled opens the chain with "if" and every later one continues it with "else if".
    for (int i = 1; i < SERVER_EXCEPTION_NAMES.length; i++) {
      if (i == 1) {
        output.append("                    if ((\"");
      }
      else {
        output.append("                    else if((\"");
      }
      output.append(SERVER_EXCEPTION_NAMES[i]);
      // The name literal sits on the left of equals, so a null header value simply yields false
      // instead of a NullPointerException.
      output.append("\").equals(exception)) {\n");
      appendThrow(SERVER_EXCEPTION_NAMES[i], serviceName, addUnknownExceptionImpl, returnResult);
      output.append("                    }\n");
    }
    // An unrecognised or absent error id throws the base exception with the status message, and
    // the error body is not read here.
    output.append("                    else {\n");
    appendThrow("PDFreactorWebserviceException", String.format("PDFreactor Web Service error (status: %s).", "\" + status + \""), false, returnResult);
    output.append("                    }\n");
  }

  /**
   * Emits the opening of every request method: a try block, the URL, the HTTP method, the fixed
   * headers, the timeouts, the caller headers, the cookies and, when requiresConfiguration is set,
   * the marshalled configuration. It ends by storing the response code in a local named status.
   * The try stays open, so appendSuccessCheck and appendErrorHandling must follow. hasDocId
   * assumes the generated method has a documentId in scope, and hasBinaryResponse picks the .bin
   * or .xml resource suffix.
   */
  private void appendRequestSetup(String httpMethod, String restResource, boolean hasDocId, boolean hasBinaryResponse, boolean requiresConfiguration) {
    output.append("        try {\n");
    output.append("            String cookieString = \"\";\n");
    // URL assembly examples: "/document/" with hasDocId and a binary response emits
    // resolvRestUrl(serviceUrl, "/document/" + documentId + ".bin"), while "/convert/async"
    // without either emits "/convert/async.xml".
    output.append("            URL url = resolvRestUrl(serviceUrl, ").append("\"").append(restResource);

    if(hasDocId){
      output.append("\" + documentId + \"");
    }
    if(hasBinaryResponse){
      output.append(".bin");
    }else{
      output.append(".xml");
    }
    output.append("\");\n");
    output.append("            HttpURLConnection connection = (HttpURLConnection) url.openConnection();\n");
    // The method name arrives in lower case, which is how it is compared with "delete" below, and
    // is upper-cased only here for the HTTP verb.
    output.append("            connection.setRequestMethod(\"").append(httpMethod.toUpperCase()).append("\");\n");
    // User-Agent and X-RO-User-Agent carry the same identification string, built from
    // LANGUAGE_NAME and getVersion2().
    output.append("            connection.setRequestProperty(\"User-Agent\", \"").append(String.format("PDFreactor %s API v%s", LANGUAGE_NAME, getVersion2())).append("\");\n");
    output.append("            connection.setRequestProperty(\"").append("X-RO-User-Agent").append("\", \"").append(String.format("PDFreactor %s API v%s", LANGUAGE_NAME, getVersion2())).append("\");\n");
    output.append("            connection.setRequestProperty(\"Content-Type\", \"application/xml\");\n");

    // Zero and negative timeouts are both sent as 0, which HttpURLConnection treats as waiting
    // without limit.
    output.append("            if (timeout <= 0) {\n");
    output.append("                connection.setConnectTimeout(0);\n");
    output.append("                connection.setReadTimeout(0);\n");
    output.append("            }\n");
    output.append("            else {\n");
    output.append("                connection.setConnectTimeout(timeout);\n");
    output.append("                connection.setReadTimeout(timeout);\n");
    output.append("            }\n");
    // Caller headers are copied except Content-Type, User-Agent and Range, compared
    // case-insensitively, so the fixed Content-Type and User-Agent values stay in force and no
    // Range header is ever sent.
    output.append("            if (headers != null) {\n");
    output.append("                for (String name : headers.keySet()) {\n");
    //blacklist for Header Entries
    output.append("                    String lcName = name.toLowerCase();\n");
    output.append("                    if (!lcName.equals(\"content-type\") && !lcName.equals(\"user-agent\") && !lcName.equals(\"range\")) {\n");
    output.append("                        connection.setRequestProperty(name, headers.get(name));\n");
    output.append("                    }\n");
    output.append("                }\n");
    output.append("            }\n");
    //cookies
    output.append("            if (cookies != null) {\n");
    output.append("                for (String name : cookies.keySet()) {\n");
    output.append("                    cookieString += name + \"=\" + cookies.get(name) + \";\";\n");
    output.append("                }\n");
    output.append("            }\n");
    //Sticky Session Cookies
    if(hasDocId){
        // For a document id that convertAsync recorded, its sticky cookies are appended to the
        // same string, so this request goes out with them.
        output.append("             if (stickyMap.containsKey(documentId)) {\n");
        output.append("                for (String name : stickyMap.get(documentId).getStickyCookieMap().keySet()) {\n");
        output.append("                    cookieString += name + \"=\" + stickyMap.get(documentId).getStickyCookieMap().get(name) + \";\";\n");
        output.append("                }\n");

        //remove StickyCookies from map
        if(restResource.equals("/document/")){
            //after conversion
            if(!httpMethod.equals("delete")){
                // For GET on /document/ the entry is dropped after its cookies have been added,
                // unless convertAsync stored keepDocument as true; for DELETE the emitted removal
                // has no condition. The cookies still go with this request because cookieString
                // was built first. Other resources, such as /progress/, keep the entry.
                output.append("                    if (stickyMap.containsKey(documentId) && !stickyMap.get(documentId).hasKeepDocumentProperty()) {\n");
            }
            output.append("                    stickyMap.remove(documentId);\n" );
            if(!httpMethod.equals("delete")){
                output.append("                    }\n");
            }
        }
        // Closes the containsKey block; the removal code sits inside it, so an id without an entry
        // skips both the cookies and the removal.
        output.append("            }\n");
    }

    // An empty string means neither caller nor sticky cookies exist, so no Cookie header is set at
    // all.
    output.append("            if (!cookieString.equals(\"\")) {\n");
    output.append("                connection.setRequestProperty(\"Cookie\", cookieString);\n");
    output.append("            }\n");
    if(requiresConfiguration){
        // A null configuration throws NoConfigurationException before any body is written; the
        // throw lies inside the try and passes through the rethrow of the generated catch
        // unchanged.
        output.append("                if (configuration == null) {\n");
        appendThrow("NoConfigurationException", "No configuration was supplied to the operation.", false, hasBinaryResponse);
        output.append("                }\n");
        // setDoOutput must precede getOutputStream; the Configuration is then marshalled by JAXB
        // as the XML request body, and the writer is closed before the response is requested.
        output.append("            connection.setDoOutput(true);\n");
        output.append("            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());\n");
        output.append("            JAXBContext context = JAXBContext.newInstance(Configuration.class);\n");
        output.append("            Marshaller marshaller = context.createMarshaller();\n");
        output.append("            marshaller.marshal(configuration, osw);\n");
        output.append("            osw.close();\n");
    }
    output.append("            \n");
    // getResponseCode sends the request if that has not happened yet and waits for the reply; I/O
    // failures raised here reach the generated catch block.
    output.append("            int status = connection.getResponseCode();\n");
  }

  /**
   * Declares the reader and unmarshaller for a success body; the caller appends the return
   * statement that uses br and unMarshaller, so those local names must stay in step with it.
   */
  private void appendUnmarshalling(String objectName) {
    output.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));\n");
    output.append("                JAXBContext resultContext = JAXBContext.newInstance(").append(objectName).append(".class);\n");
    output.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
  }

  /**
   * Emits one throw statement, optionally preceded by code that reads the HTTP error stream. The
   * emitted constructor gets the message when serviceName is non-null and, when
   * addUnknownExceptionImpl is true, the error body: a String named errorMessage if
   * handleBinaryResponse is true, otherwise an unmarshalled Result.
   */
  private void appendThrow(String exceptionType, String serviceName, boolean addUnknownExceptionImpl, boolean handleBinaryResponse) {
    if (addUnknownExceptionImpl) {
      if(handleBinaryResponse){
        // In the text case the error stream is copied into errorMessage as UTF-8, 1024 chars at a
        // time, until read returns -1; only the chars actually read are appended.
        output.append("                final int bufferSize = 1024;\n");
        output.append("                final char[] buffer = new char[bufferSize];\n");
        output.append("                final StringBuilder out = new StringBuilder();\n");
        output.append("                InputStreamReader in = new InputStreamReader(connection.getErrorStream(), \"UTF-8\");\n");
        output.append("                int rsz;\n");
        output.append("                while ((rsz = in.read(buffer, 0, buffer.length)) >= 0) {\n");
        output.append("                    out.append(buffer, 0, rsz);\n");
        output.append("                }\n");
        output.append("                String errorMessage = out.toString();\n");
      }else{
        // Otherwise the error body is parsed as an XML Result, which the exception keeps for
        // getResult. The declarations land inside the branch being generated, so repeating them in
        // sibling branches does not clash.
        output.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));\n");
        output.append("                JAXBContext resultContext = JAXBContext.newInstance(Result.class);\n");
        output.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
      }

    }
    // Example: appendThrow("DocumentNotFoundException", "Document with the given ID was not
    // found.", false, x) emits throw new DocumentNotFoundException("Document with the given ID was
    // not found."); with nothing read beforehand.
    output.append("                throw new ").append(exceptionType).append("(");
    if (serviceName != null) {
      output.append("\"");
      // %s becomes a concatenation with the runtime serviceUrl, so "... at %s. Please ..." turns
      // into "... at " + serviceUrl + ". Please ...".
      if (serviceName.contains("%s")) {
        output.append(serviceName.replace("%s", "\" + serviceUrl + \""));
      } else {
        output.append(serviceName);
      }
      // A message ending in "e" is taken to carry its own closing quote and further arguments, as
      // the "Internal error\", e" call does; any other message gets its closing quote here.
      if(!serviceName.endsWith("e")){
        output.append("\"");
      }
      if (addUnknownExceptionImpl) {
        output.append(", ");
      }
    }
    // With a message present the body follows it after a comma; with none, the body is the only
    // argument and matches the single-argument (String) or (Result) constructor.
    if (addUnknownExceptionImpl) {
      if(handleBinaryResponse){
        output.append("errorMessage");
      }else{
        output.append("(Result) unMarshaller.unmarshal(br)");
      }
    }
    output.append(");\n");
  }

  //generate java exception classes from server exception names defined in superclass
  private void generateWebserviceException(){
    // Writes the base exception class to its own file, then one subclass file for each name in
    // EXCEPTION_NAME_GROUPS. The base keeps a Result so that callers can inspect the server's
    // reply through getResult.
    writeLicenseHeader();
    output.append("package ").append(clientPackageName).append(";\n");
    output.append("import ").append(clientPackageName).append(".Result;\n");
    output.append("\n");
    output.append("public class PDFreactorWebserviceException extends Exception {\n");
    output.append("    \n");
    output.append("    private Result result;\n");
    output.append("    \n");
    output.append("    public PDFreactorWebserviceException(Result result) {\n");
    // The message comes from the server's Result error text, and the Result itself is kept as
    // given.
    output.append("        super(result.getError());\n");
    output.append("        this.result = result;\n");
    output.append("    }\n");
    output.append("    \n");
    // The message-only and (message, cause) forms wrap the text in a new Result, so
    // getResult().getError() returns the message for exceptions built that way as well.
    output.append("    public PDFreactorWebserviceException(String message) {\n");
    output.append("        super(message);\n");
    output.append("        result = new Result();\n");
    output.append("        result.setError(message); \n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public PDFreactorWebserviceException(String message, Result result) {\n");
    output.append("        super(message);\n");
    output.append("        this.result = result;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public PDFreactorWebserviceException(String message, Exception cause) {\n");
    output.append("        super(message, cause);\n");
    output.append("        result = new Result();\n");
    output.append("        result.setError(message);\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public Result getResult() {\n");
    output.append("        return result;\n");
    output.append("    }\n");
    output.append("}\n");

    // Flushes the base class now, because the subclasses below reuse the same buffer.
    currentFileName = "PDFreactorWebserviceException.java";
    writeFile();

    // Builds a two-level tree per group: the first name extends PDFreactorWebserviceException and
    // every later name extends that first one. For a group {A, B, C}, A extends the base while B
    // and C extend A. Each class goes to a file named after it.
    String[][] exceptionNames = EXCEPTION_NAME_GROUPS;
    String parentExceptionName = "PDFreactorWebserviceException";
    for (int i = 0; i < exceptionNames.length; i++) {
      // Reset for each group so that one group's head never becomes the parent of the next group's
      // classes.
      parentExceptionName = "PDFreactorWebserviceException";
      for (int x = 0; x < exceptionNames[i].length; x++) {
        generateExceptionSubclass(exceptionNames[i][x], parentExceptionName);
        currentFileName = exceptionNames[i][x] + ".java";
        writeFile();
        // Set only after the first class of the group has been generated, so the head extends the
        // base rather than itself.
        if (x == 0) {
          parentExceptionName =  exceptionNames[i][x];
        }
      }
    }
  }

  private void generateResultClass(){
    writeLicenseHeader();
    output.append("package ").append(clientPackageName).append(";\n");
    output.append("\n");
    output.append("import ").append(clientPackageName).append(".ExceedingContent;\n");
    output.append("import ").append(clientPackageName).append(".Log;\n");
    output.append("\n");
    output.append("import java.util.List;\n");
    output.append("import java.util.ArrayList;\n");
    output.append("import javax.xml.bind.annotation.XmlElement;\n");
    output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
    output.append("\n");
    output.append("@XmlRootElement\n");
    output.append("public class Result {\n");
    output.append("    \n");
    output.append("    private byte[] document;\n");
    output.append("    private List<byte[]> documentArray;\n");
    output.append("    private Log log;\n");
    output.append("    private String error;\n");
    output.append("    private int numberOfPages;\n");
    output.append("    private int numberOfPagesLiteral;\n");
    output.append("    private List<ExceedingContent> exceedingContent;\n");
    output.append("    \n");
    output.append("    public Result() {\n");
    output.append("    }\n");
    output.append("    public byte[] getDocument() {\n");
    output.append("        return document;\n");
    output.append("     }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setDocument(byte[] document) {\n");
    output.append("        this.document = document;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public Log getLog() {\n");
    output.append("        return log;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setLog(Log log) {\n");
    output.append("        this.log = log;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public String getError() {\n");
    output.append("        return error;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setError(String error) {\n");
    output.append("        this.error = error;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getNumberOfPages() {\n");
    output.append("        return numberOfPages;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setNumberOfPages(int numberOfPages) {\n");
    output.append("        this.numberOfPages = numberOfPages;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getNumberOfPagesLiteral() {\n");
    output.append("        return numberOfPagesLiteral;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setNumberOfPagesLiteral(int numberOfPagesLiteral) {\n");
    output.append("        this.numberOfPagesLiteral = numberOfPagesLiteral;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public List<ExceedingContent> getExceedingContents() {\n");
    output.append("        if (exceedingContent == null) {\n");
    output.append("            exceedingContent = new ArrayList<ExceedingContent>();\n");
    output.append("        }\n");
    output.append("        return this.exceedingContent;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setExceedingContents(List<ExceedingContent> exceedingContent) {\n");
    output.append("        this.exceedingContent = exceedingContent;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public List<byte[]> getDocumentArray() {\n");
    output.append("        if (documentArray == null) {\n");
    output.append("            documentArray = new ArrayList<byte[]>();\n");
    output.append("        }\n");
    output.append("        return this.documentArray;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setDocumentArray(List<byte[]> documentArray) {\n");
    output.append("        this.documentArray = documentArray;\n");
    output.append("    }\n");
    output.append("}\n");

    // Written straight away so that the next generator starts from an empty buffer.
    currentFileName = "Result.java";
    writeFile();

  }
  /**
   * Progress is the JAXB mapping returned by getProgress: a progress value, a finished flag and an
   * optional log.
   */
  private void generateProgressClass(){
    writeLicenseHeader();
    output.append("package ").append(clientPackageName).append(";\n");
    output.append("\n");
    output.append("import ").append(clientPackageName).append(".Log;\n");
    output.append("\n");
    output.append("import javax.xml.bind.annotation.XmlElement;\n");
    output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
    output.append("\n");
    output.append("@XmlRootElement\n");
    output.append("public class Progress {\n");
    output.append("    \n");
    output.append("    private float progress;\n");
    output.append("    private boolean finished;\n");
    output.append("    private Log log;\n");
    output.append("    \n");
    output.append("    public Progress() {\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public float getProgress() {\n");
    output.append("        return progress;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setProgress(float progress) {\n");
    output.append("        this.progress = progress;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public Log getLog() {\n");
    output.append("        return log;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setLog(Log log) {\n");
    output.append("        this.log = log;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public boolean isFinished() {\n");
    output.append("        return finished;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setFinished(boolean finished) {\n");
    output.append("        this.finished = finished;\n");
    output.append("    }\n");
    output.append("}\n");

    currentFileName = "Progress.java";
    writeFile();
  }
  /**
   * Version mirrors the service's version reply; toString omits micro when it is 0 and revision
   * when it is null, and always places build after micro.
   */
  private void generateVersionClass(){
    writeLicenseHeader();
    output.append("package ").append(clientPackageName).append(";\n");
    output.append("\n");
    output.append("import javax.xml.bind.annotation.XmlElement;\n");
    output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
    output.append("\n");
    output.append("@XmlRootElement\n");
    output.append("public class Version {\n");
    output.append("    \n");
    output.append("    private int major;\n");
    output.append("    private int minor;\n");
    output.append("    private int build;\n");
    output.append("    private int micro;\n");
    output.append("    private String revision;\n");
    output.append("    \n");
    output.append("    public Version() {\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getMajor() {\n");
    output.append("        return major;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setMajor(int major) {\n");
    output.append("        this.major = major;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getMinor() {\n");
    output.append("        return minor;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setMinor(int minor) {\n");
    output.append("        this.minor = minor;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getBuild() {\n");
    output.append("        return build;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setBuild(int build) {\n");
    output.append("        this.build = build;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public String getRevision() {\n");
    output.append("        return revision;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement");
    output.append("    public void setRevision(String revision) {\n");
    output.append("        this.revision = revision;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getMicro() {\n");
    output.append("        return micro;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setMicro(int micro) {\n");
    output.append("        this.micro = micro;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @Override\n");
    output.append("    public String toString() {\n");
    output.append("        if (revision == null && micro == 0) {\n");
    output.append("            return major + \".\" + minor + \".\" + build;\n");
    output.append("        }\n");
    output.append("        if (revision == null) {\n");
    output.append("            return major + \".\" + minor + \".\" + micro + \".\" + build;\n");
    output.append("        }\n");
    output.append("        if (micro == 0) {\n");
    output.append("            return major + \".\" + minor + \".\" + build + \".\" + revision;\n");
    output.append("        }\n");
    output.append("        else {\n");
    output.append("            return major + \".\" + minor + \".\" + micro + \".\" + build + \".\" + revision;\n");
    output.append("        }\n");
    output.append("    }\n");
    output.append("}\n");

    currentFileName = "Version.java";
    writeFile();
  }
  /**
   * Log wraps a list of records that is created lazily on first access, in the same way as the
   * lists in Result.
   */
  private void generateLogClass(){
    writeLicenseHeader();
    output.append("package ").append(clientPackageName).append(";\n");
    output.append("\n");
    output.append("import java.text.DateFormat;\n");
    output.append("import java.text.SimpleDateFormat;\n");
    output.append("import java.util.Date;\n");
    output.append("import java.util.ArrayList;\n");
    output.append("import java.util.List;\n");
    output.append("import javax.xml.bind.annotation.XmlElement;\n");
    output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
    output.append("\n");
    output.append("@XmlRootElement\n");
    output.append("public class Log {\n");
    output.append("    \n");
    output.append("    private List<Record> records;\n");
    output.append("    \n");
    output.append("    public List<Record> getRecords() {\n");
    output.append("        if (records == null) {\n");
    output.append("            records = new ArrayList<Record>();\n");
    output.append("        }\n");
    output.append("        return this.records;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setRecords(List<Record> log) {\n");
    output.append("        this.records = log;\n");
    output.append("    }\n");
    output.append("    \n");
    // Record is a nested static class, so JAXB can instantiate it through its no-argument
    // constructor without an enclosing Log.
    output.append("    public static class Record {\n");
    output.append("    \n");
    output.append("    private long timestamp;\n");
    output.append("    private int level;\n");
    output.append("    private String message;\n");
    output.append("    \n");
    output.append("    public Record() {\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public long getTimestamp() {\n");
    output.append("        return timestamp;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setTimestamp(long timestamp) {\n");
    output.append("        this.timestamp = timestamp;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getLevel() {\n");
    output.append("        return level;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setLevel(int level) {\n");
    output.append("        this.level = level;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public String getMessage() {\n");
    output.append("        return message;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setMessage(String message) {\n");
    output.append("        this.message = message;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @Override\n");
    output.append("    public String toString(){\n");
    // Produces "[HH:mm:ss.SSS][level] - message", reading the timestamp as epoch milliseconds and
    // formatting it in the JVM's default time zone; a record without a message returns null
    // instead of a string.
    output.append("        DateFormat df = new SimpleDateFormat(\"HH:mm:ss.SSS\");\n");
    output.append("        if (message != null) {\n");
    output.append("            StringBuilder sb = new StringBuilder();\n");
    output.append("            Date date = new Date();\n");
    output.append("            date.setTime(timestamp);\n");
    output.append("            sb.append(\"[\");\n");
    output.append("            sb.append(df.format(date));\n");
    output.append("            sb.append(\"]\");\n");
    output.append("            sb.append(\"[\");\n");
    output.append("            sb.append(appendLevelName(level));\n");
    output.append("            sb.append(\"] - \");\n");
    output.append("            sb.append(message);\n");
    output.append("             return sb.toString();\n");
    output.append("        }\n");
    output.append("        return null;\n");
    output.append("    }\n");
    output.append("    \n");
    // Levels -1 through 3 map to padded names; any other level returns null, which StringBuilder
    // then appends as the text "null".
    output.append("    private String appendLevelName(int level) {\n");
    output.append("        if (level == -1) {\n");
    output.append("            return \"   ALL    \";\n");
    output.append("        }\n");
    output.append("        if (level == 0) {\n");
    output.append("            return \"  FINEST  \";\n");
    output.append("        }\n");
    output.append("        if (level == 1) {\n");
    output.append("            return \"   INFO   \";\n");
    output.append("        }\n");
    output.append("        if (level == 2) {\n");
    output.append("            return \"  WARNING \";\n");
    output.append("        }\n");
    output.append("        if (level == 3) {\n");
    output.append("            return \" SEVERE \";\n");
    output.append("        }\n");
    output.append("        return null;\n");
    output.append("    }\n");
    output.append("    }\n");
    output.append("}\n");

    currentFileName = "Log.java";
    writeFile();
  }
  /**
   * ExceedingContent is a plain JAXB bean carrying a page number, four side flags, a description,
   * HTML, an integer path and the edges of page, container and exceeding box. All of these keep
   * their 0, false or null defaults until unmarshalled. The box getter is named isBoxe, and
   * getPath creates its list lazily.
   */
  private void generateExceedingContentClass(){
    writeLicenseHeader();
    output.append("package ").append(clientPackageName).append(";\n");
    output.append("\n");
    output.append("import java.util.ArrayList;\n");
    output.append("import java.util.List;\n");
    output.append("import javax.xml.bind.annotation.XmlElement;\n");
    output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
    output.append("\n");
    output.append("@XmlRootElement\n");
    output.append("public class ExceedingContent {\n");
    output.append("    private int pageNumber = 0;\n");
    output.append("    private boolean right = false;\n");
    output.append("    private boolean bottom = false;\n");
    output.append("    private boolean left = false;\n");
    output.append("    private boolean top = false;\n");
    output.append("    private String description = null;\n");
    output.append("    private boolean box = false;\n");
    output.append("    private String html = null;\n");
    output.append("    private List<Integer> path = null;\n");
    output.append("    private int pageLeft = 0;\n");
    output.append("    private int pageTop = 0;\n");
    output.append("    private int pageRight = 0;\n");
    output.append("    private int pageBottom = 0;\n");
    output.append("    private int containerLeft = 0;\n");
    output.append("    private int containerTop = 0;\n");
    output.append("    private int containerRight = 0;\n");
    output.append("    private int containerBottom = 0;\n");
    output.append("    private int exceedingBoxLeft = 0;\n");
    output.append("    private int exceedingBoxTop = 0;\n");
    output.append("    private int exceedingBoxRight = 0;\n");
    output.append("    private int exceedingBoxBottom = 0;\n");
    output.append("    private String summary = null;\n");
    output.append("    \n");
    output.append("    public ExceedingContent() {\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getPageNumber() {\n");
    output.append("        return pageNumber;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setPageNumber(int pageNumber) {\n");
    output.append("        this.pageNumber = pageNumber;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public boolean isRight() {\n");
    output.append("        return right;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setRight(boolean right) {\n");
    output.append("        this.right = right;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public boolean isBottom() {\n");
    output.append("        return bottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setBottom(boolean bottom) {\n");
    output.append("        this.bottom = bottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public boolean isLeft() {\n");
    output.append("        return left;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setLeft(boolean left) {\n");
    output.append("         this.left = left;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public boolean isTop() {\n");
    output.append("        return top;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setTop(boolean top) {\n");
    output.append("        this.top = top;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public String getDescription() {\n");
    output.append("        return description;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setDescription(String description) {\n");
    output.append("        this.description = description;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public boolean isBoxe() {\n");
    output.append("        return box;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setBox(boolean box) {\n");
    output.append("        this.box = box;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public String getHtml() {\n");
    output.append("        return html;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setHtml(String html) {\n");
    output.append("        this.html = html;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public List<Integer> getPath() {\n");
    output.append("        if (path == null) {\n");
    output.append("            path = new ArrayList<Integer>();\n");
    output.append("        }\n");
    output.append("        return this.path;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setPath(List<Integer> path) {\n");
    output.append("        this.path = path;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getPageLeft() {\n");
    output.append("        return pageLeft;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setPageLeft(int pageLeft) {\n");
    output.append("        this.pageLeft = pageLeft;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getPageTop() {\n");
    output.append("        return pageTop;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setPageTop(int pageTop) {\n");
    output.append("        this.pageTop = pageTop;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getPageRight() {\n");
    output.append("        return pageRight;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setPageRight(int pageRight) {\n");
    output.append("        this.pageRight = pageRight;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getPageBottom() {\n");
    output.append("        return pageBottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setPageBottom(int pageBottom) {\n");
    output.append("        this.pageBottom = pageBottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getContainerLeft() {\n");
    output.append("        return containerLeft;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setContainerLeft(int containerLeft) {\n");
    output.append("        this.containerLeft = containerLeft;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getContainerTop() {\n");
    output.append("        return containerTop;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setContainerTop(int containerTop) {\n");
    output.append("        this.containerTop = containerTop;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getContainerRight() {\n");
    output.append("        return containerRight;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setContainerRight(int containerRight) {\n");
    output.append("        this.containerRight = containerRight;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getContainerBottom() {\n");
    output.append("        return containerBottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setContainerBottom(int containerBottom) {\n");
    output.append("        this.containerBottom = containerBottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getExceedingBoxLeft() {\n");
    output.append("        return exceedingBoxLeft;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setExceedingBoxLeft(int exceedingBoxLeft) {\n");
    output.append("        this.exceedingBoxLeft = exceedingBoxLeft;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getExceedingBoxTop() {\n");
    output.append("        return exceedingBoxTop;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setExceedingBoxTop(int exceedingBoxTop) {\n");
    output.append("        this.exceedingBoxTop = exceedingBoxTop;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getExceedingBoxRight() {\n");
    output.append("        return exceedingBoxRight;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setExceedingBoxRight(int exceedingBoxRight) {\n");
    output.append("        this.exceedingBoxRight = exceedingBoxRight;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public int getExceedingBoxBottom() {\n");
    output.append("        return exceedingBoxBottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setExceedingBoxBottom(int exceedingBoxBottom) {\n");
    output.append("        this.exceedingBoxBottom = exceedingBoxBottom;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    public String getSummary() {\n");
    output.append("        return summary;\n");
    output.append("    }\n");
    output.append("    \n");
    output.append("    @XmlElement\n");
    output.append("    public void setSummary(String summary) {\n");
    output.append("        this.summary = summary;\n");
    output.append("    }\n");
    // toString yields only the summary text, which is null when the reply supplied none.
    output.append("    @Override\n");
    output.append("    public String toString() {\n");
    output.append("        return summary;\n");
    output.append("    }\n");
    output.append("}\n");

    currentFileName = "ExceedingContent.java";
    writeFile();
  }

  private void generatePackageInfo(){
    writeLicenseHeader();
    // The annotation precedes the package statement, as Java requires for package annotations, and
    // the import follows it within package-info.java.
    output.append("@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = ").append("\"").append("http://webservice.pdfreactor.dallator.com/").append("\"").append(")\n");
    output.append("\n");
    output.append("package ").append(clientPackageName).append(";\n");
    output.append("import javax.xml.bind.annotation.*;\n");

    currentFileName = "package-info.java";
    writeFile();
  }

  /**
   * Ends the main class begun in writeHeader and sets the name under which writeFile stores it;
   * until writeFile runs with this name, the class exists only in the buffer.
   */
  @Override
  protected void writeClosing() {
    output.append("}\n");
    currentFileName = "PDFreactor.java";
  }

  /**
   * These superclass hooks produce nothing here; all client classes are built from writeHeader.
   */
  @Override
  protected void beginConfiguration() {
    // empty
  }

  @Override
  protected void endConfiguration() {
    // empty
  }

  @Override
  protected void writeEnum(ApiEnum apiEnum) {
    // empty
  }

  @Override
  protected void writeType(ComplexType type) {
    // empty
  }

  @Override
  protected void writeProperty(String methodName, String[] enumName, Object defaultValue, boolean deprecated, boolean isConstructorParam, String... paramName) {
    // empty
  }

  /**
   * Returns null; writeFile in this class takes its target from currentFileName and never reads
   * this value.
   */
  @Override
  protected String getOutputFileName() {
    return null;
  }

  /**
   * convert sends POST to /convert.xml with the marshalled configuration and unmarshals a 2xx body
   * as Result. Error bodies are unmarshalled as Result too, and a 404 means the service is
   * unreachable.
   */
  @Override
  public void writeConvert() {
    output.append("    public Result convert(Configuration configuration) throws PDFreactorWebserviceException {\n");
    appendRequestSetup("post", "/convert", false, false, true);
    appendSuccessCheck();
    appendUnmarshalling("Result");
    output.append("                return (Result) unMarshaller.unmarshal(br);\n");
    appendErrorHandling(null, false, true);
    output.append("    }\n");
    output.append("    \n");
  }

  /**
   * convertAsBinary sends POST to /convert.bin and returns the raw success body. Error bodies are
   * read as text because parseErrorResult is true, and a 404 again means the service is
   * unreachable.
   */
  @Override
  public void writeConvertAsBinary() {
    output.append("    public byte[] convertAsBinary(Configuration configuration) throws PDFreactorWebserviceException {\n");
    appendRequestSetup("post", "/convert", false, true, true);
    appendSuccessCheck();
    output.append("                InputStream stream = connection.getInputStream();\n");
    output.append("                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();\n");
    // Copies in 1024-byte chunks until read returns -1; only the bytes read are written, so the
    // final short chunk is not padded.
    output.append("                byte[] buffer = new byte[1024];\n");
    output.append("                int read = 0;\n");
    output.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
    output.append("                     byteArray.write(buffer, 0, read);\n");
    output.append("                }\n");
    output.append("                byteArray.flush();\n");
    output.append("                return byteArray.toByteArray();\n");
    appendErrorHandling(null, true, true);
    output.append("    }\n");
    output.append("    \n");
  }

  /**
   * convertAsync sends POST to /convert/async.xml, returns the document id taken from Location and
   * records the response cookies for later calls on that id. Its 503 exceptions carry
   * "Asynchronous conversions are unavailable.".
   */
  @Override
  public void writeConvertAsync() {
    output.append("    public String convertAsync(Configuration configuration) throws PDFreactorWebserviceException {\n");
    output.append("        String documentId = null;\n");
    appendRequestSetup("post", "/convert/async", false, false, true);
    appendSuccessCheck();
    // The id is the text after the last "/" of Location, so ".../document/42" gives "42". Without
    // a Location header this line throws NullPointerException, which the generated catch turns
    // into the internal-error exception.
    output.append("            documentId = connection.getHeaderField(\"Location\").substring(connection.getHeaderField(\"Location\").lastIndexOf(\"/\") + 1);\n");
    output.append("            if (connection.getHeaderFields().get(\"Set-Cookie\") != null) {\n");
    output.append("                Map<String, String> tmp = new HashMap<String, String>();\n" );
    output.append("                for (int i = 0; i < connection.getHeaderFields().get(\"Set-Cookie\").size(); i++) {\n");
    // Each Set-Cookie value keeps only what precedes the first ";" followed by whitespace and is
    // then split at "=": "ID=7; Path=/" becomes name "ID" and value "7".
    output.append("                    String[] cookie = connection.getHeaderFields().get(\"Set-Cookie\").get(i).split(\";\\\\s+\")[0].split(\"=\");\n");
    output.append("                    tmp.put(cookie[0], cookie[1]);\n");
    output.append("                }\n");
    // keepDocument stays false when the configuration leaves it null; getDocument later uses it to
    // decide whether the entry survives.
    output.append("                boolean keepDocument = false;\n");
    output.append("                if (configuration.getKeepDocument() != null) {\n");
    output.append("                    keepDocument = configuration.getKeepDocument();\n");
    output.append("                }\n");
    // An existing entry for the id is reused and the new cookies merge into it, with entries whose
    // value is null skipped.
    output.append("                if (!stickyMap.containsKey(documentId)) {\n");
    output.append("                     stickyMap.put(documentId, new StickyCookieContainer(new HashMap<String, String>(), keepDocument));\n");
    output.append("                }\n");
    output.append("                for (String key : tmp.keySet()) {\n");
    output.append("                    if (tmp.get(key) != null) {\n");
    output.append("                        stickyMap.get(documentId).getStickyCookieMap().put(key, tmp.get(key));\n" );
    output.append("                    }\n");
    output.append("                }\n");
    output.append("            }\n" );
    output.append("            return documentId;\n");
    appendErrorHandling("Asynchronous conversions are unavailable.", false, true);
    output.append("    }\n");
    output.append("    \n");
  }

  /**
   * getProgress sends GET to /progress/{id}.xml with the sticky cookies, which stay recorded. A
   * 404 becomes DocumentNotFoundException, and error bodies are unmarshalled as Result.
   */
  @Override
  public void writeGetProgress() {
    output.append("    public Progress getProgress(String documentId) throws PDFreactorWebserviceException {\n");
    output.append("        if (documentId == null) {\n");
    output.append("            try {\n");
    appendThrow("DocumentNotFoundException", "No conversion was triggered", false, false);
    output.append("            } catch(Exception e) {}\n");
    output.append("        }\n");
    appendRequestSetup("get", "/progress/", true, false, false);
    appendSuccessCheck();
    appendUnmarshalling("Progress");
    output.append("                return (Progress) unMarshaller.unmarshal(br);\n");
    appendErrorHandling(null, false, false);
    output.append("    }\n");
  }

  /**
   * getDocument sends GET to /document/{id}.xml and unmarshals a Result; its request setup drops
   * the sticky entry unless keepDocument was recorded as true.
   */
  @Override
  public void writeGetDocument() {
    output.append("    public Result getDocument(String documentId) throws PDFreactorWebserviceException {\n");
    output.append("        if (documentId == null) {\n");
    output.append("            try {\n");
    appendThrow("DocumentNotFoundException", "No conversion was triggered", false, false);
    output.append("            } catch(Exception e) {}\n");
    output.append("        }\n");
    appendRequestSetup("get", "/document/", true, false, false);
    appendSuccessCheck();
    appendUnmarshalling("Result");
    output.append("                return (Result) unMarshaller.unmarshal(br);\n");
    appendErrorHandling(null, false, false);
    output.append("    }\n");
  }

  /**
   * getDocumentAsBinary sends GET to /document/{id}.bin and returns the raw bytes. Error bodies
   * are read as text, and a 404 becomes DocumentNotFoundException.
   */
  @Override
  public void writeGetDocumentAsBinary() {
    output.append("    public byte[] getDocumentAsBinary(String documentId) throws PDFreactorWebserviceException {\n");
    output.append("        if (documentId == null) {\n");
    output.append("            try {\n");
    appendThrow("DocumentNotFoundException", "No conversion was triggered", false, true);
    output.append("            } catch(Exception e) {}\n");
    output.append("        }\n");
    appendRequestSetup("get", "/document/", true, true, false);
    appendSuccessCheck();
    output.append("                InputStream stream = connection.getInputStream();\n");
    output.append("                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();\n");
    output.append("                byte[] buffer = new byte[1024];\n");
    output.append("                int read = 0;\n");
    output.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
    output.append("                     byteArray.write(buffer, 0, read);\n");
    output.append("                }\n");
    output.append("                byteArray.flush();\n");
    output.append("                return byteArray.toByteArray();\n");
    appendErrorHandling(null, true, false);
    output.append("    }\n");
  }

  /**
   * deleteDocument sends DELETE to /document/{id}.xml, always drops the sticky entry for the id
   * and returns normally on any 2xx, because the success branch is left empty.
   */
  @Override
  public void writeDeleteDocument() {
    output.append("    public void deleteDocument(String documentId) throws PDFreactorWebserviceException {\n");
    output.append("        if (documentId == null) {\n");
    output.append("            try {\n");
    appendThrow("DocumentNotFoundException", "No conversion was triggered", false, false);
    output.append("            } catch(Exception e) {}\n");
    output.append("        }\n");
    appendRequestSetup("delete", "/document/", true, false, false);
    appendSuccessCheck();
    appendErrorHandling(null, false, false);
    output.append("    }\n");
  }

  /**
   * getVersion sends GET to /version.xml and unmarshals the reply into Version; errors follow the
   * Result-parsing path with 404 as DocumentNotFoundException.
   */
  @Override
  public void writeGetVersion() {
    output.append("    public Version getVersion() throws PDFreactorWebserviceException {\n");
    appendRequestSetup("get", "/version", false, false, false);
    appendSuccessCheck();
    appendUnmarshalling("Version");
    output.append("                return (Version) unMarshaller.unmarshal(br);\n");
    appendErrorHandling(null, false, false);
    output.append("    }\n");
  }

  /**
   * getStatus sends GET to /status.xml and returns on 2xx without reading any body; its 503
   * exceptions carry the same asynchronous-conversion message as convertAsync.
   */
  @Override
  public void writeGetStatus() {
    output.append("    public void getStatus() throws PDFreactorWebserviceException{\n");
    appendRequestSetup("get", "/status", false, false, false);
    appendSuccessCheck();
    appendErrorHandling("Asynchronous conversions are unavailable.", false, false);
    //no unMarshalling needed, because of code 200 no body and no further action necessary
    output.append("    }\n");
    output.append("    \n");
  }

  @Override
  public void writeGetProgressUrl() {
    output.append("    public String getProgressUrl(String documentId) {\n");
    output.append("        return serviceUrl + \"/progress/\" + documentId;\n");
    output.append("    }\n");
    output.append("    \n");
  }
  /**
   * Same concatenation as getProgressUrl with the /document/ path, so no suffix is added and no
   * request is made.
   */
  @Override
  public void writeGetDocumentUrl() {
    output.append("    public String getDocumentUrl(String documentId) {\n");
    output.append("        return serviceUrl + \"/document/\" + documentId;\n");
    output.append("    }\n");
    output.append("    \n");
  }

  //client version getter
  @Override
  public void writeVersion(){
    // The version is written as an int literal when the client is generated, not looked up at run
    // time.
    output.append("    public int getClientVersion() {\n");
    output.append("        return ").append(getVersion2()).append(";\n");
    output.append("    }\n");
  }

  //getter for Map with custom headers to add
  @Override
  public void writeTrailer(){
    output.append("    public Map<String, String> getHeaders() {\n");
    output.append("        return headers;\n");
    output.append("    }\n");
  }

  //getter for Map with cookies to add
  @Override
  public void writeEpilogue(){
    output.append("    public Map<String, String> getCookies() {\n");
    output.append("        return cookies;\n");
    output.append("    }\n");
  }

  /**
   * The timeout is in milliseconds and takes effect with the next request; zero or a negative
   * value removes both timeouts, as appendRequestSetup shows.
   */
  private void generateSetTimeout(){
    output.append("    public void setTimeout(int timeout) {\n");
    output.append("        this.timeout = timeout;\n");
    output.append("    }\n");
  }
  private void generateResolveRestUrl(){
        output.append("    private URL resolvRestUrl(URL webserviceUrl, String resource) throws PDFreactorWebserviceException {\n");
        output.append("        String path = webserviceUrl.getPath();\n");
        output.append("        if (path.endsWith(\"/\")) {\n");
        output.append("            path = path.substring(0, path.length() - 1) + resource;\n");
        output.append("        }\n");
        output.append("        else {\n");
        output.append("            path += resource;\n");
        output.append("        }\n");
        output.append("        try {\n");
        output.append("            return new URL(webserviceUrl, path);\n");
        output.append("        } catch (MalformedURLException e) {\n");
        // A path that new URL rejects is reported as the client's own checked exception, with the
        // MalformedURLException as cause.
        output.append("            throw new PDFreactorWebserviceException(\"Webservice URL could not be resolved\", e);\n");
        output.append("        }\n");
        output.append("    }\n");
  }
  /**
   * StickyCookieContainer pairs a document's cookie map with its keepDocument flag. Both fields
   * are final, but the map itself stays mutable: convertAsync creates the container with an empty
   * map and fills it through getStickyCookieMap.
   */
  private void generateStickyCookieContainer(){
    output.append("    private static class StickyCookieContainer {\n");
    output.append("        \n");
    output.append("        private final Map<String, String> stickyCookies;\n");
    output.append("        private final boolean keepDocumentProperty;\n");
    output.append("        \n");
    output.append("        public StickyCookieContainer(Map<String, String> stickyCookies, boolean keepDocumentProperty) {\n");
    output.append("            this.stickyCookies = stickyCookies;\n");
    output.append("            this.keepDocumentProperty = keepDocumentProperty;\n");
    output.append("        }\n");
    output.append("        \n");
    output.append("        public Map<String, String> getStickyCookieMap() {\n");
    output.append("            return stickyCookies;\n");
    output.append("        }\n");
    output.append("        \n");
    output.append("        public boolean hasKeepDocumentProperty() {\n");
    output.append("            return keepDocumentProperty;\n");
    output.append("        }\n");
    output.append("    }\n");
  }
  //generates implementations of extending classes for exception type
  private void generateExceptionSubclass(String exceptionName, String parentName){
    // Appends one exception class whose four constructors mirror the base class and delegate to
    // the given parent, so every subclass offers the same ways of construction. Result needs no
    // import here because it lives in the same package.
    output.append("package ").append(clientPackageName).append(";\n\n");
    output.append("    public class ").append(exceptionName).append(" extends ").append(parentName).append(" {\n");
    output.append("        public ").append(exceptionName).append("(Result result) {\n");
    output.append("            super(result);\n");
    output.append("        }\n");
    output.append("        \n");
    output.append("        public ").append(exceptionName).append("(String message) {\n");
    output.append("            super(message);\n");
    output.append("        }\n");
    output.append("        \n");
    output.append("        public ").append(exceptionName).append("(String message, Result result) {\n");
    output.append("            super(message, result);\n");
    output.append("        }\n");
    output.append("        \n");
    output.append("        public ").append(exceptionName).append("(String message, Exception cause) {\n");
    output.append("            super(message, cause);\n");
    output.append("        }\n");
    output.append("    }\n\n");
  }

  /**
   * Writes the buffer to currentFileName inside outputPath plus sourceDirectory, then empties the
   * buffer. While currentFileName is null it returns at once, writing nothing and leaving the
   * buffer to keep growing.
   */
  @Override
  protected void writeFile() {
    if (currentFileName == null) {
      return;
    }
    File sourceRoot = new File(outputPath, sourceDirectory);
    File outputFile = new File(sourceRoot, currentFileName);
    System.out.println("PATH: " + outputFile.getAbsolutePath());
    // Folders and file are created only when the file is missing; failures are printed, and the
    // write below is still attempted.
    if (!outputFile.exists()) {
      try {
        sourceRoot.mkdirs();
        outputFile.createNewFile();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      FileOutputStream fos = new FileOutputStream(outputFile);
      // getBytes() encodes with the platform default charset, and FileOutputStream truncates the
      // file, so earlier content is replaced rather than appended.
      fos.write(output.toString().getBytes());
      fos.flush();
      fos.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Emptying the buffer readies it for the next generated file; currentFileName is left as it
    // is, so a later writeFile without a new name targets the same file again.
    output.setLength(0);
  }

  /**
   * Writes NOTICE.txt from the superclass license text, replacing its placeholders with the
   * generator name and version.
   */
  private void writeNoticeFile() {
    File outputFile = new File(outputPath, noticeFilePath);
    System.out.println("PATH: " + outputFile.getAbsolutePath());

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(outputFile);
      // Example: with the Java generator and getVersion2() returning 8, "%%NAME%% %%VERSION%%"
      // becomes "Java 8".
      String content = getLicenseText().replace("%%NAME%%", getGeneratorName()).replace("%%VERSION%%", getVersion2() + "");
      fos.write(content.getBytes());
      fos.flush();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // The stream is closed in finally whether or not the write succeeded, and errors from close
      // itself are ignored.
      if (fos != null) {
        try {
          fos.close();
        }
        catch (Exception ex) {
          // Ignore
        }
      }
    }
  }

  /**
   * Runs the JavaGenerator through ApiGenerator, targeting the same source folder and passing the
   * same version, so its output sits beside the generated client classes.
   */
  private void copyLibrarySources() {
    File targetRoot = new File(outputPath, sourceDirectory);
    ApiGenerator.createGeneratorWithVersion(JavaGenerator.class, targetRoot.toString(), getVersion2()).run();
  }

  /**
   * Returns the opening of a Java block comment; together with getLinePrefix and getFooter it
   * gives the superclass the comment delimiters for this language.
   */
  @Override
  protected String getHeader() {
    return "/*";
  }

  @Override
  protected String getLinePrefix() {
    return " * ";
  }

  @Override
  protected String getFooter() {
    return " */";
  }

  /**
   * The generator name equals LANGUAGE_NAME and is also what writeNoticeFile puts in place of
   * %%NAME%%.
   */
  @Override
  protected String getGeneratorName() {
    return LANGUAGE_NAME;
  }

}
