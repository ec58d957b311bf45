/*
 * Generates the source of a PHP client class for the PDFreactor web service by appending PHP text
 * to the inherited output buffer. collectDefinitions writes the opening tag, license header,
 * namespace and the PDFreactor class with its constructor, then calls the append methods in a
 * fixed order and closes the class; writeBody adds the closing PHP tag. Each request method writes
 * its own signature, then calls writeCall, which forwards to writeRequest to inline the URL,
 * header, cookie, HTTP-context and status-handling code. writeStatusChecks supplies the
 * status-to-exception chain, and writeRequest closes its last branch.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;

import java.io.File;

public class PhpClientWriter extends ApiGenerator implements PerlSections {


    /**
     * Written as the PHP namespace, so the separators are backslashes; each doubled backslash in
     * the Java literal emits one.
     */
    public static final String namespacePath = "com\\dallator\\pdfreactor\\webservice\\client";

    /**
     * The display name is used for the output directory, the User-Agent text and getLanguageName,
     * so all three stay in step.
     */
    private static final String clientName = WebserviceUtils.ClientKind.PHP.getDisplayName();

    @Override
    protected void collectDefinitions() {
        output.append("<?php\n");
        writeLicenseHeader();

        output.append("namespace ").append(namespacePath).append(";\n\n");
        output.append("class PDFreactor {\n");
        // Generated public properties: the service base URL, extra request headers and extra
        // cookies that every generated request reads.
        output.append("    var $url;\n");
        output.append("    var $headers;\n");
        output.append("    var $cookies;\n");
        // The default appears twice because PHP only uses a parameter default when the argument is
        // omitted; an explicit null is caught by the check below.
        output.append("    function __construct($url = \"").append("http://localhost:9423/service/rest").append("\") {\n");
        output.append("        $this->url = $url;\n");
        output.append("        if ($url == null) {\n");
        output.append("            $this->url = \"").append("http://localhost:9423/service/rest").append("\";\n");
        output.append("        }\n");
        output.append("        $this->headers = array();\n");
        output.append("        $this->cookies = array();\n");
        // apiKey and stickyMap are assigned without a var declaration. stickyMap is keyed by
        // document id and holds that document's cookies and its keepDocument flag.
        output.append("        $this->apiKey = null;\n");
        output.append("        $this->stickyMap = array();\n");
        output.append("    }\n"); //end of the php class constructor method

        // Method order here is the order of functions in the generated class; VERSION is emitted
        // after the request methods, which PHP allows because class constants resolve at run time.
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
        appendVersionConstant();
        appendExtras();
        appendTrailer();
        appendClose();

        // Closes the class brace, so it must come after every append call that writes class
        // members.
        output.append("}\n"); //end of the php class scope
    }

    /**
     * Reorders its arguments to match writeRequest, whose fromBinary and isPostFile come in the
     * opposite order, and always passes isAsync as false.
     */
    private void writeCall(String method, String path, boolean hasDocId, boolean isPostFile, boolean fromBinary) {
        writeRequest(method, path, hasDocId, fromBinary,isPostFile, false);
    }

    /**
     * The emitted code assumes the enclosing PHP function has $config for post, $documentId when
     * hasDocId is set, and $wh when fromBinary is set. It leaves $result and $http_response_header
     * for the caller's trailing code to use.
     */
    private void writeRequest(String method, String path, boolean hasDocId, boolean fromBinary, boolean isPostFile, boolean isAsync) {
        // Guards against calling a document method before convertAsync has produced an id.
        if (hasDocId) {
            output.append("        if (is_null($documentId)) {\n");
            output.append("            throw new \\Exception(\"No conversion was triggered.\");\n");
            output.append("        }\n");
        }
        // Builds a concatenation inside the PHP string. For path "/document" with hasDocId and
        // fromBinary, the emitted line is $url = $this->url ."/document/" . $documentId . ".bin";.
        output.append("        $url = $this->url ." + "\"");
        output.append(path);
        if (hasDocId) {
            output.append("/\"" + " . $documentId . " + "\"");
        }
        if (fromBinary) {
            output.append(".bin");
        } else {
            output.append(".json");
        }
        output.append("\";\n");
        // The API key travels only as a query parameter, never as a header.
        output.append("        if (!is_null($this->apiKey)) {\n");
        output.append("            $url .= \"?apiKey=\" . $this->apiKey;\n");
        output.append("        }\n");
        // Only post requests carry a config body, so only they are stamped with client name and
        // version.
        if (method.equals("post")) {
            output.append("        if (!is_null($config)) {\n");
            // Appends the enum constant itself, so its toString form is used here, not the display
            // name held in clientName.
            output.append("            $config['clientName'] = \"").append(WebserviceUtils.ClientKind.PHP).append("\";\n");
            output.append("            $config['clientVersion'] = PDFreactor::VERSION;\n");
            output.append("        }\n");
        }
        output.append("        $headerStr = '';\n");
        output.append("        $cookieStr = '';\n");
        output.append("        if (!empty($this->headers)) {\n");
        output.append("            foreach ($this->headers as $name => $value) {\n");
        output.append("                $lcName = strtolower($name);\n");
        // These three names are skipped because the generated code sets Content-Type and
        // User-Agent itself; the comparison is case-insensitive through strtolower.
        output.append("                if ($lcName !== \"user-agent\" && $lcName !== \"content-type\" && $lcName !== \"range\") {\n");
        output.append("                    $headerStr .= $name . \": \" . $value . \"\\r\\n\";\n");
        output.append("                }\n");
        output.append("            }\n");
        output.append("        }\n");
        output.append("        if (!empty($this->cookies)) {\n");
        output.append("            foreach ($this->cookies as $name => $value) {\n");
        output.append("                $cookieStr .= $name . \"=\" . $value . \"; \";\n");
        output.append("            }\n");
        output.append("        }\n");
        // Adds the cookies recorded by convertAsync for this document, so follow-up requests carry
        // the same session cookies.
        if (hasDocId) {
            output.append("        if (!empty($this->stickyMap[$documentId])) {\n");
            output.append("            foreach ($this->stickyMap[$documentId]['cookies'] as $name => $value) {\n");
            output.append("                $cookieStr .= $name . \"=\" . $value . \"; \";\n");
            output.append("            }\n");
            output.append("        }\n");
            // Only paths ending in "document" clear the sticky entry, so "/document/metadata" and
            // "/progress" keep it. A delete always drops the entry; a get drops it unless
            // keepDocument was set to true.
            if (path.endsWith("document")) {
                if (method.equalsIgnoreCase("delete")) {
                    output.append("        if (!empty($this->stickyMap[$documentId])) {\n");
                } else {
                    output.append("        if (!empty($this->stickyMap[$documentId]) && $this->stickyMap[$documentId]['keepDocument'] != true) {\n");
                }
                output.append("            unset($this->stickyMap[$documentId]);\n");
                output.append("        }\n");
            }
        }
        output.append("        $headerStr .= \"Content-Type: application/json\\r\\n\";\n");
        // The same agent string goes into both User-Agent and X-RO-User-Agent, e.g. "PDFreactor
        // <display name> API v<api version>".
        output.append("        $headerStr .= \"User-Agent: ").append(String.format("PDFreactor %s API v%s",clientName,getApiVersion())).append("\\r\\n\";\n");
        output.append("        $headerStr .= \"").append("X-RO-User-Agent").append(": ").append(String.format("PDFreactor %s API v%s",clientName,getApiVersion())).append("\\r\\n\";\n");
        output.append("        if (!empty($this->cookies) || !empty($cookieStr)) {\n");
        // Each cookie was appended as "name=value; ", so cutting the last two characters removes
        // the trailing separator. This header is written last, so it needs no closing line break.
        output.append("            $headerStr .= \"Cookie: \" . substr($cookieStr, 0, -2);\n");
        output.append("        }\n");
        output.append("        $options = array(\n");
        output.append("            'http' => array(\n");
        output.append("                'header'  => $headerStr,\n");
        // Redirects are disabled, and ignore_errors keeps error responses readable, so the body of
        // a 4xx or 5xx reply can be put into the exception text.
        output.append("                'follow_location' => false,\n");
        output.append("                'max_redirects' => 0,\n");
        output.append("                'method'  => '").append(method.toUpperCase()).append("',\n");
        if (method.equalsIgnoreCase("post")) {
            output.append("                'content' => json_encode($config),\n");
        }
        output.append("                'ignore_errors' => true\n");
        output.append("            ),\n");
        output.append("        );\n");
        output.append("        $context = stream_context_create($options);\n");
        output.append("        $result = null;\n");
        output.append("        $errorMode = true;\n");
        // When no HTTP response arrives, PHP leaves $http_response_header unset, which is the
        // signal for a connection failure; error_get_last then supplies the message.
        output.append("        $rh = fopen($url, false, false, $context);\n");
        output.append("        if (!isset($http_response_header)) {\n");
        output.append("            $lastError = error_get_last();\n");
        output.append("            throw new \\Exception('").append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
                "' . $this->url . '", "' . $lastError['message'] . '")).append("');\n");
        output.append("        }\n");
        // Reads the three digits after the "HTTP/x.y " prefix: "HTTP/1.1 202 Accepted" gives
        // substr from index 9 of length 3, "202", so status 202.
        output.append("        $status = intval(substr($http_response_header[0], 9, 3));\n");
        output.append("        if ($status >= 200 && $status <= 204) {\n");
        output.append("            $errorMode = false;\n");
        output.append("        }\n");
        // With a write handle and a success status the body is not read here; it is streamed to
        // $wh after the status checks instead.
        if (fromBinary) {
            output.append("        if ($errorMode || $wh == null) {\n");
            output.append("            $result = stream_get_contents($rh);\n");
            output.append("            fclose($rh);\n");
            output.append("        }\n");
        } else {
            output.append("        $result = stream_get_contents($rh);\n");
            output.append("        fclose($rh);\n");
        }

        // The chain from writeStatusChecks ends with an open brace, which the following else-if
        // closes. Any status above 400 not matched earlier still throws.
        writeStatusChecks(isAsync, isPostFile, fromBinary);
        output.append("        } else if ($status > 400) {\n");
        output.append("            throw new \\Exception('").append(String.format("PDFreactor Web Service error (status: %s).", "' . $status . '")).append("');\n");
        output.append("        }\n");

        if (fromBinary) {
            output.append("        if (!$errorMode && $wh != null) {\n");
            // Copies in 1024-byte chunks until end of stream; a failed fwrite makes the generated
            // function return null without closing either handle.
            output.append("            while (!feof($rh)) {\n");
            output.append("                if (fwrite($wh, fread($rh, 1024)) === FALSE) {\n");
            output.append("                    return null;\n");
            output.append("                }\n");
            output.append("            }\n");
            output.append("            fclose($rh);\n");
            output.append("            fclose($wh);\n");
            output.append("        }\n");
        }
    }

    // Emits the if/else-if chain that turns known HTTP status codes into PHP exceptions.
    private void writeStatusChecks(boolean isAsync, boolean isPostFile, boolean fromBinary) {
        // Counts emitted branches so that only the first is a plain if and later ones are chained
        // with "} else ".
        int index = 0;
        ErrorTable table = new ErrorTable();
        // The URL is inserted as a PHP concatenation fragment, so messages that mention it embed
        // the runtime $this->url.
        table.setServiceUrl("' . $this->url . '");
        for (ErrorTable.ErrorEntry status : table.getErrorEntries()) {
            // The extra keys are added to each entry before its message is read, so they can
            // affect the text that getMessage returns.
            if (isAsync) {
                status.addKey("async");
            }
            if (isPostFile) {
                status.addKey("convertMethod");
            }
            output.append("        ");
            if (index++ > 0) {
                output.append("} else ");
            }
            output.append("if ($status == ").append(status.getCode()).append(") {\n");
            if (status.hasMessage()) {
                // The message is opened as a single-quoted PHP string. When the body is included,
                // the string is closed after a space and the body is concatenated on.
                output.append("            throw new \\Exception('").append(status.getMessage());
                if (status.includesBody()) {
                    if (fromBinary) {
                        output.append(" '.$result);\n");
                    } else {
                        // JSON responses are decoded and only their error field is shown.
                        output.append(" '.json_decode($result)->error);\n");
                    }
                } else {
                    output.append("');\n");
                }
            } else if (status.includesBody()) {
                if (fromBinary) {
                    output.append("            throw new \\Exception($result);\n");
                } else {
                    output.append("            throw new \\Exception(json_decode($result)->error);\n");
                }
            }
        }
    }

    @Override
    protected void writeBody() {
        // Closes the PHP block opened in collectDefinitions.
        output.append("?>");
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void finalizeOutput() {
    }

    @Override
    protected void writeEnum(ApiEnum enumClass) {
        // Enums become abstract classes holding string constants: the enum's string value when it
        // has one, otherwise the member name itself.
        output.append("abstract class ").append(enumClass.getName()).append(" {\n");
        for (String value : enumClass.getMembers().keySet()) {
            output.append("    const ").append(value).append(" = \"");
            if (enumClass.hasStringValue()) {
                output.append(enumClass.getValue(value));
            } else {
                output.append(value);
            }
            output.append("\";\n");
        }
        output.append("}\n");
    }

    @Override
    protected void writeComplexType(ComplexType type) {
    }

    @Override
    protected void writeMethod(String name, String[] path, Object element, boolean idOnly, boolean isStringArray, String... classHandlers) {
    }

    @Override
    protected String getFileName() {
        // Places the file under the lowercased client display name, in its lib directory, using
        // the platform separator.
        return clientName.toLowerCase() + File.separator + "lib" + File.separator + "PDFreactor.class.php";
    }

    @Override
    public String getHeader() {
        // Header, prefix and footer are PHP doc-comment delimiters, used when this writer frames
        // comment text.
        return "/**";
    }

    @Override
    public String getLinePrefix() {
        return " * ";
    }

    @Override
    public String getFooter() {
        return " */";
    }

    @Override
    public String getLanguageName() {
        return clientName;
    }

    @Override
    public void appendConvert() {
        output.append("    function convert($config) {\n");
        writeCall("post", "/convert", false, true, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void appendConvertAsBinary() {
        output.append("    function convertAsBinary($config, $wh = null) {\n");
        // The optional $wh handle is what lets writeRequest stream the PDF to a file instead of
        // returning it; without one, $result holds the raw bytes.
        writeCall("post", "/convert", false, true, true);
        output.append("        return $result;\n");
        output.append("    }\n");
    }

    @Override
    public void appendConvertAsync() {
        output.append("    function convertAsync($config) {\n");
        // Initialised here because writeRequest is called with hasDocId false and does not declare
        // the variable.
        output.append("        $documentId = null;\n");
        writeCall("post", "/convert/async", false, true, false);

        output.append("        foreach ($http_response_header as $header) {\n");
        output.append("            $t = explode(':', $header, 2);\n");
        output.append("            if (isset($t[1])) {\n");
        output.append("                $headerName = trim($t[0]);\n");
        output.append("                if ($headerName == \"Location\") {\n");
        // The document id is the last path segment of the Location header, trimmed of spaces.
        output.append("                    $documentId = trim(substr($t[1], strrpos($t[1], \"/\") + 1));\n");
        output.append("                }\n");
        output.append("            }\n");
        // Only the first name=value pair of each Set-Cookie header is kept; parse_str splits it
        // into $tmp.
        output.append("            if (preg_match('/^Set-Cookie:\\s*([^;]+)/', $header, $matches)) {;\n");
        output.append("                parse_str($matches[1], $tmp);\n");
        output.append("                $keepDocument = false;\n");
        output.append("                if (isset($config['keepDocument'])) {\n");
        output.append("                    $keepDocument = $config['keepDocument'];\n");
        output.append("                }\n");
        // An entry is created once per id with the keepDocument flag from the config; cookies from
        // later Set-Cookie headers are merged into it by name.
        output.append("                if (!isset($this->stickyMap[$documentId])) {\n");
        output.append("                    $this->stickyMap[$documentId] = array(\"cookies\"=>array(), \"keepDocument\"=>$keepDocument);\n");
        output.append("                }\n");
        output.append("                foreach ($tmp as $name => $value) {\n");
        output.append("                    $this->stickyMap[$documentId]['cookies'][$name] = $value;\n");
        output.append("                }\n");
        output.append("            }\n");
        output.append("        }\n");

        output.append("        return $documentId;\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetProgress() {
        output.append("    function getProgress($documentId) {\n");
        writeCall("get", "/progress", true, false, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetDocument() {
        output.append("    function getDocument($documentId) {\n");
        writeCall("get", "/document", true, false, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetDocumentMetadata() {
        output.append("    function getDocumentMetadata($documentId) {\n");
        writeCall("get", "/document/metadata", true, false, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetDocumentAsBinary() {
        output.append("    function getDocumentAsBinary($documentId, $wh = null) {\n");
        // Uses the same "/document" path as getDocument but with the .bin extension, so it also
        // clears the sticky entry unless keepDocument was set.
        writeCall("get", "/document", true, false, true);
        output.append("        return $result;\n");
        output.append("    }\n");
    }

    @Override
    public void appendDeleteDocument() {
        output.append("    function deleteDocument($documentId) {\n");
        // Produces no return statement: the generated function only runs the request and its
        // status checks and clears the sticky entry.
        writeCall("delete", "/document", true, false, false);
        output.append("    }\n");
    }

    @Override
    public void appendGetVersion() {
        output.append("    function getVersion() {\n");
        writeCall("get", "/version", false, false, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetStatus() {
        output.append("    function getStatus() {\n");
        writeCall("get", "/status", false, false, false);
        output.append("    }\n");
    }

    @Override
    public void appendGetProgressUrl() {
        output.append("    function getProgressUrl($documentId) {\n");
        // Returns a URL with no .json or .bin extension and no apiKey parameter, or null when no
        // id is given.
        output.append("        if (!is_null($documentId)) {\n");
        output.append("            return $this->url . \"/progress/\" . $documentId;\n");
        output.append("        }\n");
        output.append("        return null;\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetDocumentUrl() {
        output.append("    function getDocumentUrl($documentId) {\n");
        output.append("        if (!is_null($documentId)) {\n");
        output.append("            return $this->url . \"/document/\" . $documentId;\n");
        output.append("        }\n");
        output.append("        return null;\n");
        output.append("    }\n");
    }

    @Override
    public void appendVersionConstant() {
        // The API version is written unquoted, so it must be a valid PHP literal; post requests
        // send it as clientVersion.
        output.append("    const VERSION = ").append(getApiVersion()).append(";\n");
    }

    @Override
    public void appendExtras() {
        output.append("    public function __get($name) {\n");
        // Returns one of the three named properties, or null when it is unset; any other name
        // falls through and yields null.
        output.append("        if ($name == \"headers\" || $name == \"cookies\" || $name == \"apiKey\") {\n");
        output.append("            return isset($this->$name) ? $this->$name : null;\n");
        output.append("        }\n");
        output.append("    }\n");
    }

    @Override
    public void appendTrailer() {
    }

    @Override
    public void appendClose() {
    }
}
