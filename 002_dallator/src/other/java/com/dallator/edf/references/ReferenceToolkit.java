package com.dallator.edf.references;

import com.dallator.editor.BaseToolkit;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretLocator;
import com.dallator.edf.caret.CaretSelection;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.edf.editop.AdjustedElementList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.QualifiedNodeSelector;
import com.dallator.edf.inline.InlineElementSelector;
import com.dallator.edf.inline.InlineFormatOperation;
import com.dallator.edf.inline.InlineFormatRequirement;
import com.dallator.edf.inline.InlineRangeExpander;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.ElementNames;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.Box;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Contains all the special code for internal document references/cross-references.
 */
public class ReferenceToolkit extends BaseToolkit {

    public static final String CURRENT_CROSS_REF_ANCHOR_PROPERTY = "currentCrossRefAnchor";
    public static final String HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY = "hasCurrentCrossRefAnchor";
    public static final String CROSS_REF_UNIQUE_IDENTIFIERS_ENABLED_PROPERTY = "crossRefUniqueIdentifiersEnabled";
    public static final boolean DEFAULT_UNIQUE_IDENTIFIERS_ENABLED = false;
    public static final String CROSS_REF_ERROR_STRING_PROPERTY = "crossRefErrorString";
    public static final String DEFAULT_CROSS_REF_ERROR_STRING =
        "Error: Unable to retrieve cross-reference value!";

    /**
     * There is no cross-reference. This is used as a return value of an operation that tries to
     * deduce the type of a cross-reference on a node and that node is not part of a cross-reference.
     */
    public static final int TYPE_NONE = 0;

    /**
     * A cross-reference anchor node that is not nested inside a hyperlink anchor with an internal
     * hyperlink id.
     */
    public static final int TYPE_INTERNAL_REF = 1;

    /**
     * A cross-reference anchor node nested inside a hyperlink anchor that has an internal
     * hyperlink id.
     */
    public static final int TYPE_BOOKMARK_REF = 2;

    /**
     * A hyperlink anchor node without children whose hyperlink id is internal, i.e. starts with
     * "#".
     */
    public static final int TYPE_HYPERLINK_REF = 3;

    /**
     * The parent XMLEditorKit.
     */
    XMLEditorKit editorKit;

    /**
     * The current <code>Caret</code>.
     */
    Caret caret;

    private QualifiedNodeSelector hyperlinkAnchorNodeName;
    private FormatBase hyperlinkAnchorIdDescriptor;
    AdjustedElementList hyperlinks = new AdjustedElementList();
    private InlineElementSelector hyperlinkAdjuster = new InlineElementSelector();
    AdjustedElementList hyperlinkableElements = new AdjustedElementList();
    private InlineRangeExpander hyperlinkableElementAdjuster = new InlineRangeExpander();
    InlineFormatRequirement hyperlinkableRequirement = new InlineFormatRequirement();
    public InlineFormatOperation hyperlinkCollector = new InlineFormatOperation();

    private QualifiedNodeSelector bookmarkAnchorNodeName;
    private FormatBase bookmarkAnchorIdDescriptor;
    AdjustedElementList bookmarks = new AdjustedElementList();
    private InlineElementSelector bookmarkAdjuster = new InlineElementSelector();
    AdjustedElementList bookmarkableElements = new AdjustedElementList();
    private InlineRangeExpander bookmarkableElementAdjuster = new InlineRangeExpander();
    InlineFormatRequirement bookmarkableRequirement = new InlineFormatRequirement();
    public InlineFormatOperation bookmarkCollector = new InlineFormatOperation();
    public InlineFormatOperation bookmarkNameCollector = new InlineFormatOperation();

    private QualifiedNodeSelector crossRefAnchorNodeName;
    private FormatBase crossRefAnchorIdDescriptor;
    private Node currentCrossRefAnchor;
    private boolean hasCurrentCrossRefAnchor;
    CrossRefCaretMoveListener caretListener;
    CrossRefSelectionListener selectionListener;
    private boolean crossRefUniqueIdentifiersEnabled = DEFAULT_UNIQUE_IDENTIFIERS_ENABLED;
    private String crossRefErrorString = DEFAULT_CROSS_REF_ERROR_STRING;

    /**
     * Creates a new <code>ReferenceToolkit</code> instance.
     * @param editorKit the parent <code>XMLEditorKit</code>. If null, nothing is initialized.
     */
    public ReferenceToolkit(XMLEditorKit editorKit) {
        super(editorKit);

        if (editorKit != null) {
            this.editorKit = editorKit;

            // The error string is pushed now for the current component and again by the listener
            // whenever the component changes, so a replaced view also receives it.
            pushCrossRefErrorString();
            editorKit.addPropertyChangeListener(
                "component",
                new ComponentErrorListener());
            // The caret is picked up now and again on every "caret" property change, so the
            // cross-reference listeners always follow the active caret.
            refreshCaret();
            editorKit.addPropertyChangeListener(
                "caret",
                new CaretChangeListener());

            // Hyperlink handling
            hyperlinks.setElementList(
                editorKit.getInlineToolkit().getBlockFragmentLists());
            // The hyperlink and bookmark lists are set up the same way; only the format filter set
            // later by the descriptor setters tells them apart.
            hyperlinkAdjuster.setSelectionMode(3);
            hyperlinkAdjuster.setInlineToolkit(editorKit.getInlineToolkit());
            hyperlinks.setElementListAdjuster(hyperlinkAdjuster);

            // Hyperlinkable and bookmarkable lists expand within a block only, never over line
            // breaks, and fall back to the whole selection when no expansion applies.
            hyperlinkableElements.setElementList(
                getEditorKit().getInlineToolkit().getBlockFragmentLists());
            hyperlinkableElementAdjuster.setEditorKit(getEditorKit());
            hyperlinkableElementAdjuster.setExpandToBlock(false);
            hyperlinkableElementAdjuster.setExpandLineBreaks(false);
            hyperlinkableElementAdjuster.setWholeSelectionFallback(true);
            hyperlinkableElements.setElementListAdjuster(hyperlinkableElementAdjuster);
            hyperlinkableRequirement.setInlineToolkit(editorKit.getInlineToolkit());
            hyperlinkableRequirement.setElementList(hyperlinkableElements);

            hyperlinkCollector.setEditorKit(editorKit);
            hyperlinkCollector.setTargetKind(1);

            // Bookmark handling
            bookmarks.setElementList(
                editorKit.getInlineToolkit().getBlockFragmentLists());
            bookmarkAdjuster.setSelectionMode(3);
            bookmarkAdjuster.setInlineToolkit(editorKit.getInlineToolkit());
            bookmarks.setElementListAdjuster(bookmarkAdjuster);

            bookmarkableElements.setElementList(
                getEditorKit().getInlineToolkit().getBlockFragmentLists());
            bookmarkableElementAdjuster.setEditorKit(getEditorKit());
            bookmarkableElementAdjuster.setNodeFilter(ElementNames.ANY_NODE);
            bookmarkableElementAdjuster.setExpansionMode(0);
            bookmarkableElementAdjuster.setExpandToBlock(false);
            bookmarkableElementAdjuster.setExpandLineBreaks(false);
            bookmarkableElementAdjuster.setWholeSelectionFallback(true);
            bookmarkableElements.setElementListAdjuster(bookmarkableElementAdjuster);
            bookmarkableRequirement.setInlineToolkit(editorKit.getInlineToolkit());
            bookmarkableRequirement.setElementList(bookmarkableElements);

            bookmarkCollector.setEditorKit(editorKit);
            bookmarkCollector.setTargetKind(1);
            bookmarkNameCollector.setEditorKit(editorKit);
            bookmarkNameCollector.setTargetKind(4);
        }
    }

