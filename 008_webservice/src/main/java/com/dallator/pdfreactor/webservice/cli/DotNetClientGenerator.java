/*
 * Generates the C# source of a .NET client for the PDFreactor web service. It writes C# text into
 * the inherited output buffer and flushes it to one .cs file at a time. initialize first runs a
 * separate C# code generator into the same src folder. It then emits the data classes, the
 * exception hierarchy and the assembly attributes as their own files, writes a notice, and starts
 * the main PDFreactor class, which finalizeOutput closes. Each file generator fills the buffer,
 * sets currentFileName and calls writeOutputFile, which empties the buffer afterwards. Each
 * generated request method is appendRequestSetup, a body, then appendErrorHandling, because the
 * first opens a C# try block that the last closes.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.codegen.CSharpGenerator;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The inherited output buffer is where all generated text collects. The overridden append methods
 * fill in the sections of the main client class, while the private generate methods each produce
 * one complete standalone file.
 */
public class DotNetClientGenerator extends ApiGenerator implements PerlSections {
    /**
     * Display name of the .NET client kind. It appears in the generated User-Agent and
     * X-RO-User-Agent values, and it replaces %%NAME%% in the notice through getLanguageName.
     */
    public static final String clientName = WebserviceUtils.ClientKind.DOTNET .getDisplayName();
    
    private static final String versionSuffix = ".0.0";
    /**
     * Root folder of the generated client under outputDirectory. The notice file and the src
     * folder both sit inside it.
     */
    private static final String restDirectory = "dotnetrest" + File.separator;
    /**
     * Target directory for every generated .cs file, resolved against outputDirectory in
     * writeOutputFile and generateRestSources.
     */
    private static final String sourceDirectory = restDirectory + File.separator + "src" + File.separator;
    /**
     * Resolved against outputDirectory by writeNotice. writeNotice opens this path directly
     * without creating folders, so the restDirectory folder must already exist when it runs.
     */
    private static final String noticeFile = restDirectory + "NOTICE.txt";
    /**
     * Opens the C# namespace shared by every generated type. Each file generator appends the
     * matching closing brace itself; for the main PDFreactor class that brace comes from
     * finalizeOutput.
     */
    private static final String namespaceHeader = "namespace DallaTor.PDFreactor.Webservice.Client {\n";
    /**
     * XML namespace passed to every generated XmlSerializer. It is used both for the Configuration
     * request body and for the Result, Progress and Version responses, so both directions of the
     * exchange use the same namespace string.
     */
    private static final String xmlNamespace = "http://webservice.pdfreactor.dallator.com/";
    /**
     * Name of the file that writeOutputFile writes the buffer to. Each file generator sets it just
     * before calling writeOutputFile. While it is still null, writeOutputFile returns without
     * writing or clearing the buffer.
     */
    private String currentFileName = null;

