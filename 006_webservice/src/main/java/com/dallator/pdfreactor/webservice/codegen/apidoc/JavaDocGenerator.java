package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.JavaLegacyGenerator;
import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the API documentation HTML page for the Java REST
 * client: the Java type names of the legacy page with the REST methods.
 */
public class JavaDocGenerator extends JavaLegacyGenerator {

	public JavaDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ApiDocGenerator.ServiceType getServiceType() {
		return ApiDocGenerator.ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "Java";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return typeRef(record.get("type")) + " " + record.get("name");
	}

	@Override
	protected List<Map<String, Object>> getExtraMethods() {
		List<Map<String, Object>> extraMethods = new ArrayList<>(1);
		Map<String, Object> timeout = new HashMap<>();
		timeout.put("name", "setTimeout(int timeout)");
		timeout.put("text", "Indicates the time the client waits for the reply to a request made to "
				+ "the Web Service to arrive (in milliseconds). The default value is 60000ms. "
				+ "A value of zero or negative values are interpreted as an infinite timeout.");
		extraMethods.add(timeout);
		return extraMethods;
	}

	@Override
	protected Map<String, String> getDefaultExceptions() {
		Map<String, String> defaultExceptions = super.getDefaultExceptions();
		defaultExceptions.put("ClientTimeout", "The request to the Web Service timed out.");
		return defaultExceptions;
	}

	@Override
	protected String getQualifiedName(String scope) {
		String base = "com.dallator.pdfreactor.webservice.client";
		return scope != null ? base + "." + scope : base;
	}

	@Override
	protected String getExtendsWord() {
		return "extends";
	}
}
