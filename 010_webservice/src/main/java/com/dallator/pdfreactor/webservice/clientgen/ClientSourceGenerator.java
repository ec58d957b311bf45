/*
 * Generates the Java REST client sources for the web service by writing Java source text into the
 * inherited output buffer and saving it as files under a javarest folder inside outputPath.
 * writeHeader drives the whole run: it runs the library generator into the same source folder,
 * writes each supporting class (the exceptions, Result, ExceedingContent, Log, Version, Progress
 * and package-info) as its own file plus a NOTICE.txt, and then collects the PDFreactor client
 * class in the buffer. Each client method is built from one shared skeleton: writeRequestPrologue
 * opens the request, checkServiceHeader and checkSuccessStatus start an if chain, the operation
 * adds its success body, and writeErrorHandling closes that chain and the try. The buffer and the
 * fileName field are shared state: writeFile saves the buffer under fileName and then empties it,
 * and writeClosing supplies the name for the client class.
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
 * Each WebServiceOperations callback appends one method of the generated client class. The
 * generator hooks for configurations, enums, types and properties are left empty, so the emitted
 * client depends only on the fixed text in this class.
 */
public class ClientSourceGenerator extends WebServiceCodeGenerator implements WebServiceOperations {

	/**
	 * Returned by getGeneratorName and substituted for %%NAME%% when the notice file is written.
	 */
	public final static String LANGUAGE = "Java";

	/**
	 * Every generated path sits under this directory inside outputPath, both the Java sources and
	 * the notice file.
	 */
	private final static String REST_DIR = "javarest" + File.separator;

	/**
	 * Serves both as the package declaration of each source written by this class and, through
	 * SOURCE_DIR, as their folder path, so the declaration and the folder stay in step when this
	 * value changes.
	 */
	private final static String CLIENT_PACKAGE = "com.dallator.pdfreactor.webservice.client";

	/**
	 * Maps the package onto folders. With '/' as separator this gives
	 * "javarest/src/com/dallator/pdfreactor/webservice/client/".
	 */
	private final static String SOURCE_DIR = REST_DIR + "src" + File.separator
			+ CLIENT_PACKAGE.replace('.', File.separatorChar) + File.separator;

	/**
	 * Sits directly under javarest, beside src. writeNoticeFile writes it without creating any
	 * folders.
	 */
	private final static String NOTICE_PATH = REST_DIR + "NOTICE.txt";

	/**
	 * Name under which writeFile saves the buffer; while it is null writeFile returns without
	 * writing. It keeps the last name after each save, so between writePackageInfo and
	 * writeClosing it still reads package-info.java, and a writeFile call in that window would
	 * save the client class text over that file.
	 */
	private String fileName = null;

