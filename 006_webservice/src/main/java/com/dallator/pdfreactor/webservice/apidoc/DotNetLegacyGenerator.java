/*
 * Supplies the .NET formatting hooks that DocGenerator calls while writing API description records
 * for a SOAP service. Parameters render as "type name", lists as "T[]", members as "Type.Member",
 * properties through StringToolkit.capitalize, and exceptions get an "Exception" suffix.
 * displayName maps the generic API type names to .NET spellings. getExtraMethods adds one
 * hand-written Timeout property record that is not taken from the service description.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;
import com.dallator.util.StringToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates description records for all methods in the legacy .NET
 * Web Services API.
 */
public class DotNetLegacyGenerator extends DocGenerator {

	public DotNetLegacyGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.SOAP;
	}

	@Override
	protected String getProductName() {
		return ".NET deprecated";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		// The empty-string concatenation turns a null from typeRef into the text "null" instead of
		// throwing; a record named timeout therefore renders as typeRef's text followed by "
		// timeout".
		String type = "" + typeRef(record.get("type"));
		return type + " " + record.get("name");
	}

	@Override
	protected String wrapListType(String listType) {
		return listType + "[]";
	}

	@Override
	protected void writeParams(List<Map<String, String>> params, List<Map<String, String>> required, String type) {
		beginDefinitionList();
		for (Map<String, String> param : params) {
			// Only each parameter's name and text are written; the required list and type argument
			// are not used, so parameter types appear only in the signature built by formatParam.
			appendDefinitionTerm(param.get("name")); appendDefinitionDescription(param.get("text"));
		}
		endDefinitionList();
	}

	@Override
	protected String linkHyphenated(String type, String member) {
		return type + "." + member;
	}

	@Override
	protected List<Map<String, Object>> getExtraMethods() {
		// Capacity 1 matches the single record added below, which uses the same name, type and
		// text keys as the parameter records.
		List<Map<String, Object>> extraMethods = new ArrayList<>(1);

		// add "Timeout" property
		Map<String, Object> timeoutProp = new HashMap<>();
		timeoutProp.put("name", "Timeout");
		timeoutProp.put("type", "int");
		timeoutProp.put("text", "Indicates the time the client waits for the reply to a request made to "
							+ "the PDFreactor Web Service to arrive (in milliseconds). The default value "
							+ "is 60000ms (10 minutes). A value of zero or negative values are "
							+ "interpreted as an infinite timeout.");
		extraMethods.add(timeoutProp);
		
		return extraMethods;
	}

	@Override
	protected String displayName(String type) {
		// Matching ignores case against the ApiType constant names, so "integer" and "INTEGER"
		// both give "int", and BASE64 and BINARY both become byte[].
		if (type.equalsIgnoreCase(ApiType.BASE64.name()) || type.equalsIgnoreCase(ApiType.BINARY.name())) {
			return "byte[]";
		} else if (type.equalsIgnoreCase(ApiType.INTEGER.name())) {
			return "int";
		} else if (type.equalsIgnoreCase(ApiType.BOOLEAN.name())) {
			return "bool";
		} else if (type.equalsIgnoreCase(ApiType.MAP.name())) {
			return "NameValueCollection";
		} else if (type.equalsIgnoreCase(ApiType.EXCEPTION.name())) {
			return "Exception";
		} else if (isEnumType(type)) {
			return type.toLowerCase();
		} else {
			return type;
		}
	}

	@Override
	protected String formatProperty(String property) {
		return StringToolkit.capitalize(property);
	}

	@Override
	protected boolean hasExceptions() {
		return true;
	}

	@Override
	protected String formatException(String exceptionName) {
		// A name such as "DocumentNotFound" becomes "DocumentNotFoundException".
		return exceptionName + "Exception";
	}

}
