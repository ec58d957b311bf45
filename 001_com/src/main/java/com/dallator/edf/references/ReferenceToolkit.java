package com.dallator.edf.references;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.caret.PointHandler;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.AdjustedElementList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.NameProperty;
import com.dallator.edf.inline.InlineContextAdjuster;
import com.dallator.edf.inline.InlineFormatRequirement;
import com.dallator.edf.inline.InlineFragmentCollector;
import com.dallator.edf.inline.InlineNodeAdjuster;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.IntegerSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ReferenceToolkit extends BaseToolkit {

  public static final String CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME = "currentCrossRefAnchor";
  public static final String HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME = "hasCurrentCrossRefAnchor";
  public static final String CROSS_REF_ERROR_STRING_PROPERTY_NAME = "crossRefErrorString";
  public static final String CROSS_REF_ERROR_STRING_DEFAULT_VALUE = "Error: Unable to retrieve cross-reference value!";

  /**
   * Undefined hyperlink type.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_UNDEFINED = 0;
  /**
   * Cross reference without hyperlink type.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_NONE = 1;
  /**
   * Cross reference with referenced hyperlink (with the same content)
   * surrounding the cross reference.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_SURROUND = 2;
  /**
   * Cross reference and hyperlink in one node instance.
   */
  public static final int CROSS_REF_HYPERLINK_TYPE_UNION = 3;

  XMLEditorKit editorKit;

  Caret caret;

// ------ Hyperlink support -----------------------------------------------------

  private NameProperty hyperlinkAnchorNodeName;
  private FormatDescriptor hyperlinkAnchorIdDescriptor;

  AdjustedElementList hyperlinks = new AdjustedElementList();
  private InlineNodeAdjuster hyperlinkNodeAdjuster = new InlineNodeAdjuster();

  AdjustedElementList hyperlinkableElements = new AdjustedElementList();
  private InlineContextAdjuster hyperlinkContextAdjuster = new InlineContextAdjuster();

  InlineFormatRequirement hyperlinkInsertRequirement = new InlineFormatRequirement();

  public InlineFragmentCollector hyperlinkCollector = new InlineFragmentCollector();


// ------ Bookmark support -------------------------------------------------------

  private NameProperty bookmarkAnchorNodeName;
  private FormatDescriptor bookmarkAnchorIdDescriptor;

  AdjustedElementList bookmarks = new AdjustedElementList();
  private InlineNodeAdjuster bookmarkNodeAdjuster = new InlineNodeAdjuster();

  AdjustedElementList bookmarkableElements = new AdjustedElementList();
  private InlineContextAdjuster bookmarkContextAdjuster = new InlineContextAdjuster();

  InlineFormatRequirement bookmarkInsertRequirement = new InlineFormatRequirement();

  public InlineFragmentCollector bookmarkCollector = new InlineFragmentCollector();

  /**
   * Inline fragment collector collecting all bookmarks with a specific
   * node value.
   */
  public InlineFragmentCollector bookmarkNameCollector = new InlineFragmentCollector();


// ------ Cross reference support -----------------------------------------------

  private NameProperty crossRefAnchorNodeName;
  private FormatDescriptor crossRefAnchorIdDescriptor;
  private Node currentCrossRefAnchor;
  private boolean hasCurrentCrossRefAnchor;
  CrossRefCaretListener crossRefCaretListener;
  CrossReferencePointHandler crossRefPointHandler;

  private String crossRefErrorString = CROSS_REF_ERROR_STRING_DEFAULT_VALUE;


  /**
   * With a null editor kit nothing is configured: no listeners are added and all lists and
   * collectors stay unset.
   */
  public ReferenceToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    if (editorKit != null) {
      this.editorKit = editorKit;

      updateCrossRefErrorString();
      editorKit.addPropertyChangeListener("component", new ComponentListener());

      // The caret is connected before the caret listener is added, so the caret that is present at
      // construction also gets its cross reference handlers.
      refreshCaret();
      editorKit.addPropertyChangeListener("caret", new EditorKitCaretListener());

      hyperlinks.setElementList(editorKit.getInlineToolkit().getBlockFragmentLists());
      // Hyperlinks and bookmarks are set up the same way, as node lists derived from the block
      // fragment lists of the inline toolkit.
      hyperlinkNodeAdjuster.setMode(3);
      hyperlinkNodeAdjuster.setInlineToolkit(editorKit.getInlineToolkit());
      hyperlinks.setElementListAdjuster(hyperlinkNodeAdjuster);

      hyperlinkableElements.setElementList(getEditorKit().getInlineToolkit().getBlockFragmentLists());
      hyperlinkContextAdjuster.setEditorKit(getEditorKit());
      /// ... no empty paragraphs needed for hyperlinks
      hyperlinkContextAdjuster.setUseEmptyParagraphs(false);
      hyperlinkContextAdjuster.setUseLineBreaks(false);
      hyperlinkContextAdjuster.setDotFallbackEnabled(true);
      hyperlinkableElements.setElementListAdjuster(hyperlinkContextAdjuster);

      hyperlinkInsertRequirement.setInlineToolkit(editorKit.getInlineToolkit());
      hyperlinkInsertRequirement.setElementList(hyperlinkableElements);
      hyperlinkCollector.setEditorKit(editorKit);
      hyperlinkCollector.setReturnType(1);

      bookmarks.setElementList(editorKit.getInlineToolkit().getBlockFragmentLists());
      bookmarkNodeAdjuster.setMode(3);
      bookmarkNodeAdjuster.setInlineToolkit(editorKit.getInlineToolkit());
      bookmarks.setElementListAdjuster(bookmarkNodeAdjuster);

      bookmarkableElements.setElementList(getEditorKit().getInlineToolkit().getBlockFragmentLists());
      bookmarkContextAdjuster.setEditorKit(getEditorKit());
      // Bookmarks are limited to a single element list with no word expansion, which keeps a
      // bookmark insertion within one word, unlike hyperlinks.
      bookmarkContextAdjuster.setElementListSizeSet(IntegerSet.ONE);
      bookmarkContextAdjuster.setWordExpansion(0);
      /// ... no empty paragraphs needed for Bookmarks
      bookmarkContextAdjuster.setUseEmptyParagraphs(false);
      bookmarkContextAdjuster.setUseLineBreaks(false);
      bookmarkContextAdjuster.setDotFallbackEnabled(true);
      bookmarkableElements.setElementListAdjuster(bookmarkContextAdjuster);

      bookmarkInsertRequirement.setInlineToolkit(editorKit.getInlineToolkit());
      /// NOTE: Uses a different list than the hyperlinks to ensure the
      ///       selection does not include more than one word when inserting the bookmark.
      bookmarkInsertRequirement.setElementList(bookmarkableElements);

      bookmarkCollector.setEditorKit(editorKit);
      bookmarkCollector.setReturnType(1);

      bookmarkNameCollector.setEditorKit(editorKit);
      // Return type 4 differs from the 1 used by the other collectors; this collector also filters
      // by node value.
      bookmarkNameCollector.setReturnType(4);
    }
  }


  /**
   * Listeners are moved to the new caret only when it differs from the old one, so refreshing the
   * same caret does not register them twice. Handlers are removed from the old caret before the
   * new ones are attached.
   */
  final void replaceCaret(Caret caret) {
    if (!SystemToolkit.objectEquals(caret, this.caret)) {
      if (this.caret != null) {
        this.caret.removeCaretListener(crossRefCaretListener);
        crossRefCaretListener = null;
        this.caret.getSelectionManager().removePointHandler(crossRefPointHandler);
        crossRefPointHandler = null;
      }

      this.caret = caret;

      if (this.caret != null) {
        crossRefCaretListener = new CrossRefCaretListener();
        this.caret.addCaretListener(crossRefCaretListener);
        crossRefPointHandler = new CrossReferencePointHandler();
        this.caret.getSelectionManager().addPointHandler(crossRefPointHandler);
      }
    }
  }


  final void refreshCaret() {
    replaceCaret(getCaret());
  }


