/*
 * Builds an HTML API documentation page from three bundled resources: api-doc.json, parsed to a
 * map, and doc.yaml and pdfreactor.yaml, parsed to lists. The constructor loads them, prunes
 * Java-only properties and the complex types named by them, opens the HTML skeleton, calls the
 * subclass's writeContent and then closes body and html. All rendering therefore happens during
 * construction, and run does nothing. Subclasses write markup through the protected append, begin
 * and end helpers, which all append to the one shared html buffer without escaping, and save it
 * with writeFile.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.dallator.pdfreactor.webservice.codegen.apidoc.CppDocGenerator;
import com.dallator.pdfreactor.webservice.apidoc.DotNetDocGenerator;
import com.dallator.pdfreactor.webservice.codegen.apidoc.GoDocGenerator;
import com.dallator.pdfreactor.webservice.apidoc.JavaGenerator;
import com.dallator.pdfreactor.webservice.codegen.apidoc.ObjCDocGenerator;
import com.dallator.pdfreactor.webservice.apidoc.PerlGenerator;
import com.dallator.pdfreactor.webservice.apidoc.PhpGenerator;
import com.dallator.pdfreactor.webservice.apidoc.PythonGenerator;
import com.dallator.pdfreactor.webservice.apidoc.RubyGenerator;
import com.dallator.pdfreactor.webservice.codegen.apidoc.SwiftDocGenerator;
import com.dallator.pdfreactor.webservice.codegen.apidoc.VbDocGenerator;
import com.dallator.pdfreactor.webservice.apidoc.WebClientGenerator;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;

/**
 * XHTML renderer of the API documentation model which is loaded from api-doc.json, doc.yaml and
 * pdfreactor.yaml.
 */
public abstract class ApiDocGenerator implements Runnable {

	public enum ServiceType {
		SOAP, REST
	}

	/**
	 * Builds the page for every client language by constructing one generator per language, since
	 * constructing a generator is what renders its page. The optional first argument is the output
	 * directory; with no arguments it stays null and each generator uses its default directory.
	 */
	public static void generateAll(final String... args) {
		String directory = null;
		if ((args != null) && (args.length > 0)) {
			directory = args[0];
		}
		new JavaGenerator(directory);
		new PhpGenerator(directory);
		new DotNetDocGenerator(directory);
		new CppDocGenerator(directory);
		new PerlGenerator(directory);
		new GoDocGenerator(directory);
		new ObjCDocGenerator(directory);
		new SwiftDocGenerator(directory);
		new RubyGenerator(directory);
		new WebClientGenerator(directory);
		new VbDocGenerator(directory);
		new PythonGenerator(directory);
	}

	/**
	 * Shared output buffer that every helper appends to in call order, so callers must balance
	 * their own begin and end calls.
	 */
	protected final StringBuilder html = new StringBuilder();

    private final String        outputDirectory;
    /**
     * Parsed api-doc.json. The constructor prunes its 'types' and 'complexTypes' lists before
     * writeContent is called.
     */
    protected Map<?, ?>         apiDoc;
    protected List<Map<String, Object>> docYaml;
    protected List<Map<String, Object>> pdfreactorYaml;

    public ApiDocGenerator() {
        this(null);
    }

