/*
 * Generates the C# client library for the PDFreactor REST web service by appending C# source text
 * to the inherited output buffer and writing that buffer to files under the dotnetrest source
 * directory. beginConfiguration drives the run: it runs the template generator, then emits the
 * standalone type files (exceptions, result, exceeding content, log, version, progress, assembly
 * info), each of which fills the shared buffer, sets outputFileName and calls writeFile, which
 * writes the buffer and clears it. After writing the notice it starts the main client class in the
 * same buffer and appends the service methods, helpers and nested class; endConfiguration closes
 * the class and names that file PDFreactor.cs. Each HTTP method writer calls appendRequestSetup,
 * then its response handling, then appendCatchClauses, in that order, because the first opens a C#
 * try block that only the catch clauses close.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.DotNetGenerator;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The output buffer is shared by every generated file, and writeFile clears it after each write
 * unless no file name is set. Text for one file must therefore be appended completely, and
 * flushed, before text for the next file begins.
 */
public class DotNetClientWriter extends WebServiceCodeGenerator implements ClientTemplate {

    public static final String PLATFORM_NAME = "DotNet";
    /**
     * Appended after getVersion2() in the assembly attributes, so a version of 11 becomes the
     * assembly version 11.0.0.
     */
    private static final String versionSuffix = ".0.0";
    /**
     * Root folder for the .NET client, relative to outputPath; both the notice file and the source
     * folder live below it.
     */
    private static final String restDir = "dotnet" + "rest" + File.separator;
    /**
     * Target folder for every .cs file written by writeFile and for the template generator run by
     * extractTemplates.
     */
    private static final String sourceDir = restDir + File.separator + "src" + File.separator;
    /**
     * The notice sits directly in the root folder, next to the source folder rather than inside
     * it.
     */
    private static final String noticeFile = restDir + "NOTICE" + ".txt";
    /**
     * Opens the C# namespace; every generated file must append its own closing brace to balance
     * this.
     */
    private static final String namespaceHeader = "namespace DallaTor.PDFreactor.Webservice.Client {\n";
    /**
     * XML namespace given to every generated XmlSerializer, both when the Configuration is
     * serialized into a request and when a Result, Progress or Version is read back, so both
     * directions use the same namespace.
     */
    private static final String namespaceUri = "http://webservice.vendor.example/";
    /**
     * Name of the file that the next writeFile call creates; null makes writeFile return without
     * writing or clearing the buffer.
     */
    private String outputFileName = null;

    @Override
    protected void beginConfiguration() {
        // Runs the separate template generator into the same source folder, so its files and the
        // ones written here end up side by side.
        extractTemplates();
        extractTemplates();
        // Each of these calls writes a complete file and leaves the buffer empty, so they must all
        // finish before the PDFreactor.cs text starts further down.
        generateExceptionClass();
        generateResultClass();
        generateExceedingContentClass();
        generateLogClass();
        generateVersionClass();
        generateProgressClass();
        generateAssemblyInfo();
        // Writes straight to disk with its own stream, not through the buffer, and relies on the
        // folder that the writeFile calls above have already created.
        writeNotice();
        // From here on the buffer holds PDFreactor.cs; it is not written until endConfiguration
        // has closed the class and a later writeFile call picks up the name it sets.
        writeLicenseHeader();
        output.append("using System.Net;\n");
        output.append("using System.IO;\n");
        output.append("using System;\n");
        output.append("using System.Xml;\n");
        output.append("using System.Collections.Specialized;\n");
        output.append("using System.Collections.Generic;\n");
        output.append("using System.Xml.Serialization;\n");
        output.append("\n");
        output.append(namespaceHeader);
        output.append("    public class PDFreactor {\n");
        output.append("      \n");
        output.append("        const string servicePath = \"");
        // Default service URL compiled into the generated client; both generated constructors fall
        // back to it, the second one only when it is given null.
        output.append("http://localhost:9423/service/rest");
        output.append("\";\n");
        output.append("        const int defaultTimeout = ");
        // Default for the generated Timeout property, in milliseconds as HttpWebRequest.Timeout
        // expects, so 600000 gives ten minutes per request.
        output.append(600000);
        output.append(";\n");
        output.append("        string serviceUrl;\n");
        output.append("        \n");
        // Per-client collections that every generated request reads: headers are copied into each
        // request and cookies are added to its cookie container.
        output.append("        NameValueCollection headers = new NameValueCollection();\n");
        output.append("        NameValueCollection cookies = new NameValueCollection();\n");
        // Maps a document ID returned by ConvertAsync to the cookies captured for it, so later
        // progress, document and delete calls for that ID resend them.
        output.append("        Dictionary<string, StickyCookieContainer> stickyMap = new Dictionary<string, StickyCookieContainer>();\n");
        output.append("        \n");
        output.append("        public PDFreactor() {\n");
        output.append("            serviceUrl = servicePath;\n ");
        output.append("            Timeout = defaultTimeout;\n");
        output.append("        }\n");
        output.append("        \n");
        output.append("        public PDFreactor(string serviceUrl) {\n");
        output.append("            if (serviceUrl != null) {\n");
        output.append("                this.serviceUrl = serviceUrl;\n");
        output.append("            }\n");
        output.append("            else {\n");
        output.append("                this.serviceUrl = servicePath;\n");
        output.append("            }\n");
        output.append("            Timeout = defaultTimeout;\n");
        output.append("        }\n");
        output.append("        \n");
        // all methods in order of appearance:
        this.writeConvert();
        this.writeConvertAsBinary();
        this.writeConvertAsync();
        this.writeGetProgress();
        this.writeGetDocument();
        this.writeGetDocumentAsBinary();
        this.writeDeleteDocument();
        this.writeGetStatus();
        this.writeGetVersion();
        this.writeGetDocumentUrl();
        this.writeGetProgressUrl();
        // writeTrailer and writeEpilogue emit the Headers() and Cookies() accessors, which return
        // the live collections so callers can add entries before a request.
        this.writeTrailer();
        this.writeEpilogue();
        // The Timeout property is emitted after the methods that read it; member order inside a C#
        // class does not matter.
        this.appendTimeoutProperty();
        this.generateResolveRestUrl();
        // These helpers are appended before endConfiguration writes the closing braces, so
        // StickyCookieContainer becomes a nested class and CheckRestrictedHeader an instance
        // method of the client class, with access to its headers field.
        this.generateStickyCookieContainer();
        this.generateCheckRestrictedHeader();
    }

