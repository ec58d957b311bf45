/*
 * Builds the plain-text clipboard export of the current selection. getExportData maps each caret
 * range's start and end positions to offsets in the view's character sequence, then joins the
 * covered text in range order. The buffer field is cleared at the start of each export.
 */
package com.dallator.edf.xhtml;

import com.dallator.editor.XMLDocumentView;
import com.dallator.edf.clipboard.ExportContext;
import com.dallator.edf.clipboard.ExportHandler;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * An action handler exporting the current selection as plain text.
 */
public class PlainTextExportAction extends ExportHandler {
  private static final String CLASS_PARAM_SUFFIX = "; class=java.lang.String";
  private static final String PLAIN_MIME_TYPE = "text/plain";
  /**
   * The flavor type joins the MIME type and a class parameter, giving "text/plain;
   * class=java.lang.String".
   */
  private static final String PLAIN_TEXT_FLAVOR_TYPE = PLAIN_MIME_TYPE + CLASS_PARAM_SUFFIX;
  private StringBuffer textBuffer = new StringBuffer();

  public PlainTextExportAction(String p_flavorTypeName) {
    super(p_flavorTypeName, PLAIN_TEXT_FLAVOR_TYPE, PLAIN_MIME_TYPE,
    "export the current selection as plain text");
  }

  @Override
  public Object getExportData(ExportContext p_context) {
    try {
      XMLDocumentView docview = p_context.getDocumentView();
      CaretRange ranges[] = p_context.getRanges();
      // When there are no ranges the result is null rather than an empty string, and the same
      // happens when the view has no character sequence.
      if (ranges == null || ranges.length <= 0) return null;
      ViewCharSequence chars = docview.getViewCharSequence();
      if (chars != null) {
        textBuffer.setLength(0);
        for (int ii = 0; ii < ranges.length; ii++) {
          // Skip null ranges
          if (ranges[ii] == null) continue;
          // If a range fails to resolve, its stack trace is printed and it is skipped, while the
          // text of the other ranges still goes into the result.
          try {
            CharSequence charseq = chars.subSequence(
            chars.offsetOf(ranges[ii].getStartPosition()),
            chars.offsetOf(ranges[ii].getEndPosition())
            );
            if (charseq != null) {
              String charlet = charseq.toString();
              if (charlet != null) textBuffer.append(charlet);
            }
          } catch (Throwable TODO) { TODO.printStackTrace(); }
        }
        // Ranges are joined with no separator, so ranges covering "ab" and "cd" export as "abcd".
        return textBuffer.toString();
      }
    } catch (Throwable TODO) { TODO.printStackTrace(); }
    return null;
  }
}
