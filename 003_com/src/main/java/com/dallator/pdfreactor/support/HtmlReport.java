package com.dallator.pdfreactor.support;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.contentobserver.MissingResource;
import com.dallator.pdfreactor.overlay.Diagnostics;
import com.dallator.pdfreactor.overlay.LogSource;
import com.dallator.util.Escaping;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Helper class for creating log reports.
 */
public class HtmlReport {

  /**
   * Number of log records above which the log table is rendered as fast table.
   */
  private final int fastTableThreshold = 1001;

  /**
   * Format for formatting dates.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

  /**
   * Contents that exceed their page box or container box.
   */
  private ExceedingContent[] exceedingContents = null;

  /**
   * Missing resources that should have been used in the processing, but could
   * not be found.
   */
  private MissingResource[] missingResources = null;

  /**
   * Connections that were made to resolve additional resources.
   */
  private Connection[] connections = null;

  /**
   * {@link LogSource} this HtmlReport is for.
   */
  private final LogSource logSource;

  /**
   * Constructs a new instance.
   *
   * @param logSource
   *          Source of the {@link LogRecord}s.
   */
  private HtmlReport(LogSource logSource) {
    super();
    this.logSource = logSource;
  }

  /**
   * Creates a new instance for the given log source.
   *
   * @param logSource
   *          Source of the {@link LogRecord}s.
   *
   * @return New instance or <code>null</code> if <code>logSource</code> is
   *         <code>null</code>.
   */
  public static HtmlReport create(LogSource logSource) {
    if (logSource != null) {
      return new HtmlReport(logSource);
    } else {
      return null;
    }
  }

  /**
   * Formats a log record as row for an HTML table row.
   *
   * @param builder
   *          Builder to append to.
   * @param record
   *          Record to append.
   */
  private void appendRecordRow(StringBuilder builder, LogRecord record) {
    String timestamp = formatTime(record.getMillis());
    Level level = record.getLevel();
    String message = record.getMessage();
    // Only the message cell is escaped; timestamp and level name come from the formatter and
    // Level, so they are inserted as they are.
    String escaped = Escaping.XML.escape(message);

    builder.append("      <tr");
    // Levels at or above WARNING are red; anything strictly above FINE but below WARNING (INFO,
    // CONFIG) is green; FINE and lower get no class and use the default color.
    if (level.intValue() >= Level.WARNING.intValue()) {
      builder.append(" class=\"red\"");
    } else if (level.intValue() > Level.FINE.intValue()) {
      builder.append(" class=\"green\"");
    }

    // The third cell carries class 'wrap' so long messages can break inside the fixed-width
    // message column.
    builder.append("><td>").append(timestamp).append("</td><td>")
        .append(level.getName()).append("</td><td class='wrap'>").append(escaped)
        .append("</td></tr>\n");
  }

  /**
   * Formats a log record as plain text.
   *
   * @param builder
   *          Builder to append to.
   * @param record
   *          Record to append.
   */
  private void appendRecordText(StringBuilder builder, LogRecord record) {
    // A null builder is ignored here, unlike in appendRecordRow, which needs a non-null builder
    // and record.
    if (builder != null) {
      builder.append(Diagnostics.formatRecord(record));
      builder.append("\n");
    }
  }

