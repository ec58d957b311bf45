package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clientgen.ResourceCopyTask;
import com.dallator.pdfreactor.webservice.clientgen.ScriptGenerator;

import java.io.File;
import java.io.FileOutputStream;

public class ClientSourceGenerator extends ScriptGenerator implements WebServiceOperations {

	public final static String LANGUAGE = "Java";

	/**
	 * Every generated path sits under this directory inside outputDir, both the Java sources and
	 * the notice file.
	 */
	private final static String REST_DIR = "javarest" + File.separator;

	private final static String CLIENT_PACKAGE = "com.dallator.pdfreactor.webservice.client";

	/**
	 * Maps the package onto folders. With '/' as separator this gives
	 * "javarest/src/com/dallator/pdfreactor/webservice/client/".
	 */
	private final static String SOURCE_DIR = REST_DIR + "src" + File.separator
			+ CLIENT_PACKAGE.replace('.', File.separatorChar) + File.separator;

	private final static String NOTICE_PATH = REST_DIR + "NOTICE.txt";

	/**
	 * Target name for the next writeFile call. While it is null, writeFile writes nothing and
	 * leaves the buffer as it is.
	 */
	private String fileName = null;

	@Override
	protected void buildSource() {

		copyLibrarySources();

		writeExceptionClasses();
		writeResultClass();
		writeExceedingContentClass();
		writeLogClass();
		writeVersionClass();
		writeProgressClass();

		writePackageInfo();

		// The notice file is written straight to disk and never touches the buffer, so it can sit
		// between the class writers.
		writeNoticeFile();

		// From here on the buffer holds PDFreactor.java. It stays unwritten until closeClass sets
		// its file name.
		writeComment();
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("import java.net.URL;\n");
		buffer.append("import java.net.HttpURLConnection;\n");
		buffer.append("import java.net.MalformedURLException;\n");
		buffer.append("import java.net.SocketTimeoutException;\n");
		buffer.append("import java.io.InputStream;\n");
		buffer.append("import java.io.InputStreamReader;\n");
		buffer.append("import java.io.IOException;\n");
		buffer.append("import java.io.OutputStreamWriter;\n");
		buffer.append("import java.io.ByteArrayOutputStream;\n");
		buffer.append("import java.io.BufferedReader;\n");
		buffer.append("import java.util.HashMap;\n");
		buffer.append("import java.util.Map;\n");
		buffer.append("\n");
		buffer.append("import javax.xml.bind.JAXBContext;\n");
		buffer.append("import javax.xml.bind.Marshaller;\n");
		buffer.append("import javax.xml.bind.Unmarshaller;\n");
		buffer.append("\n");
		buffer.append("import ").append(CLIENT_PACKAGE).append(".Configuration;\n");
		buffer.append("import ").append(CLIENT_PACKAGE).append(".Progress;\n");
		buffer.append("import ").append(CLIENT_PACKAGE).append(".Result;\n");
		buffer.append("import ").append(CLIENT_PACKAGE).append(".PDFreactorWebserviceException;\n");
		buffer.append("\n");
		buffer.append("\n");
		buffer.append("\n");
		buffer.append("public class PDFreactor {\n");
		buffer.append("    \n");

		buffer.append("    private final static String SERVICE_PATH = \"http://localhost:9423/service/rest\";\n");
		buffer.append("    private URL serviceUrl;\n");
		// Default timeout in milliseconds: 600000 ms is ten minutes. The generated request code
		// treats zero or less as no timeout.
		buffer.append("    private int timeout = ").append(600000).append(";\n");
		buffer.append("    \n");

		buffer.append("    Map<String, String> headers = new HashMap<String, String>();\n");
		buffer.append("    Map<String, String> cookies = new HashMap<String, String>();\n");
		buffer.append("    \n");

		buffer.append("    public PDFreactor() {\n");
		buffer.append("        try {\n");
		buffer.append("            serviceUrl = new URL(SERVICE_PATH);\n ");
		buffer.append("        } catch (MalformedURLException e) {\n");
		buffer.append("        }\n");
		buffer.append("    }\n");

		// A malformed URL fails at once here. The no-argument constructor swallows the same error
		// and leaves serviceUrl null.
		buffer.append("    public PDFreactor(String serviceUrl) throws PDFreactorWebserviceException{\n");
		buffer.append("        try {\n");
		buffer.append("            this.serviceUrl = new URL(serviceUrl);\n");
		buffer.append("        } catch (MalformedURLException e) {\n");
		writeThrowStatement("UnreachableServiceException",
				"Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (\" + e + \")",
				false);
		buffer.append("        }\n");
		buffer.append("    }\n");
		buffer.append("    \n");

		// Each call adds one public method to the generated class. The emitted order is the order
		// of methods in PDFreactor.java.
		convert2();

		convertAsBinary2();

		convertAsync2();

		getProgress2();

		getDocument2();

		deleteDocument2();

		getStatus2();

		getVersion2();

		getDocumentUrl2();

		getProgressUrl2();

		writeSetTimeout();

		writeHelpers();
		
		writeTrailer();

		writeResolveUrlMethod();

	}

	/**
	 * Emits a check on the X-RO-Service response header. A server that does not send it is
	 * rejected before the status code is read. checkSuccessStatus emits an "else if", so it must
	 * come directly after this block.
	 */
	private void checkServiceHeader() {
		buffer.append("            if (connection.getHeaderField(\"").append("X-RO-Service").append("\") == null) {\n");
		writeThrowStatement("InvalidServiceException",
				"Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
				false);
		buffer.append("            }\n");
	}

