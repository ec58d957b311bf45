/*
 * Configures the XML editor kit for plain text. The constructor installs the plain text markup
 * config and turns off list and table support. initDocument attaches a built-in style sheet to
 * each new document. The row and column queries turn a caret boundary point into a line index and
 * an offset within that line.
 */
package com.dallator.edf.plaintext;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.io.StringReader;

import org.w3c.css.sac.InputSource;

/**
 * Editor kit for plain text documents, based on the XML editor kit.
 */
public class PlainTextEditorKit extends XMLEditorKit {

    /**
     * Lays out the root as a monospace block that keeps whitespace as typed, and each p element as
     * a plain block.
     */
    private static final String DEFAULT_STYLE_SHEET_TEXT = "root {" + "display: block;"
            + "font-family: monospace;" + "font-size: 10pt;"
            + "white-space: pre;" + "margin: 0px 1px}" + "p {"
            + "display: block;" + "}";

    private CSSStyleSheetImpl styleSheet;

    /**
     * Constructor
     *
     */
    public PlainTextEditorKit() {

        super();

		this.setMarkupLanguageConfig(new PlainTextMarkupConfig());

		this.setListConfig(null);

		this.setTableConfig(null);
    }

	/**
	 * Initializes the document instance.
	 */
    @Override
	public void initDocument() {
        super.initDocument();

        // The sheet is parsed once and then reused. If parsing failed, the field stays null, so
        // this call passes null to the document and the next call parses again.
        if (styleSheet == null) {
            styleSheet = createStyleSheet();
        }

        getStyledDocument().setStyleSheet(styleSheet);
    }

    /**
     * Determine the row of the cursor.
     * 
     * @param bp
     *            position of the cursor
     * @return resulting row
     */
    public int getRow(BoundaryPoint bp) {
        if (bp != null) {
            return DomUtil.getRowIndex(new BlockRange(bp, this)
                    .getSingleElement());
        }
        return -1;
    }

    public int getColumn(BoundaryPoint bp) {
        ViewCharSequence vs = this.getComponent().getViewCharSequence();
        int offset = vs.offsetOf(bp);
        // The column is the caret's character offset minus the start of its line; e.g. a line
        // starting at offset 40 with the caret at 47 gives column 7.
        return offset - Strings.getLineBounds(vs, offset).index;
    }

    /**
     * Creates a stylesheet
     *
     * @return Stylesheet.
     */
    private CSSStyleSheetImpl createStyleSheet() {
        try {
            CSSOMParser parser = new CSSOMParser();
            CSSStyleSheetImpl sheet;
            InputSource source = new InputSource(new StringReader(
                    DEFAULT_STYLE_SHEET_TEXT));
            sheet = (CSSStyleSheetImpl) parser.parseStyleSheet(source);
            return sheet;
        } catch (Throwable thr) {
            // Any parse failure is printed and ends as a null sheet.
            thr.printStackTrace();
        }
        return null;
    }

}