  /**
   * Exports the log records in HTML format.
   *
   * @return HTML string built from the log records.
   */
  public String toHtml() {
    StringBuilder result = new StringBuilder();

    result.append(htmlHead());
    // With more than 1001 records (fastTableThreshold) the log table becomes a fast table, and the
    // row colors are switched off by the div:not(.fastTable) selectors in the style sheet.
    result.append((logSource.getLogRecords() != null && logSource
        .getLogRecords().length > fastTableThreshold) ? "<div class='logRecord fastTable'>\n"
        : "<div class='logRecord'>\n");
    result.append("<table>\n");
    result
        .append("    <thead><tr><td>Time</td><td>Level</td><td>Log Message</td></tr></thead>\n");

    // getLogRecords() is called several times, so a null or empty source gives a table with a
    // header and no rows.
    if (logSource.getLogRecords() != null) {
      for (LogRecord record : logSource.getLogRecords()) {
        appendRecordRow(result, record);
      }
    }

    result.append("</table>");
    result.append("</div>\n");
    // The optional sections follow the log table in a fixed order, and each one is skipped while
    // its array is still null.
    appendExceedingContents(result);
    appendMissingResources(result);
    appendConnections(result);
    result.append(htmlFooter());
    return result.toString();
  }

  /**
   * Exports the log records as plain text.
   *
   * @return String representation of the log records.
   */
  public String toText() {
    StringBuilder result = new StringBuilder();

    if (logSource.getLogRecords() != null) {
      for (LogRecord record : logSource.getLogRecords()) {
        appendRecordText(result, record);
      }
    }
    return result.toString();
  }

  /**
   * Sets the exceeding contents that will be creates with this report.
   *
   * @param exceedingContents
   *          Exceeding contents.
   */
  public void setExceedingContents(ExceedingContent[] exceedingContents) {
    this.exceedingContents = exceedingContents;
  }

  /**
   * Sets the missing resources that will be creates with this report.
   *
   * @param missingResources
   *          Missing resources.
   */
  public void setMissingResources(MissingResource[] missingResources) {
    this.missingResources = missingResources;
  }

  /**
   * Sets the connections that will be creates with this report.
   *
   * @param connections
   *          Connections made to resolve additional resources.
   */
  public void setConnections(Connection[] connections) {
    this.connections = connections;
  }

