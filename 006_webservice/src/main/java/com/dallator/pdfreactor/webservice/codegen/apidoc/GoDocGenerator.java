package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.DocGenerator;
import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;
import com.dallator.util.StringToolkit;

import java.util.List;
import java.util.Map;

/**
 * Generates the API documentation HTML page for the Go client, e.g.
 * {@code pdfReactor.Convert(config)}: exported names start upper-case, the type follows the name.
 */
public class GoDocGenerator extends DocGenerator {

	public GoDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "Go";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return record.get("name") + " " + typeRef(record.get("type"));
	}

	@Override
	protected String wrapListType(String listType) {
		return "[]" + listType;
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
		return owner + member;
	}

	@Override
	protected String formatName(String name) {
		return StringToolkit.capitalize(name);
	}

	@Override
	protected String displayName(String type) {
		if (ApiType.STRING.name().equalsIgnoreCase(type)) {
			return "string";
		} else if (ApiType.INTEGER.name().equalsIgnoreCase(type)) {
			return "int";
		} else if (ApiType.BOOLEAN.name().equalsIgnoreCase(type)) {
			return "bool";
		} else if (ApiType.BASE64.name().equalsIgnoreCase(type) || ApiType.BINARY.name().equalsIgnoreCase(type)) {
			return "[]byte";
		} else if (ApiType.MAP.name().equalsIgnoreCase(type)) {
			return "map[string]string";
		} else if (ApiType.EXCEPTION.name().equalsIgnoreCase(type)) {
			return "error";
		}
		return type;
	}

	@Override
	protected String getQualifiedName(String scope) {
		return "pdfreactor";
	}
}