    /**
     * Updates current caret and also updates the appropriate listeners. The new caret may be
     * null.
     */
    final void updateCaret(Caret caret) {
        // Listeners move only when the caret actually changes, so repeated refreshes never
        // double-register. The old listeners are removed from the old caret before the field is
        // overwritten, since afterwards it is no longer reachable.
        if (!GeneralUtils.isEqual(caret, this.caret)) {
            if (this.caret != null) {
                // Unsubscribe the old listeners from the caret.
                this.caret.removeCaretListener(caretListener);
                caretListener = null;
                this.caret.getSelectionManager().removeLocator(selectionListener);
                selectionListener = null;
            }

            this.caret = caret;

            if (this.caret != null) {
                // Subscribe with the new caret.
                caretListener = new CrossRefCaretMoveListener();
                this.caret.addCaretListener(caretListener);
                selectionListener = new CrossRefSelectionListener();
                this.caret.getSelectionManager().addLocator(selectionListener);
            }
        }
    }

    /**
     * Updates the caret.
     */
    final void refreshCaret() {
        updateCaret(getCaret());
    }

    /**
     * Sets the hyperlink anchor node name. The hyperlink anchor node is the node that has a
     * hyperlink on its associated format value.
     * @param qualifiedNodeName the qualified name of the node to select for hyperlink anchors.
     */
    public void setHyperlinkAnchorNodeName(QualifiedNodeSelector qualifiedNodeName) {
        hyperlinkAnchorNodeName = qualifiedNodeName;
    }

    /**
     * Retrieves the hyperlink anchor node name.
     * @return the hyperlink anchor node name.
     */
    public QualifiedNodeSelector getHyperlinkAnchorNodeName() {
        return hyperlinkAnchorNodeName;
    }

    /**
     * Sets the hyperlink anchor id descriptor.
     * @param newDescriptor the format descriptor of the hyperlink id.
     */
    public void setHyperlinkAnchorIdDescriptor(FormatBase newDescriptor) {
        // Reference comparison: only a different instance triggers the list updates. The bookmark
        // setter compares with GeneralUtils.isEqual instead.
        if (newDescriptor != hyperlinkAnchorIdDescriptor) {
            hyperlinkAnchorIdDescriptor = newDescriptor;
            hyperlinkAdjuster.setFormatFilter(hyperlinkAnchorIdDescriptor);
            hyperlinks.update();
            hyperlinkableElementAdjuster.setFragmentFormat(hyperlinkAnchorIdDescriptor);
            hyperlinkableElements.update();
            hyperlinkableRequirement.setFormatDescriptor(hyperlinkAnchorIdDescriptor);
            hyperlinkCollector.setElementFormat(hyperlinkAnchorIdDescriptor);
        }
    }

    /**
     * Retrieves the hyperlink anchor id descriptor.
     * @return the format descriptor of the hyperlink id.
     */
    public FormatBase getHyperlinkAnchorIdDescriptor() {
        return hyperlinkAnchorIdDescriptor;
    }

    /**
     * Retrieves the hyperlink anchor id value from a node.
     * @param node the node to retrieve the hyperlink id value from.
     * @return the hyperlink id value from <code>node</code>. Null if either the
     * <code>hyperlinkAnchorIdDescriptor</code> or <code>node</code> is null or the
     * <code>hyperlinkAnchorIdDescriptor</code> finds no valid value on the node.
     */
    public String getHyperlinkAnchorIdValue(Node node) {
        if (node != null && hyperlinkAnchorIdDescriptor != null) {
            FormatValue value = hyperlinkAnchorIdDescriptor.fromNode(node);

            if (value != null && value.isValid()) {
                return value.getValueText();
            }
        }
        return null;
    }

    /**
     * Finds the hyperlink id value that is closest from a specified node (including the node
     * itself). Using this method, ancestors of the specified node are searched. The search stops
     * at the first node matched by the descriptor.
     * @param node the node to find the hyperlink anchor id value for.
     * @return the hyperlink anchor id value for <code>node</code>.
     */
    public String findHyperlinkAnchorIdValue(Node node) {
        if (hyperlinkAnchorIdDescriptor != null) {
            while (node != null) {
                // The first ancestor matched by the descriptor decides: an invalid value there
                // returns null instead of searching further up.
                if (hyperlinkAnchorIdDescriptor.matches(node)) {
                    // Stop at the first matching node, even if its value is not valid.
                    FormatValue value = hyperlinkAnchorIdDescriptor.fromNode(node);

                    if (value != null && value.isValid()) {
                        return value.getValueText();
                    } else {
                        return null;
                    }
                }

                node = node.getParentNode();
            }
        }

        return null;
    }

    /**
     * Retrieves the list of currently selected hyperlinks.
     * @return the <code>SelectionListModel</code> of currently selected hyperlinks.
     */
    public final SelectionListModel getHyperlinks() {
        return hyperlinks;
    }

    /**
     * Retrieves a list of all currently selected elements that can be part of a hyperlink.
     * @return the list of all hyperlinkable elements.
     */
    public final SelectionListModel getHyperlinkableElements() {
        return hyperlinkableElements;
    }

    /**
     * Creates a new hyperlinkable element list. The list is initialized from the current one but
     * is able to manage a list independently.
     * @return the new hyperlinkable element list.
     */
    public SelectionListModel createHyperlinkableElementList() {
        return new DefaultElementList(hyperlinkableElements);
    }

    /**
     * Creates a new hyperlinkable element list for a node. The list contains all the block
     * fragments contained inside the given node. In short, it's the whole node.
     * @param node the <code>Node</code> to create the new hyperlinkable element list for. If
     * <code>null</code>, the method returns <code>null</code>.
     * @return the new hyperlinkable element list or null if <code>node</code> is <code>null</code>.
     */
    public SelectionListModel createHyperlinkableElementList(Node node) {
        if (node != null) {
            final InlineToolkit inlineToolkit = getEditorKit().getInlineToolkit();
            final ArrayList blockFragmentLists = new ArrayList();
            final CaretRange nodeRange = new CaretRange(node);

            inlineToolkit.collectBlockFragmentLists(nodeRange, blockFragmentLists, false);
            return new DefaultElementList(blockFragmentLists, null);
        } else {
            return null;
        }
    }

    /**
     * Creates a copy of the operation that collects hyperlinks.
     */
    public final InlineFormatOperation createHyperlinkCollector() {
        return (InlineFormatOperation)hyperlinkCollector.clone();
    }

    /**
     * Retrieves the text of a hyperlink.
     * @param selectedHyperlinks a list that must contain exactly one block fragment list;
     * otherwise null is returned.
     * @return the text contained inside the hyperlink, an empty string if the block holds a single
     * NBSP or there is no text, or null if the text of a fragment cannot be retrieved.
     */
    public String getHyperlinkText(SelectionListModel selectedHyperlinks) {

        // Only a selection of exactly one block fragment list yields text; none or several give
        // null.
        if ((selectedHyperlinks != null) && (selectedHyperlinks.getSize() == 1)) {
            final BlockFragmentList fragments = (BlockFragmentList)selectedHyperlinks.getElementAt(0);
            final BlockRange block = fragments.getBlock();

            // A block holding only a single NBSP counts as empty
            if ((block != null) && block.isSingleNBSP2()) {
                return "";
            } else {
                final int numFragments = fragments.size();
                StringBuffer text = null;

                for (int i = 0; i < numFragments; i++) {
                    final Range fragment = (Range)fragments.get(i);

                    // Collapsed fragments add nothing. If any fragment's text cannot be read, the
                    // whole result is null, not partial text. A list with only collapsed fragments
                    // returns "".
                    if (!fragment.getCollapsed()) {
                        final String fragmentText = DomDisplayUtils.getRangeText(fragment);

                        if (fragmentText != null) {
                            if (text == null) {
                                text = new StringBuffer();
                            }
                            text.append(fragmentText);
                        } else {
                            return null;
                        }
                    }
                }

                return (text != null) ? text.toString() : "";
            }
        } else {
            return null;
        }
    }

    /**
     * Copies a hyperlink to the clipboard.
     * @param node the hyperlink to copy.
     * @param preferLinkText whether the hyperlink resolved against the node's base URI should be
     * copied, if available.
     */
    public void copyHyperlink(Node node, boolean preferLinkText) {
        if (node != null) {
            final String href = getCopyableHyperlinkValue(node, preferLinkText);

            if (href != null) {
                final XMLDocumentView component = getComponent();

                if (component != null) {
                    component.getClipboardSupport().setContents(href, "text/plain");
                }
            }
        }
    }