    /**
     * Runs the whole generation in a fixed order. Each generate call leaves the buffer empty
     * through writeOutputFile, and writeNotice does not touch the buffer. The main class text
     * appended from the license header onward therefore starts in an empty buffer. That text is
     * left open at the end: the class and namespace braces come later from finalizeOutput.
     */
    @Override
    protected void initialize() {   
        // Runs the separate C# code generator into the same src folder before any of this class's
        // own files are written.
        generateRestSources();
        generateRestSources();
        generateException();
        generateResult();
        generateExceedingContent();
        generateLog();
        generateVersion();
        generateProgress();
        generateMissingResource();
        generateConnection();
        generateAssemblyInfo();
        
        // Called after the file generators. Their writeOutputFile calls create the src folder, and
        // with it the restDirectory folder that writeNotice writes into.
        writeNotice();
        
        // From here on the text belongs to PDFreactor.cs. The buffer is empty at this point
        // because generateAssemblyInfo ended with writeOutputFile.
        this.writeLicenseHeader();
        this.output.append("using System.Net;\n");
        this.output.append("using System.IO;\n");
        this.output.append("using System;\n");
        this.output.append("using System.Xml;\n");
        this.output.append("using System.Collections.Specialized;\n");
        this.output.append("using System.Collections.Generic;\n");
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("    public class PDFreactor {\n");
        this.output.append("      \n");
        // The default service path constant. Both constructors use it when no URL is given.
        this.output.append("        const string servicePath = \"");
        this.output.append("http://localhost:9423/service/rest");
        this.output.append("\";\n");
        // Default timeout in milliseconds; 600000 ms is ten minutes. The generated request code
        // treats a Timeout of zero or less as no timeout at all.
        this.output.append("        const int defaultTimeout = ");
        this.output.append(600000);
        this.output.append(";\n");
        // VERSION carries the API version number into the generated client. appendRequestSetup
        // copies it into configuration.ClientVersion on POST calls, and GetClientVersion returns
        // it.
        this.output.append("        public const int VERSION = ");
        this.output.append(this.getApiVersion());
        this.output.append(";\n");
        this.output.append("        string serviceUrl;\n");
        this.output.append("        \n");
        // headers and cookies are read afresh by every generated request. Entries a caller adds
        // through the Headers() and Cookies() accessors therefore apply to all later calls on the
        // same client.
        this.output.append("        NameValueCollection headers = new NameValueCollection();\n");
        this.output.append("        NameValueCollection cookies = new NameValueCollection();\n");
        // Maps a documentId returned by ConvertAsync to the cookies that request ended with, so
        // later calls for that document can resend them. GetDocument and DeleteDocument remove
        // entries; GetProgress and GetDocumentMetadata keep them.
        this.output.append("        Dictionary<string, StickyCookieContainer> stickyMap = new Dictionary<string, StickyCookieContainer>();\n");
        this.output.append("        \n");
        this.output.append("        public PDFreactor() {\n");
        this.output.append("            serviceUrl = servicePath;\n ");
        this.output.append("            Timeout = defaultTimeout;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        // A null URL falls back to the default service path, so new PDFreactor(null) behaves like
        // the parameterless constructor.
        this.output.append("        public PDFreactor(string serviceUrl) {\n");
        this.output.append("            if (serviceUrl != null) {\n");
        this.output.append("                this.serviceUrl = serviceUrl;\n");
        this.output.append("            }\n");
        this.output.append("            else {\n");
        this.output.append("                this.serviceUrl = servicePath;\n");
        this.output.append("            }\n");
        this.output.append("            Timeout = defaultTimeout;\n");
        this.output.append("        }\n");
        this.output.append("        \n");

        // Member order in the generated class follows these calls. C# lets members be used before
        // they are declared, so the Timeout and ApiKey properties and resolveRestUrl, added near
        // the end, are still visible to the request methods above them. StickyCookieContainer is
        // emitted while the class is still open, so it becomes a nested private class of
        // PDFreactor.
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
        appendExtras();
        appendTrailer();
        appendClose();
        appendTimeout();
        appendResolveRestUrl();
        appendStickyCookieContainer();
        appendCheckRestrictedHeader();
    }
    
    /**
     * Emits Result.cs. This is the type that Convert, GetDocument and GetDocumentMetadata
     * deserialize, and that createServerException tries to read from an XML error response. Each
     * property maps to the XML element named in its attribute.
     */
    private void generateResult() {
        this.writeLicenseHeader();
        this.output.append("using System;\n");
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("using System.Collections.Generic;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("[XmlRoot(\"result\")]\n");
        this.output.append("    public class Result {\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"document\")]\n");
        this.output.append("        public byte[] Document { get; set; }\n");
        this.output.append("        [XmlElement(\"documentArray\")]\n");
        this.output.append("        public List<byte[]> DocumentArray { get; set; }\n");
        this.output.append("        [XmlElement(\"log\")]\n");
        this.output.append("        public Log Log { get; set; }\n");
        this.output.append("        [XmlElement(\"error\")]\n");
        this.output.append("        public string Error { get; set; }\n");
        this.output.append("        [XmlElement(\"numberOfPages\")]\n");
        this.output.append("        public int NumberOfPages { get; set; }\n");
        this.output.append("        [XmlElement(\"numberOfPagesLiteral\")]\n");
        this.output.append("        public int NumberOfPagesLiteral { get; set; }\n");
        this.output.append("        [XmlElement(\"exceedingContents\")]\n");
        this.output.append("        public List<ExceedingContent> ExceedingContent { get; set; }\n");
        this.output.append("        [XmlElement(\"missingResources\")]\n");
        this.output.append("        public List<MissingResource> MissingResources { get; set; }\n");
        this.output.append("        [XmlElement(\"connections\")]\n");
        this.output.append("        public List<Connection> Connections { get; set; }\n");
        this.output.append("        [XmlElement(\"startDate\")]\n");
        this.output.append("        public DateTime startDate { get; set; }\n");
        this.output.append("        [XmlElement(\"endDate\")]\n");
        this.output.append("        public DateTime endDate { get; set; }\n");
        this.output.append("        [XmlElement(\"keepDocument\")]\n");
        this.output.append("        public bool keepDocument { get; set; }\n");
        this.output.append("        [XmlElement(\"javaScriptExports\")]\n");
        this.output.append("        public string javaScriptExports { get; set; }\n");
        this.output.append("        [XmlElement(\"documentId\")]\n");
        this.output.append("        public string documentId { get; set; }\n");
        this.output.append("        [XmlElement(\"conversionName\")]\n");
        this.output.append("        public string conversionName { get; set; }\n");
        this.output.append("        [XmlElement(\"documentUrl\")]\n");
        this.output.append("        public string documentUrl { get; set; }\n");
        this.output.append("        [XmlElement(\"callbackUrl\")]\n");
        this.output.append("        public string callbackUrl { get; set; }\n");
        this.output.append("        [XmlElement(\"contentType\")]\n");
        this.output.append("        public string contentType { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public Result() {\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        this.output.append("}\n");
        currentFileName = "Result.cs";
        this.writeOutputFile();
    }
    
    /**
     * Emits MissingResource.cs, the element type of Result.MissingResources. Its Type property
     * names its type fully qualified within the client namespace.
     */
    private void generateMissingResource() {
        this.writeLicenseHeader();
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("using System.Collections.Generic;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("[XmlRoot(\"missingResource\")]\n");
        this.output.append("    public class MissingResource {\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"resource\")]\n");
        this.output.append("        public string Resource { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"message\")]\n");
        this.output.append("        public string Message { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"type\")]\n");
        this.output.append("        public DallaTor.PDFreactor.Webservice.Client.ResourceType Type { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public MissingResource() {\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        this.output.append("}\n");
        currentFileName = "MissingResource.cs";
        this.writeOutputFile();
    }
    
    /**
     * Emits Connection.cs, the element type of Result.Connections. The request and response header
     * lists use the client namespace's own KeyValuePair type, written fully qualified.
     */
    private void generateConnection() {
        this.writeLicenseHeader();
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("using System.Collections.Generic;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("[XmlRoot(\"connection\")]\n");
        this.output.append("    public class Connection {\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"url\")]\n");
        this.output.append("        public string Url { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"error\")]\n");
        this.output.append("        public string Error { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"statusMessage\")]\n");
        this.output.append("        public string StatusMessage { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"statusCode\")]\n");
        this.output.append("        public int StatusCode { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"method\")]\n");
        this.output.append("        public string Method { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"connected\")]\n");
        this.output.append("        public bool Connected { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"timestamp\")]\n");
        this.output.append("        public long Timestamp { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"requestHeaders\")]\n");
        this.output.append("        public List<DallaTor.PDFreactor.Webservice.Client.KeyValuePair> RequestHeaders { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"responseHeaders\")]\n");
        this.output.append("        public List<DallaTor.PDFreactor.Webservice.Client.KeyValuePair> ResponseHeaders { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public Connection() {\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        this.output.append("}\n");
        currentFileName = "Connection.cs";
        this.writeOutputFile();
    }
    
    /**
     * Emits ExceedingContent.cs, the element type of Result.ExceedingContent. Its ToString returns
     * Summary as it is, so an entry without a summary prints as null.
     */
    private void generateExceedingContent() {
        this.writeLicenseHeader();
        this.output.append("using System.Collections.Generic;\n");
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("    [XmlRoot(\"exceedingContents\")]\n");
        this.output.append("    public class ExceedingContent {\n");
        this.output.append("        [XmlElement(\"pageNumber\")]\n");
        this.output.append("        public int PageNumber { get; set; }\n");
        this.output.append("        [XmlElement(\"right\")]\n");
        this.output.append("        public bool Right { get; set; }\n");
        this.output.append("        [XmlElement(\"bottom\")]\n");
        this.output.append("        public bool Bottom { get; set; }\n");
        this.output.append("        [XmlElement(\"left\")]\n");
        this.output.append("        public bool Left { get; set; }\n");
        this.output.append("        [XmlElement(\"top\")]\n");
        this.output.append("        public bool Top { get; set; }\n");
        this.output.append("        [XmlElement(\"description\")]\n");
        this.output.append("        public string Description { get; set; }\n");
        this.output.append("        [XmlElement(\"box\")]\n");
        this.output.append("        public bool Box { get; set; }\n");
        this.output.append("        [XmlElement(\"html\")]\n");
        this.output.append("        public string Html { get; set; }\n");
        this.output.append("        [XmlElement(\"path\")]\n");
        this.output.append("        public List<int> Path { get; set; }\n");
        this.output.append("        [XmlElement(\"pageLeft\")]\n");
        this.output.append("        public int PageLeft { get; set; }\n");
        this.output.append("        [XmlElement(\"pageTop\")]\n");
        this.output.append("        public int PageTop { get; set; }\n");
        this.output.append("        [XmlElement(\"pageRight\")]\n");
        this.output.append("        public int PageRight { get; set; }\n");
        this.output.append("        [XmlElement(\"pageBottom\")]\n");
        this.output.append("        public int PageBottom { get; set; }\n");
        this.output.append("        [XmlElement(\"containerLeft\")]\n");
        this.output.append("        public int ContainerLeft { get; set; }\n");
        this.output.append("        [XmlElement(\"containerTop\")]\n");
        this.output.append("        public int ContainerTop { get; set; }\n");
        this.output.append("        [XmlElement(\"containerRight\")]\n");
        this.output.append("        public int ContainerRight { get; set; }\n");
        this.output.append("        [XmlElement(\"containerBottom\")]\n");
        this.output.append("        public int ContainerBottom { get; set; }\n");
        this.output.append("        [XmlElement(\"exceedingBoxLeft\")]\n");
        this.output.append("        public int ExceedingBoxLeft { get; set; }\n");
        this.output.append("        [XmlElement(\"exceedingBoxTop\")]\n");
        this.output.append("        public int ExceedingBoxTop { get; set; }\n");
        this.output.append("        [XmlElement(\"exceedingBoxRight\")]\n");
        this.output.append("        public int ExceedingBoxRight { get; set; }\n");
        this.output.append("        [XmlElement(\"exceedingBoxBottom\")]\n");
        this.output.append("        public int ExceedingBoxBottom { get; set; }\n");
        this.output.append("        [XmlElement(\"summary\")]\n");
        this.output.append("        public string Summary { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public ExceedingContent() {\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public override string ToString() {\n");
        this.output.append("            return Summary;\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        this.output.append("}\n");
        currentFileName = "ExceedingContent.cs";
        this.writeOutputFile();
    }
    
    /**
     * Writes PDFreactorWebserviceException.cs. The file holds the base exception, its
     * createServerException factory and one class for each name in ALL_EXCEPTION_NAMES, all within a
     * single namespace block.
     */
    private void generateException() {
        // The createServerException factory built below is what every generated status-code case
        // calls. It merges the client message with whatever the server sent, then picks the
        // exception class from the X-RO-Error-ID header value.
        this.writeLicenseHeader();
        this.output.append("using System;\n");
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("using System.IO;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("    public class PDFreactorWebserviceException : Exception {\n");
        this.output.append("        \n");
        // The string constructors create a new Result that carries the message as its Error. The
        // Result-taking constructors keep the one they are given.
        this.output.append("        public Result Result { set; get; }\n");
        this.output.append("        \n");
        this.output.append("        public PDFreactorWebserviceException(Result result) \n");
        this.output.append("            : base(result.Error) {\n");
        this.output.append("            Result = result;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public PDFreactorWebserviceException(string message) \n");
        this.output.append("            : base(message) {\n");
        this.output.append("            Result = new Result();\n");
        this.output.append("            Result.Error = message;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public PDFreactorWebserviceException(string message, Result result) \n");
        this.output.append("            : base(message) {\n");
        this.output.append("            Result = result;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public PDFreactorWebserviceException(string message, Exception innerException) \n");
        this.output.append("            : base(message, innerException) {\n");
        this.output.append("            Result = new Result();\n");
        this.output.append("            Result.Error = message;\n");
        this.output.append("        }\n");
        // Returns the exception rather than throwing it, so generated catch blocks can write throw
        // createServerException(...) as a single statement. binary tells it whether the error body
        // is plain text or a serialized Result.
        this.output.append("        public static ServerException createServerException(string errorId, Stream responseStream, string clientMessage, bool binary)\n");
        this.output.append("        {\n");
        this.output.append("            Result result = null;\n");
        this.output.append("            string serverError = null;\n");
        this.output.append("            string message = \"\";\n");
        this.output.append("            \n");
        // The client message comes first, then the server text. A single space is inserted only
        // when both are present: client "A" and server "B" give "A B", while server text alone
        // gives "B".
        this.output.append("            if (clientMessage != null)\n");
        this.output.append("            {\n");
        this.output.append("                message += clientMessage;\n");
        this.output.append("            }\n");
        this.output.append("            \n");
        this.output.append("            if (responseStream != null)\n");
        this.output.append("            {\n");
        // Binary calls get a plain-text error body, which is read whole as UTF-8 into serverError.
        // XML calls get a serialized Result instead. A body that does not deserialize leaves
        // result null, and the exception is still built from the message alone.
        this.output.append("                if (binary)\n");
        this.output.append("                {\n");
        this.output.append("                    using (Stream stream = responseStream)\n");
        this.output.append("                    {\n");
        this.output.append("                        StreamReader reader = new StreamReader(stream, System.Text.Encoding.UTF8);\n");
        this.output.append("                        serverError = reader.ReadToEnd();\n");
        this.output.append("                    }\n");
        this.output.append("                }\n");
        this.output.append("                else\n");
        this.output.append("                {\n");
        this.output.append("                    try\n");
        this.output.append("                    {\n");
        this.output.append("                        XmlSerializer deserializer = new XmlSerializer(typeof(Result), \"");
        this.output.append(xmlNamespace);
        this.output.append("\");\n");
        this.output.append("                        result = (Result)deserializer.Deserialize(responseStream);\n");
        this.output.append("                    }\n");
        this.output.append("                    catch (Exception e1)\n");
        this.output.append("                    {\n");
        this.output.append("                    }\n");
        this.output.append("                }\n");
        this.output.append("                \n");
        this.output.append("                responseStream.Close();\n");
        this.output.append("            }\n");
        this.output.append("            \n");
        this.output.append("            if (serverError != null)\n");
        this.output.append("            {\n");
        this.output.append("                if (!String.IsNullOrEmpty(message))\n");
        this.output.append("                {\n");
        this.output.append("                    message += \" \";\n");
        this.output.append("                }\n");
        this.output.append("                \n");
        this.output.append("                message += serverError;\n");
        this.output.append("            }\n");
        this.output.append("            \n");
        this.output.append("            if (errorId != null)\n");
        this.output.append("            {\n");
        // errorId becomes a class name: its first character is upper-cased and "Exception" is
        // appended. For example, "abc" becomes "AbcException", which is then matched against the
        // generated case labels.
        this.output.append("                string exception = errorId.Substring(0, 1).ToUpper() + errorId.Substring(1) + \"Exception\";\n");
        this.output.append("                \n");
        this.output.append("                switch (exception)\n");
        this.output.append("                {\n");

        // Emits one case label per server exception name. Each returns that class, built with the
        // merged message and the deserialized result, which may be null. ServerException is
        // skipped because it is the fallback returned after the switch.
        for (String exception : SERVER_EXCEPTION_NAMES) {
            if (exception.equals("ServerException")) {
                continue;
            }

            this.output.append("                    ");
            this.output.append("case \"");
            this.output.append(exception);
            this.output.append("\":\n");

            this.output.append("                        return new ");
            this.output.append(exception);
            this.output.append("(message, result);\n");
        }

        this.output.append("                }\n");
        this.output.append("            }\n");
        this.output.append("            \n");
        // Fallback for a null errorId or one that matches no case label. It carries only the
        // merged message.
        this.output.append("            return new ServerException(message);\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        
        // the first class of each group derives from the base exception, the others from that first class
        for (int i = 0; i < ALL_EXCEPTION_NAMES.length; i++) {
            // Reset for each group, so a group's first class always derives from the base
            // exception. For example, a group of A, B, C yields A : PDFreactorWebserviceException,
            // B : A and C : A.
            String baseClass = "PDFreactorWebserviceException";
            String[] baseNames = ALL_EXCEPTION_NAMES[i];
            for (int j = 0; j < baseNames.length; j++) {
               this.appendExceptionClass(baseNames[j], baseClass);
               if (j == 0) {
                   baseClass = baseNames[j];
               }
           }
        }
        // Closes the namespace opened at the top only after all exception classes. The base
        // exception, its factory and every subclass therefore share one file.
        this.output.append("}\n");
        currentFileName = "PDFreactorWebserviceException.cs";
        this.writeOutputFile();
    }

    private void generateVersion() {
        this.writeLicenseHeader();
        
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);

        this.output.append("    [XmlRoot(\"version\")]\n");
        this.output.append("    public class Version {\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"major\")]\n");
        this.output.append("        public int Major { get; set; }\n");
        this.output.append("        [XmlElement(\"minor\")]\n");
        this.output.append("        public int Minor { get; set; }\n");
        this.output.append("        [XmlElement(\"build\")]\n");
        this.output.append("        public int Build { get; set; }\n");
        this.output.append("        [XmlElement(\"micro\")]\n");
        this.output.append("        public int Micro { get; set; }\n");
        this.output.append("        [XmlElement(\"revision\")]\n");
        this.output.append("        public string Revision { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public Version() {\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public override string ToString() {\n");
        this.output.append("            if (Revision == null && Micro == 0) {\n");
        this.output.append("                return Major + \".\" + Minor + \".\" + Build;\n");
        this.output.append("            }\n");
        this.output.append("            if (Revision == null) {\n");
        this.output.append("                return Major + \".\" + Minor + \".\" + Micro + \".\" + Build;\n");
        this.output.append("            }\n");
        this.output.append("            if (Micro == 0) {\n");
        this.output.append("                return Major + \".\" + Minor + \".\" + Build + \".\" + Revision;\n");
        this.output.append("            }\n");
        this.output.append("            else {\n");
        this.output.append("                return Major + \".\" + Minor + \".\" + Micro + \".\" + Build + \".\" + Revision;\n");
        this.output.append("            }\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        this.output.append("}\n");

        currentFileName = "Version.cs";
        this.writeOutputFile();
    }
    
    /**
     * Emits Log.cs with two classes. Log closes at its own brace before Record starts, so Record
     * sits beside Log in the namespace rather than inside it.
     */
    private void generateLog() {
        this.writeLicenseHeader();
        
        this.output.append("using System.Collections.Generic;\n");
        this.output.append("using System;\n");
        this.output.append("using System.Globalization;\n");
        this.output.append("using System.Text;\n");
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("    [XmlRoot(\"log\")]\n");
        this.output.append("    public class Log {\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"records\")]\n");
        this.output.append("        public List<Record> Records { get; set; }\n");
        this.output.append("        \n");
        this.output.append("    }\n");
        this.output.append("        [XmlRoot(\"record\")]\n");
        this.output.append("        public class Record {\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"timestamp\")]\n");
        this.output.append("        public long Timestamp { get; set; }\n");
        this.output.append("        [XmlElement(\"level\")]\n");
        this.output.append("        public int Level { get; set; }\n");
        this.output.append("        [XmlElement(\"message\")]\n");
        this.output.append("        public string Message { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public Record() {\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public override string ToString(){\n");
        // Timestamp is read as milliseconds since the Unix epoch. .NET's ToLocalTime treats an
        // Unspecified DateTime as UTC, so the printed time is the client machine's local clock
        // time. For example, Timestamp 0, Level 1 and Message "m" on a machine set to UTC print
        // "[00:00:00.000][   INFO   ] - m". A null Message makes ToString return null.
        this.output.append("            string pattern = \"HH:mm:ss.fff\";\n");
        this.output.append("            if (Message != null) {\n");
        this.output.append("                StringBuilder sb = new StringBuilder();\n");
        this.output.append("                DateTime date = new DateTime(1970, 1, 1, 0, 0, 0, 0, DateTimeKind.Unspecified);\n");
        this.output.append("                date = date.AddMilliseconds(Timestamp).ToLocalTime();\n");
        this.output.append("                sb.Append(\"[\");\n");
        this.output.append("                sb.Append(date.ToString(pattern));\n");
        this.output.append("                sb.Append(\"]\");\n");
        this.output.append("                sb.Append(\"[\");\n");
        this.output.append("                sb.Append(AppendLevelName(Level));\n");
        this.output.append("                sb.Append(\"] - \");\n");
        this.output.append("                sb.Append(Message);\n");
        this.output.append("                 return sb.ToString();\n");
        this.output.append("            }\n");
        this.output.append("            return null;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        // Maps levels -1 to 3 to names padded to ten characters, so the bracketed level column
        // lines up. Any other level returns null, which StringBuilder.Append adds as nothing.
        this.output.append("        private string AppendLevelName(int level) {\n");
        this.output.append("            if (level == -1) {\n");
        this.output.append("                return \"   ALL    \";\n");
        this.output.append("            }\n");
        this.output.append("            if (level == 0) {\n");
        this.output.append("                return \"  FINEST  \";\n");
        this.output.append("            }\n");
        this.output.append("            if (level == 1) {\n");
        this.output.append("                return \"   INFO   \";\n");
        this.output.append("            }\n");
        this.output.append("            if (level == 2) {\n");
        this.output.append("                return \"  WARNING \";\n");
        this.output.append("            }\n");
        this.output.append("            if (level == 3) {\n");
        this.output.append("                return \"  SEVERE  \";\n");
        this.output.append("            }\n");
        this.output.append("            return null;\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        this.output.append("}\n");
        
        currentFileName = "Log.cs";
        this.writeOutputFile();
    }
    
    /**
     * Emits Progress.cs, which GetProgress deserializes. The value is exposed as ProgressValue
     * because C# does not allow a member to share the name of its enclosing class Progress.
     */
    private void generateProgress() {
        this.writeLicenseHeader();
        
        this.output.append("using System.Xml.Serialization;\n");
        this.output.append("\n");
        this.output.append(namespaceHeader);
        this.output.append("    [XmlRoot(\"progress\")]\n");
        this.output.append("    public class Progress {\n");
        this.output.append("        \n");
        this.output.append("        [XmlElement(\"progress\")]\n");
        this.output.append("        public float ProgressValue { get; set; }\n");
        this.output.append("        [XmlElement(\"finished\")]\n");
        this.output.append("        public bool Finished { get; set; }\n");
        this.output.append("        [XmlElement(\"log\")]\n");
        this.output.append("        public Log Log { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public Progress() {\n");
        this.output.append("        }\n");
        this.output.append("    }\n");
        this.output.append("}\n");

        currentFileName = "Progress.cs";
        this.writeOutputFile();
    }

    /**
     * Emits AssemblyInfo.cs, the only file here written without the license header and without a
     * namespace, since assembly attributes apply at file level. Afterwards currentFileName still
     * names AssemblyInfo.cs until finalizeOutput sets PDFreactor.cs.
     */
    private void generateAssemblyInfo() {
        this.output.append("using System.Reflection;\n");
        this.output.append("using System.Runtime.InteropServices;\n");
        this.output.append("\n");
        this.output.append("[assembly: AssemblyTitle(\"PDFreactor\")]\n");
        this.output.append("[assembly: AssemblyDescription(\"PDFreactor .NET Wrapper\")]\n");
        this.output.append("[assembly: AssemblyConfiguration(\"\")]\n");
        this.output.append("[assembly: AssemblyCompany(\"ExampleSoft\")]\n");
        this.output.append("[assembly: AssemblyProduct(\"PDFreactor\")]\n");
        this.output.append("[assembly: AssemblyCopyright(\"ExampleSoft\")]\n");
        this.output.append("[assembly: AssemblyTrademark(\"PDFreactor\")]\n");
        this.output.append("[assembly: AssemblyCulture(\"\")]\n");
        this.output.append("[assembly: ComVisible(false)]\n");
        this.output.append("[assembly: Guid(\"abd3a257-cf4f-41c7-b217-abe2569e8e2e\")]\n");
        // Both version attributes carry the API version followed by versionSuffix, so an API
        // version N gives "N.0.0".
        this.output.append("[assembly: AssemblyVersion(\""+getApiVersion()+versionSuffix+"\")]\n");
        this.output.append("[assembly: AssemblyFileVersion(\""+getApiVersion()+versionSuffix+"\")]\n");

        currentFileName = "AssemblyInfo.cs";
        this.writeOutputFile();
    }

    /**
     * These definition hooks of the base generator are left empty. All C# this class produces
     * comes from initialize and the helpers it calls.
     */
    @Override
    protected void collectDefinitions() {
        
    }

    @Override
    protected void writeBody() {
        
    }

    @Override
    protected void writeEnum(ApiEnum ae) {
        
    }

    @Override
    protected void writeComplexType(ComplexType type) {
        
    }

    @Override
    protected void writeMethod(String name, String[] types, Object defaultValue, boolean isArray, boolean isRequired, String... descriptions) {
        
    }

    /**
     * Closes the PDFreactor class and the namespace that initialize left open, and names the file.
     * Writing is left to writeOutputFile, which picks up this name.
     */
    @Override
    protected void finalizeOutput() {
        this.output.append("    }\n");
        this.output.append("}\n");
        currentFileName = "PDFreactor.cs";
    }

    /**
     * Returns null. The file names this generator writes come from currentFileName instead.
     */
    @Override
    protected String getFileName() {
        return null;
    }

    /**
     * Convert posts the serialized configuration to the XML form of the convert resource and
     * returns the deserialized Result. trackCookies is true, so appendRequestSetup adds the
     * request-body serialization.
     */
    @Override
    public void appendConvert() {
        this.output.append("        public Result Convert(Configuration configuration) {\n");
        this.appendRequestSetup("post", "/convert", false, false, true);
        this.appendDeserialization("Result");
        this.appendErrorHandling(false, false, true);
        this.output.append("        }\n");
        this.output.append("        \n");
    }
    
    /**
     * Emits the catch blocks and the trailing throw that end each request method, closing the try
     * that appendRequestSetup opened. isBinary is passed to createServerException so binary calls
     * read the error body as text. isAsync and isConvert are added as keys to each ErrorTable
     * entry before its code and message are read.
     */
    private void appendErrorHandling(boolean isAsync, boolean isBinary, boolean isConvert) {
        this.output.append("            } catch (WebException e) {\n");
        this.output.append("                HttpWebResponse response = (HttpWebResponse)e.Response;\n");
        // A timeout or a cancelled request becomes ClientTimeoutException. With no response at all
        // the server was never reached; that message names serviceUrl at run time through the %s
        // substitution in appendThrow.
        this.output.append("                if (e.Status == WebExceptionStatus.Timeout || e.Status == WebExceptionStatus.RequestCanceled) {\n");
        this.output.append("             ");
        this.appendThrow("ClientTimeoutException", "Connection timeout.", false, isBinary);
        this.output.append("                }\n");
        this.output.append("                else if (response == null) {\n");
        this.appendThrow("UnreachableServiceException", "Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running", false, isBinary);
        this.output.append("                }\n");
        this.output.append("                switch ((int) response.StatusCode)\n");
        this.output.append("                {\n");
        // The fragment closes a C# string literal, adds serviceUrl and reopens the literal. Placed
        // inside a message that is emitted between quotes, as the case bodies below do, it reads
        // the client's serviceUrl at run time.
        ErrorTable statusCodeAppender = new ErrorTable();
        statusCodeAppender.setServiceUrl("\" + serviceUrl + \"");
        for (ErrorTable.ErrorEntry status : statusCodeAppender.getErrorEntries()) {
            if (isAsync) {
                status.addKey("async");
            }
            if (isConvert) {
                status.addKey("convertMethod");
            }

            // Each status code becomes one case that throws from the factory. It passes the
            // X-RO-Error-ID header, the response stream, the entry's message or null, and
            // isBinary, which Java appends as a C# true or false literal.
            this.output.append("                    case ");
            this.output.append(status.getCode());
            this.output.append(":\n");

            this.output.append("                        throw PDFreactorWebserviceException.createServerException(");
            this.output.append("response.Headers.Get(\"");
            this.output.append("X-RO-Error-ID");
            this.output.append("\")");
            this.output.append(", ");
            this.output.append("response.GetResponseStream()");
            this.output.append(", ");
            if (status.hasMessage()) {
                this.output.append("\"");
                this.output.append(status.getMessage());
                this.output.append("\"");
            } else {
                this.output.append("null");
            }
            this.output.append(", ");
            this.output.append(isBinary);
            this.output.append(");\n");
        }
        this.output.append("                }\n");
        // XmlSerializer throws InvalidOperationException when a response cannot be deserialized.
        // An inner XmlException or WebException is reported as a timeout; anything else is
        // reported as a general service error.
        this.output.append("            } catch(InvalidOperationException e) {\n");
        this.output.append("                if (e.InnerException is XmlException || e.InnerException is WebException) {\n");
        this.appendThrow("ClientTimeoutException", "Connection timeout.", false, isBinary);
        this.output.append("                }\n");
        this.output.append("                else {\n");
        this.appendThrow("PDFreactorWebserviceException", "PDFreactor Web Service error (status: %s).", false, isBinary);
        this.output.append("                }\n");
        this.output.append("            }\n\n");
        // Reached when a WebException's status code matches no case. It also gives every non-void
        // generated method a final throw, which the C# compiler requires because the try may end
        // without returning.
        this.appendThrow("PDFreactorWebserviceException", "Internal error", false, isBinary);
    }
    
    /**
     * Emits the opening of a request method: the try, the URL, the HttpWebRequest with its headers
     * and cookies, the optional body, and the GetResponse call that leaves a response variable for
     * the body code. method picks the HTTP verb; restCall is the resource path; includeDocumentUrl
     * appends documentId and enables sticky cookies; binaryOutput chooses .bin or .xml;
     * trackCookies adds the configuration body.
     */
    private void appendRequestSetup(String method, String restCall, boolean includeDocumentUrl, boolean binaryOutput, boolean trackCookies) {
        this.output.append("            try {\n");

        // POST methods take a configuration parameter, which is tagged with this client's kind and
        // VERSION before serialization. A null configuration skips the tagging here and is
        // rejected later by the code from appendConfigurationSerialization.
        if ("post".equals(method)) {
            this.output.append("                if (configuration != null) {\n");
            this.output.append("                    configuration.ClientName = \"");
            this.output.append(WebserviceUtils.ClientKind.DOTNET);
            this.output.append("\";\n");
            this.output.append("                    configuration.ClientVersion = VERSION;\n");
            this.output.append("                }\n\n");
        }

        // Worked example: GetDocument with serviceUrl "base/" and documentId "abc" calls
        // resolveRestUrl("base/", "/document/abc.xml"). That gives "base/document/abc.xml", plus
        // "?apiKey=k" when ApiKey is "k".
        this.output.append("                string url = resolveRestUrl(serviceUrl, \"");
        this.output.append(restCall);
        if (includeDocumentUrl) {
            this.output.append("\" + documentId + \"");
        }
        if (binaryOutput) {
            this.output.append(".bin");
        } else {
            this.output.append(".xml");
        }
        this.output.append("\");\n");

        this.output.append("            HttpWebRequest request = (HttpWebRequest)WebRequest.Create(url);\n");

        // A apiDocumentation is required for the cookies added below and for reading server cookies back
        // after the response.
        this.output.append("            if (request.CookieContainer == null) {\n");
        this.output.append("                request.CookieContainer = new CookieContainer();\n");
        this.output.append("            }\n");
        
        this.output.append("            request.Method = \"");
        this.output.append(method.toUpperCase());
        this.output.append("\";\n");
        this.output.append("            request.ContentType = \"application/xml\";\n");

        this.output.append("            request.UserAgent = \"");
        // The standard User-Agent and the X-RO-User-Agent header carry the same text: PDFreactor,
        // the client name, then API v followed by the API version. This text is fixed at
        // generation time.
        this.output.append(String.format("PDFreactor %s API v%s", clientName, getApiVersion()));
        this.output.append("\";\n");

        this.output.append("            request.Headers.Add(\"");
        this.output.append("X-RO-User-Agent");
        this.output.append("\",\"");
        this.output.append(String.format("PDFreactor %s API v%s", clientName, getApiVersion()));
        this.output.append("\");\n");

        this.output.append("            if (Timeout <= 0) {\n");
        this.output.append("                request.Timeout = -1;\n"); //corresponds to InfiniteTimeout
        this.output.append("            }\n");
        this.output.append("            else {\n");
        this.output.append("                request.Timeout = Timeout;\n");
        this.output.append("            }\n");
        // .NET refuses restricted headers such as Host or Content-Length in Headers.Add. Those
        // names are routed to CheckRestrictedHeader, which sets the matching typed property
        // instead.
        this.output.append("            if (headers != null) {\n");
        this.output.append("                foreach (string name in headers.Keys) {\n");
        this.output.append("                    if (WebHeaderCollection.IsRestricted(name)) {\n");
        this.output.append("                        CheckRestrictedHeader(request, name);\n");
        this.output.append("                    }\n");
        this.output.append("                    else {\n");
        this.output.append("                        request.Headers.Add(name, headers.Get(name));\n");
        this.output.append("                    }\n");
        this.output.append("                }\n");
        this.output.append("            }\n");
        
        this.output.append("            if (cookies != null) {\n");
        this.output.append("                foreach (string name in cookies.Keys) {\n");
        this.output.append("                    request.CookieContainer.Add(new System.Net.Cookie(name, cookies.Get(name)));\n");
        this.output.append("                }\n");
        this.output.append("            }\n");
        
        // For document calls, the cookies ConvertAsync saved for that documentId are added to the
        // request. For the plain document resource the entry is then dropped: a GET keeps it only
        // when the conversion asked to keep the document, and a DELETE always removes it. Progress
        // and metadata calls leave the entry in place.
        if (includeDocumentUrl) {
            this.output.append("             if (stickyMap.ContainsKey(documentId)) {\n");
            this.output.append("                foreach (System.Net.Cookie cookie in stickyMap[documentId].GetStickyCookies()) {\n");
            this.output.append("                    request.CookieContainer.Add(cookie);\n");
            this.output.append("                }\n");

            if (restCall.equals("/document/")) {
                if (!method.equals("delete")) {
                    this.output.append("                    if (stickyMap.ContainsKey(documentId) && !stickyMap[documentId].HasKeepDocumentProperty) {\n");
                }
                this.output.append("                    stickyMap.Remove(documentId);\n");
                if (!method.equals("delete")) {
                    this.output.append("                    }\n");
                }
            }
            this.output.append("            }\n");
        }
        // Only the convert calls pass trackCookies, so only they write a request body.
        if (trackCookies) {
            this.appendConfigurationSerialization();
        }
        this.output.append("               \n");
        // GetResponse throws WebException for error status codes, timeouts and unreachable hosts.
        // That is how control reaches the catch blocks emitted by appendErrorHandling.
        this.output.append("            HttpWebResponse response = (HttpWebResponse)request.GetResponse();\n");
        if (method.equals("get")) {
            this.output.append("            ");
        }
    }
    
    /**
     * ConvertAsBinary comes in two forms. One buffers the whole response body in memory and
     * returns it as a byte array. The other copies the body straight to the caller's stream and
     * then closes that stream.
     */
    @Override
    public void appendConvertAsBinary() {
        this.output.append("        public byte[] ConvertAsBinary(Configuration configuration) {\n");
        this.appendRequestSetup("post", "/convert", false, true, true);

        this.output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
        this.output.append("            MemoryStream ms = new MemoryStream();\n");
        this.output.append("            br.BaseStream.CopyTo(ms);\n");
        this.output.append("            br.Close();\n");
        // MemoryStream.ToArray still returns the contents after Close, so closing ms before the
        // return loses nothing.
        this.output.append("            ms.Close();\n");
        
        this.output.append("            response.GetResponseStream().Close();\n");
        this.output.append("            return ms.ToArray();\n");
        this.appendErrorHandling(false, true, true);
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public void ConvertAsBinary(Configuration configuration, Stream stream) {\n");
        this.appendRequestSetup("post", "/convert", false, true, true);

        this.output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
        this.output.append("            br.BaseStream.CopyTo(stream);\n");
        this.output.append("            br.Close();\n");
        this.output.append("            stream.Close();\n");
        
        this.output.append("            response.GetResponseStream().Close();\n");
        this.output.append("            return;\n");
        this.appendErrorHandling(false, true, true);
        this.output.append("        }\n");
        this.output.append("        \n");
    }
    
    /**
     * ConvertAsync starts a conversion and returns its documentId without waiting for the
     * document. Any cookies present on the request afterwards are saved in stickyMap under that
     * id, so GetProgress, GetDocument and the other document calls can resend them.
     */
    @Override
    public void appendConvertAsync() {
        this.output.append("        public string ConvertAsync(Configuration configuration) {\n");
        this.output.append("            string documentId = null;\n");
        this.appendRequestSetup("post", "/convert/async", false, false, true);
        
        // The Location header carries the new document's address, and everything after its last
        // slash is the id. A value ending in "/document/abc" yields "abc".
        this.output.append("            documentId = response.Headers.Get(\"Location\");\n");
        this.output.append("            documentId = documentId.Substring(documentId.LastIndexOf('/') + 1);\n");
        // HttpWebRequest stores cookies set by the response in its CookieContainer, so this count
        // includes server cookies. Only then is an entry created, holding those cookies and
        // configuration.KeepDocument, which counts as false when it has no value. configuration is
        // not null here, because the serialization step would already have thrown
        // NoConfigurationException.
        this.output.append("            if (request.CookieContainer.GetCookies(request.RequestUri).Count != 0) {\n");
        this.output.append("                bool keepDocument = false;\n");
        this.output.append("                if (configuration.KeepDocument.HasValue) {\n");
        this.output.append("                    keepDocument = configuration.KeepDocument.GetValueOrDefault();\n");
        this.output.append("                }\n");

        this.output.append("                if (!stickyMap.ContainsKey(documentId)) {\n");
        this.output.append("                    stickyMap.Add(documentId, new StickyCookieContainer(request.CookieContainer.GetCookies(request.RequestUri), keepDocument));\n");
        this.output.append("                }\n");

        this.output.append("                foreach (System.Net.Cookie cookie in request.CookieContainer.GetCookies(request.RequestUri)) {\n");
        this.output.append("                    if (cookie.Value != null) {\n");
        this.output.append("                        stickyMap[documentId].GetStickyCookies().Add(request.CookieContainer.GetCookies(request.RequestUri));\n");
        this.output.append("                    }\n");
        this.output.append("                }\n");
        this.output.append("            }\n");
        this.output.append("            response.GetResponseStream().Close();\n");
        this.output.append("            return documentId;\n");
        this.appendErrorHandling(true, false, true);
        this.output.append("        }\n");
        this.output.append("        \n");
    }
    
    /**
     * GetProgress sends a GET to the progress resource for documentId and returns the deserialized
     * Progress. It resends the saved cookies without ever removing the sticky entry.
     */
    @Override
    public void appendGetProgress() {
        this.output.append("        public Progress GetProgress(string documentId) {\n");
        this.output.append("            if (documentId == null) {\n");
        this.output.append("                try {\n");
        this.appendThrow("DocumentNotFoundException", "No conversion was triggered", false, false);
        this.output.append("                } catch(Exception e) {}\n");
        this.output.append("            }\n");
        this.appendRequestSetup("get", "/progress/", true, false, false);
        this.appendDeserialization("Progress");
        this.appendErrorHandling(false, false, false);
        this.output.append("        }\n");
    }
    
    /**
     * GetDocument sends a GET to the XML form of the document resource and returns the
     * deserialized Result. After resending the saved cookies, it drops the documentId's entry
     * unless the conversion kept the document.
     */
    @Override
    public void appendGetDocument() {
        this.output.append("        public Result GetDocument(string documentId) {\n");
        this.output.append("            if (documentId == null) {\n");
        this.output.append("                try {\n");
        this.appendThrow("DocumentNotFoundException", "No conversion was triggered", false, false);
        this.output.append("                } catch(Exception e) {}\n");
        this.output.append("            }\n");
        this.appendRequestSetup("get", "/document/", true, false, false);
        this.appendDeserialization("Result");
        this.appendErrorHandling(false, false, false);
        this.output.append("        }\n");
    }
    
    /**
     * Works like GetDocument against the metadata resource, but the sticky entry always stays.
     * Metadata can therefore be fetched before the document itself without losing the saved
     * cookies.
     */
    @Override
    public void appendGetDocumentMetadata() {
        this.output.append("        public Result GetDocumentMetadata(string documentId) {\n");
        this.output.append("            if (documentId == null) {\n");
        this.output.append("                try {\n");
        this.appendThrow("DocumentNotFoundException", "No conversion was triggered", false, false);
        this.output.append("                } catch(Exception e) {}\n");
        this.output.append("            }\n");
        this.appendRequestSetup("get", "/document/metadata/", true, false, false);
        this.appendDeserialization("Result");
        this.appendErrorHandling(false, false, false);
        this.output.append("        }\n");
    }
    
    /**
     * Binary forms of GetDocument, requesting the .bin resource. Like ConvertAsBinary, one returns
     * a byte array and the other copies into the caller's stream and closes it. Error bodies are
     * read as plain text.
     */
    @Override
    public void appendGetDocumentAsBinary() {
        this.output.append("        public byte[] GetDocumentAsBinary(string documentId) {\n");
        this.output.append("            if (documentId == null) {\n");
        this.output.append("                try {\n");
        this.appendThrow("DocumentNotFoundException", "No conversion was triggered", false, true);
        this.output.append("                } catch(Exception e) {}\n");
        this.output.append("            }\n");
        this.appendRequestSetup("get", "/document/", true, true, false);

        this.output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
        this.output.append("            MemoryStream ms = new MemoryStream();\n");
        this.output.append("            br.BaseStream.CopyTo(ms);\n");
        this.output.append("            br.Close();\n");
        this.output.append("            ms.Close();\n");
        
        this.output.append("            response.GetResponseStream().Close();\n");
        this.output.append("            return ms.ToArray();\n");
        this.appendErrorHandling(false, true, false);
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public void GetDocumentAsBinary(string documentId, Stream stream) {\n");
        this.output.append("            if (documentId == null) {\n");
        this.output.append("                try {\n");
        this.appendThrow("DocumentNotFoundException", "No conversion was triggered", false, true);
        this.output.append("                } catch(Exception e) {}\n");
        this.output.append("            }\n");
        this.appendRequestSetup("get", "/document/", true, true, false);

        this.output.append("            BinaryReader br = new BinaryReader(response.GetResponseStream());\n");
        this.output.append("            br.BaseStream.CopyTo(stream);\n");
        this.output.append("            br.Close();\n");
        this.output.append("            stream.Close();\n");
        
        this.output.append("            response.GetResponseStream().Close();\n");
        this.output.append("            return;\n");
        this.appendErrorHandling(false, true, false);
        this.output.append("        }\n");
        this.output.append("        \n");
    }
    
    /**
     * DeleteDocument sends a DELETE to the document resource and always removes the documentId's
     * sticky entry. The response body is discarded.
     */
    @Override
    public void appendDeleteDocument() {
        this.output.append("        public void DeleteDocument(string documentId) {\n");
        this.output.append("            if (documentId == null) {\n");
        this.output.append("                try {\n");
        this.appendThrow("DocumentNotFoundException", "No conversion was triggered", false, false);
        this.output.append("                } catch(Exception e) {}\n");
        this.output.append("            }\n");
        this.appendRequestSetup("delete", "/document/", true, false, false);
        this.output.append("            response.Close();\n");
        this.output.append("            return;\n");
        this.appendErrorHandling(false, false, false);
        this.output.append("        }\n");
    }
    
    /**
     * GetVersion sends a GET to the version resource and returns the server's Version. No document
     * id or configuration is involved.
     */
    @Override
    public void appendGetVersion() {
        this.output.append("        public Version GetVersion() {\n");
        this.appendRequestSetup("get", "/version", false, false, false);
        this.appendDeserialization("Version");
        this.appendErrorHandling(false, false, false);
        this.output.append("        }\n");
    }
    
    /**
     * GetStatus returns nothing. Reaching response.Close means the service answered with a success
     * status; any failure surfaces as one of the exceptions from appendErrorHandling.
     */
    @Override
    public void appendGetStatus() {
        this.output.append("        public void GetStatus() {\n");
        this.appendRequestSetup("get", "/status", false, false, false);
        this.output.append("response.Close();\n");
        this.output.append("            return;\n");
        this.appendErrorHandling(false, false, false);
        this.output.append("        }\n");
        this.output.append("        \n");
    }
    
   
    
    /**
     * Unlike the request methods, these URL helpers join serviceUrl and documentId directly,
     * without resolveRestUrl. No trailing slash is trimmed and no apiKey is added, so serviceUrl
     * "base" and id "abc" give "base/progress/abc".
     */
    @Override
    public void appendGetProgressUrl() {
        this.output.append("        public string GetProgressUrl(string documentId) {\n");
        this.output.append("            return serviceUrl + \"/progress/\" + documentId;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
    }
    
    /**
     * Built the same way as GetProgressUrl, so "base" and "abc" give "base/document/abc".
     */
    @Override
    public void appendGetDocumentUrl() {
        this.output.append("        public string GetDocumentUrl(string documentId) {\n");
        this.output.append("            return serviceUrl + \"/document/\" + documentId;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
    }
    
	/**
	 * Emits GetClientVersion, which returns the VERSION constant fixed at generation time.
	 */
	@Override
    public void appendVersionConstant() {
        this.output.append("        public int GetClientVersion() {\n");
        this.output.append("            return VERSION;\n");
        this.output.append("        }\n");
    }

    /**
     * Headers() returns the client's own collection field, which every request reads. Names a
     * caller adds to it are therefore sent with all later requests.
     */
    @Override
    public void appendExtras() {
        this.output.append("        public NameValueCollection Headers() {\n");
        this.output.append("            return headers;\n");
        this.output.append("        }\n");
    }

    /**
     * Cookies() likewise returns the cookie collection field that appendRequestSetup adds to each
     * request.
     */
    @Override
    public void appendTrailer() {
        this.output.append("        public NameValueCollection Cookies() {\n");
        this.output.append("            return cookies;\n");
        this.output.append("        }\n");
    }
    
    /**
     * When ApiKey is not null, resolveRestUrl appends it to every request URL as the apiKey query
     * parameter.
     */
    @Override
    public void appendClose() {
        this.output.append("        public String ApiKey { set; get; }\n");
    }
    
    /**
     * Emits the request-body step for convert calls. A null configuration raises
     * NoConfigurationException; the generated catch blocks handle only WebException and
     * InvalidOperationException, so it reaches the caller unchanged. Otherwise the configuration
     * is serialized as XML in xmlNamespace into the request stream, and closing the writer
     * completes the body before GetResponse.
     */
    private void appendConfigurationSerialization() {
        this.output.append("            if (configuration == null) {\n");
        this.appendThrow("NoConfigurationException", "No configuration was supplied to the operation.", false, false);
        this.output.append("            }\n");
        this.output.append("                StreamWriter sw = new StreamWriter(request.GetRequestStream());\n");
        this.output.append("                XmlSerializer serializer = new XmlSerializer(typeof(Configuration), \"");
        this.output.append(xmlNamespace);
        this.output.append("\");\n");
        this.output.append("                serializer.Serialize(sw, configuration);\n");
        this.output.append("                sw.Close();");
    }
    
    /**
     * Emits the success path for XML responses: deserialize className from the response stream in
     * xmlNamespace, close the stream and return. A body that cannot be deserialized makes
     * Deserialize throw InvalidOperationException, which the catch from appendErrorHandling
     * handles.
     */
    private void appendDeserialization(String className) {
        this.output.append("            XmlSerializer deserializer = new XmlSerializer(typeof(");
        this.output.append(className);
        this.output.append("), \"");
        this.output.append(xmlNamespace);
        this.output.append("\");\n");
        this.output.append("            ");
        this.output.append(className);
        this.output.append(" result = ");
        this.output.append("(");
        this.output.append(className);
        this.output.append(")deserializer.Deserialize(response.GetResponseStream());\n");
        this.output.append("            response.GetResponseStream().Close();\n");
        this.output.append("            return result;\n");
    }
    
    /**
     * Emits a C# throw statement for the given class and message. A %s in the message becomes a
     * run-time concatenation of serviceUrl. With includeResult, the current response is read first
     * and passed along: as a second argument for XML, or appended after a colon for binary. For
     * example, ("ClientTimeoutException", "Connection timeout.", false, false) emits throw new
     * ClientTimeoutException("Connection timeout.");
     */
    private void appendThrow(String exception, String exceptionMessage, boolean includeResult, boolean binaryOutput) {
        if (includeResult) {
            if (binaryOutput) {
                this.output.append("                    String errorMessage = \"\";\n");
                this.output.append("                    using (Stream stream = response.GetResponseStream())\n");
                this.output.append("                    {\n");
                this.output.append("                       StreamReader reader = new StreamReader(stream, System.Text.Encoding.UTF8);\n");
                this.output.append("                       errorMessage = reader.ReadToEnd();\n");
                this.output.append("                    }\n");
                this.output.append("                    response.GetResponseStream().Close();\n");
            }
            else {
                this.output.append("                    XmlSerializer deserializer = new XmlSerializer(typeof(Result), \"");
                this.output.append(xmlNamespace);
                this.output.append("\");\n");
            }
        }
        // The deserializer declared above is used only in the XML case. In the binary case the
        // body has already been read into errorMessage.
        if (includeResult && !binaryOutput) {
            this.output.append("                    Result result = (Result)deserializer.Deserialize(response.GetResponseStream());\n");
            this.output.append("                    response.GetResponseStream().Close();\n");
        }
        this.output.append("                    throw new ");
        this.output.append(exception);
        this.output.append("(");
        if (exceptionMessage != null) {
            this.output.append("\"");
            // Example: "Error at %s" is emitted as "Error at " + serviceUrl + "", so the URL is
            // read when the exception is built.
            if (exceptionMessage.contains("%s")) {
                this.output.append(exceptionMessage.replace("%s", "\" + serviceUrl + \""));
            } else {
                this.output.append(exceptionMessage);
            }
            if (!exceptionMessage.endsWith("e")) {
                this.output.append("\"");
            }
            
            if (includeResult && !binaryOutput) {
                this.output.append(", ");
            }
        }
        // For binary output the error text is joined to the message, giving "msg"+":
        // "+errorMessage. For XML the deserialized result becomes the second constructor argument.
        if (includeResult) {
            if (binaryOutput) {
                if (exceptionMessage != null) {
                    this.output.append("+\": \"+");
                }
                this.output.append("errorMessage");
            }
            else {
                this.output.append("result");
            }
        }
        this.output.append(");\n");
    }
    
    /**
     * Timeout is in milliseconds. The constructors set it to defaultTimeout, and
     * appendRequestSetup turns values of zero or less into an infinite request timeout.
     */
    private void appendTimeout() {
        this.output.append("        public int Timeout { set; get; }\n");
        this.output.append("        \n");
    }
    
    /**
     * Emits one exception class with the same four constructors as the base exception, each
     * forwarding its arguments to the superclass. The Result constructor forwards only
     * result.Error, so the chain ends in the base class's string constructor. That constructor
     * creates a fresh Result holding the text instead of keeping the one passed in.
     */
    private void appendExceptionClass(String subClass, String superClass) {
        this.output.append("    public class ");
        this.output.append(subClass);
        this.output.append(" : ");
        this.output.append(superClass);
        this.output.append(" {\n");
        this.output.append("        public ");
        this.output.append(subClass);
        this.output.append("(Result result) \n");
        this.output.append("            : base(result.Error) {\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public ");
        this.output.append(subClass);
        this.output.append("(string message) \n");
        this.output.append("            : base(message) {\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public ");
        this.output.append(subClass);
        this.output.append("(string message, Result result) \n");
        this.output.append("            : base(message, result) {\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public ");
        this.output.append(subClass);
        this.output.append("(string message, Exception innerException) \n");
        this.output.append("            : base(message, innerException) {\n");
        this.output.append("        }\n");
        this.output.append("    }\n\n");
    }
    
    /**
     * Joins base URL and resource with one slash, then adds the apiKey parameter. "base/" plus
     * "/version.xml" gives "base/version.xml", and "base" gives the same. Only one trailing slash
     * is removed, so a base ending in two slashes keeps the first.
     */
    private void appendResolveRestUrl() {
        this.output.append("        private string resolveRestUrl(string webserviceUrl, string resource) {\n");
        this.output.append("            if (webserviceUrl.EndsWith(\"/\")) {\n");
        this.output.append("                webserviceUrl = webserviceUrl.Remove(webserviceUrl.Length - 1) + resource;\n");
        this.output.append("            }\n");
        this.output.append("            else {\n");
        this.output.append("                webserviceUrl += resource;\n");
        this.output.append("            }\n");
        this.output.append("            if (ApiKey != null)\n");
        this.output.append("            {\n");
        this.output.append("                webserviceUrl += \"?apiKey=\" + ApiKey;\n");
        this.output.append("            }\n");
        this.output.append("            return webserviceUrl;\n");
        this.output.append("        }\n");
    }

    /**
     * Holds the cookies saved for one asynchronous conversion and whether it asked to keep the
     * document. HasKeepDocumentProperty decides whether GetDocument drops the entry.
     */
    private void appendStickyCookieContainer() {
        this.output.append("    private class StickyCookieContainer {\n");
        this.output.append("        \n");
        this.output.append("        private CookieCollection stickyCookies;\n");
        this.output.append("        public bool HasKeepDocumentProperty { get; set; }\n");
        this.output.append("        \n");
        this.output.append("        public StickyCookieContainer(CookieCollection stickyCookies, bool keepDocument) {\n");
        this.output.append("            this.stickyCookies = stickyCookies;\n");
        this.output.append("            HasKeepDocumentProperty = keepDocument;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("        public CookieCollection GetStickyCookies() {\n");
        this.output.append("            return stickyCookies;\n");
        this.output.append("        }\n");
        this.output.append("        \n");
        this.output.append("    }\n");
    }

    /**
     * Sets each known restricted header through the HttpWebRequest property .NET provides for it.
     * Content-Length, Date and If-Modified-Since are parsed from text; any exception, including a
     * parse failure, is caught and the header left unset. Restricted names with no branch here
     * leave the request unchanged. A Proxy-Connection value is used as a proxy address.
     */
    private void appendCheckRestrictedHeader() {
        this.output.append("    private void CheckRestrictedHeader(HttpWebRequest request, string name) {\n");
        this.output.append("        string lcName = name.ToLower();\n");
        this.output.append("        try {\n");
        this.output.append("            if (lcName.Equals(\"accept\")) {\n");
        this.output.append("                request.Accept = headers.Get(name);\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"connection\")) {\n");
        this.output.append("                request.Connection = headers.Get(name);\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"content-length\")) {\n");
        this.output.append("                request.ContentLength = long.Parse(headers.Get(name));\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"date\")) {\n");
        this.output.append("                request.Date = DateTime.Parse(headers.Get(name));\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"expect\")) {\n");
        this.output.append("                request.Expect = headers.Get(name);\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"host\")) {\n");
        this.output.append("                request.Host = headers.Get(name);\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"if-modified-since\")) {\n");
        this.output.append("                request.IfModifiedSince = DateTime.Parse(headers.Get(name));\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"referer\")) {\n");
        this.output.append("                request.Referer = headers.Get(name);\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"transfer-encoding\")) {\n");
        this.output.append("                request.TransferEncoding = headers.Get(name);\n");
        this.output.append("            }\n");
        this.output.append("            else if (lcName.Equals(\"proxy-connection\")) {\n");
        this.output.append("                request.Proxy = new WebProxy (headers.Get(name));\n");
        this.output.append("            }\n");
        this.output.append("        } catch (Exception e) {}\n");
        this.output.append("    }\n");
    }

    /**
     * Writes the buffer to currentFileName inside the src folder and creates the folders and file
     * on first use. Text is encoded with the platform default charset, as String.getBytes without
     * arguments does. Errors are printed, not thrown, and the buffer is cleared afterwards either
     * way.
     */
    @Override
    protected void writeOutputFile() {
        // With no file name yet, nothing is written and the buffer keeps its contents.
        if (currentFileName == null) {
            return;
        }

        File outputDir = new File(outputDirectory, sourceDirectory);
        File currentFile = new File(outputDir, currentFileName);
        System.out.println("PATH: "+currentFile.getAbsolutePath());
        if (!currentFile.exists()) {
            try {
                outputDir.mkdirs();
                currentFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }   

        try {
            FileOutputStream fos = new FileOutputStream(currentFile);
            fos.write(this.output.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing here separates one generated file from the next; without it, every later file
        // would repeat the text of the earlier ones.
        this.output.setLength(0);
    }
    
    /**
     * Runs the C# code generator from the codegen package into the same src folder with the same
     * API version. It is named in full because this class's own superclass has the same simple
     * name, ApiGenerator.
     */
    private void generateRestSources() {
    	com.dallator.pdfreactor.webservice.codegen.ApiGenerator.createGeneratorWithVersion(CSharpGenerator.class, new File(outputDirectory, sourceDirectory).toString(), getApiVersion()).run();
    }
    
    /**
     * Writes the license notice into the restDirectory folder, replacing %%NAME%% with the client
     * name and %%VERSION%% with the API version. It writes to its own stream, not the output
     * buffer, so it leaves the buffer's text untouched. Errors are printed, and the stream is
     * closed in finally.
     */
    private void writeNotice() {
    	File output = new File(outputDirectory, noticeFile);
    	FileOutputStream os = null;
    	System.out.println("PATH: "+output.getAbsolutePath());
    	try {
    		os = new FileOutputStream(output);
    		String text = this.getLicenseText();
    		text = text.replace("%%NAME%%", getLanguageName());
    		text = text.replace("%%VERSION%%", getApiVersion()+"");
    		os.write(text.getBytes());
    		os.flush();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    	    if (os != null) {
    		try {
    			os.close();
    		} catch(Exception e) {}
    	    }
    	}
    }
   

    /**
     * These three return the opening, the line prefix and the closing of a C# block comment, so
     * any text framed with them is a valid comment in the generated .cs files.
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
	 * Name substituted for %%NAME%% in the notice; it is the .NET client's display name.
	 */
	@Override
	protected String getLanguageName() {
		return clientName;
	}
}
