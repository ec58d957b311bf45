package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.generator.ScriptGenerator;

import java.io.File;

/**
 * PhpGenerator implements a PHP generator for the client wrapper library of the PDFreactor web service API.
 */
public class PhpGenerator extends ScriptGenerator implements WebServiceOperations {

  private static final String LANGUAGE = "PHP";

  /**
   * The PHP opening tag goes first so that the header comment written by writeHeader lands inside
   * PHP code; writeFooter supplies the matching closing tag.
   */
  @Override
  protected void writeClass() {
    buffer.append("<?php\n");
    writeHeader();
    buffer.append("class PDFreactor {\n");
    buffer.append("    var $url;\n");
    buffer.append("    var $headers;\n");
    buffer.append("    var $cookies;\n");
    buffer.append("    function __construct($url = \"http://localhost:9423/service/rest\") {\n");
    buffer.append("        $this->url = $url;\n");
    buffer.append("        $this->headers = array();\n");
    buffer.append("        $this->cookies = array();\n");
    buffer.append("    }\n");

    // These calls must stay between the opening "class PDFreactor {" and the closing brace, since
    // each one appends a class member.
    convert();
    convertAsBinary();
    convertAsync();
    getProgress();
    getDocument();
    getDocumentAsBinary();
    deleteDocument();
    getVersion();
    getStatus();

    getDocumentUrl();
    getProgressUrl();

    appendVersionConstant();

    writeHelpers();

    writeAdditionalMembers();
    buffer.append("}\n");
  }

  /**
   * Shorthand for a request that has no 503-specific message, so a 503 falls through to the
   * generic "> 400" branch.
   */
  private void appendRequest(final String method, final String path, final boolean hasDocumentId, final boolean binary) {
    appendRequestBody(method, path, hasDocumentId, binary, null);
  }