    /**
     * Retrieves a hyperlink value that is suitable for being copied into the clipboard.
     * @param node the node to retrieve the hyperlink value for.
     * @param preferLinkText whether the resolved hyperlink should be used if available; otherwise
     * the raw hyperlink anchor id value is used.
     */
    private String getCopyableHyperlinkValue(Node node, boolean preferLinkText) {
        // Falls back to the raw id whenever the resolved link is null, e.g. when there is no base
        // URI.
        if (preferLinkText) {
            final String text = getHyperlinkTextValue(node);

            if (text != null) {
                return text;
            }
        }

        return getHyperlinkAnchorIdValue(node);
    }

    /**
     * Opens a hyperlink. Internal hyperlinks scroll to their target and move the caret there;
     * other hyperlinks are opened as resolved paths.
     * @param hyperlink the <code>Node</code> containing the hyperlink to open.
     */
    public void openHyperlink(Node hyperlink) {
        if (hyperlink != null) {
            // The currently selected hyperlink might be an internal hyperlink
            final String internalId =
                getInternalHyperlinkId(hyperlink, getHyperlinkAnchorIdDescriptor());

            // An id starting with "#" and at least one more character is internal; "#" alone is
            // handled as an external path.
            if (internalId != null) {
                // Scroll to the target and move the caret to it.
                final XMLDocumentView component = getComponent();
                final Caret caret = getCaret();

                // If the component, caret or editor kit is missing, or the id matches no node, an
                // internal link does nothing.
                if ((component != null) && (caret != null) && (editorKit != null)) {
                    final Node destination = editorKit.getIdManager().getNodeForId(internalId);

                    if (destination != null) {
                        component.scrollToNode(destination);
                        // Places the caret at offset 0 of the target node, with no selection.
                        caret.move(destination, 0, false);
                    }
                }
            } else {
                // Not an internal hyperlink: open the resolved path.
                final String rawHrefValue = getHyperlinkTextValue(hyperlink);
                if (rawHrefValue != null) {
                    GeneralUtils.openPath(rawHrefValue);
                }
            }
        }
    }

