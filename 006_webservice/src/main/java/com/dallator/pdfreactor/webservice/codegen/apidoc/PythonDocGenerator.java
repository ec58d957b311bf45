package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.DocGenerator;
import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;

import java.util.List;
import java.util.Map;

/**
 * Generates the API documentation HTML page for the Python client, e.g.
 * {@code pdfReactor.convert(config)}.
 */
public class PythonDocGenerator extends DocGenerator {

	public PythonDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "Python";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return record.get("name");
	}

	@Override
	protected String wrapListType(String listType) {
		return "Array(" + listType + ")";
	}

	@Override
	protected void writeParams(List<Map<String, String>> params, List<Map<String, String>> handlers, String method) {
		beginDefinitionList();
		for (Map<String, String> param : params) {
			appendDefinitionTerm(param.get("name") + arrowSeparator + typeRef(param.get("type")));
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
		if (ApiType.MAP.name().equalsIgnoreCase(type)) {
			return "Dict";
		} else if (ApiType.EXCEPTION.name().equalsIgnoreCase(type)) {
			return "Error";
		}
		return type;
	}
}
