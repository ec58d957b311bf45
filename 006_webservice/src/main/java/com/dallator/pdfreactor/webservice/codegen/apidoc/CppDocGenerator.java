package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.DocGenerator;
import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator.ServiceType;

import java.util.List;
import java.util.Map;

/**
 * Generates the API documentation HTML page for the C++ client, e.g.
 * {@code pdfReactor.convert(config)} with typed parameters.
 */
public class CppDocGenerator extends DocGenerator {

	public CppDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected ServiceType getServiceType() {
		return ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return "C++";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return typeRef(record.get("type")) + " " + record.get("name");
	}

	@Override
	protected String wrapListType(String listType) {
		return "std::vector<" + listType + ">";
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
		return owner + "::" + member;
	}

	@Override
	protected String displayName(String type) {
		if (ApiType.STRING.name().equalsIgnoreCase(type)) {
			return "std::string";
		} else if (ApiType.INTEGER.name().equalsIgnoreCase(type)) {
			return "int";
		} else if (ApiType.BOOLEAN.name().equalsIgnoreCase(type)) {
			return "bool";
		} else if (ApiType.BASE64.name().equalsIgnoreCase(type) || ApiType.BINARY.name().equalsIgnoreCase(type)) {
			return "std::vector<char>";
		} else if (ApiType.MAP.name().equalsIgnoreCase(type)) {
			return "std::map<std::string, std::string>";
		} else if (ApiType.EXCEPTION.name().equalsIgnoreCase(type)) {
			return "std::exception";
		}
		return type;
	}

	@Override
	protected boolean hasExceptions() {
		return true;
	}

	@Override
	protected String formatException(String name) {
		return name + "Exception";
	}
}