	/**
	 * Opens the success branch for 200, 202 and 204. The caller emits the branch body, and
	 * writeErrorHandling closes it.
	 */
	private void checkSuccessStatus() {
		buffer.append("            else if (status == 200 || status == 202 || status == 204) {\n");
	}

	/**
	 * Closes the success branch and the try opened by writeRequestPrologue, then maps every other
	 * status to an exception. For 400, 422 and 500 the exception carries the Result parsed from
	 * the error stream. A 404 carries a fixed message. A 503 branch is emitted only when status503
	 * is not null, so without it 503 falls into the generic branch.
	 */
	private void writeErrorHandling(String status503) {
		buffer.append("            } else if (status == 422) {\n");
		writeErrorIdDispatch(null, true);
		buffer.append("            } else if (status == 400) {\n");
		writeErrorIdDispatch(null, true);
		buffer.append("            } else if (status == 404) {\n");
		writeErrorIdDispatch("Document with the given ID was not found.", false);
		buffer.append("            } else if (status == 500) {\n");
		writeErrorIdDispatch(null, true);
		if (status503 != null) {
			buffer.append("            } else if (status == 503) {\n");
			writeErrorIdDispatch(status503, false);
		}
		buffer.append("            } else {\n");
		writeThrowStatement("PDFreactorWebserviceException", "PDFreactor Web Service error.", true);
		buffer.append("            }\n");
		// The service exceptions thrown inside the try would otherwise be caught here and wrapped,
		// so they are rethrown unchanged first.
		buffer.append("        } catch (Exception e) {\n");
		buffer.append("                if (e instanceof PDFreactorWebserviceException) {\n");
		buffer.append("                    throw (PDFreactorWebserviceException)e;\n");
		buffer.append("                }\n");
		// SocketTimeoutException is an IOException, so this test must come before the IOException
		// test, or timeouts would be reported as an unreachable service.
		buffer.append("                if (e instanceof SocketTimeoutException) {\n");
		writeThrowStatement("ClientTimeoutException", "Connection timeout.", false);
		buffer.append("                }\n");
		buffer.append("                if (e instanceof IOException) {\n");
		writeThrowStatement("UnreachableServiceException",
				"Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (\" + e + \")",
				false);
		buffer.append("                }\n");
		// This message ends in "e", so writeThrowStatement does not close the literal. The emitted
		// text is "Internal error", e, which passes the caught exception as the cause.
		writeThrowStatement("PDFreactorWebserviceException", "Internal error\", e", false);
		buffer.append("        }\n");
	}

	/**
	 * Emits a dispatch on the X-RO-Error-ID header. The ID gets its first letter upper-cased and
	 * "Exception" appended, so "foo" becomes "FooException". That name is then compared with
	 * exceptionNames from index 1 on; index 0 is never matched. An ID that matches no name falls
	 * back to the generic exception with the parsed Result.
	 */
	private void writeErrorIdDispatch(String message, boolean includeContent) {
		buffer.append("                    String exception = connection.getHeaderField(\"").append("X-RO-Error-ID").append("\");\n");
		buffer.append("                    exception = exception.substring(0, 1).toUpperCase() + exception.substring(1) + \"Exception\";\n");
		// The first match emits "if" and later ones "else if", so the chain stays one statement.
		for (int i = 1; i < exceptionNames.length; i++) {
			if (i == 1) {
				buffer.append("                    if (exception.equals(\"");
			}
			else {
				buffer.append("                    else if(exception.equals(\"");
			}
			buffer.append(exceptionNames[i]).append("\")) {\n");
			writeThrowStatement(exceptionNames[i], message, includeContent);
			buffer.append("                    }\n");
		}
		buffer.append("                    else {\n");
		writeThrowStatement("PDFreactorWebserviceException", "PDFreactor Web Service error.", true);
		buffer.append("                    }\n");
	}

	/**
	 * Emits the start of a request method: it builds the URL, opens the connection, applies the
	 * timeout, the custom headers and cookies, and, if hasConfiguration is set, sends the
	 * configuration as XML. It opens a try that writeErrorHandling closes. Example: path
	 * "/progress/" with documentId and not binary gives "/progress/" + documentId + ".xml".
	 */
	private void writeRequestPrologue(String method, String path, boolean documentId, boolean binary,
			boolean hasConfiguration) {
		buffer.append("        try {\n");
		buffer.append("            URL url = resolvRestUrl(serviceUrl, \"").append(path);
		if (documentId) {
			buffer.append("\" + documentId + \"");
		}
		if (binary) {
			buffer.append(".bin");
		}
		else {
			buffer.append(".xml");
		}
		buffer.append("\");\n");
		buffer.append("            HttpURLConnection connection = (HttpURLConnection) url.openConnection();\n");
		buffer.append("            connection.setRequestMethod(\"").append(method.toUpperCase()).append("\");\n");
		buffer.append("            connection.setRequestProperty(\"Content-type\", \"application/xml\");\n");
		// HttpURLConnection reads zero as an infinite timeout, so any value of zero or less means
		// no limit.
		buffer.append("            if (timeout <= 0) {\n");
		buffer.append("                connection.setConnectTimeout(0);\n");
		buffer.append("                connection.setReadTimeout(0);\n");
		buffer.append("            }\n");
		buffer.append("            else {\n");
		buffer.append("                connection.setConnectTimeout(timeout);\n");
		buffer.append("                connection.setReadTimeout(timeout);\n");
		buffer.append("            }\n");
		buffer.append("            if (headers != null) {\n");
		buffer.append("                for (String name : headers.keySet()) {\n");
		buffer.append("                    connection.setRequestProperty(name, headers.get(name));\n");
		buffer.append("                }\n");
		buffer.append("            }\n");
		buffer.append("            if (cookies != null) {\n");
		buffer.append("                for (String name : cookies.keySet()) {\n");
		buffer.append("                    connection.setRequestProperty(name, cookies.get(name));\n");
		buffer.append("                }\n");
		buffer.append("            }\n");
		// The body has to be fully written and closed before getResponseCode, because reading the
		// response code sends the request.
		if (hasConfiguration) {
			// The null check runs after the connection is opened but before anything is written to
			// it.
			buffer.append("                if (configuration == null) {\n");
			writeThrowStatement("NoConfigurationException", "No configuration was supplied to the operation.", false);
			buffer.append("                }\n");
			buffer.append("            connection.setDoOutput(true);\n");
			buffer.append("            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());\n");
			buffer.append("            JAXBContext context = JAXBContext.newInstance(Configuration.class);\n");
			buffer.append("            Marshaller marshaller = context.createMarshaller();\n");
			buffer.append("            marshaller.marshal(configuration, osw);\n");
			buffer.append("            osw.close();\n");
		}
		buffer.append("            \n");
		buffer.append("            int status = connection.getResponseCode();\n");
	}