// -------- Hyperlinks ----------------------------------------------------------

  /**
   * Set the name of the node to be treated as anchor (link).
   * If this node has a child node, it is considered to be a link to an
   * external destination. If it has no children, it is treated as a
   * local anchor (link).
   *
   * @param nodeName the name of the node used as anchor (link)
   * @see #setHyperlinkAnchorIdDescriptor
   */
  public void setHyperlinkAnchorNodeName(NameProperty nodeName) {
    hyperlinkAnchorNodeName = nodeName;
  }


  /**
   * Get the name of the node to be treated as anchor (link).
   *
   * @return a <code>NameProperty</code> describing the node name of the
   *         hyperlink anchor
   * @see #setHyperlinkAnchorNodeName
   */
  public NameProperty getHyperlinkAnchorNodeName() {
    return hyperlinkAnchorNodeName;
  }


  /**
   * Set the descriptor for the attribute determining the destination of the
   * link.
   * This attribute is expected directly at the anchor node.
   *
   * @param descriptor the format descriptor of the attribute describing the
   *                   link destination
   * @see #setHyperlinkAnchorNodeName
   */
  public void setHyperlinkAnchorIdDescriptor(FormatDescriptor descriptor) {
    // Compared by reference, unlike the bookmark setter. All dependent adjusters, requirements and
    // collectors are switched to the same descriptor, and the lists are updated so that they match
    // it.
    if (descriptor != hyperlinkAnchorIdDescriptor) {
      hyperlinkAnchorIdDescriptor = descriptor;

      hyperlinkNodeAdjuster.setFormatDescriptor(hyperlinkAnchorIdDescriptor);
      hyperlinks.update();
      hyperlinkContextAdjuster.setWordExclusionFormat(hyperlinkAnchorIdDescriptor);
      hyperlinkableElements.update();
      hyperlinkInsertRequirement.setFormatDescriptor(hyperlinkAnchorIdDescriptor);
      hyperlinkCollector.setInlineNodeDescriptor(hyperlinkAnchorIdDescriptor);
    }
  }


  /**
   * Get the descriptor for the attribute determining the destination of the
   * link.
   *
   * @return the format descriptor of the attribute describing the link destination
   */
  public FormatDescriptor getHyperlinkAnchorIdDescriptor() {
    return hyperlinkAnchorIdDescriptor;
  }


  /**
   * Get the value of the attribute determining the destination of the
   * link for a specified hyperlink.
   *
   * @param hyperlink the hyperlink
   * @return the value of the attribute describing the link destination
   */
  public String getHyperlinkAnchorIdValue(Node hyperlink) {
    if (hyperlink != null && hyperlinkAnchorIdDescriptor != null) {
      Format format = hyperlinkAnchorIdDescriptor.getFormat(hyperlink);
      if (format != null && format.isValid()) {
        return format.getValueText();
      }
    }
    return null;
  }


  /**
   * Find the value of the attribute determining the destination of a
   * hyperlink (if the specified node is a hyperlink or is a child of a
   * hyperlink node).
   *
   * @param node a node within a hyperlink
   * @return the value of the attribute describing the link destination
   */
  public String findHyperlinkAnchorIdValue(Node node) {
    // Walks up from the node to the nearest hyperlink ancestor. Returns null if that ancestor has
    // no valid value, without searching further up.
    if (hyperlinkAnchorIdDescriptor != null) {
      while (node != null) {
        if (hyperlinkAnchorIdDescriptor.isSameFormat(node)) {
          Format format = hyperlinkAnchorIdDescriptor.getFormat(node);
          if (format != null && format.isValid()) {
            return format.getValueText();
          } else {
            return null;
          }
        } else {
          node = node.getParentNode();
        }
      }
    }
    return null;
  }


  /**
   * Get the current hyperlinks (if there are any).
   *
   * @return an <code>ElementList</code> containing the current
   *         <code>Node</code>s (if any)
   */
  public final ElementList getHyperlinks() {
    return hyperlinks;
  }


  /**
   * Get the current hyperlinkable elements (if there are any).
   *
   * @return an <code>ElementList</code> containing the current
   *         <code>Range</code>s (if any)
   */
  public final ElementList getHyperlinkableElements() {
    return hyperlinkableElements;
  }


  /**
   * Create and return a new list for hyperlinkable elements at the current
   * caret position.
   *
   * @return a new element list containing the <code>BlockFragmentList</code>
   *         currently determined for hyperlinking
   */
  public ElementList createHyperlinkableElementList() {
    // Copies the current list, so the result does not follow later caret changes.
    return new DefaultElementList(hyperlinkableElements);
  }


  /**
   * Collects fresh block fragment lists for the node's extent. Unlike the no-argument variant, the
   * result does not depend on the caret.
   */
  public ElementList createHyperlinkableElementList(Node node) {
    if (node != null){
      InlineToolkit inlineToolkit = getEditorKit().getInlineToolkit();
      ArrayList blockFragmentLists = new ArrayList();
      inlineToolkit.collectBlockFragmentLists(new BoundaryContainer(node), blockFragmentLists, false);
      return new DefaultElementList(blockFragmentLists, null);
    }
    return null;
  }


  /**
   * Create and return a new <code>InlineFragmentCollector</code>, preset to
   * collect hyperlinks.
   *
   * @return a new collector for hyperlinks
   */
  public final InlineFragmentCollector createHyperlinkCollector() {
    // Returns a clone, so changes made by the caller do not affect the shared, preconfigured
    // collector.
    return (InlineFragmentCollector) hyperlinkCollector.clone();
  }


  /**
   * Determine the text of a hyperlink fragment list.
   *
   * @param elementList the <code>ElementList</code> to determine the text for
   * @return the text of the <code>ElementList</code>, or <code>null</code> if
   *         the list does not contain exactly one fragment list or its text
   *         cannot be determined
   */
  public String getHyperlinkText(ElementList elementList) {
    // Only a single fragment list is supported. A block holding only spaces gives "". Collapsed
    // ranges are skipped, and any text that cannot be read makes the whole result null.
    if (elementList != null && elementList.getSize() == 1) {
      BlockFragmentList blockFragmentList = (BlockFragmentList) elementList.getElementAt(0);
      Block block = blockFragmentList.getBlock();
      if (block != null) {
        if (block.isSpaceOnly()) {
          return "";
        }
      }
      int size = blockFragmentList.size();
      StringBuffer stringBuffer = null;
      for (int i = 0; i < size; i++) {
        Range range = (Range) blockFragmentList.get(i);
        if (!range.getCollapsed()) {
          String text = RangeToolkit.getTextOrCDATAFragmentContent(range);
          if (text == null) {
            return null;
          } else {
            if (stringBuffer == null) {
              stringBuffer = new StringBuffer();
            }
            stringBuffer.append(text);
          }
        }
      }
      // A list of only collapsed ranges gives "" rather than null.
      if (stringBuffer != null) {
        return stringBuffer.toString();
      } else {
        return "";
      }
    }
    return null;
  }


  /**
   * Copy a hyperlink or its destination.
   *
   * @param hyperlink the node to copy (which needs to be a hyperlink)
   * @param copyDestination <code>true</code>: copy the destination (if possible),
   *                        <code>false</code> copy the hyperlink as such
   */
  public void copyHyperlink(Node hyperlink, boolean copyDestination) {
    if (hyperlink != null) {
      String value = getHyperlinkValue(hyperlink, copyDestination);
      if (value != null) {
        EditorComponent component = getComponent();
        if (component != null) {
          component.getClipboardSupport().copyString(value, "text/plain");
        }
      }
    }
  }


  /**
   * When the destination is preferred but cannot be resolved to a URL, the raw attribute value is
   * returned instead.
   */
  private String getHyperlinkValue(Node hyperlink, boolean copyDestination) {
    if (copyDestination) {
      String hyperlinkUrl = getHyperlinkUrl(hyperlink);
      if (hyperlinkUrl != null) {
        return hyperlinkUrl;
      }
    }
    return getHyperlinkAnchorIdValue(hyperlink);
  }


  /**
   * Open a hyperlink.
   *
   * @param hyperlink the node to open (which needs to be a hyperlink)
   */
  public void openHyperlink(Node hyperlink) {
    // A '#' destination is resolved through the id manager, scrolled into view, and the caret is
    // moved to the target. Any other destination is resolved against the base URI and opened
    // through the system.
    if (hyperlink != null) {
      String fragmentId = getFragmentId(hyperlink, getHyperlinkAnchorIdDescriptor());
      if (fragmentId != null) {
        EditorComponent component = getComponent();
        Caret caret = getCaret();
        if (component != null && caret != null && editorKit != null) {
          Node targetNode = editorKit.getIdManager().getNodeForId(fragmentId);
          if (targetNode != null) {
            component.scrollToNode(targetNode);
            caret.move(targetNode, 0, false);
          }
        }
      } else {
          String urlValue = getHyperlinkUrl(hyperlink);
          if (urlValue != null) {
            SystemToolkit.open(urlValue);
          }
      }
    }
  }


  /**
   * @param hyperlink the node for which to get the URL
   * @return The URL for the given hyperlink, if applicable.
   */
  private String getHyperlinkUrl(Node hyperlink) {
    String uriString = getHyperlinkAnchorIdValue(hyperlink);
    if (uriString != null) {
      String baseURI = DOMToolkit.getBaseURI(hyperlink);
      if (baseURI != null) {
        try {
          return URLToolkit.newURL(baseURI, uriString).toString();
        } catch (Throwable t) {
          return null;
        }
      }
    }
    return null;
  }