	/**
	 * Builds every generated file in a fixed order. Each supporting class calls writeFile, which
	 * empties the buffer, so all of them must finish before the client class text starts. The
	 * client class is left unsaved in the buffer for writeClosing and a later writeFile call.
	 */
	@Override
	protected void writeHeader() {

		// Runs first so the library sources land in SOURCE_DIR alongside the client sources
		// written below.
		copyLibrarySources();

		// The first writeFile call inside creates SOURCE_DIR and with it the javarest folder,
		// which writeNoticeFile relies on because it creates no folders itself.
		writeExceptionClasses();
		writeResultClass();
		writeExceedingContentClass();
		writeLogClass();
		writeVersionClass();
		writeProgressClass();

		// Because writeFile empties the buffer after each file, the order of these class files
		// does not change their content. Only the split between the saved files and the client
		// class below matters.
		writePackageInfo();

		// Writes straight to disk without touching the buffer, so it can run between the saved
		// class files and the start of the client class.
		writeNoticeFile();

		writeLicenseHeader();
		// From here on the buffer collects the PDFreactor client class. Its body stays open until
		// writeClosing appends the closing brace.
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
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
		output.append("import javax.xml.bind.JAXBContext;\n");
		output.append("import javax.xml.bind.Marshaller;\n");
		output.append("import javax.xml.bind.Unmarshaller;\n");
		output.append("\n");
		output.append("import ").append(CLIENT_PACKAGE).append(".Configuration;\n");
		output.append("import ").append(CLIENT_PACKAGE).append(".Progress;\n");
		output.append("import ").append(CLIENT_PACKAGE).append(".Result;\n");
		output.append("import ").append(CLIENT_PACKAGE).append(".PDFreactorWebserviceException;\n");
		output.append("\n");
		output.append("\n");
		output.append("\n");
		output.append("public class PDFreactor {\n");
		output.append("    \n");

		output.append("    private final static String SERVICE_PATH = \"http://localhost:9423/service/rest\";\n");
		output.append("    private URL serviceUrl;\n");
		// Default timeout of 600000 ms, ten minutes, applied separately to connecting and to
		// reading. writeRequestPrologue shows how zero and negative values are handled.
		output.append("    private int timeout = ").append(600000).append(";\n");
		output.append("    \n");

		// Package-private maps sent with every request. getHeaders and getCookies return these
		// same instances, so callers add headers and cookies by changing the returned maps.
		output.append("    Map<String, String> headers = new HashMap<String, String>();\n");
		output.append("    Map<String, String> cookies = new HashMap<String, String>();\n");
		output.append("    \n");

		// The no-argument constructor parses the fixed default service path and discards a
		// MalformedURLException instead of declaring it.
		output.append("    public PDFreactor() {\n");
		output.append("        try {\n");
		output.append("            serviceUrl = new URL(SERVICE_PATH);\n ");
		output.append("        } catch (MalformedURLException e) {\n");
		output.append("        }\n");
		output.append("    }\n");

		// Inside this generated constructor the parameter serviceUrl shadows the field, so the %s
		// in the message expands to the string the caller passed. For example, an argument of
		// not-a-url produces "... at not-a-url. Please make sure ...".
		output.append("    public PDFreactor(String serviceUrl) throws PDFreactorWebserviceException{\n");
		output.append("        try {\n");
		output.append("            this.serviceUrl = new URL(serviceUrl);\n");
		output.append("        } catch (MalformedURLException e) {\n");
		writeThrowStatement("UnreachableServiceException",
				"Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (\" + e + \")",
				false);
		output.append("        }\n");
		output.append("    }\n");
		output.append("    \n");

		// Each call appends one public method, and the order of these calls is the order of the
		// methods in the generated class.
		convert();

		convertAsBinary();

		convertAsync();

		getProgress();

		getDocument();

		deleteDocument();

		getStatus();

		getVersion();

		getDocumentUrl();

		getProgressUrl();

		writeSetTimeout();

		writeHelpers();
		
		writeTrailer();

		// Emitted last even though every request method above calls it; Java lets a method call
		// another that is declared later in the same class.
		writeResolveUrlMethod();

	}

	/**
	 * Emits the opening if of the response chain, so it must follow writeRequestPrologue directly.
	 * A response without the X-RO-Service header is rejected before its status is examined, so
	 * such a reply fails with InvalidServiceException even when its status is 200.
	 */
	private void checkServiceHeader() {
		output.append("            if (connection.getHeaderField(\"").append("X-RO-Service").append("\") == null) {\n");
		writeThrowStatement("InvalidServiceException",
				"Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
				false);
		output.append("            }\n");
	}

	/**
	 * Emits an else if that attaches to the if from checkServiceHeader. Statuses 200, 202 and 204
	 * count as success, and the block stays open for the operation's success body until
	 * writeErrorHandling closes it with its leading brace.
	 */
	private void checkSuccessStatus() {
		output.append("            else if (status == 200 || status == 202 || status == 204) {\n");
	}

