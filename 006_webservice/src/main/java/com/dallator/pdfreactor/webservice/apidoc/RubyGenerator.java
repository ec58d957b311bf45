/*
 * Supplies the Ruby formatting hooks for a REST service. Signatures list only parameter names, so
 * types are shown in the parameter list as "name → type". Lists render as Array(T) and members as
 * Type::member. Map and Exception types become Hash and Error; all other types fall back to
 * DocGenerator's naming.
 */
package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;

import java.util.List;
import java.util.Map;

/**
 * Generates API Doc for Ruby
 */
public class RubyGenerator extends DocGenerator {

	public RubyGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "Ruby";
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
	protected void writeParams(List<Map<String, String>> params, List<Map<String, String>> required, String type) {
		beginDefinitionList();
		for (Map<String, String> param : params) {
			// The entities place an arrow between the name and its type in the HTML term; a record
			// with no type key throws a NullPointerException at toString.
			appendDefinitionTerm(param.get("name") + "&nbsp;&rarr;&nbsp;" + typeRef(param.get("type").toString())); appendDefinitionDescription(param.get("text"));
		}
		endDefinitionList();
	}

	@Override
	protected String linkHyphenated(String type, String member) {
		return type + "::" + member;
	}

	@Override
	protected String displayName(String type) {
		if (ApiType.MAP.name().equalsIgnoreCase(type)) {
			return "Hash";
		} else if (type.equalsIgnoreCase(ApiType.EXCEPTION.name())) {
			return "Error";
		} else {
			// Types other than MAP and EXCEPTION use the inherited mapping.
			return super.displayName(type);
		}
	}
}