// -------- Bookmarks ----------------------------------------------------------

  /**
   * Set the name of the node to be treated as bookmark anchor (link).
   * The node can have no children.
   *
   * @param nodeName the name of the node used as bookmark anchor (link)
   * @see #setBookmarkAnchorIdDescriptor
   */
  public void setBookmarkAnchorNodeName(NameProperty nodeName) {
    bookmarkAnchorNodeName = nodeName;
  }


  /**
   * Get the name of the node to be treated as bookmark anchor (link).
   *
   * @return a <code>NameProperty</code> describing the node name of the
   *         bookmark anchor
   * @see #setBookmarkAnchorNodeName
   */
  public NameProperty getBookmarkAnchorNodeName() {
    return bookmarkAnchorNodeName;
  }


  /**
   * Set the descriptor for the attribute determining the name of the
   * bookmark.
   * This attribute is expected directly at the anchor node.
   *
   * @param descriptor the format descriptor of the attribute describing the
   *                   bookmark name
   * @see #setBookmarkAnchorNodeName
   */
  public void setBookmarkAnchorIdDescriptor(FormatDescriptor descriptor) {
    // After a change, the adjuster, list and collectors are switched to the new descriptor. A null
    // descriptor also clears the value set of the name collector.
    if (!SystemToolkit.objectEquals(descriptor, bookmarkAnchorIdDescriptor)) {
      bookmarkAnchorIdDescriptor = descriptor;

      bookmarkNodeAdjuster.setFormatDescriptor(bookmarkAnchorIdDescriptor);
      bookmarks.update();
      bookmarkInsertRequirement.setFormatDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkCollector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkNameCollector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkNameCollector.setNodeValueDescriptor(bookmarkAnchorIdDescriptor);
      bookmarkNameCollector.setNodeValueSet(descriptor != null ? descriptor.getValidSet() : null);
    }
  }


  /**
   * Get the descriptor for the attribute determining the name of the
   * bookmark.
   *
   * @return the format descriptor of the attribute describing the bookmark name
   */
  public FormatDescriptor getBookmarkAnchorIdDescriptor() {
    return bookmarkAnchorIdDescriptor;
  }


  /**
   * Get the value of the attribute determining the name of a specified
   * bookmark.
   *
   * @param bookmark the bookmark
   * @return the value of the attribute describing the bookmark
   */
  public String getBookmarkAnchorIdValue(Node bookmark) {
    if (bookmark != null && bookmarkAnchorIdDescriptor != null) {
      Format format = bookmarkAnchorIdDescriptor.getFormat(bookmark);
      if (format != null && format.isValid()) {
        return format.getValueText();
      }
    }
    return null;
  }


  /**
   * Find the value of the attribute determining the name of a bookmark
   * (if the specified node is a bookmark or is a child of a bookmark node).
   *
   * @param node a node within a bookmark
   * @return the value of the attribute describing the bookmark or
   *         <code>null</code> if no bookmark with a valid name is found
   */
  public String findBookmarkAnchorIdValue(Node node) {
    // Stops at the nearest bookmark ancestor. An invalid value there gives null rather than a
    // search further up the tree.
    if (bookmarkAnchorIdDescriptor != null) {
      while (node != null) {
        if (bookmarkAnchorIdDescriptor.isSameFormat(node)) {
          Format format = bookmarkAnchorIdDescriptor.getFormat(node);
          if (format != null && format.isValid()) {
            return format.getValueText();
          } else {
            return null;
          }
        } else {
          node = node.getParentNode();
        }
      }
    }
    return null;
  }


  /**
   * Returns whether the specified node is a bookmark.
   * A node is a bookmark if and only if the bookmark anchor id descriptor is
   * set and the <code>node</code> has the format set describe by this
   * descriptor ({@link FormatDescriptor#isSameFormat}).
   *
   * @param node the node to test
   * @return <code>true</code> if the specified node is a bookmark,
   *         <code>false</code> otherwise (even if <code>node</code> is
   *         <code>null</code>)
   */
  public boolean isBookmarkAnchor(Node node) {
    return bookmarkAnchorIdDescriptor != null && bookmarkAnchorIdDescriptor.isSameFormat(node);
  }


  /**
   * Get the current bookmarks (if there are any).
   *
   * @return an <code>ElementList</code> containing the current
   *         <code>Node</code>s (if any)
   */
  public final ElementList getBookmarks() {
    return bookmarks;
  }


  /**
   * Get the current bookmarkable elements (if there are any).
   *
   * @return an <code>ElementList</code> containing the current
   *         <code>Range</code>s (if any)
   */
  public final ElementList getBookmarkableElements() {
    return bookmarkableElements;
  }


  /**
   * Create and return a new <code>InlineFragmentCollector</code>, preset to
   * collect bookmarks.
   *
   * @return a new collector for bookmarks
   */
  public final InlineFragmentCollector createBookmarkCollector() {
    return (InlineFragmentCollector) bookmarkCollector.clone();
  }


  /**
   * Create and return a new <code>InlineFragmentCollector</code>, preset to
   * collect bookmark names.
   *
   * @return a new collector for bookmark names
   */
  public final InlineFragmentCollector createBookmarkNameCollector() {
    return (InlineFragmentCollector) bookmarkNameCollector.clone();
  }


  /**
   * Create and return a new list for bookmarkable elements at the current
   * caret position.
   *
   * @return a new element list containing the <code>BlockFragmentList</code>
   *         currently determined for bookmarking
   */
  public ElementList createBookmarkableElementList() {
    return new DefaultElementList(bookmarkableElements);
  }


  /**
   * Create and return a new list for bookmarkable elements at a specified
   * node.
   *
   * @param node the node to get the element list for
   * @return a new element list containing the <code>BlockFragmentList</code>
   *         located at <code>node</code> for bookmarking
   */
  public ElementList createBookmarkableElementList(Node node) {
    if (node != null){
      InlineToolkit inlineToolkit = getEditorKit().getInlineToolkit();
      ArrayList blockFragmentLists = new ArrayList();
      inlineToolkit.collectBlockFragmentLists(new BoundaryContainer(node), blockFragmentLists, false);
      return new DefaultElementList(blockFragmentLists, null);
    }
    return null;
  }


  /**
   * Find a bookmark node with a specified name.
   *
   * @param name the name of the bookmark to find
   * @return the node with bookmark anchor attribute of the bookmark
   *         with the specified name or <code>null<code> if either the bookmark
   *         could not be found or the name is <code>null</code>
   * @see #getBookmarkAnchorIdDescriptor
   */
  public Node findBookmark(String name) {
    // A null or empty name returns null before any search. The search matches nodes whose id value
    // equals the name, and only the first match is returned.
    if (StringToolkit.hasContent(name)) {
      InlineFragmentCollector fragmentCollector = new InlineFragmentCollector();
      fragmentCollector.setEditorKit(editorKit);
      fragmentCollector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      fragmentCollector.setNodeValueDescriptor(bookmarkAnchorIdDescriptor);
      fragmentCollector.setNodeValueSet(new FormatSet.Value(name, bookmarkAnchorIdDescriptor));
      fragmentCollector.setReturnType(1);
      return (Node) fragmentCollector.findFirst();
    }
    return null;
  }


  /**
   * Find a bookmark node before or after the specified position.
   *
   * @param boundaryContainer the location in the document to start searching for
   * @param backwards <code>true</code> to search backwards,
   *                  <code>false</code> to search forwards
   * @return the node with bookmark anchor attribute of the bookmark
   *         found or <code>null<code>, if no bookmark
   *         could be found
   * @see #getBookmarkAnchorIdDescriptor
   */
  public Node findBookmark(BoundaryContainer boundaryContainer, boolean backwards) {
    // Returns the nearest bookmark in the given direction from the container; the name is not
    // checked.
    if (boundaryContainer != null) {
      InlineFragmentCollector fragmentCollector = new InlineFragmentCollector();
      fragmentCollector.setEditorKit(editorKit);
      fragmentCollector.setBackwards(backwards);
      fragmentCollector.setInlineNodeDescriptor(bookmarkAnchorIdDescriptor);
      fragmentCollector.setReturnType(1);
      return (Node) fragmentCollector.findInDocument(boundaryContainer);
    }
    return null;
  }


