/*
 * Wraps already rendered page markup in a complete standalone HTML viewer page. buildHtmlDocument
 * writes the doctype and html element and then the head: a title and meta tags from the viewer
 * preferences, an icon-font link, and the styles and scripts of a ReactorHtmlBuilder. Next comes
 * the body: a navigation toolbar, a spacer of the toolbar's height, and three nested containers
 * for scrolling, zoom and pages with the page markup inside. Most class and attribute hooks from
 * BoxToHtmlRenderer are overridden with empty bodies. As a result, this class adds only direction
 * classes, the copied source id and the source_ style token, and a ReactorFontProcessor handles
 * fonts.
 */
package com.dallator.export.html;

import com.dallator.viewer.constants.ClassNames;
import com.dallator.viewer.constants.LayoutConstants;
import com.dallator.css.style.BoxIdGenerator;
import com.dallator.css.style.BoxToHtmlRenderer;
import com.dallator.css.style.ViewerPreferences;
import com.dallator.reactor.script.ReactorHtmlBuilder;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class HtmlExporter extends BoxToHtmlRenderer {

    public HtmlExporter(final Logger logger) {
        super(logger);
        // The font processor gets this exporter as its context, the same pattern
        // EditableStyleProcessor uses with its own processor.
        layout = new ReactorFontProcessor(logger, this);
    }

    /**
     * Empty overrides like this one mean the hook adds no classes or attributes in this output.
     */
    @Override
    protected void addTableClasses(final TableBox table, final ClassList classList) {

    }

    @Override
    protected void addTableRowClasses(final TableRowBox2 row, final ClassList classList) {

    }

    @Override
    protected void addTableCellClasses(final TableCellBox cell, final ClassList classList) {

    }

    @Override
    protected void appendElementStyle(final BlockBox paragraph, final String align, final StringBuilder elementStyle) {
        // Elements without an id add nothing. Otherwise the id becomes a style token; for example,
        // id="intro" appends "source_intro" with no separator before it.
        Element element = paragraph.getElementNode();
        if (element != null) {
            if (element.hasAttribute("id")) {
                elementStyle.append("source_" + element.getAttribute("id"));
            }
        }
    }

    /**
     * The empty body means style entries passed to this hook are dropped for this output.
     */
    @Override
    protected void appendStyleEntry(final String[] entry, final StringBuilder builder) {

    }

    @Override
    protected void applySourceId(final HTMLElementImpl paragraphElement, final BlockBox paragraph) {
        Element element = paragraph.getElementNode();
        if (element != null) {
            // Only a non-empty id is copied to the output element, so id="intro" stays id="intro"
            // and an empty attribute leaves the output without an id.
            if (!StringUtils.isEmpty(element.getAttribute("id"))) {
                paragraphElement.setAttribute("id", element.getAttribute("id"));
            }
        }
    }

    private void writeHead(final StringBuilder content) {
        // Order inside the head: title and meta tags, the icon-font link, then the styles and
        // scripts, so the scripts come after the stylesheet link.
        content.append("    <head>\n");
        writeMetaTags(content);
        writeFontLink(content);
        writeStylesheet(content);
        content.append("    </head>\n");
    }

    private void writeMetaTags(final StringBuilder content) {
        // Each preference value is written only when non-empty, and always through escapeHtml, so
        // quotes and angle brackets in a value do not end the attribute or element early.
        ViewerPreferences preferences = getUriResolver();

        if (!StringUtils.isEmpty(preferences.getSubject())) {
            content.append("<title>");
            content.append(escapeHtml(preferences.getSubject()));
            content.append("</title>\n");
        }

        // The charset is fixed to UTF-8 whatever the preferences hold.
        content.append("<meta charset=\"UTF-8\">\n");

        if (!StringUtils.isEmpty(preferences.getKeywords())) {
            content.append("<meta author=\"");
            content.append(escapeHtml(preferences.getKeywords()));
            content.append("\">\n");
        }

        if (!StringUtils.isEmpty(preferences.getCreator())) {
            content.append("<meta description=\"");
            content.append(escapeHtml(preferences.getCreator()));
            content.append("\">\n");
        }

        if (!StringUtils.isEmpty(preferences.getProducer())) {
            content.append("<meta keywords=\"");
            content.append(escapeHtml(preferences.getProducer()));
            content.append("\">\n");
        }
    }

    /**
     * text must not be null. This is a single pass that replaces each character at most once, so
     * an input "&lt;" becomes "&amp;lt;". Example: a<b & "c" gives a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(final String text) {
        // Initial capacity matches the input; the builder grows when entities make the output
        // longer.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private void writeFontLink(final StringBuilder content) {
        // Loads the Material Icons font from Google Fonts, which the material-icons elements of
        // the toolbar use.
        content.append("<link href=\"https://fonts.googleapis.com/icon?family=Material+Icons\" rel=\"stylesheet\">\n");
    }

    private void writeStylesheet(final StringBuilder content) {
        // A fresh builder is made per document; its styles are written before its scripts, and
        // getOutput is read only after both.
        ReactorHtmlBuilder builder = new ReactorHtmlBuilder(getUriResolver());
        builder.writeStyles();
        builder.writeScripts();
        content.append(builder.getOutput());
    }

    private void writeBody(final StringBuilder body, final String text) {
        // The onload handler and the toolbar handlers call page script functions by name, so those
        // names must exist in the scripts written into the head.
        body.append("<body onload=\"justifyLines(); init();\" style=\"background-color:whitesmoke;\">\n");
        // The opening calls nest the scroll, zoom and page containers around the page markup, and
        // the closing calls run in reverse order so each div closes the element it opened.
        writeNavigation(body);
        writeSpacerDiv(body);
        writeScrollContainerStart(body);
        writeZoomContainerStart(body);
        writePageContainerStart(body);
        body.append(text);
        writePageContainerEnd(body);
        writeZoomContainerEnd(body);
        writeScrollContainerEnd(body);
        body.append("</body>\n");
    }

    private void writePageContainerStart(final StringBuilder builder) {
        builder.append("<div class=\"");
        builder.append(LayoutConstants.PAGE_CONTAINER_NAME);
        builder.append("\" ");
        builder.append("style=\"padding-top:");
        // Top padding is given in em from a layout constant; for example, a value of 3 gives
        // padding-top:3em.
        builder.append(LayoutConstants.PAGE_CONTAINER_PADDING_TOP_EM);
        builder.append("em\">\n");
    }

    private void writePageContainerEnd(final StringBuilder builder) {
        builder.append("</div>\n");
    }

    private void writeNavigation(final StringBuilder builder) {
        builder.append("    <div id=\"");
        builder.append(LayoutConstants.NAVIGATION_COMPONENT_NAME);
        builder.append("\">\n");
        writeToolbar(builder);
        writeToolbarShowButton(builder);
        builder.append("    </div>\n");
    }

    private void writeToolbar(final StringBuilder builder) {
        builder.append("        <div style=\"width: 100%; height: ");
        // Same height constant as the spacer div, so the spacer reserves exactly the toolbar's
        // height in the flow.
        builder.append(LayoutConstants.NAVIGATION_COMPONENT_HEIGHT_EM.toString());
        builder.append("em; text-align: center;\">\n");
        builder.append("            <div style=\"padding-top: 0.5em;\">\n");
        writeZoomControls(builder);
        writeSpacer(builder);
        writePageControls(builder);
        writeSpacer(builder);
        writeScrollDirectionSelect(builder);
        writeSpacer(builder);
        writeMultiSelect(builder);
        // Hide calls toggleToolbar(true), and the Show button from writeToolbarShowButton calls
        // toggleToolbar(false); that button starts out with display: none.
        builder.append("                <p onclick=\"toggleToolbar(true)\" style=\"position: absolute; right:0; top: 0; display: inline; padding: 0.2em 0.2em 0 0; margin: 0;\">Hide</p>\n");
        builder.append("            </div>\n");
        builder.append("        </div>\n");
    }

    private void writeZoomControls(final StringBuilder builder) {
        builder.append("                <i onclick=\"zoom(false)\" class=\"material-icons\">&#xE900;</i>\n");
        builder.append("                <form>\n");
        // The zoom field starts at 100%, matching the zoom container's initial scale(1); Enter key
        // presses and change events go to separate handlers.
        builder.append("                    <input onkeyDown=\"zoomByEnter(event)\" onChange=\"zoomByValue()\" type=\"text\" name=\"zoomLevel\" value=\"100%\" style=\"width: 2cm;\">\n");
        builder.append("                </form>\n");
        builder.append("                <i onclick=\"zoom(true)\" class=\"material-icons\">&#xE8FF;</i>\n");
    }

    private void writeSpacer(final StringBuilder builder) {
        builder.append("                <div style=\"display: inline; padding-left: 1cm;\"></div>\n");
    }

    private void writePageControls(final StringBuilder builder) {
        builder.append("                <i onclick=\"toPage(true)\" class=\"material-icons\">&#xE5DB;</i>\n");
        builder.append("                <form>\n");
        builder.append("                    <input onkeyDown=\"jumpOnEnter(event)\" onChange=\"jumpToPage()\" type=\"text\" name=\"");
        builder.append(LayoutConstants.CURRENT_PAGE_NAME);
        builder.append("\" value=\"1\" style=\"width: 1cm;\">\n");
        builder.append("                </form>\n");
        builder.append("                <p>/ ");
        builder.append(getUriResolver().getRotation());
        builder.append("</p>\n");
        builder.append("                <i onclick=\"toPage(false)\" class=\"material-icons\">&#xE5D8;</i>\n");
    }

    private void writeScrollDirectionSelect(final StringBuilder builder) {
        builder.append("                <select id=\"");
        builder.append(LayoutConstants.SCROLL_DIRECTION_CHANGE_NAME);
        builder.append("\" onchange=\"changeScrollDirection()\">\n");
        // One option per Direction constant in declaration order, with the enum name as both the
        // value and the visible text.
        for (ViewerPreferences.Direction direction : ViewerPreferences.Direction.values()) {
            String name = direction.name();
            builder.append("                    <option value=\"");
            builder.append(name);
            builder.append("\">");
            builder.append(name);
            builder.append("</option>\n");
        }
        builder.append("                </select>\n");
    }

    private void writeMultiSelect(final StringBuilder builder) {
        builder.append("                    <div id=\"");
        builder.append(LayoutConstants.MULTI_SELECT_NAME);
        builder.append("\">\n");
        builder.append("                        <div id=\"");
        builder.append(LayoutConstants.SELECT_BOX_NAME);
        builder.append("\" onclick=\"showCheckboxes()\">\n");
        builder.append("                            <select>\n");
        builder.append("                                <option value=\"");
        // getSimpleName yields "ViewerPreference", the nested enum's own name, which is the single
        // option shown in the select box.
        builder.append(ViewerPreferences.ViewerPreference.class.getSimpleName());
        builder.append("\">");
        builder.append(ViewerPreferences.ViewerPreference.class.getSimpleName());
        builder.append("</option>\n");
        builder.append("                            </select>\n");
        builder.append("                            <div id=\"");
        builder.append(LayoutConstants.OVER_SELECT_NAME);
        builder.append("\"></div>\n");
        builder.append("                        </div>\n");
        builder.append("                        <div id=\"");
        builder.append(LayoutConstants.CHECKBOXES_NAME);
        builder.append("\">\n");
        // Every preference except HIDE_TOOLBAR gets a checkbox whose id, value and label text are
        // the enum name. The label's for attribute matches that id, so clicking the text toggles
        // the box.
        for (ViewerPreferences.ViewerPreference preference : ViewerPreferences.ViewerPreference.values()) {
            if (preference != ViewerPreferences.ViewerPreference.HIDE_TOOLBAR) {
                builder.append("                            <label for=\"");
                builder.append(preference.name());
                builder.append("\">\n");
                builder.append("                                <input type=\"checkbox\" id=\"");
                builder.append(preference.name());
                builder.append("\" value=\"");
                builder.append(preference.name());
                builder.append("\">");
                builder.append(preference.name());
                builder.append("</label>\n");
            }
        }
        builder.append("                       </div>\n");
        builder.append("                    </div>\n");
    }

    private void writeToolbarShowButton(final StringBuilder builder) {
        builder.append("        <div style=\"width: 1cm; height: 0.5cm; display: none; position: absolute; right:15px; top: 0;\">\n");
        builder.append("            <p onclick=\"toggleToolbar(false)\" style=\"padding: 0; margin: 0;\">Show</p>\n");
        builder.append("        </div>\n");
    }

    private void writeSpacerDiv(final StringBuilder builder) {
        builder.append("        <div id=\"");
        builder.append(LayoutConstants.SPACER_NAME);
        builder.append("\" style=\"height: ");
        builder.append(LayoutConstants.NAVIGATION_COMPONENT_HEIGHT_EM.toString());
        builder.append("em\"></div>\n");
    }

    private void writeScrollContainerStart(final StringBuilder builder) {
        builder.append("    <div id=\"");
        builder.append(LayoutConstants.SCROLL_CONTAINER_NAME.toString());
        builder.append("\" wheel=\"scroll(event)\" onscroll=\"scroll(event)\">\n");
    }

    private void writeScrollContainerEnd(final StringBuilder builder) {
        builder.append("    </div>\n");
    }

    private void writeZoomContainerStart(final StringBuilder builder) {
        builder.append("    <div id=\"");
        builder.append(LayoutConstants.ZOOM_CONTAINER_NAME.toString());
        // The zoom container starts unscaled with its origin at the top center, so later scaling
        // keeps the content horizontally centered.
        builder.append("\" style=\"transform: scale(1); transform-origin: top center;\">\n");
    }

    private void writeZoomContainerEnd(final StringBuilder builder) {
        builder.append("</div>");
    }

    @Override
    protected void addRtlDirectionClass(final ClassList classList) { classList.add(ClassNames.DIRECTION_RTL.toString()); }

    @Override
    protected void addLtrDirectionClass(final ClassList classList) {
        classList.add(ClassNames.DIRECTION_LTR.toString());
    }

    @Override
    protected void addBidiOverrideClass(final ClassList classList) { classList.add(ClassNames.UNICODE_BIDI_OVERRIDE.toString()); }

    /**
     * No form classes in this output, unlike EditableStyleProcessor, which adds them when the
     * forms feature is on.
     */
    @Override
    protected void addFormClasses(final BoxLayoutInfo info, final ClassList classList) { }

    @Override
    protected void addTextClasses(final ClassList classList) { }

    @Override
    protected void addImageClasses(final ClassList classList) { }

    @Override
    protected void processElement(final Element element) {

    }

    @Override
    protected void addInlineClasses(final BoxLayoutInfo info, final ClassList classList) {

    }

    @Override
    protected void addLinkClasses(final ClassList classList) {

    }

    @Override
    protected String getElementId(final BlockBox block) {
        return null;
    }

    @Override
    protected void applyShading(final BlockBox paragraph, final String align, final HTMLElementImpl paragraphElement) {

    }

    @Override
    protected boolean isStandalone() {
        return true;
    }

    @Override
    protected void appendLink(final StringBuilder builder, final BlockBox target, final BoxIdGenerator linkIdGenerator) {

    }

    @Override
    protected BoxIdGenerator createIdGenerator(final int count, final int start, final int change) {
        return null;
    }

    @Override
    protected void appendChild(final StringBuilder result, final BlockBox child, final int width, final int height) {

    }

    @Override
    protected void applyPageId(final HTMLElementImpl div, final String pageID) {

    }

    @Override
    protected void addElementTypeClasses(final BlockBox child, final ClassList classList) {
    }

    @Override
    protected void addLineClasses(final ClassList classList) {
    }

    @Override
    protected void addPageIdClass(final String pageID, final ClassList classList) {

    }

    @Override
    protected void addTrailingEdgeClass(final boolean trailingEdge, final ClassList classList) {

    }

    @Override
    protected void addTrailingClasses(final RenderFlags flags, final ClassList classList) {

    }

    @Override
    protected void addPageClasses(final ClassList classList) {

    }

    @Override
    protected void addWordClasses(final ClassList classList) {

    }

    @Override
    protected void applyLineShifts(final String text, final List<String[]> lineShifts, final HTMLElementImpl inlineElement) {

    }

    @Override
    protected void applyElementAttributes(final HTMLElementImpl paragraphElement, final BlockBox paragraph) {

    }

    /**
     * Wraps the given page markup in the complete viewer document.
     *
     * @param allPages the markup of all pages
     * @return the complete HTML document
     */
    public String buildHtmlDocument(final String allPages) {

        StringBuilder content = new StringBuilder();

        content.append("<!DOCTYPE HTML>\n");
        // String.valueOf turns a null getAuthor result into the text null, and the value is
        // escaped like the meta values.
        content.append("<html lang=\"" + escapeHtml(String.valueOf(getUriResolver().getAuthor())) + "\">\n");

        writeHead(content);
        // This call sits after writeHead and before writeBody, so the head is fully written before
        // the options' entries are set to null.
        getUriResolver().getOptions().setEntries((ArrayList) null);
        writeBody(content, allPages);

        content.append("</html>");

        return content.toString();
    }
}
