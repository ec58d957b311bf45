/*
 * Supplies the web client formatting hooks. Signatures use names only, parameter entries read
 * "name → type", lists render as Array<T> and members as Type.member. Unlike the other generators
 * it reports no service type, returning null, and it keeps the inherited displayName.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;

import java.util.List;
import java.util.Map;

/**
 * Generates API Doc for Web Client
 */
public class WebClientGenerator extends DocGenerator {

	public WebClientGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return null;
	}

	@Override
	protected String getProductName() {
		return "Web Service Client";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return record.get("name");
	}

	@Override
	protected String wrapListType(String listType) {
		return "Array<" + listType + ">";
	}

	@Override
	protected void writeParams(List<Map<String, String>> params, List<Map<String, String>> required, String type) {
		beginDefinitionList();
		for (Map<String, String> param : params) {
			// As in the Ruby generator, a parameter record without a type key throws at toString.
			appendDefinitionTerm(param.get("name") + "&nbsp;&rarr;&nbsp;" + typeRef(param.get("type").toString())); appendDefinitionDescription(param.get("text"));
		}
		endDefinitionList();
	}

	@Override
	protected String linkHyphenated(String type, String member) {
		return type + "." + member;
	}
}
