/*
 * Builds tooltip text for a node that carries a bookmark anchor id, found through the editor kit's
 * reference toolkit. The text is HTML-styled, with the id in bold-labelled quotes. Null is
 * returned when there is no component, no editor kit or no id with content.
 */
package com.dallator.edf.references;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.tooltip.NodeToolTipHandler;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

public class BookmarkToolTipHandler extends NodeToolTipHandler {

  public BookmarkToolTipHandler(EditorComponent component) {

    super(component);
  }

  protected String getToolTipText(Node node) {

    EditorComponent component = getComponent();
    if (component != null) {

      XMLEditorKit editorKit = component.getEditorKit();
      if (editorKit != null) {

        String bookmarkId = editorKit.getReferenceToolkit().findBookmarkAnchorIdValue(node);
        // An id without content yields no tooltip, so nodes that are not bookmark anchors show
        // nothing.
        if (StringToolkit.hasContent(bookmarkId)) {

          StringBuffer buffer = new StringBuffer();
          buffer.append("<b>Bookmark:</b> \"");
          buffer.append(bookmarkId);
          buffer.append("\"");

          return buffer.toString();
        }
      }
    }

    return null;
  }
}
