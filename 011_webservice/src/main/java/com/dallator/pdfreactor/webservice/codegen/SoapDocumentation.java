/*
 * Builds the SOAP service page from the shared documentation entries. writeBody writes the page
 * frame, a link to the REST page, the inherited navigation and one section per entry through
 * renderOperation, then saves the buffer as soap.html. Each section shows the operation name with
 * its SOAP namespace, the description, a parameter table, a response table built from the first
 * response and a fault table with one row per reason. Entries without an operation key are skipped
 * both in the sections and in the navigation, and data type links point to the SOAP client page
 * through the overridden clientLink.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service documentation generator for SOAP.
 */
public class SoapDocumentation extends AbstractServiceDocumentation {
	private static final String soapNamespace = "http://soap.webservice.pdfreactor.dallator.com";
	/**
	 * Public so that SoapClientDocumentation can show the same namespace in its element headings;
	 * the table footers here use it as well.
	 */
	public static final String webServiceNamespace = "http://webservice.pdfreactor.dallator.com";

	public SoapDocumentation(String outputDir) {
		super(outputDir);
	}

	@Override
	protected void writeBody() {
		html.append("<div id=\"main\" class=\"soap operations\">");
		appendH1("PDFreactor SOAP API Documentation");

		openDiv("links selector", null);
		appendLink("REST Documentation", "rest.html");
		closeDiv();

		renderNav();

		for (Map<String, Object> entry : docYamlEntries) {
			renderOperation(entry);
		}

		html.append("</div>");
		writeToFile("soap.html");
	}

	@SuppressWarnings("unchecked")
	private void renderOperation(Map<String, Object> operation) {
		// Entries without an operation are skipped entirely, matching entryLabel, which leaves
		// them out of the navigation.
		if (!operation.containsKey("operation")) {
			return;
		}

		html.append("<section>\n");
		// The operation name is also the section id, which entryAnchor returns, so navigation
		// links land on this section.
		openDiv("entry", operation.get("operation").toString());

		/*******************
		 * Header
		 *******************/
		appendH2(null);
		appendRaw(operation.get("operation").toString());
		appendText("&nbsp;<span class=\"namespace\">" + soapNamespace + "</span>");
		closeH2();
		/*******************
		 * Body
		 *******************/
		openDiv("body", null);
		html.append(operation.get("description").toString());
		closeDiv();

		/*******************
		 * Parameter
		 *******************/
		appendH3("Parameter");
		List<Map<String, String>> parameters = (List<Map<String, String>>) operation.get("parameters");
		if (parameters == null) {
			openParagraph(null);
			appendRaw("None.");
			closeParagraph();
		}
		else {
			openTable(new String[]{"Name", "Type", "Description"});
			for (Map<String, String> param : parameters) {
				openRow();
				if (param.get("type") == "path") {
					openCell();
					String type = param.get("dataType").toString();
					appendRaw(type.toLowerCase());
					closeCell();

					openCell();
					if (!type.equals(String.class.getSimpleName())) {
						appendLink(type, clientLink(param.get("dataType").toString()));
					}
					else {
						appendRaw(type);
					}
					closeCell();
				}
				else {
					// SOAP uses non REST name for parameters
					String name = param.get("name").toString();
					// id becomes documentId and body becomes configuration; all other names pass
					// through unchanged.
					name = "id".equals(name) ? "documentId" : name;
					name = "body".equals(name) ? "configuration" : name;
					appendCell(name);

					// A parameter without a data type counts as String, which is shown as a
					// generic Content placeholder instead of a link.
					String type = param.get("dataType") != null ? param.get("dataType").toString() : "String";
					openCell();
					if (!type.equals(String.class.getSimpleName())) {
						appendLink(type, clientLink(type));
					}
					else {
						appendRaw("&lt;Content&gt;");
					}
					closeCell();
				}

				appendCell(param.get("description").toString());
				closeRow();
			}

			closeTableWithFooter(3, webServiceNamespace);
		}

		/*******************
		 * Responses
		 *******************/
		appendH3("Response");
		// If any response lacks a data type, the whole response part shows None.
		boolean allHaveTypes = true;
		List<Map<String, Object>> responses = (List<Map<String, Object>>) operation.get("responses");
		for (Map<String, Object> response : responses) {
			if (!response.containsKey("dataType")) {
				allHaveTypes = false;
			}
		}

		if (!allHaveTypes) {
			openParagraph(null);
			appendRaw("None.");
			closeParagraph();
		}
		else {
			openTable(new String[]{"Name", "Type", "Description"});

			// Only the first response is listed.
			Iterator<Map<String, Object>> iterator = ((List<Map<String, Object>>) operation.get("responses")).iterator();
			if (iterator.hasNext()) {
				Map<String, Object> response = iterator.next();
				openRow();
				openCell();
				String type = response.get("dataType").toString();
				if (response.containsKey("dataType")) {
					if (type.equals(String.class.getSimpleName())) {
						// A String response is labelled documentId; any other type shows its
						// lower-cased name, so Result becomes result.
						appendRaw("documentId");
					} else {
						appendRaw(type.toLowerCase());
					}
				}

				closeCell();
				openCell();
				if (!type.equals(String.class.getSimpleName())) {
					appendLink(type, clientLink(type));
				} else {
					appendRaw("&lt;Content&gt;");
				}
				closeCell();

				appendCell(response.get("description").toString());
				closeRow();
			}

			closeTableWithFooter(3, "Namespace: " + webServiceNamespace);
		}

		/*******************
		 * Faults
		 *******************/
		appendH3("Faults");
		List<Map<String, Object>> faults = (List<Map<String, Object>>) operation.get("faults");
		// A missing or empty faults list prints None instead of a table.
		if (faults == null || faults.isEmpty()) {
			openParagraph(null);
			appendRaw("None.");
			closeParagraph();
		}
		else {
			openTable(new String[]{"Type", "Reasons", "Fault Info"});
			if (operation.containsKey("faults")) {
				for (Map<String, Object> fault : faults) {
					// Each reason gets its own row, repeating the fault's data type link; a fault
					// without reasons adds no rows, so the table can end up with only its header.
					if (fault.containsKey("reasons")) {
						for (Map<String, Object> reason : (List<Map<String, Object>>) fault.get("reasons")) {
							openRow();
							appendCell(reason.get("fault").toString());
							appendCell(reason.get("reason").toString());
							openCell();
							appendLink(fault.get("dataType").toString(), clientLink(fault.get("dataType").toString()));
							closeCell();
							closeRow();
						}
					}
				}
			}
			closeTableWithFooter(3, "Namespace: " + webServiceNamespace);
		}

		closeDiv();
		html.append("</section>");
	}

	@Override
	protected String entryLabel(Map<String, Object> entry) {
		if (entry.containsKey("operation")) {
			return entry.get("operation").toString();
		}

		return null;
	}

	@Override
	protected String entryAnchor(Map<String, Object> entry) {
		return entry.get("operation").toString();
	}

	@Override
	protected HtmlDocBuilder.Protocol getProtocol() {
		return HtmlDocBuilder.Protocol.SOAP;
	}

	@Override
	protected String specName() {
		return "WSDL";
	}

	@Override
	protected String specPath() {
		return "soap?wsdl";
	}

	@Override
	protected String clientLink(String anchor) {
		// Points data type links at the SOAP client page instead of the general client page used
		// by the inherited version.
		return "soap-client.html#" + anchor;
	}
}
