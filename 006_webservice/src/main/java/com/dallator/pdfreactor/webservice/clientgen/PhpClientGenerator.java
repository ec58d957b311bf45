/*
 * Generates the source of a PHP client class for the PDFreactor web service as text in the
 * inherited output buffer. writeHeader writes the class declaration, the constructor and every
 * endpoint method through the ClientTemplate writers, then closes the class, and writeClosing
 * appends the PHP closing tag. Each request method is built by writeRequestBody, which emits PHP
 * that builds the URL, headers and cookies, sends the call through file_get_contents and turns
 * HTTP error statuses into exceptions. The generated class keeps a stickyMap keyed by document id:
 * convertAsync fills it from Set-Cookie headers, document-scoped calls send those cookies back,
 * and document fetches or deletes drop the entry. Enums become abstract classes of string
 * constants, and complex types and properties produce no code.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;

import java.io.File;
import java.util.Set;

/**
 * Generates the PHP client library for the PDFreactor web service.
 */
public class PhpClientGenerator extends WebServiceCodeGenerator implements ClientTemplate {

    /**
     * Used in the User-Agent strings, the output directory name and the generator name.
     */
    private static final String language = "PHP";

    @Override
    protected void writeHeader() {
        output.append("<?php\n");
        writeLicenseHeader();
        output.append("class PDFreactor {\n");
        output.append("    var $url;\n");
        output.append("    var $headers;\n");
        output.append("    var $cookies;\n");
        output.append("    function __construct($url = \"").append("http://localhost:9423/service/rest").append("\") {\n");
        output.append("        $this->url = $url;\n");
        // The default parameter only applies when the argument is omitted, so an explicit null is
        // mapped back to the default URL here.
        output.append("        if ($url == null) {\n");
        output.append("            $this->url = \"").append("http://localhost:9423/service/rest").append("\";\n");
        output.append("        }\n");
        output.append("        $this->headers = array();\n");
        output.append("        $this->cookies = array();\n");
        // Maps a document id to its session cookies and keepDocument flag, and starts empty for
        // each client instance.
        output.append("        $this->stickyMap = array();\n");
        output.append("    }\n");
        // The methods appear in the generated class in this order, and all of them must be
        // appended before the closing brace below, because each writer emits code meant to sit
        // inside the class body.
        writeConvert();
        writeConvertAsBinary();
        writeConvertAsync();
        writeGetProgress();
        writeGetDocument();
        writeGetDocumentAsBinary();
        writeDeleteDocument();
        writeGetVersion();
        writeGetStatus();
        writeGetDocumentUrl();
        writeGetProgressUrl();
        writeVersion();
        writeTrailer();
        writeEpilogue();
        output.append("}\n");
    }

    /**
     * Shorthand for requests that have no dedicated 503 message, so a 503 falls through to the
     * generic error branch.
     */
    private void writeRequest(String method, String path, boolean hasDocumentId, boolean isBinary) {
        writeRequestBody(method, path, hasDocumentId, isBinary, null);
    }

