/*
 * Exports the text of the selected ranges as a single String for the text/plain flavor, carried as
 * java.lang.String. For each range, transformDocumentRanges maps both boundary points to offsets
 * in the component's view character sequence and appends the text between them, with no separator
 * between ranges. It returns null when there are no ranges, when there is no character sequence,
 * or when an outer failure occurs.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportParam;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * Used to export a document document range as plain text
 */
public class PlainTextExportFlavor extends ExportFlavor {

    /**
     * constants
     */
    private static final String CLASS_PARAM_SUFFIX = "; class=java.lang.String";
    private static final String TEXT_PLAIN_MIME = "text/plain";
    private static final String TEXT_PLAIN_FLAVOR_MIME = TEXT_PLAIN_MIME + CLASS_PARAM_SUFFIX;

    /**
     * The buffer is reused by every call on this instance and cleared before each export.
     */
    private StringBuffer buffer = new StringBuffer();

    /**
     * Initialize
     */
    public PlainTextExportFlavor(String flavorName) {
        super(flavorName, TEXT_PLAIN_FLAVOR_MIME, TEXT_PLAIN_MIME, "export the current selection as plain text");
    }

    /**
     * Returns a String representing all the plain text present in the document
     * document range specified by the "ranges" parameter
     */
    public Object transformDocumentRanges(ExportParam exportParam) {
        try {
            EditorComponent xc = exportParam.getComponent();
            BoundaryContainer[] ranges = exportParam.getRanges();
            if (ranges != null && ranges.length > 0) {
                ViewCharSequence chars = xc.getViewCharSequence();
                if (chars == null) {
                    return null;
                }

                buffer.setLength(0);
                for (int i = 0; i < ranges.length; i++) {
                    BoundaryContainer range = ranges[i];
                    if (range != null) {
                        try {
                            // Both offsets come from the same view sequence, so the subsequence
                            // holds the rendered text between the two points. A range that fails
                            // here is printed and left out, while the others are still exported.
                            int startOffset = chars.getFirstIndexForBoundaryPoint(range.getStartBoundaryPoint());
                            int endOffset = chars.getFirstIndexForBoundaryPoint(range.getEndBoundaryPoint());
                            CharSequence textSubset = chars.subSequence(startOffset, endOffset);
                            if (textSubset != null) {
                                String text = textSubset.toString();
                                if (text != null) {
                                    buffer.append(text);
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
                return buffer.toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
}