// -------- Cross reference support ---------------------------------------------

  /**
   * Set the name of the node to be treated as anchor (cross reference).
   * If this node has no children, it is treated as a cross reference only,
   * if there is a hyperlink anchor node as parent, it is treated together as
   * this anchor, allowing jumping to the destination of the hyperlink and
   * to the cross reference (using the textual representation of the cross
   * reference when using the hyperlink's textual representation).
   *
   * @param nodeName the name of the node used as anchor (cross reference)
   * @see #setCrossRefAnchorIdDescriptor
   * @see #setHyperlinkAnchorNodeName
   */
  public void setCrossRefAnchorNodeName(NameProperty nodeName) {
    crossRefAnchorNodeName = nodeName;
  }


  /**
   * Get the name of the node to be treated as anchor (cross reference).
   *
   * @return a <code>NameProperty</code> describing the node name of the
   *         cross reference anchor
   * @see #setCrossRefAnchorNodeName
   */
  public NameProperty getCrossRefAnchorNodeName() {
    return crossRefAnchorNodeName;
  }


  /**
   * Set the descriptor for the attribute determining the destination of the
   * cross reference.
   * This attribute is expected directly at the anchor node.
   *
   * @param descriptor the format descriptor of the attribute describing the
   *                   cross reference destination
   * @see #setCrossRefAnchorNodeName
   */
  public void setCrossRefAnchorIdDescriptor(FormatDescriptor descriptor) {
    crossRefAnchorIdDescriptor = descriptor;
  }


  /**
   * Get the descriptor for the attribute determining the destination of the
   * cross reference.
   *
   * @return the format descriptor of the attribute describing the cross
   *         reference destination
   */
  public FormatDescriptor getCrossRefAnchorIdDescriptor() {
    return crossRefAnchorIdDescriptor;
  }


  /**
   * Set the error string to be used for cross references which could not be
   * resolved.
   *
   * @param errorString the error string for non-resolvable cross references
   * @see #getCrossRefErrorString()
   */
  public void setCrossRefErrorString(String errorString) {
    if (!SystemToolkit.objectEquals(errorString, crossRefErrorString)) {
      String oldCrossRefErrorString = crossRefErrorString;
      crossRefErrorString = errorString;
      updateCrossRefErrorString();

      firePropertyChange(CROSS_REF_ERROR_STRING_PROPERTY_NAME, oldCrossRefErrorString, crossRefErrorString);
    }
  }


  /**
   * <b>Bean property getter:</b> get the error string for cross references
   * which could not be resolved.
   *
   * @return the error string for non-resolvable cross references
   * @see #setCrossRefErrorString(String)
   */
  public String getCrossRefErrorString() {
    return crossRefErrorString;
  }


  /**
   * Pushes the error text to the current component. Any failure is logged and not rethrown,
   * because this also runs from the constructor and from listeners.
   */
  final void updateCrossRefErrorString() {
    try {
      EditorComponent component = getComponent();
      if (component != null) {
        component.setCrossRefErrorString(crossRefErrorString);
      }
    } catch (Throwable t) {
      getLog().throwable(t);
    }
  }


  /**
   * Set the current cross-reference anchor.
   *
   * @param crossRefAnchor the new current cross-reference anchor
   */
  void setCurrentCrossRefAnchor(Node crossRefAnchor) {
    if (crossRefAnchor != currentCrossRefAnchor) {
      Node oldCrossRefAnchor = currentCrossRefAnchor;
      currentCrossRefAnchor = crossRefAnchor;

      try {
        setHasCurrentCrossRefAnchor(currentCrossRefAnchor != null);
      } catch (Throwable t) {
        getLog().throwable(t);
      }

      firePropertyChange(CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME, oldCrossRefAnchor, currentCrossRefAnchor);
    }
  }


  /**
   * <b>Bean property getter:</b> get the current cross-reference anchor.
   *
   * @return the current cross-reference anchor
   */
  public Node getCurrentCrossRefAnchor() {
    return currentCrossRefAnchor;
  }


  /**
   * Find the current cross-reference anchor, if any.
   *
   * @return the current cross-reference anchor or <code>null</code> if there is none
   */
  Node findCurrentCrossRefAnchor() {
    if (caret != null) {
      if (caret.hasDotOnly()) {
        BoundaryPoint dot = caret.getDot();
        Block dotBlock = caret.getDotBlock();
        if (dotBlock != null) {

          // check previous fragment and maybe the next
          BoundaryContainer previousFragment = dotBlock.getPreviousEditableElement(dot);
          if (previousFragment != null) {
            Node crossRefNode = previousFragment.determineFragmentNode();
            if (isCrossRefAnchor(crossRefNode)) {
              return crossRefNode;
            }
          }
          BoundaryContainer nextFragment = dotBlock.getNextEditableElement(dot);
          if (nextFragment != null) {
            Node crossRefNode = nextFragment.determineFragmentNode();
            if (isCrossRefAnchor(crossRefNode)) {
              return crossRefNode;
            }
          }
        }
      } else if (caret.hasSelection()) {
        BoundaryContainer start = caret.getSelectionStartElement();
        BoundaryContainer end = caret.getSelectionEndElement();
        // Both selection ends must be the same paragraph block, because the cast to Block and the
        // per-block element lookup below rely on that.
        if (editorKit.isParagraph(start) && editorKit.isParagraph(end) && start.equals(end)) {
          Block block = (Block) start;
          BoundaryContainer selectionRange = caret.getSelection();
          // Taking the next element from the start and the previous element from the end shrinks
          // the selection to the elements it fully contains. Equal results mean exactly one
          // element is selected.
          BoundaryContainer startElement = block.getNextEditableElement(selectionRange.getStartContainer(), selectionRange.getStartOffset());
          BoundaryContainer endElement = block.getPreviousEditableElement(selectionRange.getEndContainer(), selectionRange.getEndOffset());
          if (startElement != null && endElement != null && startElement.equals(endElement)) {
            Node crossRefNode = startElement.getSingleNodeFragmentNode();
            if (isCrossRefAnchor(crossRefNode)) {
              return crossRefNode;
            }
          }
        }
      }
    }
    return null;
  }


  private void setHasCurrentCrossRefAnchor(boolean hasCurrentCrossRefAnchor) {
    if (hasCurrentCrossRefAnchor != this.hasCurrentCrossRefAnchor) {
      this.hasCurrentCrossRefAnchor = hasCurrentCrossRefAnchor;
      // At this point the old value is always the negation of the new one, which makes it safe to
      // pass it as the old value of the event.
      firePropertyChange(HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME, !this.hasCurrentCrossRefAnchor, this.hasCurrentCrossRefAnchor);
    }
  }


  /**
   * Indicates whether there is a current cross reference anchor.
   *
   * @return <code>true</code> if the current caret position has a cross
   *         reference anchor, otherwise <code>false</code>
   */
  public boolean getHasCurrentCrossRefAnchor() {
    return hasCurrentCrossRefAnchor;
  }


  /**
   * Determines whether a node is a cross reference anchor.
   *
   * @return <code>true</code> if the specified node is a cross reference anchor,
   *         otherwise <code>false</code>
   */
  public final boolean isCrossRefAnchor(Node node) {
    // A node is a cross reference anchor if it is either a configured cross reference element or a
    // local hyperlink. The null check must stay first because isLocalHyperlink dereferences the
    // node.
    return (node != null &&
            ((crossRefAnchorNodeName != null &&
              crossRefAnchorNodeName.isFormatted(node)) ||
               isLocalHyperlink(node)));
  }


  /**
   * Determine what type of cross reference a specified node is.
   *
   * @return one of
   *         <ul>
   *         <li> {@link #CROSS_REF_HYPERLINK_TYPE_NONE}
   *         <li> {@link #CROSS_REF_HYPERLINK_TYPE_SURROUND}
   *         <li> {@link #CROSS_REF_HYPERLINK_TYPE_UNION}
   *         </ul>
   *         depending on the type of cross reference
   */
  public final int getCrossRefHyperlinkType(Node node) {
    // A cross reference element takes precedence over a local hyperlink. It is the surround type
    // only when its nearest inline hyperlink ancestor is itself a fragment reference. A hyperlink
    // ancestor pointing elsewhere, or none at all, gives the none type.
    if (node != null) {
      if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.isFormatted(node)) {
        if (hyperlinkAnchorNodeName != null) {
          // look if there is a hyperlink as parent and not across the block
          node = node.getParentNode();
          // The walk stops at the block boundary, so an enclosing hyperlink is found only within
          // the same paragraph.
          while (editorKit.isInline(node)) {
            if (hyperlinkAnchorNodeName.isFormatted(node)) {
              if (isFragmentReference(node)) {
                return CROSS_REF_HYPERLINK_TYPE_SURROUND;
              } else {
                return CROSS_REF_HYPERLINK_TYPE_NONE;
              }
            } else {
              node = node.getParentNode();
            }
          }
        }
        return CROSS_REF_HYPERLINK_TYPE_NONE;
      } else if (isLocalHyperlink(node)) {
        return CROSS_REF_HYPERLINK_TYPE_UNION;
      }
    }
    return CROSS_REF_HYPERLINK_TYPE_UNDEFINED;
  }


  /**
   * Get the id of a cross reference anchor node.
   *
   * @param crossRefAnchorNode the node for which to get the id
   * @return the id of the passed cross reference anchor node
   * @see #getCrossRefAnchorIdDescriptor
   * @see #getHyperlinkAnchorIdDescriptor
   */
  public String getCrossRefAnchorId(Node crossRefAnchorNode) {
    if (crossRefAnchorNode != null) {
      FormatDescriptor idDescriptor = getAnchorIdDescriptor(crossRefAnchorNode);
      if (idDescriptor != null) {
        return getFragmentId(crossRefAnchorNode, idDescriptor);
      }
    }
    return null;
  }


  /**
   * Get the referenced element for a cross reference anchor (or
   * <code>null</code> if the anchor could not be resolved due to invalid
   * or non-existing reference).
   *
   * @param crossRefAnchorNode the cross reference anchor to get the referenced
   *                       element the for
   * @return a <code>Range</code> identifying the referenced element or
   *         <code>null</code> if the anchor could not be resolved
   */
  public Range getCrossRefElement(Node crossRefAnchorNode) {
     // The id is null for a node that is not an anchor or has no valid "#id" value; that null is
     // passed straight on to the id manager.
     return editorKit.getIdManager().getElementForId(getCrossRefAnchorId(crossRefAnchorNode));
  }



  /**
   * UNDEFINED (0) is excluded; only the values 1 through 3 are valid.
   */
  public static final boolean isValidCrossRefHyperlinkType(int type) {
    return type >= CROSS_REF_HYPERLINK_TYPE_NONE && type <= CROSS_REF_HYPERLINK_TYPE_UNION;
  }


  /**
   * Builds the format that would give the base node's kind of anchor the destination "#id".
   * Returns null when the base node is not an anchor.
   */
  final Format getCrossRefFormat(Node baseNode, String id) {
    if (baseNode != null) {
      FormatDescriptor idDescriptor = getAnchorIdDescriptor(baseNode);
      if (idDescriptor != null) {
        return idDescriptor.getFormat(toFragmentId(id));
      }
    }
    return null;
  }


  /**
   * Prefixes the id with '#', so "sec2" becomes "#sec2". This is the inverse of getFragmentId,
   * which strips the '#' again.
   */
  final String toFragmentId(String id) {
    return new StringBuffer().append('#').append(id).toString();
  }


  /**
   * Selects the id descriptor that matches the kind of anchor. Returns null for a node that is
   * neither kind, which callers use to reject non-anchors.
   */
  private final FormatDescriptor getAnchorIdDescriptor(Node crossRefAnchorNode) {
    if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.isFormatted(crossRefAnchorNode)) {
      return crossRefAnchorIdDescriptor;
    } else if (isLocalHyperlink(crossRefAnchorNode)) {
      return hyperlinkAnchorIdDescriptor;
    }
    return null;
  }


  /**
   * Returns the hyperlink ancestor enclosing a cross reference element only if both point at the
   * same fragment id (compared as strings with the boolean flag false). Otherwise it returns null.
   */
  final Node findMatchingHyperlink(Node crossRefAnchor) {
    if (crossRefAnchorNodeName != null && crossRefAnchorNodeName.isFormatted(crossRefAnchor)) {
      if ((hyperlinkAnchorNodeName != null) && (hyperlinkAnchorIdDescriptor != null)) {
        // look if there is a hyperlink as parent and not across the block
        Node node = crossRefAnchor.getParentNode();
        while (editorKit.isInline(node)) {
          if (hyperlinkAnchorNodeName.isFormatted(node)) {
            if (StringToolkit.stringEquals(getFragmentId(node, hyperlinkAnchorIdDescriptor), getFragmentId(crossRefAnchor, crossRefAnchorIdDescriptor), false)) {
              return node;
            } else {
              return null;
            }
          } else {
            node = node.getParentNode();
          }
        }
      }
    }
    return null;
  }


  /**
   * A local hyperlink is a hyperlink node without children whose destination starts with '#'. The
   * child check comes first and dereferences node, so callers must pass a non-null node.
   */
  private final boolean isLocalHyperlink(Node node) {
    return !node.hasChildNodes() &&
           hyperlinkAnchorNodeName != null && hyperlinkAnchorNodeName.isFormatted(node) &&
           isFragmentReference(node);
  }


  /**
   * A hyperlink counts as a fragment reference only when its trimmed destination starts with '#',
   * so "#intro" qualifies and "doc.xml#intro" does not. The format returned by the descriptor is
   * used without a null check.
   */
  private final boolean isFragmentReference(Node node) {
    if (hyperlinkAnchorIdDescriptor != null) {
      Format format = hyperlinkAnchorIdDescriptor.getFormat(node);
      if (format.isValid()) {
        return format.getValueText().trim().startsWith("#");
      }
    }
    return false;
  }


  /**
   * Returns the id without its leading '#', or null when the trimmed value lacks a '#' or is only
   * "#"; for example " #sec2 " gives "sec2" and "#" gives null. The idDescriptor must not be null,
   * and the format it returns is used without a null check.
   */
  final String getFragmentId(Node crossRefAnchorNode, FormatDescriptor idDescriptor) {
    Format format = idDescriptor.getFormat(crossRefAnchorNode);
    if (format.isValid()) {
      String id = format.getValueText().trim();
      if (id.startsWith("#") && id.length() > 1) {
        return id.substring(1);
      }
    }
    return null;
  }


  /**
   * Builds the DOM for a new cross reference of the given type. For the surround type the cross
   * reference element is nested inside a new hyperlink element, and the container holds both.
   * Returns null for any other type, or when an element cannot be created.
   */
  final CrossReferenceContainer createCrossReferenceContainer(int referenceType, String id, Node baseNode) {
    switch (referenceType) {
      case CROSS_REF_HYPERLINK_TYPE_NONE:
        Element element = createFormattedElement(crossRefAnchorNodeName, toFragmentId(id), baseNode, crossRefAnchorIdDescriptor);
        if (element != null) {
          return new CrossReferenceContainer(element, null);
        }
        break;
      case CROSS_REF_HYPERLINK_TYPE_SURROUND:
        element = createFormattedElement(hyperlinkAnchorNodeName, toFragmentId(id), baseNode, hyperlinkAnchorIdDescriptor);
        if (element != null) {
          Element crossRefElement = createFormattedElement(crossRefAnchorNodeName, toFragmentId(id), baseNode, crossRefAnchorIdDescriptor);
          if (crossRefElement != null) {
            element.appendChild(crossRefElement);
            return new CrossReferenceContainer(crossRefElement, element);
          }
        }
        break;
      case CROSS_REF_HYPERLINK_TYPE_UNION:
        element = createFormattedElement(hyperlinkAnchorNodeName, toFragmentId(id), baseNode, hyperlinkAnchorIdDescriptor);
        if (element != null) {
          return new CrossReferenceContainer(element, null);
        }
        break;
    }
    return null;
  }


  /**
   * Returns null when the name, id or descriptor is null, or when the descriptor yields no format
   * for the id. The id is applied to the new element through that format.
   */
  final Element createFormattedElement(NameProperty nodeName, String id, Node baseNode, FormatDescriptor idDescriptor) {
    if (nodeName != null && id != null && idDescriptor != null) {
      Element element = DOMToolkit.createElementNS(baseNode, nodeName.getName(), nodeName.getNamespaceURI(), nodeName.getPreferredNamespacePrefix());
      if (element != null) {
        Format format = idDescriptor.getFormat(id);
        if (format != null) {
          format.apply(element);
          return element;
        }
      }
    }
    return null;
  }