    /**
     * Emits Result.cs, the XML-mapped response of a synchronous conversion or document fetch;
     * XmlSerializer reads the byte[] members from base64 text.
     */
    private void generateResultClass() {
        writeLicenseHeader();
        output.append("using System.Xml.Serialization;\n");
        output.append("using System.Collections.Generic;\n");
        output.append("\n");
        output.append(namespaceHeader);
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
        // The name must be set before writeFile, which otherwise would return and leave the buffer
        // full.
        outputFileName = "Result.cs";
        writeFile();
    }

    /**
     * Emits ExceedingContent.cs, one XML-mapped entry of Result.ExceedingContent with page,
     * container and exceeding-box coordinates.
     */
    private void generateExceedingContentClass() {
        writeLicenseHeader();
        output.append("using System.Collections.Generic;\n");
        output.append("using System.Xml.Serialization;\n");
        output.append("\n");
        output.append(namespaceHeader);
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
        // The generated ToString simply returns Summary, so it yields null when the server sent no
        // summary element.
        output.append("        public override string ToString() {\n");
        output.append("            return Summary;\n");
        output.append("        }\n");
        output.append("    }\n");
        output.append("}\n");
        outputFileName = "ExceedingContent.cs";
        writeFile();
    }

    /**
     * Emits one file holding the base PDFreactorWebserviceException and every named exception
     * class derived from it.
     */
    private void generateExceptionClass() {
        writeLicenseHeader();
        output.append("using System;\n");
        output.append("\n");
        output.append(namespaceHeader);
        output.append("    public class PDFreactorWebserviceException : Exception {\n");
        output.append("        \n");
        output.append("        public Result Result { set; get; }\n");
        output.append("        \n");
        // The Result-based constructor uses Result.Error as the exception message and keeps the
        // whole Result for the caller.
        output.append("        public PDFreactorWebserviceException(Result result) \n");
        output.append("            : base(result.Error) {\n");
        output.append("            Result = result;\n");
        output.append("        }\n");
        output.append("        \n");
        // Constructors without a Result create one holding the message as Error, so Result is
        // non-null after these constructors.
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
        String base;
        // the first name of each group becomes the base class of the rest of that group
        for (int i = 0; i < EXCEPTION_NAME_GROUPS.length; i++) {
            base = "PDFreactorWebserviceException";
            for (int j = 0; j < EXCEPTION_NAME_GROUPS[i].length; j++) {
                this.appendExceptionClass(EXCEPTION_NAME_GROUPS[i][j], base);
                if (j == 0) {
                    base = EXCEPTION_NAME_GROUPS[i][j];
                }
            }
        }
        // One namespace brace closes every class appended above, so all exception classes share
        // this single file.
        output.append("}\n");
        outputFileName = ("PDFreactorWebserviceException" + ".cs");
        writeFile();
    }

    /**
     * Emits Version.cs, the XML-mapped server version that GetVersion returns.
     */
    private void generateVersionClass() {
        writeLicenseHeader();
        output.append("using System.Xml.Serialization;\n");
        output.append("\n");
        output.append(namespaceHeader);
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
        outputFileName = "Version.cs";
        writeFile();
    }