  /**
   * Creates the HTML head part: doctype, opening of html, head and body
   * element, and a style element with a style sheet containing styling for PDF.
   *
   * @return HTML head part.
   */
  private String htmlHead() {
    StringBuffer result = new StringBuffer();
    result.append(HtmlDoctype.HTML_5.getHtml()).append("\n");
    result.append("<html>\n");
    result.append("  <head>\n");
    result.append("    <style type=\"text/css\">\n");
    result
        .append("      @page { size: A4; margin: 0.5cm }\n");
    result
        .append("      body { font-size: 8pt; font-family: \"DallaTor core monospace\", monospace; -ro-pdf-tag-type: \"artifact\" }\n");

    // tables: force width, collapse borders, fixed layout
    result
        .append("      table { width: 100%; border-collapse:collapse; table-layout: fixed; }\n");
    // fast table
    result
        .append("      .fastTable > table { display: -ro-fast-table; outline: solid black 1px }\n");
    // borders for every table cell with minor padding
    result
        .append("      td { border: 1pt solid black; padding: 2pt; padding-left: 5pt; vertical-align: top; white-space: pre-wrap; }\n");
    // make wrap table cells breakable
    result.append("      td.wrap { word-wrap: break-word; }\n");
    // table header as black box with white text
    result
        .append("      thead { font-weight: bold; background-color: black; color: white; break-inside: avoid }\n");

    // only color table rows if table is a standard table (i.e. not a fast
    // table)
    result.append("      div:not(.fastTable) .red { color: red }\n");
    // Row colors apply only to standard tables, so the red and green classes have no effect inside
    // a fast table.
    result.append("      div:not(.fastTable) .green { color: darkgreen }\n");

    result.append("      .log { margin-top: 1em; }\n");

    // box for a header line
    result
        .append("      .box { border-bottom: 1pt dotted lightgray; word-wrap: break-word; }\n");
    // heading in between tables
    result
        .append("      .heading { font-weight: bold; text-align: center; text-transform: uppercase; break-after: avoid; }\n");

    // Time, Level, Log Message (12.5%, 7.5%, 80%)
    result.append("      .logRecord td:nth-child(1) { width: 12.5%; }\n");
    // The three log column widths must add up to 100%: 12.5 + 7.5 + 80.
    result.append("      .logRecord td:nth-child(2) { width: 7.5%; }\n");
    result.append("      .logRecord td:nth-child(3) { width: 80%; }\n");

    // Page, Type, Exceeds, Page Box, Container Box, Exceeding Box, Path (10%,
    // 12.5%, 7.5%, 17.5%, 17.5%, 17.5%, 17.5%)
    result
        .append("      .exceedingContentsLog col:nth-child(1) { width: 10%; }\n");
    // The seven widths add up to 100%: 10 + 12.5 + 7.5 + 17.5 × 4. They match the seven col
    // elements written in appendExceedingContents.
    result
        .append("      .exceedingContentsLog col:nth-child(2) { width: 12.5%; }\n");
    result
        .append("      .exceedingContentsLog col:nth-child(3) { width: 7.5%; }\n");
    result
        .append("      .exceedingContentsLog col:nth-child(4) { width: 17.5%; }\n");
    result
        .append("      .exceedingContentsLog col:nth-child(5) { width: 17.5%; }\n");
    result
        .append("      .exceedingContentsLog col:nth-child(6) { width: 17.5%; }\n");
    result
        .append("      .exceedingContentsLog col:nth-child(7) { width: 17.5%; }\n");

    // Type, Resource, Message (12.5%, 32.5%, 55%)
    result
        .append("      .missingResourcesLog col:nth-child(1) { width: 12.5%; }\n");
    // The widths add up to 100%: 12.5 + 32.5 + 55, one for each of the three col elements.
    result
        .append("      .missingResourcesLog col:nth-child(2) { width: 32.5%; }\n");
    result
        .append("      .missingResourcesLog col:nth-child(3) { width: 55%; }\n");

    // Time, URL, Status, Request Header, Response Header
    // (12.5%, 15%, 12.5%, 22.5%, 37.5%)
    result
        .append("      .connectionsLog col:nth-child(1) { width: 12.5%; }\n");
    // The widths add up to 100%: 12.5 + 15 + 12.5 + 22.5 + 37.5, matching the five columns of the
    // connections table.
    result
        .append("      .connectionsLog col:nth-child(2) { width: 15%; }\n");
    result
        .append("      .connectionsLog col:nth-child(3) { width: 12.5%; }\n");
    result
        .append("      .connectionsLog col:nth-child(4) { width: 22.5%; }\n");
    result
        .append("      .connectionsLog col:nth-child(5) { width: 37.5%; }\n");

    result.append("    </style>\n");
    result.append("  </head>\n");
    result.append("  <body>\n");
    return result.toString();
  }

  /**
   * Returns the HTML footer part.
   *
   * @return HTML footer part.
   */
  private String htmlFooter() {
    return "\n</body>\n</html>\n";
  }

