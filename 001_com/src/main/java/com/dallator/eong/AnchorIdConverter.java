package com.dallator.eong;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.inline.CharacterConversion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Converts anchor elements and character references in a document to a kind suitable to be displayed in edit-on NG.
 * <p>The following steps will be performed if documents are converted:
 * <ul>
 * <li>convert all anchor elements with attribute <code>name</code> to anchor with corresponding <code>id</code> attribute</li>
 * <li>convert character references in the document body</li>
 * </ul>
 */
public class AnchorIdConverter
{
  private boolean walkTree = false;
  private boolean convertCharacters = true;

  public AnchorIdConverter()
  {

  }

  public void convertDocument(Document document, XMLEditorKit editorKit)
  {

    // Off by default; setWalkTree(true) turns on renaming name attributes to id on a elements.
    if(walkTree) {
      walkNodes(document);
    }

    // On by default; character references only inside the body are converted, read-only content
    // included.
    if(convertCharacters) {
      CharacterConversion conversion = new CharacterConversion(editorKit);
      conversion.setRange(
          BoundaryContainer.fromNodeContents(XHTMLToolkit.getBody(document)));

      conversion.setType(6);
      conversion.setIgnoreReadOnly(true);
      conversion.performEditOperation();
    }
  }

  /**
   * Converts nodes in node tree recursive, beginning at node passed.
   * @param node node to parse
   */
  private void walkNodes(Node node)
  {
    convertAnchorName(node);

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      walkNodes(child);
    }
  }

  /**
   * Converts anchor elements with attribute <code>name</code> by replacing it with attribute <code>id</code> of same value.
   * @param node node to convert
   */
  private void convertAnchorName(Node node)
  {
    if(node.getNodeType() == Node.ELEMENT_NODE) {
      if(node.getNodeName().equals("a") ) {
        Attr nameAttr = DOMToolkit.getAttribute(node, "name", true);
        if(nameAttr != null) {
          // The id takes the name value and the name attribute is removed, so an existing id on
          // the same element is overwritten.
          DOMToolkit.setAttribute(node, "id", nameAttr.getValue(), true);
          DOMToolkit.removeAttribute(node, "name", true);
        }
      }
    }
  }

  /**
   * Flag for if DOM tree of document should be walked.
   * @param walkTree <code>true</code> if tree is to be walked, otherwise <code>false</code>
   */
  public void setWalkTree(boolean walkTree)
  {
    this.walkTree = walkTree;
  }

  /**
   * Flag for if character references in document should be converted to characters.
   * @param convertCharacters <code>true</code> if characters are to be converted, otherwise <code>false</code>
   */
  public void setConvertCharacters(boolean convertCharacters)
  {
    this.convertCharacters = convertCharacters;
  }

  /**
   * Checks if document tree should be walked or not.
   * @return <code>true</code> if tree is to be walked, otherwise <code>false</code>
   */
  public boolean getWalkTree()
  {
    return walkTree;
  }

}
