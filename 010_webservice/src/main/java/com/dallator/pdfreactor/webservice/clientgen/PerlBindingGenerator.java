package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.generator.ScriptGenerator;

import java.io.File;
import java.util.Set;

public class PerlBindingGenerator extends ScriptGenerator implements WebServiceOperations {

	private static final String languageName = "Perl";

	@Override
	protected void buildScript() {
		// Everything below goes into a single Perl module, so the package line must come before
		// any sub that belongs to it.
		beginScript();

		script.append("package PDFreactor;\n");

		script.append("    use LWP::UserAgent;\n");
		script.append("    use HTTP::Request;\n");
		script.append("    use HTTP::Headers;\n");
		script.append("    use JSON;\n");

		script.append("    \n");
		script.append("    sub new {\n");
		script.append("        $self=shift;\n");
		script.append("        $url=shift;\n");
		script.append("        if (not(defined($url)) || $url eq \"\") {\n");
		// An undefined or empty URL falls back to the local default service address.
		script.append("            $url = \"http://localhost:9423/service/rest\"; \n");
		script.append("        }\n");
		script.append("        my $ref={\n");
		script.append("            headers => {},\n");
		script.append("            cookies => {}\n");
		script.append("        };\n");
		script.append("        bless($ref, $self);\n");
		script.append("    }\n");

		// The URL helpers are emitted before the request subs, though Perl resolves subs at call
		// time, so this order is not required.
		getDocumentUrl2();
		getProgressUrl2();

		convert2();
		 
		convertAsBinary2();
		 
		convertAsync2();
		 
		getProgress2();
		 
		getDocument2();
		 
		getDocumentAsBinary2();
		 
		deleteDocument2();
		 
		getVersion2();
		 
		getStatus2();

		appendVersionConstant();

		writeHelpers();

		writeTrailer();

		// A Perl module has to end with a true value or loading it with require fails; keep this
		// as the last line appended.
		script.append("1;\n");
	}
	
	/**
	 * Opens an if block for statuses 200, 202 and 204 and writes each statement indented inside
	 * it. The block is left open, so appendErrorBranches must follow to close it.
	 */
	private void appendSuccessBranch(String... statements) {
		script.append("        if ($status == 200 || $status == 202 || $status == 204) {\n");
		for (String statement : statements) {
			script.append("            ");
			script.append(statement);
			script.append("\n");
		}
	}

	/**
	 * Appends the 'else' branches for the web service return codes.
	 * @param unavailableMessage message for status 503, or null to omit that branch
	 * @param plainBody whether error responses are used as plain text instead of JSON
	 */
	private void appendErrorBranches(String unavailableMessage, boolean plainBody) {
		// Each branch continues the if chain opened by appendSuccessBranch, and the final line
		// closes the whole chain.
		script.append("        } elsif ($status == 422) {\n");
		// Binary responses carry no JSON error object, so their error body is used as raw text
		// rather than passed to decode_json.
		if (plainBody) {
			script.append("            die $response->content;\n");
		} else {
			script.append("            die decode_json($response->content)->{'error'};\n");
		}
		script.append("        } elsif ($status == 400) {\n");
		script.append("            die \"");
		script.append("Invalid configuration.");
		if (plainBody) {
			script.append(" \".$response->content;\n");
		} else {
			script.append(" \".decode_json($response->content)->{'error'};\n");
		}
		script.append("        } elsif ($status == 404) {\n");
		script.append("            die \"");
		script.append("Document with the given ID was not found.");
		script.append("\"\n");
		script.append("        } elsif ($status == 500) {\n");
		if (plainBody) {
			script.append("            die $response->content;\n");
		} else {
			script.append("            die decode_json($response->content)->{'error'};\n");
		}
		// A 503 branch appears only for calls that pass a message; any other 503 falls through to
		// the generic else branch.
		if (unavailableMessage != null) {
			script.append("        } elsif ($status == 503) {\n");
			script.append("            die \"");
			script.append(unavailableMessage);
			script.append("\"\n");
		}
		script.append("        } else {\n");
		script.append("            die \"");
		script.append("PDFreactor Web Service error.");
		if (plainBody) {
			script.append("\".$response->content;\n");
		} else {
			script.append("\".decode_json($response->content)->{'error'};\n");
		}
		script.append("        }\n");
	}

