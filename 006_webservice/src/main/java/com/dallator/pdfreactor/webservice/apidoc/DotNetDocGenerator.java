package com.dallator.pdfreactor.webservice.apidoc;

import com.dallator.pdfreactor.webservice.codegen.ApiDocGenerator;
import com.dallator.util.StringToolkit;

import java.util.Map;

/**
 * Generates the API documentation HTML page for the PDFreactor .NET REST
 * client.
 *
 * @see DocGenerator
 */
public class DotNetDocGenerator extends DotNetLegacyGenerator {

	public DotNetDocGenerator(String version) {
		super(version);
	}

	@Override
	protected ApiDocGenerator.ServiceType getServiceType() {
		return ApiDocGenerator.ServiceType.REST;
	}

	@Override
	protected String getProductName() {
		return ".NET";
	}

	@Override
	protected String wrapListType(String type) {
		return "List<" + type + ">";
	}

	@Override
	protected String toValueName(String name) {
		return name + "Value";
	}

	@Override
	protected String formatName(String name) {
		return StringToolkit.capitalize(name);
	}

	@Override
	protected Map<String, String> getDefaultExceptions() {
		// The parent returns a new TreeMap on each call, so adding here does not change any shared
		// state; ClientTimeout sorts in with the others.
		Map<String, String> defaultExceptions = super.getDefaultExceptions();
		defaultExceptions.put("ClientTimeout", "The request to the PDFreactor Web Service timed out.");
		return defaultExceptions;
	}

	@Override
	protected String getQualifiedName(String scope) {
		String base = "DallaTor.PDFreactor.Webservice.Client";
		if (scope != null) {
			// The first letter of the scope is capitalised, e.g. "Configuration" gives
			// "DallaTor.PDFreactor.Webservice.Client.Configuration"; a null scope gives the
			// bare namespace.
			base += "." + scope.substring(0, 1).toUpperCase() + scope.substring(1);
		}
		return base;
	}

	@Override
	protected String getScopeLabel() {
		return "Namespace";
	}
}