// -------- Inner classes -------------------------------------------------

  final class EditorKitCaretListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent pce) {
      refreshCaret();
    }

  }



// ------ Action Implementations -----------------------------------------------

  public static class InsertHyperlinkAction extends DefaultXMLAction {

    public InsertHyperlinkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
    }


    /**
     * The requirement is shared with the toolkit, so it is added in init and removed again in
     * release.
     */
    public void init() {
      super.init();
      addEnabledStateRequirement(getReferenceToolkit().hyperlinkInsertRequirement);
    }


    public void release() {
      super.release();
      removeEnabledStateRequirement(getReferenceToolkit().hyperlinkInsertRequirement);
    }

  }


  public static class RemoveHyperlinkAction extends DefaultXMLAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();


    public RemoveHyperlinkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }


    public void init() {
      super.init();
      editabilityRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }


    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }


    protected ElementList getHyperlinks() {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (referenceToolkit != null) {
        return referenceToolkit.getHyperlinks();
      }
      return null;
    }

  }


  public static class ChangeHyperlinkAction extends DefaultXMLAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);

    public ChangeHyperlinkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }


    public void init() {
      super.init();
      editabilityRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }


    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }


    public Node getCurrentHyperlink() {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (referenceToolkit != null) {
        ElementList hyperlinks = referenceToolkit.getHyperlinks();
        if (hyperlinks.getSize() == 1) {
          return (Node) hyperlinks.getElementAt(0);
        }
      }
      return null;
    }

  }


  public static class SelectHyperlinkAction extends DefaultXMLAction {

    private ElementListRequirement elementListRequirement = new ElementListRequirement();

    public SelectHyperlinkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
      addEnabledStateRequirement(elementListRequirement);
    }


    public void init() {
      super.init();
      elementListRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }


    public void release() {
      super.release();
      elementListRequirement.setElementList(null);
    }


    protected void actionPerformedImpl(ActionEvent e) {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      Caret caret = getCaret();
      if (referenceToolkit != null && caret != null) {
        caret.selectNodes(referenceToolkit.getHyperlinks());
      }
    }

  }


  public static class OpenHyperlinkAction extends DefaultXMLAction {

    private ElementListRequirement singleElementRequirement = new ElementListRequirement(IntegerSet.ONE);

    public OpenHyperlinkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
      addEnabledStateRequirement(singleElementRequirement);
    }


    public void init() {
      super.init();
      singleElementRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }


    public void release() {
      super.release();
      singleElementRequirement.setElementList(null);
    }


    protected void actionPerformedImpl(ActionEvent e) {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (referenceToolkit != null) {
        ElementList hyperlinks = referenceToolkit.getHyperlinks();
        if (hyperlinks.getSize() == 1) {
          referenceToolkit.openHyperlink((Node) hyperlinks.getElementAt(0));
        }
      }
    }

  }


  public static class CopyHyperlinkAction extends DefaultXMLAction {

    private final boolean preferUrl;

    private ElementListRequirement singleElementRequirement = new ElementListRequirement(IntegerSet.ONE);

    public CopyHyperlinkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command, boolean preferUrl) {
      super(name, editableAction, editorKit, command, 39);
      this.preferUrl = preferUrl;
      addEnabledStateRequirement(singleElementRequirement);
    }


    public void init() {
      super.init();
      singleElementRequirement.setElementList(getReferenceToolkit().getHyperlinks());
    }


    public void release() {
      super.release();
      singleElementRequirement.setElementList(null);
    }


    protected void actionPerformedImpl(ActionEvent e) {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (referenceToolkit != null) {
        ElementList hyperlinks = referenceToolkit.getHyperlinks();
        if (hyperlinks.getSize() == 1) {
          referenceToolkit.copyHyperlink((Node) hyperlinks.getElementAt(0), preferUrl);
        }
      }
    }

  }


  public static class InsertBookmarkAction extends DefaultXMLAction {

    public InsertBookmarkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
    }


    public void init() {
      super.init();
      addEnabledStateRequirement(getReferenceToolkit().bookmarkInsertRequirement);
    }


    public void release() {
      super.release();
      removeEnabledStateRequirement(getReferenceToolkit().bookmarkInsertRequirement);
    }

  }


  public static class RemoveBookmarkAction extends DefaultXMLAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();


    public RemoveBookmarkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }


    public void init() {
      super.init();
      editabilityRequirement.setElementList(getReferenceToolkit().getBookmarks());
    }


    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }


    protected void actionPerformedImpl(ActionEvent actionEvent) {
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null) {
        BookmarkDeletion bookmarkDeletion = new BookmarkDeletion(editorKit);
        bookmarkDeletion.setBookmarkList(editorKit.getReferenceToolkit().getBookmarks());
        bookmarkDeletion.setRecorderByChangeToolkit();
        bookmarkDeletion.perform();
      }
    }

  }


  public static class ChangeBookmarkAction extends DefaultXMLAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);


    public ChangeBookmarkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }


    public void init() {
      super.init();
      editabilityRequirement.setElementList(getReferenceToolkit().getBookmarks());
    }


    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }


    public Node getCurrentBookmark() {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (referenceToolkit != null) {
        ElementList bookmarkElements = referenceToolkit.getBookmarks();
        if (bookmarkElements.getSize() == 1) {
          return (Node) bookmarkElements.getElementAt(0);
        }
      }
      return null;
    }

  }


  public static class SelectBookmarkAction extends DefaultXMLAction {

    private ElementListRequirement elementListRequirement = new ElementListRequirement();


    public SelectBookmarkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
      addEnabledStateRequirement(elementListRequirement);
    }


    public void init() {
      super.init();
      elementListRequirement.setElementList(getReferenceToolkit().getBookmarks());
    }


    public void release() {
      super.release();
      elementListRequirement.setElementList(null);
    }


    protected void actionPerformedImpl(ActionEvent e) {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      Caret caret = getCaret();
      if (referenceToolkit != null && caret != null) {
        caret.selectNodes(referenceToolkit.getBookmarks());
      }
    }

  }


  public static class MoveToBookmarkAction extends DefaultXMLAction {

    public MoveToBookmarkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
    }


    protected void actionPerformedImpl(ActionEvent actionEvent) {
      if (actionEvent != null) {
        Caret caret = getCaret();
        ReferenceToolkit referenceToolkit = getReferenceToolkit();
        if (caret != null && referenceToolkit != null) {
          // The action command is taken as the bookmark name; when no bookmark is found, null is
          // passed to selectNode.
          caret.selectNode(referenceToolkit.findBookmark(actionEvent.getActionCommand()));
        }
      }
    }

  }


  public static class MoveToNextBookmarkAction extends DefaultXMLAction {

    public MoveToNextBookmarkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
    }


    protected void actionPerformedImpl(ActionEvent actionEvent) {
      Caret caret = getCaret();
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (caret != null && referenceToolkit != null) {
        // The search forward starts from the far end of the selection, so a bookmark that is
        // currently selected is not found again.
        BoundaryPoint dot = caret.getMaxBoundaryPoint();
        if (dot != null) {
          caret.selectNode(referenceToolkit.findBookmark(new BoundaryContainer(dot, dot), false));
        }
      }
    }

  }


  public static class MoveToPreviousBookmarkAction extends DefaultXMLAction {

    public MoveToPreviousBookmarkAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
    }


    protected void actionPerformedImpl(ActionEvent actionEvent) {
      Caret caret = getCaret();
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (caret != null && referenceToolkit != null) {
        // The search backward starts from the near end of the selection.
        BoundaryPoint dot = caret.getMinBoundaryPoint();
        if (dot != null) {
          caret.selectNode(referenceToolkit.findBookmark(new BoundaryContainer(dot, dot), true));
        }
      }
    }

  }


