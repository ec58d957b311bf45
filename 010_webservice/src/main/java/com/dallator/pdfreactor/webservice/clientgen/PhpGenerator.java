/*
 * Generates the PHP client library for the web service by appending PHP source text to the
 * inherited output buffer. writeHeader emits the opening tag and license header, then a PDFreactor
 * class with url, headers and cookies fields and a constructor. It then calls each operation
 * emitter in a fixed order, adds the version constant and helpers, and closes the class brace.
 * Most operation emitters wrap appendRequestBody, which writes the shared PHP request code that
 * leaves a local $result; each emitter then appends only how that result is returned. Enums become
 * abstract classes of string constants, while the type and property hooks write nothing.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;

/**
 * PhpGenerator implements a PHP generator for the client wrapper library of the PDFreactor web service API.
 */
public class PhpGenerator extends WebServiceCodeGenerator implements WebServiceOperations {

  /**
   * Serves both as the generator name and as the top-level directory of the output path.
   */
  private static final String LANGUAGE = "PHP";

  /**
   * Order matters here: the operation emitters append whole PHP functions, so they must run after
   * the constructor text and before the class brace appended last. The emitted constructor
   * defaults url to the local REST endpoint and starts headers and cookies as empty arrays.
   */
  @Override
  protected void writeHeader() {
    output.append("<?php\n");
    writeLicenseHeader();
    output.append("class PDFreactor {\n");
    output.append("    var $url;\n");
    output.append("    var $headers;\n");
    output.append("    var $cookies;\n");
    output.append("    function __construct($url = \"http://localhost:9423/service/rest\") {\n");
    output.append("        $this->url = $url;\n");
    output.append("        $this->headers = array();\n");
    output.append("        $this->cookies = array();\n");
    output.append("    }\n");

    // The order of these calls is the order of the functions in the generated PHP class.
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

    writeTrailer();
    output.append("}\n");
  }

  /**
   * Passes a null unavailable message, so the generated code has no dedicated 503 branch and 503
   * falls into the generic error case.
   */
  private void appendRequest(final String method, final String path, final boolean hasDocumentId, final boolean binary) {
    appendRequestBody(method, path, hasDocumentId, binary, null);
  }

