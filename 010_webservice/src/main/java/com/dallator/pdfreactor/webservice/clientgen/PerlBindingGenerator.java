/*
 * Generates the source of a Perl client module as text appended to the inherited output buffer.
 * writeHeader drives the whole module: license header, package line and constructor, then one sub
 * per service operation, the VERSION constant, helpers and trailer, and finally the closing true
 * value. Each HTTP operation combines three helpers in a fixed order: appendRequest writes the
 * request code ending with $status, appendSuccessBranch opens an if block, and appendErrorBranches
 * closes it with an elsif/else chain. The calling method then closes the sub itself. Enums become
 * separate constant packages, while complex types, properties and the configuration hooks produce
 * no Perl code.
 */
package com.dallator.pdfreactor.webservice.clientgen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.codegen.WebServiceCodeGenerator;

import java.io.File;
import java.util.Set;

public class PerlBindingGenerator extends WebServiceCodeGenerator implements WebServiceOperations {

	/**
	 * Returned by getGeneratorName as this generator's language label.
	 */
	private static final String languageName = "Perl";

	@Override
	protected void writeHeader() {
		writeLicenseHeader();

		output.append("package PDFreactor;\n");

		output.append("    use LWP::UserAgent;\n");
		output.append("    use HTTP::Request;\n");
		output.append("    use HTTP::Headers;\n");
		output.append("    use JSON;\n");

		output.append("    \n");
		// The constructor falls back to a default local URL when the argument is undefined or
		// empty. It stores url, headers and cookies in the blessed hash, and every generated
		// request reads these three fields.
		output.append("    sub new {\n");
		output.append("        $self=shift;\n");
		output.append("        my $url=shift;\n");
		output.append("        if (not(defined($url)) || $url eq \"\") {\n");
		output.append("            $url = \"http://localhost:9423/service/rest\"; \n");
		output.append("        }\n");
		output.append("        my $ref={\n");
		output.append("            url => $url,\n");
		output.append("            headers => {},\n");
		output.append("            cookies => {}\n");
		output.append("        };\n");
		output.append("        bless($ref, $self);\n");
		output.append("    }\n");

		// Each call appends one complete sub, so these subs appear inside the package in exactly
		// this order, followed by the VERSION constant.
		getDocumentUrl();
		getProgressUrl();

		convert();
		 
		convertAsBinary();
		 
		convertAsync();
		 
		getProgress();
		 
		getDocument();
		 
		getDocumentAsBinary();
		 
		deleteDocument();
		 
		getVersion();
		 
		getStatus();

		appendVersionConstant();

		writeHelpers();

		writeTrailer();

		// A Perl module must end with a true value for require to succeed; this is written here
		// because writeClosing emits nothing.
		output.append("1;\n");
	}
	
	/**
	 * Opens an if block for status 200, 202 or 204 and writes each statement on its own indented
	 * line. With no statements the block is empty. The block is left open, so appendErrorBranches
	 * must follow to close it.
	 */
	private void appendSuccessBranch(String... statements) {
		output.append("        if ($status == 200 || $status == 202 || $status == 204) {\n");
		for (String statement : statements) {
			output.append("            ");
			output.append(statement);
			output.append("\n");
		}
	}

	/**
	 * Appends the 'else' branches for the web service return codes.
	 * @param unavailableMessage message for status 503, or null to omit that branch
	 * @param plainBody whether error responses are used as plain text instead of JSON
	 */
	private void appendErrorBranches(String unavailableMessage, boolean plainBody) {
		// The chain starts with "} elsif", which closes the success block. For 422 and 500 the
		// server's own message is rethrown: the raw body when plainBody is set (the binary
		// operations pass true), otherwise the 'error' field of the decoded JSON body.
		output.append("        } elsif ($status == 422) {\n");
		if (plainBody) {
			output.append("            die $response->content;\n");
		} else {
			output.append("            die decode_json($response->content)->{'error'};\n");
		}
		// Prefixes a fixed text, giving for example die "Invalid configuration.
		// ".decode_json($response->content)->{'error'}; in JSON mode.
		output.append("        } elsif ($status == 400) {\n");
		output.append("            die \"");
		output.append("Invalid configuration.");
		if (plainBody) {
			output.append(" \".$response->content;\n");
		} else {
			output.append(" \".decode_json($response->content)->{'error'};\n");
		}
		output.append("        } elsif ($status == 404) {\n");
		output.append("            die \"");
		output.append("Document with the given ID was not found.");
		output.append("\"\n");
		output.append("        } elsif ($status == 500) {\n");
		if (plainBody) {
			output.append("            die $response->content;\n");
		} else {
			output.append("            die decode_json($response->content)->{'error'};\n");
		}
		// Only convertAsync and getStatus pass a message, so only their subs have a 503 branch.
		// Every other status outside the listed codes falls through to the final else.
		if (unavailableMessage != null) {
			output.append("        } elsif ($status == 503) {\n");
			output.append("            die \"");
			output.append(unavailableMessage);
			output.append("\"\n");
		}
		// The catch-all joins the server message directly after the period, with no space between
		// them.
		output.append("        } else {\n");
		output.append("            die \"");
		output.append("PDFreactor Web Service error.");
		if (plainBody) {
			output.append("\".$response->content;\n");
		} else {
			output.append("\".decode_json($response->content)->{'error'};\n");
		}
		// Ends the if/elsif chain only; the caller still has to write the closing brace of the
		// sub.
		output.append("        }\n");
	}