  /**
   * Creates a table containing information about exceeding contents and appends
   * it.
   *
   * @param result
   *          Builder being used.
   */
  private void appendExceedingContents(StringBuilder result) {
    if (exceedingContents != null) {
      result
          .append("<div class='log exceedingContentsLog'\n>")
          .append("<table>\n")
          .append("<col/>\n")
          .append("<col/>\n")
          .append("<col/>\n")
          .append("<col/>\n")
          .append("<col/>\n")
          .append("<col/>\n")
          .append("<col/>\n")
          .append(
              "    <thead><tr><td colspan='7'><div class='heading'>Exceeding Contents</div></td></tr><tr><td>Page</td><td>Type</td><td>Exceeds</td>"
                  + "<td>Page Box</td><td>Container Box</td><td>Exceeding Box</td>" + "<td>Path</td></tr></thead>\n")
          .append("    <tbody>");
      // An empty array still produces the heading and column headers with no rows, because only
      // null skips the section.
      for (ExceedingContent exceedingContent : exceedingContents) {
        result.append("<tr class='red'>");
        result.append("<td>");
        result.append(exceedingContent.getPageNumber());
        result.append("</td>");
        result.append("<td>");
        result.append(exceedingContent.isBox() ? "Box" : "Text/image");
        result.append("</td>");
        result.append("<td>");
        // Several sides can be listed together, for example "top left ". The cell is empty when no
        // side is flagged.
        if (exceedingContent.isTop()) {
          result.append("top ");
        }
        if (exceedingContent.isRight()) {
          result.append("right ");
        }
        if (exceedingContent.isBottom()) {
          result.append("bottom ");
        }
        if (exceedingContent.isLeft()) {
          result.append("left ");
        }
        result.append("</td>");
        result.append("<td>[");
        result.append(exceedingContent.getPageLeft());
        result.append(", ");
        result.append(exceedingContent.getPageTop());
        result.append(", ");
        result.append(exceedingContent.getPageRight());
        result.append(", ");
        result.append(exceedingContent.getPageBottom());
        result.append("]</td>");
        result.append("<td>[");
        result.append(exceedingContent.getContainerLeft());
        result.append(", ");
        result.append(exceedingContent.getContainerTop());
        result.append(", ");
        result.append(exceedingContent.getContainerRight());
        result.append(", ");
        result.append(exceedingContent.getContainerBottom());
        result.append("]</td>");
        result.append("<td>[");
        result.append(exceedingContent.getExceedingBoxLeft());
        result.append(", ");
        result.append(exceedingContent.getExceedingBoxTop());
        result.append(", ");
        result.append(exceedingContent.getExceedingBoxRight());
        result.append(", ");
        result.append(exceedingContent.getExceedingBoxBottom());
        result.append("]</td>");
        result.append("<td>");
        // The path is shown with Arrays.toString, so it looks like "[a, b]", and it is escaped
        // because it can contain markup characters.
        result.append(escape(Arrays.toString(exceedingContent.getPath())));
        result.append("</td>");
        result.append("</tr>");
      }
      result.append("    </tbody></table></div>");
    }
  }

  /**
   * Creates a table containing information about missing resources and appends
   * it.
   *
   * @param result
   *          Builder being used.
   */
  private void appendMissingResources(StringBuilder result) {
    if (missingResources != null) {
      result.append("<div class='log missingResourcesLog'>\n").append("<table>\n").append("<col/>\n").append("<col/>\n")
          .append("<col/>\n")
          .append("    <thead><tr><td colspan='3'><div class='heading'>Missing Resources</div></td></tr><tr><td>Type</td><td>Resource</td><td>Message</td></tr></thead>\n")
          .append("    <tbody>");
      // escape returns null for a null field, and StringBuilder then writes the text "null" into
      // the cell.
      for (MissingResource missingResource : missingResources) {
        result.append("<tr class='red'>");
        result.append("<td>");
        result.append(escape(missingResource.getType()));
        result.append("</td>");
        // make resource breakable
        result.append("<td class='wrap'>");
        result.append(escape(missingResource.getResource()));
        result.append("</td>");
        // make message breakable
        result.append("<td class='wrap'>");
        result.append(escape(missingResource.getMessage()));
        result.append("</td>");
        result.append("</tr>");
      }
      result.append("    </tbody></table></div>");
    }
  }

