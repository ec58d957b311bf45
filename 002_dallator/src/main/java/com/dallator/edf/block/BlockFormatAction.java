/*
 * Applies one or more block formats to a BlockRange and records each change that takes effect.
 * doEdit clears changed, skips any block that has a display ancestor, and then passes the single
 * format, or else each entry of the format array, to applyFormat. A format is applied only when
 * the block already has a value for its descriptor and that value differs. An element format
 * either wraps the block in a new element or formats the block's single element. A style format
 * sets a style on that element and may cut it out with NodeCutting. Each successful application is
 * recorded through ChangeInsertion and sets changed.
 */
package com.dallator.edf.block;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.DefaultProvider;
import com.dallator.editor.IterationMode;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.ChangeOptions;
import com.dallator.edf.changes.FormatPair;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.FormattingEditOp;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.edf.nodeedit.NodeInjection;
import com.dallator.edf.nodeedit.WrapInserter;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BlockFormatAction extends FormattingEditOp {

    /**
     * Thirteen fixed flags passed to findParentMatching when looking for a paragraph's enclosing
     * ancestor; only the sixth and tenth are true.
     */
    private static final IterationMode blockFlags = new IterationMode(false, false, false, false, false,
            true, false, false, false, true, false, false, false);

    private BlockRange block;

    /**
     * When set, a style format that is not higher-level, on an element outside a list or table
     * paragraph, is followed by the default paragraph format instead of a cut.
     */
    private boolean useDefaultParagraph;

    /**
     * Becomes true once any format is applied during the current doEdit, and is reset at the start
     * of each run.
     */
    private boolean changed;

    private XMLEditorKit currentKit;

    private NodeInjection blockWrapOp;

    private WrapInserter inlineWrapOp;

    private NodeCutting styleOp;

    private ChangeInsertion changeRecorder;

    public BlockFormatAction() {
        this(null);
    }

    public BlockFormatAction(XMLEditorKit editorKit) {
        super(editorKit, "Block Formatting");
    }

    public void setBlock(BlockRange block) {
        this.block = block;
    }

    public BlockRange getBlock() {
        return block;
    }

    public void setUseDefaultParagraph(boolean useDefaultParagraph) {
        this.useDefaultParagraph = useDefaultParagraph;
    }

    public boolean isUseDefaultParagraph() {
        return useDefaultParagraph;
    }

    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (blockWrapOp != null) {
            blockWrapOp.setEditorKit(editorKit);
        }
        if (inlineWrapOp != null) {
            inlineWrapOp.setEditorKit(editorKit);
        }
        if (styleOp != null) {
            styleOp.setEditorKit(editorKit);
        }
        if (changeRecorder != null) {
            changeRecorder.setEditorKit(editorKit);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public void doEdit() {
        resetChanged();
        try {
            currentKit = getEditorKit();
            // A block with a display ancestor is left untouched, so changed stays false.
            if (block != null && !hasWrapperElement(block)) {
                // getFormat takes precedence, and the format array is used only when it returns
                // null.
                FormatValue format = getFormat();
                if (format != null) {
                    applyFormat(format);
                } else {
                    FormatValue[] formats = getFormats();
                    if (formats != null) {
                        for (int i = 0; i < formats.length; i++) {
                            applyFormat(formats[i]);
                        }
                    }
                }
            }
        } finally {
            clearKit();
        }
    }

    private void applyFormat(FormatValue format) {
        if (format != null) {
            FormatValue currentFormat = currentKit.getBlockToolkit()
                    .getFormatForBlock(block, format.getDescriptor());
            // A null current format skips the format just as an equal one does.
            if (currentFormat != null && !currentFormat.equals(format)) {
                boolean applicable = false;
                if (format.isElementFormat()) {
                    applicable = applyFormatToSelection(format);
                } else if (format.isStyleFormat()) {
                    applicable = applyToNode(format);
                }
                if (applicable) {
                    recordChange(currentFormat, format);
                    changed = true;
                }
            }
        }
    }

    /**
     * A block on an element boundary is wrapped in a new element; any other block has the format
     * put onto its single element.
     */
    private boolean applyFormatToSelection(FormatValue format) {
        if (block.isElementBoundary()) {
            return wrapInElement(format);
        } else {
            return applyToText(format);
        }
    }

    /**
     * Wraps the nodes from the one after the block start to the one before the block end in a new
     * element named by formatName, and the format is set on that element before it is inserted.
     * The block is then moved onto the wrapper's contents so that later steps see the new element.
     * Returns false when the container is missing or restricted, or when no element is created.
     */
    private boolean wrapInElement(FormatValue format) {
        Node container = block.getParagraphContainer();
        if (container != null
                && (isSilent() || !currentKit.isRestrictedNode(container, true, CssFlagMatcher.FORMAT))) {
            Element wrapper = currentKit.createElement(container, formatName(format));
            if (wrapper != null) {
                format.applyTo(wrapper);
                ensureBlockWrapOp();
                blockWrapOp.setWrapper(wrapper);
                blockWrapOp.setContainer(block.getParagraphContainer());
                blockWrapOp.setFirstNode(BoundaryPoint.getNodeAfter(block.getStartContainer(), block.getStartOffset()));
                blockWrapOp.setLastNode(BoundaryPoint.getNodeBefore(block.getEndContainer(), block.getEndOffset()));
                blockWrapOp.setItems(getItems());
                blockWrapOp.doEdit();
                block.selectNodeContents(wrapper);
                return true;
            }
        }
        return false;
    }

    private boolean applyToText(FormatValue format) {
        Node node = block.getSingleElement();
        if (node != null
                && (isSilent() || !currentKit.isRestrictedNode(node, false, CssFlagMatcher.FORMAT))) {
            // When the descriptor needs a wrapper, a new inline element goes around node, and the
            // format is then set on that wrapper instead of on the original node.
            if (format.getDescriptor().needsWrapper()) {
                ensureInlineWrapOp();
                inlineWrapOp.setNode(node);
                inlineWrapOp.setElementName(formatName(format));
                inlineWrapOp.setItems(getItems());
                inlineWrapOp.doEdit();
                node = inlineWrapOp.getWrapper();
                block.selectNodeContents(node);
            }
            format.applyTo(node);
            return true;
        }
        return false;
    }

    private boolean applyToNode(FormatValue format) {
        if (!block.isElementBoundary()) {
            Node node = block.getSingleElement();
            if (node != null) {
                Node parent = node.getParentNode();
                boolean higher = format.getDescriptor().isHigherLevel();
                // Because && binds tighter than ||, a silent run skips both checks. Otherwise the
                // node must be free of the format restriction, and so must its parent unless the
                // format is higher-level.
                if (parent != null
                        && (isSilent() || !currentKit.isRestrictedNode(node, false, CssFlagMatcher.FORMAT)
                        && (higher || !currentKit.isRestrictedNode(parent, true, CssFlagMatcher.FORMAT)))) {
                    format.applyStyleTo(node);
                    // A higher-level format cuts the node only inside a list or table paragraph.
                    // Any other format either receives the default paragraph format (when
                    // useDefaultParagraph is set and the node is outside lists and tables) or is
                    // cut.
                    if (higher) {
                        if (isListOrTableParagraph(node)) {
                            styleNode(node);
                        }
                    } else if (useDefaultParagraph && !isListOrTableParagraph(node)) {
                        // The default paragraph format goes through applyToText, so it targets the
                        // block's single element again and may add its own wrapper.
                        applyToText(currentKit.getBlockToolkit()
                                .getDefaultParagraphFormat());
                    } else {
                        styleNode(node);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Selects the node and keeps the block tracked only while NodeCutting runs.
     */
    private void styleNode(Node cutNode) {
        block.selectNode(cutNode);
        block.track(false);
        ensureStyleOp();
        styleOp.setCutNode(cutNode);
        styleOp.setItems(getItems());
        styleOp.doEdit();
        block.untrack();
    }

    /**
     * The options are kept only when formatting changes are enabled and the block has no comment
     * body; otherwise the recorder runs with null options. The block stays tracked while the
     * recorder works.
     */
    private void recordChange(FormatValue oldFormat, FormatValue newFormat) {
        block.track(false);
        ChangeOptions changeOptions = getRecorder();
        if (changeOptions != null && changeOptions.getFormattingChangesEnabled()
                && getCommentToolkit().getCommentBodyForElement(block) == null) {
            // Ignore change options when formatting comments
        } else {
            changeOptions = null;
        }
        ensureChangeRecorder();
        changeRecorder.setItems(getItems());
        changeRecorder.setSilent(isSilent());
        changeRecorder.setRange(block.getBlockRange());
        changeRecorder.setOptions(changeOptions);
        changeRecorder.setFormatChange(new FormatPair(oldFormat, newFormat));
        changeRecorder.doEdit();
        block.untrack();
    }

    private boolean hasWrapperElement(BlockRange block) {
        return block.getDisplayAncestor() != null;
    }

    /**
     * Uses the format's element name, falls back to the type from the markup language config, and
     * returns null when neither exists.
     */
    private String formatName(FormatValue format) {
        String name = format.getElementName();
        if (name != null) {
            return name;
        }
        DefaultProvider defaultProvider = currentKit.getMarkupLanguageConfig();
        if (defaultProvider != null) {
            return defaultProvider.getType();
        }
        return null;
    }

    /**
     * Only default paragraphs can qualify. If the nearest matching ancestor is a list item, the
     * answer comes from isSingleMatchingBlock with LIST_ITEM and LIST. If it is a table cell, the
     * answer comes from isWithinOneBlock. Any other ancestor, or none, gives false.
     */
    private boolean isListOrTableParagraph(Node paragraph) {
        if (currentKit.getBlockToolkit().isDefaultParagraph(paragraph, true)) {
            BlockRangeFinder iterator = currentKit.getBlockLevelIterator();
            Node ancestor = iterator.findParentMatching(paragraph, blockFlags);
            if (ancestor != null) {
                if (currentKit.getListToolkit().isListItem(ancestor)) {
                    return iterator.isSingleMatchingBlock(block, IterationMode.LIST_ITEM, IterationMode.LIST);
                } else if (currentKit.getTableToolkit().isTableCell(ancestor)) {
                    return iterator.isWithinOneBlock(block);
                }
            }
        }
        return false;
    }

    private void resetChanged() {
        changed = false;
    }

    private void clearKit() {
        currentKit = null;
    }

    /**
     * The wrap and cut sub-operations run silently because their restriction checks are made here
     * before they are called.
     */
    private void ensureBlockWrapOp() {
        if (blockWrapOp == null) {
            blockWrapOp = new NodeInjection(currentKit);
            blockWrapOp.setSilent(true);
        }
    }

    private void ensureInlineWrapOp() {
        if (inlineWrapOp == null) {
            inlineWrapOp = new WrapInserter(currentKit);
            inlineWrapOp.setSilent(true);
        }
    }

    private void ensureStyleOp() {
        if (styleOp == null) {
            styleOp = new NodeCutting(currentKit);
            styleOp.setSilent(true);
        }
    }

    /**
     * The recorder's silence is set on each call in recordChange, and its change type is fixed
     * here.
     */
    private void ensureChangeRecorder() {
        if (changeRecorder == null) {
            changeRecorder = new ChangeInsertion(currentKit);
            changeRecorder.setChangeType("ro-edf-block-formatting");
        }
    }

}
