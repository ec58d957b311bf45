package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.DocGenerator;
import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;

import java.util.List;
import java.util.Map;

/**
 * Generates the API documentation HTML page for the PHP client, e.g.
 * {@code $pdfReactor->convert($config)}.
 */
public class PhpDocGenerator extends DocGenerator {

	public PhpDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "PHP";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return "$" + record.get("name");
	}

	@Override
	protected String wrapListType(String listType) {
		return "Array<" + listType + ">";
	}

	@Override
	protected void writeParams(List<Map<String, String>> params, List<Map<String, String>> handlers, String method) {
		beginDefinitionList();
		for (Map<String, String> param : params) {
			appendDefinitionTerm("$" + param.get("name") + arrowSeparator + typeRef(param.get("type")));
			appendDefinitionDescription(param.get("text"));
		}
		endDefinitionList();
	}

	@Override
	protected String linkHyphenated(String owner, String member) {
		return owner + "::" + member;
	}

	@Override
	protected String displayName(String type) {
		return ApiType.MAP.name().equalsIgnoreCase(type) ? "Array<String, String>" : type;
	}

	@Override
	protected String getQualifiedName(String scope) {
		return "com\\dallator\\pdfreactor\\webservice\\client";
	}

	@Override
	protected String getScopeLabel() {
		return "Namespace";
	}
}
