/*
 * Generates the Java REST client source tree: a main client class, its JAXB data classes and an
 * exception hierarchy. It does this by appending Java source text to the shared output buffer and
 * writing each finished file into a package directory under the output directory.
 * collectDefinitions drives everything: it first runs a separate code generator into the same
 * source directory, then builds and writes each support class one at a time and writes a notice
 * file. It then assembles the main client class from the append methods, which writeBody closes
 * and names. Every write empties the buffer, so each file must be fully appended before the next
 * one starts. The per-endpoint append methods share helpers that emit a request setup, a success
 * branch and an else-if chain of error statuses, and these must be called in that order for the
 * generated braces to balance.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.JavaGenerator;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils.ClientKind;

import java.io.File;
import java.io.FileOutputStream;

public class ClientCodeGenerator extends ApiGenerator implements PerlSections {

	/**
	 * Display name of the Java client kind; it appears in both generated user-agent headers and is
	 * substituted as the language name into the notice text.
	 */
	public static final String productName = ClientKind.JAVA.getDisplayName();

	/**
	 * Top-level folder under the output directory that holds both the source tree and the notice
	 * file; it ends with a separator so further path parts can be concatenated onto it.
	 */
	private static final String restDirName = "javarest" + File.separator;

	/**
	 * Package declared by every generated file and the basis of clientSourceDir, so changing it
	 * moves the files and changes every generated package and import line together.
	 */
	private static final String clientPackageName = "com.dallator.pdfreactor.webservice.client";

	/**
	 * The package name becomes nested directories, for example
	 * javarest/src/com/dallator/pdfreactor/webservice/client/.
	 */
	private static final String clientSourceDir = restDirName + "src" + File.separator + clientPackageName.replace('.', File.separatorChar) + File.separator;
	/**
	 * The notice lands beside src rather than inside the package directory, so it is written by
	 * its own method instead of writeOutputFile.
	 */
	private static final String noticeFilePath = restDirName + "NOTICE.txt";

	/**
	 * Name under which writeOutputFile stores the buffer; while it is null, writeOutputFile
	 * returns without writing and without clearing the buffer. Each generate method sets it just
	 * before writing, and writeBody sets it for the main client class.
	 */
	private String currentFileName = null;

	@Override
	protected void collectDefinitions() {
		
		// Runs first through a separate generator instance whose output directory is the same
		// package directory the hand-built classes below are written to.
		runSubGenerator();
		
		// Each generate call appends one complete class to the buffer and writes it out, which
		// empties the buffer for the next. All of them must finish before the main class text
		// starts at writeLicenseHeader below.
		generateExceptionClasses();
		generateResultClass();
		generateExceedingContentClass();
		generateLogClass();
		generateVersionClass();
		generateProgressClass();
		generateMissingResourceClass();
		generateConnectionClass();
		generatePackageInfo();
		// Comes after the class files because writeNoticeFile creates no directories; the earlier
		// writeOutputFile calls have already created the folder tree that contains the notice
		// path.
		writeNoticeFile();
		
		// From here on the buffer accumulates the main client class; it is not written here but
		// left open, and writeBody appends its closing brace and names the file.
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
		output.append("import java.net.URL;\n");
		output.append("import java.net.HttpURLConnection;\n");
		output.append("import java.net.MalformedURLException;\n");
		output.append("import java.net.SocketTimeoutException;\n");
		output.append("import java.io.InputStream;\n");
		output.append("import java.io.InputStreamReader;\n");
		output.append("import java.io.OutputStream;\n");
		output.append("import java.io.IOException;\n");
		output.append("import java.io.ByteArrayOutputStream;\n");
		output.append("import java.io.BufferedReader;\n");
		output.append("import java.util.HashMap;\n");
		output.append("import java.util.Map;\n");
		output.append("\n");
		output.append("import javax.xml.bind.JAXBContext;\n");
		output.append("import javax.xml.bind.Marshaller;\n");
		output.append("import javax.xml.bind.Unmarshaller;\n");
		output.append("\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".Configuration;\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".Progress;\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".Result;\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".PDFreactorWebserviceException;\n");
		output.append("\n");
		output.append("\n");
		output.append("\n");
		output.append("public class PDFreactor {\n");
		output.append("    \n");
		// The generated default endpoint is fixed text; callers choose another one through the
		// generated String constructor.
		output.append("    private final static String SERVICE_PATH = \"");
        output.append("http://localhost:9423/service/rest");
		output.append("\";\n");
		// The API version is compiled into the generated class as VERSION, which the request setup
		// also stamps onto every posted configuration.
		output.append("    public final static int VERSION = ");
		output.append(getApiVersion());
		output.append(";\n");
		output.append("    private URL serviceUrl;\n");
		// Default of 600000 ms, ten minutes, applied to both connect and read timeouts until
		// setTimeout replaces it.
		output.append("    private int timeout = ");
		output.append(600000);
		output.append(";\n");
		output.append("    \n");
		// headers, cookies and apiKey are package-private mutable state of the generated client;
		// they are filled through getHeaders, getCookies and setApiKey and read on every request
		// the generated methods build.
		output.append("    Map<String, String> headers = new HashMap<String, String>();\n");
		output.append("    Map<String, String> cookies = new HashMap<String, String>();\n");
		output.append("    String apiKey = null;\n");
		// Maps a document id to the cookies received when that document's asynchronous conversion
		// started, so later requests for the same id can send them back.
		output.append("    Map<String, StickyCookieContainer> stickyMap= new HashMap<String, StickyCookieContainer>();\n");
		output.append("    \n");
		// The generated no-argument constructor ignores a malformed default address. The String
		// constructor below falls back to the default on null and turns a malformed address into a
		// RuntimeException naming it.
		output.append("    public PDFreactor() {\n");
		output.append("        try {\n");
		output.append("            serviceUrl = new URL(SERVICE_PATH);\n ");
		output.append("        } catch (MalformedURLException e) {\n");
		output.append("        }\n");
		output.append("    }\n");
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

		// Each append call emits one public method of the client class; most share
		// appendRequestSetup, appendSuccessCheck and appendErrorHandling, which open and close the
		// generated try and if blocks between them.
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
		appendSetTimeout();
		appendExtras();
		appendTrailer();
		appendClose();
		appendResolveRestUrl();
		// The nested cookie container is emitted last but used by methods above it, which Java
		// allows within one class body.
		appendStickyCookieContainer();

	}

	/**
	 * Opens the success branch of the generated status test for codes 200 through 204 inclusive,
	 * so 201 or 204 succeed while 205 falls through to the error chain. The caller must emit the
	 * branch body, ending in a return, and then call appendErrorHandling, which closes this if
	 * with an else-if chain.
	 */
	private void appendSuccessCheck() {
		output.append("            if (status >= 200 && status <= 204) {\n");
	}

	/**
	 * Closes the generated if from appendSuccessCheck with one else-if per ErrorTable entry, a
	 * generic throw for unlisted statuses, and the catch block for the try opened in
	 * appendRequestSetup. async and convertMethod add keys to the table entries before their code
	 * and message are read. binary is passed through to the generated exception factory, so it
	 * reads the error body as text rather than XML.
	 */
	private void appendErrorHandling(boolean async, boolean binary,
			boolean convertMethod) {

		ErrorTable table = new ErrorTable();

		// This value closes and reopens a Java string literal; messages are emitted between quotes
		// below, so wherever the table places the service URL in a message, the generated code
		// concatenates the runtime serviceUrl field at that spot.
		table.setServiceUrl("\" + serviceUrl + \"");

		for (ErrorTable.ErrorEntry code : table.getErrorEntries()) {
			if (async) {
				code.addKey("async");
			}
			if (convertMethod) {
				code.addKey("convertMethod");
			}
			// A code of 404, for instance, would produce "} else if (status == 404) {" followed by
			// a throw; the leading brace closes the preceding success or else-if body.
			output.append("            } else if (status == ");
			output.append(code.getCode());
			output.append(") {\n");
			// The generated factory picks the exception subclass from the X-RO-Error-ID response
			// header and reads the error stream; a null message argument leaves only the server's
			// own error text in the message.
			output.append("                throw PDFreactorWebserviceException.createServerException(");
			output.append("connection.getHeaderField(\"");
			output.append("X-RO-Error-ID");
			output.append("\")");
			output.append(", ");
			output.append("connection.getErrorStream()");
			output.append(", ");

			if (code.hasMessage()) {
				output.append("\"");
				output.append(code.getMessage());
				output.append("\"");
			} else {
				output.append("null");
			}
			output.append(", ");
			// Emitted as the literal true or false: true makes the factory read the error body as
			// UTF-8 text for binary endpoints, false makes it unmarshal an XML Result.
			output.append(binary);

			output.append(");\n");
		}

		// Closes the last else-if; a status that matches neither the success range nor any table
		// code falls through to the generic throw below.
		output.append("            }\n");

		// String.format runs here at generation time and inserts a literal-splitting fragment, so
		// the status is concatenated at run time; a status of 502 ends the message with "(status:
		// 502).".
		appendThrowStatement("PDFreactorWebserviceException", String.format(
				"PDFreactor Web Service error (status: %s).", "\" + status + \""), false,
				binary);

		// The generated catch tests the base exception first so that server exceptions thrown
		// inside the try, including those from the chain above, pass out unchanged instead of
		// being wrapped.
		output.append("        } catch (Exception e) {\n");
		output.append("                if (e instanceof PDFreactorWebserviceException) {\n");
		output.append("                    throw (PDFreactorWebserviceException)e;\n");
		output.append("                }\n");
		// SocketTimeoutException is tested before IOException because it is a subclass of it;
		// swapping the two tests would report every timeout as an unreachable service.
		output.append("                if (e instanceof SocketTimeoutException) {\n");
		appendThrowStatement("ClientTimeoutException", "Connection timeout.",
				false, binary);
		output.append("                }\n");
		// appendThrowStatement replaces the %s in this message with the runtime serviceUrl, and
		// the caught exception's text is concatenated inside the parentheses.
		output.append("                if (e instanceof IOException) {\n");
		appendThrowStatement("UnreachableServiceException",
				"Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (\" + e + \")", false, binary);
		output.append("                }\n");
		
		// The message ends in the letter e, so appendThrowStatement adds no closing quote and the
		// text supplies its own quote plus the cause argument; the result is a throw with message
		// "Internal error" and cause e.
		appendThrowStatement("PDFreactorWebserviceException", "Internal error\", e", false,
				binary);
		output.append("        }\n");
	}

	/**
	 * Emits the start of a generated request method body. It opens the try that
	 * appendErrorHandling later closes, builds the URL and connection, attaches headers and
	 * cookies, sends the configuration when hasConfiguration is set, and ends by declaring status
	 * from the response code. requestType is given in lower case and upper-cased for the HTTP
	 * method. The generated method must declare documentId when hasDocumentId is set and
	 * configuration for POST.
	 */
	private void appendRequestSetup(String requestType, String methodName,
			boolean hasDocumentId, boolean binary, boolean hasConfiguration) {
		output.append("        try {\n");
		// Only POST methods stamp the client name and version into the configuration, behind their
		// own null check, because the missing-configuration error is raised later in the setup.
		if ("post".equals(requestType)) {
			output.append("            if (configuration != null) {\n");
			output.append("                configuration.setClientName(\"");
			output.append(ClientKind.JAVA);
			output.append("\");\n");
			output.append("                configuration.setClientVersion(VERSION);\n");
			output.append("            }\n");
			output.append("            \n");
		}
		output.append("");
		// The Cookie header text is built as name=value; pairs, first from the user cookie map and
		// then from the document's sticky cookies.
		output.append("            String cookieString = \"\";\n");
		// The resource is the method path, then the document id when present, then a format
		// suffix. For example, "/document/" with id abc and binary set gives "/document/abc.bin",
		// while convert without binary gives "/convert.xml".
		output.append("            URL url = resolvRestUrl(serviceUrl, \"");
		output.append(methodName);
		if (hasDocumentId) {
			output.append("\" + documentId + \"");
		}
		if (binary) {
			output.append(".bin");
		} else {
			output.append(".xml");
		}
		output.append("\");\n");
		output.append("            HttpURLConnection connection = (HttpURLConnection) url.openConnection();\n");
		output.append("            connection.setRequestMethod(\"");
		output.append(requestType.toUpperCase());
		output.append("\");\n");
		// Both user-agent headers carry the same text, built from the client display name and the
		// API version.
		output.append("            connection.setRequestProperty(\"User-Agent\", \"");
		output.append(String.format("PDFreactor %s API v%s", productName,
				getApiVersion()));
		output.append("\");\n");
		output.append("            connection.setRequestProperty(\"");
		output.append("X-RO-User-Agent");
		output.append("\", \"");
		output.append(String.format("PDFreactor %s API v%s", productName,
				getApiVersion()));
		output.append("\");\n");
		output.append("            connection.setRequestProperty(\"Content-Type\", \"application/xml\");\n");
		// A zero or negative timeout is normalised to 0, which HttpURLConnection treats as no
		// timeout; any other value applies to both connect and read, in milliseconds.
		output.append("            if (timeout <= 0) {\n");
		output.append("                connection.setConnectTimeout(0);\n");
		output.append("                connection.setReadTimeout(0);\n");
		output.append("            }\n");
		output.append("            else {\n");
		output.append("                connection.setConnectTimeout(timeout);\n");
		output.append("                connection.setReadTimeout(timeout);\n");
		output.append("            }\n");
		// User headers are copied except Content-Type, User-Agent and Range, compared
		// case-insensitively, so callers cannot replace the content type or agent set above, nor
		// send a Range header.
		output.append("            if (headers != null) {\n");
		output.append("                for (String name : headers.keySet()) {\n");
		output.append("                    String lcName = name.toLowerCase();\n");
		output.append("                    if (!lcName.equals(\"content-type\") && !lcName.equals(\"user-agent\") && !lcName.equals(\"range\")) {\n");
		output.append("                        connection.setRequestProperty(name, headers.get(name));\n");
		output.append("                    }\n");
		output.append("                }\n");
		output.append("            }\n");
		output.append("            if (cookies != null) {\n");
		output.append("                for (String name : cookies.keySet()) {\n");
		output.append("                    cookieString += name + \"=\" + cookies.get(name) + \";\";\n");
		output.append("                }\n");
		output.append("            }\n");

		// Sticky cookies are added only for id-based requests, and only when convertAsync stored
		// an entry for this id.
		if (hasDocumentId) {
			output.append("             if (stickyMap.containsKey(documentId)) {\n");
			output.append("                for (String name : stickyMap.get(documentId).getStickyCookieMap().keySet()) {\n");
			output.append("                    cookieString += name + \"=\" + stickyMap.get(documentId).getStickyCookieMap().get(name) + \";\";\n");
			output.append("                }\n");
			// For a document fetch, the sticky entry is dropped unless keepDocument was set. For a
			// delete, it is always dropped. Because "/document/metadata/" does not match, metadata
			// requests keep the entry.
			if(methodName.equals("/document/")) {
				if(!requestType.equals("delete")) {
					output.append("                    if (stickyMap.containsKey(documentId) && !stickyMap.get(documentId).hasKeepDocumentProperty()) {\n");
				}
				output.append("                    stickyMap.remove(documentId);\n");
				if(!requestType.equals("delete")) {
					output.append("                    }\n");
				}
			}
			output.append("            }\n");
		}

		// An empty string means neither source supplied a cookie, and in that case no Cookie
		// header is set at all.
		output.append("            if (!cookieString.equals(\"\")) {\n");
		output.append("                connection.setRequestProperty(\"Cookie\", cookieString);\n");
		output.append("            }\n");

		// The configuration check comes after the connection is prepared but before any body is
		// written, so a null configuration fails before a request is sent.
		if (hasConfiguration) {
			output.append("                if (configuration == null) {\n");
			appendThrowStatement("NoConfigurationException",
					"No configuration was supplied to the operation.", false,
					binary);
			output.append("                }\n");
			// setDoOutput must precede getOutputStream; the configuration is marshalled as XML
			// straight into the request body, matching the application/xml content type set above.
			output.append("            connection.setDoOutput(true);\n");
			output.append("            JAXBContext context = JAXBContext.newInstance(Configuration.class);\n");
			output.append("            Marshaller marshaller = context.createMarshaller();\n");
			output.append("            marshaller.marshal(configuration, connection.getOutputStream());\n");
		}
		output.append("            \n");
		// getResponseCode completes the exchange and yields the status that the success check and
		// the error chain test; the caller continues with appendSuccessCheck.
		output.append("            int status = connection.getResponseCode();\n");
	}

	/**
	 * Declares br, resultContext and unMarshaller inside the success branch. The caller must
	 * follow with a statement that unmarshals br into the same class, since this only prepares the
	 * reader.
	 */
	private void appendResultUnmarshal(String classType) {

		output.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));\n");
		output.append("                JAXBContext resultContext = JAXBContext.newInstance(");
		output.append(classType);
		output.append(".class);\n");
		output.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
	}

	/**
	 * Emits a single throw of the named exception. The message is quoted, with %s replaced by the
	 * runtime serviceUrl, and a message ending in e is left unclosed so it can carry its own
	 * closing quote and extra arguments. With appendUnmarshal set, it first emits code that reads
	 * the error stream, as text when binary or as an XML Result otherwise, and passes that as a
	 * further argument.
	 */
	private void appendThrowStatement(String exceptionName,
			String exceptionMessage, boolean appendUnmarshal, boolean binary) {
		if (appendUnmarshal) {
			if (binary) {
				output.append("                final int bufferSize = 1024;\n");
				output.append("                final char[] buffer = new char[bufferSize];\n");
				output.append("                final StringBuilder out = new StringBuilder();\n");
				output.append("                InputStreamReader in = new InputStreamReader(connection.getErrorStream(), \"UTF-8\");\n");
				output.append("                int rsz;\n");
				output.append("                while ((rsz = in.read(buffer, 0, buffer.length)) >= 0) {\n");
				output.append("                    out.append(buffer, 0, rsz);\n");
				output.append("                }\n");
				output.append("                String errorMessage = out.toString();\n");
			} else {
				output.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));\n");
				output.append("                JAXBContext resultContext = JAXBContext.newInstance(Result.class);\n");
				output.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
			}
		}
		output.append("                throw new ");
		output.append(exceptionName);
		output.append("(");
		// A null message leaves out the message argument entirely, so the throw then passes only
		// the error body, or no argument at all.
		if (exceptionMessage != null) {
			output.append("\"");
			// For example, a message "... at %s. ..." becomes "... at " + serviceUrl + ". ..." in
			// the generated literal.
			if (exceptionMessage.contains("%s")) {
				output.append(exceptionMessage.replace("%s",
						"\" + serviceUrl + \""));
			} else {
				output.append(exceptionMessage);
			}
			if (!exceptionMessage.endsWith("e")) {
				output.append("\"");
			}
			if (appendUnmarshal) {
				output.append(", ");
			}
		}
		if (appendUnmarshal) {
			if (binary) {
				output.append("errorMessage");
			} else {
				output.append("(Result) unMarshaller.unmarshal(br)");
			}
		}

		output.append(");\n");
	}

	/**
	 * Writes the base exception class first, then one file per name in ALL_EXCEPTION_NAMES, each
	 * group forming a two-level hierarchy under the base class. The base class's
	 * createServerException maps the server's error id onto one of the SERVER_EXCEPTION_NAMES
	 * classes.
	 */
	private void generateExceptionClasses() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".Result;\n");
		output.append("import java.io.BufferedReader;\n");
		output.append("import java.io.InputStream;\n");
		output.append("import java.io.InputStreamReader;\n");
		output.append("import javax.xml.bind.JAXBContext;\n");
		output.append("import javax.xml.bind.Unmarshaller;\n");

		output.append("\n");

		output.append("public class PDFreactorWebserviceException extends Exception {\n");

		output.append("    \n");

		output.append("    private Result result;\n");
		output.append("    \n");
		output.append("    public PDFreactorWebserviceException(Result result) {\n");
		output.append("        super(result.getError());\n");
		output.append("        this.result = result;\n");
		output.append("    }\n");
		output.append("    \n");
		// The message-only and message-with-cause constructors of the generated base class create
		// a Result whose error is the message, so getResult is not null after either of them.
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
		// The generated factory builds its message from the client message, a space, and then the
		// server's error text, skipping whichever is absent; client message "A" with server error
		// "B" gives "A B", and with neither present the message is empty.
		output.append("    static ServerException createServerException(String errorId, InputStream errorStream, String clientMessage, boolean binary) {\n");
		output.append("        Result result = null;\n");
		output.append("        String serverError = null;\n");
		output.append("        String message = \"\";\n");
		output.append("        \n");
		output.append("        if (clientMessage != null) {\n");
		output.append("            message += clientMessage;\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        try {\n");
		// For binary endpoints the error body is read as UTF-8 text in 1024-character chunks.
		// Otherwise it is unmarshalled as a Result, and an unparsable body is ignored, leaving
		// result and serverError null.
		output.append("            if (errorStream != null) {\n");
		output.append("                if (binary) {\n");
		output.append("                    final int bufferSize = 1024;\n");
		output.append("                    final char[] buffer = new char[bufferSize];\n");
		output.append("                    final StringBuilder out = new StringBuilder();\n");
		output.append("                    InputStreamReader in = new InputStreamReader(errorStream,\"UTF-8\");\n");
		output.append("                    int rsz;\n");
		output.append("                    while ((rsz = in.read(buffer, 0, buffer.length)) >= 0) {\n");
		output.append("                        out.append(buffer, 0, rsz);\n");
		output.append("                    }\n");
		output.append("                    serverError = out.toString();\n");
		output.append("                } else {\n");
		output.append("                    try {\n");
		output.append("                        BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));\n");
		output.append("                        JAXBContext resultContext = JAXBContext.newInstance(Result.class);\n");
		output.append("                        Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
		output.append("                        result = (Result) unMarshaller.unmarshal(br);\n");
		output.append("                        serverError = result.getError();\n");
		output.append("                    } catch (Exception e1) {\n");
		output.append("                    }\n");
		output.append("                }\n");
		output.append("            }\n");
		output.append("            \n");
		output.append("            if (serverError != null) {\n");
		output.append("                if (!message.isEmpty()) {\n");
		output.append("                    message += \" \";\n");
		output.append("                }\n");
		output.append("                \n");
		output.append("                message += serverError;\n");
		output.append("            }\n");
		output.append("            \n");
		// The error id becomes a class name by upper-casing its first letter and appending
		// Exception, so "documentNotFound" becomes "DocumentNotFoundException". An empty id throws
		// inside substring and ends up in the catch below.
		output.append("            if (errorId != null) {\n");
		output.append("                String exception = errorId.substring(0, 1).toUpperCase() + errorId.substring(1) + \"Exception\";\n");
		output.append("                \n");
		// branchCount turns every test after the first into an else-if; ServerException itself is
		// skipped here because it is the fallback returned at the end.
		int branchCount = 0;
		for (String name : SERVER_EXCEPTION_NAMES) {
			if (!name.equals("ServerException")) {
				output.append("                ");
				if (branchCount++ > 0) {
					output.append("else ");
				}
				output.append("if (exception.equals(\"");
				output.append(name);
				output.append("\")) {\n");
				output.append("                    return new ");
				output.append(name);
				output.append("(message, result);\n");
				output.append("                }\n");
			}			
		}
		output.append("            }\n");
		output.append("        } catch (Exception e) {\n");
		output.append("        }\n");
		output.append("        \n");
		// Reached when the id is null or matches no known name, or when any step above throws, so
		// callers always receive at least a ServerException carrying whatever message was built.
		output.append("        return new ServerException(message);\n");
		output.append("    }\n");

		output.append("}\n");

		// Setting the name before writeOutputFile both names the file and lets the write clear the
		// buffer before the subclass files are appended.
		currentFileName = "PDFreactorWebserviceException.java";

		writeOutputFile();

		String currentClassName = "PDFreactorWebserviceException";
		
		// currentClassName is reset for each group, so each group's first entry extends the base
		// class rather than a class from the previous group.
		for (int i = 0; i < ALL_EXCEPTION_NAMES.length; i++) {
			currentClassName = "PDFreactorWebserviceException";

			for (int j = 0; j < ALL_EXCEPTION_NAMES[i].length; j++) {

				appendExceptionSubclass(ALL_EXCEPTION_NAMES[i][j],
						currentClassName);
				
				// Each subclass is written to its own file right after it is appended, because
				// writeOutputFile writes and then clears the whole buffer.
				currentFileName = ALL_EXCEPTION_NAMES[i][j] + ".java";
				writeOutputFile();
				
				if (j == 0) {
					// later entries of a group extend the group's first entry
					currentClassName = ALL_EXCEPTION_NAMES[i][j];
				}
			}
		}
	}

	/**
	 * Result is the JAXB shape of a conversion response. Its list getters create an empty list on
	 * first access, so they return an empty list rather than null when the element was absent.
	 */
	private void generateResultClass() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
		output.append("\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".ExceedingContent;\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".Log;\n");
		output.append("\n");
		output.append("import java.util.Date;\n");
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
		output.append("    private List<MissingResource> missingResources;\n");
		output.append("    private List<Connection> connections;\n");
		output.append("    private Date endDate;\n");
		output.append("    private String javaScriptExports;\n");
		output.append("    private boolean keepDocument;\n");
		output.append("    private String documentId;\n");
		output.append("    private String conversionName;\n");
		output.append("    private Date startDate;\n");
		output.append("    private String documentUrl;\n");
		output.append("    private String callbackUrl;\n");
		output.append("    private String contentType;\n");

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
		output.append("    public List<MissingResource> getMissingResources() {\n");
		output.append("        if (missingResources == null) {\n");
		output.append("            missingResources = new ArrayList<MissingResource>();\n");
		output.append("        }\n");
		output.append("        return this.missingResources;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setConnections(List<Connection> connections) {\n");
		output.append("        this.connections = connections;\n");
		output.append("    }\n");
		output.append("    public List<Connection> getConnections() {\n");
		output.append("        if (connections == null) {\n");
		output.append("            connections = new ArrayList<Connection>();\n");
		output.append("        }\n");
		output.append("        return this.connections;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setMissingResources(List<MissingResource> missingResources) {\n");
		output.append("        this.missingResources = missingResources;\n");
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
		output.append("    public Date getStartDate() {\n");
		output.append("        return this.startDate;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setStartDate(Date startDate) {\n");
		output.append("        this.startDate = startDate;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public Date getEndDate() {\n");
		output.append("        return this.endDate;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setEndDate(Date endDate) {\n");
		output.append("        this.endDate = endDate;\n");
		output.append("    }\n");
		output.append("    public String getJavaScriptExports() {\n");
		output.append("        return this.javaScriptExports;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setJavaScriptExports(String javaScriptExports) {\n");
		output.append("        this.javaScriptExports = javaScriptExports;\n");
		output.append("    }\n");
		output.append("    public boolean getKeepDocument() {\n");
		output.append("        return this.keepDocument;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setKeepDocument(boolean keepDocument) {\n");
		output.append("        this.keepDocument = keepDocument;\n");
		output.append("    }\n");
		output.append("    public String getDocumentId() {\n");
		output.append("        return this.documentId;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setDocumentId(String documentId) {\n");
		output.append("        this.documentId = documentId;\n");
		output.append("    }\n");
		output.append("    public String getConversionName() {\n");
		output.append("        return this.conversionName;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setConversionName(String conversionName) {\n");
		output.append("        this.conversionName = conversionName;\n");
		output.append("    }\n");
		output.append("    public String getDocumentUrl() {\n");
		output.append("        return this.documentUrl;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setDocumentUrl(String documentUrl) {\n");
		output.append("        this.documentUrl = documentUrl;\n");
		output.append("    }\n");
		output.append("    public String getCallbackUrl() {\n");
		output.append("        return this.callbackUrl;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setCallbackUrl(String callbackUrl) {\n");
		output.append("        this.callbackUrl = callbackUrl;\n");
		output.append("    }\n");
		output.append("    public String getContentType() {\n");
		output.append("        return this.contentType;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setContentType(String contentType) {\n");
		output.append("        this.contentType = contentType;\n");
		output.append("    }\n");

		output.append("}\n");

		currentFileName = "Result.java";

		writeOutputFile();
	}
	
	/**
	 * Generates the JAXB class for one missing resource; its type uses the ResourceType enum
	 * nested in Configuration, which the generated file imports from the client package.
	 */
	private void generateMissingResourceClass() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
		output.append("\n");
		output.append("import javax.xml.bind.annotation.XmlElement;\n");
		output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		output.append("import com.dallator.pdfreactor.webservice.client.Configuration.ResourceType;\n");
		output.append("\n");
		output.append("@XmlRootElement\n");

		output.append("public class MissingResource {\n");

		output.append("    \n");

		output.append("    private ResourceType type;\n");
		output.append("    private String message;\n");
		output.append("    private String resource;\n");

		output.append("    \n");

		output.append("    public MissingResource() {\n");
		output.append("    }\n");
		output.append("    public ResourceType getType() {\n");
		output.append("        return type;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setType(ResourceType type) {\n");
		output.append("        this.type = type;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public String getResource() {\n");
		output.append("        return resource;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setResource(String resource) {\n");
		output.append("        this.resource = resource;\n");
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

		output.append("}\n");

		currentFileName = "MissingResource.java";

		writeOutputFile();
		
	}
	
	/**
	 * Generates the JAXB class for one connection record, with request and response headers as
	 * arrays of the KeyValuePair type nested in Configuration. Unlike the lists in Result, these
	 * arrays are returned as stored and may be null.
	 */
	private void generateConnectionClass() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
		output.append("\n");
		output.append("import javax.xml.bind.annotation.XmlElement;\n");
		output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		output.append("import com.dallator.pdfreactor.webservice.client.Configuration.KeyValuePair;\n");
		output.append("\n");
		output.append("@XmlRootElement\n");

		output.append("public class Connection {\n");

		output.append("    \n");

		output.append("    private String url;\n");
		output.append("    private String error;\n");
		output.append("    private int statusCode;\n");
		output.append("    private String statusMessage;\n");
		output.append("    private String method;\n");
		output.append("    private boolean connected;\n");
		output.append("    private long timestamp;\n");
		output.append("    private KeyValuePair[] requestHeaders;\n");
		output.append("    private KeyValuePair[] responseHeaders;\n");
		output.append("    \n");
		output.append("    public Connection() {\n");
		output.append("    }\n");
		output.append("    public String getUrl() {\n");
		output.append("        return url;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setUrl(String url) {\n");
		output.append("        this.url = url;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public String getError() {\n");
		output.append("        return error;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setError(String error) {\n");
		output.append("        this.error = error;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public String getStatusMessage() {\n");
		output.append("        return statusMessage;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setStatusMessage(String statusMessage) {\n");
		output.append("        this.statusMessage = statusMessage;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public int getStatusCode() {\n");
		output.append("        return statusCode;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setStatusCode(int statusCode) {\n");
		output.append("        this.statusCode = statusCode;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public String getMethod() {\n");
		output.append("        return method;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setMethod(String method) {\n");
		output.append("        this.method = method;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public boolean isConnected() {\n");
		output.append("        return connected;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setConnected(boolean connected) {\n");
		output.append("        this.connected = connected;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public long getTimestamp() {\n");
		output.append("        return timestamp;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setTimestamp(long timestamp) {\n");
		output.append("        this.timestamp = timestamp;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public KeyValuePair[] getRequestHeaders() {\n");
		output.append("        return requestHeaders;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setRequestHeaders(KeyValuePair[] requestHeaders) {\n");
		output.append("        this.requestHeaders = requestHeaders;\n");
		output.append("    }\n");
		output.append("    \n");
		output.append("    public KeyValuePair[] getResponseHeaders() {\n");
		output.append("        return responseHeaders;\n");
		output.append("     }\n");
		output.append("    \n");
		output.append("    @XmlElement\n");
		output.append("    public void setResponseHeaders(KeyValuePair[] responseHeaders) {\n");
		output.append("        this.responseHeaders = responseHeaders;\n");
		output.append("    }\n");

		output.append("}\n");

		currentFileName = "Connection.java";

		writeOutputFile();
		
	}
	
	/**
	 * Generates the progress object that getProgress unmarshals: a float progress value, a
	 * finished flag and the log so far.
	 */
	private void generateProgressClass() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
		output.append("\n");
		output.append("import ");
		output.append(clientPackageName);
		output.append(".Log;\n");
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

		writeOutputFile();
	}

	/**
	 * Generates the JAXB version object that getVersion unmarshals; its toString includes micro
	 * and revision only when they are set.
	 */
	private void generateVersionClass() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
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

		writeOutputFile();
	}

	/**
	 * Generates the log container, a lazily created list of records, with Record as a static
	 * nested class so other code addresses it as Log.Record.
	 */
	private void generateLogClass() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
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
		// The generated Record.toString formats the millisecond timestamp as HH:mm:ss.SSS in the
		// default time zone, then the padded level name and the message, e.g. "[12:00:00.000][
		// INFO   ] - text". A null message yields null.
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
		// Maps levels -1 through 3 to padded names; any other level yields null, which the
		// StringBuilder appends as the text null.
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

		writeOutputFile();
	}

	/**
	 * Generates the record of content that overflows a page or container, with page, container and
	 * exceeding-box edges as int fields defaulting to 0. toString returns only the summary, so it
	 * is null when no summary was received.
	 */
	private void generateExceedingContentClass() {
		writeLicenseHeader();
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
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
		output.append("    @Override\n");
		output.append("    public String toString() {\n");
		output.append("        return summary;\n");
		output.append("    }\n");

		output.append("}\n");

		currentFileName = "ExceedingContent.java";

		writeOutputFile();
	}

	/**
	 * Writes package-info with an XmlSchema annotation, so JAXB treats the elements of every class
	 * in the client package as qualified in the service namespace.
	 */
	private void generatePackageInfo() {
		writeLicenseHeader();
		output.append("@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = \"http://webservice.pdfreactor.dallator.com/\")\n");
		output.append("\n");
		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n");
		output.append("import javax.xml.bind.annotation.*;\n");

		currentFileName = "package-info.java";

		writeOutputFile();
	}

	/**
	 * Appends the closing brace of the main client class that collectDefinitions left open and
	 * names its file after that class, so the next writeOutputFile stores the buffer under that
	 * name.
	 */
	@Override
	protected void writeBody() {
		output.append("}\n");

		currentFileName = "PDFreactor.java";
	}

	/**
	 * This generator emits all of its text from collectDefinitions, so these lifecycle and
	 * per-type hooks do nothing.
	 */
	@Override
	protected void initialize() {
		// none
	}

	@Override
	protected void finalizeOutput() {
		// none
	}

	@Override
	protected void writeEnum(ApiEnum _enum) {
		// none
	}

	@Override
	protected void writeComplexType(ComplexType complexType) {
		// none
	}

	@Override
	protected void writeMethod(String documentation, String[] sinceApiVersion, Object value,
			boolean isReadOnly, boolean nullable, String... allowedValues) {
		// none
	}
	
	/**
	 * Returns null because this generator tracks file names in currentFileName instead.
	 */
	@Override
	protected String getFileName() {
		// none
		return null;
	}

	/**
	 * The generated convert posts the configuration to /convert.xml and, on a status of 200 to
	 * 204, unmarshals the response body as a Result.
	 */
	@Override
	public void appendConvert() {
		output.append("    public Result convert(Configuration configuration) throws PDFreactorWebserviceException {\n");

		appendRequestSetup("post", "/convert", false, false, true);

		appendSuccessCheck();

		// Declares the reader and unmarshaller that the generated return statement on the next
		// line uses.
		appendResultUnmarshal("Result");

		output.append("                return (Result) unMarshaller.unmarshal(br);\n");

		appendErrorHandling(false, false, true);

		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * The method is generated twice: once buffering the whole binary body in memory, once
	 * streaming it to the caller's stream. Both post to /convert.bin and report errors with binary
	 * set, so an error body is read as text.
	 */
	@Override
	public void appendConvertAsBinary() {
		output.append("    public byte[] convertAsBinary(Configuration configuration) throws PDFreactorWebserviceException {\n");

		appendRequestSetup("post", "/convert", false, true, true);

		appendSuccessCheck();

		// The generated body copies the response in 1024-byte chunks until read returns -1, then
		// returns the collected bytes.
		output.append("                InputStream stream = connection.getInputStream();\n");
		output.append("                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();\n");
		output.append("                byte[] buffer = new byte[1024];\n");
		output.append("                int read = 0;\n");
		output.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
		output.append("                     byteArray.write(buffer, 0, read);\n");
		output.append("                }\n");
		output.append("                byteArray.flush();\n");
		output.append("                return byteArray.toByteArray();\n");

		appendErrorHandling(false, true, true);
		output.append("    }\n");
		output.append("    \n");
		output.append("    public void convertAsBinary(Configuration configuration, OutputStream os) throws PDFreactorWebserviceException {\n");

		appendRequestSetup("post", "/convert", false, true, true);

		appendSuccessCheck();

		output.append("                InputStream stream = connection.getInputStream();\n");
		output.append("                byte[] buffer = new byte[1024];\n");
		output.append("                int read = 0;\n");
		output.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
		output.append("                     os.write(buffer, 0, read);\n");
		output.append("                }\n");
		// The generated overload closes the caller's stream after copying, so the caller cannot
		// keep writing to it afterwards.
		output.append("                os.close();\n");
		output.append("                return;\n");

		appendErrorHandling(false, true, true);
		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * The generated convertAsync posts to /convert/async.xml and returns only the document id. Any
	 * cookies the server sets are kept in stickyMap under that id together with the
	 * configuration's keepDocument flag, so later id-based calls send them back.
	 */
	@Override
	public void appendConvertAsync() {
		output.append("    public String convertAsync(Configuration configuration) throws PDFreactorWebserviceException {\n");
		
		// documentId is declared before the try so the success branch can assign it;
		// appendRequestSetup runs without hasDocumentId, so this variable is not part of the URL.
		output.append("        String documentId = null;\n");

		appendRequestSetup("post", "/convert/async", false, false, true);

		appendSuccessCheck();
		

		// The id is everything after the last slash of the Location header, so ".../document/abc"
		// gives "abc".
		output.append("            documentId = connection.getHeaderField(\"Location\").substring(connection.getHeaderField(\"Location\").lastIndexOf(\"/\") + 1);\n");
		// Cookie capture happens only inside the success branch; when the response sets no
		// cookies, no stickyMap entry is created and later id requests send only the user cookies.
		output.append("            if (connection.getHeaderFields().get(\"Set-Cookie\") != null) {\n");
		output.append("                Map<String, String> tmp = new HashMap<String, String>();\n");
		output.append("                for (int i = 0; i < connection.getHeaderFields().get(\"Set-Cookie\").size(); i++) {\n");
		// Each Set-Cookie value is cut at the first semicolon followed by whitespace and then
		// split on =, so "sid=7; Path=/" stores sid with value 7. The doubled backslashes become
		// \s+ in the generated regex.
		output.append("                    String[] cookie = connection.getHeaderFields().get(\"Set-Cookie\").get(i).split(\";\\\\s+\")[0].split(\"=\");\n");
		output.append("                    tmp.put(cookie[0], cookie[1]);\n");
		output.append("                }\n");
		// A null keepDocument in the configuration counts as false.
		output.append("                boolean keepDocument = false;\n");
		output.append("                if (configuration.getKeepDocument() != null) {\n");
		output.append("                    keepDocument = configuration.getKeepDocument();\n");
		output.append("                }\n");
		// An existing entry for the same id is kept and only extended; cookies with null values
		// are skipped.
		output.append("                if (!stickyMap.containsKey(documentId)) {\n");
		output.append("                     stickyMap.put(documentId, new StickyCookieContainer(new HashMap<String, String>(), keepDocument));\n");
		output.append("                }\n");
		output.append("                for (String key : tmp.keySet()) {\n");
		output.append("                    if (tmp.get(key) != null) {\n");
		output.append("                        stickyMap.get(documentId).getStickyCookieMap().put(key, tmp.get(key));\n");
		output.append("                    }\n");
		output.append("                }\n");
		output.append("            }\n");
		
		

		output.append("            return documentId;\n");

		appendErrorHandling(true, false, true);

		output.append("    }\n");
		output.append("    \n");

	}

	/**
	 * The generated getProgress sends GET to /progress/<id>.xml without a configuration and
	 * unmarshals a Progress; with hasDocumentId set, the id's sticky cookies are attached.
	 */
	@Override
	public void appendGetProgress() {
		output.append("    public Progress getProgress(String documentId) throws PDFreactorWebserviceException {\n");

		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		appendThrowStatement("DocumentNotFoundException",
				"No conversion was triggered", false, false);

		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");

		appendRequestSetup("get", "/progress/", true, false, false);

		appendSuccessCheck();

		appendResultUnmarshal("Progress");

		output.append("                return (Progress) unMarshaller.unmarshal(br);\n");

		appendErrorHandling(false, false, false);

		output.append("    }\n");
	}

	/**
	 * The generated getDocument fetches /document/<id>.xml as a Result; its setup attaches the
	 * id's sticky cookies to this request before deciding whether to drop the entry.
	 */
	@Override
	public void appendGetDocument() {
		output.append("    public Result getDocument(String documentId) throws PDFreactorWebserviceException {\n");
		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		appendThrowStatement("DocumentNotFoundException",
				"No conversion was triggered", false, false);

		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");

		appendRequestSetup("get", "/document/", true, false, false);

		appendSuccessCheck();

		appendResultUnmarshal("Result");

		output.append("                return (Result) unMarshaller.unmarshal(br);\n");

		appendErrorHandling(false, false, false);

		output.append("    }\n");
	}

	/**
	 * Returns a Result like getDocument does, but from the metadata path
	 * /document/metadata/<id>.xml.
	 */
	@Override
	public void appendGetDocumentMetadata() {
		output.append("    public Result getDocumentMetadata(String documentId) throws PDFreactorWebserviceException {\n");

		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		appendThrowStatement("DocumentNotFoundException",
				"No conversion was triggered", false, false);

		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");

		appendRequestSetup("get", "/document/metadata/", true, false, false);

		appendSuccessCheck();

		appendResultUnmarshal("Result");

		output.append("                return (Result) unMarshaller.unmarshal(br);\n");

		appendErrorHandling(false, false, false);

		output.append("    }\n");
	}

	/**
	 * Both overloads fetch /document/<id>.bin. The first collects the bytes into an array; the
	 * second copies them to the caller's stream and closes it.
	 */
	@Override
	public void appendGetDocumentAsBinary() {
		output.append("    public byte[] getDocumentAsBinary(String documentId) throws PDFreactorWebserviceException {\n");
		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		appendThrowStatement("DocumentNotFoundException",
				"No conversion was triggered", false, true);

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

		appendErrorHandling(false, true, false);

		output.append("    }\n");
		output.append("    public void getDocumentAsBinary(String documentId, OutputStream os) throws PDFreactorWebserviceException {\n");

		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		appendThrowStatement("DocumentNotFoundException",
				"No conversion was triggered", false, true);

		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");

		appendRequestSetup("get", "/document/", true, true, false);

		appendSuccessCheck();

		output.append("                InputStream stream = connection.getInputStream();\n");
		output.append("                byte[] buffer = new byte[1024];\n");
		output.append("                int read = 0;\n");
		output.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
		output.append("                     os.write(buffer, 0, read);\n");
		output.append("                }\n");
		output.append("                os.close();\n");
		output.append("                return;\n");

		appendErrorHandling(false, true, false);
		output.append("    }\n");
	}

	/**
	 * The generated deleteDocument sends DELETE to /document/<id>.xml and returns on any status
	 * from 200 to 204; other statuses go through the error chain.
	 */
	@Override
	public void appendDeleteDocument() {
		output.append("    public void deleteDocument(String documentId) throws PDFreactorWebserviceException {\n");
		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		appendThrowStatement("DocumentNotFoundException",
				"No conversion was triggered", false, false);

		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");

		appendRequestSetup("delete", "/document/", true, false, false);

		appendSuccessCheck();

		output.append("                return;\n");

		appendErrorHandling(false, false, false);

		output.append("    }\n");
	}

	/**
	 * The generated getVersion unmarshals the /version.xml response into the Version class written
	 * by generateVersionClass.
	 */
	@Override
	public void appendGetVersion() {
		output.append("    public Version getVersion() throws PDFreactorWebserviceException {\n");

		appendRequestSetup("get", "/version", false, false, false);

		appendSuccessCheck();

		appendResultUnmarshal("Version");

		output.append("                return (Version) unMarshaller.unmarshal(br);\n");

		appendErrorHandling(false, false, false);

		output.append("    }\n");
	}

	/**
	 * The generated getStatus returns normally for a status of 200 to 204 and otherwise throws
	 * from the error chain, so it acts as a reachability check with no result.
	 */
	@Override
	public void appendGetStatus() {
		output.append("    public void getStatus() throws PDFreactorWebserviceException{\n");

		appendRequestSetup("get", "/status", false, false, false);

		appendSuccessCheck();

		output.append("                return;\n");

		appendErrorHandling(false, false, false);

		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * The URL is plain concatenation onto serviceUrl: unlike resolvRestUrl, no trailing slash is
	 * trimmed, no format suffix is added and no apiKey is appended.
	 */
	@Override
	public void appendGetProgressUrl() {

		output.append("    public String getProgressUrl(String documentId) {\n");

		output.append("        return serviceUrl + \"/progress/\" + documentId;\n");

		output.append("    }\n");
		output.append("    \n");

	}

	/**
	 * Built like getProgressUrl, by concatenating "/document/" and the id onto serviceUrl.
	 */
	@Override
	public void appendGetDocumentUrl() {

		output.append("    public String getDocumentUrl(String documentId) {\n");

		output.append("        return serviceUrl + \"/document/\" + documentId;\n");

		output.append("    }\n");
		output.append("    \n");

	}

	/**
	 * Emits getClientVersion, which returns the VERSION constant generated from the API version.
	 */
	@Override
	public void appendVersionConstant() {

		output.append("    public int getClientVersion() {\n");

		output.append("        return VERSION;\n");
		
		output.append("    }\n");
	}

	/**
	 * getHeaders returns the live map, so entries a caller puts into it are sent on every later
	 * request, except the three names the request setup filters out.
	 */
	@Override
	public void appendExtras() {
		output.append("    public Map<String, String> getHeaders() {\n");

		output.append("        return headers;\n");
		
		output.append("    }\n");		
	}

	/**
	 * getCookies likewise returns the live map, whose pairs are joined into the Cookie header of
	 * every later request.
	 */
	@Override
	public void appendTrailer() {
		output.append("    public Map<String, String> getCookies() {\n");

		output.append("        return cookies;\n");
		
		output.append("    }\n");		
	}
	
	/**
	 * A key set through the generated setApiKey is appended by resolvRestUrl as an apiKey query
	 * parameter to every request URL built after that call.
	 */
	@Override
	public void appendClose() {
		
		output.append("    public String getApiKey() {\n");

		output.append("        return apiKey;\n");
		
		output.append("    }\n");
		
		output.append("    public void setApiKey(String apiKey) {\n");

		output.append("        this.apiKey = apiKey;\n");
		
		output.append("    }\n");
		
	}
	
	/**
	 * The generated setTimeout takes milliseconds; values of 0 or less disable both timeouts in
	 * the request setup.
	 */
	private void appendSetTimeout() {
		
		output.append("    public void setTimeout(int timeout) {\n");

		output.append("        this.timeout = timeout;\n");
		
		output.append("    }\n");
		
	}
	
	/**
	 * resolvRestUrl joins the service path and the resource, dropping one trailing slash from the
	 * service path to avoid a double slash: a path of "/service/rest/" and a resource of
	 * "/convert.xml" give "/service/rest/convert.xml".
	 */
	private void appendResolveRestUrl() {
		
		output.append("    private URL resolvRestUrl(URL webserviceUrl, String resource) throws PDFreactorWebserviceException {\n");

		output.append("        String path = webserviceUrl.getPath();\n");

		output.append("        if (path.endsWith(\"/\")) {\n");
		output.append("            path = path.substring(0, path.length() - 1) + resource;\n");
		output.append("        }\n");
		output.append("        else {\n");
		output.append("            path += resource;\n");
		output.append("        }\n");

		// The key is added to the path as a query string, so new URL parses it as the query of the
		// resolved URL.
		output.append("        if (apiKey != null) {\n");
		output.append("            path += \"?apiKey=\" + apiKey;\n");
		output.append("        }\n");

		output.append("        try {\n");
		// Because every resource starts with a slash, resolving against webserviceUrl keeps its
		// scheme, host and port and replaces only the path.
		output.append("            return new URL(webserviceUrl, path);\n");
		output.append("        } catch (MalformedURLException e) {\n");
		output.append("            throw new PDFreactorWebserviceException(\"Webservice URL could not be resolved\", e);\n");
		output.append("        }\n");
		output.append("    }\n");
		
	}

	/**
	 * Holds one document's cookies and the keepDocument flag captured when convertAsync ran. The
	 * references are final but the map is mutable, so cookies are added in place after
	 * construction.
	 */
	private void appendStickyCookieContainer() {
		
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
	
	/**
	 * Emits a subclass with the same four constructors as the base exception, each passing
	 * straight to super; the text has no license header or imports and relies on Result being in
	 * the same package.
	 */
	private void appendExceptionSubclass(String subClassName, String className) {

		output.append("package ");
		output.append(clientPackageName);
		output.append(";\n\n");
		
		output.append("    public class ");
		output.append(subClassName);
		output.append(" extends ");
		output.append(className);
		output.append(" {\n");

		output.append("        public ");
		output.append(subClassName);
		output.append("(Result result) {\n");
		output.append("            super(result);\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ");
		output.append(subClassName);
		output.append("(String message) {\n");
		output.append("            super(message);\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ");
		output.append(subClassName);
		output.append("(String message, Result result) {\n");
		output.append("            super(message, result);\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ");
		output.append(subClassName);
		output.append("(String message, Exception cause) {\n");
		output.append("            super(message, cause);\n");
		output.append("        }\n");
		output.append("    }\n\n");

	}
	
	/**
	 * Writes the whole buffer to currentFileName inside the client source directory, creating
	 * directories as needed and overwriting any existing file, then empties the buffer.
	 */
	@Override
	protected void writeOutputFile() {


		if (currentFileName == null) {
			return;
		}

		File outputDir = new File(outputDirectory, clientSourceDir);
		File outputFile = new File(outputDir, currentFileName);
		// Prints every written path to standard output.
		System.out.println("PATH: " + outputFile.getAbsolutePath());
		// A failure to create the directory or file is only printed, and the write below is still
		// attempted.
		if (!outputFile.exists()) {
			try {
				outputDir.mkdirs();
				outputFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			
			FileOutputStream stream = new FileOutputStream(outputFile);
			// getBytes uses the platform default charset.
			stream.write(output.toString().getBytes());
			stream.flush();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The buffer is cleared even when the write failed, so a failed file's text is not merged
		// into the next file.
		output.setLength(0);

	}

	/**
	 * Writes the license text into NOTICE.txt under the client folder, with %%NAME%% replaced by
	 * the client display name and %%VERSION%% by the API version. Errors are printed, and the
	 * stream is closed in finally.
	 */
	private void writeNoticeFile() {
		File noticeFile = new File(outputDirectory, noticeFilePath);
		FileOutputStream stream = null;
		System.out.println("PATH: " + noticeFile.getAbsolutePath());
		try {
			stream = new FileOutputStream(noticeFile);
			stream.write(getLicenseText().replace("%%NAME%%", getLanguageName()).replace("%%VERSION%%", getApiVersion() + "").getBytes());
			stream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Runs a separate ApiGenerator from the codegen package, created for JavaGenerator with this
	 * generator's API version and pointed at the same source directory this generator writes its
	 * files to.
	 */
	private void runSubGenerator() {
		
		String outputDir = new File(outputDirectory, clientSourceDir).toString();

		com.dallator.pdfreactor.webservice.codegen.ApiGenerator generator = com.dallator.pdfreactor.webservice.codegen.ApiGenerator.createGeneratorWithVersion(JavaGenerator.class, outputDir, getApiVersion());
		generator.run();
	}
	
	/**
	 * These three return the framing of a Java block comment: the opening, the per-line prefix and
	 * the closing.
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
	 * Returns the client display name, which writeNoticeFile substitutes for %%NAME%%.
	 */
	@Override
	protected String getLanguageName() {
		return productName;
	}

}