	/**
	 * Appends the request handling.
	 * @param method The HTTP method for the request to be made - e.g. get, post
	 * @param path The path to be appended to the service URL
	 * @param includeDocumentId Should the request include the document ID?
	 * @param binary Whether the binary (.bin) rather than the JSON resource is requested
	 */
	private void appendRequest(String method, String path, boolean includeDocumentId, boolean binary) {
		// Perl subs get their arguments from @_ in order: the object first, then the document ID,
		// then the config hash ref. The shifts must stay in that order.
		script.append("        my $self = shift;\n");
		if (includeDocumentId) {
			script.append("        my $documentId = shift;\n");
			script.append("        if (not(defined($documentId))) {\n");
			// A missing document ID returns an empty hash ref without sending any request.
			script.append("            return {};\n");
			script.append("        }\n");
		}
		if (method.equalsIgnoreCase("post")) {
			// Only POST calls take a config argument, and it must be a hash reference because it
			// is dereferenced here.
			script.append("        my %config = %{shift()};\n");
		}
		script.append("        my $headers = HTTP::Headers->new;\n");
		script.append("        my $cookieStr = \"\";\n");
		script.append("        foreach my $key (keys $self->{cookies}) {\n");
		script.append("            $cookieStr .= $key . \"=\" . $self->{cookies}->{$key} . \"; \";\n");
		script.append("        }\n");
		script.append("        foreach my $key (keys $self->{headers}) {\n");
		script.append("            $headers->header($key => $self->{headers}->{$key});\n");
		script.append("        }\n");
		script.append("        if (!$cookieStr eq \"\") {\n");
		// Each cookie pair ends with "; ", so the last two characters are cut off. For example,
		// "a=1; b=2; " becomes "a=1; b=2".
		script.append("            $headers->header(\"Cookie\" => substr($cookieStr, 0, -2));\n");
		script.append("        }\n");
		script.append("        my $request = HTTP::Request->new(");
		script.append(method.toUpperCase());
		script.append(" => ");
		// The request URL uses the $url value set in new. Only the path and the .json or .bin
		// suffix differ between calls. For example, a GET of /document with an ID gives
		// $url."/document/" .$documentId. ".json".
		script.append("$url.\"");
		script.append(path);
		if (includeDocumentId) {
			script.append("/\"");
			script.append(" .$documentId. \"");
		}
		if (binary) {
			script.append(".bin");
		}
		else {
			script.append(".json");
		}
		script.append("\", $headers);\n");
		script.append("        my $userAgent = LWP::UserAgent->new();\n");
		if (method.equalsIgnoreCase("post")) {
			script.append("        my $json = encode_json \\%config;\n");
			script.append("        $request->content($json);\n");
			script.append("        $request->content_type(\"application/json; charset=utf-8\");\n");
		}
		script.append("        my $response = $userAgent->request($request);\n");
		script.append("        if ($response->header('");
		script.append("X-RO-Service");
		script.append("') eq '') {\n");
		script.append("            die '");
		// The format argument "'.$url.'" ends the Perl single-quoted string, joins $url and
		// reopens the string, so the message shows the URL at run time.
		script.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.", "'.$url.'"));
		script.append("';\n");
		script.append("        }\n");
		// $status is read after the header check, so every status branch assumes the server
		// identified itself.
		script.append("        my $status = $response->code;\n");
	}

	@Override
	protected void closeClass() {}

	@Override
	protected void writeHeader() {}

	@Override
	protected void getFileFooter() {}

	@Override
	protected void appendEnum(ApiEnum type) {
		script.append("package PDFreactor::");
		script.append(type.getName());
		script.append(";\n");
		script.append("    use constant {\n");
		// The raw Set cast only changes the generic type of the member key set; the keys are
		// expected to be strings.
		Set<String> memberNames = (Set<String>) (Set) type.getMembers().keySet();
		for (String memberName : memberNames) {
			script.append("        ");
			script.append(memberName);
			script.append(" => ");
			script.append("\"");
			
			// Enums with string values emit those values; other enums use the member name as the
			// constant's value.
			if (type.hasStringValue())
				script.append((Object) type.getValue(memberName));
			else
				script.append(memberName);
			
			script.append("\",\n");
		}
		script.append("    };\n");
	}

