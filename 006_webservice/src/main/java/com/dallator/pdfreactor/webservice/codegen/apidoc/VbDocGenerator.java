package com.dallator.pdfreactor.webservice.codegen.apidoc;

import com.dallator.pdfreactor.webservice.apidoc.DotNetDocGenerator;

import java.util.Map;

/**
 * Generates the API documentation HTML page for the .NET client as called from Visual
 * Basic, e.g. {@code pdfReactor.Convert(config)} with {@code name As Type} parameters.
 */
public class VbDocGenerator extends DotNetDocGenerator {

	public VbDocGenerator(String docRoot) {
		super(docRoot);
	}

	@Override
	protected String getProductName() {
		return "VB.NET";
	}

	@Override
	protected String formatParam(String docType, Map<String, String> record) {
		return record.get("name") + " As " + typeRef(record.get("type"));
	}

	@Override
	protected String wrapListType(String listType) {
		return "List(Of " + listType + ")";
	}

	@Override
	protected String displayName(String type) {
		if (ApiType.BASE64.name().equalsIgnoreCase(type) || ApiType.BINARY.name().equalsIgnoreCase(type)) {
			return "Byte()";
		} else if (ApiType.INTEGER.name().equalsIgnoreCase(type)) {
			return "Integer";
		} else if (ApiType.BOOLEAN.name().equalsIgnoreCase(type)) {
			return "Boolean";
		} else if (ApiType.STRING.name().equalsIgnoreCase(type)) {
			return "String";
		}
		return super.displayName(type);
	}
}
