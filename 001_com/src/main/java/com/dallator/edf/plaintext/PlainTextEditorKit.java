/*
 * Editor kit for plain text: a "root" element holds "p" paragraphs, with list and table configs
 * set to null. initDocument adds a user agent style sheet, parsed once per kit, that gives a
 * monospaced, whitespace-preserving layout. getRow gives the index of a point's paragraph.
 * getColumn gives the point's offset from the start of its block in the view's character sequence.
 */
package com.dallator.edf.plaintext;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.io.StringReader;

import com.dallator.w3c.css.sac.InputSource;

public class PlainTextEditorKit extends XMLEditorKit {

  
  /**
   * white-space: pre keeps spaces and line breaks as typed, and the root and each paragraph are
   * laid out as blocks.
   */
  private static final String USER_AGENT_CSS = PlainTextMarkupConfig.ROOT_ELEMENT +
      " {display: block;"
      + "font-family: monospace;"
      + "font-size: 10pt;"
      + "white-space: pre;"
      + "margin: 0px 1px"
      + '}'
      + PlainTextMarkupConfig.PARAGRAPH_ELEMENT
      + " {display: block;"
      + '}';

  
  private CSSStyleSheetImpl userAgentStyleSheet;

  
  public PlainTextEditorKit() {
    super();
    setMarkupLanguageConfig(new PlainTextMarkupConfig());
    setListConfig(null);
    setTableConfig(null);
  }

  
  /**
   * The document is initialised by the superclass first, and the sheet is then added as an author
   * sheet on each call.
   */
  public void initDocument() {
    super.initDocument();
    // add user agent style sheet
    if (userAgentStyleSheet == null) {
      userAgentStyleSheet = createUserAgentStyleSheet();
    }
    getStyledDocument().addAuthorSheet(userAgentStyleSheet);
  }

  
  /**
   * Uses the Block around the point and returns DOMToolkit.indexOf of its block element; a null
   * point gives -1.
   */
  public int getRow(BoundaryPoint point) {
    if (point != null) {
      Block block = new Block(point, this);
      return DOMToolkit.indexOf(block.getBlockElement());
    }
    return -1;
  }

  
  /**
   * For example, a point at sequence index 14 in a block starting at index 10 gives column 4.
   */
  public int getColumn(BoundaryPoint point) {
    ViewCharSequence sequence = getComponent().getViewCharSequence();
    int index = sequence.getFirstIndexForBoundaryPoint(point);
    return index - StringToolkit.getCurrentBlock(sequence, index).index;
  }

  
  /**
   * Any parse error is printed and null is returned.
   */
  private CSSStyleSheetImpl createUserAgentStyleSheet() {
    try {
      CssParser parser = new CssParser();
      return (CSSStyleSheetImpl) parser.
          parseStyleSheet(new InputSource(new StringReader(USER_AGENT_CSS)));
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    return null;
  }

}