	@Override
	protected void appendComplexType(ComplexType type) {

	} 

	@Override
	protected void appendMethod(String methodName, String[] paramNames, Object defaultValue, boolean instanceMethod, boolean setter, String... body) {}

	@Override
	protected String getFileName() {
		// The Perl module is written to perl/lib/PDFreactor.pm, using the separator of the current
		// platform.
		return "perl" + File.separator + "lib" + File.separator + "PDFreactor.pm";
	}

	@Override
	public String getCommentPrefix() {
		return "# ";
	}

	@Override
	public String getLanguageName() {
		return languageName;
	}

	@Override
	public void convert2() {
		script.append("    sub convert {\n");
		appendRequest("post", "/convert", false, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		script.append("    }\n");
	}

	@Override
	public void convertAsBinary2() {
		script.append("    sub convertAsBinary {\n");
		appendRequest("post", "/convert", false, true);
		appendSuccessBranch("return $response->content;");
		appendErrorBranches(null, true);
		script.append("    }\n");
	}

	@Override
	public void convertAsync2() {
		script.append("    sub convertAsync {\n");
		appendRequest("post", "/convert/async", false, false);
		appendSuccessBranch(
				"my $location = $response->header(\"Location\");",
				"my $documentId = substr($location, rindex($location, \"/\") + 1);",
				"return $documentId;"
		);
		appendErrorBranches("Asynchronous conversions are unavailable.", false);
		script.append("    }\n");
	}
	
	@Override
	public void getProgress2() {
		script.append("    sub getProgress {\n");
		appendRequest("get", "/progress", true, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		script.append("    }\n");
	}
	
	@Override
	public void getDocument2() {
		script.append("    sub getDocument {\n");
		appendRequest("get", "/document", true, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		script.append("    }\n");
	}
	
	@Override
	public void getDocumentAsBinary2() {
		script.append("    sub getDocumentAsBinary {\n");
		appendRequest("get", "/document", true, true);
		appendSuccessBranch("return $response->content;");
		appendErrorBranches(null, true);
		script.append("    }\n");
	}
	
	@Override
	public void deleteDocument2() {
		script.append("    sub deleteDocument {\n");
		appendRequest("delete", "/document", true, false);
		appendSuccessBranch("return;");
		appendErrorBranches(null, false);
		script.append("    }\n");
	}
	
	@Override
	public void getVersion2() {
		script.append("    sub getVersion {\n");
		appendRequest("get", "/version", false, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		script.append("    }\n");
	}
	
	@Override
	public void getStatus2() {
		script.append("    sub getStatus {\n");
		appendRequest("get", "/status", false, false);
		appendSuccessBranch("return 1;");
		appendErrorBranches(
				"Asynchronous conversions are unavailable.", false);
		// Every branch of the chain either returns or dies, so this return 0 is only reached if
		// the chain is left without doing either.
		script.append("        return 0;\n");
		script.append("    }\n");
	}
	
	@Override
	public void getProgressUrl2() {
		script.append("    sub getProgressUrl {\n");
		script.append("        my $self = shift;\n");
		script.append("        my $documentId = shift;\n");
		// An undefined or empty ID makes the sub end without an explicit return value.
		script.append("        if (defined($documentId) && not($documentId eq \"\")) {\n");
		script.append("            return $url . \"/progress/\" . $documentId;\n");
		script.append("        }\n");
		script.append("    }\n");
	}
	
	@Override
	public void getDocumentUrl2() {
		script.append("    sub getDocumentUrl {\n");
		script.append("        my $self = shift;\n");
		script.append("        my $documentId = shift;\n");
		script.append("        if (defined($documentId) && not($documentId eq \"\")) {\n");
		script.append("            return $url . \"/document/\" . $documentId;\n");
		script.append("        }\n");
		script.append("    }\n");
	}
	
	@Override
	public void appendVersionConstant() {
		script.append("    use constant VERSION => ");
		script.append(getVersionString());
		script.append(";\n");
	}

	@Override
	public void writeHelpers() {
		
	}

	@Override
	public void writeTrailer() {
		
	}
}