// ------- Cross reference actions ----------------------------------------------

  public static class InsertCrossRefAction extends InsertionAction {

    public InsertCrossRefAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command);
    }

  }


  public static class ChangeCrossRefAction extends DefaultXMLAction {

    private BeanProperty hasAnchorRequirement;


    public ChangeCrossRefAction(String name, boolean editableAction, XMLEditorKit editorKit, String command) {
      super(name, editableAction, editorKit, command, 39);
    }


    /**
     * The requirement is created once and tracks the toolkit's has-anchor bean property. release
     * removes it and clears the field before the superclass release, so a later init registers it
     * again.
     */
    public void init() {
      super.init();
      if (hasAnchorRequirement == null) {
        hasAnchorRequirement = new BeanProperty(getEditorKit().getReferenceToolkit(), HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY_NAME);
        addEnabledStateRequirement(hasAnchorRequirement);
      }
    }


    public void release() {
      if (hasAnchorRequirement != null) {
        removeEnabledStateRequirement(hasAnchorRequirement);
        hasAnchorRequirement = null;
      }
      super.release();
    }


    public Node getCurrentCrossRefAnchor() {
      ReferenceToolkit referenceToolkit = getReferenceToolkit();
      if (referenceToolkit != null) {
        return referenceToolkit.getCurrentCrossRefAnchor();
      }
      return null;
    }

  }


// -------- Inner classes ----------------------------------------------------------

  final class ComponentListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent pce) {
      updateCrossRefErrorString();
    }

  }


  final class CrossRefCaretListener implements CaretListener {

    public void caretUpdate(CaretEvent e) {
      setCurrentCrossRefAnchor(findCurrentCrossRefAnchor());
    }

  }


  final class CrossReferencePointHandler implements PointHandler {

    /**
     * A click on a cross reference anchor selects the whole anchor node as one unit. For any other
     * node, null is returned.
     */
    public SelectionDescriptor getSelection(int x, int y, BlockBox boxViewNode) {
      Node crossRefNode = boxViewNode.getNode();
      if (isCrossRefAnchor(crossRefNode)) {
        return caret.getSelectionManager().getDescriptor(new BoundaryContainer[]{new BoundaryContainer(crossRefNode)}, true);
      }
      return null;
    }

  }

}
