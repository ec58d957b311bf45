package com.dallator.xml.core.model.dom.markup;

import com.dallator.css.CssKeyword;

import org.w3c.dom.Node;

/**
 * Node layout information used during serialization to apply pretty-print layout.
 *
 */
final class NodeLayout
{

  /**
   * Depth constant indicating that a node is a root.
   */
  public static final int LEVEL_ROOT = 0;
  
  /**
   * Depth constant indicating that a node is neither a root nor a leaf.
   */
  public static final int LEVEL_MIDDLE = 1;
  
  /**
   * Depth constant indicating that a node is a leaf.
   */
  public static final int LEVEL_LEAF = 2;

  private Node node;
  private CssKeyword openingDisplay;
  private CssKeyword closingDisplay;
  private boolean needsBreak;

  /**
   * Holds one of the three LEVEL constants, not a nesting count, and defaults to LEVEL_ROOT, so a
   * fresh layout reports isRoot. Any other value makes both isRoot and isLeaf false.
   */
  private int depth;

  public void setNode( Node node )
  {
    this.node = node;
  }

  /**
   * Returns <code>true</code> if the linked node is a <code>Document</code>
   * or a <code>DocumentFragment</code> instance, otherwise <code>false</code>.
   *
   * @return <code>true</code> if the linked node is a <code>Document</code>
   * or a <code>DocumentFragment</code> instance, otherwise <code>false</code>.
   */
  public boolean isDocumentNode()
  {
    // setNode must have been called first, because a null node throws NullPointerException here.
    switch ( node.getNodeType() )
    {
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
        return true;
      default:
        return false;
    }
  }

  public void setOpeningDisplay( CssKeyword display )
  {
    openingDisplay = display;
  }

  public CssKeyword getOpeningDisplay()
  {
    return openingDisplay;
  }

  /**
   * Returns <code>true</code> if the opening tag of the linked <code>node</code> can
   * have a line break before it.
   *
   * @return <code>true</code> if the opening tag of the linked <code>node</code> can
   * have a line break before it, otherwise <code>false</code>.
   */
  public boolean isOpeningBlock()
  {
    // A null display counts as block, since null matches none of the inline keywords; the same
    // holds in isClosingBlock.
    return openingDisplay != CssKeyword.INLINE &&
           openingDisplay != CssKeyword.INLINE_BLOCK &&
           openingDisplay != CssKeyword.INLINE_TABLE;
  }

  public void setClosingDisplay( CssKeyword display )
  {
    closingDisplay = display;
  }

  /**
   * Returns <code>true</code> if the closing tag of the linked <code>node</code> can
   * have a line break after it.
   *
   * @return <code>true</code> if the closing tag of the linked <code>node</code> can
   * have a line break after it, otherwise <code>false</code>.
   */
  public boolean isClosingBlock()
  {
    return closingDisplay != CssKeyword.INLINE &&
           closingDisplay != CssKeyword.INLINE_BLOCK &&
           closingDisplay != CssKeyword.INLINE_TABLE;
  }

  /**
   * Specifies a line break should go immediately after this node's closing tag.
   *
   * @param needed <code>true</code> if the closing tag should have a break following, otherwise
   * <code>false</code>.
   */
  public void setNeedsBreak( boolean needed )
  {
    needsBreak = needed;
  }

  /**
   * Returns <code>true</code> if the closing tag should have a break following, otherwise
   * <code>false</code>.
   *
   * @return <code>true</code> if the closing tag should have a break following, otherwise
   * <code>false</code>.
   */
  public boolean getNeedsBreak()
  {
    return needsBreak;
  }

  public void setDepth( int level )
  {
    depth = level;
  }

  public int getDepth()
  {
    return depth;
  }

  public boolean isRoot()
  {
    return depth == LEVEL_ROOT;
  }

  public boolean isLeaf()
  {
    return depth == LEVEL_LEAF;
  }

}