  /**
   * Writes only the inside of a PHP function, without its signature or closing brace. The emitted
   * code uses $config as the body for POST and $documentId when hasDocumentId is set, so the
   * enclosing function must declare them. It leaves $result and $http_response_header for the
   * lines the caller appends next.
   */
  private void appendRequestBody(final String method, final String path, final boolean hasDocumentId, final boolean binary, final String unavailableMessage) {
    // The null check is emitted before any request, so a missing id fails without contacting the
    // server.
    if (hasDocumentId) {
      output.append("        if (is_null($documentId)) {\n");
      output.append("            throw new Exception(\"No conversion was triggered.\");\n");
      output.append("        }\n");
    }
    // For example, path "/document" with a document id and binary false yields $this->url
    // ."/document/" . $documentId . ".json".
    output.append("        $url = $this->url .\"");
    output.append(path);
    if (hasDocumentId) {
      output.append("/\"");
      output.append(" . $documentId . \"");
    }
    if (binary) {
      output.append(".bin");
    } else {
      output.append(".json");
    }
    output.append("\";\n");
    output.append("        $headerStr = '';\n");
    output.append("        $cookieStr = '';\n");
    output.append("        if (!empty($this->headers)) {\n");
    output.append("            foreach ($this->headers as $name => $value) {\n");
    output.append("                $headerStr .= $name . \": \" . $value . \"\\r\\n\";\n");
    output.append("            }\n");
    output.append("        }\n");
    output.append("        if (!empty($this->cookies)) {\n");
    output.append("            foreach ($this->cookies as $name => $value) {\n");
    output.append("                $cookieStr .= $name . \"=\" . $value . \"; \";\n");
    output.append("            }\n");
    output.append("        }\n");
    // Content-type is added after the user headers, and every header line before the Cookie line
    // ends with CRLF; the Cookie line itself gets no trailing CRLF.
    output.append("        $headerStr .= \"Content-type: application/json\\r\\n\";\n");
    output.append("        if (!empty($this->cookies)) {\n");
    // The loop leaves a trailing "; " after each pair, so -2 trims the last one, e.g. "a=1; b=2; "
    // becomes "a=1; b=2".
    output.append("            $headerStr .= \"Cookie: \" . substr($cookieStr, 0, -2);\n");
    output.append("        }\n");
    output.append("        $options = array(\n");
    output.append("            'http' => array(\n");
    output.append("                'header'  => $headerStr,\n");
    output.append("                'method'  => '");
    output.append(method.toUpperCase());
    output.append("',\n");
    // Only POST sends the JSON-encoded $config as the body; GET and DELETE requests carry no
    // content.
    if (method.equalsIgnoreCase("post")) {
      output.append("                'content' => json_encode($config),\n");
    }
    // ignore_errors makes PHP return the body even for error statuses, which the status checks
    // below rely on to read error messages.
    output.append("                'ignore_errors' => true\n");
    output.append("            ),\n");
    output.append("        );\n");
    output.append("        $context = stream_context_create($options);\n");
    output.append("        $result = file_get_contents($url, false, $context);\n");
    // PHP sets $http_response_header after an HTTP fetch, so when it is unset no response arrived
    // and the last PHP error message is reported instead.
    output.append("        if (!isset($http_response_header)) {\n");
    output.append("            throw new Exception('");
    // The format arguments are PHP fragments that close and reopen the single-quoted string, so
    // the URL and error text are concatenated in at runtime.
    output.append(String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running (Error: %s)",
        "' . $this->url . '", "' . error_get_last()['message'] . '"));
    output.append("');\n");
    output.append("        }\n");
    output.append("        $serviceHeader = false;\n");
    output.append("        foreach ($http_response_header as $header) {\n");
    // Compares the first 12 characters of each header, the length of the service marker, so any
    // header starting with it counts.
    output.append("            if (substr($header, 0, ");
    output.append("X-RO-Service".length());
    output.append(") === \"");
    output.append("X-RO-Service");
    output.append("\") {\n");
    output.append("                $serviceHeader = true;\n");
    output.append("            }\n");
    output.append("        }\n");
    output.append("        if (!$serviceHeader) {\n");
    output.append("            throw new Exception('");
    output.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.",
        "' . $this->url . '"));
    output.append("');\n");
    output.append("        }\n");
    // Takes the three status digits from the first header line, e.g. "HTTP/1.1 404 Not Found"
    // yields 404.
    output.append("        $status = intval(substr($http_response_header[0], 9, 3));\n");
    // Checked in the order 404, 422, 400, 500, optional 503, then any other status above 400;
    // statuses of 400 or less other than 400 itself raise nothing.
    output.append("        if ($status == 404) {\n");
    output.append("            throw new Exception('");
    output.append("Document with the given ID was not found.");
    output.append("');\n");
    output.append("        } else if ($status == 422) {\n");
    // Binary endpoints report the raw body as the message, JSON endpoints the error field of the
    // decoded body.
    if (binary) {
      output.append("            throw new Exception($result);\n");
    } else {
      output.append("            throw new Exception(json_decode($result)->error);\n");
    }
    output.append("        } else if ($status == 400) {\n");
    output.append("            throw new Exception('");
    output.append("Invalid configuration.");
    if (binary) {
      output.append(" '.$result);\n");
    } else {
      output.append(" '.json_decode($result)->error);\n");
    }
    output.append("        } else if ($status == 500) {\n");
    if (binary) {
      output.append("            throw new Exception($result);\n");
    } else {
      output.append("            throw new Exception(json_decode($result)->error);\n");
    }
    // Only convertAsync and getStatus pass a message, so only their functions get a 503 branch.
    if (unavailableMessage != null) {
      output.append("        } else if ($status == 503) {\n");
      output.append("            throw new Exception('");
      output.append(unavailableMessage);
      output.append("');\n");
    }
    output.append("        } else if ($status > 400) {\n");
    output.append("            throw new Exception('");
    output.append("PDFreactor Web Service error.");
    if (binary) {
      output.append(" '.$result);\n");
    } else {
      output.append(" '.json_decode($result)->error);\n");
    }
    output.append("        }\n");
  }

  /**
   * Emits the PHP closing tag after the class.
   */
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
   * Emits one abstract class per enum with a constant per member key. The value is the member's
   * string value when the enum has them, otherwise the member name itself, e.g. member A becomes
   * const A = "A".
   */
  @Override
  protected void writeEnum(final ApiEnum enumType) {
    output.append("abstract class ");
    output.append(enumType.getName());
    output.append(" {\n");
    for (final String member : enumType.getMembers().keySet()) {
      output.append("    const ");
      output.append(member);
      output.append(" = \"");
      if (enumType.hasStringValue()) {
        output.append(enumType.getValue(member));
      } else {
        output.append(member);
      }
      output.append("\";\n");
    }
    output.append("}\n");
  }

  @Override
  protected void writeType(final ComplexType type) {
  }

  @Override
  protected void writeProperty(final String name, final String[] methodParameterTypes, final Object defaultValue, final boolean terminating, final boolean relaxed, final String... parameterNames) {
  }

  /**
   * Yields PHP/lib/PDFreactor.class.php with the platform's separator.
   */
  @Override
  protected String getOutputFileName() {
    return LANGUAGE + File.separator + "lib" + File.separator + "PDFreactor.class.php";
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
    return LANGUAGE;
  }

  /**
   * Returns the decoded JSON response object.
   */
  @Override
  public void convert() {
    output.append("    function convert($config) {\n");
    appendRequest("post", "/convert", false, false);
    output.append("        return json_decode($result);\n");
    output.append("    }\n");
  }

  @Override
  public void convertAsBinary() {
    output.append("    function convertAsBinary($config) {\n");
    appendRequest("post", "/convert", false, true);
    output.append("        return $result;\n");
    output.append("    }\n");
  }

  /**
   * $documentId starts as null and is set only from a Location response header. For a header value
   * ending in "/document/abc", explode splits at the first colon and the text after the last slash
   * yields "abc". The function returns null when no Location header is present.
   */
  @Override
  public void convertAsync() {
    output.append("    function convertAsync($config) {\n");
    output.append("        $documentId = null;\n");
    appendRequestBody("post", "/convert/async", false, false, "Asynchronous conversions are unavailable.");
    output.append("        foreach ($http_response_header as $header) {\n");
    output.append("            $t = explode(':', $header, 2);\n");
    output.append("            if (isset($t[1])) {\n");
    output.append("                $headerName = trim($t[0]);\n");
    output.append("                if ($headerName == \"Location\") {\n");
    output.append("                    $documentId = trim(substr($t[1], strrpos($t[1], \"/\") + 1));\n");
    output.append("                }\n");
    output.append("            }\n");
    output.append("        }\n");
    output.append("        return $documentId;\n");
    output.append("    }\n");
  }

  @Override
  public void getProgress() {
    output.append("    function getProgress($documentId) {\n");
    appendRequest("get", "/progress", true, false);
    output.append("        return json_decode($result);\n");
    output.append("    }\n");
  }

  @Override
  public void getDocument() {
    output.append("    function getDocument($documentId) {\n");
    appendRequest("get", "/document", true, false);
    output.append("        return json_decode($result);\n");
    output.append("    }\n");
  }

  @Override
  public void getDocumentAsBinary() {
    output.append("    function getDocumentAsBinary($documentId) {\n");
    appendRequest("get", "/document", true, true);
    output.append("        return $result;\n");
    output.append("    }\n");
  }

  /**
   * Emits no return, so the generated function only reports failure through exceptions.
   */
  @Override
  public void deleteDocument() {
    output.append("    function deleteDocument($documentId) {\n");
    appendRequest("delete", "/document", true, false);
    output.append("    }\n");
  }

  @Override
  public void getVersion() {
    output.append("    function getVersion() {\n");
    appendRequest("get", "/version", false, false);
    output.append("        return json_decode($result);\n");
    output.append("    }\n");
  }

  /**
   * Returns nothing; a call that throws no exception means the service answered without an error
   * status, and 503 maps to the unavailable message.
   */
  @Override
  public void getStatus() {
    output.append("    function getStatus() {\n");
    appendRequestBody("get", "/status", false, false, "PDFreactor Web Service is unavailable.");
    output.append("    }\n");
  }

  /**
   * Builds the URL locally without a request or file extension, and returns null for a null id.
   */
  @Override
  public void getProgressUrl() {
    output.append("    function getProgressUrl($documentId) {\n");
    output.append("        if (!is_null($documentId)) {\n");
    output.append("            return $this->url . \"/progress/\" . $documentId;\n");
    output.append("        }\n");
    output.append("        return null;\n");
    output.append("    }\n");
  }

  @Override
  public void getDocumentUrl() {
    output.append("    function getDocumentUrl($documentId) {\n");
    output.append("        if (!is_null($documentId)) {\n");
    output.append("            return $this->url . \"/document/\" . $documentId;\n");
    output.append("        }\n");
    output.append("        return null;\n");
    output.append("    }\n");
  }

  /**
   * The value from getVersion2 is written without added quotes, so it appears in the PHP source
   * exactly as returned.
   */
  @Override
  public void appendVersionConstant() {
    output.append("    const VERSION = ");
    output.append(getVersion2());
    output.append(";\n");
  }

  /**
   * Emits a __get method that returns headers or cookies, or null if unset; any other name falls
   * through and returns null.
   */
  @Override
  public void writeHelpers() {
    output.append("    public function __get($name) {\n");
    output.append("        if ($name == \"headers\" || $name == \"cookies\") {\n");
    output.append("            return isset($this->$name) ? $this->$name : null;\n");
    output.append("        }\n");
    output.append("    }\n");
  }

  /**
   * Writes nothing; it is still called before the class's closing brace.
   */
  @Override
  public void writeTrailer() {
  }

}