    @SuppressWarnings("unchecked")
    public ApiDocGenerator(final String outputDirectory) {
        // A trailing separator is added when missing so writeFile can append a bare file name;
        // e.g. "out" becomes "out/" on Unix, while "out/" stays as is. Without a directory, the
        // default is PDFreactor/commandline/doc/webservice/ below the working directory.
        if (outputDirectory != null){
            this.outputDirectory = outputDirectory.endsWith(File.separator) ? outputDirectory : outputDirectory + File.separator;
        } else {
            this.outputDirectory = new File("").getAbsolutePath() +  File.separator +"PDFreactor" + File.separator
                    + "commandline" + File.separator
                    + "doc" + File.separator
                    + "webservice" + File.separator ;
        }
        // All three resources are loaded before writeContent is called so that it can use them.
        this.apiDoc = (HashMap<String, ?>) this.loadResource("api-doc.json");
        this.docYaml = (List) this.loadResource("doc.yaml");
        this.pdfreactorYaml = (List) this.loadResource("pdfreactor.yaml");
        // Collects the type names of non-simple Java-only properties. A property that has no
        // simpleType flag is still removed, but its type is not recorded.
        List<String> javaOnly = new LinkedList();
        // remove the java-only properties and any complex types only used by java-only properties
        for (Object complexType : (List<?>) this.apiDoc.get("types")) {
            Iterator<?> it = ((List<?>) ((Map<String, Object>) complexType).get("properties")).iterator();
            while (it.hasNext()) {
                Map<String, Object> property = (Map<String, Object>) it.next();
                // A property is dropped only when javaOnly is true; a missing flag counts as
                // false. Removing through the iterator keeps the traversal valid.
                if ((property.get("javaOnly") != null) && (boolean) ((Boolean) property.get("javaOnly"))) {
                    if ((property.get("simpleType") != null) && !((Boolean) property.get("simpleType"))) {
                        javaOnly.add(property.get("type").toString());
                    }
                    it.remove();
                }
            }
        }
        // Second pass: drops each complex type whose name was recorded, e.g. a javaOnly property
        // of non-simple type Foo removes the complex type named Foo. It must run after the first
        // pass, which fills the list.
        Iterator<?> it = ((List<?>) this.apiDoc.get("complexTypes")).iterator();
        while (it.hasNext()) {
            Map<String, Object> complexType = (Map<String, Object>) it.next();
            if (javaOnly.contains(complexType.get("name"))) {
                it.remove();
            }
        }

        this.html.append("<!DOCTYPE HTML>\n");
        this.html.append("<html>\n");
        this.html.append("<head>\n");
        this.html.append("<link href='http://fonts.googleapis.com/css?family=Open+Sans:700,300' rel='stylesheet' type='text/css'>\n");
        this.html.append("<link rel=\"stylesheet\" href=\"stylesheets/main.css\"/>\n");
        this.html.append("</head>\n");
        this.html.append("<body>\n");

        // writeContent runs inside this constructor, before any subclass field initializer or
        // constructor body has run. An implementation can therefore rely only on the fields set
        // above and on state it creates itself.
        this.writeContent();

        this.html.append("</body>\n");
        this.html.append("</html>\n");
    }

    /**
     * Has no effect; a generator's page is complete once its constructor returns.
     */
    @Override
    public void run() {
        // nothing to do, the content is rendered by the constructor
    }