  /**
   * Appends the body of a PHP function that performs the HTTP call and leaves $result and
   * $http_response_header in scope for the code that follows. With hasDocumentId the surrounding
   * PHP function must declare $documentId; for POST it must declare $config. Binary selects the
   * ".bin" suffix and makes error messages use the raw body instead of the "error" field of
   * decoded JSON.
   */
  private void appendRequestBody(final String method, final String path, final boolean hasDocumentId, final boolean binary, final String unavailableMessage) {
    if (hasDocumentId) {
      buffer.append("        if (is_null($documentId)) {\n");
      buffer.append("            throw new Exception(\"No conversion was triggered.\");\n");
      buffer.append("        }\n");
    }
    // With a document ID of "abc" and path "/progress", the generated URL is $this->url .
    // "/progress/abc.json".
    buffer.append("        $url = $this->url .\"");
    buffer.append(path);
    if (hasDocumentId) {
      buffer.append("/\"");
      buffer.append(" . $documentId . \"");
    }
    if (binary) {
      buffer.append(".bin");
    } else {
      buffer.append(".json");
    }
    buffer.append("\";\n");
    buffer.append("        $headerStr = '';\n");
    buffer.append("        $cookieStr = '';\n");
    buffer.append("        if (!empty($this->headers)) {\n");
    buffer.append("            foreach ($this->headers as $name => $value) {\n");
    buffer.append("                $headerStr .= $name . \": \" . $value . \"\\r\\n\";\n");
    buffer.append("            }\n");
    buffer.append("        }\n");
    buffer.append("        if (!empty($this->cookies)) {\n");
    buffer.append("            foreach ($this->cookies as $name => $value) {\n");
    buffer.append("                $cookieStr .= $name . \"=\" . $value . \"; \";\n");
    buffer.append("            }\n");
    buffer.append("        }\n");
    // The content type is always appended last, after any custom headers, each of which ends in
    // CRLF.
    buffer.append("        $headerStr .= \"Content-type: application/json\\r\\n\";\n");
    buffer.append("        if (!empty($this->cookies)) {\n");
    // Dropping the last two characters removes the trailing "; " left by the cookie loop, so two
    // cookies a and b become "Cookie: a=1; b=2".
    buffer.append("            $headerStr .= \"Cookie: \" . substr($cookieStr, 0, -2);\n");
    buffer.append("        }\n");
    buffer.append("        $options = array(\n");
    buffer.append("            'http' => array(\n");
    buffer.append("                'header'  => $headerStr,\n");
    buffer.append("                'method'  => '");
    buffer.append(method.toUpperCase());
    buffer.append("',\n");
    if (method.equalsIgnoreCase("post")) {
      buffer.append("                'content' => json_encode($config),\n");
    }
    // With ignore_errors, file_get_contents returns the body of 4xx and 5xx responses instead of
    // failing, so the status checks below can read the error text.
    buffer.append("                'ignore_errors' => true\n");
    buffer.append("            ),\n");
    buffer.append("        );\n");
    buffer.append("        $context = stream_context_create($options);\n");
    buffer.append("        $result = file_get_contents($url, false, $context);\n");
    // PHP fills $http_response_header only when a response was received, so if it is unset the
    // connection itself failed.
    buffer.append("        if (!isset($http_response_header)) {\n");
    buffer.append("            throw new Exception('");
    buffer.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
        "' . $this->url . '", "' . error_get_last()['message'] . '"));
    buffer.append("');\n");
    buffer.append("        }\n");
    buffer.append("        $serviceHeader = false;\n");
    // The response must carry a header that starts with X-RO-Service; any other server is rejected
    // before its status is inspected.
    buffer.append("        foreach ($http_response_header as &$header) {\n");
    buffer.append("            if (substr($header, 0, ");
    buffer.append("X-RO-Service".length());
    buffer.append(") === \"");
    buffer.append("X-RO-Service");
    buffer.append("\") {\n");
    buffer.append("                $serviceHeader = true;\n");
    buffer.append("            }\n");
    buffer.append("        }\n");
    buffer.append("        if (!$serviceHeader) {\n");
    buffer.append("            throw new Exception('");
    buffer.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
        "' . $this->url . '"));
    buffer.append("');\n");
    buffer.append("        }\n");
    // Reads the three-digit code from a status line such as "HTTP/1.1 404 Not Found": characters 9
    // to 11 give 404. This assumes an "HTTP/x.y " prefix of exactly nine characters.
    buffer.append("        $status = intval(substr($http_response_header[0], 9, 3));\n");
    buffer.append("        if ($status == 404) {\n");
    buffer.append("            throw new Exception('");
    buffer.append("Document with the given ID was not found.");
    buffer.append("');\n");
    buffer.append("        } else if ($status == 422) {\n");
    if (binary) {
      buffer.append("            throw new Exception($result);\n");
    } else {
      buffer.append("            throw new Exception(json_decode($result)->error);\n");
    }
    buffer.append("        } else if ($status == 400) {\n");
    buffer.append("            throw new Exception('");
    buffer.append("Invalid configuration.");
    if (binary) {
      buffer.append(" '.$result);\n");
    } else {
      buffer.append(" '.json_decode($result)->error);\n");
    }
    buffer.append("        } else if ($status == 500) {\n");
    if (binary) {
      buffer.append("            throw new Exception($result);\n");
    } else {
      buffer.append("            throw new Exception(json_decode($result)->error);\n");
    }
    // A 503 branch is emitted only when a message is given; it must come before the "> 400"
    // catch-all, or the catch-all would swallow the 503.
    if (unavailableMessage != null) {
      buffer.append("        } else if ($status == 503) {\n");
      buffer.append("            throw new Exception('");
      buffer.append(unavailableMessage);
      buffer.append("');\n");
    }
    // Any remaining status above 400 becomes a generic error. A status of exactly 400 is already
    // handled, and statuses below it are not treated as errors.
    buffer.append("        } else if ($status > 400) {\n");
    buffer.append("            throw new Exception('");
    buffer.append("PDFreactor Web Service error.");
    if (binary) {
      buffer.append(" '.$result);\n");
    } else {
      buffer.append(" '.json_decode($result)->error);\n");
    }
    buffer.append("        }\n");
  }

  @Override
  protected void writeFooter() {
    buffer.append("?>");
  }

  @Override
  protected void writeSeparator() {
  }

  @Override
  protected void writeTrailer() {
  }

  /**
   * Each enum becomes an abstract PHP class of string constants. When the enum has no string
   * values, each constant's value is its own name.
   */
  @Override
  protected void writeEnum(final ApiEnum enumType) {
    buffer.append("abstract class ");
    buffer.append(enumType.getName());
    buffer.append(" {\n");
    for (final String member : enumType.getMembers().keySet()) {
      buffer.append("    const ");
      buffer.append(member);
      buffer.append(" = \"");
      if (enumType.hasStringValue()) {
        buffer.append(enumType.getValue(member));
      } else {
        buffer.append(member);
      }
      buffer.append("\";\n");
    }
    buffer.append("}\n");
  }

  @Override
  protected void writeComplexType(final ComplexType type) {
  }

  @Override
  protected void writeMethod(final String name, final String[] methodParameterTypes, final Object defaultValue, final boolean terminating, final boolean relaxed, final String... parameterNames) {
  }

  @Override
  protected String getOutputPath() {
    // Output path PHP/lib/PDFreactor.class.php, relative to the generator's output root.
    return LANGUAGE + File.separator + "lib" + File.separator + "PDFreactor.class.php";
  }

  @Override
  public String getCommentStart() {
    return "/**";
  }

  @Override
  public String getCommentPrefix() {
    return " * ";
  }

  @Override
  public String getCommentEnd() {
    return " */";
  }

  @Override
  public String getName() {
    return LANGUAGE;
  }

  @Override
  public void convert() {
    buffer.append("    function convert($config) {\n");
    appendRequest("post", "/convert", false, false);
    buffer.append("        return json_decode($result);\n");
    buffer.append("    }\n");
  }

  @Override
  public void convertAsBinary() {
    buffer.append("    function convertAsBinary($config) {\n");
    appendRequest("post", "/convert", false, true);
    buffer.append("        return $result;\n");
    buffer.append("    }\n");
  }

  /**
   * $documentId is set to null first because appendRequestBody is called without a document ID, so
   * the loop below is the only place that assigns it. It stays null if there is no Location
   * header.
   */
  @Override
  public void convertAsync() {
    buffer.append("    function convertAsync($config) {\n");
    buffer.append("        $documentId = null;\n");
    appendRequestBody("post", "/convert/async", false, false, "Asynchronous conversions are unavailable.");
    buffer.append("        foreach ($http_response_header as $header) {\n");
    buffer.append("            $t = explode(':', $header, 2);\n");
    buffer.append("            if (isset($t[1])) {\n");
    buffer.append("                $headerName = trim($t[0]);\n");
    buffer.append("                if ($headerName == \"Location\") {\n");
    // Takes the text after the last slash of the Location value, so ".../document/abc" yields
    // "abc".
    buffer.append("                    $documentId = trim(substr($t[1], strrpos($t[1], \"/\") + 1));\n");
    buffer.append("                }\n");
    buffer.append("            }\n");
    buffer.append("        }\n");
    buffer.append("        return $documentId;\n");
    buffer.append("    }\n");
  }

  @Override
  public void getProgress() {
    buffer.append("    function getProgress($documentId) {\n");
    appendRequest("get", "/progress", true, false);
    buffer.append("        return json_decode($result);\n");
    buffer.append("    }\n");
  }

  @Override
  public void getDocument() {
    buffer.append("    function getDocument($documentId) {\n");
    appendRequest("get", "/document", true, false);
    buffer.append("        return json_decode($result);\n");
    buffer.append("    }\n");
  }

  @Override
  public void getDocumentAsBinary() {
    buffer.append("    function getDocumentAsBinary($documentId) {\n");
    appendRequest("get", "/document", true, true);
    buffer.append("        return $result;\n");
    buffer.append("    }\n");
  }

  @Override
  public void deleteDocument() {
    buffer.append("    function deleteDocument($documentId) {\n");
    appendRequest("delete", "/document", true, false);
    buffer.append("    }\n");
  }

  @Override
  public void getVersion() {
    buffer.append("    function getVersion() {\n");
    appendRequest("get", "/version", false, false);
    buffer.append("        return json_decode($result);\n");
    buffer.append("    }\n");
  }

  @Override
  public void getStatus() {
    buffer.append("    function getStatus() {\n");
    // The status function returns nothing, so it succeeds silently and signals failure only by
    // throwing, including the dedicated 503 message.
    appendRequestBody("get", "/document", false, false, "PDFreactor Web Service is unavailable.");
    buffer.append("    }\n");
  }

  /**
   * Unlike the request functions, a null ID yields null here rather than an exception.
   */
  @Override
  public void getProgressUrl() {
    buffer.append("    function getProgressUrl($documentId) {\n");
    buffer.append("        if (!is_null($documentId)) {\n");
    buffer.append("            return $this->url . \"/progress/\" . $documentId;\n");
    buffer.append("        }\n");
    buffer.append("        return null;\n");
    buffer.append("    }\n");
  }

  @Override
  public void getDocumentUrl() {
    buffer.append("    function getDocumentUrl($documentId) {\n");
    buffer.append("        if (!is_null($documentId)) {\n");
    buffer.append("            return $this->url . \"/document/\" . $documentId;\n");
    buffer.append("        }\n");
    buffer.append("        return null;\n");
    buffer.append("    }\n");
  }

  @Override
  public void appendVersionConstant() {
    buffer.append("    const VERSION = ");
    buffer.append(getVersionLiteral());
    buffer.append(";\n");
  }

  @Override
  public void writeHelpers() {
    buffer.append("    public function __get($name) {\n");
    buffer.append("        if ($name == \"headers\" || $name == \"cookies\") {\n");
    buffer.append("            return isset($this->$name) ? $this->$name : null;\n");
    buffer.append("        }\n");
    buffer.append("    }\n");
  }

  @Override
  public void writeAdditionalMembers() {
  }

}