	/**
	 * Closes the success branch, emits the failure branches, and then closes the try from
	 * writeRequestPrologue with a catch. Statuses 422, 400 and 500 dispatch on the error ID and
	 * attach the Result parsed from the error body. 404 dispatches with a fixed not-found message
	 * and no body. 503 gets its own branch only when status503 is non-null, as convertAsync and
	 * getStatus pass. Otherwise 503, like any unlisted status such as 401, gets the generic
	 * exception carrying the parsed Result.
	 */
	private void writeErrorHandling(String status503) {
		output.append("            } else if (status == 422) {\n");
		writeErrorIdDispatch(null, true);
		output.append("            } else if (status == 400) {\n");
		writeErrorIdDispatch(null, true);
		output.append("            } else if (status == 404) {\n");
		writeErrorIdDispatch("Document with the given ID was not found.", false);
		output.append("            } else if (status == 500) {\n");
		writeErrorIdDispatch(null, true);
		if (status503 != null) {
			output.append("            } else if (status == 503) {\n");
			writeErrorIdDispatch(status503, false);
		}
		output.append("            } else {\n");
		writeThrowStatement("PDFreactorWebserviceException", "PDFreactor Web Service error.", true);
		output.append("            }\n");
		// The order of the instanceof tests matters. Exceptions already thrown by the branches
		// above pass through unchanged. SocketTimeoutException is tested before IOException
		// because it is a subclass of it. Anything else, including runtime exceptions from JAXB or
		// from parsing headers, becomes a PDFreactorWebserviceException with the cause attached.
		output.append("        } catch (Exception e) {\n");
		output.append("                if (e instanceof PDFreactorWebserviceException) {\n");
		output.append("                    throw (PDFreactorWebserviceException)e;\n");
		output.append("                }\n");
		output.append("                if (e instanceof SocketTimeoutException) {\n");
		writeThrowStatement("ClientTimeoutException", "Connection timeout.", false);
		output.append("                }\n");
		output.append("                if (e instanceof IOException) {\n");
		writeThrowStatement("UnreachableServiceException",
				"Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (\" + e + \")",
				false);
		output.append("                }\n");
		writeThrowStatement("PDFreactorWebserviceException", "Internal error\", e", false);
		output.append("        }\n");
	}

	/**
	 * Emits a dispatch on the X-RO-Error-ID header. The ID gets its first letter upper-cased and
	 * "Exception" appended, so "foo" becomes "FooException". That name is then compared with
	 * SERVER_EXCEPTION_NAMES from index 1 on; index 0 is never matched. An ID that matches no name falls
	 * back to the generic exception with the parsed Result.
	 */
	private void writeErrorIdDispatch(String message, boolean includeContent) {
		// If the error ID header is missing or empty, the generated lines throw
		// NullPointerException or StringIndexOutOfBoundsException. The generated catch turns
		// either into the generic internal error.
		output.append("                    String exception = connection.getHeaderField(\"").append("X-RO-Error-ID").append("\");\n");
		output.append("                    exception = exception.substring(0, 1).toUpperCase() + exception.substring(1) + \"Exception\";\n");
		// Each name after index 0 becomes one branch: the first opens the if and the rest chain on
		// as else if. The array therefore needs at least two entries, so that the trailing else
		// has an if to attach to.
		for (int i = 1; i < SERVER_EXCEPTION_NAMES.length; i++) {
			if (i == 1) {
				output.append("                    if (exception.equals(\"");
			}
			else {
				output.append("                    else if(exception.equals(\"");
			}
			output.append(SERVER_EXCEPTION_NAMES[i]).append("\")) {\n");
			// The matched exception receives the same message and body option as its status
			// branch. For 422, a match yields throw new followed by that name with (Result)
			// unMarshaller.unmarshal(br) as its argument.
			writeThrowStatement(SERVER_EXCEPTION_NAMES[i], message, includeContent);
			output.append("                    }\n");
		}
		output.append("                    else {\n");
		writeThrowStatement("PDFreactorWebserviceException", "PDFreactor Web Service error.", true);
		output.append("                    }\n");
	}