    /**
     * Resolves the hyperlink anchor id value of a node against the node's base URI.
     * @param hyperlink the <code>Node</code> containing the hyperlink value.
     * @return the resolved hyperlink or <code>null</code> if there is no value, no base URI or
     * the resolution fails.
     */
    private String getHyperlinkTextValue(Node hyperlink) {
        final String rawHrefValue = getHyperlinkAnchorIdValue(hyperlink);

        if (rawHrefValue != null) {
            final String hyperlinkBaseUri = DomUtil.getBaseUri(hyperlink);

            if (hyperlinkBaseUri != null) {
                try {
                    // Any failure while resolving, including runtime errors, gives null, so
                    // callers just skip the link.
                    return com.dallator.util.urlhandler.UrlUtil.resolve(
                            hyperlinkBaseUri,
                            rawHrefValue).toString();
                } catch (Throwable t) {
                    // Resolution failures are not reported.
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Sets the bookmark anchor node name. The bookmark anchor node is the node that has a bookmark
     * on its associated format value.
     * @param qualifiedNodeName the qualified name of the node to select for bookmarks anchors.
     */
    public void setBookmarkAnchorNodeName(QualifiedNodeSelector qualifiedNodeName) {
        bookmarkAnchorNodeName = qualifiedNodeName;
    }

    /**
     * Retrieves the bookmark anchor node name.
     * @return the bookmark anchor node name.
     */
    public QualifiedNodeSelector getBookmarkAnchorNodeName() {
        return bookmarkAnchorNodeName;
    }

    /**
     * Sets the bookmark anchor id descriptor.
     * @param newDescriptor the format descriptor of the bookmark id.
     */
    public void setBookmarkAnchorIdDescriptor(FormatBase newDescriptor) {
        if (!GeneralUtils.isEqual(newDescriptor, bookmarkAnchorIdDescriptor)) {
            bookmarkAnchorIdDescriptor = newDescriptor;
            bookmarkAdjuster.setFormatFilter(bookmarkAnchorIdDescriptor);
            bookmarks.update();
            bookmarkableRequirement.setFormatDescriptor(bookmarkAnchorIdDescriptor);
            bookmarkCollector.setElementFormat(bookmarkAnchorIdDescriptor);
            bookmarkNameCollector.setElementFormat(bookmarkAnchorIdDescriptor);
            bookmarkNameCollector.setNodeFormat(bookmarkAnchorIdDescriptor);
            // The descriptor must be non-null here, since getDeletionSet is called on it after the
            // equality check lets a change through.
            bookmarkNameCollector.setFormatCondition(bookmarkAnchorIdDescriptor.getDeletionSet());
        }
    }

    /**
     * Retrieves the bookmark anchor id descriptor.
     * @return the format descriptor of the bookmark id.
     */
    public FormatBase getBookmarkAnchorIdDescriptor() {
        return bookmarkAnchorIdDescriptor;
    }

    /**
     * Retrieves the bookmark anchor id value from a node.
     * @param node the node to retrieve the bookmark id value from.
     * @return the bookmark id value from <code>node</code>. Null if either the
     * <code>bookmarkAnchorIdDescriptor</code> or <code>node</code> is null or the
     * <code>bookmarkAnchorIdDescriptor</code> finds no valid value on the node.
     */
    public String getBookmarkAnchorIdValue(Node node) {
        if (node != null && bookmarkAnchorIdDescriptor != null) {
            FormatValue value = bookmarkAnchorIdDescriptor.fromNode(node);

            if (value != null && value.isValid()) {
                return value.getValueText();
            }
        }

        return null;
    }

    /**
     * Finds the bookmark id value that is closest from a specified node (including the node
     * itself). Using this method, ancestors of the specified node are searched. The search stops
     * at the first node matched by the descriptor.
     * @param node the node to find the bookmark anchor id value for.
     * @return the bookmark anchor id value for <code>node</code>.
     */
    public String findBookmarkAnchorIdValue(Node node) {
        if (bookmarkAnchorIdDescriptor != null) {
            while (node != null) {
                if (bookmarkAnchorIdDescriptor.matches(node)) {
                    // Stop at the first matching node, even if its value is not valid.
                    FormatValue value = bookmarkAnchorIdDescriptor.fromNode(node);

                    if (value != null && value.isValid()) {
                        return value.getValueText();
                    } else {
                        return null;
                    }
                }

                node = node.getParentNode();
            }
        }

        return null;
    }

    /**
     * Checks whether <code>node</code> is an anchor point.
     * @param node the <code>Node</code> to check.
     * @return whether the node is matched by the bookmark id descriptor.
     */
    public boolean isBookmarkAnchor(Node node) {
        return (bookmarkAnchorIdDescriptor != null) && bookmarkAnchorIdDescriptor.matches(node);
    }

    /**
     * Retrieves the list of currently selected bookmarks.
     * @return the <code>SelectionListModel</code> of currently selected bookmarks.
     */
    public final SelectionListModel getBookmarks() {
        return bookmarks;
    }

    /**
     * Retrieves a list of all currently selected elements that can be part of a bookmark.
     * @return the list of all bookmarkable elements.
     */
    public final SelectionListModel getBookmarkableElements() {
        return bookmarkableElements;
    }

    /**
    * Creates a copy of the operation that collects bookmarks.
    */
    public final InlineFormatOperation createBookmarkCollector() {
        return (InlineFormatOperation)bookmarkCollector.clone();
    }

    /**
     * Creates a copy of the operation that collects bookmark names.
     */
    public final InlineFormatOperation createBookmarkNameCollector() {
        return (InlineFormatOperation)bookmarkNameCollector.clone();
    }

    /**
     * Creates a new bookmarkable element list. The list is initialized from the current one but
     * is able to manage a list independently.
     * @return the new bookmarkable element list.
     */
    public SelectionListModel createBookmarkableElementList() {
        return new DefaultElementList(bookmarkableElements);
    }

    /**
     * Creates a new bookmarkable element list for a node. The list contains all the block
     * fragments contained inside the given node. In short, it's the whole node.
     * @param node the <code>Node</code> to create the new bookmarkable element list for. If
     * <code>null</code>, the method returns <code>null</code>.
     * @return the new bookmarkable element list or null if <code>node</code> is <code>null</code>.
     */
    public SelectionListModel createBookmarkableElementList(Node node) {
        if (node != null) {
            final InlineToolkit inlineToolkit = getEditorKit().getInlineToolkit();
            final ArrayList blockFragmentLists = new ArrayList();
            final CaretRange nodeRange = new CaretRange(node);

            inlineToolkit.collectBlockFragmentLists(nodeRange, blockFragmentLists, false);
            return new DefaultElementList(blockFragmentLists, null);
        } else {
            return null;
        }
    }

    /**
     * Finds the bookmark start node for a given bookmark id value.
     * @param bookmarkName the bookmark id value of the bookmark.
     * @return the bookmark start node or <code>null</code>.
     */
    public Node findBookmark(String bookmarkName) {
        // A null or empty name finds nothing. Only nodes whose bookmark value equals the name are
        // matched, and the first in document order is returned.
        if (StringUtils.isNotEmpty(bookmarkName)) {
            final InlineFormatOperation bookmarkFinder = new InlineFormatOperation();
            bookmarkFinder.setEditorKit(editorKit);
            bookmarkFinder.setElementFormat(bookmarkAnchorIdDescriptor);
            bookmarkFinder.setNodeFormat(bookmarkAnchorIdDescriptor);
            bookmarkFinder.setFormatCondition(new
                FormatSet.SingleFormatSet(bookmarkName, bookmarkAnchorIdDescriptor));
            bookmarkFinder.setTargetKind(1);
            return (Node)bookmarkFinder.findFirst();
        }

        return null;
    }

    /**
     * Finds the bookmark start node next to a given <code>CaretRange</code>.
     * @param origin the origin caret range for the search.
     * @param backward false for finding the bookmark following the <code>CaretRange</code>, true
     * for finding the bookmark preceding it.
     * @return the bookmark start node or <code>null</code>.
     */
    public Node findBookmark(CaretRange origin, boolean backward) {
        if (origin != null) {
            final InlineFormatOperation bookmarkFinder = new InlineFormatOperation();
            bookmarkFinder.setEditorKit(editorKit);
            bookmarkFinder.setBackward(backward);
            bookmarkFinder.setElementFormat(bookmarkAnchorIdDescriptor);
            bookmarkFinder.setTargetKind(1);
            return (Node)bookmarkFinder.findFrom(origin);
        }

        return null;
    }

    /**
     * Sets the cross-reference anchor node name. The cross-reference anchor node is the node that
     * has a cross-reference id on its associated format value.
     * @param qualifiedNodeName the qualified name of the node to select for cross-reference
     * anchors.
     */
    public void setCrossRefAnchorNodeName(QualifiedNodeSelector qualifiedNodeName) {
        crossRefAnchorNodeName = qualifiedNodeName;
    }

    /**
     * Retrieves the cross-reference anchor node name.
     * @return the cross-reference anchor node name.
     */
    public QualifiedNodeSelector getCrossRefAnchorNodeName() {
        return crossRefAnchorNodeName;
    }

    /**
     * Sets the cross-reference anchor id descriptor.
     * @param newDescriptor the format descriptor of the cross-reference id.
     */
    public void setCrossRefAnchorIdDescriptor(FormatBase newDescriptor) {
        crossRefAnchorIdDescriptor = newDescriptor;
    }

    /**
     * Retrieves the cross-reference anchor id descriptor.
     * @return the format descriptor of the cross-reference id.
     */
    public FormatBase getCrossRefAnchorIdDescriptor() {
        return crossRefAnchorIdDescriptor;
    }

    /**
     * Sets whether the cross-reference identifiers are guaranteed to be unique throughout the
     * document.
     * @param enabled true for enable this feature, false to disable it.
     */
    public void setCrossRefUniqueIdentifiersEnabled(boolean enabled) {
        if (enabled != crossRefUniqueIdentifiersEnabled) {
            final boolean oldEnabled = crossRefUniqueIdentifiersEnabled;
            crossRefUniqueIdentifiersEnabled = enabled;
            firePropertyChange(CROSS_REF_UNIQUE_IDENTIFIERS_ENABLED_PROPERTY, oldEnabled,
                crossRefUniqueIdentifiersEnabled);
        }
    }

    /**
     * Retrieves whether the cross-reference identifiers are guaranteed to be unique throughout the
     * document.
     * @return true if uniqueness is guaranteed, false if not.
     */
    public boolean getCrossRefUniqueIdentifiesEnabled() {
        return crossRefUniqueIdentifiersEnabled;
    }

    /**
     * Sets the error string that is displayed if an unexpected error occurs during a cross-
     * reference.
     * @param newErrorString the new error string for erroneous cross-reference display.
     */
    public void setCrossRefErrorString(String newErrorString) {
        if (!GeneralUtils.isEqual(newErrorString, crossRefErrorString)) {
            final String oldErrorString = crossRefErrorString;
            crossRefErrorString = newErrorString;
            pushCrossRefErrorString();
            firePropertyChange(CROSS_REF_ERROR_STRING_PROPERTY, oldErrorString, crossRefErrorString);
        }
    }

    /**
     * Retrieves the error string that is displayed if an unexpected error occurs during a cross-
     * reference display or calculation.
     * @return the error string for erroneous cross-reference display or calculation.
     */
    public String getCrossRefErrorString() {
        return crossRefErrorString;
    }

    /**
     * Transfers the current cross-ref error string to the <code>XMLDocumentView</code>.
     */
    final void pushCrossRefErrorString() {
        // Any failure is logged rather than thrown, because this runs from the constructor and
        // from property listeners.
        try {
            final XMLDocumentView component = getComponent();

            if (component != null) {
                component.setCrossRefErrorString(crossRefErrorString);
            }
        } catch (Throwable t) {
            getLog().throwable(t);
        }
    }

    /**
     * Called when the current cross-reference anchor has changed.
     * @param newAnchor the new cross-reference anchor, may be null.
     */
    void setCurrentCrossRefAnchor(Node newAnchor) {
        // Reference comparison: a change is reported only for a different node. The flag update is
        // guarded so that a failing listener on it cannot stop the anchor event below.
        if (newAnchor != currentCrossRefAnchor) {
            final Node oldAnchor = currentCrossRefAnchor;
            currentCrossRefAnchor = newAnchor;
            try {
                setHasCurrentCrossRefAnchorState(currentCrossRefAnchor != null);
            } catch (Throwable t) {
                getLog().throwable(t);
            }
            firePropertyChange(CURRENT_CROSS_REF_ANCHOR_PROPERTY, oldAnchor, currentCrossRefAnchor);
        }
    }

    /**
     * Retrieves the current cross-reference anchor node.
     * @return the current cross-reference anchor node.
     */
    public Node getCurrentCrossRefAnchor() {
        return currentCrossRefAnchor;
    }

    /**
     * Finds the cross-reference anchor the caret is on, or null. With a bare dot, the run that
     * ends at the dot is checked before the run that starts at it, so an anchor on the left of the
     * dot wins when two anchors touch. With a selection, an anchor is found only when both ends
     * lie in the same paragraph and the selection trims down to exactly one range, i.e. the
     * selection covers one whole anchor.
     */
    Node findCurrentCrossRefAnchor() {
        if (caret != null) {
            if (caret.hasDotOnly()) {
                // correct behaviour for a caret at the start or end of a cross-reference
                final BoundaryPoint boundary = caret.getDot();
                final BlockRange block = caret.getDotBlock();

                if (block != null) {
                    final CaretRange leftRange = block.getRangeEndingAt(boundary);
                    Node node;

                    if (leftRange != null) {
                        node = leftRange.getNode();
                        if (isCrossRefAnchor(node)) {
                            return node;
                        }
                    }

                    final CaretRange rightRange = block.getRangeStartingAt(boundary);
                    if (rightRange != null) {
                        node = rightRange.getNode();
                        if (isCrossRefAnchor(node)) {
                            return node;
                        }
                    }
                }
            } else if (caret.hasSelection()) {
                // correct behaviour for a selection that encompasses a whole cross-reference
                final CaretRange left = caret.getSelectionStartElement();
                final CaretRange right = caret.getSelectionEndElement();

                // Both ends must be the very same paragraph range; a selection spanning paragraphs
                // never yields an anchor.
                if (editorKit.isParagraph(left) && editorKit.isParagraph(right)
                    && left.isSameRange((Range)right)) {
                    final BlockRange block = (BlockRange)left;
                    final CaretRange selection = caret.getSelection();
                    // Shrinking the selection from both ends inward; if the forward and backward
                    // ranges coincide, the selection holds a single node's content, and its common
                    // ancestor is the candidate.
                    final CaretRange leftSelection = block.getRangeForward(selection
                        .getStartContainer(), selection.getStartOffset());
                    final CaretRange rightSelection = block.getRangeBackward(selection
                        .getEndContainer(), selection.getEndOffset());

                    if ((leftSelection != null) && (rightSelection != null)
                        && leftSelection.isSameRange((Range)rightSelection)) {
                        final Node anchor = leftSelection.getCommonAncestor();

                        if (isCrossRefAnchor(anchor)) {
                            return anchor;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Updates the hasCurrentCrossRefAnchor flag and fires a property change if the flag changed
     * its value.
     */
    private void setHasCurrentCrossRefAnchorState(boolean newState) {
        if (newState != hasCurrentCrossRefAnchor) {
            hasCurrentCrossRefAnchor = newState;
            // The old value is the negation of the new one, because this is reached only when the
            // flag really flipped.
            firePropertyChange(HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY, !hasCurrentCrossRefAnchor,
                hasCurrentCrossRefAnchor);
        }
    }

    /**
     * Checks whether there is a current cross-reference anchor.
     * @return true if there is a current cross-reference anchor, false otherwise.
     */
    public boolean getHasCurrentCrossRefAnchor() {
        return hasCurrentCrossRefAnchor;
    }

    /**
     * Check whether a node is a cross reference anchor.
     * @return true if the node is a cross reference anchor, false otherwise.
     * @param node The node to be checked, may be <code>null</code>
     */
    public final boolean isCrossRefAnchor(Node node) {
        // A node counts as an anchor either by matching the cross-reference node name or by being
        // a childless hyperlink with an internal id. The null check must stay first because
        // isInternalCrossRefAnchor dereferences the node without checking.
        return (node != null) && (((crossRefAnchorNodeName != null)
                                     && crossRefAnchorNodeName.matches(node))
            || isInternalCrossRefAnchor(node));
    }

    /**
     * Retrieves the cross-reference hyperlink type of a node.
     * @param node the node to retrieve the cross-reference hyperlink type of.
     * @return the cross-reference hyperlink type or {@link #TYPE_NONE}, depending on the node's
     * type. The following rules are applied (in this order):<br>
     * - If the node matches the <code>crossRefAnchorNodeName</code>, it's a bookmark reference
     * if its closest inline ancestor matching the <code>hyperlinkAnchorNodeName</code> has an
     * internal hyperlink id, otherwise an internal reference.<br>
     * - If the node is a childless hyperlink anchor with an internal hyperlink id, it is a
     * hyperlink reference type.<br>
     * - Otherwise the result is <code>TYPE_NONE</code>.
     */
    public final int getCrossRefHyperlinkType(Node node) {
        // Rules are applied in order: a node matching the cross-reference name is never classified
        // as a hyperlink reference, even if it also qualifies as one.
        if (node != null) {
            if ((crossRefAnchorNodeName != null) && crossRefAnchorNodeName.matches(node)) {
                // Potential internal reference or bookmark reference

                if (hyperlinkAnchorNodeName != null) {
                    Node parent = node.getParentNode();

                    // Walks up only through inline ancestors; the first matching hyperlink
                    // ancestor decides the type, and leaving inline content ends the search with
                    // an internal reference.
                    while (editorKit.isInline(parent)) {
                        if (hyperlinkAnchorNodeName.matches(parent)) {
                            if (hasInternalHyperlinkId(parent)) {
                                return TYPE_BOOKMARK_REF;
                            } else {
                                // The enclosing hyperlink has no internal id.
                                return TYPE_INTERNAL_REF;
                            }
                        }
                        parent = parent.getParentNode();
                    }

                    return TYPE_INTERNAL_REF;
                } else {
                    // Without a hyperlink anchor node name, no bookmark reference can be found.
                    return TYPE_INTERNAL_REF;
                }
            } else if (isInternalCrossRefAnchor(node)) {
                return TYPE_HYPERLINK_REF;
            }
        }

        return TYPE_NONE;
    }

    /**
     * Retrieves the cross-reference (or bookmark) id value.
     * @param anchor the cross-reference anchor to retrieve the cross-reference id value from.
     * @return the internal id value without its leading "#" or null if the node is no
     * cross-reference anchor or has no internal id. The id is read with the cross-reference
     * descriptor if the anchor matches the <code>crossRefAnchorNodeName</code>, or with the
     * hyperlink descriptor if the anchor is a childless hyperlink anchor with an internal id.
     */
    public String getCrossRefAnchorId(Node anchor) {
        if (anchor != null) {
            final FormatBase anchorDescriptor = getCrossRefDescriptor(anchor);

            if (anchorDescriptor != null) {
                return getInternalHyperlinkId(anchor, anchorDescriptor);
            }
        }

        return null;
    }

    /**
     * Retrieves the element of a cross-reference.
     * @param node the anchor of the cross-reference to retrieve the target element of.
     * @return the target element of the cross-reference as found by <code>getElementForId()</code>
     * of the IdManager for the id returned by <code>getCrossRefAnchorId</code>.
     */
    public Range getCrossRefElement(Node node) {
        // A node that is no anchor passes a null id to the IdManager.
        return editorKit.getIdManager().getElementForId(getCrossRefAnchorId(node));
    }

    /**
     * Ensures that <code>crossRefType</code> is a valid cross-reference type, i.e. one of
     * {@link #TYPE_INTERNAL_REF TYPE_INTERNAL_REF}, {@link #TYPE_BOOKMARK_REF TYPE_BOOKMARK_REF},
     * or {@link #TYPE_HYPERLINK_REF TYPE_HYPERLINK_REF} or returns false otherwise.
     * @param crossRefType the cross-reference type to test for being one of the <code>TYPE_xxx</code>
     * constants.
     * @return true if <code>crossRefType</code> is one of the <code>TYPE_xxx</code> constants or
     * false if not.
     */
    public static final boolean isValidCrossRefHyperlinkType(int crossRefType) {
        // Accepts 1 to 3; TYPE_NONE (0) and anything outside that range are rejected.
        return (crossRefType >= TYPE_INTERNAL_REF) && (crossRefType <= TYPE_HYPERLINK_REF);
    }

    /**
     * Creates the cross-reference format value for a given cross-reference anchor and an id.
     * @param anchor the <code>Node</code> whose cross-reference descriptor is used.
     * @param id the id to create the <code>FormatValue</code> for; a "#" is prepended.
     * @return the <code>FormatValue</code> or <code>null</code> if <code>anchor</code> is
     * <code>null</code> or no cross-reference anchor.
     */
    final FormatValue getCrossRefAttribute(Node anchor, String id) {
        if (anchor != null) {
            final FormatBase descriptor = getCrossRefDescriptor(anchor);

            if (descriptor != null) {
                return descriptor.fromValue(toHashId(id));
            }
        }

        return null;
    }

    /**
     * Prepends "#" unconditionally, e.g. "sec2" becomes "#sec2"; a null id becomes "#null".
     */
    final String toHashId(String id) {
        return "#" + id;
    }

    /**
     * Picks the descriptor the id must be read with: the cross-reference descriptor for named
     * anchors, otherwise the hyperlink descriptor for childless internal hyperlinks, otherwise
     * null. The order mirrors getCrossRefHyperlinkType.
     */
    private final FormatBase getCrossRefDescriptor(Node anchor) {
        if ((crossRefAnchorNodeName != null) && crossRefAnchorNodeName.matches(anchor)) {
            return crossRefAnchorIdDescriptor;
        } else if (isInternalCrossRefAnchor(anchor)) {
            return hyperlinkAnchorIdDescriptor;
        }

        return null;
    }

    /**
     * Retrieves the cross-reference hyperlink anchor element of a hyperlink cross-reference.
     * @param anchor the cross-reference anchor to retrieve the hyperlink parent from.
     * @return the closest inline ancestor matching the <code>hyperlinkAnchorNodeName</code> if
     * its internal hyperlink id equals the internal id of <code>anchor</code>, otherwise
     * <code>null</code>.
     */
    final Node findCrossRefHyperlinkParent(Node anchor) {
        // Only nodes matching the cross-reference name are considered, and both hyperlink settings
        // are required, since the parent's id is read with the hyperlink descriptor.
        if ((crossRefAnchorNodeName != null) && crossRefAnchorNodeName.matches(anchor)
            && (hyperlinkAnchorNodeName != null) && (hyperlinkAnchorIdDescriptor != null)) {
            Node parent = anchor.getParentNode();

            while (editorKit.isInline(parent)) {
                if (hyperlinkAnchorNodeName.matches(parent)) {
                    final String parentHyperlinkId =
                        getInternalHyperlinkId(parent, hyperlinkAnchorIdDescriptor);
                    final String anchorHyperlinkId =
                        getInternalHyperlinkId(anchor, crossRefAnchorIdDescriptor);

                    // Only the nearest inline hyperlink ancestor is compared; if its id differs
                    // from the anchor's, the search stops with null rather than continuing
                    // outward.
                    if (StringUtils.stringsEqual(parentHyperlinkId, anchorHyperlinkId, false)) {
                        return parent;
                    } else {
                        return null;
                    }
                }

                parent = parent.getParentNode();
            }
        }

        return null;
    }

    /**
     * Checks whether <code>node</code> is a hyperlink anchor that serves as an internal
     * cross-reference anchor:<br>
     * - The node may not contain any children<br>
     * - The node must match the hyperlink anchor node name<br>
     * - The node must have an internal hyperlink id, i.e. one starting with "#".
     * @param node the {@code Node} to validate.
     * @return whether {@code node} is a valid cross-reference anchor.
     */
    private final boolean isInternalCrossRefAnchor(Node node) {
        // The node must not be null; hasChildNodes is called before any other test.
        return !node.hasChildNodes()
            && ((hyperlinkAnchorNodeName != null)
                && hyperlinkAnchorNodeName.matches(node))
            && hasInternalHyperlinkId(node);
    }

    /**
     * True only if the hyperlink descriptor yields a valid value whose trimmed text starts with
     * "#". A lone "#" also returns true here, unlike getInternalHyperlinkId, which needs at least
     * one character after it.
     */
    public boolean hasInternalHyperlinkId(Node anchor) {
        if (hyperlinkAnchorIdDescriptor != null) {
            final FormatValue hyperlinkIdValue = hyperlinkAnchorIdDescriptor.fromNode(anchor);

            // fromNode is assumed to return non-null here, unlike getHyperlinkAnchorIdValue, which
            // checks for null.
            if (hyperlinkIdValue.isValid()) {
                final String idText = hyperlinkIdValue.getValueText().trim();

                return idText.startsWith("#");
            }
        }

        return false;
    }

    /**
     * Returns the trimmed id without its leading "#", e.g. " #sec2 " gives "sec2"; "#" alone or
     * text without "#" gives null. The descriptor must not be null.
     */
    public final String getInternalHyperlinkId(Node anchor, FormatBase idDescriptor) {
        final FormatValue hyperlinkIdValue = idDescriptor.fromNode(anchor);

        if (hyperlinkIdValue.isValid()) {
            final String idText = hyperlinkIdValue.getValueText().trim();

            if (idText.startsWith("#") &&
                (idText.length() > 1)) {
                return idText.substring(1);
            }
        }

        return null;
    }

    /**
     * Creates DOM nodes for a cross-reference depending on the type of the cross-reference.
     * @param type the type of the cross-reference to create. See {@link #TYPE_INTERNAL_REF
     * TYPE_INTERNAL_REF}, {@link #TYPE_BOOKMARK_REF TYPE_BOOKMARK_REF}, and {@link
     * #TYPE_HYPERLINK_REF TYPE_HYPERLINK_REF}.
     * @param id the id the cross-reference points to; a "#" is prepended.
     * @param idSource the <code>Node</code> used as a template for creating the new anchor nodes.
     * @return the resulting <code>ElementPair</code> or null if an error occurs.
     */
    final ElementPair createCrossRefNodes(int type, String id, Node idSource) {
        ElementPair xrefPair = null;

        switch (type) {
        // The cross-reference anchor is nested inside the hyperlink anchor, and the pair lists the
        // cross-reference anchor first and its hyperlink wrapper second. Both anchors carry the
        // same "#id". If the inner anchor cannot be created, null is returned, not a half-built
        // pair.
        case TYPE_BOOKMARK_REF: {
            // Create a hyperlink anchor with a cross-reference anchor nested in it.
            final Element hyperlinkAnchor =
                createAnchorElement(hyperlinkAnchorNodeName,
                    toHashId(id), idSource, hyperlinkAnchorIdDescriptor);

            if (hyperlinkAnchor != null) {
                final Element crossRefAnchor =
                    createAnchorElement(crossRefAnchorNodeName,
                        toHashId(id), idSource, crossRefAnchorIdDescriptor);

                if (crossRefAnchor != null) {
                    hyperlinkAnchor.appendChild(crossRefAnchor);
                    xrefPair = new ElementPair(crossRefAnchor, hyperlinkAnchor);
                }
            }
            break;
        }

        case TYPE_HYPERLINK_REF: {
            // Create a hyperlink reference without a nested cross-reference anchor.
            final Element hyperlinkAnchor =
                createAnchorElement(hyperlinkAnchorNodeName, toHashId(id),
                    idSource, hyperlinkAnchorIdDescriptor);

            if (hyperlinkAnchor != null) {
                // A hyperlink reference has no nested child, which is what makes
                // isInternalCrossRefAnchor recognize it later.
                xrefPair = new ElementPair(hyperlinkAnchor, null);
            }
            break;
        }

        case TYPE_INTERNAL_REF: {
            // Create an internal cross-reference anchor
            final Element xrefAnchor =
                createAnchorElement(crossRefAnchorNodeName, toHashId(id),
                    idSource, crossRefAnchorIdDescriptor);

            if (xrefAnchor != null) {
                xrefPair = new ElementPair(xrefAnchor, null);
            }
            break;
        }

        default: {
            // nothing matches -> null is returned
        }
        }

        return xrefPair;
    }

    /**
     * Creates an anchor element.
     * @param nodeName the node name of the anchor element to create. Must be non-null to
     * successfully create an anchor element.
     * @param id the id value to write to the new anchor element. Must be non-null to successfully
     * create an anchor element.
     * @param idSource an existing <code>Node</code> used to create the new element.
     * @param descriptor the descriptor that belongs to the id attribute of the new anchor element.
     * Must be non-null to successfully create an anchor element.
     * @return the new anchor element or null if an error occurs.
     */
    final Element createAnchorElement(QualifiedNodeSelector nodeName,
                                              String id,
                                              Node idSource,
                                              FormatBase descriptor) {
        // All of name, id and descriptor are required; any null yields null. The element is
        // created through idSource, so it belongs to that node's document.
        if ((nodeName != null) && (id != null) && (descriptor != null)) {
            final Element anchor =
                DomUtil.createElement(
                    idSource,
                    nodeName.getNodeName(),
                    nodeName.getNamespaceUri(),
                    nodeName.getPrefix());

            if (anchor != null) {
                final FormatValue formatValue = descriptor.fromValue(id);

                if (formatValue != null) {
                    formatValue.applyTo(anchor);
                    return anchor;
                }
            }
        }

        return null;
    }

    /**
     * Pushes the cross-ref error string to a new component.
     */
    final class ComponentErrorListener
        implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            pushCrossRefErrorString();
        }
    }

    /**
     * <code>PropertyChangeListener</code> that refreshes the caret when the editor kit's caret
     * changes.
     */
    final class CaretChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            refreshCaret();
        }
    }

    /**
     * Updates the current cross-reference anchor whenever the caret state changes.
     */
    final class CrossRefCaretMoveListener implements CaretStateListener {

        @Override
        public void onCaretStateChanged(CaretState state) {
            setCurrentCrossRefAnchor(findCurrentCrossRefAnchor());
        }
    }

    /**
     * Selects a cross-reference anchor as a whole when it is located at a position.
     */
    final class CrossRefSelectionListener implements CaretLocator {

        /**
         * Checks whether the node of the box is a cross-reference anchor and creates a selection
         * of that node if it is one.
         */
        @Override
        public CaretSelection locate(int x, int y, Box matchBody) {
            // Clicking on an anchor selects it as one unit; other nodes return null so other
            // locators can handle the position.
            final Node node = matchBody.getNode();

            if (isCrossRefAnchor(node)) {
                return caret.getSelectionManager().createSelection(
                    new CaretRange[] {new CaretRange(node)}, true);
            } else {
                return null;
            }
        }
    }

    /**
     * Action that depends on the <code>hyperlinkableRequirement</code>.
     */
    public static class HyperlinkCaretAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Creates a new instance.
         * @param updateMode the action's update mode.
         */
        public HyperlinkCaretAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
        }

        /**
         * Hooks into the <code>hyperlinkableRequirement</code> instance while the update is
         * running.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            // The shared requirement is added only for the length of an update and removed
            // afterwards, so no action holds onto it between updates.
            addAction(getReferenceToolkit2().hyperlinkableRequirement);
        }

        /**
         * Detaches the <code>hyperlinkableRequirement</code> instance after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();
            removeAction(getReferenceToolkit2().hyperlinkableRequirement);
        }
    }

    /**
     * Enables actions only if the selected hyperlinks are editable.
     */
    public static class HyperlinkEditabilityAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Our element editability test.
         */
        private ElementEditabilityRequirement requirement;

        /**
         * Creates a new instance.
         * @param updateMode the action's update mode.
         */
        public HyperlinkEditabilityAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
            requirement = new ElementEditabilityRequirement();
            requirement.setEditorKit(editorKit);
            addAction(requirement);
        }

        /**
         * Hooks into the editability requirement instance while the update is running.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getHyperlinks());
        }

        /**
         * Detaches the editability requirement instance after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();
            requirement.setElementList(null);
        }

        /**
         * Retrieves the hyperlink list to check for editability.
         * @return the list to check for editability.
         */
        protected SelectionListModel getElementList() {
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if (referenceToolkit != null) {
                return referenceToolkit.getHyperlinks();
            } else {
                return null;
            }
        }
    }

    /**
     * Enables actions only if the selected hyperlinks are editable.
     */
    public static class HyperlinkSingleEditabilityAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Our element editability test.
         */
        private ElementEditabilityRequirement requirement;

        /**
         * Creates a new instance.
         * @param updateMode the action's update mode.
         */
        public HyperlinkSingleEditabilityAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
            requirement = new ElementEditabilityRequirement(ElementNames.ANY_NODE);
            requirement.setEditorKit(editorKit);
            addAction(requirement);
        }

        /**
         * Hooks into the editability requirement instance while the update is running.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getHyperlinks());
        }

        /**
         * Detaches the editability requirement instance after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();
            requirement.setElementList(null);
        }

        /**
         * Retrieves the single hyperlink.
         * @return the single hyperlink or null if there is no single hyperlink.
         */
        public Node getSingleHyperlink() {
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if (referenceToolkit != null) {
                final SelectionListModel hyperlinks = referenceToolkit.getHyperlinks();

                // A single hyperlink is returned only when the selection holds exactly one; zero
                // or several give null.
                if (hyperlinks.getSize() == 1) {
                    return (Node)hyperlinks.getElementAt(0);
                }
            }

            return null;
        }
    }

    /**
     * Selects all hyperlinks that are 'currently selected' according to the internal
     * <code>SelectionListModel</code> instance of the corresponding <code>Toolkit</code>.
     */
    public static class SelectHyperlinksAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Requirement on the list of selected hyperlinks.
         */
        private ElementListRequirement requirement;

        public SelectHyperlinksAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);

