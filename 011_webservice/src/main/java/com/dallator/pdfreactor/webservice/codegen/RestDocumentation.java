/*
 * Builds the REST service page from the shared documentation entries. writeBody writes the page
 * frame, a link to the SOAP page, the inherited navigation and one section per entry through
 * renderEndpoint, then saves the buffer as rest.html. Each section holds the endpoint's URL, its
 * description, a parameter table and one response table that lists the normal responses followed
 * by the faults. endpointId gives both the section id and the navigation anchor, so the two always
 * match, and data type cells link into the client documentation through the inherited clientLink.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.List;
import java.util.Map;

/**
 * Service documentation generator for REST.
 */
public class RestDocumentation extends AbstractServiceDocumentation {
  public RestDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected void writeBody() {
    // Content goes into the shared html buffer in display order, so the link bar, navigation and
    // sections must be appended in this order, and writeToFile must come last.
    html.append("<div id=\"main\" class=\"rest operations\">");
    appendH1("PDFreactor REST API Documentation");

    openDiv("links selector", null);
    appendLink("SOAP Documentation", "soap.html");
    closeDiv();

    renderNav();

    for (Map<String, Object> entry : docYamlEntries) {
      renderEndpoint(entry);
    }

    html.append("</div>");
    writeToFile("rest.html");
  }

  /**
   * Each endpoint needs url, method, description and responses, because toString is called on them
   * or they are iterated; parameters and faults are optional.
   */
  private void renderEndpoint(Map<String, Object> endpoint) {
    html.append("<section>\n");
    String url = endpoint.get("url").toString();

    // The method is used as a CSS class next to entry, and the id equals the anchor that renderNav
    // links to.
    openDiv("entry " + endpoint.get("method"), endpointId(endpoint));

    // Header

    appendH2(url);

    // Body
    openDiv("body", null);
    // The description is appended as raw HTML without escaping.
    html.append(endpoint.get("description").toString());
    closeDiv();

    // Parameters
    appendH3("Parameters");
    List<Map<String, Object>> parameters = (List<Map<String, Object>>) endpoint.get("parameters");
    // A missing parameters key prints None instead of a table; an empty list still produces a
    // table with only its header.
    if (parameters == null) {
      openParagraph(null);
      appendText("<em>None</em>");
      closeParagraph();
    }
    else {
      openTable(new String[]{"Name", "Content Types", "Description", "Parameter Type", "Model"});
      for (Map<String, Object> param : parameters) {
        openRow();
        appendCell(param.get("name").toString());
        // The content types cell is always opened and closed, so every row keeps five cells even
        // when the key is absent.
        openCell();
        if (param.containsKey("contentTypes")) {
          openUl();
          for (String contentType : (List<String>) param.get("contentTypes")) {
            appendListItem(contentType);
          }
          closeUl();
        }
        closeCell();
        if (param.containsKey("description")) {
          appendCell(param.get("description").toString());
        }
        else {
          appendCell("");
        }
        appendCell(param.get("type").toString());

        // Only parameters with a data type get a link into the client documentation; other rows
        // get an empty Model cell.
        if (param.containsKey("dataType")) {
          openCell();
          appendLink(param.get("dataType").toString(), clientLink(param.get("dataType").toString()));
          closeCell();
        }
        else {
          appendCell("");
        }

        closeRow();
      }
      closeTable();
    }

    // Response Messages
    appendH3("Response Messages");
    // Responses and faults share this five-column table; the fault rows are added after the
    // responses, before the single closeTable.
    openTable(new String[]{"Status Code", "Reasons", "Content Types", "Model", "Headers"});

    List<Map<String, Object>> responses = (List<Map<String, Object>>) endpoint.get("responses");
    for (Map<String, Object> response : responses) {
      openRow();
      appendCell(response.get("status").toString());
      openCell();
      if (response.containsKey("reasons")) {
        openUl();
        for (Map<String, String> reason : (List<Map<String, String>>) response.get("reasons")) {
          appendListItem(reason.get("reason").toString());
        }
        closeUl();
      }

      closeCell();
      openCell();

      if (response.containsKey("contentTypes")) {
        openUl();
        for (String contentType : (List<String>) response.get("contentTypes")) {
          appendListItem(contentType);
        }
        closeUl();
      }
      closeCell();

      openCell();
      if (response.containsKey("dataType")) {
        appendLink(response.get("dataType").toString(), clientLink(response.get("dataType").toString()));
      }
      closeCell();

      if (response.containsKey("headers")) {
        appendCell(response.get("headers").toString());
      }
      else {
        appendCell("");
      }

      closeRow();
    }

    // Fault rows use the same cell order as the responses, so their columns line up under the same
    // headers.
    if (endpoint.containsKey("faults")) {
      List<Map<String, Object>> faults = (List<Map<String, Object>>) endpoint.get("faults");
      for (Map<String, Object> fault : faults) {
        openRow();
        appendCell(fault.get("status").toString());

        openCell();
        if (fault.containsKey("reasons")) {
          openUl();
          for (Map<String, String> reason : (List<Map<String, String>>) fault.get("reasons")) {
            appendListItem(reason.get("reason").toString());
          }
          closeUl();
        }
        closeCell();
        openCell();
        if (fault.containsKey("contentTypes")) {
          openUl();
          for (String contentType : (List<String>) fault.get("contentTypes")) {
            appendListItem(contentType);
          }
          closeUl();
        }
        closeCell();

        openCell();
        if (fault.containsKey("dataType")) {
          appendLink(fault.get("dataType").toString(), clientLink(fault.get("dataType").toString()));
        }
        closeCell();

        if (fault.containsKey("headers")) {
          appendCell(fault.get("headers").toString());
        }
        else {
          appendCell("");
        }
        closeRow();
      }
    }

    closeTable();


    /*******************
     * Entry
     *******************/
    closeDiv();
    html.append("</section>");
  }

  private String endpointId(Map<String, Object> endpoint) {
    // Method and URL are joined with slashes turned into hyphens and braces dropped: GET with
    // /document/{id} becomes GET-document-{id}, then GET-document-id.
    return endpoint.get("method") + endpoint.get("url").toString().replace("/", "-").replaceAll("[{}]", "");
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.REST;
  }

  @Override
  protected String entryLabel(Map<String, Object> entry) {
    if (entry.containsKey("url")) {
      // The label shows the URL and the method separated by a bar; entries without a url return
      // null and so are left out of the navigation.
      return entry.get("url") + "&nbsp;|&nbsp;" + entry.get("method");
    }

    return null;
  }

  @Override
  protected String entryAnchor(Map<String, Object> entry) {
    return endpointId(entry);
  }

  @Override
  protected String specName() {
    return "WADL";
  }

  @Override
  protected String specPath() {
    // renderNav appends this after its fixed service path prefix to form the specification link.
    return "rest?_wadl";
  }
}