    /**
     * Returns null when the text is empty, when parsing throws (the stack trace is printed) or
     * when the name ends in neither "json" nor ".yaml". The JSON root must be an object and the
     * YAML root a list; otherwise the cast throws inside the try and null is returned as well.
     */
    private Object loadResource(final String resourceFileName) {
        final URL resourceUrl = URLToolkit.getResource(WebServiceCodeGenerator.class, resourceFileName);
        try {
            final String content = ResourceToolkit.getTextFile(resourceUrl, "UTF-8");
            if (!StringToolkit.hasContent(content)) {
                return null;
            }

            if (resourceFileName.endsWith("json")) {
                return (HashMap<?, ?>) new JSONParser().parse(content);
            } else if (resourceFileName.endsWith(".yaml"))  {
                return (ArrayList<?>) new YamlReader(content).read();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    protected abstract void writeContent();

    /**
     * Writes the whole buffer as it stands to outputDirectory plus name, replacing any existing
     * file. Bytes use the platform default charset, and any exception is printed, not thrown.
     */
    protected void writeFile(String name) {
        try {

            final File file = new File(outputDirectory + name);
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(this.html.toString().getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends the text as given with no escaping, exactly as appendRaw does.
     */
    protected void appendText(String text) {
        this.html.append(text);
    }

    protected void appendRaw(String content) {
        this.html.append(content);
    }

    /**
     * Writes an opening tag such as <h3 id="x" class="y">, leaving out id and class when they are
     * null. With a null caption the tag stays open so the caller can append content and close it,
     * as endH2 does for level 2.
     */
    private void appendHeading(String caption, String id, String cssClass, int level) {
        html.append("<h").append(level);
        if (id != null) {
            html.append(" id=\"").append(id).append("\"");
        }
        if (cssClass != null) {
            html.append(" class=\"").append(cssClass).append("\"");
        }
        html.append(">");
        if (caption != null) {
            html.append(caption).append("</h").append(level).append(">\n");
        }
    }

    protected void appendH1(String caption) {
        appendHeading(caption, null, null, 1);
    }

    protected void appendH2(String caption) {
        appendHeading(caption, null, null, 2);
    }

    protected void endH2() {
        html.append("</h2>\n");
    }

    protected void appendH3(String caption) {
        appendHeading(caption, null, null, 3);
    }

    protected void appendH3WithId(String caption, String id, String cssClass) {
        appendHeading(caption, id, cssClass, 3);
    }

    protected void appendH4(String caption) {
        appendHeading(caption, null, null, 4);
    }

    protected void appendLink(String text, String href) {
        html.append("<a href=\"").append(href).append("\">").append(text).append("</a>");
    }

	/**
	 * The class attribute is always written; id is written only when it is not null.
	 */
	protected void beginDiv(final String cssClass, final String id) {
		html.append("<div class=\"").append(cssClass).append("\" ");
		if (id != null) {
			html.append("id=\"").append(id).append("\"");
		}
		html.append(">\n");
	}

	protected void endDiv() {
		html.append("\n</div>");
	}

    /**
     * Writes the header row and leaves tbody open. Rows go in through beginRow, the cell helpers
     * and endRow, and endTable or endTableWithFooter must close the table.
     */
    protected void beginTable(String... columns) {
        html.append("\n<table>\n");
        html.append("<thead>\n");
        html.append("<tr>\n");
        for (String column : columns) {
            html.append("<th>").append(column).append("</th>\n");
        }
        html.append("\n</tr>");
        html.append("\n</thead>");
        html.append("\n<tbody>");
    }

    /**
     * Passes an empty but non-null footer, so even a plain table gets a tfoot holding one empty
     * row.
     */
    protected void endTable() {
        endTableWithFooter(0, new String[0]);
    }

    /**
     * Each footer string becomes a cell spanning mergedColumns columns, and zero writes no
     * colspan. Only a null footer array leaves out the tfoot.
     */
    protected void endTableWithFooter(int mergedColumns, String... footer) {
        html.append("\n</tbody>");
        if (footer != null) {
            html.append("\n<tfoot>\n");
            beginRow();
            for (String column : footer) {
                appendCellSpan(column, mergedColumns);
            }
            endRow();
            html.append("\n</tfoot>");
        }
        html.append("\n</table>");
    }

    protected void beginRow() {
        html.append("<tr>");
    }

    protected void endRow() {
        html.append("</tr>\n");
    }

    protected void beginCell() {
        html.append("<td>\n");
    }

    protected void endCell() {
        html.append("</td>\n");
    }

    protected void appendCell(String value) {
        appendCellSpan(value, 0);
    }

    /**
     * E.g. value "x" with 2 gives <td colspan="2" >x, a line break and </td>; with 0 or less, the
     * attribute is left out.
     */
    protected void appendCellSpan(String value, int mergedColumns) {
        html.append("<td ");
        if (mergedColumns > 0) {
            html.append("colspan=\"").append(mergedColumns).append("\"");
        }
        html.append(" >").append(value).append("\n</td>");
    }

    protected void beginList() {
        html.append("<ul>\n");
    }

	protected void beginListWithClass(final String cssClass) {
		html.append("<ul class='").append(cssClass).append("'>\n");
	}

	protected void endList() {
		html.append("</ul>\n");
	}

	protected void appendListItem(final String text) {
		html.append("<li>").append(text).append("\n</li>");
	}

    protected void beginDefinitionList() {
		html.append("<dl>\n");
	}

    protected void endDefinitionList() {
		html.append("</dl>\n");
	}

    protected void appendDefinitionTerm(String text) {
        html.append("<dt>").append(text).append("\n</dt>");
    }

    protected void appendDefinitionTermWithId(String text, final String id) {
        html.append("<dt");
        if (id != null) {
            html.append(" id=\"").append(id).append("\"");
        }
        html.append(">").append(text).append("\n</dt>");
    }

    protected void appendDefinitionDescription(String text) {
        html.append("<dd>").append(text).append("\n</dd>");
    }

    protected void beginArticle(String section) {
		html.append("<article class=\"").append(section).append("\">\n");
	}

    protected void endArticle() {
		html.append("\n</article>");
	}

	protected void beginParagraph(String cssClass) {
		html.append("<p class=\"").append(cssClass).append("\">\n");
	}

	protected void endParagraph() {
		html.append("\n</p>");
	}

	protected abstract ServiceType getServiceType();
}