	/**
	 * Opens the generated try and emits everything up to reading the status code. The resource is
	 * path, then the documentId variable when documentId is true, then .bin or .xml. For example,
	 * ("/progress/", true, false) gives resolvRestUrl(serviceUrl, "/progress/" + documentId +
	 * ".xml"), and ("/convert", false, true) gives "/convert.bin". With hasConfiguration true, the
	 * generated method must have a parameter named configuration.
	 */
	private void writeRequestPrologue(String method, String path, boolean documentId, boolean binary,
			boolean hasConfiguration) {
		output.append("        try {\n");
		output.append("            URL url = resolvRestUrl(serviceUrl, \"").append(path);
		if (documentId) {
			output.append("\" + documentId + \"");
		}
		if (binary) {
			output.append(".bin");
		}
		else {
			output.append(".xml");
		}
		output.append("\");\n");
		output.append("            HttpURLConnection connection = (HttpURLConnection) url.openConnection();\n");
		// The method name is upper-cased, so the lower-case post, get and delete passed by the
		// operation methods become POST, GET and DELETE.
		output.append("            connection.setRequestMethod(\"").append(method.toUpperCase()).append("\");\n");
		output.append("            connection.setRequestProperty(\"Content-type\", \"application/xml\");\n");
		// Zero or a negative timeout becomes 0, which HttpURLConnection treats as no limit. A
		// positive value applies to the connect phase and the read phase separately.
		output.append("            if (timeout <= 0) {\n");
		output.append("                connection.setConnectTimeout(0);\n");
		output.append("                connection.setReadTimeout(0);\n");
		output.append("            }\n");
		output.append("            else {\n");
		output.append("                connection.setConnectTimeout(timeout);\n");
		output.append("                connection.setReadTimeout(timeout);\n");
		output.append("            }\n");
		// Custom headers are set after Content-type, so an entry under that exact key replaces it.
		output.append("            if (headers != null) {\n");
		output.append("                for (String name : headers.keySet()) {\n");
		output.append("                    connection.setRequestProperty(name, headers.get(name));\n");
		output.append("                }\n");
		output.append("            }\n");
		output.append("            if (cookies != null) {\n");
		// Joins the cookie map into a single Cookie header in the map's iteration order; for
		// example, {a=1, b=2} gives "a=1; b=2". An empty map leaves the header unset.
		output.append("                StringBuilder cookieHeader = new StringBuilder();\n");
		output.append("                for (String name : cookies.keySet()) {\n");
		output.append("                    if (cookieHeader.length() > 0) {\n");
		output.append("                        cookieHeader.append(\"; \");\n");
		output.append("                    }\n");
		output.append("                    cookieHeader.append(name).append(\"=\").append(cookies.get(name));\n");
		output.append("                }\n");
		output.append("                if (cookieHeader.length() > 0) {\n");
		output.append("                    connection.setRequestProperty(\"Cookie\", cookieHeader.toString());\n");
		output.append("                }\n");
		output.append("            }\n");
		// The null check comes before setDoOutput and before any body is written, so a missing
		// configuration fails with NoConfigurationException without anything being sent.
		if (hasConfiguration) {
			output.append("                if (configuration == null) {\n");
			writeThrowStatement("NoConfigurationException", "No configuration was supplied to the operation.", false);
			output.append("                }\n");
			output.append("            connection.setDoOutput(true);\n");
			output.append("            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());\n");
			output.append("            JAXBContext context = JAXBContext.newInstance(Configuration.class);\n");
			output.append("            Marshaller marshaller = context.createMarshaller();\n");
			output.append("            marshaller.marshal(configuration, osw);\n");
			// Closing the writer completes the XML request body before getResponseCode sends the
			// request and reads the reply.
			output.append("            osw.close();\n");
		}
		output.append("            \n");
		// The status read here drives the chain that checkServiceHeader, checkSuccessStatus and
		// writeErrorHandling emit next.
		output.append("            int status = connection.getResponseCode();\n");
	}

