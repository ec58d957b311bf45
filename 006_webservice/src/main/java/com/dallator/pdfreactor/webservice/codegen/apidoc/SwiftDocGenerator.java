package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.DocGenerator;
import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;

import java.util.List;
import java.util.Map;

/**
 * Generates the API documentation HTML page for the Swift client, e.g.
 * {@code pdfReactor.convert(config: config)}.
 */
public class SwiftDocGenerator extends DocGenerator {

	public SwiftDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "Swift";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return record.get("name") + ": " + typeRef(record.get("type"));
	}

	@Override
	protected String wrapListType(String listType) {
		return "[" + listType + "]";
	}

	@Override
	protected void writeParams(List<Map<String, String>> params, List<Map<String, String>> handlers, String method) {
		beginDefinitionList();
		for (Map<String, String> param : params) {
			appendDefinitionTerm(param.get("name"));
			appendDefinitionDescription(param.get("text"));
		}
		endDefinitionList();
	}

	@Override
	protected String linkHyphenated(String owner, String member) {
		return owner + "." + member;
	}

	@Override
	protected String displayName(String type) {
		if (ApiType.STRING.name().equalsIgnoreCase(type)) {
			return "String";
		} else if (ApiType.INTEGER.name().equalsIgnoreCase(type)) {
			return "Int";
		} else if (ApiType.BOOLEAN.name().equalsIgnoreCase(type)) {
			return "Bool";
		} else if (ApiType.BASE64.name().equalsIgnoreCase(type) || ApiType.BINARY.name().equalsIgnoreCase(type)) {
			return "Data";
		} else if (ApiType.MAP.name().equalsIgnoreCase(type)) {
			return "[String: String]";
		} else if (ApiType.EXCEPTION.name().equalsIgnoreCase(type)) {
			return "Error";
		}
		return type;
	}
}