	/**
	 * Appends the request handling.
	 * @param method The HTTP method for the request to be made - e.g. get, post
	 * @param path The path to be appended to the service URL
	 * @param includeDocumentId Should the request include the document ID?
	 * @param binary Whether the binary (.bin) rather than the JSON resource is requested
	 */
	private void appendRequest(String method, String path, boolean includeDocumentId, boolean binary) {
		// Starts a sub body. An undefined document ID makes the sub return an empty hash reference
		// without sending a request. A POST sub takes its next argument as a hash reference and
		// copies it into %config, so callers must pass a reference, not a list.
		output.append("        my $self = shift;\n");
		if (includeDocumentId) {
			output.append("        my $documentId = shift;\n");
			output.append("        if (not(defined($documentId))) {\n");
			output.append("            return {};\n");
			output.append("        }\n");
		}
		if (method.equalsIgnoreCase("post")) {
			output.append("        my %config = %{shift()};\n");
		}
		output.append("        my $headers = HTTP::Headers->new;\n");
		output.append("        my $cookieStr = \"\";\n");
		// Builds the cookie string as "key=value; " pairs, and copies every stored header into the
		// request headers.
		output.append("        foreach my $key (keys $self->{cookies}) {\n");
		output.append("            $cookieStr .= $key . \"=\" . $self->{cookies}->{$key} . \"; \";\n");
		output.append("        }\n");
		output.append("        foreach my $key (keys $self->{headers}) {\n");
		output.append("            $headers->header($key => $self->{headers}->{$key});\n");
		output.append("        }\n");
		output.append("        if (!$cookieStr eq \"\") {\n");
		// Drops the trailing "; ", for example cookies a=1 and b=2 give "a=1; b=2; " and then the
		// header "a=1; b=2". Key order follows Perl hash order.
		output.append("            $headers->header(\"Cookie\" => substr($cookieStr, 0, -2));\n");
		output.append("        }\n");
		// The method name is upper-cased to the HTTP::Request constant form, for example "delete"
		// becomes DELETE.
		output.append("        my $request = HTTP::Request->new(");
		output.append(method.toUpperCase());
		output.append(" => ");
		// The request URL uses the $self->{url} value set in new. Only the path and the .json or .bin
		// suffix differ between calls. For example, a GET of /document with an ID gives
		// $self->{url}."/document/" .$documentId. ".json".
		output.append("$self->{url}.\"");
		output.append(path);
		if (includeDocumentId) {
			output.append("/\"");
			output.append(" .$documentId. \"");
		}
		if (binary) {
			output.append(".bin");
		}
		else {
			output.append(".json");
		}
		output.append("\", $headers);\n");
		output.append("        my $userAgent = LWP::UserAgent->new();\n");
		// Only POST requests carry a body: the config hash encoded as JSON with a UTF-8 JSON
		// content type.
		if (method.equalsIgnoreCase("post")) {
			output.append("        my $json = encode_json \\%config;\n");
			output.append("        $request->content($json);\n");
			output.append("        $request->content_type(\"application/json; charset=utf-8\");\n");
		}
		output.append("        my $response = $userAgent->request($request);\n");
		// A response without the X-RO-Service header makes the sub die before its status is
		// examined, so the error branches only ever see responses from a server that sends this
		// header.
		output.append("        if ($response->header('");
		output.append("X-RO-Service");
		output.append("') eq '') {\n");
		output.append("            die '");
		// The format argument "'.$self->{url}.'" ends the Perl single-quoted string, joins $self->{url} and
		// reopens the string, so the message shows the URL at run time.
		output.append(String.format("Error connecting to PDFreactor Web Service at %s. The server did not identify itself as a PDFreactor Web Service.", "'.$self->{url}.'"));
		output.append("';\n");
		output.append("        }\n");
		// $status is the last value written here; the success and error branches that follow
		// compare against it.
		output.append("        my $status = $response->code;\n");
	}

