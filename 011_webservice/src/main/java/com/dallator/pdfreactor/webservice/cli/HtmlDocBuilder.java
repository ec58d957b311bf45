/*
 * Base for the web service documentation pages. Each page is built in an in-memory HTML buffer and
 * can be written to a file in an output directory. The constructor resolves that directory and
 * loads api-doc.json into container, and doc.yaml and pdfreactor.yaml into lists. It then writes
 * the page head, calls the subclass's writeBody, and closes the body and html tags. Because
 * writeBody runs inside the base constructor, subclass field initializers have not run yet when it
 * is called. Every helper appends its arguments unescaped, so callers pass ready-made HTML.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.documentation.Container;
import com.dallator.pdfreactor.webservice.codegen.JavaDocumentation;
import com.dallator.pdfreactor.webservice.codegen.JavaScriptDocumentation;
import com.dallator.pdfreactor.webservice.codegen.DotNetDocumentation;
import com.dallator.pdfreactor.webservice.codegen.WebServiceGenerator;
import com.dallator.pdfreactor.webservice.codegen.PerlDocumentation;
import com.dallator.pdfreactor.webservice.codegen.RubyGenerator;
import com.dallator.pdfreactor.webservice.codegen.NodeJsDocumentation;
import com.dallator.pdfreactor.webservice.codegen.SoapDocumentation;
import com.dallator.pdfreactor.webservice.codegen.SoapClientDocumentation;
import com.dallator.pdfreactor.webservice.codegen.PhpDocumentation;
import com.dallator.pdfreactor.webservice.codegen.PythonDocumentation;
import com.dallator.pdfreactor.webservice.codegen.RestDocumentation;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HtmlDocBuilder implements Runnable {
    /**
     * The whole page accumulates here; helpers only append, so their call order is the output
     * order.
     */
    protected final StringBuilder html = new StringBuilder();
    /**
     * Always ends with a separator, so writeToFile can simply concatenate the file name.
     */
    private final String outputDir;

    protected Container container;
    protected List<Map<String, Object>> docYamlEntries;
    protected List<Map<String, Object>> pdfreactorYamlEntries;

    /**
     * Only constructs each documentation class with the same destination and then discards it, so
     * any work happens in their constructors.
     */
    public static void generateAllPages(String... args) {
        String destPath = null;

        // With null or empty arguments, destPath stays null and each builder falls back to the
        // default directory.
        if (args != null && args.length > 0) {
            destPath = args[0];
        }

        new RestDocumentation(destPath);
        new SoapDocumentation(destPath);
        new DotNetDocumentation(destPath);
        new JavaDocumentation(destPath);
        new JavaScriptDocumentation(destPath);
        new PerlDocumentation(destPath);
        new PhpDocumentation(destPath);
        new PythonDocumentation(destPath);
        new RubyGenerator(destPath);
        new WebServiceGenerator(destPath);
        new SoapClientDocumentation(destPath);
        new NodeJsDocumentation(destPath);
    }

    public HtmlDocBuilder() {
        this(null);
    }

    public HtmlDocBuilder(String destPath) {
        if (destPath != null) {
            // A path "out" becomes "out/" on a system whose separator is a slash.
            if (!destPath.endsWith(File.separator)) {
                destPath += File.separator;
            }

            outputDir = destPath;
        } else {
            // The default is under the working directory, for example
            // <cwd>/PDFreactor/commandline/doc/webservice/.
            outputDir = new File("").getAbsolutePath() + File.separator + "PDFreactor" + File.separator + "commandline" + File.separator + "doc" + File.separator + "webservice" + File.separator;
        }

        // loadDocument returns null for empty content or a read error, so any of these three
        // fields can be null when writeBody runs.
        container = (Container) loadDocument("api-doc.json");
        docYamlEntries = (ArrayList) loadDocument("doc.yaml");
        pdfreactorYamlEntries = (ArrayList) loadDocument("pdfreactor.yaml");

        html.append("<!DOCTYPE HTML>\n");
        html.append("<html>\n");
        html.append("<head>\n");
        html.append("<link href='http://fonts.googleapis.com/css?family=Open+Sans:700,300' rel='stylesheet' type='text/css'>\n");
        html.append("<link rel=\"stylesheet\" href=\"stylesheets/main.css\"/>\n");
        html.append("</head>\n");
        html.append("<body>\n");
        // Must come after the data fields are loaded and the head is written, since the body is
        // placed between the head and the closing tags.
        this.writeBody();
        html.append("</body>\n");
        html.append("</html>\n");
    }

    @Override
    public void run() {
    }

    private Object loadDocument(String filename) {
        // Resources are looked up relative to ApiGenerator, not this class.
        URL url = URLToolkit.getResource(ApiGenerator.class, filename);

        try {
            String content = ResourceToolkit.getTextFile(url, "UTF-8");
            if (!StringToolkit.hasContent(content)) {
                return null;
            }

            // A json suffix yields a Container and a .yaml suffix yields the YAML reader's list;
            // any other name falls through to null.
            if (filename.endsWith("json")) {
                return (Container) new ObjectMapper().readValue(content, Container.class);
            }

            if (filename.endsWith(".yaml")) {
                return (ArrayList) new YamlReader(content).read();
            }
        } catch (Exception e) {
            // Errors are printed and reported only as a null result.
            e.printStackTrace();
        }

        return null;
    }

    protected abstract void writeBody();

    protected void writeToFile(String outputFilename) {
        try {
            File file = new File(outputDir + outputFilename);
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes without a charset encodes with the platform default charset; the target
            // directory must already exist, otherwise the failure is printed and nothing is
            // written.
            fos.write(html.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void appendText(String string) {
        html.append(string);
    }

    protected void appendRaw(String string) {
        html.append(string);
    }

    /**
     * When text is null, only the opening tag is written and left open; for level 2, closeH2
     * closes it after the caller appends the content.
     */
    private void appendHeading(String text, String id, String clazz, int level) {
        html.append("<h");
        html.append(level);
        if (id != null) {
            html.append(" id=\"");
            html.append(id);
            html.append("\"");
        }

        if (clazz != null) {
            html.append(" class=\"");
            html.append(clazz);
            html.append("\"");
        }

        html.append(">");
        if (text != null) {
            html.append(text);
            html.append("</h");
            html.append(level);
            html.append(">\n");
        }
    }

    protected void appendH1(String text) {
        appendHeading(text, null, null, 1);
    }

    protected void appendH2(String text) {
        appendHeading(text, null, null, 2);
    }
    
    /**
     * Closes a heading opened by appendH2(null).
     */
    protected void closeH2() {
        html.append("</h2>\n");   
    }

    protected void appendH3(String text) {
        appendHeading(text, null, null, 3);
    }

    protected void appendHeadingWithAttrs(String text, String id, String clazz) {
        appendHeading(text, id, clazz, 3);
    }

    protected void appendH4(String text) {
        appendHeading(text, null, null, 4);
    }

    protected void appendLink(String label, String link) {
        html.append("<a href=\"");
        html.append(link);
        html.append("\">");
        html.append(label);
        html.append("</a>");
    }

    protected void openDiv(String clazz, String id) {
        html.append("<div class=\"");
        html.append(clazz);
        html.append("\" ");
        if (id != null) {
            html.append("id=\"");
            html.append(id);
            html.append("\"");
        }

        html.append(">\n");
    }

    protected void closeDiv() {
        html.append("\n</div>");
    }

    protected void openTable(String... header) {
        html.append("\n<table>\n");
        html.append("<thead>\n");
        html.append("<tr>\n");
        for (String heading : header) {
            html.append("<th>");
            html.append(heading);
            html.append("</th>\n");
        }
        html.append("\n</tr>");

        html.append("\n</thead>");
        html.append("\n<tbody>");
    }

    protected void closeTable() {
        // Passes an empty array rather than null, so an empty tfoot holding one empty row is still
        // emitted.
        closeTableWithFooter(0, new String[0]);
    }

    protected void closeTableWithFooter(int colSpan, String... footer) {
        html.append("\n</tbody>");
        // Only a null footer omits the tfoot.
        if (footer != null) {
            html.append("\n<tfoot>\n");
            this.openRow();
            for (String s : footer) {
                // Every footer value becomes one cell with the same colSpan, for example two
                // values with colSpan 3 give two cells that each span three columns.
                this.appendCellSpan(s, colSpan);
            }

            this.closeRow();
            html.append("\n</tfoot>");
        }

        html.append("\n</table>");
    }

    protected void openRow() {
        html.append("<tr>");
    }

    protected void closeRow() {
        html.append("</tr>\n");
    }

    protected void openCell() {
        html.append("<td>\n");
    }

    protected void closeCell() {
        html.append("</td>\n");
    }

    protected void appendCell(String value) {
        appendCellSpan(value, 0);
    }

    protected void appendCellSpan(String value, int colSpan) {
        html.append("<td ");
        // A colSpan of zero or less writes no colspan attribute.
        if (colSpan > 0) {
            html.append("colspan=\"");
            html.append(colSpan);
            html.append("\"");
        }

        html.append(" >");
        html.append(value);
        html.append("\n</td>");
    }

    protected void openUl() {
        html.append("<ul>\n");
    }

    protected void openUlWithClass(String clazz) {
        html.append("<ul class='");
        html.append(clazz);
        html.append("'>\n");
    }

    protected void closeUl() {
        html.append("</ul>\n");
    }

    protected void appendListItem(String value) {
        html.append("<li>");
        html.append(value);
        html.append("\n</li>");
    }

    protected void openDl() {
        html.append("<dl>\n");
    }

    protected void closeDl() {
        html.append("</dl>\n");
    }

    protected void appendDt(String value) {
        html.append("<dt>");
        html.append(value);
        html.append("\n</dt>");
    }

    protected void appendDtWithId(String value, String id) {
        html.append("<dt");
        if (id != null) {
            html.append(" id=\"");
            html.append(id);
            html.append("\"");
        }

        html.append(">");
        html.append(value);
        html.append("\n</dt>");

    }

    protected void appendDd(String value) {
        html.append("<dd>");
        html.append(value);
        html.append("\n</dd>");
    }

    protected void openArticle(String clazz) {
        html.append("<article class=\"");
        html.append(clazz);
        html.append("\">\n");
    }

    protected void closeArticle() {
        html.append("\n</article>");
    }

    protected void openParagraph(String clazz) {
        html.append("<p class=\"");
        html.append(clazz);
        html.append("\">\n");
    }

    protected void closeParagraph() {
        html.append("\n</p>");
    }

    protected abstract Protocol getProtocol();

    public enum Protocol {
        SOAP, REST
    }
}