	/**
	 * Only declares the reader and unmarshaller; the caller emits the return. It declares br and
	 * unMarshaller, so it cannot share a generated block with writeThrowStatement(..., true).
	 */
	private void writeUnmarshalResult(String type) {
		buffer.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));\n");
		buffer.append("                JAXBContext resultContext = JAXBContext.newInstance(").append(type).append(".class);\n");
		buffer.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
	}

	/**
	 * Emits one throw statement. A "%s" in the message becomes the service URL at run time. When
	 * result is true, the Result is read from the error stream and passed as the last argument. A
	 * null message emits no string argument at all.
	 */
	private void writeThrowStatement(String exception, String message, boolean result) {
		if (result) {
			buffer.append("                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));\n");
			buffer.append("                JAXBContext resultContext = JAXBContext.newInstance(Result.class);\n");
			buffer.append("                Unmarshaller unMarshaller = resultContext.createUnmarshaller();\n");
		}
		buffer.append("                throw new ").append(exception).append("(");
		if (message != null) {
			buffer.append("\"");
			if (message.contains("%s")) {
				// Closes the literal, appends serviceUrl and reopens it, so "at %s." becomes "at "
				// + serviceUrl + ".".
				buffer.append(message.replace("%s", "\" + serviceUrl + \""));
			}
			else {
				buffer.append(message);
			}
			// a message ending in "e" already closes its own literal and passes the caught exception
			if (!message.endsWith("e")) {
				buffer.append("\"");
			}
			if (result) {
				buffer.append(", ");
			}
		}
		if (result) {
			buffer.append("(Result) unMarshaller.unmarshal(br)");
		}
		buffer.append(");\n");
	}

	/**
	 * Writes the base exception class and then every subclass, one file each. Each writeFile
	 * clears the buffer for the next class.
	 */
	private void writeExceptionClasses() {

		writeComment();
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("import ").append(CLIENT_PACKAGE).append(".Result;\n");
		buffer.append("\n");

		buffer.append("public class PDFreactorWebserviceException extends Exception {\n");
		buffer.append("    \n");
		buffer.append("    private Result result;\n");
		buffer.append("    \n");
		// This constructor takes its message from the Result, so it needs a non-null Result.
		buffer.append("    public PDFreactorWebserviceException(Result result) {\n");
		buffer.append("        super(result.getError());\n");
		buffer.append("        this.result = result;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		// The constructors without a Result create one holding the message, so getResult is never
		// null for them.
		buffer.append("    public PDFreactorWebserviceException(String message) {\n");
		buffer.append("        super(message);\n");
		buffer.append("        result = new Result();\n");
		buffer.append("        result.setError(message); \n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public PDFreactorWebserviceException(String message, Result result) {\n");
		buffer.append("        super(message);\n");
		buffer.append("        this.result = result;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public PDFreactorWebserviceException(String message, Exception cause) {\n");
		buffer.append("        super(message, cause);\n");
		buffer.append("        result = new Result();\n");
		buffer.append("        result.setError(message);\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public Result getResult() {\n");
		buffer.append("        return result;\n");
		buffer.append("    }\n");
		buffer.append("}\n");

		fileName = "PDFreactorWebserviceException.java";
		writeFile();

		String baseException = "PDFreactorWebserviceException";
		// the first name of each group becomes the parent of the following ones
		for (int i = 0; i < exceptionHierarchy.length; i++) {
			// Each group starts from the base class again. Example: group {A, B, C} gives A
			// extends PDFreactorWebserviceException, and B and C extend A.
			String parent = "PDFreactorWebserviceException";
			for (int j = 0; j < exceptionHierarchy[i].length; j++) {
				writeExceptionSubclass(exceptionHierarchy[i][j], parent);
				fileName = exceptionHierarchy[i][j] + ".java";
				writeFile();
				if (j == 0) {
					parent = exceptionHierarchy[i][j];
				}
			}
		}
	}

	/**
	 * Writes the JAXB-bound Result class that successful conversions and error responses unmarshal
	 * into.
	 */
	private void writeResultClass() {

		writeComment();
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("\n");

		buffer.append("import ").append(CLIENT_PACKAGE).append(".ExceedingContent;\n");
		buffer.append("import ").append(CLIENT_PACKAGE).append(".Log;\n");
		buffer.append("\n");

		buffer.append("import java.util.List;\n");
		buffer.append("import java.util.ArrayList;\n");
		buffer.append("import javax.xml.bind.annotation.XmlElement;\n");
		buffer.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		buffer.append("\n");

		buffer.append("@XmlRootElement\n");
		buffer.append("public class Result {\n");
		buffer.append("    \n");
		buffer.append("    private byte[] document;\n");
		buffer.append("    private List<byte[]> documentArray;\n");
		buffer.append("    private Log log;\n");
		buffer.append("    private String error;\n");
		buffer.append("    private int numberOfPages;\n");
		buffer.append("    private int numberOfPagesLiteral;\n");
		buffer.append("    private List<ExceedingContent> exceedingContent;\n");
		buffer.append("    \n");
		buffer.append("    public Result() {\n");
		buffer.append("    }\n");
		buffer.append("    public byte[] getDocument() {\n");
		buffer.append("        return document;\n");
		buffer.append("     }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setDocument(byte[] document) {\n");
		buffer.append("        this.document = document;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public Log getLog() {\n");
		buffer.append("        return log;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setLog(Log log) {\n");
		buffer.append("        this.log = log;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public String getError() {\n");
		buffer.append("        return error;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setError(String error) {\n");
		buffer.append("        this.error = error;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getNumberOfPages() {\n");
		buffer.append("        return numberOfPages;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setNumberOfPages(int numberOfPages) {\n");
		buffer.append("        this.numberOfPages = numberOfPages;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getNumberOfPagesLiteral() {\n");
		buffer.append("        return numberOfPagesLiteral;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setNumberOfPagesLiteral(int numberOfPagesLiteral) {\n");
		buffer.append("        this.numberOfPagesLiteral = numberOfPagesLiteral;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		// The list getters create an empty list on first access, so callers get an empty list
		// instead of null when the response has no such element.
		buffer.append("    public List<ExceedingContent> getExceedingContents() {\n");
		buffer.append("        if (exceedingContent == null) {\n");
		buffer.append("            exceedingContent = new ArrayList<ExceedingContent>();\n");
		buffer.append("        }\n");
		buffer.append("        return this.exceedingContent;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setExceedingContents(List<ExceedingContent> exceedingContent) {\n");
		buffer.append("        this.exceedingContent = exceedingContent;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public List<byte[]> getDocumentArray() {\n");
		buffer.append("        if (documentArray == null) {\n");
		buffer.append("            documentArray = new ArrayList<byte[]>();\n");
		buffer.append("        }\n");
		buffer.append("        return this.documentArray;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setDocumentArray(List<byte[]> documentArray) {\n");
		buffer.append("        this.documentArray = documentArray;\n");
		buffer.append("    }\n");
		buffer.append("}\n");

		fileName = "Result.java";
		writeFile();

	}

	/**
	 * Writes the JAXB-bound Progress class returned by getProgress.
	 */
	private void writeProgressClass() {

		writeComment();
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("\n");

		buffer.append("import ").append(CLIENT_PACKAGE).append(".Log;\n");
		buffer.append("\n");

		buffer.append("import javax.xml.bind.annotation.XmlElement;\n");
		buffer.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		buffer.append("\n");

		buffer.append("@XmlRootElement\n");
		buffer.append("public class Progress {\n");
		buffer.append("    \n");
		buffer.append("    private float progress;\n");
		buffer.append("    private boolean finished;\n");
		buffer.append("    private Log log;\n");
		buffer.append("    \n");
		buffer.append("    public Progress() {\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public float getProgress() {\n");
		buffer.append("        return progress;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setProgress(float progress) {\n");
		buffer.append("        this.progress = progress;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public Log getLog() {\n");
		buffer.append("        return log;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setLog(Log log) {\n");
		buffer.append("        this.log = log;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public boolean isFinished() {\n");
		buffer.append("        return finished;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setFinished(boolean finished) {\n");
		buffer.append("        this.finished = finished;\n");
		buffer.append("    }\n");
		buffer.append("}\n");

		fileName = "Progress.java";
		writeFile();

	}

	/**
	 * Writes the JAXB-bound Version class returned by getVersion.
	 */
	private void writeVersionClass() {

		writeComment();
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("\n");

		buffer.append("import javax.xml.bind.annotation.XmlElement;\n");
		buffer.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		buffer.append("\n");

		buffer.append("@XmlRootElement\n");
		buffer.append("public class Version {\n");
		buffer.append("    \n");
		buffer.append("    private int major;\n");
		buffer.append("    private int minor;\n");
		buffer.append("    private int build;\n");
		buffer.append("    private int micro;\n");
		buffer.append("    private String revision;\n");
		buffer.append("    \n");
		buffer.append("    public Version() {\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getMajor() {\n");
		buffer.append("        return major;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setMajor(int major) {\n");
		buffer.append("        this.major = major;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getMinor() {\n");
		buffer.append("        return minor;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setMinor(int minor) {\n");
		buffer.append("        this.minor = minor;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getBuild() {\n");
		buffer.append("        return build;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setBuild(int build) {\n");
		buffer.append("        this.build = build;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public String getRevision() {\n");
		buffer.append("        return revision;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement");
		buffer.append("    public void setRevision(String revision) {\n");
		buffer.append("        this.revision = revision;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getMicro() {\n");
		buffer.append("        return micro;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setMicro(int micro) {\n");
		buffer.append("        this.micro = micro;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @Override\n");
		buffer.append("    public String toString() {\n");
		buffer.append("        if (revision == null && micro == 0) {\n");
		buffer.append("            return major + \".\" + minor + \".\" + build;\n");
		buffer.append("        }\n");
		buffer.append("        if (revision == null) {\n");
		buffer.append("            return major + \".\" + minor + \".\" + micro + \".\" + build;\n");
		buffer.append("        }\n");
		buffer.append("        if (micro == 0) {\n");
		buffer.append("            return major + \".\" + minor + \".\" + build + \".\" + revision;\n");
		buffer.append("        }\n");
		buffer.append("        else {\n");
		buffer.append("            return major + \".\" + minor + \".\" + micro + \".\" + build + \".\" + revision;\n");
		buffer.append("        }\n");
		buffer.append("    }\n");
		buffer.append("}\n");

		fileName = "Version.java";
		writeFile();

	}

	/**
	 * Writes the Log class with its nested Record class. Record.toString gives
	 * "[HH:mm:ss.SSS][LEVEL] - message", or null when the message is null.
	 */
	private void writeLogClass() {

		writeComment();
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("\n");

		buffer.append("import java.text.DateFormat;\n");
		buffer.append("import java.text.SimpleDateFormat;\n");
		buffer.append("import java.util.Date;\n");
		buffer.append("import java.util.ArrayList;\n");
		buffer.append("import java.util.List;\n");
		buffer.append("import javax.xml.bind.annotation.XmlElement;\n");
		buffer.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		buffer.append("\n");

		buffer.append("@XmlRootElement\n");
		buffer.append("public class Log {\n");
		buffer.append("    \n");
		buffer.append("    private List<Record> records;\n");
		buffer.append("    \n");
		buffer.append("    public List<Record> getRecords() {\n");
		buffer.append("        if (records == null) {\n");
		buffer.append("            records = new ArrayList<Record>();\n");
		buffer.append("        }\n");
		buffer.append("        return this.records;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setRecords(List<Record> log) {\n");
		buffer.append("        this.records = log;\n");
		buffer.append("    }\n");
		buffer.append("    \n");

		buffer.append("    public static class Record {\n");
		buffer.append("    \n");
		buffer.append("    private long timestamp;\n");
		buffer.append("    private int level;\n");
		buffer.append("    private String message;\n");
		buffer.append("    \n");
		buffer.append("    public Record() {\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public long getTimestamp() {\n");
		buffer.append("        return timestamp;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setTimestamp(long timestamp) {\n");
		buffer.append("        this.timestamp = timestamp;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getLevel() {\n");
		buffer.append("        return level;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setLevel(int level) {\n");
		buffer.append("        this.level = level;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public String getMessage() {\n");
		buffer.append("        return message;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setMessage(String message) {\n");
		buffer.append("        this.message = message;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @Override\n");
		buffer.append("    public String toString(){\n");
		buffer.append("        DateFormat df = new SimpleDateFormat(\"HH:mm:ss.SSS\");\n");
		buffer.append("        if (message != null) {\n");
		buffer.append("            StringBuilder sb = new StringBuilder();\n");
		buffer.append("            Date date = new Date();\n");
		buffer.append("            date.setTime(timestamp);\n");
		buffer.append("            sb.append(\"[\");\n");
		buffer.append("            sb.append(df.format(date));\n");
		buffer.append("            sb.append(\"]\");\n");
		buffer.append("            sb.append(\"[\");\n");
		buffer.append("            sb.append(appendLevelName(level));\n");
		buffer.append("            sb.append(\"] - \");\n");
		buffer.append("            sb.append(message);\n");
		buffer.append("             return sb.toString();\n");
		buffer.append("        }\n");
		buffer.append("        return null;\n");
		buffer.append("    }\n");
		buffer.append("    \n");

		// Only levels -1 to 3 have a name; any other level prints as "null" in toString.
		buffer.append("    private String appendLevelName(int level) {\n");
		buffer.append("        if (level == -1) {\n");
		buffer.append("            return \"   ALL    \";\n");
		buffer.append("        }\n");
		buffer.append("        if (level == 0) {\n");
		buffer.append("            return \"  FINEST  \";\n");
		buffer.append("        }\n");
		buffer.append("        if (level == 1) {\n");
		buffer.append("            return \"   INFO   \";\n");
		buffer.append("        }\n");
		buffer.append("        if (level == 2) {\n");
		buffer.append("            return \"  WARNING \";\n");
		buffer.append("        }\n");
		buffer.append("        if (level == 3) {\n");
		buffer.append("            return \" SEVERE \";\n");
		buffer.append("        }\n");
		buffer.append("        return null;\n");
		buffer.append("    }\n");
		buffer.append("    }\n");
		buffer.append("}\n");

		fileName = "Log.java";
		writeFile();

	}

	/**
	 * Writes the JAXB-bound ExceedingContent class. Its toString returns the summary, which may be
	 * null.
	 */
	private void writeExceedingContentClass() {
		writeComment();
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("\n");

		buffer.append("import java.util.ArrayList;\n");
		buffer.append("import java.util.List;\n");
		buffer.append("import javax.xml.bind.annotation.XmlElement;\n");
		buffer.append("import javax.xml.bind.annotation.XmlRootElement;\n");
		buffer.append("\n");

		buffer.append("@XmlRootElement\n");
		buffer.append("public class ExceedingContent {\n");
		buffer.append("    private int pageNumber = 0;\n");
		buffer.append("    private boolean right = false;\n");
		buffer.append("    private boolean bottom = false;\n");
		buffer.append("    private boolean left = false;\n");
		buffer.append("    private boolean top = false;\n");
		buffer.append("    private String description = null;\n");
		buffer.append("    private boolean box = false;\n");
		buffer.append("    private String html = null;\n");
		buffer.append("    private List<Integer> path = null;\n");
		buffer.append("    private int pageLeft = 0;\n");
		buffer.append("    private int pageTop = 0;\n");
		buffer.append("    private int pageRight = 0;\n");
		buffer.append("    private int pageBottom = 0;\n");
		buffer.append("    private int containerLeft = 0;\n");
		buffer.append("    private int containerTop = 0;\n");
		buffer.append("    private int containerRight = 0;\n");
		buffer.append("    private int containerBottom = 0;\n");
		buffer.append("    private int exceedingBoxLeft = 0;\n");
		buffer.append("    private int exceedingBoxTop = 0;\n");
		buffer.append("    private int exceedingBoxRight = 0;\n");
		buffer.append("    private int exceedingBoxBottom = 0;\n");
		buffer.append("    private String summary = null;\n");
		buffer.append("    \n");
		buffer.append("    public ExceedingContent() {\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getPageNumber() {\n");
		buffer.append("        return pageNumber;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setPageNumber(int pageNumber) {\n");
		buffer.append("        this.pageNumber = pageNumber;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public boolean isRight() {\n");
		buffer.append("        return right;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setRight(boolean right) {\n");
		buffer.append("        this.right = right;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public boolean isBottom() {\n");
		buffer.append("        return bottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setBottom(boolean bottom) {\n");
		buffer.append("        this.bottom = bottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public boolean isLeft() {\n");
		buffer.append("        return left;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setLeft(boolean left) {\n");
		buffer.append("         this.left = left;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public boolean isTop() {\n");
		buffer.append("        return top;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setTop(boolean top) {\n");
		buffer.append("        this.top = top;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public String getDescription() {\n");
		buffer.append("        return description;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setDescription(String description) {\n");
		buffer.append("        this.description = description;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public boolean isBoxe() {\n");
		buffer.append("        return box;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setBox(boolean box) {\n");
		buffer.append("        this.box = box;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public String getHtml() {\n");
		buffer.append("        return html;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setHtml(String html) {\n");
		buffer.append("        this.html = html;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public List<Integer> getPath() {\n");
		buffer.append("        if (path == null) {\n");
		buffer.append("            path = new ArrayList<Integer>();\n");
		buffer.append("        }\n");
		buffer.append("        return this.path;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setPath(List<Integer> path) {\n");
		buffer.append("        this.path = path;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getPageLeft() {\n");
		buffer.append("        return pageLeft;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setPageLeft(int pageLeft) {\n");
		buffer.append("        this.pageLeft = pageLeft;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getPageTop() {\n");
		buffer.append("        return pageTop;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setPageTop(int pageTop) {\n");
		buffer.append("        this.pageTop = pageTop;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getPageRight() {\n");
		buffer.append("        return pageRight;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setPageRight(int pageRight) {\n");
		buffer.append("        this.pageRight = pageRight;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getPageBottom() {\n");
		buffer.append("        return pageBottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setPageBottom(int pageBottom) {\n");
		buffer.append("        this.pageBottom = pageBottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getContainerLeft() {\n");
		buffer.append("        return containerLeft;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setContainerLeft(int containerLeft) {\n");
		buffer.append("        this.containerLeft = containerLeft;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getContainerTop() {\n");
		buffer.append("        return containerTop;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setContainerTop(int containerTop) {\n");
		buffer.append("        this.containerTop = containerTop;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getContainerRight() {\n");
		buffer.append("        return containerRight;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setContainerRight(int containerRight) {\n");
		buffer.append("        this.containerRight = containerRight;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getContainerBottom() {\n");
		buffer.append("        return containerBottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setContainerBottom(int containerBottom) {\n");
		buffer.append("        this.containerBottom = containerBottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getExceedingBoxLeft() {\n");
		buffer.append("        return exceedingBoxLeft;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setExceedingBoxLeft(int exceedingBoxLeft) {\n");
		buffer.append("        this.exceedingBoxLeft = exceedingBoxLeft;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getExceedingBoxTop() {\n");
		buffer.append("        return exceedingBoxTop;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setExceedingBoxTop(int exceedingBoxTop) {\n");
		buffer.append("        this.exceedingBoxTop = exceedingBoxTop;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getExceedingBoxRight() {\n");
		buffer.append("        return exceedingBoxRight;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setExceedingBoxRight(int exceedingBoxRight) {\n");
		buffer.append("        this.exceedingBoxRight = exceedingBoxRight;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public int getExceedingBoxBottom() {\n");
		buffer.append("        return exceedingBoxBottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setExceedingBoxBottom(int exceedingBoxBottom) {\n");
		buffer.append("        this.exceedingBoxBottom = exceedingBoxBottom;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    public String getSummary() {\n");
		buffer.append("        return summary;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
		buffer.append("    @XmlElement\n");
		buffer.append("    public void setSummary(String summary) {\n");
		buffer.append("        this.summary = summary;\n");
		buffer.append("    }\n");
		buffer.append("    @Override\n");
		buffer.append("    public String toString() {\n");
		buffer.append("        return summary;\n");
		buffer.append("    }\n");
		buffer.append("}\n");

		fileName = "ExceedingContent.java";
		writeFile();
	}

	/**
	 * The package-level XmlSchema sets the namespace and qualified element form for every bound
	 * class in the client package. Without it, the element names in the XML would not match the
	 * service's.
	 */
	private void writePackageInfo() {

		writeComment();

		buffer.append("@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = \"http://webservice.pdfreactor.dallator.com/\")\n");
		buffer.append("\n");
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n");
		buffer.append("import javax.xml.bind.annotation.*;\n");

		fileName = "package-info.java";
		writeFile();

	}

	@Override
	protected void closeClass() {
		buffer.append("}\n");
		fileName = "PDFreactor.java";
	}

	/**
	 * The hooks below have no output for this language; the client is built entirely in
	 * buildSource.
	 */
	@Override
	protected void writeHeader() {
	}

	@Override
	protected void writeFooter() {
	}

	@Override
	protected void appendEnum(ApiEnum apiEnum) {
	}

	@Override
	protected void appendComplexType(ComplexType complexType) {
	}

	@Override
	protected void appendMethod(String name, String[] parameters, Object value, boolean extraWhiteSpace,
			boolean constructor, String... annotation) {
	}

	@Override
	protected String getFileName() {
		return null;
	}

	@Override
	public void convert2() {
		buffer.append("    public Result convert(Configuration configuration) throws PDFreactorWebserviceException {\n");
		writeRequestPrologue("post", "/convert", false, false, true);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Result");
		buffer.append("                return (Result) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		buffer.append("    }\n");
		buffer.append("    \n");
	}

	@Override
	public void convertAsBinary2() {
		buffer.append("    public byte[] convertAsBinary(Configuration configuration) throws PDFreactorWebserviceException {\n");
		writeRequestPrologue("post", "/convert", false, true, true);
		checkServiceHeader();
		checkSuccessStatus();
		buffer.append("                InputStream stream = connection.getInputStream();\n");
		buffer.append("                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();\n");
		buffer.append("                byte[] buffer = new byte[1024];\n");
		buffer.append("                int read = 0;\n");
		// Copies the stream in 1024-byte chunks until read returns -1, so responses of any length
		// are read completely.
		buffer.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
		buffer.append("                     byteArray.write(buffer, 0, read);\n");
		buffer.append("                }\n");
		buffer.append("                byteArray.flush();\n");
		buffer.append("                return byteArray.toByteArray();\n");
		writeErrorHandling(null);
		buffer.append("    }\n");
		buffer.append("    \n");
	}

	@Override
	public void convertAsync2() {
		buffer.append("    public String convertAsync(Configuration configuration) throws PDFreactorWebserviceException {\n");
		buffer.append("        String documentId = null;\n");
		writeRequestPrologue("post", "/convert/async", false, false, true);
		checkServiceHeader();
		checkSuccessStatus();
		buffer.append("            documentId = connection.getHeaderField(\"Location\").substring(connection.getHeaderField(\"Location\").lastIndexOf(\"/\") + 1);\n");
		buffer.append("            return documentId;\n");
		writeErrorHandling("Asynchronous conversions are unavailable.");
		buffer.append("    }\n");
		buffer.append("    \n");
	}

	@Override
	public void getProgress2() {
		buffer.append("    public Progress getProgress(String documentId) throws PDFreactorWebserviceException {\n");

		buffer.append("        if (documentId == null) {\n");
		buffer.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		buffer.append("            } catch(Exception e) {}\n");
		buffer.append("        }\n");

		writeRequestPrologue("get", "/progress/", true, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Progress");
		buffer.append("                return (Progress) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		buffer.append("    }\n");
	}

	@Override
	public void getDocument2() {
		buffer.append("    public Result getDocument(String documentId) throws PDFreactorWebserviceException {\n");
		buffer.append("        if (documentId == null) {\n");
		buffer.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		buffer.append("            } catch(Exception e) {}\n");
		buffer.append("        }\n");
		writeRequestPrologue("get", "/document/", true, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Result");
		buffer.append("                return (Result) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		buffer.append("    }\n");
	}

	@Override
	public void getDocumentAsBinary2() {
		buffer.append("    public byte[] getDocumentAsBinary(String documentId) throws PDFreactorWebserviceException {\n");
		buffer.append("        if (documentId == null) {\n");
		buffer.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		buffer.append("            } catch(Exception e) {}\n");
		buffer.append("        }\n");
		writeRequestPrologue("get", "/document/", true, true, false);
		checkServiceHeader();
		checkSuccessStatus();
		buffer.append("                InputStream stream = connection.getInputStream();\n");
		buffer.append("                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();\n");
		buffer.append("                byte[] buffer = new byte[1024];\n");
		buffer.append("                int read = 0;\n");
		buffer.append("                while ((read = stream.read(buffer, 0, buffer.length)) != -1) {\n");
		buffer.append("                     byteArray.write(buffer, 0, read);\n");
		buffer.append("                }\n");
		buffer.append("                byteArray.flush();\n");
		buffer.append("                return byteArray.toByteArray();\n");
		writeErrorHandling(null);
		buffer.append("    }\n");
	}

	@Override
	public void deleteDocument2() {
		buffer.append("    public void deleteDocument(String documentId) throws PDFreactorWebserviceException {\n");
		buffer.append("        if (documentId == null) {\n");
		buffer.append("            try {\n");
		writeThrowStatement("DocumentNotFoundException", "No conversion was triggered", false);
		buffer.append("            } catch(Exception e) {}\n");
		buffer.append("        }\n");
		writeRequestPrologue("delete", "/document/", true, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeErrorHandling(null);
		buffer.append("    }\n");
	}

	@Override
	public void getVersion2() {
		buffer.append("    public Version getVersion() throws PDFreactorWebserviceException {\n");
		writeRequestPrologue("get", "/version", false, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeUnmarshalResult("Version");
		buffer.append("                return (Version) unMarshaller.unmarshal(br);\n");
		writeErrorHandling(null);
		buffer.append("    }\n");
	}

	@Override
	public void getStatus2() {
		buffer.append("    public void getStatus() throws PDFreactorWebserviceException{\n");
		writeRequestPrologue("get", "/status", false, false, false);
		checkServiceHeader();
		checkSuccessStatus();
		writeErrorHandling("Asynchronous conversions are unavailable.");
		buffer.append("    }\n");
		buffer.append("    \n");
	}

	@Override
	public void getProgressUrl2() {
		buffer.append("    public String getProgressUrl(String documentId) {\n");
		buffer.append("        return serviceUrl + \"/progress/\" + documentId;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
	}

	@Override
	public void getDocumentUrl2() {
		buffer.append("    public String getDocumentUrl(String documentId) {\n");
		buffer.append("        return serviceUrl + \"/document/\" + documentId;\n");
		buffer.append("    }\n");
		buffer.append("    \n");
	}

	@Override
	public void appendVersionConstant() {
		// The version number is written into the generated code as a literal when the source is
		// generated.
		buffer.append("    public int getClientVersion() {\n");
		buffer.append("        return ").append(getVersionNumber()).append(";\n    }\n");
	}

	@Override
	public void writeHelpers() {
		buffer.append("    public Map<String, String> getHeaders() {\n");
		buffer.append("        return headers;\n");
		buffer.append("    }\n");
	}

	@Override
	public void writeTrailer() {
		buffer.append("    public Map<String, String> getCookies() {\n");
		buffer.append("        return cookies;\n");
		buffer.append("    }\n");
	}

	private void writeSetTimeout() {
		buffer.append("    public void setTimeout(int timeout) {\n");
		buffer.append("        this.timeout = timeout;\n");
		buffer.append("    }\n");
	}

	/**
	 * Emits resolvRestUrl, which joins the service path and the resource without a double slash.
	 * Example: "/service/rest/" with "/convert.xml" gives "/service/rest/convert.xml", and
	 * "/service/rest" gives the same.
	 */
	private void writeResolveUrlMethod() {
		buffer.append("    private URL resolvRestUrl(URL webserviceUrl, String resource) throws PDFreactorWebserviceException {\n");
		buffer.append("        String path = webserviceUrl.getPath();\n");
		buffer.append("        if (path.endsWith(\"/\")) {\n");
        buffer.append("            path = path.substring(0, path.length() - 1) + resource;\n");
        buffer.append("        }\n");
        buffer.append("        else {\n");
        buffer.append("            path += resource;\n");
        buffer.append("        }\n");
        buffer.append("        try {\n");
		buffer.append("            return new URL(webserviceUrl, path);\n");
		buffer.append("        } catch (MalformedURLException e) {\n");
		buffer.append("            throw new PDFreactorWebserviceException(\"Webservice URL could not be resolved\", e);\n");
		buffer.append("        }\n");
		buffer.append("    }\n");
	}

	/**
	 * Emits one exception subclass with the four constructors of the base class, each passing its
	 * arguments straight to the parent.
	 */
	private void writeExceptionSubclass(String name, String parent) {
		buffer.append("package ").append(CLIENT_PACKAGE).append(";\n\n");
		buffer.append("    public class ").append(name).append(" extends ").append(parent).append(" {\n");

		buffer.append("        public ").append(name).append("(Result result) {\n");
		buffer.append("            super(result);\n");
		buffer.append("        }\n");
		buffer.append("        \n");
		buffer.append("        public ").append(name).append("(String message) {\n");
		buffer.append("            super(message);\n");
		buffer.append("        }\n");
		buffer.append("        \n");
		buffer.append("        public ").append(name).append("(String message, Result result) {\n");
		buffer.append("            super(message, result);\n");
		buffer.append("        }\n");
		buffer.append("        \n");
		buffer.append("        public ").append(name).append("(String message, Exception cause) {\n");
		buffer.append("            super(message, cause);\n");
		buffer.append("        }\n");
		buffer.append("    }\n\n");
	}

	@Override
	protected void writeFile() {
		if (fileName == null) {
			return;
		}
		File target = new File(outputDir, SOURCE_DIR);
		File file = new File(target, fileName);
		System.out.println("PATH: " + file.getAbsolutePath());
		if (!file.exists()) {
			try {
				// Only runs when the file is missing; it creates the folder tree first so the file
				// can be created.
				target.mkdirs();
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(buffer.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		buffer.setLength(0);
	}

	/**
	 * Fills %%NAME%% and %%VERSION%% in the notice template and writes the result to
	 * javarest/NOTICE.txt. Errors are printed, not thrown, so generation goes on.
	 */
	private void writeNoticeFile() {
		File file = new File(outputDir, NOTICE_PATH);
		FileOutputStream fos = null;
		System.out.println("PATH: " + file.getAbsolutePath());
		try {
			fos = new FileOutputStream(file);
			fos.write(getNoticeTemplate().replace("%%NAME%%", getLanguageName()).replace("%%VERSION%%", getVersionNumber() + "")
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
	 * Copies the bundled library sources into the client source folder before any generated class
	 * is written.
	 */
	private void copyLibrarySources() {
        ScriptGenerator.createCopyTask(ResourceCopyTask.class, new File(outputDir, SOURCE_DIR).toString(), getVersionNumber()).run();
	}

	@Override
	protected String getCommentStart() {
		return "/*";
	}

	@Override
	protected String getCommentPrefix() {
		return " * ";
	}

	@Override
	protected String getCommentEnd() {
		return " */";
	}

	@Override
	protected String getLanguageName() {
		return LANGUAGE;
	}
}
