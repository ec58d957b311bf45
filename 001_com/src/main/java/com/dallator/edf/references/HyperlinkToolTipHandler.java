package com.dallator.edf.references;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.tooltip.NodeToolTipHandler;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

/**
 * Shows the hyperlink target as an HTML tool tip over a node.
 */
public class HyperlinkToolTipHandler extends NodeToolTipHandler {

  /**
   * Creates a new HyperlinkToolTipHandler.
   *
   * @param component the EditorComponent where to present the tool tip.
   */
  public HyperlinkToolTipHandler(EditorComponent component) {
    super(component);
  }

  // *****************************************************************************************
  // * LINKED COMPONENT STUFF
  // *****************************************************************************************

  /**
   * Returns the tool tip text for the given Node.
   *
   * @param focusNode the node for that the tool tip text should be created.
   * @return the tool tip text.
   */
  protected String getToolTipText(Node focusNode) {
    EditorComponent component = getComponent();
    if (component != null) {
      XMLEditorKit editorKit = component.getEditorKit();
      if (editorKit != null) {
        String anchorIdValue = editorKit.getReferenceToolkit().findHyperlinkAnchorIdValue(focusNode);
        // Returns null, so no tool tip, when the node has no anchor id value or no component or
        // editor kit is present.
        if (StringToolkit.hasContent(anchorIdValue)) {
          StringBuffer tipMessage = new StringBuffer();
          tipMessage.append("<b>Hyperlink:</b> \"");
          // The value is inserted as it is, without escaping, into an HTML string.
          tipMessage.append(anchorIdValue);
          tipMessage.append("\"");

          return tipMessage.toString();
        }
      }
    }
    return null;
  }

}
