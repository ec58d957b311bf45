package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clientgen.ScriptGenerator;
import com.dallator.pdfreactor.webservice.clientgen.ServiceOperations;

import java.io.File;
import java.io.FileOutputStream;

public class DotNetClientGenerator extends ScriptGenerator implements
		WebServiceOperations {
	public static final String LANGUAGE_NAME = "DotNet";
	private static final String CLIENT_VERSION = "2.0.0";
	private static final String OUTPUT_DIRECTORY = "dotnetrest"
			+ File.separator;
	private static final String SOURCE_DIRECTORY = OUTPUT_DIRECTORY
			+ File.separator + "src" + File.separator;
	private static final String NOTICE_FILE = OUTPUT_DIRECTORY + "NOTICE.txt";
	private static final String XML_NAMESPACE = "http://webservice."
			+ "pdfreactor.dallator.com/";
	private static final String NAMESPACE_HEADER = "namespace DallaTor.PDFreactor.Webservice.Client {\n";

	private String fileName = null;

	/**
	 * The helper types go to their own files first, and each of them clears the buffer. Only after
	 * resetOutput does the buffer collect the main PDFreactor class.
	 */
	@Override
	protected void generate() {
		copyResources();
		copyResources();
		writeExceptionClasses();
		writeResultClass();
		writeExceedingContentClass();
		writeLogClass();
		writeVersionClass();
		writeProgressClass();
		writeAssemblyInfo();
		writeNotice();
		resetOutput();

		out.append("using System.Net;\n");
		out.append("using System.IO;\n");
		out.append("using System;\n");
		out.append("using System.Xml;\n");
		out.append("using System.Collections.Specialized;\n");
		out.append("using System.Xml.Serialization;\n");
		out.append("\n");
		out.append(NAMESPACE_HEADER);
		out.append("    public class PDFreactor {\n");
		out.append("      \n");
		out.append("        const string servicePath = \"http://localhost:9423/service/rest\";\n");
		// 10 * 60 * 1000 = 600000 ms, which is ten minutes.
		out.append("        const int defaultTimeout = ");
		out.append(10 * 60 * 1000);
		out.append(";\n");
		out.append("        string serviceUrl;\n");
		out.append("        \n");
		out.append("        NameValueCollection headers = new NameValueCollection();\n");
		out.append("        NameValueCollection cookies = new NameValueCollection();\n");
		out.append("        \n");
		out.append("        public PDFreactor() {\n");
		out.append("            serviceUrl = servicePath;\n ");
		out.append("            Timeout = defaultTimeout;\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public PDFreactor(string serviceUrl) {\n");
		out.append("            this.serviceUrl = serviceUrl;\n");
		out.append("            Timeout = defaultTimeout;\n");
		out.append("        }\n");
		out.append("        \n");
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
		writeHelpers();
		writeTrailer();
		writeTimeoutProperty();
		writeResolveRestUrl();
	}

	private void writeResultClass() {
		resetOutput();
		out.append("using System.Xml.Serialization;\n");
		out.append("using System.Collections.Generic;\n");
		out.append("\n");
		out.append(NAMESPACE_HEADER);
		out.append("[XmlRoot(\"result\")]\n");
		out.append("    public class Result {\n");
		out.append("        \n");
		out.append("        [XmlElement(\"document\")]\n");
		out.append("        public byte[] Document { get; set; }\n");
		out.append("        [XmlElement(\"documentArray\")]\n");
		out.append("        public List<byte[]> DocumentArray { get; set; }\n");
		out.append("        [XmlElement(\"log\")]\n");
		out.append("        public Log Log { get; set; }\n");
		out.append("        [XmlElement(\"error\")]\n");
		out.append("        public string Error { get; set; }\n");
		out.append("        [XmlElement(\"numberOfPages\")]\n");
		out.append("        public int NumberOfPages { get; set; }\n");
		out.append("        [XmlElement(\"numberOfPagesLiteral\")]\n");
		out.append("        public int NumberOfPagesLiteral { get; set; }\n");
		out.append("        [XmlElement(\"exceedingContents\")]\n");
		out.append("        public List<ExceedingContent> ExceedingContent { get; set; }\n");
		out.append("        \n");
		out.append("        public Result() {\n");
		out.append("        }\n");
		out.append("    }\n");
		out.append("}\n");
		fileName = "Result.cs";
		writeFile();
	}

	private void writeExceedingContentClass() {
		resetOutput();
		out.append("using System.Collections.Generic;\n");
		out.append("using System.Xml.Serialization;\n");
		out.append("\n");
		out.append(NAMESPACE_HEADER);
		out.append("    [XmlRoot(\"exceedingContents\")]\n");
		out.append("    public class ExceedingContent {\n");
		out.append("        [XmlElement(\"pageNumber\")]\n");
		out.append("        public int PageNumber { get; set; }\n");
		out.append("        [XmlElement(\"right\")]\n");
		out.append("        public bool Right { get; set; }\n");
		out.append("        [XmlElement(\"bottom\")]\n");
		out.append("        public bool Bottom { get; set; }\n");
		out.append("        [XmlElement(\"left\")]\n");
		out.append("        public bool Left { get; set; }\n");
		out.append("        [XmlElement(\"top\")]\n");
		out.append("        public bool Top { get; set; }\n");
		out.append("        [XmlElement(\"description\")]\n");
		out.append("        public string Description { get; set; }\n");
		out.append("        [XmlElement(\"box\")]\n");
		out.append("        public bool Box { get; set; }\n");
		out.append("        [XmlElement(\"html\")]\n");
		out.append("        public string Html { get; set; }\n");
		out.append("        [XmlElement(\"path\")]\n");
		out.append("        public List<int> Path { get; set; }\n");
		out.append("        [XmlElement(\"pageLeft\")]\n");
		out.append("        public int PageLeft { get; set; }\n");
		out.append("        [XmlElement(\"pageTop\")]\n");
		out.append("        public int PageTop { get; set; }\n");
		out.append("        [XmlElement(\"pageRight\")]\n");
		out.append("        public int PageRight { get; set; }\n");
		out.append("        [XmlElement(\"pageBottom\")]\n");
		out.append("        public int PageBottom { get; set; }\n");
		out.append("        [XmlElement(\"containerLeft\")]\n");
		out.append("        public int ContainerLeft { get; set; }\n");
		out.append("        [XmlElement(\"containerTop\")]\n");
		out.append("        public int ContainerTop { get; set; }\n");
		out.append("        [XmlElement(\"containerRight\")]\n");
		out.append("        public int ContainerRight { get; set; }\n");
		out.append("        [XmlElement(\"containerBottom\")]\n");
		out.append("        public int ContainerBottom { get; set; }\n");
		out.append("        [XmlElement(\"exceedingBoxLeft\")]\n");
		out.append("        public int ExceedingBoxLeft { get; set; }\n");
		out.append("        [XmlElement(\"exceedingBoxTop\")]\n");
		out.append("        public int ExceedingBoxTop { get; set; }\n");
		out.append("        [XmlElement(\"exceedingBoxRight\")]\n");
		out.append("        public int ExceedingBoxRight { get; set; }\n");
		out.append("        [XmlElement(\"exceedingBoxBottom\")]\n");
		out.append("        public int ExceedingBoxBottom { get; set; }\n");
		out.append("        [XmlElement(\"summary\")]\n");
		out.append("        public string Summary { get; set; }\n");
		out.append("        \n");
		out.append("        public ExceedingContent() {\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public override string ToString() {\n");
		out.append("            return Summary;\n");
		out.append("        }\n");
		out.append("    }\n");
		out.append("}\n");
		fileName = "ExceedingContent.cs";
		writeFile();
	}

	private void writeExceptionClasses() {
		resetOutput();
		out.append("using System;\n");
		out.append("\n");
		out.append(NAMESPACE_HEADER);
		out.append("    public class PDFreactorWebserviceException : Exception {\n");
		out.append("        \n");
		out.append("        public Result Result { set; get; }\n");
		out.append("        \n");
		out.append("        public PDFreactorWebserviceException(Result result) \n");
		out.append("            : base(result.Error) {\n");
		out.append("            Result = result;\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public PDFreactorWebserviceException(string message) \n");
		out.append("            : base(message) {\n");
		out.append("            Result = new Result();\n");
		out.append("            Result.Error = message;\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public PDFreactorWebserviceException(string message, Result result) \n");
		out.append("            : base(message) {\n");
		out.append("            Result = result;\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public PDFreactorWebserviceException(string message, Exception innerException) \n");
		out.append("            : base(message, innerException) {\n");
		out.append("            Result = new Result();\n");
		out.append("            Result.Error = message;\n");
		out.append("        }\n");
		out.append("    }\n");

		// the first exception of each group extends the base exception,
		// the remaining ones of the group extend that first exception
		for (int i = 0; i < exceptionGroups.length; i++) {
			String baseClass = "PDFreactorWebserviceException";
			for (int j = 0; j < exceptionGroups[i].length; j++) {
				appendExceptionClass(exceptionGroups[i][j], baseClass);
				if (j == 0) {
					baseClass = exceptionGroups[i][j];
				}
			}
		}

		out.append("}\n");
		fileName = "PDFreactorWebserviceException.cs";
		writeFile();
	}

	private void writeVersionClass() {
		resetOutput();
		out.append("using System.Xml.Serialization;\n");
		out.append("\n");
		out.append(NAMESPACE_HEADER);
		out.append("    [XmlRoot(\"version\")]\n");
		out.append("    public class Version {\n");
		out.append("        \n");
		out.append("        [XmlElement(\"major\")]\n");
		out.append("        public int Major { get; set; }\n");
		out.append("        [XmlElement(\"minor\")]\n");
		out.append("        public int Minor { get; set; }\n");
		out.append("        [XmlElement(\"build\")]\n");
		out.append("        public int Build { get; set; }\n");
		out.append("        [XmlElement(\"micro\")]\n");
		out.append("        public int Micro { get; set; }\n");
		out.append("        [XmlElement(\"revision\")]\n");
		out.append("        public string Revision { get; set; }\n");
		out.append("        \n");
		out.append("        public Version() {\n");
		out.append("        }\n");
		out.append("        \n");
		// The output omits Micro when it is 0 and Revision when it is null. For example, 7.0.1234
		// has Micro 0 and no Revision, while 7.0.2.1234.r5 has both.
		out.append("        public override string ToString() {\n");
		out.append("            if (Revision == null && Micro == 0) {\n");
		out.append("                return Major + \".\" + Minor + \".\" + Build;\n");
		out.append("            }\n");
		out.append("            if (Revision == null) {\n");
		out.append("                return Major + \".\" + Minor + \".\" + Micro + \".\" + Build;\n");
		out.append("            }\n");
		out.append("            if (Micro == 0) {\n");
		out.append("                return Major + \".\" + Minor + \".\" + Build + \".\" + Revision;\n");
		out.append("            }\n");
		out.append("            else {\n");
		out.append("                return Major + \".\" + Minor + \".\" + Micro + \".\" + Build + \".\" + Revision;\n");
		out.append("            }\n");
		out.append("        }\n");
		out.append("    }\n");
		out.append("}\n");
		fileName = "Version.cs";
		writeFile();
	}

	private void writeLogClass() {
		resetOutput();
		out.append("using System.Collections.Generic;\n");
		out.append("using System;\n");
		out.append("using System.Globalization;\n");
		out.append("using System.Text;\n");
		out.append("using System.Xml.Serialization;\n");
		out.append("\n");
		out.append(NAMESPACE_HEADER);
		out.append("    [XmlRoot(\"log\")]\n");
		out.append("    public class Log {\n");
		out.append("        \n");
		out.append("        [XmlElement(\"records\")]\n");
		out.append("        public List<Record> Records { get; set; }\n");
		out.append("        \n");
		out.append("    }\n");
		out.append("        [XmlRoot(\"record\")]\n");
		out.append("        public class Record {\n");
		out.append("        \n");
		out.append("        [XmlElement(\"timestamp\")]\n");
		out.append("        public long Timestamp { get; set; }\n");
		out.append("        [XmlElement(\"level\")]\n");
		out.append("        public int Level { get; set; }\n");
		out.append("        [XmlElement(\"message\")]\n");
		out.append("        public string Message { get; set; }\n");
		out.append("        \n");
		out.append("        public Record() {\n");
		out.append("        }\n");
		out.append("        \n");
		// Timestamp is read as DateTime ticks and shown as time of day. If Message is null, the
		// whole ToString returns null.
		out.append("        public override string ToString(){\n");
		out.append("            string pattern = \"HH:mm:ss.fff\";\n");
		out.append("            if (Message != null) {\n");
		out.append("                StringBuilder sb = new StringBuilder();\n");
		out.append("                DateTime date = new DateTime(Timestamp);\n");
		out.append("                sb.Append(\"[\");\n");
		out.append("                sb.Append(date.ToString(pattern));\n");
		out.append("                sb.Append(\"]\");\n");
		out.append("                sb.Append(\"[\");\n");
		out.append("                sb.Append(AppendLevelName(Level));\n");
		out.append("                sb.Append(\"] - \");\n");
		out.append("                sb.Append(Message);\n");
		out.append("                 return sb.ToString();\n");
		out.append("            }\n");
		out.append("            return null;\n");
		out.append("        }\n");
		out.append("        \n");
		// Maps levels -1 to 3 onto padded names of equal width so log columns line up. Any other
		// level yields null.
		out.append("        private string AppendLevelName(int level) {\n");
		out.append("            if (level == -1) {\n");
		out.append("                return \"   ALL    \";\n");
		out.append("            }\n");
		out.append("            if (level == 0) {\n");
		out.append("                return \"  FINEST  \";\n");
		out.append("            }\n");
		out.append("            if (level == 1) {\n");
		out.append("                return \"   INFO   \";\n");
		out.append("            }\n");
		out.append("            if (level == 2) {\n");
		out.append("                return \"  WARNING \";\n");
		out.append("            }\n");
		out.append("            if (level == 3) {\n");
		out.append("                return \"  SEVERE  \";\n");
		out.append("            }\n");
		out.append("            return null;\n");
		out.append("        }\n");
		out.append("    }\n");
		out.append("}\n");
		fileName = "Log.cs";
		writeFile();
	}

	private void writeProgressClass() {
		resetOutput();
		out.append("using System.Xml.Serialization;\n");
		out.append("\n");
		out.append(NAMESPACE_HEADER);
		out.append("    [XmlRoot(\"progress\")]\n");
		out.append("    public class Progress {\n");
		out.append("        \n");
		out.append("        [XmlElement(\"progress\")]\n");
		out.append("        public float ProgressValue { get; set; }\n");
		out.append("        [XmlElement(\"finished\")]\n");
		out.append("        public bool Finished { get; set; }\n");
		out.append("        [XmlElement(\"log\")]\n");
		out.append("        public Log Log { get; set; }\n");
		out.append("        \n");
		out.append("        public Progress() {\n");
		out.append("        }\n");
		out.append("    }\n");
		out.append("}\n");
		fileName = "Progress.cs";
		writeFile();
	}

	/**
	 * Relies on the preceding writeFile having emptied the buffer, since this method appends
	 * without resetting it first.
	 */
	private void writeAssemblyInfo() {
		out.append("using System.Reflection;\n");
		out.append("using System.Runtime.InteropServices;\n");
		out.append("\n");
		out.append("[assembly: AssemblyTitle(\"PDFreactor\")]\n");
		out.append("[assembly: AssemblyDescription(\"PDFreactor .NET Wrapper\")]\n");
		out.append("[assembly: AssemblyConfiguration(\"\")]\n");
		out.append("[assembly: AssemblyCompany(\"Example Vendor\")]\n");
		out.append("[assembly: AssemblyProduct(\"PDFreactor\")]\n");
		out.append("[assembly: AssemblyCopyright(\"Example Vendor\")]\n");
		out.append("[assembly: AssemblyTrademark(\"PDFreactor\")]\n");
		out.append("[assembly: AssemblyCulture(\"\")]\n");
		out.append("[assembly: ComVisible(false)]\n");
		out.append("[assembly: Guid(\"abd3a257-cf4f-41c7-b217-abe2569e8e2e\")]\n");
		out.append("[assembly: AssemblyVersion(\"");
		out.append(CLIENT_VERSION);
		out.append("\")]\n");
		out.append("[assembly: AssemblyFileVersion(\"");
		out.append(CLIENT_VERSION);
		out.append("\")]\n");
		fileName = "AssemblyInfo.cs";
		writeFile();
	}

	@Override
	protected void prepare() {
	}

	@Override
	protected void postProcess() {
	}

	@Override
	protected void writeEnum(ApiEnum element) {
	}

	@Override
	protected void writeComplexType(ComplexType element) {
	}

	@Override
	public void convert() {
		out.append("        public Result Convert(Configuration configuration) {\n");
		appendRequest("post", "/convert", false, false, true);
		writeDeserializer("Result");
		appendErrorHandlers(null);
		out.append("        }\n");
		out.append("        \n");
	}

	/**
	 * The returned id is the last path segment of the Location header, so ".../document/abc"
	 * yields "abc".
	 */
	@Override
	public void convertAsync() {
		out.append("        public string ConvertAsync(Configuration configuration) {\n");
		out.append("            string documentId = null;\n");
		appendRequest("post", "/convert/async", false, false, true);
		out.append("            documentId = response.Headers.Get(\"Location\");\n");
		out.append("            return documentId.Substring(documentId.LastIndexOf('/') + 1);\n");
		appendErrorHandlers("Asynchronous conversions are unavailable.");
		out.append("        }\n");
		out.append("        \n");
	}

	/**
	 * Copies the response stream into memory in 1024-byte chunks until Read returns 0, which
	 * signals the end of the stream.
	 */
	@Override
	public void convertAsBinary() {
		out.append("        public byte[] ConvertAsBinary(Configuration configuration) {\n");
		appendRequest("post", "/convert", false, true, true);
		out.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
		out.append("            MemoryStream ms = new MemoryStream();\n");
		out.append("            byte[] buffer = new byte[1024];\n");
		out.append("            int read = 0;\n");
		out.append("            while ((read = br.BaseStream.Read(buffer, 0, buffer.Length)) > 0) {\n");
		out.append("                ms.Write(buffer, 0, read);\n");
		out.append("            }\n");
		out.append("            br.Close();\n");
		out.append("            ms.Close();\n");
		out.append("            return ms.ToArray();\n");
		appendErrorHandlers(null);
		out.append("        }\n");
		out.append("        \n");
	}

	@Override
	public void getProgress() {
		out.append("        public Progress GetProgress(string documentId) {\n");
		out.append("            if (documentId == null) {\n");
		out.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		out.append("                } catch(Exception e) {}\n");
		out.append("            }\n");
		appendRequest("get", "/progress/", true, false, false);
		writeDeserializer("Progress");
		appendErrorHandlers(null);
		out.append("        }\n");
	}

	@Override
	public void getDocument() {
		out.append("        public Result GetDocument(string documentId) {\n");
		out.append("            if (documentId == null) {\n");
		out.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		out.append("                } catch(Exception e) {}\n");
		out.append("            }\n");
		appendRequest("get", "/document/", true, false, false);
		writeDeserializer("Result");
		appendErrorHandlers(null);
		out.append("        }\n");
	}

	@Override
	public void getDocumentAsBinary() {
		out.append("        public byte[] GetDocumentAsBinary(string documentId) {\n");
		out.append("            if (documentId == null) {\n");
		out.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		out.append("                } catch(Exception e) {}\n");
		out.append("            }\n");
		appendRequest("get", "/document/", true, true, false);
		out.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
		out.append("            MemoryStream ms = new MemoryStream();\n");
		out.append("            byte[] buffer = new byte[1024];\n");
		out.append("            int read = 0;\n");
		out.append("            while ((read = br.BaseStream.Read(buffer, 0, buffer.Length)) > 0) {\n");
		out.append("                ms.Write(buffer, 0, read);\n");
		out.append("            }\n");
		out.append("            br.Close();\n");
		out.append("            ms.Close();\n");
		out.append("            return ms.ToArray();\n");
		appendErrorHandlers(null);
		out.append("        }\n");
		out.append("        \n");
	}

	@Override
	public void deleteDocument() {
		out.append("        public void DeleteDocument(string documentId) {\n");
		out.append("            if (documentId == null) {\n");
		out.append("                try {\n");
		appendErrorThrow("DocumentNotFoundException",
				"No conversion was triggered", false);
		out.append("                } catch(Exception e) {}\n");
		out.append("            }\n");
		appendRequest("delete", "/document/", true, false, false);
		appendErrorHandlers(null);
		out.append("        }\n");
	}

	@Override
	public void getVersion() {
		out.append("        public Version GetVersion() {\n");
		appendRequest("get", "/version", false, false, false);
		writeDeserializer("Version");
		appendErrorHandlers(null);
		out.append("        }\n");
	}

	@Override
	public void getStatus() {
		out.append("        public void GetStatus() {\n");
		appendRequest("get", "/status", false, false, false);
		appendErrorHandlers("Asynchronous conversions are unavailable.");
		out.append("        }\n");
		out.append("        \n");
	}

	@Override
	public void getProgressUrl() {
		out.append("        public string GetProgressUrl(string documentId) {\n");
		out.append("            return serviceUrl + \"/progress/\" + documentId;\n");
		out.append("        }\n");
		out.append("        \n");
	}

	@Override
	public void getDocumentUrl() {
		out.append("        public string GetDocumentUrl(string documentId) {\n");
		out.append("            return serviceUrl + \"/document/\" + documentId;\n");
		out.append("        }\n");
		out.append("        \n");
	}

	@Override
	public void appendVersionConstant() {
		out.append("        public int GetClientVersion() {\n");
		out.append("            return ");
		out.append(getVersionNumber());
		out.append(";\n");
		out.append("        }\n");
	}

	@Override
	public void writeHelpers() {
		out.append("        public NameValueCollection Headers() {\n");
		out.append("            return headers;\n");
		out.append("        }\n");
	}

	@Override
	public void writeTrailer() {
		out.append("        public NameValueCollection Cookies() {\n");
		out.append("            return cookies;\n");
		out.append("        }\n");
	}

	/**
	 * Opens a C# try block and leaves it open; every caller must follow with appendErrorHandlers,
	 * which supplies the matching catch clauses. The URL is path, then the documentId when asked
	 * for, then ".bin" or ".xml", so "/document/" with id "abc" becomes "/document/abc.xml".
	 */
	private void appendRequest(String httpMethod, String path,
			boolean withDocumentId, boolean binary, boolean withConfiguration) {
		out.append("            try {\n");
		out.append("                string url = resolveRestUrl(serviceUrl, \"");
		out.append(path);
		if (withDocumentId) {
			out.append("\" + documentId + \"");
		}
		if (binary) {
			out.append(".bin");
		} else {
			out.append(".xml");
		}
		out.append("\");\n");
		out.append("            HttpWebRequest request = (HttpWebRequest)WebRequest.Create(url);\n");
		out.append("            request.Method = \"");
		out.append(httpMethod.toUpperCase());
		out.append("\";\n");
		out.append("            request.ContentType = \"application/xml\";\n");
		// A Timeout of zero or less becomes -1, which HttpWebRequest takes as no time limit.
		out.append("            if (Timeout <= 0) {\n");
		out.append("                request.Timeout = -1;\n");
		out.append("            }\n");
		out.append("            else {\n");
		out.append("                request.Timeout = Timeout;\n");
		out.append("            }\n");
		out.append("            if (headers != null) {\n");
		out.append("                foreach (string name in headers.Keys) {\n");
		out.append("                    request.Headers.Add(name, headers.Get(name));\n");
		out.append("                }\n");
		out.append("            }\n");
		out.append("            if (cookies != null) {\n");
		out.append("                foreach (string name in cookies.Keys) {\n");
		out.append("                    request.Headers.Add(name, cookies.Get(name));\n");
		out.append("                }\n");
		out.append("            }\n");

		if (withConfiguration) {
			writeConfigurationSerialization();
		}

		out.append("               \n");
		out.append("            HttpWebResponse response = (HttpWebResponse)request.GetResponse();\n");

		// Only GET requests check the service header on a successful response; the error path runs
		// its own check in appendErrorHandlers.
		if (httpMethod.equals("get")) {
			out.append("            ");
			appendServiceCheck(true);
		}
	}

	/**
	 * A null configuration throws NoConfigurationException before the request body is opened.
	 * Otherwise the body is the Configuration serialized as XML in the service namespace.
	 */
	private void writeConfigurationSerialization() {
		out.append("            if (configuration == null) {\n");
		appendErrorThrow("NoConfigurationException",
				"No configuration was supplied to the operation.", false);
		out.append("            }\n");
		out.append("                StreamWriter sw = new StreamWriter(request.GetRequestStream());\n");
		out.append("                XmlSerializer serializer = new XmlSerializer(typeof(Configuration), \"");
		out.append(XML_NAMESPACE);
		out.append("\");\n");
		out.append("                serializer.Serialize(sw, configuration);\n");
		out.append("                sw.Close();");
	}

	/**
	 * Emits a return statement that deserializes the response stream into the named type, so it
	 * must come last on the success path.
	 */
	private void writeDeserializer(String result) {
		out.append("            XmlSerializer deserializer = new XmlSerializer(typeof(");
		out.append(result);
		out.append("), \"");
		out.append(XML_NAMESPACE);
		out.append("\");\n");
		out.append("            return ");
		out.append("(");
		out.append(result);
		out.append(")deserializer.Deserialize(response.GetResponseStream());\n");
	}

	/**
	 * Emits the catch clauses that close the try opened by appendRequest. Timeouts and
	 * cancellations are checked first. A null response means no server answered. Only after those
	 * does the code read any status code or header from the response. The 503 branch is emitted
	 * only when unavailableMessage is given.
	 */
	private void appendErrorHandlers(String unavailableMessage) {
		out.append("            } catch (WebException e) {\n");
		out.append("                HttpWebResponse response = (HttpWebResponse)e.Response;\n");
		out.append("                if (e.Status == WebExceptionStatus.Timeout || e.Status == WebExceptionStatus.RequestCanceled) {\n");
		out.append("             ");
		appendErrorThrow("ClientTimeoutException", "Connection timeout.",
				false);
		out.append("                }\n");
		out.append("                else if (response == null) {\n");
		appendErrorThrow(
				"UnreachableServiceException",
				"Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running",
				false);
		out.append("                }\n");
		out.append("                else ");
		appendServiceCheck(false);
		out.append("                else if (response.StatusCode == (HttpStatusCode)422) {\n");
		appendStatusDispatch(null, true);
		out.append("\n                }\n");
		out.append("                else if (response.StatusCode == HttpStatusCode.BadRequest) {\n");
		appendStatusDispatch(null, true);
		out.append("\n                }\n");
		out.append("                else if (response.StatusCode == HttpStatusCode.NotFound) {\n");
		appendStatusDispatch("Document with the given ID was not found.", false);
		out.append("\n                }\n");
		out.append("                else if (response.StatusCode == HttpStatusCode.InternalServerError) {\n");
		appendStatusDispatch(null, true);
		out.append("\n                }\n");
		if (unavailableMessage != null) {
			out.append("                else if (response.StatusCode == HttpStatusCode.ServiceUnavailable) {\n");
			appendStatusDispatch(unavailableMessage, false);
			out.append("              }\n");
		}
		out.append("                else {\n");
		appendErrorThrow("PDFreactorWebserviceException",
				"PDFreactor Web Service error.", true);
		out.append("                }\n");
		// Deserialization failures surface as InvalidOperationException. An inner XmlException or
		// WebException is reported as a timeout, on the view that the response stream broke off.
		out.append("            } catch(InvalidOperationException e) {\n");
		out.append("                if (e.InnerException is XmlException || e.InnerException is WebException) {\n");
		appendErrorThrow("ClientTimeoutException", "Connection timeout.", false);
		out.append("                }\n");
		out.append("                else {\n");
		appendErrorThrow("PDFreactorWebserviceException",
				"PDFreactor Web Service error.", false);
		out.append("                }\n");
		out.append("            }\n\n");
	}

	/**
	 * GetResponseHeader returns an empty string when the header is absent, so a length of 0 means
	 * the server sent no X-RO-Service header. withResponse adds a null guard for the success path;
	 * on the error path, response has already been found non-null.
	 */
	private void appendServiceCheck(boolean withResponse) {
		out.append("if (");
		if (withResponse) {
			out.append("response != null && ");
		}
		out.append("response.GetResponseHeader(\"");
		out.append("X-RO-Service");
		out.append("\").Length == 0) {\n");
		appendErrorThrow(
				"InvalidServiceException",
				"Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
				false);
		out.append("                }\n");

	}

	/**
	 * Builds an exception class name from the X-RO-Error-ID header by upper-casing its first
	 * letter and adding "Exception", so "documentNotFound" becomes "DocumentNotFoundException".
	 * Names that match no entry in errorExceptionNames fall through to the generic
	 * PDFreactorWebserviceException.
	 */
	private void appendStatusDispatch(String handler, boolean withResult) {
		out.append("                    string exception = response.Headers.Get(\"");
		out.append("X-RO-Error-ID");
		out.append("\");\n");
		out.append("                    exception = exception.Substring(0, 1).ToUpper() + exception.Substring(1) + \"Exception\";\n");
		// The loop starts at index 1, so entry 0 of errorExceptionNames never gets a branch. The
		// first branch emitted is an "if" and each later one an "else if".
		for (int i = 1; i < errorExceptionNames.length; i++) {
			if (i == 1) {
				out.append("                    if (exception.Equals(\"");
			} else {
				out.append("                    else if(exception.Equals(\"");
			}
			out.append(errorExceptionNames[i]);
			out.append("\")) {\n");
			appendErrorThrow(errorExceptionNames[i], handler, withResult);
			out.append("                    }\n");
		}
		out.append("                    else {\n");
		appendErrorThrow("PDFreactorWebserviceException",
				"PDFreactor Web Service error.", true);
		out.append("                    }\n");
	}

	/**
	 * With withResult set, the thrown exception also carries the Result deserialized from the
	 * error response body. A "%s" in the message is replaced by the client's serviceUrl at
	 * runtime.
	 */
	private void appendErrorThrow(String exception, String message,
			boolean withResult) {
		if (withResult) {
			out.append("                    XmlSerializer deserializer = new XmlSerializer(typeof(Result), \"");
			out.append(XML_NAMESPACE);
			out.append("\");\n");
		}
		out.append("                    throw new ");
		out.append(exception);
		out.append("(");
		if (message != null) {
			out.append("\"");
			if (message.contains("%s")) {
				out.append(message.replace("%s", "\" + serviceUrl + \""));
			} else {
				out.append(message);
			}
			if (!message.endsWith("e")) {
				out.append("\"");
			}
			if (withResult) {
				out.append(", ");
			}
		}
		if (withResult) {
			out.append("(Result)deserializer.Deserialize(response.GetResponseStream())");
		}
		out.append(");\n");
	}

	private void writeTimeoutProperty() {
		out.append("        public int Timeout { set; get; }\n");
		out.append("        \n");
	}

	private void appendExceptionClass(String name, String baseClass) {
		out.append("    public class ");
		out.append(name);
		out.append(" : ");
		out.append(baseClass);
		out.append(" {\n");
		out.append("        public ");
		out.append(name);
		out.append("(Result result) \n");
		out.append("            : base(result.Error) {\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public ");
		out.append(name);
		out.append("(string message) \n");
		out.append("            : base(message) {\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public ");
		out.append(name);
		out.append("(string message, Result result) \n");
		out.append("            : base(message) {\n");
		out.append("        }\n");
		out.append("        \n");
		out.append("        public ");
		out.append(name);
		out.append("(string message, Exception innerException) \n");
		out.append("            : base(message, innerException) {\n");
		out.append("        }\n");
		out.append("    }\n\n");
	}

	private void writeResolveRestUrl() {
		out.append("        private string resolveRestUrl(string webserviceUrl, string resource) {\n");
		out.append("            if (webserviceUrl.EndsWith(\"/\")) {\n");
		out.append("                webserviceUrl = webserviceUrl.Substring(0, webserviceUrl.Length - 1) + resource;\n");
		out.append("            }\n");
		out.append("            else {\n");
		out.append("                webserviceUrl += resource;\n");
		out.append("            }\n");
		out.append("            return webserviceUrl;\n");
		out.append("        }\n");
	}

	/**
	 * Closes the class and namespace of the main file and names it PDFreactor.cs.
	 */
	@Override
	protected void finish() {
		out.append("    }\n");
		out.append("}\n");
		fileName = "PDFreactor.cs";
	}

	/**
	 * Writes the current buffer to SOURCE_DIRECTORY/fileName, creating folders as needed, and then
	 * empties the buffer. If fileName is null, nothing is written and the buffer is kept. I/O
	 * errors are printed, not rethrown.
	 */
	@Override
	protected void writeFile() {
		if (fileName == null) {
			return;
		}
		File folder = new File(outputRoot, SOURCE_DIRECTORY);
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
			fos.write(out.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clearing the buffer here is what lets each write* method start with an empty buffer,
		// including writeAssemblyInfo, which does not call resetOutput itself.
		out.setLength(0);
	}

	/**
	 * Copies the static client sources into the same source folder that writeFile targets.
	 */
	private void copyResources() {
		ScriptGenerator.createCopyTask(ServiceOperations.class,
				new File(outputRoot, SOURCE_DIRECTORY).toString(),
				getVersionNumber()).run();
	}

	/**
	 * Fills the %%NAME%% and %%VERSION%% placeholders of the notice template. The stream is closed
	 * in finally even when writing fails.
	 */
	private void writeNotice() {
		File target = new File(outputRoot, NOTICE_FILE);
		FileOutputStream fos = null;
		System.out.println("PATH: " + target.getAbsolutePath());
		try {
			fos = new FileOutputStream(target);
			String noticeTemaplate = getTemplate();
			noticeTemaplate = noticeTemaplate.replace("%%NAME%%",
					getLanguageName());
			noticeTemaplate = noticeTemaplate.replace("%%VERSION%%",
					getVersionNumber() + "");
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
	protected String getLanguageName() {
		return LANGUAGE_NAME;
	}

	@Override
	protected String getCommentStart() {
		return "/*";
	}

	@Override
	protected String getCommentLinePrefix() {
		return " * ";
	}

	@Override
	protected String getCommentEnd() {
		return " */";
	}

	@Override
	protected void writeOperation(String name, String[] parameterNames,
			Object functionality, boolean returnGenerified,
			boolean returnGenerifiedContainer, String... extra) {
	}

	@Override
	protected String getFooter() {
		return null;
	}

}