	/**
	 * The module is closed by the "1;" written in writeHeader, so this hook and the two
	 * configuration hooks emit nothing.
	 */
	@Override
	protected void writeClosing() {}

	@Override
	protected void beginConfiguration() {}

	@Override
	protected void endConfiguration() {}

	@Override
	protected void writeEnum(ApiEnum type) {
		output.append("package PDFreactor::");
		output.append(type.getName());
		output.append(";\n");
		output.append("    use constant {\n");
		Set<String> memberNames = (Set<String>) (Set) type.getMembers().keySet();
		for (String memberName : memberNames) {
			output.append("        ");
			output.append(memberName);
			output.append(" => ");
			output.append("\"");
			
			if (type.hasStringValue())
				output.append(type.getValue(memberName));
			else
				output.append(memberName);
			
			output.append("\",\n");
		}
		output.append("    };\n");
	}

	/**
	 * Emits nothing, because configurations reach the generated subs as plain Perl hashes that are
	 * encoded straight to JSON.
	 */
	@Override
	protected void writeType(ComplexType type) {

	} 

	@Override
	protected void writeProperty(String methodName, String[] paramNames, Object defaultValue, boolean instanceMethod, boolean setter, String... body) {}

	@Override
	protected String getOutputFileName() {
		// Relative output path built with the platform separator, for example
		// perl/lib/PDFreactor.pm on Unix-like systems.
		return "perl" + File.separator + "lib" + File.separator + "PDFreactor.pm";
	}

	@Override
	public String getLinePrefix() {
		// "# " is the Perl line comment marker.
		return "# ";
	}

	@Override
	public String getGeneratorName() {
		return languageName;
	}

	@Override
	public void convert() {
		output.append("    sub convert {\n");
		appendRequest("post", "/convert", false, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		output.append("    }\n");
	}

	@Override
	public void convertAsBinary() {
		output.append("    sub convertAsBinary {\n");
		appendRequest("post", "/convert", false, true);
		appendSuccessBranch("return $response->content;");
		appendErrorBranches(null, true);
		output.append("    }\n");
	}

	@Override
	public void convertAsync() {
		output.append("    sub convertAsync {\n");
		appendRequest("post", "/convert/async", false, false);
		appendSuccessBranch(
				"my $location = $response->header(\"Location\");",
				"my $documentId = substr($location, rindex($location, \"/\") + 1);",
				"return $documentId;"
		);
		appendErrorBranches("Asynchronous conversions are unavailable.", false);
		output.append("    }\n");
	}
	
	@Override
	public void getProgress() {
		output.append("    sub getProgress {\n");
		appendRequest("get", "/progress", true, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		output.append("    }\n");
	}
	
	@Override
	public void getDocument() {
		output.append("    sub getDocument {\n");
		appendRequest("get", "/document", true, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		output.append("    }\n");
	}
	
	@Override
	public void getDocumentAsBinary() {
		output.append("    sub getDocumentAsBinary {\n");
		appendRequest("get", "/document", true, true);
		appendSuccessBranch("return $response->content;");
		appendErrorBranches(null, true);
		output.append("    }\n");
	}
	
	@Override
	public void deleteDocument() {
		output.append("    sub deleteDocument {\n");
		appendRequest("delete", "/document", true, false);
		appendSuccessBranch("return;");
		appendErrorBranches(null, false);
		output.append("    }\n");
	}
	
	@Override
	public void getVersion() {
		output.append("    sub getVersion {\n");
		appendRequest("get", "/version", false, false);
		appendSuccessBranch("return decode_json ($response->content);");
		appendErrorBranches(null, false);
		output.append("    }\n");
	}
	
	@Override
	public void getStatus() {
		output.append("    sub getStatus {\n");
		appendRequest("get", "/status", false, false);
		appendSuccessBranch("return 1;");
		appendErrorBranches(
				"Asynchronous conversions are unavailable.", false);
		output.append("        return 0;\n");
		output.append("    }\n");
	}
	
	@Override
	public void getProgressUrl() {
		output.append("    sub getProgressUrl {\n");
		output.append("        my $self = shift;\n");
		output.append("        my $documentId = shift;\n");
		output.append("        if (defined($documentId) && not($documentId eq \"\")) {\n");
		output.append("            return $self->{url} . \"/progress/\" . $documentId;\n");
		output.append("        }\n");
		output.append("    }\n");
	}
	
	@Override
	public void getDocumentUrl() {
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
		output.append("    use constant VERSION => ");
		output.append(getVersion2());
		output.append(";\n");
	}

	@Override
	public void writeHelpers() {
		
	}

	@Override
	public void writeTrailer() {
		
	}
}