            // Attach our requirement to ourselves
            requirement = new ElementListRequirement();
            addAction(requirement);
        }

        /**
         * Detaches the requirement from the hyperlinks after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();

            // The requirement only needs the list during the update.
            requirement.setElementList(null);
        }

        /**
         * Attaches the requirement to the hyperlinks object.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getHyperlinks());
        }

        /**
         * Selects the hyperlinks.
         */
        @Override
        protected void perform(ActionEvent event) {
            final ReferenceToolkit toolkit = getReferenceToolkit2();
            final Caret caret = getCaret2();

            if ((toolkit != null) && (caret != null)) {
                caret.selectNodes(toolkit.getHyperlinks());
            }
        }
    }

    /**
     * Opens the single selected hyperlink. See {@link ReferenceToolkit#openHyperlink(Node)}.
     */
    public static class OpenHyperlinkAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Requirement on the list of selected hyperlinks.
         */
        private ElementListRequirement requirement;

        /**
         * Creates a new instance.
         * @param updateMode the action's update mode.
         */
        public OpenHyperlinkAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);

            // Attach our requirement to ourselves
            requirement = new ElementListRequirement(ElementNames.ANY_NODE);
            addAction(requirement);
        }

        /**
         * Detaches the requirement from the hyperlinks after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();

            // The requirement only needs the list during the update.
            requirement.setElementList(null);
        }

        /**
         * Attaches the requirement to the hyperlinks object.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getHyperlinks());
        }

        /**
         * Opens the hyperlink if exactly one is selected.
         */
        @Override
        protected void perform(ActionEvent event) {
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if (referenceToolkit != null) {
                final SelectionListModel hyperlinks = referenceToolkit.getHyperlinks();

                // Acts only when exactly one hyperlink is selected; otherwise nothing happens.
                if (hyperlinks.getSize() == 1) {
                    referenceToolkit.openHyperlink((Node)hyperlinks.getElementAt(0));
                }
            }
        }
    }

    /**
     * Copies a hyperlink to the clipboard.
     */
    public static class CopyHyperlinkAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * <code>true</code> if the hyperlink resolved against the node's base URI should be
         * copied, if available. Otherwise the raw hyperlink value is copied.
         */
        private final boolean preferLinkText;

        /**
         * Requirement on the list of selected hyperlinks.
         */
        private ElementListRequirement requirement;

        public CopyHyperlinkAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode, boolean copyHyperlinkText) {
            super(id, keyConsume, editorKit, updateMode, 39);

            preferLinkText = copyHyperlinkText;
            // Attach our requirement to ourselves
            requirement = new ElementListRequirement(ElementNames.ANY_NODE);
            addAction(requirement);
        }

        /**
         * Detaches the requirement from the hyperlinks after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();

            // The requirement only needs the list during the update.
            requirement.setElementList(null);
        }

        /**
         * Attaches the requirement to the hyperlinks object.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getHyperlinks());
        }

        /**
         * Copies the hyperlink if exactly one is selected.
         */
        @Override
        protected void perform(ActionEvent event) {
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if (referenceToolkit != null) {
                final SelectionListModel hyperlinks = referenceToolkit.getHyperlinks();

                if (hyperlinks.getSize() == 1) {
                    referenceToolkit.copyHyperlink((Node)hyperlinks.getElementAt(0), preferLinkText);
                }
            }
        }
    }

    /**
     * Action that depends on the <code>bookmarkableRequirement</code>.
     */
    public static class BookmarkCaretAction
        extends com.dallator.edf.action.EditorAction {

        public BookmarkCaretAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
        }

        /**
         * Hooks into the <code>bookmarkableRequirement</code> instance while the update is running.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            addAction(getReferenceToolkit2().bookmarkableRequirement);
        }

        /**
         * Detaches the <code>bookmarkableRequirement</code> instance after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();
            removeAction(getReferenceToolkit2().bookmarkableRequirement);
        }
    }

    /**
     * Bookmark insertion action.
     */
    public static class BookmarkAction
        extends com.dallator.edf.action.InsertionAction {

        /**
         * Creates a new instance.
         * @param updateMode the action's update mode.
         */
        public BookmarkAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode);
        }
    }

    /**
     * Deletes the currently selected bookmarks.
     */
    public static class BookmarkEditAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Editability requirement on the selected bookmarks.
         */
        private ElementEditabilityRequirement requirement;

        /**
         * Creates a new instance.
         * @param updateMode the action's update mode.
         */
        public BookmarkEditAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);

            // Attach our requirement to ourselves
            requirement = new ElementEditabilityRequirement();
            requirement.setEditorKit(editorKit);
            addAction(requirement);
        }

        /**
         * Detaches the requirement from the bookmarks after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();

            // The requirement only needs the list during the update.
            requirement.setElementList(null);
        }

        /**
         * Attaches the requirement to the bookmarks object.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getBookmarks());
        }

        /**
         * Runs a <code>BookmarkDeletion</code> on the selected bookmarks.
         */
        @Override
        protected void perform(ActionEvent event) {
            final XMLEditorKit editorKit = getEditorKit2();

            if (editorKit != null) {
                final BookmarkDeletion deletion = new BookmarkDeletion(editorKit);
                deletion.setTargets(editorKit.getReferenceToolkit().getBookmarks());
                // prepare must run before execute.
                deletion.prepare();
                deletion.execute();
            }
        }
    }

    /**
     * Enables actions only if the selected bookmarks are editable.
     */
    public static class BookmarkEditabilityAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Our element editability test.
         */
        private ElementEditabilityRequirement requirement;

        /**
         * Creates a new instance.
         * @param updateMode the action's update mode.
         */
        public BookmarkEditabilityAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
            requirement = new ElementEditabilityRequirement(ElementNames.ANY_NODE);
            requirement.setEditorKit(editorKit);
            addAction(requirement);
        }

        /**
         * Hooks into the editability requirement instance while the update is running.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getBookmarks());
        }

        /**
         * Detaches the editability requirement instance after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();
            requirement.setElementList(null);
        }

        /**
         * Retrieves the single bookmark.
         * @return the single bookmark or null if there is no single bookmark.
         */
        public Node getSingleBookmark() {
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if (referenceToolkit != null) {
                final SelectionListModel bookmarks = referenceToolkit.getBookmarks();

                if (bookmarks.getSize() == 1) {
                    return (Node)bookmarks.getElementAt(0);
                }
            }

            return null;
        }
    }

    /**
     * Selects (highlights) all bookmarks that are 'currently selected' according to the bookmarks'
     * object.
     */
    public static class SelectBookmarksAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Requirement on the list of selected bookmarks.
         */
        private ElementListRequirement requirement;

        public SelectBookmarksAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);

            // Attach our requirement to ourselves
            requirement = new ElementListRequirement();
            addAction(requirement);
        }

        /**
         * Detaches the requirement from the bookmarks after the update.
         */
        @Override
        public void endUpdate() {
            super.endUpdate();
            requirement.setElementList(null);
        }

        /**
         * Attaches the requirement to the bookmarks object.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            requirement.setElementList(getReferenceToolkit2().getBookmarks());
        }

        /**
         * Selects the bookmarks.
         */
        @Override
        protected void perform(ActionEvent event) {
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();
            final Caret caret = getCaret2();

            if ((referenceToolkit != null) && (caret != null)) {
                caret.selectNodes(referenceToolkit.getBookmarks());
            }
        }
    }

    /**
     * Selects the bookmark whose name is given as the action command.
     */
    public static class SelectBookmarkByNameAction
        extends com.dallator.edf.action.EditorAction {

        public SelectBookmarkByNameAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
        }

        /**
         * Selects the bookmark named by the event's action command.
         */
        @Override
        protected void perform(ActionEvent event) {
            if (event != null) {
                final Caret caret = getCaret2();
                final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

                if ((caret != null) && (referenceToolkit != null)) {
                    // An unknown or empty name leads findBookmark to return null, which is passed
                    // to selectNode as it is.
                    caret.selectNode(referenceToolkit.findBookmark(event.getActionCommand()));
                }
            }
        }
    }

    /**
     * Selects the bookmark following the caret.
     */
    public static class SelectNextBookmarkAction
        extends com.dallator.edf.action.EditorAction {

        public SelectNextBookmarkAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
        }

        /**
         * Searches forward from the caret's maximum boundary point.
         */
        @Override
        protected void perform(ActionEvent event) {
            final Caret caret = getCaret2();
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if ((caret != null) && (referenceToolkit != null)) {
                final BoundaryPoint maxBoundaryPoint = caret.getMaxBoundaryPoint();

                if (maxBoundaryPoint != null) {
                    // Searching forward from a collapsed range at the end of the selection, so a
                    // bookmark that is already selected is not found again.
                    caret.selectNode(referenceToolkit.findBookmark(
                        new CaretRange(maxBoundaryPoint, maxBoundaryPoint), false));
                }
            }
        }
    }

    /**
     * Selects the bookmark preceding the caret.
     */
    public static class SelectPreviousBookmarkAction
        extends com.dallator.edf.action.EditorAction {

        public SelectPreviousBookmarkAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
        }

        /**
         * Searches backward from the caret's minimum boundary point.
         */
        @Override
        protected void perform(ActionEvent event) {
            final Caret caret = getCaret2();
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if ((caret != null) && (referenceToolkit != null)) {
                final BoundaryPoint minBoundaryPoint = caret.getMinBoundaryPoint();

                if (minBoundaryPoint != null) {
                    // Searching backward from a collapsed range at the start of the selection.
                    caret.selectNode(referenceToolkit.findBookmark(
                        new CaretRange(minBoundaryPoint, minBoundaryPoint), true));
                }
            }
        }
    }

    /**
     * Action that depends on the toolkit's <code>hasCurrentCrossRefAnchor</code> property.
     */
    public static class CrossRefAnchorAction
        extends com.dallator.edf.action.EditorAction {

        /**
         * Property that tracks whether there is a current cross-reference anchor.
         */
        private BeanProperty caretProperty;

        /**
         * Creates a new action instance.
         * @param updateMode the action's update mode.
         */
        public CrossRefAnchorAction(String id, boolean keyConsume, XMLEditorKit editorKit, String updateMode) {
            super(id, keyConsume, editorKit, updateMode, 39);
        }

        /**
         * Attaches this action to the <code>hasCurrentCrossRefAnchor</code> property.
         */
        @Override
        public void beginUpdate() {
            super.beginUpdate();
            // The property is created at most once per update and dropped in endUpdate, before
            // super.endUpdate, so the action listens to the toolkit only while updating.
            if (caretProperty == null) {
                caretProperty = new BeanProperty(getEditorKit2().getReferenceToolkit(),
                    HAS_CURRENT_CROSS_REF_ANCHOR_PROPERTY);
                addAction(caretProperty);
            }
        }

        /**
         * Detaches this action from the <code>hasCurrentCrossRefAnchor</code> property.
         */
        @Override
        public void endUpdate() {
            if (caretProperty != null) {
                removeAction(caretProperty);
                caretProperty = null;
            }
            super.endUpdate();
        }

        /**
         * Retrieves the current cross-reference anchor.
         * @return the current cross-reference anchor or null if there is no toolkit.
         */
        public Node getCurrentCrossRefAnchorNode() {
            final ReferenceToolkit referenceToolkit = getReferenceToolkit2();

            if (referenceToolkit != null) {
                return referenceToolkit.getCurrentCrossRefAnchor();
            } else {
                return null;
            }
        }
    }
}