  /**
   * Creates a table containing information about connections and appends it.
   *
   * @param result
   *          Builder being used.
   */
  private void appendConnections(StringBuilder result) {
    if (connections != null) {
      result.append("<div class='log connectionsLog'>\n").append("<table>\n").append("<col/>\n").append("<col/>\n")
          .append("<col/>\n").append("<col/>\n").append("<col/>\n")
          .append(
              "    <thead><tr><td colspan='5'><div class='heading'>Connections</div></td></tr><tr><td>Time</td><td>URL</td><td>Status</td><td>Request Headers</td><td>Response Headers</td></tr></thead>\n")
          .append("    <tbody>");
      for (Connection connection : connections) {
        // A row is green only if connected with a status below 400. A connected call with status 0
        // or less is also green.
        if (connection.isConnected() && connection.getStatusCode() < 400) {
          result.append("<tr class='green'>");
        } else {
          result.append("<tr class='red'>");
        }
        result.append("<td>");
        result.append(formatTime(connection.getTimestamp()));
        result.append("</td>");
        // make URL breakable
        result.append("<td class='wrap'>");
        result.append(escape(connection.getUrl()));
        result.append("</td>");
        // make status breakable
        if (connection.getError() != null || connection.getStatusCode() <= 0) {
          result.append("<td class='wrap' colspan='3'>");
        } else {
          result.append("<td>");
        }
        if (connection.getError() != null) {
          result.append(escape(connection.getError()));
        } else if (connection.getStatusCode() > 0) {
          result.append(escape(connection.getMethod()));
          result.append(" ").append(connection.getStatusCode());
          if (connection.getStatusMessage() != null) {
            result.append(" (").append(escape(connection.getStatusMessage()))
                .append(")");
          }
        } else {
          // With no error and no positive status, the cell just reads "OK".
          result.append("OK");
        }
        // The duration is only added when it is positive, for example ", 120 ms".
        if (connection.getDuration() > 0) {
          result.append(", ");
          result.append(Diagnostics.formatCount(connection.getDuration()));
          result.append(" ms");
        }
        result.append("</td>");
        // The condition is the opposite of the colspan check above, so every row ends up with
        // exactly five cells.
        if (connection.getError() == null && connection.getStatusCode() > 0) {
          result.append("<td>");
          if (connection.getRequestHeaders() != null) {
            for (Configuration.KeyValuePair keyValuePair : connection.getRequestHeaders()) {
              appendHeader(result, keyValuePair);
            }
          }
          result.append("</td>");
          result.append("<td>");
          if (connection.getResponseHeaders() != null) {
            // first response header without a key
            for (Configuration.KeyValuePair keyValuePair : connection.getResponseHeaders()) {
              // Only the first header with no key is written first, ahead of all keyed headers,
              // whatever its position in the list.
              if (keyValuePair.getKey() == null) {
                appendHeader(result, keyValuePair);
                break;
              }
            }
            // response headers with a key second
            for (Configuration.KeyValuePair keyValuePair : connection.getResponseHeaders()) {
              if (keyValuePair.getKey() != null) {
                appendHeader(result, keyValuePair);
              }
            }
          }
          result.append("</td>");
        }
        result.append("</tr>");
      }
      result.append("    </tbody></table></div>");
    }
  }

  /**
   * Returns formatted {@link Date}.
   *
   * @param millis
   *          Milli seconds that are formatted to date.
   * @return Formatted date.
   */
  private String formatTime(long millis) {
    // SimpleDateFormat is not thread-safe, and this instance is shared by all calls on the report.
    return timeFormat.format(new Date(millis));
  }

  /**
   * Creates a new box for a header line.
   *
   * @param result
   *          Builder being used.
   * @param header
   *          Header holding the name/value pair.
   */
  private void appendHeader(StringBuilder result, Configuration.KeyValuePair header) {
    result.append("<div class='box'>");
    if (header.getKey() != null) {
      result.append(escape(header.getKey()));
      result.append(": ");
    }
    result.append(escape(header.getValue()));
    result.append("</div>");
  }

  /**
   * Returns the string representation of the given value as XML text.
   *
   * @param value
   *          Value to convert, may be <code>null</code>.
   * @return Escaped text or <code>null</code> if <code>value</code> is
   *         <code>null</code>.
   */
  private static String escape(Object value) {
    // Any object is converted with toString before escaping. A null value stays null.
    return value == null ? null : Escaping.XML.escape(value.toString());
  }
}
