package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.DocGenerator;
import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;

import java.util.List;
import java.util.Map;

/**
 * Generates the API documentation HTML page for the Objective-C client, e.g.
 * {@code [pdfReactor convert:config]}.
 */
public class ObjCDocGenerator extends DocGenerator {

	public ObjCDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "Objective-C";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return record.get("name") + ":(" + typeRef(record.get("type")) + ")";
	}

	@Override
	protected String wrapListType(String listType) {
		return "NSArray<" + listType + "*>";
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
	protected String displayName(String type) {
		if (ApiType.STRING.name().equalsIgnoreCase(type)) {
			return "NSString*";
		} else if (ApiType.INTEGER.name().equalsIgnoreCase(type)) {
			return "NSInteger";
		} else if (ApiType.BOOLEAN.name().equalsIgnoreCase(type)) {
			return "BOOL";
		} else if (ApiType.BASE64.name().equalsIgnoreCase(type) || ApiType.BINARY.name().equalsIgnoreCase(type)) {
			return "NSData*";
		} else if (ApiType.MAP.name().equalsIgnoreCase(type)) {
			return "NSDictionary*";
		} else if (ApiType.EXCEPTION.name().equalsIgnoreCase(type)) {
			return "NSError*";
		}
		return type;
	}
}
