/*
 * Exposes id lookup, validation and generation by delegating to the IdIndex held by the editor
 * kit's document, and maps an id to an editing range and back. Every IdIndex-backed method returns
 * null or false when the kit, its document or the index is absent. A FormatDescriptor, set
 * separately, supplies the id formats.
 */
package com.dallator.edf;

import com.dallator.edf.block.Block;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.IdIndex;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class IdManager
extends BaseToolkit
{

  /**
   * Source of id formats; createIdFormat and createEmptyIdFormat return null until it is set.
   */
  private FormatDescriptor formatDescriptor;

  public IdManager(XMLEditorKit editorKit)
  {
    super(editorKit);
  }

  public void setIdFormatDescriptor(FormatDescriptor idDescriptor)
  {
    this.formatDescriptor = idDescriptor;
  }

  public FormatDescriptor getIdFormatDescriptor()
  {
    return this.formatDescriptor;
  }

  public Format createIdFormat(String key)
  {
    return formatDescriptor != null ? formatDescriptor.getFormat(key) : null;
  }

  public Format createEmptyIdFormat()
  {
    return formatDescriptor != null ? formatDescriptor.getEmptyFormat() : null;
  }

  public Node getNodeForId(String id)
  {
    IdIndex idMap = getIdMap();
    return idMap != null ? idMap.getElementById(id) : null;
  }

  /**
   * Turns an id into an editing range: a block element maps to its block, or to a container around
   * the node when that block has no block element and is empty; an inline element maps to the
   * block holding its position; anything else maps to a container around the node. An unknown id
   * gives null.
   */
  public Range getElementForId(String id)
  {
    Node node = getNodeForId(id);
    if (node != null) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit.isBlock(node)) {
        Block block = editorKit.getBlockToolkit().determineBlock(node, 0);
        if (block.getBlockElement() == null && block.isEmpty()) {
          return new BoundaryContainer(node);
        }
        else {
          return block;
        }
      }
      else if (editorKit.isInline(node)) {
        // The block is looked up at the node's position in its parent, (parent, index).
        return editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DOMToolkit.indexOf(node));
      }
      else {
        return new BoundaryContainer(node);
      }
    }
    else {
      return null;
    }
  }

  public String getIdForNode(Node node)
  {
    IdIndex idMap = getIdMap();
    return idMap != null ? idMap.getIdValue(node) : null;
  }

  /**
   * Anonymous blocks have no id; any other range is reduced to its single-node fragment node
   * before the lookup.
   */
  public String getIdForElement(Range range)
  {
    if (range instanceof Block) {
      Block block = (Block)range;
      return block.isAnonymous() ? null : getIdForNode(block.getBlockElement());
    }
    else {
      return getIdForNode(RangeToolkit.getSingleNodeFragmentNode(range));
    }
  }

  public String createId()
  {
    IdIndex idMap = getIdMap();
    return idMap != null ? idMap.generateId() : null;
  }

  /**
   * Reuses the element's existing id and generates a new one only when it has none; a null range
   * gives null.
   */
  public String createIdForElement(Range range)
  {
    if (range != null) {
      String id = getIdForElement(range);
      return id != null ? id : createId();
    }
    else {
      return null;
    }
  }

  /**
   * The three checks delegate to isValidId, isUnused and isAvailableId in turn, and all return
   * false without an index.
   */
  public boolean isIdValid(String id)
  {
    IdIndex idMap = getIdMap();
    return idMap != null ? idMap.isValidId(id) : false;
  }

  public boolean isIdAvailable(String id)
  {
    IdIndex idMap = getIdMap();
    return idMap != null ? idMap.isUnused(id) : false;
  }

  public boolean isIdValidAndAvailable(String id)
  {
    IdIndex idMap = getIdMap();
    return idMap != null ? idMap.isAvailableId(id) : false;
  }

  /**
   * Follows editor kit, then document, then id map, returning null at the first missing link.
   */
  private IdIndex getIdMap()
  {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null) {
      PSVIDocumentImplExt document = editorKit.getDocument();
      if (document != null) {
        return document.getIdMap();
      }
    }
    return null;
  }

}
