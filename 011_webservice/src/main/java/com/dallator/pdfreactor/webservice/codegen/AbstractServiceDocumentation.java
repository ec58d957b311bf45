/*
 * Builds the shared navigation sidebar for the protocol service pages. renderNav writes a heading
 * from getProtocol, one link per documentation entry that entryLabel accepts, and a reference link
 * to the protocol specification built from specName and specPath. Subclasses supply the four
 * abstract hooks and call renderNav from their own page code.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.Map;

/**
 * Base class for service API documentation generators.
 */
public abstract class AbstractServiceDocumentation extends HtmlDocBuilder {
  public AbstractServiceDocumentation(String outputDir) {
    super(outputDir);
  }

  /**
   * Write the navigation.
   */
  protected void renderNav() {
    html.append("<nav id=\"nav\">");
    openDiv("heading", null);

    appendRaw(getProtocol().name());
    appendRaw(" Operations");
    closeDiv();

    openUl();

    for (Map<String, Object> entry : docYamlEntries) {
      String label = entryLabel(entry);
      // A null label drops only this entry from the list, and the loop moves on to the next entry.
      if (label == null) {
        continue;
      }

      appendListItem("<a href=\"#" + entryAnchor(entry) + "\">" + label + "</a>");
    }
    closeUl();

    openDiv("ref", null);
    appendLink(specName(), "/service/" + specPath());
    closeDiv();

    html.append("</nav>");
  }

  /**
   * @return link to client documentation for the given anchor in the client documentation.
   */
  protected String clientLink(String anchor) {
    return "web-service-client.html#" + anchor;
  }

  protected abstract String entryLabel(Map<String, Object> entry);

  protected abstract String entryAnchor(Map<String, Object> entry);

  protected abstract String specName();

  protected abstract String specPath();
}