    /**
     * Emits Log.cs with two sibling classes, Log and Record; Log closes before Record starts, so
     * Record is not nested.
     */
    private void generateLogClass() {
        writeLicenseHeader();
        output.append("using System.Collections.Generic;\n");
        output.append("using System;\n");
        output.append("using System.Globalization;\n");
        output.append("using System.Text;\n");
        output.append("using System.Xml.Serialization;\n");
        output.append("\n");
        output.append(namespaceHeader);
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
        // Formats a record as [time][level] - message, for example [14:03:07.120][   INFO   ] -
        // text; a record with no message yields null.
        output.append("        public override string ToString(){\n");
        output.append("            string pattern = \"HH:mm:ss.fff\";\n");
        output.append("            if (Message != null) {\n");
        output.append("                StringBuilder sb = new StringBuilder();\n");
        // Timestamp is milliseconds since 1970-01-01; ToLocalTime treats the Unspecified kind as
        // UTC, so the printed time is shifted to the machine's local zone.
        output.append("                DateTime date = new DateTime(1970, 1, 1, 0, 0, 0, 0, DateTimeKind.Unspecified);\n");
        output.append("                date = date.AddMilliseconds(Timestamp).ToLocalTime();\n");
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
        // Maps levels -1 to 3 to fixed-width labels; any other level returns null, which
        // StringBuilder.Append adds as nothing, leaving empty brackets.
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
        outputFileName = "Log.cs";
        writeFile();
    }

    /**
     * Emits Progress.cs; the progress element maps to ProgressValue because a C# member cannot
     * share its class's name.
     */
    private void generateProgressClass() {
        writeLicenseHeader();
        output.append("using System.Xml.Serialization;\n");
        output.append("\n");
        output.append(namespaceHeader);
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
        outputFileName = ("Progress" + ".cs");
        writeFile();
    }

    /**
     * Emits AssemblyInfo.cs, the assembly attributes; unlike the other files it has no license
     * header and no namespace.
     */
    private void generateAssemblyInfo() {
        output.append("using System.Reflection;\n");
        output.append("using System.Runtime.InteropServices;\n");
        output.append("\n");
        output.append("[assembly: AssemblyTitle(\"PDFreactor\")]\n");
        output.append("[assembly: AssemblyDescription(\"PDFreactor .NET Wrapper\")]\n");
        output.append("[assembly: AssemblyConfiguration(\"\")]\n");
        output.append("[assembly: AssemblyCompany(\"ExampleVendor\")]\n");
        output.append("[assembly: AssemblyProduct(\"PDFreactor\")]\n");
        output.append("[assembly: AssemblyCopyright(\"ExampleVendor\")]\n");
        output.append("[assembly: AssemblyTrademark(\"PDFreactor\")]\n");
        output.append("[assembly: AssemblyCulture(\"\")]\n");
        output.append("[assembly: ComVisible(false)]\n");
        output.append("[assembly: Guid(\"abd3a257-cf4f-41c7-b217-abe2569e8e2e\")]\n");
        // Version and file version use the same text, getVersion2() followed by versionSuffix.
        output.append("[assembly: AssemblyVersion(\"");
        output.append(this.getVersion2());
        output.append(DotNetClientWriter.versionSuffix);
        output.append("\")]\n");
        output.append("[assembly: AssemblyFileVersion(\"");
        output.append(this.getVersion2());
        output.append(DotNetClientWriter.versionSuffix);
        output.append("\")]\n");
        outputFileName = "AssemblyInfo.cs";
        writeFile();
    }