	/**
	 * Emits only the reader and unmarshaller setup over the success body stream. The caller
	 * appends the return statement with its own cast, because the type differs per operation.
	 */
	private void writeUnmarshalResult(String type) {
		output.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));\n");
		output.append("                JAXBContext resultContext = JAXBContext.newInstance(").append(type).append(".class);\n");
		output.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
	}

	/**
	 * Emits one throw statement. With result true it first declares br, resultContext and
	 * unMarshaller over the error stream; writeUnmarshalResult uses the same names, so each such
	 * call sits in its own brace block. For example, ("ClientTimeoutException", "Connection
	 * timeout.", false) gives throw new ClientTimeoutException("Connection timeout."), and a null
	 * message with result true passes only the parsed Result.
	 */
	private void writeThrowStatement(String exception, String message, boolean result) {
		if (result) {
			output.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));\n");
			output.append("                JAXBContext resultContext = JAXBContext.newInstance(Result.class);\n");
			output.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
		}
		output.append("                throw new ").append(exception).append("(");
		if (message != null) {
			output.append("\"");
			// Each %s breaks out of the literal, so "at %s." becomes "at " + serviceUrl + "." in
			// the generated source. Messages may embed their own \" + expr + \" pieces the same
			// way, as the unreachable-service message does with e.
			if (message.contains("%s")) {
				output.append(message.replace("%s", "\" + serviceUrl + \""));
			}
			else {
				output.append(message);
			}
			// a message ending in "e" already closes its own literal and passes the caught exception
			if (!message.endsWith("e")) {
				// As a result, a plain message must not end in a lower-case e, or its literal is
				// left open.
				output.append("\"");
			}
			if (result) {
				output.append(", ");
			}
		}
		if (result) {
			output.append("(Result) unMarshaller.unmarshal(br)");
		}
		output.append(");\n");
	}

	/**
	 * Writes the base exception and then one file per name in EXCEPTION_NAME_GROUPS. Every
	 * subclass mirrors the four base constructors, which is what lets writeThrowStatement pass a
	 * message, a Result, or both to any exception name.
	 */
	private void writeExceptionClasses() {

		writeLicenseHeader();
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
		output.append("import ").append(CLIENT_PACKAGE).append(".Result;\n");
		output.append("\n");

		output.append("public class PDFreactorWebserviceException extends Exception {\n");
		output.append("    \n");
		output.append("    private Result result;\n");
		output.append("    \n");
		// The Result constructor takes its message from result.getError(). The message-only and
		// message-with-cause constructors build a fresh Result that holds the message, so
		// getResult is non-null after either of those two.
		output.append("    public PDFreactorWebserviceException(Result result) {\n");
		output.append("        super(result.getError());\n");
		output.append("        this.result = result;\n");
		output.append("    }\n");
		output.append("    \n");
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

		fileName = "PDFreactorWebserviceException.java";
		writeFile();

		String baseException = "PDFreactorWebserviceException";
		// the first name of each group becomes the parent of the following ones
		for (int i = 0; i < EXCEPTION_NAME_GROUPS.length; i++) {
			// parent is reset for each group. A group {A, B, C} yields A extends
			// PDFreactorWebserviceException, with B and C extending A, and the next group starts
			// again from the base class.
			String parent = "PDFreactorWebserviceException";
			for (int j = 0; j < EXCEPTION_NAME_GROUPS[i].length; j++) {
				writeExceptionSubclass(EXCEPTION_NAME_GROUPS[i][j], parent);
				// fileName is set after writeExceptionSubclass has filled the buffer; writeFile
				// reads it only when saving, so the order within this pair does not matter.
				fileName = EXCEPTION_NAME_GROUPS[i][j] + ".java";
				writeFile();
				if (j == 0) {
					parent = EXCEPTION_NAME_GROUPS[i][j];
				}
			}
		}
	}

	private void writeResultClass() {

		writeLicenseHeader();
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
		output.append("\n");

		output.append("import ").append(CLIENT_PACKAGE).append(".ExceedingContent;\n");
		output.append("import ").append(CLIENT_PACKAGE).append(".Log;\n");
		output.append("\n");

		output.append("import java.util.List;\n");
		output.append("import java.util.ArrayList;\n");
		output.append("import javax.xml.bind.annotation.XmlElement;\n");
		output.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		output.append("\n");

		output.append("@XmlRootElement\n");
		output.append("public class Result {\n");
		output.append("    \n");
		// The document and documentArray entries hold converted output as bytes, which JAXB maps
		// to base64 text in the XML.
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

		fileName = "Result.java";
		writeFile();

	}

	/**
	 * Follows the same bean pattern for the progress XML; the generated getProgress unmarshals it
	 * directly as its return value.
	 */
	private void writeProgressClass() {

		writeLicenseHeader();
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
		output.append("\n");

		output.append("import ").append(CLIENT_PACKAGE).append(".Log;\n");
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

		fileName = "Progress.java";
		writeFile();

	}

	/**
	 * Bean for the version XML. Its toString omits micro when it is 0 and revision when it is
	 * null.
	 */
	private void writeVersionClass() {

		writeLicenseHeader();
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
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

		fileName = "Version.java";
		writeFile();

	}

	private void writeLogClass() {

		writeLicenseHeader();
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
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

		// Record is a static nested class, which JAXB needs in order to create instances without
		// an enclosing Log.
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
		// A record with level 1 and message m prints as "[12:34:56.789][   INFO   ] - m", using
		// the default time zone. A record without a message prints as null.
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

		// Levels -1 to 3 map to fixed padded labels. Any other level returns null, which the
		// StringBuilder in toString appends as the text null.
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

		fileName = "Log.java";
		writeFile();

	}

	/**
	 * Bean for one item of exceeding content: the page number, flags for each side, and page,
	 * container and box edges as ints. Its toString returns summary, so it yields null when the
	 * XML carried no summary.
	 */
	private void writeExceedingContentClass() {
		writeLicenseHeader();
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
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

		fileName = "ExceedingContent.java";
		writeFile();
	}

	private void writePackageInfo() {

		writeLicenseHeader();

		output.append("@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = \"http://webservice.pdfreactor.dallator.com/\")\n");
		output.append("\n");
		output.append("package ").append(CLIENT_PACKAGE).append(";\n");
		output.append("import javax.xml.bind.annotation.*;\n");

		fileName = "package-info.java";
		writeFile();

	}

	/**
	 * Closes the client class body begun in writeHeader and points fileName at PDFreactor.java. It
	 * does not save anything; the buffer is written by the next writeFile call.
	 */
	@Override
	protected void writeClosing() {
		output.append("}\n");
		fileName = "PDFreactor.java";
	}

	/**
	 * Empty, like the enum, type and property hooks below: this generator emits no code for those
	 * parts, and all of its output comes from the fixed text above.
	 */
	@Override
	protected void beginConfiguration() {
	}

	@Override
	protected void endConfiguration() {
	}

	@Override
	protected void writeEnum(ApiEnum apiEnum) {
	}

	@Override
	protected void writeType(ComplexType complexType) {
	}

	@Override
	protected void writeProperty(String name, String[] parameters, Object value, boolean extraWhiteSpace,
			boolean constructor, String... annotation) {
	}

	/**
	 * Returns null; files here are named through the fileName field that writeFile reads.
	 */
	@Override
	protected String getOutputFileName() {
		return null;
	}

	/**
	 * Emits convert, which POSTs the configuration to /convert.xml and unmarshals a successful
	 * body as a Result.
	 */
	@Override
	public void convert() {
		output.append("    public Result convert(Configuration configuration) throws PDFreactorWebserviceException {\n");
		writeRequestPrologue("post", "/convert", false, false, true);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Result");
		// The cast must match the type passed to writeUnmarshalResult just above, so the two
		// change together.
		output.append("                return (Result) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * Sends the same request as convert but to /convert.bin, and returns the raw response body
	 * instead of unmarshalling it.
	 */
	@Override
	public void convertAsBinary() {
		output.append("    public byte[] convertAsBinary(Configuration configuration) throws PDFreactorWebserviceException {\n");
		writeRequestPrologue("post", "/convert", false, true, true);
		checkServiceHeader();
		checkSuccessStatus();
		output.append("                InputStream stream = connection.getInputStream();\n");
		output.append("                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();\n");
		output.append("                byte[] buffer = new byte[1024];\n");
		output.append("                int read = 0;\n");
		// Copies the body in chunks of at most 1024 bytes until read returns -1. A 2500-byte body
		// needs at least three reads, such as 1024, 1024 and 452.
		output.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
		output.append("                     byteArray.write(buffer, 0, read);\n");
		output.append("                }\n");
		output.append("                byteArray.flush();\n");
		output.append("                return byteArray.toByteArray();\n");
		writeErrorHandling(null);
		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * Emits convertAsync, which POSTs to /convert/async.xml and returns an ID taken from the
	 * Location header. A 503 maps to the message that asynchronous conversions are unavailable.
	 */
	@Override
	public void convertAsync() {
		output.append("    public String convertAsync(Configuration configuration) throws PDFreactorWebserviceException {\n");
		output.append("        String documentId = null;\n");
		writeRequestPrologue("post", "/convert/async", false, false, true);
		checkServiceHeader();
		checkSuccessStatus();
		// The ID is the text after the last slash of Location; for example, a Location ending in
		// /document/42 gives 42. A missing Location header raises NullPointerException, which the
		// generated catch turns into the generic internal error.
		output.append("            documentId = connection.getHeaderField(\"Location\").substring(connection.getHeaderField(\"Location\").lastIndexOf(\"/\") + 1);\n");
		output.append("            return documentId;\n");
		writeErrorHandling("Asynchronous conversions are unavailable.");
		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * Emits getProgress, which GETs /progress/ plus the ID plus .xml and unmarshals a Progress.
	 */
	@Override
	public void getProgress() {
		output.append("    public Progress getProgress(String documentId) throws PDFreactorWebserviceException {\n");

		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");

		writeRequestPrologue("get", "/progress/", true, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Progress");
		output.append("                return (Progress) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		output.append("    }\n");
	}

	/**
	 * GETs /document/ plus the ID plus .xml and unmarshals the finished Result. A 404 goes to the
	 * not-found dispatch in writeErrorHandling.
	 */
	@Override
	public void getDocument() {
		output.append("    public Result getDocument(String documentId) throws PDFreactorWebserviceException {\n");
		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");
		writeRequestPrologue("get", "/document/", true, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Result");
		output.append("                return (Result) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		output.append("    }\n");
	}

	/**
	 * Uses the same resource as getDocument but with .bin, and copies the response body into a
	 * byte array the way convertAsBinary does.
	 */
	@Override
	public void getDocumentAsBinary() {
		output.append("    public byte[] getDocumentAsBinary(String documentId) throws PDFreactorWebserviceException {\n");
		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");
		writeRequestPrologue("get", "/document/", true, true, false);
		checkServiceHeader();
		checkSuccessStatus();
		output.append("                InputStream stream = connection.getInputStream();\n");
		output.append("                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();\n");
		output.append("                byte[] buffer = new byte[1024];\n");
		output.append("                int read = 0;\n");
		output.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
		output.append("                     byteArray.write(buffer, 0, read);\n");
		output.append("                }\n");
		output.append("                byteArray.flush();\n");
		output.append("                return byteArray.toByteArray();\n");
		writeErrorHandling(null);
		output.append("    }\n");
	}

	/**
	 * DELETEs /document/ plus the ID plus .xml. The success branch is empty, so 200, 202 or 204
	 * simply returns.
	 */
	@Override
	public void deleteDocument() {
		output.append("    public void deleteDocument(String documentId) throws PDFreactorWebserviceException {\n");
		output.append("        if (documentId == null) {\n");
		output.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		output.append("            } catch(Exception e) {}\n");
		output.append("        }\n");
		writeRequestPrologue("delete", "/document/", true, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeErrorHandling(null);
		output.append("    }\n");
	}

	/**
	 * GETs /version.xml and unmarshals a Version.
	 */
	@Override
	public void getVersion() {
		output.append("    public Version getVersion() throws PDFreactorWebserviceException {\n");
		writeRequestPrologue("get", "/version", false, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Version");
		output.append("                return (Version) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		output.append("    }\n");
	}

	/**
	 * GETs /status.xml and returns nothing on success, so callers learn about problems only
	 * through the thrown exception. A 503 maps to the asynchronous-unavailable message, as in
	 * convertAsync.
	 */
	@Override
	public void getStatus() {
		output.append("    public void getStatus() throws PDFreactorWebserviceException{\n");
		writeRequestPrologue("get", "/status", false, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeErrorHandling("Asynchronous conversions are unavailable.");
		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * Builds the URL text by plain concatenation, without resolvRestUrl and without a .xml or .bin
	 * suffix; for example, the service URL followed by /progress/42.
	 */
	@Override
	public void getProgressUrl() {
		output.append("    public String getProgressUrl(String documentId) {\n");
		output.append("        return serviceUrl + \"/progress/\" + documentId;\n");
		output.append("    }\n");
		output.append("    \n");
	}

	@Override
	public void getDocumentUrl() {
		output.append("    public String getDocumentUrl(String documentId) {\n");
		output.append("        return serviceUrl + \"/document/\" + documentId;\n");
		output.append("    }\n");
		output.append("    \n");
	}

	/**
	 * getVersion2 is read at generation time, and its value is written into the client as a
	 * literal.
	 */
	@Override
	public void appendVersionConstant() {
		output.append("    public int getClientVersion() {\n");
		output.append("        return ").append(getVersion2()).append(";\n    }\n");
	}

	/**
	 * Emits getHeaders, which returns the live header map, so entries added through it apply to
	 * every later request.
	 */
	@Override
	public void writeHelpers() {
		output.append("    public Map<String, String> getHeaders() {\n");
		output.append("        return headers;\n");
		output.append("    }\n");
	}

	/**
	 * Emits getCookies, which returns the live cookie map that the request code joins into the
	 * Cookie header.
	 */
	@Override
	public void writeTrailer() {
		output.append("    public Map<String, String> getCookies() {\n");
		output.append("        return cookies;\n");
		output.append("    }\n");
	}

	/**
	 * The generated setter accepts any int; the request code treats zero or less as no timeout.
	 */
	private void writeSetTimeout() {
		output.append("    public void setTimeout(int timeout) {\n");
		output.append("        this.timeout = timeout;\n");
		output.append("    }\n");
	}

	/**
	 * Appends resource to the service URL's path after dropping one trailing slash, then resolves
	 * that absolute path against the service URL so the scheme, host and port are kept. A path of
	 * /service/rest or /service/rest/ with /convert.xml gives /service/rest/convert.xml in both
	 * cases.
	 */
	private void writeResolveUrlMethod() {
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
		output.append("            throw new PDFreactorWebserviceException(\"Webservice URL could not be resolved\", e);\n");
		output.append("        }\n");
		output.append("    }\n");
	}

	/**
	 * Emits one subclass whose four constructors forward to the parent's matching constructors, so
	 * a throw statement written for any exception name compiles with the same argument shapes.
	 */
	private void writeExceptionSubclass(String name, String parent) {
		output.append("package ").append(CLIENT_PACKAGE).append(";\n\n");
		output.append("    public class ").append(name).append(" extends ").append(parent).append(" {\n");

		output.append("        public ").append(name).append("(Result result) {\n");
		output.append("            super(result);\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ").append(name).append("(String message) {\n");
		output.append("            super(message);\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ").append(name).append("(String message, Result result) {\n");
		output.append("            super(message, result);\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ").append(name).append("(String message, Exception cause) {\n");
		output.append("            super(message, cause);\n");
		output.append("        }\n");
		output.append("    }\n\n");
	}

	/**
	 * Saves the buffer as SOURCE_DIR plus fileName under outputPath, then empties the buffer.
	 * Errors are printed and not thrown. The buffer is cleared even after a failed write, so that
	 * file's text is lost but the next file still starts from an empty buffer.
	 */
	@Override
	protected void writeFile() {
		if (fileName == null) {
			return;
		}
		// target is SOURCE_DIR resolved under outputPath, giving outputPath/javarest/src followed
		// by the package folders.
		File target = new File(outputPath, SOURCE_DIR);
		File file = new File(target, fileName);
		System.out.println("PATH: " + file.getAbsolutePath());
		// Folders are created only when the file is missing; when the file already exists, its
		// folder exists too.
		if (!file.exists()) {
			try {
				target.mkdirs();
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The bytes use the platform default charset, and FileOutputStream truncates an
			// existing file before writing.
			fos.write(output.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		output.setLength(0);
	}

	/**
	 * Fills the %%NAME%% and %%VERSION%% placeholders in the license text with LANGUAGE and
	 * getVersion2, then writes the result to NOTICE.txt. The javarest folder must already exist,
	 * which the earlier writeFile calls in writeHeader ensure; the stream is closed in finally
	 * even after a failed write.
	 */
	private void writeNoticeFile() {
		File file = new File(outputPath, NOTICE_PATH);
		FileOutputStream fos = null;
		System.out.println("PATH: " + file.getAbsolutePath());
		try {
			fos = new FileOutputStream(file);
			fos.write(getLicenseText().replace("%%NAME%%", getGeneratorName()).replace("%%VERSION%%", getVersion2() + "")
					.getBytes());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Creates a JavaGenerator through ApiGenerator with the client source folder and this
	 * generator's version, and calls run on it directly.
	 */
	private void copyLibrarySources() {
        ApiGenerator.createGeneratorWithVersion(JavaGenerator.class, new File(outputPath, SOURCE_DIR).toString(), getVersion2()).run();
	}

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
	 * Its value replaces %%NAME%% in the notice file.
	 */
	@Override
	protected String getGeneratorName() {
		return LANGUAGE;
	}
}
