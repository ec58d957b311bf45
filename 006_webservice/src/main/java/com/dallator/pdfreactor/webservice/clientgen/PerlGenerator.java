/*
 * Builds a Perl client module as text in the inherited output buffer. writeHeader does all the
 * work: it emits the package preamble and constructor, then calls each ClientTemplate write method
 * in a fixed order, and finishes with "1;". Each operation sub is assembled from three helpers
 * called in sequence. appendRequest sets up and sends the request, appendSuccessBlock opens the
 * 2xx branch, and appendErrorBlock closes it with status-specific die branches. Enums become
 * constant packages, and the type, property, configuration and closing hooks emit nothing.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;
import java.util.Set;

public class PerlGenerator extends WebServiceCodeGenerator implements ClientTemplate {

	/**
	 * Used both in the User-Agent strings of every request and as the generator name.
	 */
	private static final String languageName = "Perl";

	@Override
	protected void writeHeader() {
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
		output.append("        %stickyMap={};\n");
		// An undefined or empty URL argument falls back to the default local service endpoint.
		output.append("        if (not(defined($url)) || $url eq \"\" || $url eq NULL) {\n");
		output.append("            $url = \"");
		output.append("http://localhost:9423/service/rest");
		output.append("\"; \n");
		output.append("        }\n");
		// The blessed hash holds the base URL plus headers and cookies maps that every generated
		// request sub reads, so callers can add entries to them after construction.
		output.append("        my $ref={\n");
		output.append("            url => $url,\n");
		output.append("            headers => {},\n");
		output.append("            cookies => {}\n");
		output.append("        };\n");
		output.append("        bless($ref, $self);\n");
		output.append("    }\n");

		// Perl resolves method subs by name at call time, so this order only fixes where each sub
		// appears in the module.
		writeGetDocumentUrl();
		writeGetProgressUrl();

		writeConvert();
		writeConvertAsBinary();
		writeConvertAsync();
		writeGetProgress();
		writeGetDocument();
		writeGetDocumentAsBinary();
		writeDeleteDocument();
		writeGetVersion();
		writeGetStatus();
		writeVersion();
		writeTrailer();
		writeEpilogue();

		// A module loaded with use or require must end in a true value.
		output.append("1;\n");
	}

	/**
	 * Opens an if for statuses 200 to 204 and leaves it unclosed, so appendErrorBlock must follow
	 * directly to supply the elsif chain and the closing brace; each line is indented one level
	 * inside the branch.
	 */
	private void appendSuccessBlock(String... successLines) {
		output.append("        if ($status >= 200 && $status <= 204) {\n");
		for (String line : successLines) {
			output.append("            ");
			output.append(line);
			output.append("\n");
		}
	}

	/**
	 * With binary set, the raw response body is the die message; otherwise the body is parsed as
	 * JSON and its 'error' field is used. A null unavailableMessage omits the 503 branch, so that
	 * status reaches the generic else.
	 */
	private void appendErrorBlock(String unavailableMessage, boolean binary) {
		output.append("        } elsif ($status == 422) {\n");
		if (binary) {
			output.append("            die $response->content;\n");
		} else {
			output.append("            die decode_json($response->content)->{'error'};\n");
		}
		output.append("        } elsif ($status == 400) {\n");
		output.append("            die \"");
		output.append("Invalid configuration.");
		if (binary) {
			output.append(" \".$response->content;\n");
		} else {
			output.append(" \".decode_json($response->content)->{'error'};\n");
		}
		output.append("        } elsif ($status == 404) {\n");
		output.append("            die \"");
		output.append("Document with the given ID was not found.");
		output.append("\"\n");
		output.append("        } elsif ($status == 413) {\n");
		output.append("            die \"");
		output.append("The configuration is too large to process.");
		output.append("\"\n");
		output.append("        } elsif ($status == 500) {\n");
		if (binary) {
			output.append("            die $response->content;\n");
		} else {
			output.append("            die decode_json($response->content)->{'error'};\n");
		}
		if (unavailableMessage != null) {
			output.append("        } elsif ($status == 503) {\n");
			output.append("            die \"");
			output.append(unavailableMessage);
			output.append("\"\n");
		}
		output.append("        } else {\n");
		output.append("            die \"");
		// The %s is replaced by a Perl concatenation fragment, so the emitted line reads die "...
		// (status: " . $status . ")." and a 502 response dies with "(status: 502).".
		output.append(String.format("PDFreactor Web Service error (status: %s).", "\" . $status . \""));
		output.append("\"\n");
		output.append("        }\n");
	}

	// Emits the request setup of a generated sub, ending with $response and $status set
	private void appendRequest(String type, String urlSuffix, boolean withDocumentId, boolean binary) {
		// Arguments are shifted in a fixed order: invocant, then the document ID for ID-based
		// subs, then the config hash reference for POST subs.
		output.append("        $self = shift;\n");

		if (withDocumentId) {
			output.append("        my $documentId = shift;\n");
			// An undefined ID returns an empty hash reference without sending any request.
			output.append("        if (not(defined($documentId))) {\n");
			output.append("            return {};\n");
			output.append("        }\n");
		}

		if (type.equalsIgnoreCase("post")) {
			output.append("        my %config = %{shift()};\n");
		}

		output.append("        my $headers = HTTP::Headers->new;\n");
		output.append("        my $cookieStr = \"\";\n");
		// Cookies set on the client object are joined as "name=value; " pairs.
		output.append("        foreach my $key (keys $self->{cookies}) {\n");
		output.append("            $cookieStr .= $key . \"=\" . $self->{cookies}->{$key} . \"; \";\n");
		output.append("        }\n");

		if (withDocumentId) {
			// ID-based requests also send the cookies that convertAsync stored for that document.
			output.append("        if ($stickyMap) {\n");
			output.append("            foreach my $key (keys $stickyMap->{$documentId}->{'cookies'}) {\n");
			output.append("                $cookieStr .= $key . \"=\" . $stickyMap->{$documentId}->{'cookies'}->{$key} . \"; \";\n");
			output.append("            }\n");
			output.append("        }\n");

			// Only the "/document" subs drop the stored entry: delete always does, while a GET
			// keeps it when keepDocument was set. "/progress" does not match, so polling progress
			// keeps the cookies.
			if (urlSuffix.endsWith("document")) {
				if (type.equalsIgnoreCase("delete")) {
					output.append("        if (exists($stickyMap->{$documentId})) {\n");
				} else {
					output.append("        if (exists($stickyMap->{$documentId}) && !$stickyMap->{$documentId}->{'keepDocument'}) {\n");
				}
				output.append("            delete($stickyMap->{$documentId});\n");
				output.append("        }\n");
			}

		}

		output.append("        foreach my $key (keys $self->{headers}) {\n");
		output.append("            $lcKey = lc $key;\n");
		// User headers are compared in lower case, so User-Agent, Content-Type and Range set by
		// the caller are always skipped in any letter case and come only from the generated code.
		output.append("            if ($lcKey ne \"user-agent\" && $lcKey ne \"content-type\" && $lcKey ne \"range\") {\n");
		output.append("                $headers->header($key => $self->{headers}->{$key});\n");
		output.append("            }\n");
		output.append("        }\n");

		output.append("        if (!$cookieStr eq \"\") {\n");
		// substr with -2 strips the trailing "; " left by the last cookie pair.
		output.append("            $headers->header(\"Cookie\" => substr($cookieStr, 0, -2));\n");
		output.append("        }\n");
		output.append("        $headers->header(\"User-Agent\" => \"");
		// Both agent headers carry the same string built from languageName and getVersion2().
		output.append(String.format("PDFreactor %s API v%s", languageName, getVersion2()));
		output.append("\");\n");
		output.append("        $headers->header(\"");
		output.append("X-RO-User-Agent");
		output.append("\" => \"");
		output.append(String.format("PDFreactor %s API v%s", languageName, getVersion2()));
		output.append("\");\n");
		output.append("        my $request = HTTP::Request->new(");
		output.append(type.toUpperCase());
		output.append(" => ");
		output.append("$self->{url}.\"");
		output.append(urlSuffix);

		// This produces a URL such as $self->{url}."/document/" .$documentId. ".json". The suffix after
		// the ID selects JSON or binary output.
		if (withDocumentId) {
			output.append("/\"");
			output.append(" .$documentId. \"");
		}

		// Without an ID, this yields URLs such as $self->{url}."/convert.bin" for binary output.
		if (binary) {
			output.append(".bin");
		} else {
			output.append(".json");
		}

		output.append("\", $headers);\n");
		// With redirects disabled, a 3xx response is returned as is and ends in the generic else
		// branch; host names are verified for TLS connections.
		output.append("        my $userAgent = LWP::UserAgent->new(ssl_opts => { verify_hostname => 1 }, max_redirect => 0);\n");

		if (type.equalsIgnoreCase("post")) {
			// The config hash is serialized with JSON's encode_json and sent as a UTF-8 JSON body.
			output.append("        my $json = encode_json \\%config;\n");
			output.append("        $request->content($json);\n");
			output.append("        $request->content_type(\"application/json; charset=utf-8\");\n");
		}

		output.append("        my $response = $userAgent->request($request);\n");
		output.append("        my $status = $response->code;\n");
	}

	@Override
	protected void writeClosing() {
		//no-op
	}

	@Override
	protected void beginConfiguration() {
		//no-op
	}

	@Override
	protected void endConfiguration() {
		//no-op
	}

	@Override
	protected void writeEnum(ApiEnum enumeration) {
		// Each enum becomes a nested package whose members are constants.
		output.append("package PDFreactor::");
		output.append(enumeration.getName());
		output.append(";\n");
		output.append("    use constant {\n");
		// A member maps to its stored value when the enum has string values, otherwise to its own
		// name, so a member ABC becomes ABC => "ABC".
		for (String member : (Set<String>) (Set) enumeration.getMembers().keySet()) {
			output.append("        ");
			output.append(member);
			output.append(" => ");
			output.append("\"");
			if (enumeration.hasStringValue()) {
				output.append(enumeration.getValue(member));
			} else {
				output.append(member);
			}
			output.append("\",\n");
		}
		output.append("    };\n");
	}

	@Override
	protected void writeType(ComplexType type) {
		//no-op
	}

	@Override
	protected void writeProperty(String enclosingTypeName, String[] basePath, Object docuature, boolean isCollection, boolean isBooleanProperty, String... enumName) {
		//no-op
	}

	@Override
	protected String getOutputFileName() {
		// Relative path of the generated module, under perl/lib.
		return ("perl" + File.separator + "lib" + File.separator + "PDFreactor.pm");
	}

	@Override
	public String getLinePrefix() {
		// Perl's line comment marker.
		return "# ";
	}

	@Override
	public String getGeneratorName() {
		return languageName;
	}

	@Override
	public void writeConvert() {
		output.append("    sub convert {\n");
		appendRequest("post", "/convert", false, false);
		appendSuccessBlock("return decode_json ($response->content);");
		appendErrorBlock(null, false);
		output.append("    }\n");
	}

	@Override
	public void writeConvertAsBinary() {
		output.append("    sub convertAsBinary {\n");
		appendRequest("post", "/convert", false, true);
		appendSuccessBlock("return $response->content;");
		appendErrorBlock(null, true);
		output.append("    }\n");
	}

	@Override
	public void writeConvertAsync() {
		output.append("    sub convertAsync {\n");
		appendRequest("post", "/convert/async", false, false);
		// The document ID is the last path segment of the Location header, so ".../document/abc"
		// yields "abc". Any Set-Cookie cookies are read through HTTP::Cookies, whose scan callback
		// stores each name and value under that ID, along with the config's keepDocument flag.
		appendSuccessBlock(
				"my $location = $response->header(\"Location\");",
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
				"return $documentId;"
		);
		// Only the async conversion and status subs get a dedicated 503 message.
		appendErrorBlock("Asynchronous conversions are unavailable.", false);
		output.append("    }\n");
	}

	@Override
	public void writeGetProgress() {
		output.append("    sub getProgress {\n");
		// The "/progress" suffix does not end with "document", so the stored cookies survive every
		// progress call.
		appendRequest("get", "/progress", true, false);
		appendSuccessBlock("return decode_json ($response->content);");
		appendErrorBlock(null, false);
		output.append("    }\n");
	}

	@Override
	public void writeGetDocument() {
		output.append("    sub getDocument {\n");
		appendRequest("get", "/document", true, false);
		appendSuccessBlock("return decode_json ($response->content);");
		appendErrorBlock(null, false);
		output.append("    }\n");
	}

	@Override
	public void writeGetDocumentAsBinary() {
		output.append("    sub getDocumentAsBinary {\n");
		appendRequest("get", "/document", true, true);
		appendSuccessBlock("return $response->content;");
		appendErrorBlock(null, true);
		output.append("    }\n");
	}

	@Override
	public void writeDeleteDocument() {
		output.append("    sub deleteDocument {\n");
		appendRequest("delete", "/document", true, false);
		// A successful delete returns an empty list.
		appendSuccessBlock("return;");
		appendErrorBlock(null, false);
		output.append("    }\n");
	}

	@Override
	public void writeGetVersion() {
		output.append("    sub getVersion {\n");
		appendRequest("get", "/version", false, false);
		appendSuccessBlock("return decode_json ($response->content);");
		appendErrorBlock(null, false);
		output.append("    }\n");
	}

	@Override
	public void writeGetStatus() {
		output.append("    sub getStatus {\n");
		appendRequest("get", "/status", false, false);
		// A 2xx status returns 1; other statuses die through the error chain, with 503 reported as
		// asynchronous conversions being unavailable.
		appendSuccessBlock("return 1;");
		appendErrorBlock("Asynchronous conversions are unavailable.", false);
		output.append("        return 0;\n");
		output.append("    }\n");
	}

	@Override
	public void writeGetProgressUrl() {
		output.append("    sub getProgressUrl {\n");
		output.append("        my $self = shift;\n");
		output.append("        my $documentId = shift;\n");
		// Both URL helpers return nothing and send no request when the ID is undefined or empty.
		output.append("        if (defined($documentId) && not($documentId eq \"\")) {\n");
		output.append("            return $self->{url} . \"/progress/\" . $documentId;\n");
		output.append("        }\n");
		output.append("    }\n");
	}

	@Override
	public void writeGetDocumentUrl() {
		output.append("    sub getDocumentUrl {\n");
		output.append("        my $self = shift;\n");
		output.append("        my $documentId = shift;\n");
		output.append("        if (defined($documentId) && not($documentId eq \"\")) {\n");
		output.append("            return $self->{url} . \"/document/\" . $documentId;\n");
		output.append("        }\n");
		output.append("    }\n");
	}

	@Override
	public void writeVersion() {
		// The value of getVersion2() is emitted unquoted as the Perl constant.
		output.append("    use constant VERSION => ");
		output.append(getVersion2());
		output.append(";\n");
	}

	@Override
	public void writeTrailer() {
		//no-op
	}

	@Override
	public void writeEpilogue() {
		//no-op
	}
}