    @Override
    protected void endConfiguration() {
        output.append("    }\n");
        output.append("}\n");
        outputFileName = "PDFreactor.cs";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void writeClosing() {
    }

    @Override
    public void writeConvert() {
        output.append("        public Result Convert(Configuration configuration) {\n");
        this.appendRequestSetup("post", "/convert", false, false, true);
        this.appendDeserialization("Result");
        this.appendCatchClauses(null, false, true);
        output.append("        }\n");
        output.append("        \n");
    }

    /**
     * Emits code that picks the exception class from the X-RO-Error-ID response header. The log
     * flag becomes the serialize flag and useString the undefined flag of appendThrowStatement, so
     * an error body is either deserialized as a Result or read as plain text.
     */
    private void appendErrorHandling(String text, boolean log, boolean useString) {
        output.append("                    string exception = response.Headers.Get(\"");
        output.append("X-RO-Error-ID");
        output.append("\");\n");
        output.append("                    if (exception != null) {\n");
        // The generated code upper-cases the first letter of the header value and appends
        // Exception, so a value abc becomes AbcException before it is compared.
        output.append("                        exception = exception.Substring(0, 1)" + ".ToUpper() " + "+" + " exception" + ".Substring(1)" + " + " + "\"Exception\";\n");
        output.append("                    }\n");
        // Index 0 is skipped; the first compared name opens the if and each later one adds an
        // else-if, so at least two names are needed for the trailing else to follow an if.
        for (int i = 1; i < SERVER_EXCEPTION_NAMES.length; i++) {
            if (i == 1) {
                output.append("                    if (");
            }
            else {
                output.append("                    else if(");
            }
            output.append("(\"");
            output.append(SERVER_EXCEPTION_NAMES[i]);
            output.append("\").Equals(exception)");
            output.append(") {\n");
            this.appendThrowStatement(SERVER_EXCEPTION_NAMES[i], text, log, useString);
            output.append("                    }\n");
        }
        // An unknown or absent error ID falls back to the base exception with a message carrying
        // the HTTP status.
        output.append("                    else {\n");
        this.appendThrowStatement("PDFreactorWebserviceException",
                String.format("PDFreactor Web Service error (status: %s)", "\" + response.StatusCode + \"") + ".",
                false, useString);
        output.append("                    }\n");
    }

    /**
     * Emits the catch blocks that close the try opened by appendRequestSetup. msg enables a
     * dedicated 503 branch, log selects whether error bodies are read as text (binary methods) or
     * as a serialized Result (XML methods), and serializedExceptions chooses how a 404 is
     * reported.
     */
    private void appendCatchClauses(String msg, boolean log, boolean serializedExceptions) {
        output.append("            } catch (WebException e) {\n");
        output.append("                HttpWebResponse response = (HttpWebResponse)e.Response;\n");
        // Checked first, so a timed-out or cancelled request is reported as a timeout even when it
        // has no response.
        output.append("                if (e.Status == WebExceptionStatus.Timeout || ");
        output.append("e.Status == WebExceptionStatus.RequestCanceled) {\n");
        output.append("             ");
        this.appendThrowStatement("ClientTimeoutException", "Connection timeout.", false, log);
        output.append("                }\n");
        // No response at all means the connection failed; the %s in the message is replaced by the
        // client's serviceUrl.
        output.append("                else if (response == null) {\n");
        this.appendThrowStatement("UnreachableServiceException",
                "Error connecting to PDFreactor Web Service at %s. Please make sure " + "the PDFreactor Web Service is installed and running",
                false, log);
        output.append("                }\n");
        // 422, 400 and 500 all carry an error ID header and a body, so they share the header-based
        // dispatch of appendErrorHandling.
        output.append("                else if (response.StatusCode == (HttpStatusCode)422) {\n");
        this.appendErrorHandling(null, true, log);
        output.append("\n                }\n");
        output.append("                else if (response.StatusCode == HttpStatusCode.BadRequest) {\n");
        this.appendErrorHandling(null, true, log);
        output.append("\n                }\n");
        output.append("                else if (response.StatusCode == HttpStatusCode.NotFound) {\n");
        // On the convert endpoints a 404 can only mean the service path is wrong; on document-ID
        // endpoints it means the ID is unknown.
        if (serializedExceptions) {
            this.appendThrowStatement("UnreachableServiceException",
                    "Error connecting to PDFreactor Web Service at %s. Please make sure " + "the PDFreactor Web Service is installed and running",
                    false, log);
        }
        else {
            this.appendThrowStatement("DocumentNotFoundException", "Document with the given ID was not found.", false, log);
        }
        output.append("\n                }\n");
        output.append("                else if (response.StatusCode == " + "HttpStatusCode.RequestEntityTooLarge) {\n");
        this.appendThrowStatement("UnprocessableConfigurationException", "The configuration is too large to process.", false,
                log);
        output.append("\n                }\n");
        output.append("                else if (response.StatusCode == " + "HttpStatusCode.InternalServerError) {\n");
        this.appendErrorHandling(null, true, log);
        output.append("\n                }\n");
        // Only methods that pass a message get a 503 branch; in the others a 503 falls through to
        // the generic exception below.
        if (msg != null) {
            output.append("                else if (response.StatusCode == "
                    + "HttpStatusCode.ServiceUnavailable) {\n");
            this.appendErrorHandling(msg, false, log);
            output.append("              }\n");
        }
        output.append("                else {\n");
        this.appendThrowStatement("PDFreactorWebserviceException", "PDFreactor Web Service error (status: %s).", false,
                log);
        output.append("                }\n");
        // XmlSerializer wraps failures while reading the response in InvalidOperationException, so
        // an inner XML or web error is reported as a timeout.
        output.append("            } catch(InvalidOperationException e) {\n");
        output.append("                if (e.InnerException is XmlException || ");
        output.append("e.InnerException is WebException) {\n");
        this.appendThrowStatement("ClientTimeoutException", "Connection timeout.", false, log);
        output.append("                }\n");
        output.append("                else {\n");
        this.appendThrowStatement("PDFreactorWebserviceException", "PDFreactor Web Service error (status: %s).", false,
                log);
        output.append("                }\n");
        output.append("            }\n\n");
    }

    /**
     * Opens the C# try block and emits everything up to receiving the response: URL, method,
     * headers, cookies, sticky cookies and the optional request body. The caller must follow with
     * the response handling and then appendCatchClauses to close the try.
     */
    private void appendRequestSetup(String httpMethod, String urlSuffix, boolean appendDocumentId, boolean requestBinary, boolean hasRequestBodyUpload) {
        output.append("            try {\n");
        output.append("                string url = resolveRestUrl(serviceUrl, \"");
        output.append(urlSuffix);
        // For a GET of progress with a document ID this emits resolveRestUrl(serviceUrl,
        // "/progress/" + documentId + ".xml"); requestBinary switches the extension to .bin.
        if (appendDocumentId) {
            output.append("\" + documentId + \"");
        }
        if (requestBinary) {
            output.append(".bin");
        }
        else {
            output.append(".xml");
        }
        output.append("\");\n");
        output.append("            HttpWebRequest request = (HttpWebRequest)WebRequest.Create(url);\n");
        // Guarantees a cookie container, since the cookie and sticky-cookie code below adds to it
        // without a null check.
        output.append("            if (request.CookieContainer == null) {\n");
        output.append("                request.CookieContainer = new CookieContainer();\n");
        output.append("            }\n");
        output.append("            request.Method = \"");
        output.append(httpMethod.toUpperCase());
        output.append("\";\n");
        output.append("            request.ContentType = \"application/xml\";\n");
        output.append("            request.UserAgent = \"");
        // The same identification text goes into both the standard User-Agent and the custom
        // X-RO-User-Agent header.
        output.append(String.format("PDFreactor %s API v%s", "DotNet", this.getVersion2()));
        output.append("\";\n");
        output.append("            request.Headers.Add(\"");
        output.append("X-RO-User-Agent");
        output.append("\",\"");
        output.append(String.format("PDFreactor %s API v%s", "DotNet", this.getVersion2()));
        output.append("\");\n");
        // Zero or negative timeouts become -1, which HttpWebRequest treats as no timeout.
        output.append("            if (Timeout <= 0) {\n");
        output.append("                request.Timeout = -1;\n");
        output.append("            }\n");
        output.append("            else {\n");
        output.append("                request.Timeout = Timeout;\n");
        output.append("            }\n");
        output.append("            if (headers != null) {\n");
        output.append("                foreach (string name in headers.Keys) {\n");
        // Restricted headers cannot be added through Headers.Add, so CheckRestrictedHeader maps
        // them onto the matching request properties instead.
        output.append("                    if (WebHeaderCollection.IsRestricted(name)) {\n");
        output.append("                        CheckRestrictedHeader(request, name);\n");
        output.append("                    }\n");
        output.append("                    else {\n");
        output.append("                        request.Headers.Add(name, headers.Get(name));\n");
        output.append("                    }\n");
        output.append("                }\n");
        output.append("            }\n");
        output.append("            if (cookies != null) {\n");
        output.append("                foreach (string name in cookies.Keys) {\n");
        output.append("                    request.CookieContainer.Add(new Cookie(name, cookies.Get(name)));\n");
        output.append("                }\n");
        output.append("            }\n");
        // Only document-ID methods resend the cookies captured by ConvertAsync for that ID.
        if (appendDocumentId) {
            output.append("             if (stickyMap.ContainsKey(documentId)) {\n");
            output.append("                foreach (Cookie cookie in stickyMap[documentId].GetStickyCookies()) {\n");
            output.append("                    request.CookieContainer.Add(cookie);\n");
            output.append("                }\n");
            // For the document resource the sticky entry is dropped after use: a GET drops it
            // unless the conversion asked to keep the document, a DELETE always drops it.
            if (urlSuffix.equals("/document/")) {
                if (!httpMethod.equals("delete")) {
                    output.append("                    if (stickyMap.ContainsKey(documentId) && " +
                            "!stickyMap[documentId].HasKeepDocumentProperty) {\n");
                }
                output.append("                    stickyMap.Remove(documentId);\n");
                if (!httpMethod.equals("delete")) {
                    output.append("                    }\n");
                }
            }
            output.append("            }\n");
        } // stickyMap end
        // Only the convert methods send a body, which must be written before GetResponse below.
        if (hasRequestBodyUpload) {
            this.appendConfigurationSerialization();
        }
        output.append("               \n");
        // HttpWebRequest.GetResponse throws WebException for error status codes, which is how the
        // catch clauses see 4xx and 5xx responses.
        output.append("            HttpWebResponse response = (HttpWebResponse)request.GetResponse();\n");
        if (httpMethod.equals("get")) {
            output.append("            ");
        }
    }

    @Override
    public void writeConvertAsBinary() {
        output.append("        public byte[] ConvertAsBinary(Configuration configuration) {\n");
        this.appendRequestSetup("post", "/convert", false, true, true);
        output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
        output.append("            MemoryStream ms = new MemoryStream();\n");
        output.append("            br.BaseStream.CopyTo(ms);\n");
        output.append("            br.Close();\n");
        output.append("            ms.Close();\n");
        output.append("            response.GetResponseStream().Close();\n");
        output.append("            return ms.ToArray();\n");
        this.appendCatchClauses(null, true, true);
        output.append("        }\n");
        output.append("        \n");
    }

    @Override
    public void writeConvertAsync() {
        output.append("        public string ConvertAsync(Configuration configuration) {\n");
        output.append("            string documentId = null;\n");
        this.appendRequestSetup("post", "/convert/async", false, false, true);
        // The ID is the last path segment of the Location header, so a location ending in
        // /document/abc yields abc.
        output.append("            documentId = response.Headers.Get(\"Location\");\n");
        output.append("            documentId = documentId.Substring(documentId.LastIndexOf('/') + 1);\n");
        // After the response the request's container also holds cookies the server set, so a
        // non-empty set here is what gets stored per document.
        output.append("            if (request.CookieContainer.GetCookies(request.RequestUri).Count != 0) {\n");
        output.append("                bool keepDocument = false;\n");
        // KeepDocument decides whether a later GetDocument drops the sticky entry; an unset value
        // counts as false.
        output.append("                if (configuration.KeepDocument.HasValue) {\n");
        output.append("                    keepDocument = configuration.KeepDocument.GetValueOrDefault();\n");
        output.append("                }\n");
        output.append("                if (!stickyMap.ContainsKey(documentId)) {\n");
        output.append("                    stickyMap.Add(documentId, " +
                "new StickyCookieContainer(request.CookieContainer.GetCookies(request.RequestUri), keepDocument));\n");
        output.append("                }\n");
        output.append("                foreach (Cookie cookie in request.CookieContainer.GetCookies(request.RequestUri)) {\n");
        output.append("                    if (cookie.Value != null) {\n");
        output.append("                        stickyMap[documentId].GetStickyCookies().Add(request.CookieContainer.GetCookies(request.RequestUri));\n");
        output.append("                    }\n");
        output.append("                }\n");
        output.append("            }\n");
        output.append("            response.GetResponseStream().Close();\n");
        output.append("            return documentId;\n");
        // Passing a message gives this method a 503 branch that reports asynchronous conversions
        // as unavailable.
        this.appendCatchClauses("Asynchronous conversions are unavailable.", false, true);
        output.append("        }\n");
        output.append("        \n");
    }

    @Override
    public void writeGetProgress() {
        output.append("        public Progress GetProgress(string documentId) {\n");
        output.append("            if (documentId == null) {\n");
        output.append("                try {\n");
        this.appendThrowStatement("DocumentNotFoundException", "No conversion was triggered", false, false);
        output.append("                } catch(Exception e) {}\n");
        output.append("            }\n");
        this.appendRequestSetup("get", "/progress/", true, false, false);
        this.appendDeserialization("Progress");
        this.appendCatchClauses(null, false, false);
        output.append("        }\n");
    }

    @Override
    public void writeGetDocument() {
        output.append("        public Result GetDocument(string documentId) {\n");
        output.append("            if (documentId == null) {\n");
        output.append("                try {\n");
        this.appendThrowStatement("DocumentNotFoundException", "No conversion was triggered", false, false);
        output.append("                } catch(Exception e) {}\n");
        output.append("            }\n");
        this.appendRequestSetup("get", "/document/", true, false, false);
        this.appendDeserialization("Result");
        this.appendCatchClauses(null, false, false);
        output.append("        }\n");
    }

    @Override
    public void writeGetDocumentAsBinary() {
        output.append("        public byte[] GetDocumentAsBinary(string documentId) {\n");
        output.append("            if (documentId == null) {\n");
        output.append("                try {\n");
        this.appendThrowStatement("DocumentNotFoundException", "No conversion was triggered", false, true);
        output.append("                } catch(Exception e) {}\n");
        output.append("            }\n");
        this.appendRequestSetup("get", "/document/", true, true, false);
        output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
        output.append("            MemoryStream ms = new MemoryStream();\n");
        output.append("            br.BaseStream.CopyTo(ms);\n");
        output.append("            br.Close();\n");
        output.append("            ms.Close();\n");
        output.append("            response.GetResponseStream().Close();\n");
        output.append("            return ms.ToArray();\n");
        this.appendCatchClauses(null, true, false);
        output.append("        }\n");
        output.append("        \n");
    }

    @Override
    public void writeDeleteDocument() {
        output.append("        public void DeleteDocument(string documentId) {\n");
        output.append("            if (documentId == null) {\n");
        output.append("                try {\n");
        this.appendThrowStatement("DocumentNotFoundException", "No conversion was triggered", false, false);
        output.append("                } catch(Exception e) {}\n");
        output.append("            }\n");
        this.appendRequestSetup("delete", "/document/", true, false, false);
        output.append("            response.GetResponseStream().Close();\n");
        this.appendCatchClauses(null, false, false);
        output.append("        }\n");
    }

    @Override
    public void writeGetVersion() {
        output.append("        public Version GetVersion() {\n");
        this.appendRequestSetup("get", "/version", false, false, false);
        this.appendDeserialization("Version");
        this.appendCatchClauses(null, false, false);
        output.append("        }\n");
    }

    @Override
    public void writeGetStatus() {
        output.append("        public void GetStatus() {\n");
        this.appendRequestSetup("get", "/status", false, false, false);
        output.append("            response.GetResponseStream().Close();\n");
        this.appendCatchClauses("Asynchronous conversions are unavailable.", false, false);
        output.append("        }\n");
        output.append("        \n");
    }

    @Override
    public void writeGetProgressUrl() {
        output.append("        public string GetProgressUrl(string documentId) {\n");
        output.append("            return serviceUrl + \"/progress/\" + documentId;\n");
        output.append("        }\n");
        output.append("        \n");
    }

    @Override
    public void writeGetDocumentUrl() {
        output.append("        public string GetDocumentUrl(string documentId) {\n");
        output.append("            return serviceUrl + \"/document/\" + documentId;\n");
        output.append("        }\n");
        output.append("        \n");
    }

    @Override
    public void writeVersion() {
        output.append("        public int GetClientVersion() {\n");
        output.append("            return ");
        output.append(this.getVersion2());
        output.append(";\n");
        output.append("        }\n");
    }

    @Override
    public void writeTrailer() {
        output.append("        public NameValueCollection Headers() {\n");
        output.append("            return headers;\n");
        output.append("        }\n");
    }

    @Override
    public void writeEpilogue() {
        output.append("        public NameValueCollection Cookies() {\n");
        output.append("            return cookies;\n");
        output.append("        }\n");
    }

    /**
     * Emitted inside the request setup before GetResponse; a null configuration throws
     * NoConfigurationException before anything is sent.
     */
    private void appendConfigurationSerialization() {
        output.append("            if (configuration == null) {\n");
        this.appendThrowStatement("NoConfigurationException", "No configuration was supplied to the operation.", false, false);
        output.append("            }\n");
        output.append("                StreamWriter sw = new StreamWriter(request.GetRequestStream());\n");
        output.append("                XmlSerializer serializer = new XmlSerializer(typeof(Configuration), " + "\"");
        output.append(namespaceUri);
        output.append("\");\n");
        output.append("                serializer.Serialize(sw, configuration);\n");
        // Closing the writer flushes the XML into the request stream, which has to happen before
        // the response is requested.
        output.append("                sw.Close();");
    }

    @Override
    protected void writeProperty(String propertyName, String[] type, Object defaultValue, boolean method, boolean deprecated, String... values) {
    }

    @Override
    protected void writeEnum(ApiEnum definitions) {
    }

    @Override
    protected void writeType(ComplexType complexType) {
    }

    /**
     * Emits typed XML deserialization of the response; for Version it produces Version result =
     * (Version)deserializer.Deserialize(response.GetResponseStream()); then closes the stream and
     * returns result.
     */
    private void appendDeserialization(String className) {
        output.append("            XmlSerializer deserializer = new XmlSerializer(typeof(");
        output.append(className);
        output.append("), \"");
        output.append(namespaceUri);
        output.append("\");\n");
        output.append("            ");
        output.append(className);
        output.append(" result = ");
        output.append("(");
        output.append(className);
        output.append(")deserializer.Deserialize(response.GetResponseStream());\n");
        output.append("            response.GetResponseStream().Close();\n");
        output.append("            return result;\n");
    }

    /**
     * Emits one C# throw. With serialize false only the message is passed; with serialize true and
     * undefined true the body is read as UTF-8 text and appended to the message; with serialize
     * true and undefined false the body is deserialized as a Result and passed as the second
     * argument.
     */
    private void appendThrowStatement(String exception, String message, boolean serialize, boolean undefined) {
        if (serialize) {
            if (undefined) {
                output.append("                    String errorMessage = \"\";\n");
                output.append("                    using (Stream stream = response.GetResponseStream())\n");
                output.append("                    {\n");
                output.append("                       StreamReader reader = new StreamReader(stream, System.Text.Encoding.UTF8);\n");
                output.append("                       errorMessage = reader.ReadToEnd();\n");
                output.append("                    }\n");
                output.append("                    response.GetResponseStream().Close();\n");
            }
            else {
                output.append("                    XmlSerializer deserializer = " +
                        "new XmlSerializer(typeof(Result), " + "\"");
                output.append(namespaceUri);
                output.append("\");\n");
            }
        }
        // The Result is read only in the deserializing case, after the serializer declared above.
        if (serialize && !undefined) {
            output.append("                    Result result = (Result)deserializer.Deserialize(response.GetResponseStream());\n");
            output.append("                    response.GetResponseStream().Close();\n");
        }
        output.append("                    throw new ");
        output.append(exception);
        output.append("(");
        if (message != null) {
            output.append("\"");
            // A %s is replaced by a splice of serviceUrl, so at %s. becomes at " + serviceUrl + ".
            // in the emitted C# string.
            if (message.contains("%s")) {
                output.append(message.replace("%s", "\" + serviceUrl + \""));
            }
            else {
                output.append(message);
            }
            if (!message.endsWith("e")) {
                output.append("\"");
            }
            if (serialize && !undefined) {
                output.append(", ");
            }
        }
        // With message Error and the text case the emitted argument is "Error"+": "+errorMessage;
        // without a message it is just errorMessage.
        if (serialize) {
            if (undefined) {
                if (message != null) {
                    output.append("+\": \"+");
                }
                output.append("errorMessage");
            }
            else {
                output.append("result");
            }
        }
        output.append(");\n");
    }

    /**
     * Auto-property read by every request setup; the constructors set it to defaultTimeout.
     */
    private void appendTimeoutProperty() {
        output.append("        public int Timeout { set; get; }\n");
        output.append("        \n");
    }

    /**
     * Emits a subclass with the same four constructors as the base exception, each passing its
     * arguments up to the base class.
     */
    private void appendExceptionClass(String name, String baseName) {
        output.append("    public class ");
        output.append(name);
        output.append(" : ");
        output.append(baseName);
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
     * Generated helper that joins base URL and resource without a doubled slash: the default URL
     * plus /version.xml gives the same result with or without a trailing slash on the base.
     */
    private void generateResolveRestUrl() {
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
     * Nested class that pairs a document's cookies with its KeepDocument flag; the collection is
     * returned directly, so ConvertAsync can add to it after construction.
     */
    private void generateStickyCookieContainer() {
        output.append("    private class StickyCookieContainer {\n");
        output.append("        \n");
        output.append("        private CookieCollection stickyCookies;\n");
        output.append("        public bool HasKeepDocumentProperty { get; set; }\n");
        output.append("        \n");
        output.append("        public StickyCookieContainer(CookieCollection stickyCookies, bool keepDocument) {\n");
        output.append("            this.stickyCookies = stickyCookies;\n");
        output.append("            HasKeepDocumentProperty = keepDocument;\n");
        output.append("        }\n");
        output.append("        \n");
        output.append("        public CookieCollection GetStickyCookies() {\n");
        output.append("            return stickyCookies;\n");
        output.append("        }\n");
        output.append("        \n");
        output.append("    }\n");
    }

    /**
     * Sets restricted headers through their dedicated request properties, matching names
     * case-insensitively; restricted names not listed here are skipped.
     */
    private void generateCheckRestrictedHeader() {
        output.append("    private void CheckRestrictedHeader(HttpWebRequest request, string name) {\n");
        output.append("        string lcName = name.ToLower();\n");
        output.append("        try {\n");
        output.append("            if (lcName.Equals(\"accept\")) {\n");
        output.append("                request.Accept = headers.Get(name);\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"connection\")) {\n");
        output.append("                request.Connection = headers.Get(name);\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"content-length\")) {\n");
        output.append("                request.ContentLength = long.Parse(headers.Get(name));\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"date\")) {\n");
        output.append("                request.Date = DateTime.Parse(headers.Get(name));\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"expect\")) {\n");
        output.append("                request.Expect = headers.Get(name);\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"host\")) {\n");
        output.append("                request.Host = headers.Get(name);\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"if-modified-since\")) {\n");
        output.append("                request.IfModifiedSince = DateTime.Parse(headers.Get(name));\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"referer\")) {\n");
        output.append("                request.Referer = headers.Get(name);\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"transfer-encoding\")) {\n");
        output.append("                request.TransferEncoding = headers.Get(name);\n");
        output.append("            }\n");
        output.append("            else if (lcName.Equals(\"proxy-connection\")) {\n");
        output.append("                request.Proxy = new WebProxy (headers.Get(name));\n");
        output.append("            }\n");
        // Parse errors, for example an unparsable date or content length, are swallowed, so that
        // header is simply not set.
        output.append("        } catch (Exception e) {}\n");
        output.append("    }\n");
    }

    @Override
    protected void writeFile() {
        // Without a name nothing is written and the buffer keeps its content.
        if (outputFileName == null) {
            return;
        }
        File dir = new File(outputPath, sourceDir);
        File file = new File(dir, outputFileName);
        System.out.println("PATH: " + file.getAbsolutePath());
        // Creation errors are only printed; the write below then fails the same way and is printed
        // too.
        if (!file.exists()) {
            try {
                dir.mkdirs();
                file.createNewFile();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // String.getBytes() without a charset uses the platform default encoding.
            fos.write(output.toString().getBytes());
            fos.flush();
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when writing failed, so a failed file's text is discarded rather than leaking
        // into the next file.
        output.setLength(0);
    }

    /**
     * Creates a DotNetGenerator through the base factory, aimed at this writer's source folder and
     * version, and runs it at once.
     */
    private void extractTemplates() {
        WebServiceCodeGenerator.create(DotNetGenerator.class, new File(outputPath, sourceDir).toString(), this.getVersion2()).run();
    }

    /**
     * Writes the notice to the root folder from the license text, filling the %%NAME%% and
     * %%VERSION%% placeholders with DotNet and the version.
     */
    private void writeNotice() {
        File outputFile = new File(outputPath, noticeFile);
        FileOutputStream outputStream = null;
        System.out.println("PATH: " + outputFile.getAbsolutePath());
        try {
            outputStream = new FileOutputStream(outputFile);
            // The stream is closed in finally so the file handle is released even when the write
            // fails.
            outputStream.write(getLicenseText()
                    .replace("%%NAME%%", this.getGeneratorName())
                    .replace("%%VERSION%%", this.getVersion2() + "")
                    .getBytes());
            outputStream.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch(Exception e) {
                   // ignore
                }
            }
        }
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
    protected String getOutputFileName() {
        return null;
    }

    @Override
    protected String getGeneratorName() {
        return DotNetClientWriter.PLATFORM_NAME;
    }
}