    /**
     * Emits PHP statements into the body of the function that is currently open. The generated
     * code reads $documentId when hasDocumentId is set and $config for POST, so the enclosing
     * function must declare them. It leaves $result and $http_response_header in scope for the
     * return code that the caller appends.
     */
    private void writeRequestBody(String method, String path, boolean hasDocumentId, boolean isBinary, String unavailableMessages) {
        // The null check runs before any connection is made, so a missing id fails without network
        // traffic.
        if (hasDocumentId) {
            output.append("        if (is_null($documentId)) {\n");
            output.append("            throw new Exception(\"No conversion was triggered.\");\n");
            output.append("        }\n");
        }
        // For example, path "/progress" with a document id and JSON gives $url = $this->url
        // ."/progress/" . $documentId . ".json"; and "/convert" without an id gives $url =
        // $this->url ."/convert.json";.
        output.append("        $url = $this->url .\"").append(path);
        if (hasDocumentId) {
            output.append("/\"").append(" . $documentId . \"");
        }
        if (isBinary) {
            output.append(".bin");
        } else {
            output.append(".json");
        }
        output.append("\";\n");
        //HEADERS
        output.append("        $headerStr = '';\n");
        output.append("        $cookieStr = '';\n");
        output.append("        if (!empty($this->headers)) {\n");
        output.append("            foreach ($this->headers as $name => $value) {\n");
        output.append("                $lcName = strtolower($name);\n");
        // User headers are compared case-insensitively. Content-Type and User-Agent are written by
        // the generated code further down, and Range is always dropped.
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
        if (hasDocumentId) {
            // Cookies received for this document in convertAsync are added after the instance-wide
            // cookies.
            output.append("        if (!empty($this->stickyMap[$documentId])) {\n");
            output.append("            foreach ($this->stickyMap[$documentId]['cookies'] as $name => $value) {\n");
            output.append("                $cookieStr .= $name . \"=\" . $value . \"; \";\n");
            output.append("            }\n");
            output.append("        }\n");
            // On /document paths the sticky entry is removed after its cookies were copied into
            // $cookieStr, so this request still carries them. Delete always removes it; a fetch
            // keeps it only when keepDocument was true.
            if (path.endsWith("document")) { //clear sticky data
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
        output.append("        $headerStr .= \"User-Agent: ").append(String.format("PDFreactor %s API v%s", language, getVersion2())).append("\\r\\n\";\n");
        output.append("        $headerStr .= \"").append("X-RO-User-Agent").append(": ").append(String.format("PDFreactor %s API v%s", language, getVersion2())).append("\\r\\n\";\n");
        output.append("        if (!empty($this->cookies) || !empty($cookieStr)) {\n");
        // Drops the trailing "; ", so the cookies a=1 and b=2 accumulate as "a=1; b=2; " and are
        // sent as "a=1; b=2".
        output.append("            $headerStr .= \"Cookie: \" . substr($cookieStr, 0, -2);\n");
        output.append("        }\n");
        output.append("        $options = array(\n");
        output.append("            'http' => array(\n");
        output.append("                'header'  => $headerStr,\n");
        // With redirects disabled, any Location header stays on the response itself in
        // $http_response_header, where convertAsync reads it.
        output.append("                'follow_location' => false,\n");
        output.append("                'max_redirects' => 0,\n");
        output.append("                'method'  => '").append(method.toUpperCase()).append("',\n");
        // Only POST requests carry a body, which is the JSON-encoded $config.
        if (method.equalsIgnoreCase("post")) {
            output.append("                'content' => json_encode($config),\n");
        }
        // With ignore_errors, file_get_contents returns the body of 4xx and 5xx responses instead
        // of failing, so the status branches below can read the server's error text.
        output.append("                'ignore_errors' => true\n");
        output.append("            ),\n");
        output.append("        );\n");
        output.append("        $context = stream_context_create($options);\n");
        output.append("        $result = file_get_contents($url, false, $context);\n");
        // $http_response_header is only set once a response arrived, so its absence means the
        // connection itself failed.
        output.append("        if (!isset($http_response_header)) {\n");
        output.append("            $lastError = error_get_last();\n");
        // The format arguments are PHP concatenation fragments, so the generated literal splices
        // in $this->url and the last PHP error message at run time.
        output.append("            throw new Exception('").append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)", "' . $this->url . '", "' . $lastError['message'] . '")).append("');\n");
        output.append("        }\n");
        // The status code sits after the 9-character protocol prefix, e.g. "HTTP/1.1 404 Not
        // Found" yields intval("404") = 404.
        output.append("        $status = intval(substr($http_response_header[0], 9, 3));\n");
        output.append("        if ($status == 404) {\n");
        output.append("            throw new Exception('").append("Document with the given ID was not found.").append("');\n");
        output.append("        } else if ($status == 422) {\n");
        // Binary calls use the raw body as the message, while JSON calls decode it and take its
        // error field.
        if (isBinary) {
            output.append("            throw new Exception($result);\n");
        } else {
            output.append("            throw new Exception(json_decode($result)->error);\n");
        }
        output.append("        } else if ($status == 400) {\n");
        output.append("            throw new Exception('").append("Invalid configuration.");
        if (isBinary) {
            output.append(" '.$result);\n");
        } else {
            output.append(" '.json_decode($result)->error);\n");
        }
        output.append("        } else if ($status == 413) {\n");
        output.append("            throw new Exception('").append("The configuration is too large to process.").append("');\n");
        output.append("        } else if ($status == 500) {\n");
        if (isBinary) {
            output.append("            throw new Exception($result);\n");
        } else {
            output.append("            throw new Exception(json_decode($result)->error);\n");
        }

        // Only callers that pass a message, here convertAsync and getStatus, get a dedicated 503
        // branch.
        if (unavailableMessages != null) {
            output.append("        } else if ($status == 503) {\n");
            output.append("            throw new Exception('").append(unavailableMessages).append("');\n");
        }

        // Any other status above 400, e.g. 401, produces "PDFreactor Web Service error (status:
        // 401).".
        output.append("        } else if ($status > 400) {\n");
        output.append("            throw new Exception('").append(String.format("PDFreactor Web Service error (status: %s).", "' . $status . '")).append("');\n");
        output.append("        }\n");
    }

    @Override
    protected void writeClosing() {
        output.append("?>");
    }

    @Override
    protected void beginConfiguration() {
    }

    @Override
    protected void endConfiguration() {
    }

    /**
     * Each enum becomes a top-level abstract class with one string constant per member. The value
     * is the enum's string value when it has one, otherwise the member name, so a member A4
     * without a string value becomes const A4 = "A4";.
     */
    @Override
    protected void writeEnum(ApiEnum apiEnum) {
        output.append("abstract class ").append(apiEnum.getName()).append(" {\n");
        Set<String/*member*/> members = apiEnum.getMembers().keySet();
        for (String member : members) {
            output.append("    const ").append(member).append(" = \"");
            if (apiEnum.hasStringValue()) {
                output.append(apiEnum.getValue(member));
            } else {
                output.append(member);
            }
            output.append("\";\n");
        }
        output.append("}\n");
    }

    /**
     * The PHP client sends its config as plain data, so no classes are generated for complex
     * types.
     */
    @Override
    protected void writeType(ComplexType type) {
        //do nothing
    }

    @Override
    protected void writeProperty(String property, String[] targetRelativeLocation, Object type, boolean subclass, boolean array, String... values) {
        //do nothing
    }

    @Override
    protected String getOutputFileName() {
        // Relative path PHP/lib/PDFreactor.class.php, built with the platform's separator.
        return language + File.separator + "lib" + File.separator + "PDFreactor.class.php";
    }

    @Override
    public String getHeader() {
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
    public String getGeneratorName() {
        return language;
    }

    @Override
    public void writeConvert() {
        // Synchronous conversion: a POST to /convert.json that returns the decoded JSON response.
        output.append("    function convert($config) {\n");
        writeRequest("post", "/convert", false, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void writeConvertAsBinary() {
        // The same endpoint with the .bin suffix, returning the response body unchanged.
        output.append("    function convertAsBinary($config) {\n");
        writeRequest("post", "/convert", false, true);
        output.append("        return $result;\n");
        output.append("    }\n");
    }

    @Override
    public void writeConvertAsync() {
        output.append("    function convertAsync($config) {\n");
        // Initialised first so that the function returns null when no Location header is found.
        output.append("        $documentId = null;\n");
        writeRequestBody("post", "/convert/async", false, false, "Asynchronous conversions are unavailable.");
        // The header line "Location: /service/rest/progress/abc" is split at its first colon, and
        // the text after the last slash, "abc", becomes the document id.
        output.append("        foreach ($http_response_header as $header) {\n");
        output.append("            $t = explode(':', $header, 2);\n");
        output.append("            if (isset($t[1])) {\n");
        output.append("                $headerName = trim($t[0]);\n");
        output.append("                if ($headerName == \"Location\") {\n");
        output.append("                    $documentId = trim(substr($t[1], strrpos($t[1], \"/\") + 1));\n");
        output.append("                }\n");
        output.append("            }\n");
        // Only the first name=value pair of each Set-Cookie header is kept, and parse_str turns it
        // into an array entry.
        output.append("            if (preg_match('/^Set-Cookie:\\s*([^;]+)/', $header, $matches)) {;\n");
        output.append("                parse_str($matches[1], $tmp);\n");
        output.append("                $keepDocument = false;\n");
        output.append("                if (isset($config->{'keepDocument'})) {\n");
        output.append("                    $keepDocument = $config->{'keepDocument'};\n");
        output.append("                }\n");
        // The entry is created on the first cookie, records keepDocument from the config object,
        // and later cookies are added to it.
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
    public void writeGetProgress() {
        // GET /progress/<id>.json, which returns the decoded progress object.
        output.append("    function getProgress($documentId) {\n");
        writeRequest("get", "/progress", true, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void writeGetDocument() {
        // A successful fetch clears the sticky entry unless keepDocument was set.
        output.append("    function getDocument($documentId) {\n");
        writeRequest("get", "/document", true, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void writeGetDocumentAsBinary() {
        output.append("    function getDocumentAsBinary($documentId) {\n");
        writeRequest("get", "/document", true, true);
        output.append("        return $result;\n");
        output.append("    }\n");
    }

    @Override
    public void writeDeleteDocument() {
        // Returns nothing and reports failures only through the exceptions thrown by the request
        // code. The sticky entry is always removed.
        output.append("    function deleteDocument($documentId) {\n");
        writeRequest("delete", "/document", true, false);
        output.append("    }\n");
    }

    @Override
    public void writeGetVersion() {
        // GET /version.json with no document id.
        output.append("    function getVersion() {\n");
        writeRequest("get", "/version", false, false);
        output.append("        return json_decode($result);\n");
        output.append("    }\n");
    }

    @Override
    public void writeGetStatus() {
        output.append("    function getStatus() {\n");
        // Calls the status endpoint; the result is not returned, so getStatus
        // only signals failure through an exception.
        writeRequestBody("get", "/status", false, false, "PDFreactor Web Service is unavailable.");
        output.append("    }\n");
    }

    @Override
    public void writeGetProgressUrl() {
        // Builds the URL without making a request, and returns null for a null id.
        output.append("    function getProgressUrl($documentId) {\n");
        output.append("        if (!is_null($documentId)) {\n");
        output.append("            return $this->url . \"/progress/\" . $documentId;\n");
        output.append("        }\n");
        output.append("        return null;\n");
        output.append("    }\n");
    }

    @Override
    public void writeGetDocumentUrl() {
        output.append("    function getDocumentUrl($documentId) {\n");
        output.append("        if (!is_null($documentId)) {\n");
        output.append("            return $this->url . \"/document/\" . $documentId;\n");
        output.append("        }\n");
        output.append("        return null;\n");
        output.append("    }\n");
    }

    @Override
    public void writeVersion() {
        // The version value is appended without quotes, so it appears in the PHP source as a bare
        // literal.
        output.append("    const VERSION = ").append(getVersion2()).append(";\n");
    }

    @Override
    public void writeTrailer() {
        // Returns the property for the names headers and cookies, and null for any other name,
        // since the function then ends without a return.
        output.append("    public function __get($name) {\n");
        output.append("        if ($name == \"headers\" || $name == \"cookies\") {\n");
        output.append("            return isset($this->$name) ? $this->$name : null;\n");
        output.append("        }\n");
        output.append("    }\n");
    }

    @Override
    public void writeEpilogue() {
    }

}
