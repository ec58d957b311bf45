/*
 * Supplies the Java formatting hooks for the SOAP API docs. Parameters render as "type name",
 * lists as "List<T>", members as "Type.member", properties as getter calls, and exceptions with an
 * "Exception" suffix. displayName maps the byte, integer and boolean API types to Java primitives
 * and leaves every other type unchanged.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;
import com.dallator.util.StringToolkit;

import java.util.List;
import java.util.Map;

/**
 * Generates description records for all methods in the legacy Java 
 * Web Services API.
 */
public class JavaLegacyGenerator extends DocGenerator {

	public JavaLegacyGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.SOAP;
	}

	@Override
	protected String getProductName() {
		return "Java deprecated";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		String type = "";
		String name = typeRef(record.get("type"));
		// A STRING parameter is shown as URL only when docType equals the literal checked here,
		// ignoring case; a STRING parameter x then renders as "URL x", and elsewhere it keeps
		// typeRef's text.
		if ("PDFreactor".equalsIgnoreCase(docType) && ApiType.STRING.name().equalsIgnoreCase(name))
			name = "URL";
		type += name;
		return type + " " + record.get("name");
	}


	@Override
	protected void writeParams(List<Map<String, String>> params, List<Map<String, String>> required, String type) {
		beginDefinitionList();
		for (Map<String, String> param : params) {
			appendDefinitionTerm(param.get("name")); appendDefinitionDescription(param.get("text"));
		}
		endDefinitionList();
	}

	@Override
	protected String wrapListType(String listType) {
		return "List<" + listType + ">";
	}

	@Override
	protected String displayName(String type) {
		// Same matching as the .NET mapping, except that boolean stays "boolean" and MAP,
		// EXCEPTION and enum types get no special spelling.
		if (type.equalsIgnoreCase(ApiType.BASE64.name()) || type.equalsIgnoreCase(ApiType.BINARY.name())) {
			return "byte[]";
		} else if (type.equalsIgnoreCase(ApiType.INTEGER.name())) {
			return "int";
		} else if (type.equalsIgnoreCase(ApiType.BOOLEAN.name())) {
			return "boolean";
		} else {
			return type;
		}
	}

	@Override
	protected String linkHyphenated(String type, String member) {
		return type + "." + member;
	}

	@Override
	protected String formatProperty(String property) {
		// Wraps the capitalized name as "get" + name + "()", so a property shows as its getter
		// call.
		return "get" + StringToolkit.capitalize(property) + "()";
	}

	@Override
	protected boolean hasExceptions() {
		return true;
	}

	@Override
	protected String formatException(String exceptionName) {
		return exceptionName + "Exception";
	}

}
