/*
 * Builds a readable label for a DOM element that carries a hyperlink anchor id. It asks the host's
 * editor kit, through its reference toolkit, for the id and formats it with a change-description
 * builder.
 */
package com.dallator.edf.references;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.label.ChangeDescriptionBuilder;
import com.dallator.util.swing.ComponentBase;
import com.dallator.util.StringUtils;

import org.w3c.dom.Node;

public class HyperlinkLabelProvider extends ComponentBase
{
  public HyperlinkLabelProvider(ComponentHost host)
  {
    super(host);
  }
  
  
  /**
   * Returns null when there is no host, no editor kit, or a null or empty anchor id. For an id
   * intro the text reads Hyperlink "intro": the word is appended under key b, a plain space
   * follows, and the opening quote is appended under key c.
   */
  @Override
  protected String getLabel(Node element)
  {
    ComponentHost host = getHost();
    if (host != null)
    {
      XMLEditorKit kit = host.getEditorKit();
      if (kit != null)
      {
        String anchorId = kit.getReferenceToolkit().findHyperlinkAnchorIdValue(element);
        if (StringUtils.isNotEmpty(anchorId))
        {
          ChangeDescriptionBuilder builder = new ChangeDescriptionBuilder();
          builder.append("b", "Hyperlink");
          builder.append("", " ");
          builder.append("c", "\"");
          builder.appendText(anchorId);
          builder.appendText("\"");
          return builder.build();
        }
      }
    }
    
    return null;
  }
}
