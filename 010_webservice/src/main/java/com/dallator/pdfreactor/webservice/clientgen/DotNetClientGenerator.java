/*
 * Generates C# source for a .NET REST client of a document-conversion web service by appending
 * text to the inherited output buffer and saving it to files. beginConfiguration drives the whole
 * run: it writes each support type as its own file, where setting fileName and calling writeFile
 * saves the buffer and clears it. It then builds the main PDFreactor client class in the same
 * buffer, and endConfiguration closes that class and names it PDFreactor.cs. Every generated
 * client operation pairs appendRequest, which opens a C# try block, with appendErrorHandlers,
 * which closes it with catch clauses that map HTTP failures to generated exception classes.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;
import com.dallator.pdfreactor.webservice.codegen.DotNetGenerator;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The base-class hooks writeHeader, writeClosing, writeEnum, writeType and writeProperty have
 * empty bodies here. Every emitted line therefore comes from the fixed templates in this class or
 * from copyResources.
 */
public class DotNetClientGenerator extends WebServiceCodeGenerator implements
		WebServiceOperations {
	/**
	 * Returned by getGeneratorName, so it is also the value that replaces %%NAME%% in the notice
	 * file.
	 */
	public static final String LANGUAGE_NAME = "DotNet";
	private static final String CLIENT_VERSION = "2.0.0";
	/**
	 * Resolved against outputPath. The notice file sits directly in this folder, and the generated
	 * sources go into its src subfolder.
	 */
	private static final String OUTPUT_DIRECTORY = "dotnetrest"
			+ File.separator;
	private static final String SOURCE_DIRECTORY = OUTPUT_DIRECTORY
			+ File.separator + "src" + File.separator;
	private static final String NOTICE_FILE = OUTPUT_DIRECTORY + "NOTICE.txt";
	/**
	 * Passed as the default namespace to every generated XmlSerializer, both for the request body
	 * and for parsed responses, so both sides read and write the same qualified elements.
	 */
	private static final String XML_NAMESPACE = "http://webservice."
			+ "pdfreactor.dallator.com/";
	/**
	 * Opens the C# namespace. Each method that writes a file appends its own closing brace for it.
	 */
	private static final String NAMESPACE_HEADER = "namespace DallaTor.PDFreactor.Webservice.Client {\n";

	/**
	 * Target name for the next writeFile call. While it is null, writeFile does nothing. It keeps
	 * the last assigned name until another method overwrites it.
	 */
	private String fileName = null;

	@Override
	protected void beginConfiguration() {
		copyResources();
		copyResources();
		// Each of these methods fills the buffer, saves it and clears it before the next one
		// starts, so all of them must run before the text of the main class is appended.
		writeExceptionClasses();
		writeResultClass();
		writeExceedingContentClass();
		writeLogClass();
		writeVersionClass();
		writeProgressClass();
		writeAssemblyInfo();
		// Writes straight to disk without using the buffer, so it can run between the buffered
		// files.
		writeNotice();
		// From here on the buffer holds PDFreactor.cs, which stays unsaved until endConfiguration
		// assigns its file name.
		writeLicenseHeader();

		output.append("using System.Net;\n");
		output.append("using System.IO;\n");
		output.append("using System;\n");
		output.append("using System.Xml;\n");
		output.append("using System.Collections.Specialized;\n");
		output.append("using System.Xml.Serialization;\n");
		output.append("\n");
		output.append(NAMESPACE_HEADER);
		output.append("    public class PDFreactor {\n");
		output.append("      \n");
		output.append("        const string servicePath = \"http://localhost:9423/service/rest\";\n");
		// 10 * 60 * 1000 = 600000 milliseconds, ten minutes, which both generated constructors
		// assign to Timeout.
		output.append("        const int defaultTimeout = ");
		output.append(10 * 60 * 1000);
		output.append(";\n");
		output.append("        string serviceUrl;\n");
		output.append("        \n");
		// The generated request code reads these two collections on every call, so entries added
		// through Headers() or Cookies() apply to all later requests.
		output.append("        NameValueCollection headers = new NameValueCollection();\n");
		output.append("        NameValueCollection cookies = new NameValueCollection();\n");
		output.append("        \n");
		output.append("        public PDFreactor() {\n");
		output.append("            serviceUrl = servicePath;\n ");
		output.append("            Timeout = defaultTimeout;\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public PDFreactor(string serviceUrl) {\n");
		output.append("            this.serviceUrl = serviceUrl;\n");
		output.append("            Timeout = defaultTimeout;\n");
		output.append("        }\n");
		output.append("        \n");
		// Each call appends one public C# method. The order only affects the layout of the
		// generated class.
		convert();
		convertAsBinary();
		convertAsync();
		getProgress();
		getDocument();
		getDocumentAsBinary();
		deleteDocument();
		getStatus();
		getVersion();
		getDocumentUrl();
		getProgressUrl();
		writeHelpers();
		writeTrailer();
		// Timeout and resolveRestUrl can come last because C# members may be used before their
		// declaration in the class body.
		writeTimeoutProperty();
		writeResolveRestUrl();
	}

	/**
	 * Target type for conversion and document responses, and for the error bodies that
	 * appendErrorThrow parses when withResult is set. Each property maps one XML element by name.
	 */
	private void writeResultClass() {
		writeLicenseHeader();
		output.append("using System.Xml.Serialization;\n");
		output.append("using System.Collections.Generic;\n");
		output.append("\n");
		output.append(NAMESPACE_HEADER);
		output.append("[XmlRoot(\"result\")]\n");
		output.append("    public class Result {\n");
		output.append("        \n");
		output.append("        [XmlElement(\"document\")]\n");
		output.append("        public byte[] Document { get; set; }\n");
		output.append("        [XmlElement(\"documentArray\")]\n");
		output.append("        public List<byte[]> DocumentArray { get; set; }\n");
		output.append("        [XmlElement(\"log\")]\n");
		output.append("        public Log Log { get; set; }\n");
		output.append("        [XmlElement(\"error\")]\n");
		output.append("        public string Error { get; set; }\n");
		output.append("        [XmlElement(\"numberOfPages\")]\n");
		output.append("        public int NumberOfPages { get; set; }\n");
		output.append("        [XmlElement(\"numberOfPagesLiteral\")]\n");
		output.append("        public int NumberOfPagesLiteral { get; set; }\n");
		output.append("        [XmlElement(\"exceedingContents\")]\n");
		output.append("        public List<ExceedingContent> ExceedingContent { get; set; }\n");
		output.append("        \n");
		output.append("        public Result() {\n");
		output.append("        }\n");
		output.append("    }\n");
		output.append("}\n");
		fileName = "Result.cs";
		writeFile();
	}

	/**
	 * Describes one piece of content that exceeds a page or container, with edge flags and page,
	 * container and box coordinates. ToString returns the server-supplied Summary.
	 */
	private void writeExceedingContentClass() {
		writeLicenseHeader();
		output.append("using System.Collections.Generic;\n");
		output.append("using System.Xml.Serialization;\n");
		output.append("\n");
		output.append(NAMESPACE_HEADER);
		output.append("    [XmlRoot(\"exceedingContents\")]\n");
		output.append("    public class ExceedingContent {\n");
		output.append("        [XmlElement(\"pageNumber\")]\n");
		output.append("        public int PageNumber { get; set; }\n");
		output.append("        [XmlElement(\"right\")]\n");
		output.append("        public bool Right { get; set; }\n");
		output.append("        [XmlElement(\"bottom\")]\n");
		output.append("        public bool Bottom { get; set; }\n");
		output.append("        [XmlElement(\"left\")]\n");
		output.append("        public bool Left { get; set; }\n");
		output.append("        [XmlElement(\"top\")]\n");
		output.append("        public bool Top { get; set; }\n");
		output.append("        [XmlElement(\"description\")]\n");
		output.append("        public string Description { get; set; }\n");
		output.append("        [XmlElement(\"box\")]\n");
		output.append("        public bool Box { get; set; }\n");
		output.append("        [XmlElement(\"html\")]\n");
		output.append("        public string Html { get; set; }\n");
		output.append("        [XmlElement(\"path\")]\n");
		output.append("        public List<int> Path { get; set; }\n");
		output.append("        [XmlElement(\"pageLeft\")]\n");
		output.append("        public int PageLeft { get; set; }\n");
		output.append("        [XmlElement(\"pageTop\")]\n");
		output.append("        public int PageTop { get; set; }\n");
		output.append("        [XmlElement(\"pageRight\")]\n");
		output.append("        public int PageRight { get; set; }\n");
		output.append("        [XmlElement(\"pageBottom\")]\n");
		output.append("        public int PageBottom { get; set; }\n");
		output.append("        [XmlElement(\"containerLeft\")]\n");
		output.append("        public int ContainerLeft { get; set; }\n");
		output.append("        [XmlElement(\"containerTop\")]\n");
		output.append("        public int ContainerTop { get; set; }\n");
		output.append("        [XmlElement(\"containerRight\")]\n");
		output.append("        public int ContainerRight { get; set; }\n");
		output.append("        [XmlElement(\"containerBottom\")]\n");
		output.append("        public int ContainerBottom { get; set; }\n");
		output.append("        [XmlElement(\"exceedingBoxLeft\")]\n");
		output.append("        public int ExceedingBoxLeft { get; set; }\n");
		output.append("        [XmlElement(\"exceedingBoxTop\")]\n");
		output.append("        public int ExceedingBoxTop { get; set; }\n");
		output.append("        [XmlElement(\"exceedingBoxRight\")]\n");
		output.append("        public int ExceedingBoxRight { get; set; }\n");
		output.append("        [XmlElement(\"exceedingBoxBottom\")]\n");
		output.append("        public int ExceedingBoxBottom { get; set; }\n");
		output.append("        [XmlElement(\"summary\")]\n");
		output.append("        public string Summary { get; set; }\n");
		output.append("        \n");
		output.append("        public ExceedingContent() {\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public override string ToString() {\n");
		output.append("            return Summary;\n");
		output.append("        }\n");
		output.append("    }\n");
		output.append("}\n");
		fileName = "ExceedingContent.cs";
		writeFile();
	}

	/**
	 * The base exception keeps a Result. Its two message-only constructors create a new Result
	 * holding just that message as Error, so Result is not left unset on those paths.
	 */
	private void writeExceptionClasses() {
		writeLicenseHeader();
		output.append("using System;\n");
		output.append("\n");
		output.append(NAMESPACE_HEADER);
		output.append("    public class PDFreactorWebserviceException : Exception {\n");
		output.append("        \n");
		output.append("        public Result Result { set; get; }\n");
		output.append("        \n");
		output.append("        public PDFreactorWebserviceException(Result result) \n");
		output.append("            : base(result.Error) {\n");
		output.append("            Result = result;\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public PDFreactorWebserviceException(string message) \n");
		output.append("            : base(message) {\n");
		output.append("            Result = new Result();\n");
		output.append("            Result.Error = message;\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public PDFreactorWebserviceException(string message, Result result) \n");
		output.append("            : base(message) {\n");
		output.append("            Result = result;\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public PDFreactorWebserviceException(string message, Exception innerException) \n");
		output.append("            : base(message, innerException) {\n");
		output.append("            Result = new Result();\n");
		output.append("            Result.Error = message;\n");
		output.append("        }\n");
		output.append("    }\n");

		// the first exception of each group extends the base exception,
		// the remaining ones of the group extend that first exception
		for (int i = 0; i < EXCEPTION_NAME_GROUPS.length; i++) {
			// Reset for each group, so every group's chain starts again from the base class. For a
			// group {A, B, C} this yields A : PDFreactorWebserviceException, B : A and C : A.
			String baseClass = "PDFreactorWebserviceException";
			for (int j = 0; j < EXCEPTION_NAME_GROUPS[i].length; j++) {
				appendExceptionClass(EXCEPTION_NAME_GROUPS[i][j], baseClass);
				if (j == 0) {
					baseClass = EXCEPTION_NAME_GROUPS[i][j];
				}
			}
		}

		// Closes the namespace once all generated exception classes are inside it.
		output.append("}\n");
		fileName = "PDFreactorWebserviceException.cs";
		writeFile();
	}

	private void writeVersionClass() {
		writeLicenseHeader();
		output.append("using System.Xml.Serialization;\n");
		output.append("\n");
		output.append(NAMESPACE_HEADER);
		output.append("    [XmlRoot(\"version\")]\n");
		output.append("    public class Version {\n");
		output.append("        \n");
		output.append("        [XmlElement(\"major\")]\n");
		output.append("        public int Major { get; set; }\n");
		output.append("        [XmlElement(\"minor\")]\n");
		output.append("        public int Minor { get; set; }\n");
		output.append("        [XmlElement(\"build\")]\n");
		output.append("        public int Build { get; set; }\n");
		output.append("        [XmlElement(\"micro\")]\n");
		output.append("        public int Micro { get; set; }\n");
		output.append("        [XmlElement(\"revision\")]\n");
		output.append("        public string Revision { get; set; }\n");
		output.append("        \n");
		output.append("        public Version() {\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public override string ToString() {\n");
		output.append("            if (Revision == null && Micro == 0) {\n");
		output.append("                return Major + \".\" + Minor + \".\" + Build;\n");
		output.append("            }\n");
		output.append("            if (Revision == null) {\n");
		output.append("                return Major + \".\" + Minor + \".\" + Micro + \".\" + Build;\n");
		output.append("            }\n");
		output.append("            if (Micro == 0) {\n");
		output.append("                return Major + \".\" + Minor + \".\" + Build + \".\" + Revision;\n");
		output.append("            }\n");
		output.append("            else {\n");
		output.append("                return Major + \".\" + Minor + \".\" + Micro + \".\" + Build + \".\" + Revision;\n");
		output.append("            }\n");
		output.append("        }\n");
		output.append("    }\n");
		output.append("}\n");
		fileName = "Version.cs";
		writeFile();
	}

	/**
	 * Log wraps a list of Record entries. Record.ToString returns null when Message is null.
	 * Otherwise it returns text such as "[12:00:00.000][   INFO   ] - text".
	 */
	private void writeLogClass() {
		writeLicenseHeader();
		output.append("using System.Collections.Generic;\n");
		output.append("using System;\n");
		output.append("using System.Globalization;\n");
		output.append("using System.Text;\n");
		output.append("using System.Xml.Serialization;\n");
		output.append("\n");
		output.append(NAMESPACE_HEADER);
		output.append("    [XmlRoot(\"log\")]\n");
		output.append("    public class Log {\n");
		output.append("        \n");
		output.append("        [XmlElement(\"records\")]\n");
		output.append("        public List<Record> Records { get; set; }\n");
		output.append("        \n");
		output.append("    }\n");
		output.append("        [XmlRoot(\"record\")]\n");
		output.append("        public class Record {\n");
		output.append("        \n");
		output.append("        [XmlElement(\"timestamp\")]\n");
		output.append("        public long Timestamp { get; set; }\n");
		output.append("        [XmlElement(\"level\")]\n");
		output.append("        public int Level { get; set; }\n");
		output.append("        [XmlElement(\"message\")]\n");
		output.append("        public string Message { get; set; }\n");
		output.append("        \n");
		output.append("        public Record() {\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public override string ToString(){\n");
		output.append("            string pattern = \"HH:mm:ss.fff\";\n");
		output.append("            if (Message != null) {\n");
		output.append("                StringBuilder sb = new StringBuilder();\n");
		// The DateTime(long) constructor reads Timestamp as .NET ticks, which are 100-nanosecond
		// units counted from year 1.
		output.append("                DateTime date = new DateTime(Timestamp);\n");
		output.append("                sb.Append(\"[\");\n");
		output.append("                sb.Append(date.ToString(pattern));\n");
		output.append("                sb.Append(\"]\");\n");
		output.append("                sb.Append(\"[\");\n");
		output.append("                sb.Append(AppendLevelName(Level));\n");
		output.append("                sb.Append(\"] - \");\n");
		output.append("                sb.Append(Message);\n");
		output.append("                 return sb.ToString();\n");
		output.append("            }\n");
		output.append("            return null;\n");
		output.append("        }\n");
		output.append("        \n");
		// Maps levels -1 through 3 to padded names of equal width. Any other level yields null,
		// which StringBuilder.Append writes as nothing.
		output.append("        private string AppendLevelName(int level) {\n");
		output.append("            if (level == -1) {\n");
		output.append("                return \"   ALL    \";\n");
		output.append("            }\n");
		output.append("            if (level == 0) {\n");
		output.append("                return \"  FINEST  \";\n");
		output.append("            }\n");
		output.append("            if (level == 1) {\n");
		output.append("                return \"   INFO   \";\n");
		output.append("            }\n");
		output.append("            if (level == 2) {\n");
		output.append("                return \"  WARNING \";\n");
		output.append("            }\n");
		output.append("            if (level == 3) {\n");
		output.append("                return \"  SEVERE  \";\n");
		output.append("            }\n");
		output.append("            return null;\n");
		output.append("        }\n");
		output.append("    }\n");
		output.append("}\n");
		fileName = "Log.cs";
		writeFile();
	}

	/**
	 * The inner "progress" element maps to ProgressValue because a C# member may not share its
	 * enclosing class's name.
	 */
	private void writeProgressClass() {
		writeLicenseHeader();
		output.append("using System.Xml.Serialization;\n");
		output.append("\n");
		output.append(NAMESPACE_HEADER);
		output.append("    [XmlRoot(\"progress\")]\n");
		output.append("    public class Progress {\n");
		output.append("        \n");
		output.append("        [XmlElement(\"progress\")]\n");
		output.append("        public float ProgressValue { get; set; }\n");
		output.append("        [XmlElement(\"finished\")]\n");
		output.append("        public bool Finished { get; set; }\n");
		output.append("        [XmlElement(\"log\")]\n");
		output.append("        public Log Log { get; set; }\n");
		output.append("        \n");
		output.append("        public Progress() {\n");
		output.append("        }\n");
		output.append("    }\n");
		output.append("}\n");
		fileName = "Progress.cs";
		writeFile();
	}

	/**
	 * Carries no license header and no namespace, because assembly attributes apply to the whole
	 * assembly. CLIENT_VERSION sets both the assembly version and the file version.
	 */
	private void writeAssemblyInfo() {
		output.append("using System.Reflection;\n");
		output.append("using System.Runtime.InteropServices;\n");
		output.append("\n");
		output.append("[assembly: AssemblyTitle(\"PDFreactor\")]\n");
		output.append("[assembly: AssemblyDescription(\"PDFreactor .NET Wrapper\")]\n");
		output.append("[assembly: AssemblyConfiguration(\"\")]\n");
		output.append("[assembly: AssemblyCompany(\"Example Vendor\")]\n");
		output.append("[assembly: AssemblyProduct(\"PDFreactor\")]\n");
		output.append("[assembly: AssemblyCopyright(\"Example Vendor\")]\n");
		output.append("[assembly: AssemblyTrademark(\"PDFreactor\")]\n");
		output.append("[assembly: AssemblyCulture(\"\")]\n");
		output.append("[assembly: ComVisible(false)]\n");
		output.append("[assembly: Guid(\"abd3a257-cf4f-41c7-b217-abe2569e8e2e\")]\n");
		output.append("[assembly: AssemblyVersion(\"");
		output.append(CLIENT_VERSION);
		output.append("\")]\n");
		output.append("[assembly: AssemblyFileVersion(\"");
		output.append(CLIENT_VERSION);
		output.append("\")]\n");
		fileName = "AssemblyInfo.cs";
		writeFile();
	}

	/**
	 * Left empty, so the base class's per-file header and closing hooks add nothing to the
	 * generated text.
	 */
	@Override
	protected void writeHeader() {
	}

	@Override
	protected void writeClosing() {
	}

	@Override
	protected void writeEnum(ApiEnum element) {
	}

	@Override
	protected void writeType(ComplexType element) {
	}

	/**
	 * Emits Convert, which POSTs the serialized Configuration to /convert.xml and returns the
	 * response body parsed as Result.
	 */
	@Override
	public void convert() {
		output.append("        public Result Convert(Configuration configuration) {\n");
		appendRequest("post", "/convert", false, false, true);
		writeDeserializer("Result");
		appendErrorHandlers(null);
		output.append("        }\n");
		output.append("        \n");
	}

	@Override
	public void convertAsync() {
		// The new document's id is the text after the last '/' of the Location header. For
		// example, ".../document/abc" gives "abc". Passing a message adds a 503 branch to the
		// error handlers.
		output.append("        public string ConvertAsync(Configuration configuration) {\n");
		output.append("            string documentId = null;\n");
		appendRequest("post", "/convert/async", false, false, true);
		output.append("            documentId = response.Headers.Get(\"Location\");\n");
		output.append("            return documentId.Substring(documentId.LastIndexOf('/') + 1);\n");
		appendErrorHandlers("Asynchronous conversions are unavailable.");
		output.append("        }\n");
		output.append("        \n");
	}

	@Override
	public void convertAsBinary() {
		// Requests the .bin form of /convert and copies the raw stream in 1024-byte chunks into a
		// MemoryStream. MemoryStream.ToArray still returns the data after Close.
		output.append("        public byte[] ConvertAsBinary(Configuration configuration) {\n");
		appendRequest("post", "/convert", false, true, true);
		output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
		output.append("            MemoryStream ms = new MemoryStream();\n");
		output.append("            byte[] buffer = new byte[1024];\n");
		output.append("            int read = 0;\n");
		output.append("            while ((read = br.BaseStream.Read(buffer, 0, buffer.Length)) > 0) {\n");
		output.append("                ms.Write(buffer, 0, read);\n");
		output.append("            }\n");
		output.append("            br.Close();\n");
		output.append("            ms.Close();\n");
		output.append("            return ms.ToArray();\n");
		appendErrorHandlers(null);
		output.append("        }\n");
		output.append("        \n");
	}

	/**
	 * Emits GetProgress, which GETs /progress/{documentId}.xml and parses the body as Progress.
	 */
	@Override
	public void getProgress() {
		output.append("        public Progress GetProgress(string documentId) {\n");
		output.append("            if (documentId == null) {\n");
		output.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		output.append("                } catch(Exception e) {}\n");
		output.append("            }\n");
		appendRequest("get", "/progress/", true, false, false);
		writeDeserializer("Progress");
		appendErrorHandlers(null);
		output.append("        }\n");
	}

	@Override
	public void getDocument() {
		// Emits GetDocument, which GETs /document/{documentId}.xml and returns the stored
		// conversion parsed as Result.
		output.append("        public Result GetDocument(string documentId) {\n");
		output.append("            if (documentId == null) {\n");
		output.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		output.append("                } catch(Exception e) {}\n");
		output.append("            }\n");
		appendRequest("get", "/document/", true, false, false);
		writeDeserializer("Result");
		appendErrorHandlers(null);
		output.append("        }\n");
	}

	@Override
	public void getDocumentAsBinary() {
		// Same GET as GetDocument, but for the .bin resource, with the bytes copied out the same
		// way ConvertAsBinary copies them.
		output.append("        public byte[] GetDocumentAsBinary(string documentId) {\n");
		output.append("            if (documentId == null) {\n");
		output.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		output.append("                } catch(Exception e) {}\n");
		output.append("            }\n");
		appendRequest("get", "/document/", true, true, false);
		output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
		output.append("            MemoryStream ms = new MemoryStream();\n");
		output.append("            byte[] buffer = new byte[1024];\n");
		output.append("            int read = 0;\n");
		output.append("            while ((read = br.BaseStream.Read(buffer, 0, buffer.Length)) > 0) {\n");
		output.append("                ms.Write(buffer, 0, read);\n");
		output.append("            }\n");
		output.append("            br.Close();\n");
		output.append("            ms.Close();\n");
		output.append("            return ms.ToArray();\n");
		appendErrorHandlers(null);
		output.append("        }\n");
		output.append("        \n");
	}

	@Override
	public void deleteDocument() {
		// Uses DELETE, so appendRequest adds no service-identity check, and the method reads no
		// response body.
		output.append("        public void DeleteDocument(string documentId) {\n");
		output.append("            if (documentId == null) {\n");
		output.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		output.append("                } catch(Exception e) {}\n");
		output.append("            }\n");
		appendRequest("delete", "/document/", true, false, false);
		appendErrorHandlers(null);
		output.append("        }\n");
	}

	@Override
	public void getVersion() {
		// Emits GetVersion, which GETs /version.xml and parses the body as Version.
		output.append("        public Version GetVersion() {\n");
		appendRequest("get", "/version", false, false, false);
		writeDeserializer("Version");
		appendErrorHandlers(null);
		output.append("        }\n");
	}

	@Override
	public void getStatus() {
		// The generated method reads no body. Returning normally means the service answered
		// successfully, and a 503 answer maps through the unavailable-message branch.
		output.append("        public void GetStatus() {\n");
		appendRequest("get", "/status", false, false, false);
		appendErrorHandlers("Asynchronous conversions are unavailable.");
		output.append("        }\n");
		output.append("        \n");
	}

	@Override
	public void getProgressUrl() {
		// Builds the URL by plain concatenation, without resolveRestUrl and without an .xml or
		// .bin suffix, so serviceUrl is used exactly as given.
		output.append("        public string GetProgressUrl(string documentId) {\n");
		output.append("            return serviceUrl + \"/progress/\" + documentId;\n");
		output.append("        }\n");
		output.append("        \n");
	}

	@Override
	public void getDocumentUrl() {
		// Same concatenation as GetProgressUrl, applied to the /document/ resource.
		output.append("        public string GetDocumentUrl(string documentId) {\n");
		output.append("            return serviceUrl + \"/document/\" + documentId;\n");
		output.append("        }\n");
		output.append("        \n");
	}

	@Override
	public void appendVersionConstant() {
		// Emits getVersion2() as a numeric literal returned by GetClientVersion.
		output.append("        public int GetClientVersion() {\n");
		output.append("            return ");
		output.append(getVersion2());
		output.append(";\n");
		output.append("        }\n");
	}

	@Override
	public void writeHelpers() {
		// Returns the live collection, so callers change the client's request headers in place.
		output.append("        public NameValueCollection Headers() {\n");
		output.append("            return headers;\n");
		output.append("        }\n");
	}

	@Override
	public void writeTrailer() {
		// Returns the live cookie collection, which the request code joins into one Cookie header.
		output.append("        public NameValueCollection Cookies() {\n");
		output.append("            return cookies;\n");
		output.append("        }\n");
	}

	/**
	 * Opens a try block that only appendErrorHandlers closes, so the two must always be called in
	 * that order. The url, request and response variables it declares are used by the code that
	 * follows inside the try.
	 */
	private void appendRequest(String httpMethod, String path,
			boolean withDocumentId, boolean binary, boolean withConfiguration) {
		output.append("            try {\n");
		output.append("                string url = resolveRestUrl(serviceUrl, \"");
		output.append(path);
		// Splices the C# variable into the literal. For example, "/document/" with binary set
		// becomes "/document/" + documentId + ".bin".
		if (withDocumentId) {
			output.append("\" + documentId + \"");
		}
		if (binary) {
			output.append(".bin");
		} else {
			output.append(".xml");
		}
		output.append("\");\n");
		output.append("            HttpWebRequest request = (HttpWebRequest)WebRequest.Create(url);\n");
		output.append("            request.Method = \"");
		output.append(httpMethod.toUpperCase());
		output.append("\";\n");
		output.append("            request.ContentType = \"application/xml\";\n");
		// A Timeout of zero or less becomes -1, which HttpWebRequest treats as infinite.
		output.append("            if (Timeout <= 0) {\n");
		output.append("                request.Timeout = -1;\n");
		output.append("            }\n");
		output.append("            else {\n");
		output.append("                request.Timeout = Timeout;\n");
		output.append("            }\n");
		output.append("            if (headers != null) {\n");
		output.append("                foreach (string name in headers.Keys) {\n");
		output.append("                    request.Headers.Add(name, headers.Get(name));\n");
		output.append("                }\n");
		output.append("            }\n");
		// Joins all cookies into one header. For example, a=1 and b=2 give "a=1; b=2". The header
		// is added only when at least one cookie exists.
		output.append("            if (cookies != null) {\n");
		output.append("                string cookieHeader = \"\";\n");
		output.append("                foreach (string name in cookies.Keys) {\n");
		output.append("                    cookieHeader += (cookieHeader.Length > 0 ? \"; \" : \"\") + name + \"=\" + cookies.Get(name);\n");
		output.append("                }\n");
		output.append("                if (cookieHeader.Length > 0) {\n");
		output.append("                    request.Headers.Add(\"Cookie\", cookieHeader);\n");
		output.append("                }\n");
		output.append("            }\n");

		// The body has to be written to the request stream before GetResponse sends the request,
		// so serialization sits between header setup and the response call.
		if (withConfiguration) {
			writeConfigurationSerialization();
		}

		output.append("               \n");
		output.append("            HttpWebResponse response = (HttpWebResponse)request.GetResponse();\n");

		// Only GET requests check after success that the server identified itself. The POST and
		// DELETE operations skip this check.
		if (httpMethod.equals("get")) {
			output.append("            ");
			appendServiceCheck(true);
		}
	}

	/**
	 * A null configuration throws NoConfigurationException inside the try, before the request
	 * stream is opened and before any request is sent.
	 */
	private void writeConfigurationSerialization() {
		output.append("            if (configuration == null) {\n");
		appendErrorThrow("NoConfigurationException",
				"No configuration was supplied to the operation.", false);
		output.append("            }\n");
		output.append("                StreamWriter sw = new StreamWriter(request.GetRequestStream());\n");
		output.append("                XmlSerializer serializer = new XmlSerializer(typeof(Configuration), \"");
		output.append(XML_NAMESPACE);
		output.append("\");\n");
		output.append("                serializer.Serialize(sw, configuration);\n");
		output.append("                sw.Close();");
	}

	/**
	 * Emits the success return: the response stream is parsed into the named type with the shared
	 * namespace, and that result ends the try body.
	 */
	private void writeDeserializer(String result) {
		output.append("            XmlSerializer deserializer = new XmlSerializer(typeof(");
		output.append(result);
		output.append("), \"");
		output.append(XML_NAMESPACE);
		output.append("\");\n");
		output.append("            return ");
		output.append("(");
		output.append(result);
		output.append(")deserializer.Deserialize(response.GetResponseStream());\n");
	}

	/**
	 * The emitted chain runs as follows. A timeout or a cancelled request becomes
	 * ClientTimeoutException. No response at all becomes UnreachableServiceException with
	 * serviceUrl in the message. A missing X-RO-Service header becomes InvalidServiceException.
	 * Status 422, 400 and 500 dispatch on the error-id header and pass the parsed body. Status 404
	 * dispatches with a fixed message. An optional 503 branch follows, and anything else becomes a
	 * generic exception carrying the parsed body.
	 */
	private void appendErrorHandlers(String unavailableMessage) {
		output.append("            } catch (WebException e) {\n");
		output.append("                HttpWebResponse response = (HttpWebResponse)e.Response;\n");
		output.append("                if (e.Status == WebExceptionStatus.Timeout || e.Status == WebExceptionStatus.RequestCanceled) {\n");
		output.append("             ");
		appendErrorThrow("ClientTimeoutException", "Connection timeout.",
				false);
		output.append("                }\n");
		output.append("                else if (response == null) {\n");
		appendErrorThrow(
				"UnreachableServiceException",
				"Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running",
				false);
		output.append("                }\n");
		output.append("                else ");
		// appendServiceCheck emits text starting with "if (", so after this "else " it forms an
		// else-if branch. It needs no null guard because the previous branch already handled a
		// null response.
		appendServiceCheck(false);
		output.append("                else if (response.StatusCode == (HttpStatusCode)422) {\n");
		appendStatusDispatch(null, true);
		output.append("\n                }\n");
		output.append("                else if (response.StatusCode == HttpStatusCode.BadRequest) {\n");
		appendStatusDispatch(null, true);
		output.append("\n                }\n");
		output.append("                else if (response.StatusCode == HttpStatusCode.NotFound) {\n");
		appendStatusDispatch("Document with the given ID was not found.", false);
		output.append("\n                }\n");
		output.append("                else if (response.StatusCode == HttpStatusCode.InternalServerError) {\n");
		appendStatusDispatch(null, true);
		output.append("\n                }\n");
		// Only the operations that pass a message get a 503 branch. For the others, 503 falls into
		// the generic else branch.
		if (unavailableMessage != null) {
			output.append("                else if (response.StatusCode == HttpStatusCode.ServiceUnavailable) {\n");
			appendStatusDispatch(unavailableMessage, false);
			output.append("              }\n");
		}
		output.append("                else {\n");
		appendErrorThrow("PDFreactorWebserviceException",
				"PDFreactor Web Service error.", true);
		output.append("                }\n");
		// XmlSerializer reports read failures as InvalidOperationException. An inner XmlException
		// or WebException, such as a stream cut off mid-read, is mapped to ClientTimeoutException.
		output.append("            } catch(InvalidOperationException e) {\n");
		output.append("                if (e.InnerException is XmlException || e.InnerException is WebException) {\n");
		appendErrorThrow("ClientTimeoutException", "Connection timeout.", false);
		output.append("                }\n");
		output.append("                else {\n");
		appendErrorThrow("PDFreactorWebserviceException",
				"PDFreactor Web Service error.", false);
		output.append("                }\n");
		output.append("            }\n\n");
	}

	/**
	 * Closes the emitted branch with its own brace so that more else-if branches can follow.
	 * withResponse adds a null guard for the success path.
	 */
	private void appendServiceCheck(boolean withResponse) {
		output.append("if (");
		if (withResponse) {
			output.append("response != null && ");
		}
		output.append("response.GetResponseHeader(\"");
		output.append("X-RO-Service");
		output.append("\").Length == 0) {\n");
		appendErrorThrow(
				"InvalidServiceException",
				"Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
				false);
		output.append("                }\n");

	}

	/**
	 * Builds an exception class name from the X-RO-Error-ID header by upper-casing its first
	 * letter and adding "Exception", so "documentNotFound" becomes "DocumentNotFoundException".
	 * Names that match no entry in SERVER_EXCEPTION_NAMES fall through to the generic
	 * PDFreactorWebserviceException.
	 */
	private void appendStatusDispatch(String handler, boolean withResult) {
		output.append("                    string exception = response.Headers.Get(\"");
		output.append("X-RO-Error-ID");
		output.append("\");\n");
		output.append("                    exception = exception.Substring(0, 1).ToUpper() + exception.Substring(1) + \"Exception\";\n");
		// The loop starts at index 1, so entry 0 of SERVER_EXCEPTION_NAMES never gets a branch. The
		// first branch emitted is an "if" and each later one an "else if".
		for (int i = 1; i < SERVER_EXCEPTION_NAMES.length; i++) {
			if (i == 1) {
				output.append("                    if (exception.Equals(\"");
			} else {
				output.append("                    else if(exception.Equals(\"");
			}
			output.append(SERVER_EXCEPTION_NAMES[i]);
			output.append("\")) {\n");
			// Each branch throws the class whose name equals the rebuilt id, passing the handler
			// message, the parsed Result, or both.
			appendErrorThrow(SERVER_EXCEPTION_NAMES[i], handler, withResult);
			output.append("                    }\n");
		}
		output.append("                    else {\n");
		appendErrorThrow("PDFreactorWebserviceException",
				"PDFreactor Web Service error.", true);
		output.append("                    }\n");
	}

	/**
	 * When withResult is set, it first declares a deserializer and then passes the error response
	 * body parsed as Result as the final constructor argument.
	 */
	private void appendErrorThrow(String exception, String message,
			boolean withResult) {
		if (withResult) {
			output.append("                    XmlSerializer deserializer = new XmlSerializer(typeof(Result), \"");
			output.append(XML_NAMESPACE);
			output.append("\");\n");
		}
		output.append("                    throw new ");
		output.append(exception);
		output.append("(");
		if (message != null) {
			output.append("\"");
			// Splits the C# literal around serviceUrl. For example, "at %s. Please" becomes "at "
			// + serviceUrl + ". Please".
			if (message.contains("%s")) {
				output.append(message.replace("%s", "\" + serviceUrl + \""));
			} else {
				output.append(message);
			}
			if (!message.endsWith("e")) {
				output.append("\"");
			}
			if (withResult) {
				output.append(", ");
			}
		}
		if (withResult) {
			output.append("(Result)deserializer.Deserialize(response.GetResponseStream())");
		}
		output.append(");\n");
	}

	/**
	 * Plain auto-property read by every request. Values of zero or less mean no timeout.
	 */
	private void writeTimeoutProperty() {
		output.append("        public int Timeout { set; get; }\n");
		output.append("        \n");
	}

	/**
	 * Each generated class gets four constructors matching the base exception's signatures. Each
	 * one passes only a message, or a message and an inner exception, up to its base class.
	 */
	private void appendExceptionClass(String name, String baseClass) {
		output.append("    public class ");
		output.append(name);
		output.append(" : ");
		output.append(baseClass);
		output.append(" {\n");
		output.append("        public ");
		output.append(name);
		output.append("(Result result) \n");
		output.append("            : base(result.Error) {\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ");
		output.append(name);
		output.append("(string message) \n");
		output.append("            : base(message) {\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ");
		output.append(name);
		output.append("(string message, Result result) \n");
		output.append("            : base(message) {\n");
		output.append("        }\n");
		output.append("        \n");
		output.append("        public ");
		output.append(name);
		output.append("(string message, Exception innerException) \n");
		output.append("            : base(message, innerException) {\n");
		output.append("        }\n");
		output.append("    }\n\n");
	}

	/**
	 * Strips one trailing slash so resources that start with '/' do not double it. For example,
	 * "base/" + "/version.xml" and "base" + "/version.xml" both give "base/version.xml".
	 */
	private void writeResolveRestUrl() {
		output.append("        private string resolveRestUrl(string webserviceUrl, string resource) {\n");
		output.append("            if (webserviceUrl.EndsWith(\"/\")) {\n");
		output.append("                webserviceUrl = webserviceUrl.Substring(0, webserviceUrl.Length - 1) + resource;\n");
		output.append("            }\n");
		output.append("            else {\n");
		output.append("                webserviceUrl += resource;\n");
		output.append("            }\n");
		output.append("            return webserviceUrl;\n");
		output.append("        }\n");
	}

	/**
	 * Closes the client class and its namespace. It only sets fileName, so saving PDFreactor.cs
	 * depends on a later writeFile call.
	 */
	@Override
	protected void endConfiguration() {
		output.append("    }\n");
		output.append("}\n");
		fileName = "PDFreactor.cs";
	}

	/**
	 * Creates the folder and the file if they are missing, then overwrites the file with the
	 * buffer in the platform default charset. Failures are printed and do not stop the run.
	 */
	@Override
	protected void writeFile() {
		if (fileName == null) {
			return;
		}
		File folder = new File(outputPath, SOURCE_DIRECTORY);
		File file = new File(folder, fileName);

		System.out.println("PATH: " + file.getAbsolutePath());

		if (!file.exists()) {
			try {
				folder.mkdirs();
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(output.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clearing the buffer even after a failed write lets the next file start empty.
		output.setLength(0);
	}

	/**
	 * Runs the generator that create returns for DotNetGenerator, pointed at the source folder
	 * with getVersion2() as its version.
	 */
	private void copyResources() {
		create(DotNetGenerator.class,
				new File(outputPath, SOURCE_DIRECTORY).toString(),
				getVersion2()).run();
	}

	/**
	 * Fills the license template's %%NAME%% and %%VERSION%% placeholders and writes the result as
	 * the notice file. The stream is closed in finally, so a failed write does not leave it open.
	 */
	private void writeNotice() {
		File target = new File(outputPath, NOTICE_FILE);
		FileOutputStream fos = null;
		System.out.println("PATH: " + target.getAbsolutePath());
		try {
			fos = new FileOutputStream(target);
			String noticeTemaplate = getLicenseText();
			noticeTemaplate = noticeTemaplate.replace("%%NAME%%",
					getGeneratorName());
			noticeTemaplate = noticeTemaplate.replace("%%VERSION%%",
					getVersion2() + "");
			fos.write(noticeTemaplate.getBytes());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected String getGeneratorName() {
		return LANGUAGE_NAME;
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

	@Override
	protected void writeProperty(String name, String[] parameterNames,
			Object functionality, boolean returnGenerified,
			boolean returnGenerifiedContainer, String... extra) {
	}

	/**
	 * Returns null because this generator names every file itself through fileName.
	 */
	@Override
	protected String getOutputFileName() {
		return null;
	}

}
