/*
 * Generates the Perl client module PDFreactor.pm as text in the inherited output buffer.
 * collectDefinitions writes a package header, a constructor and one sub per service command in a
 * fixed order. Each command sub is built from three steps that must run in this order.
 * appendRequestSetup writes argument unpacking, headers, cookies, the URL and the HTTP call.
 * appendBody or appendStatusCheck then opens an if for success statuses, and
 * appendResponseHandling adds the elsif branches that close it. Async conversion stores
 * per-document cookies in a sticky map that later document calls send and then drop. Enums become
 * constant packages, while complex types and property methods write nothing.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.ErrorTable;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;

import java.io.File;
import java.util.Set;

public class PerlGenerator extends ApiGenerator implements PerlSections {

    /**
     * Display name of the Perl client kind, used in both user-agent headers and returned as the
     * language name.
     */
    private final static String clientName = WebserviceUtils.ClientKind.PERL.getDisplayName();

    @Override
    protected void collectDefinitions() {
        writeLicenseHeader();
        
        output.append("package PDFreactor;\n");
        output.append("    use LWP::UserAgent;\n");
        output.append("    use LWP::Protocol::https;\n");
        output.append("    use HTTP::Request;\n");
        output.append("    use HTTP::Headers;\n");
        output.append("    use HTTP::Cookies;\n");
        output.append("    use JSON;\n");
        output.append("    \n");
        output.append("    sub new {\n");
        output.append("        $self=shift;\n");
        output.append("        my $url=shift;\n");
        // The generated constructor falls back to the local default service URL when the URL is
        // undefined or empty. The URL is stored in the object; the sticky cookie map is a package
        // variable.
        output.append("        %stickyMap={};\n");
        output.append("        if (not(defined($url)) || $url eq \"\" || $url eq NULL) {\n");
        output.append("            $url = \"").append("http://localhost:9423/service/rest").append("\"; \n");
        output.append("        }\n");
        output.append("        my $ref={\n");
        output.append("            url => $url,\n");
        output.append("            headers => {},\n");
        output.append("            cookies => {},\n");
        output.append("            apiKey => \"\"\n");
        output.append("        };\n");
        output.append("        bless($ref, $self);\n");
        output.append("    }\n");
        // URLs
        appendGetDocumentUrl();
        appendGetProgressUrl();
        // Commands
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
        // Trailer
        appendVersionConstant();
        appendExtras();
        appendTrailer();
        appendClose();

        // A Perl module must end by returning a true value for require or use to load it.
        output.append("1;\n");
    }
    
    /**
     * Success branch with no stream handling, used by every command that returns decoded JSON,
     * nothing or a flag.
     */
    private void appendBody(String... lines) {
        appendStatusCheck(false, lines);
    }
    
    /**
     * Opens the 200 to 204 success branch but leaves it unclosed, so appendResponseHandling must
     * follow to add the elsif chain and the closing brace. With withStream, the caller's lines go
     * into the else branch taken when no stream argument was given, and they gain four extra
     * spaces of indentation.
     */
    private void appendStatusCheck(boolean withStream, String... lines) {
        output.append("        if ($status >= 200 && $status <= 204) {\n");
        if (withStream) {
            output.append("            if ($stream) {\n");
            output.append("                binmode($stream);\n");
            // 2 * 1024 gives a chunk size of 2048.
            output.append("                $bytes = 2 * 1024;\n");
            output.append("                $chunk = $response->content($bytes);\n");
            output.append("                while ($chunk ne $bytes) {\n");
            output.append("                    $stream->write($chunk);\n");
            output.append("                    $chunk = $response->content($bytes);\n");
            output.append("                }\n");
            output.append("                close($stream);\n");
            output.append("            } else {\n");
        }
        for (String line : lines) {
            output.append("            ");
            if (withStream) {
                output.append("    ");
            }
            output.append(line).append("\n");
        }
        if (withStream) {
            output.append("            }\n");
        }
    }
    
    /**
     * Builds a fresh ErrorTable on each call, so the keys added below are added to that call's
     * entries only. Each entry becomes an elsif branch on its status code. An entry with neither a
     * message nor a body writes an empty branch, so that status neither returns nor dies there.
     */
    private void appendErrorBranches(boolean isAsync, boolean isConvert, boolean asBinary) {
        ErrorTable codes = new ErrorTable();
        // The fragment closes the Perl string, concatenates $self->{url} and reopens the string,
        // so messages that embed the service URL show the client's runtime URL.
        codes.setServiceUrl("\".$self->{url}.\"");
        for (ErrorTable.ErrorEntry code : codes.getErrorEntries()) {
            if (isAsync) {
                code.addKey("async");
            }
            if (isConvert) {
                code.addKey("convertMethod");
            }
            output.append("        } elsif ($status == ").append(code.getCode()).append(") {\n");
            if (code.hasMessage()) {
                output.append("            die \"").append(code.getMessage());
                // The message string is still open after die ", so the body variants close it with
                // a space and a quote and then concatenate. For example, with message X in binary
                // mode the output is die "X ".$response->content;
                if (code.includesBody()) {
                    if (asBinary) {
                        output.append(" \".$response->content;\n");
                    } else {
                        output.append(" \".decode_json($response->content)->{'error'};\n");
                    }
                } else {
                    output.append("\";\n");
                }
            } else if (code.includesBody()) {
                if (asBinary) {
                    output.append("            die $response->content;\n");
                } else {
                    output.append("            die decode_json($response->content)->{'error'};\n");
                }
            }
        }
    }
    
    /**
     * Ends the chain with an else that dies for any status not listed in the table. For status 500
     * the generated line is die "PDFreactor Web Service error (status: " . $status . ")."
     */
    private void appendResponseHandling(boolean isAsync, boolean isConvert, boolean asBinary) {
        appendErrorBranches(isAsync, isConvert, asBinary);
        output.append("        } else {\n");
        output.append("            die \"").append(String.format("PDFreactor Web Service error (status: %s).", "\" . $status . \"")).append("\"\n");
        output.append("        }\n");
    }

    /**
     * The generated sub takes its arguments in this order: the object, then the document id if
     * withDocumentId, then a config hash ref for POST, then a stream if binary. An undefined
     * document id returns an empty hash ref before any request is made.
     */
    private void appendRequestSetup(String method, String path, boolean withDocumentId, boolean binary) {
        output.append("        $self = shift;\n");
        if (withDocumentId) {
            output.append("        my $documentId = shift;\n");
            output.append("        if (not(defined($documentId))) {\n");
            output.append("            return {};\n");
            output.append("        }\n");
        }
        if (method.equalsIgnoreCase("post")) {
            output.append("        my %config = %{shift()};\n");
        }
        if (binary) {
            output.append("        my $stream = shift();\n");
        }
        if (method.equals("post")) {
            output.append("        if (%config) {\n");
            // Written from the enum constant's string form, while the user-agent headers use its
            // display name.
            output.append("            $config{clientName} = \"").append(WebserviceUtils.ClientKind.PERL).append("\";\n");
            output.append("            $config{clientVersion} = VERSION();\n");
            output.append("        }\n");
        }
        output.append("        my $headers = HTTP::Headers->new;\n");
        output.append("        my $cookieStr = \"\";\n");
        output.append("        foreach my $key (keys $self->{cookies}) {\n");
        output.append("            $cookieStr .= $key . \"=\" . $self->{cookies}->{$key} . \"; \";\n");
        output.append("        }\n");
        // Document calls add the cookies stored for that id by convertAsync. Paths ending in
        // "document" then drop the sticky entry: delete always drops it, and a GET drops it only
        // when keepDocument was false. "/document/metadata" ends in "metadata", so metadata calls
        // keep the entry.
        if (withDocumentId) {
            output.append("        if ($stickyMap) {\n");
            output.append("            foreach my $key (keys %{$stickyMap->{$documentId}->{'cookies'}}) {\n");
            output.append("                $cookieStr .= $key . \"=\" . $stickyMap->{$documentId}->{'cookies'}->{$key} . \"; \";\n");
            output.append("            }\n");
            output.append("        }\n");
            if (path.endsWith("document")) {
                if (method.equalsIgnoreCase("delete")) {
                    output.append("        if (exists($stickyMap->{$documentId})) {\n");
                } else {
                    output.append("        if (exists($stickyMap->{$documentId}) && !$stickyMap->{$documentId}->{'keepDocument'}) {\n");
                }
                output.append("            delete($stickyMap->{$documentId});\n");
                output.append("        }\n");
            }
        }
        // Compared in lower case so that any spelling is caught; the generated code sets
        // User-Agent itself and sets the content type on POST.
        output.append("        foreach my $key (keys $self->{headers}) {\n");
        output.append("            $lcKey = lc $key;\n");
        output.append("            if ($lcKey ne \"user-agent\" && $lcKey ne \"content-type\" && $lcKey ne \"range\") {\n");
        output.append("                $headers->header($key => $self->{headers}->{$key});\n");
        output.append("            }\n");
        output.append("        }\n");
        output.append("        if (!$cookieStr eq \"\") {\n");
        // Removes the trailing "; ", for example "a=1; b=2; " becomes "a=1; b=2".
        output.append("            $headers->header(\"Cookie\" => substr($cookieStr, 0, -2));\n");
        output.append("        }\n");
        // Both agent headers carry the same text, "PDFreactor <display name> API v<api version>".
        output.append("        $headers->header(\"User-Agent\" => \"").append(String.format("PDFreactor %s API v%s", clientName, getApiVersion())).append("\");\n");
        output.append("        $headers->header(\"").append("X-RO-User-Agent").append("\" => \"").append(String.format("PDFreactor %s API v%s", clientName, getApiVersion())).append("\");\n");
        // Builds the URL from base, path, optional id and extension. For example,
        // getDocumentAsBinary with id abc requests <url>/document/abc.bin, and getProgress
        // requests <url>/progress/abc.json.
        output.append("        my $restUrl = ").append("$self->{url}.\"").append(path);
        if (withDocumentId) {
            output.append("/\"").append(" .$documentId. \"");
        }
        if (binary) {
            output.append(".bin");
        } else {
            output.append(".json");
        }
        output.append("\";\n");
        // The API key is added as a query parameter only when it is defined and not empty.
        output.append("        if (defined($self->{apiKey}) && $self->{apiKey} ne \"\" && $self->{apiKey} ne NULL) {\n");
        output.append("            $restUrl .= \"?apiKey=\" . $self->{apiKey};\n");
        output.append("        }\n");
        output.append("        my $request = HTTP::Request->new(").append(method.toUpperCase()).append(" => ").append("$restUrl").append(", $headers);\n");
        // max_redirect => 0 stops LWP from following redirects, so a 3xx code reaches the status
        // branches unchanged.
        output.append("        my $userAgent = LWP::UserAgent->new(max_redirect => 0);\n");
        if (method.equalsIgnoreCase("post")) {
            // POST sends the config hash, including the client fields added above, as a UTF-8 JSON
            // body.
            output.append("        my $json = encode_json \\%config;\n");
            output.append("        $request->content($json);\n");
            output.append("        $request->content_type(\"application/json; charset=utf-8\");\n");
        }
        output.append("        my $response = $userAgent->request($request);\n");
        output.append("        my $status = $response->code;\n");
    }
    
    /**
     * Left empty because this generator writes all of its output in collectDefinitions.
     */
    @Override
    protected void writeBody() {
    
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void finalizeOutput() {
    }

    @Override
    protected void writeEnum(ApiEnum apiEnum) {
        // Writes package PDFreactor::<Name> with one quoted constant per member. A member A maps
        // to its string value, or to "A" when the enum has no string values.
        output.append("package PDFreactor::").append(apiEnum.getName()).append(";\n");
        output.append("    use constant {\n");
        // Raw cast: the member keys are read as strings.
        for (String member : (Set<String>) (Set) apiEnum.getMembers().keySet()) {
            output.append("        ").append(member).append(" => ");
            output.append("\"");
            if (apiEnum.hasStringValue()) {
                output.append(apiEnum.getValue(member));
            } else {
                output.append(member);
            }
            output.append("\",\n");
        }
        output.append("    };\n");
    }

    @Override
    protected void writeComplexType(ComplexType type) {
        // no class needed
    }

    @Override
    protected void writeMethod(String propertyName, String[] propertyClassName, Object propertyClassType, boolean isArray, boolean itemOptional, String... defaultValue) {
        // no class needed
    }

    /**
     * With the platform separator, this is perl/lib/PDFreactor.pm on Unix-like systems.
     */
    @Override
    protected String getFileName() {
        return "perl" + File.separator + "lib" + File.separator + "PDFreactor.pm";
    }

    @Override
    public String getLinePrefix() {
        // Perl's line comment marker, followed by a space.
        return "# ";
    }

    @Override
    public String getLanguageName() {
        return clientName;
    }

    @Override
    public void appendConvert() {
        output.append("    sub convert {\n");
        appendRequestSetup("post", "/convert", false, false);
        appendBody("return decode_json ($response->content);");
        appendResponseHandling(false, true, false);
        output.append("    }\n");
    }

    @Override
    public void appendConvertAsBinary() {
        output.append("    sub convertAsBinary {\n");
        appendRequestSetup("post", "/convert", false, true);
        appendStatusCheck(true, "return $response->content;");
        appendResponseHandling(false, true, true);
        output.append("    }\n");
    }

    @Override
    public void appendConvertAsync() {
        output.append("    sub convertAsync {\n");
        appendRequestSetup("post", "/convert/async", false, false);
        appendBody("my $location = $response->header(\"Location\");",
                   "$documentId = substr($location, rindex($location, \"/\") + 1);",
                   "my $cookies = $response->header('Set-Cookie');",
                   "if (!$cookies eq '') {",
                   "    $cookie_jar = HTTP::Cookies->new();",
                   "    $cookie_jar->extract_cookies($response);",
                   "    $stickyMap->{$documentId} = { 'cookies' => {}, 'keepDocument' => $config{'keepDocument'} };",
                   "    sub extractCookies {",
                   "        my $version = shift();",
                   "        my $cookieName = shift();",
                   "        my $cookieValue = shift();",
                   "        $stickyMap->{$documentId}->{'cookies'}->{$cookieName} = $cookieValue;",
                   "    }",
                   "    $cookie_jar->scan(\\&extractCookies);",
                   "}",
                   "return $documentId;");
        // Async and convert flags are both set on the error entries.
        appendResponseHandling(true, true, false);
        output.append("    }\n");
    }

    @Override
    public void appendGetProgress() {
        output.append("    sub getProgress {\n");
        appendRequestSetup("get", "/progress", true, false);
        appendBody("return decode_json ($response->content);");
        appendResponseHandling(false, false, false);
        output.append("    }\n");
    }

    @Override
    public void appendGetDocument() {
        output.append("    sub getDocument {\n");
        appendRequestSetup("get", "/document", true, false);
        appendBody("return decode_json ($response->content);");
        appendResponseHandling(false, false, false);
        output.append("    }\n");
    }
    
    @Override
    public void appendGetDocumentMetadata() {
        output.append("    sub getDocumentMetadata {\n");
        appendRequestSetup("get", "/document/metadata", true, false);
        appendBody("return decode_json ($response->content);");
        appendResponseHandling(false, false, false);
        output.append("    }\n");
    }

    @Override
    public void appendGetDocumentAsBinary() {
        output.append("    sub getDocumentAsBinary {\n");
        appendRequestSetup("get", "/document", true, true);
        appendStatusCheck(true, "return $response->content;");
        appendResponseHandling(false, false, true);
        output.append("    }\n");
    }

    @Override
    public void appendDeleteDocument() {
        output.append("    sub deleteDocument {\n");
        appendRequestSetup("delete", "/document", true, false);
        appendBody("return;");
        appendResponseHandling(false, false, false);
        output.append("    }\n");
    }

    @Override
    public void appendGetVersion() {
        output.append("    sub getVersion {\n");
        appendRequestSetup("get", "/version", false, false);
        appendBody("return decode_json ($response->content);");
        appendResponseHandling(false, false, false);
        output.append("    }\n");
    }

    @Override
    public void appendGetStatus() {
        output.append("    sub getStatus {\n");
        appendRequestSetup("get", "/status", false, false);
        appendBody("return 1;");
        appendResponseHandling(false, false, false);
        output.append("        return 0;\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetProgressUrl() {
        output.append("    sub getProgressUrl {\n");
        output.append("        my $self = shift;\n");
        output.append("        my $documentId = shift;\n");
        output.append("        if (defined($documentId) && not($documentId eq \"\")) {\n");
        output.append("            return $self->{url} . \"/progress/\" . $documentId;\n");
        output.append("        }\n");
        output.append("    }\n");
    }

    @Override
    public void appendGetDocumentUrl() {
        output.append("    sub getDocumentUrl {\n");
        output.append("        my $self = shift;\n");
        output.append("        my $documentId = shift;\n");
        output.append("        if (defined($documentId) && not($documentId eq \"\")) {\n");
        output.append("            return $self->{url} . \"/document/\" . $documentId;\n");
        output.append("        }\n");
        output.append("    }\n");
    }

    @Override
    public void appendVersionConstant() {
        output.append("    use constant VERSION => ").append(getApiVersion()).append(";\n");
    }

    @Override
    public void appendExtras() {
    
    }

    @Override
    public void appendTrailer() {
    
    }

    @Override
    public void appendClose() {
    
    }
}
