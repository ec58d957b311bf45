package com.dallator.edf.inline;

import com.ibm.icu.text.BreakIterator;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.SearchMode;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.CaretAction;
import com.dallator.edf.action.EditEnabler;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.FormatChoiceAction;
import com.dallator.edf.block.BlockElement;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockFragmentListCollector;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.edf.editop.AdjustedElementList;
import com.dallator.edf.editop.DeleteEdit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.InlineElementFormatSource;
import com.dallator.edf.editop.InsertEdit;
import com.dallator.edf.editop.RangeFilter;
import com.dallator.edf.editop.RestrictionMode;
import com.dallator.edf.format.FormatChoice;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatUpdateManager;
import com.dallator.edf.format.IdFormat;
import com.dallator.edf.format.IdFormatDescriptor;
import com.dallator.edf.format.ReadOnlyNbspFormat;
import com.dallator.util.ObjectUtils;
import com.dallator.util.StringUtil;
import com.dallator.util.dom.ElementRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangePoint;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.swing.ColorResources;
import com.dallator.util.text.TextSpan;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.text.CharSequenceView;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

public class InlineToolkit extends BaseToolkit {
    /**
     * Bound property name: <b>config</b>.
     * 
     * @see #getConfig
     * @see #setConfig(InlineConfig)
     */
    public static final String PROPERTY_CONFIG = "config";

    /**
     * Bound property name: <b>adjustWordSeparators</b>.
     * 
     * @see #getAdjustWordSeparators
     * @see #setAdjustWordSeparators
     */
    public static final String PROPERTY_ADJUST_WORD_SEPARATORS = "adjustWordSeparators";

    /**
     * Default value for adjustWordSeparators property.
     * 
     * @see #getAdjustWordSeparators
     * @see #setAdjustWordSeparators
     */
    public static final boolean DEFAULT_ADJUST_WORD_SEPARATORS = true;
    
    private static final StringUtil.CharMatcher SPACE_OR_NBSP = new SpaceOrNbspMatcher();
    
    private static final StringUtil.CharMatcher PUNCTUATION = new PunctuationMatcher();

    private static final StringUtil.CharMatcher BRACKET = new BracketMatcher();

    private static final StringUtil.CharMatcher MARK = new MarkMatcher();
    
    public static final NonBlankFilter NON_BLANK_FILTER = new NonBlankFilter();

    public static final WordFilter WORD_FILTER = new WordFilter();
    
    public static final ReadOnlyNbspFormat RO_NBSP_FORMAT = new ReadOnlyNbspFormat("roNBSP");

    private XMLEditorKit editorKit;

    private InlineConfig config;
    
    private InlineFragmentCollector inlineFragmentCollector;
    
    private BlockFragmentListCollector blockFragmentCollector;
    
    private BlockFragmentListElementList blockFragmentLists = new BlockFragmentListElementList();
    
    private AdjustedElementList inlineElementList = new AdjustedElementList();
    
    private FragmentListAdjuster fragmentAdjuster = new FragmentListAdjuster();
    
    private boolean adjustWordSeparators = DEFAULT_ADJUST_WORD_SEPARATORS;
    
    private InlinePostFormatter inlinePostFormatter;
    
    private FormatList inlineFormats = new FormatList();
    
    FragmentFormatProvider fragmentFormatProvider = new FragmentFormatProvider(this);
    
    private FormatUpdateManager formatUpdateManager = new FormatUpdateManager();
    
    private InlineFormattingManager inlineFormattingManager;
    
    private FormatList inlineElementFormats = new FormatList();
    
    private InlineElementFormatSource inlineElementFormatSource = new InlineElementFormatSource();
    
    private BreakIterator wordBreakIterator;
    
    public InlineToolkit(XMLEditorKit editorKit) {
        super(editorKit);
        if (editorKit != null) {
            this.editorKit = editorKit;
            blockFragmentCollector = new BlockFragmentListCollector(editorKit);
            blockFragmentCollector.setMode(3);
            inlineFragmentCollector = new InlineFragmentCollector();
            inlineFragmentCollector.setEditorKit(editorKit);
            blockFragmentLists.setEditorKit(editorKit);
            inlineFormats.addSource(blockFragmentLists);
            inlineFormats.addSource(formatUpdateManager);
            inlineFormats.addSource(fragmentFormatProvider);
            getInlinePostFormatter().setFormatList(inlineFormats);
            inlineElementList.setElementList(blockFragmentLists);
            fragmentAdjuster.setToolkit(this);
            fragmentAdjuster.setAllowSplit(false);
            fragmentAdjuster.setMergeAdjacent(false);
            fragmentAdjuster.setMode(3);
            inlineElementList.setElementListAdjuster(fragmentAdjuster);
            inlineElementFormats.addSource(inlineElementList);
            inlineElementFormats.addSource(inlineElementFormatSource);
        }
    }

    public void setConfig(InlineConfig newConfig) {
        if (!ObjectUtils.equal(newConfig, config)) {
            InlineConfig oldConfig = config;
            config = newConfig;
            firePropertyChange(PROPERTY_CONFIG, oldConfig, config);
        }
    }

    public InlineConfig getConfig() {
        return config;
    }

    public void setAdjustWordSeparators(boolean flag) {
        if (flag != adjustWordSeparators) {
            adjustWordSeparators = flag;
            firePropertyChange(PROPERTY_ADJUST_WORD_SEPARATORS, !flag, flag);
        }
    }

    public boolean getAdjustWordSeparators() {
        return adjustWordSeparators;
    }

    public boolean isDefaultInlineElement(Node node, boolean attributesAllowed) {
        if ((node != null) && (!attributesAllowed || !node.hasAttributes())) {
            MarkupLanguageConfig markupConfig = editorKit.getMarkupLanguageConfig();
            if (markupConfig != null) {
                return StringUtil.equalsIgnoreCase(NodeUtils.localNameOf(node), markupConfig.getDefaultInlineName(),
                        true);
            }
        }
        return false;
    }

    final BreakIterator getWordBreakIterator() {
        if (wordBreakIterator == null) {
            wordBreakIterator = BreakIterator.getWordInstance();
        }
        return wordBreakIterator;
    }
    
    public final FormatUpdateManager getFormatUpdateManager() {
        return formatUpdateManager;
    }
    
    public final InlinePostFormatter getInlinePostFormatter() {
        if (inlinePostFormatter == null) {
            inlinePostFormatter = new InlinePostFormatter(this);
        }
        return inlinePostFormatter;
    }
    
    public FormatProvider getFormatProvider() {
        return fragmentFormatProvider;
    }
    
    public final ElementList getBlockFragmentLists() {
        return blockFragmentLists;
    }
    
    public void addInlineFormat(IdFormat format) {
        inlineFormats.addFormat(format);
    }
    
    public void removeInlineFormat(IdFormat format) {
        inlineFormats.removeFormat(format);
    }
    
    public int getInlineFormatCount() {
        return inlineFormats.size();
    }
    
    public IdFormat getInlineFormat(int index) {
        return inlineFormats.get(index);
    }
    
    public void resetInlineFormats() {
        inlineFormats.clear();
    }

    public final InlineFormattingManager getInlineFormattingManager() {
        if (inlineFormattingManager == null) {
            inlineFormattingManager = new InlineFormattingManager(this);
        }
        return inlineFormattingManager;
    }

    public FormatProvider getInlineElementFormatProvider() {
        return inlineElementFormatSource;
    }
    
    public final ElementList getInlineElementElementList() {
        return inlineElementList;
    }
    
    public void addInlineElementFormat(IdFormat format) {
        inlineElementFormats.addFormat(format);
    }
    
    public void removeInlineElementFormat(IdFormat format) {
        inlineElementFormats.removeFormat(format);
    }
    
    public int getInlineElementFormatCount() {
        return inlineElementFormats.size();
    }
    
    public IdFormat getInlineElementFormat(int index) {
        return inlineElementFormats.get(index);
    }
    
    public void resetInlineElementFormats() {
        inlineElementFormats.clear();
    }
    
    public boolean isRoNBSPFormatted(Range range) {
        return isRoNBSPFormatted(getContainerNode(range));
    }
    
    public boolean isRoNBSPFormatted(Node node) {
        return getNodeWithSameFormat(node, RO_NBSP_FORMAT) != null;
    }
    
    public Node createRoNBSP() {
        Element element = editorKit.createDefaultInlineElement();
        if (element != null) {
            RO_NBSP_FORMAT.getDescriptor().apply(element);
            Text text = editorKit.createTextNode(StringUtil.NBSP);
            if (text != null) {
                element.appendChild(text);
                return element;
            }
        }
        return null;
    }
    
    public IdFormat getFormatForBlockFragment(BlockFragment fragment, IdFormatDescriptor descriptor) {
        return getFormatForBlockFragment(fragment.getRange(), fragment.getBlock(), descriptor);
    }
    
    public IdFormat getFormatForBlockFragment(Range range, BlockElement block, IdFormatDescriptor descriptor) {
        Node node = getNodeWithSameFormat(range, block, descriptor);
        if (node != null) {
            return descriptor.createFormat(node);
        } else {
            return descriptor.createDefaultFormat();
        }
    }
    
    public boolean isFragmentFormatted(Range range, BlockElement block, IdFormat format) {
        Node node = getNodeWithSameFormat(range, block, format.getDescriptor());
        if (node != null) {
            return format.isApplied(node);
        } else {
            return format.isDefaultApplied();
        }
    }
    
    public IdFormat getFormatForBlockFragmentList(BlockFragmentList list, IdFormatDescriptor descriptor, boolean getCommonFormat) {
        return fragmentFormatProvider.getFormatForFragmentList(list, descriptor);
    }
    
    public Node getNodeWithSameFormat(Range range, BlockElement block, IdFormatDescriptor descriptor) {
        if ((range != null) && (block != null) && (descriptor != null)) {
            Node containerNode = block.getEditorKit().getBlockToolkit().getParagraphContainer(block);
            if (containerNode != null) {
                Node currentNode = getContainerNode(range);
                while ((currentNode != null) && (currentNode != containerNode)) {
                    if (descriptor.matches(currentNode)) {
                        return currentNode;
                    }
                    currentNode = currentNode.getParentNode();
                }
            }
        }
        return null;
    }
    
    public Node getNodeWithSameFormat(Node node, IdFormatDescriptor descriptor) {
        if ((node != null) && (descriptor != null)) {
            Node currentNode = node;
            while ((currentNode != null) && !editorKit.isBlock(currentNode)) {
                if (descriptor.matches(currentNode)) {
                    return currentNode;
                }
                currentNode = currentNode.getParentNode();
            }
        }
        return null;
    }
    
    Node getContainerNode(Range range) {
        if (range != null) {
            CharacterData textNode = RangeUtils.getTextNode(range);
            if (textNode != null) {
                return textNode;
            } else {
                Node startElement = RangeUtils.getStartElement(range);
                if (startElement != null) {
                    return startElement.getParentNode();
                } else {
                    Node endElement = RangeUtils.getEndElement(range);
                    if (endElement != null) {
                        return endElement.getParentNode();
                    } else {
                        Node commonElement = RangeUtils.getCommonElement(range);
                        if (commonElement != null) {
                            return commonElement.getParentNode();
                        } else if (range.getCollapsed()) {
                            return range.getStartContainer();
                        }
                    }
                } 
            }
        }
        return null;
    }

    public Node determineElementRefNode(Range range) {
        if (range != null) {
            CharacterData textNode = RangeUtils.getTextNode(range);
            if (textNode != null) {
                return textNode;
            } else {
                Node startElement = RangeUtils.getStartElement(range);
                if (startElement != null) {
                    return startElement;
                } else {
                    Node endElement = RangeUtils.getEndElement(range);
                    if (endElement != null) {
                        return endElement;
                    } else {
                        Node commonElement = RangeUtils.getCommonElement(range);
                        if (commonElement != null) {
                            return commonElement;
                        }
                    }
                } 
            }
        }
        return null;
    }

    public final ElementRange getNextInlineElementByCaret() {
        Caret caret = getCaret();
        if (caret != null) {
            if (caret.hasDot()) {
                RangePoint dot = caret.getDot();
                BlockElement dotBlock = caret.getDotBlock();
                if ((dotBlock != null) && !dotBlock.isReadOnly() && !dotBlock.isEmptyBlock()) {
                    ElementRange element = dotBlock.findElementRange(dot, true, SearchMode.NEXT);
                    if ((element != null) && !isInTrailingRange(dotBlock, element)) {
                        RangePoint outermost = findOutermostPoint(dotBlock, element);
                        if (outermost != null) {
                            element.setEndPoint(outermost);
                        }
                        return element;
                    }
                }
            }
        }
        return null;
    }
    
    private boolean isInTrailingRange(BlockElement block, ElementRange range) {
        ElementRange trailingRange = block.getTrailingRange();
        return (trailingRange != null) && trailingRange.containsRange(range);
    }
    
    // Follows adjacent combining marks and returns the point after the last one
    private RangePoint findOutermostPoint(BlockElement block, ElementRange range) {
        if ((block != null) && (range != null)) {
            ElementRange markRange = findAdjacentMarkRange(block, range);
            if (markRange != null) {
                for (;;) {
                    ElementRange next = findAdjacentMarkRange(block, markRange);
                    if (next != null) {
                        markRange = next;
                    } else {
                        return markRange.getStartPoint();
                    }
                }
            }
        }
        return null;
    }
    
    private ElementRange findAdjacentMarkRange(BlockElement block, ElementRange range) {
        ElementRange resultRange = block.getRangeAt(range.getStartPoint(), true);
        if (matches(resultRange, MARK)) {
            return resultRange;
        }
        return null;
    }
    
    public final BlockFragment getPreviousInlineElementByCaret() {
        Caret caret = getCaret();
        if (caret != null) {
            if (caret.hasDot()) {
                RangePoint dot = caret.getDot();
                BlockElement dotBlock = caret.getDotBlock();
                if ((dotBlock != null) && !dotBlock.isReadOnly() && !dotBlock.isEmptyBlock()) {
                    ElementRange range = findInlineElement(dotBlock, dot, false);
                    if (range == null) {
                       range = dotBlock.findElementRange(dot, false, SearchMode.PREVIOUS);
                    }
                    if (range != null) {
                        BlockFragment result = new BlockFragment();
                        result.setBlock(dotBlock);
                        result.setRange(range);
                        return result;
                    }
                }
            }
        }
        return null;
    }
    
    // Spans up to four spaces or plain NBSPs before the dot
    final Range getSpaceRunAroundDot() {
        Caret caret = getCaret();
        if (caret != null) {
            if (caret.hasDot()) {
                RangePoint dot = caret.getDot();
                BlockElement dotBlock = caret.getDotBlock();
                if ((dotBlock != null) && !dotBlock.isEmptyBlock()) {
                    ElementRange previousRange = dotBlock.getRangeAt(dot, false);
                    if (isSpaceOrNBSP(previousRange, true)) {
                        ElementRange resultRange = previousRange;
                        ElementRange olderRange = dotBlock.getRangeAt(previousRange.getEndPoint(), false);
                        if (isSpaceOrNBSP(olderRange, true)) {
                            resultRange = olderRange;
                            ElementRange evenOlderRange = dotBlock.getRangeAt(olderRange.getEndPoint(), false);
                            if (isSpaceOrNBSP(evenOlderRange, true)) {
                                resultRange = evenOlderRange;
                                ElementRange mostOldRange = dotBlock.getRangeAt(evenOlderRange.getEndPoint(), false);
                                if (isSpaceOrNBSP(mostOldRange, true)) {
                                    resultRange = mostOldRange;
                                }
                            }
                        }
                        return new ElementRange(resultRange.getStartContainer(), resultRange.getStartOffset(), dot.getNode(), dot.getOffset());
                    }
                }
            }
        }
        return null;
    }
    
    private ElementRange findInlineElement(BlockElement block, RangePoint point, boolean fromStart) {
        if ((block != null) && (point != null)) {
            if (fromStart) {
                ElementRange range = block.findRangeBefore(point.getNode(), point.getOffset(), SearchMode.BOUNDARY);
                if (range != null) {
                    return editorKit.getEditableElementIterator().findNext(range.getEndContainer(), range.getEndOffset(), SearchMode.PREVIOUS, null, point.getNode(), point.getOffset());
                } else {
                    return editorKit.getEditableElementIterator().findNext(block.getStartContainer(), block.getStartOffset(), SearchMode.PREVIOUS, null, point.getNode(), point.getOffset());
                }
            } else {
                ElementRange range = block.findRangeAfter(point.getNode(), point.getOffset(), SearchMode.BOUNDARY);
                if (range != null) {
                    return editorKit.getEditableElementIterator().findPrevious(range.getStartContainer(), range.getStartOffset(), SearchMode.PREVIOUS, null, point.getNode(), point.getOffset());
                } else {
                    return editorKit.getEditableElementIterator().findPrevious(block.getEndContainer(), block.getEndOffset(), SearchMode.PREVIOUS, null, point.getNode(), point.getOffset());
                }
            }
        }
        return null;
    }
    
    public Font getUsedFontByCaret() {
        Caret caret = getCaret();
        if ((caret != null) && caret.hasDot()) {
            return caret.getDotBoxView().getFont().toAwtFont();
        }
        if ((caret != null) && caret.hasSelection()) {
            Node selectionNode = caret.getSelection().getNode();
            if (selectionNode != null) {
                BoxView boxView = getComponent().getViewRoot().findBoxView(selectionNode);
                return ((boxView != null) ? boxView.getFont().toAwtFont() : null);
            }
        }
        return null;
    }
    
    public final boolean isSpace(Range range) {
        return (getSingleChar(range) == ' ');
    }
    
    public final boolean isNBSP(Range range) {
        return (getSingleChar(range) == '\u00A0');
    }
    
    public final boolean isNBSP(Range range, boolean trueIfPlainNBSP) {
        return (getSingleChar(range) == '\u00A0') && (!trueIfPlainNBSP || !isRoNBSPFormatted(RangeUtils.getFormatNode(range)));
    }
    
    public final boolean isSpaceOrNBSP(Range range) {
        return matches(range, SPACE_OR_NBSP);
    }
    
    public final boolean isSpaceOrNBSP(Range range, boolean trueIfSpaceOrPlainNBSP) {
        if (!trueIfSpaceOrPlainNBSP) {
            return matches(range, SPACE_OR_NBSP);
        } else {
            char value = getSingleChar(range);
            return (value == ' ') || (value == '\u00A0' && !isRoNBSPFormatted(RangeUtils.getFormatNode(range)));
        }
    }
    
    public final boolean isLetterOrDigit(Range range) {
        return matches(range, StringUtil.LETTER_OR_DIGIT);
    }
    
    public final boolean isPunctuation(Range range) {
        return matches(range, PUNCTUATION);
    }
    
    public final boolean isBracket(Range range) {
        return matches(range, BRACKET);
    }
    
    public final boolean isReplacedElement(Range range) {
        return editorKit.isReplacedElement(RangeUtils.getStartElement(range));
    }
    
    public final boolean isLineBreakElement(Range range) {
        return editorKit.isLineBreakElement(range);
    }

    public boolean isSingleNBSP(Range range) {
        if (isNBSP(range, true)) {
            return editorKit.getBlockToolkit().determineBlock(range.getStartContainer(), range.getStartOffset()).isEmptyBlock();
        }
        return false;
    }

    private boolean matches(Range range, StringUtil.CharMatcher filter) {
        return ((filter != null) && filter.matches(getSingleChar(range)));
    }
    
    private char getSingleChar(Range range) {
        if (range != null) {
            CharacterData textNode = RangeUtils.getTextNode(range);
            if (textNode != null) {
                int startOffset = range.getStartOffset();
                if ((range.getEndOffset() - startOffset) == 1) {
                    return textNode.getNodeValue().charAt(startOffset);
                }
            }
        }
        return '\0';
    }
    
    public boolean contains(BlockElement block, Range range, FragmentFilter filter, boolean useRangeOnly) {
        return editorKit.getEditableElementIterator().containsElements(block, range, SearchMode.CONTAINED, filter, false, useRangeOnly);
    }

    public boolean contains(Range range, RangeFilter filter, boolean useRangeOnly) {
        return editorKit.getEditableElementIterator().containsElements(range, SearchMode.CONTAINED, filter, false, useRangeOnly);
    }

    public final void normalizePosition(RangePoint point, BlockElement block, boolean ignoreChanges) {
        if (point != null) {
            if (block == null) {
                block = editorKit.getBlockToolkit().determineBlock(point);
            }
            ElementRange paragraphStart = block.getLeadingRange();
            if (paragraphStart != null) {
                point.assign(paragraphStart.getStartPoint());
            }
            ElementRange previousRange = block.getRangeBefore(point);
            if (previousRange == null) {
                if (ignoreChanges) {
                    point.assign(block.getStartContainer(), block.getStartOffset());
                } else {
                    movePointOut(block, point, true, false);
                }
            } else {
                ElementRange nextRange = block.getRangeAfter(point);
                if (nextRange == null) {
                    if (ignoreChanges) {
                        point.assign(block.getEndContainer(), block.getEndOffset());
                    } else {
                        movePointOut(block, point, false, false);
                    }
                } else {
                    point.assign(RangePoint.between(previousRange.getStartPoint(), nextRange.getEndPoint()));
                }
            }
        }
    }
    
    private void movePointOut(BlockElement block, RangePoint point, boolean start, boolean ignoreChanges) {
        Node node = point.getNode();
        int index = point.getOffset();
        Node container = block.getContainerNode();
        if (start) {
            while ((node != null) && (node != container)) {
                if ((index == 0) || (!NodeUtils.isLeaf(node) && !hasContentInSiblings(NodeUtils.childAt(node, index - 1), true, ignoreChanges))) {
                    if (!editorKit.isGeneratedContentBeforeInline(node)) {
                        index = NodeUtils.indexOf(node);
                        node = node.getParentNode();
                        continue;
                    }
                }
                break;
            }
        } else {
            while ((node != null) && (node != container)) {
                if ((index == RangePoint.nodeLength(node)) || (!NodeUtils.isLeaf(node) && !hasContentInSiblings(NodeUtils.childAt(node, index), false, ignoreChanges))) {
                    if (!editorKit.isGeneratedContentAfterInline(node)) {
                        index = NodeUtils.indexOf(node) + 1;
                        node = node.getParentNode();
                        continue;
                    }
                }
                break;
            }
        }
        point.assign(node, index);
    }

    final void normalizeRangeBoundaries(BlockElement block, Range range, boolean ignoreChanges) {
        RangePoint start = RangePoint.fromRange(range, true);
        movePointOut(block, start, true, ignoreChanges);
        range.setStart(start.getNode(), start.getOffset());
        RangePoint end = RangePoint.fromRange(range, false);
        movePointOut(block, end, false, ignoreChanges);
        range.setEnd(end.getNode(), end.getOffset());
    }
    
    public final void minimizeRange(Range range) {
        if (range != null) {
            Range startBlock = editorKit.getEditableBlockElement(new RangePoint(range.getStartContainer(), range.getStartOffset()));
            if (startBlock instanceof BlockElement) {
                minimizeRange(range, (BlockElement) startBlock, true, false);
            }
            Range endBlock = editorKit.getEditableBlockElement(new RangePoint(range.getEndContainer(), range.getEndOffset()));
            if (endBlock instanceof BlockElement) {
                minimizeRange(range, (BlockElement) endBlock, false, true);
            }
        }
    }
    
    public void minimizeRange(Range range, BlockElement block, boolean minimizeStart, boolean minimizeEnd) {
        if (minimizeStart) {
            RangePoint start = findStartPoint(range.getStartContainer(), range.getStartOffset(), block);
            RangePoint end = findEndPoint(start.getNode(), start.getOffset(), block);
            RangeUtils.setRangeBoundary(range, end, true);
        }
        if (minimizeEnd) {
            RangePoint end = findEndPoint(range.getEndContainer(), range.getEndOffset(), block);
            RangePoint start = findStartPoint(end.getNode(), end.getOffset(), block);
            RangeUtils.setRangeBoundary(range, start, false);
        }
    }
    
    private RangePoint findStartPoint(Node node, int offset, BlockElement block) {
        ElementRange afterRange = block.getRangeAfter(node, offset);
        if (afterRange != null) {
            return afterRange.getStartPoint();
        }
        RangePoint result = new RangePoint(node, offset);
        if (block.isAtBlockStart(result)) {
            return block.getEndPoint();
        } else {
            return result;
        }
    }
    
    private RangePoint findEndPoint(Node node, int offset, BlockElement block) {
        ElementRange beforeRange = block.getRangeBefore(node, offset);
        if (beforeRange != null) {
            return beforeRange.getEndPoint();
        }
        RangePoint result = new RangePoint(node, offset);
        if (block.isAtBlockEnd(result)) {
            return block.getStartPoint();
        } else {
            return result;
        }
    }
    
    final boolean hasNoContentAround(Node node) {
        if (node != null) {
            return !hasContentInSiblings(node.getPreviousSibling(), true, true) && !hasContentInSiblings(node.getNextSibling(), false, true);
        }
        return false;
    }
    
    private boolean hasContentInSiblings(Node sibling, boolean previous, boolean ignoreChanges) {
        while (sibling != null) {
            if (!isContentNode(sibling, ignoreChanges)) {
                return true;
            }
            sibling = (previous ? sibling.getPreviousSibling() : sibling.getNextSibling());
        }
        return false;
    }
    
    private boolean isContentNode(Node node, boolean ignoreChanges) {
        switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return StringUtil.isBlank(node.getNodeValue());
            case Node.ELEMENT_NODE:
                if (ignoreChanges) {
                    ChangeConfig changeConfig = editorKit.getChangeToolkit().getChangeConfig();
                    if (changeConfig != null) {
                        return changeConfig.isTrackedNode(node);
                    }
                }
                break;
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                return true;
        }
        return false;
    }
    
    public final BlockFragmentList getBlockFragmentList(BlockElement block, RangePoint dot) {
        if ((block != null) && (dot != null)) {
            ElementRange before = block.getRangeBefore(dot);
            if ((before != null) && !RangeUtils.isImageRange(before) && !editorKit.isLineBreakElement(before)) {
                return createSingleFragmentList(block, before.getStartPoint());
            } else {
                ElementRange after = block.getRangeAfter(dot);
                if ((after != null) && !RangeUtils.isTableRange(after)) {
                    return createSingleFragmentList(block, after.getEndPoint());
                } else {
                    return createSingleFragmentList(block, dot);
                }
            }
        }
        return null;
    }
    
    private final BlockFragmentList createSingleFragmentList(BlockElement block, RangePoint point) {
        BlockFragmentList result = new BlockFragmentList(new ArrayList(1));
        result.setBlock(block);
        result.add(new ElementRange(point, point));
        result.setCollapsedRange(new ElementRange(point, point));
        return result;
    }
    
    public final BlockFragmentList getSingleCollapsedBFL(ElementList list) {
        if ((list != null) && (list.getSize() == 1)) {
            Object element = list.getElementAt(0);
            if (element instanceof BlockFragmentList) {
                BlockFragmentList bfl = (BlockFragmentList) element;
                Range range = bfl.getRange();
                if ((range != null) && range.getCollapsed()) {
                    return bfl;
                }
            }
        }
        return null;
    }
    
    public final BlockFragmentListCollector createBlockFragmentListCollector() {
        return (BlockFragmentListCollector) blockFragmentCollector.clone();
    }
    
    public void collectBlockFragmentLists(Range range, Collection result, boolean traverse) {
        blockFragmentCollector.collect(range, result, traverse);
    }

    public void collectBlockFragmentLists(Range[] ranges, Collection result, boolean traverse) {
        blockFragmentCollector.collect(ranges, result, traverse);
    }
    
    public final InlineFragmentCollector createInlineFragmentCollector() {
        return (InlineFragmentCollector) inlineFragmentCollector.clone();
    }

    public void collectFragments(BlockElement block, Range range, Collection result, boolean useRangeOnly) {
        inlineFragmentCollector.collect(block, range, result, useRangeOnly);
    }

    public boolean isRestrictedElement(ElementRange range, RestrictionMode restrictionMode) {
        return (range != null) && editorKit.isRestrictedNode(range.getNode(), false, restrictionMode);
    }

    public void removeRestrictedFragments(List fragments, RestrictionMode restrictionMode) {
        for (int i = fragments.size() - 1; i >=0; i--) {
            ElementRange range = (ElementRange) fragments.get(i);
            if (editorKit.isRestrictedNode(range.getNode(), false, restrictionMode)) {
                fragments.remove(i);
            }
        }
    }
    
    public boolean containsRestrictedFragment(BlockElement block, List fragments, RestrictionMode restrictionMode) {
        for (int i = fragments.size() - 1; i >=0; i--) {
            ElementRange range = (ElementRange) fragments.get(i);
            if (editorKit.isRestrictedNode(range.getNode(), false, restrictionMode)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInlineInsertionPrevented(BlockElement block, Node node, int offset) {
        ElementRange beforeRange = block.getRangeBefore(node, offset);
        ElementRange afterRange = block.getRangeAfter(node, offset);
        if ((beforeRange != null) && (afterRange != null)) {
            Node beforeNode = beforeRange.getNode();
            Node afterNode = afterRange.getNode();
            if (editorKit.isRestrictedNode(beforeNode, false, RestrictionMode.INLINE) && editorKit.isRestrictedNode(afterNode, false, RestrictionMode.INLINE)) {
                return editorKit.isInsertionPrevented(beforeNode, true) || editorKit.isInsertionPrevented(afterNode, false);
            }
        } else if (beforeRange != null) {
            Node beforeNode = beforeRange.getNode();
            if (editorKit.isRestrictedNode(beforeNode, false, RestrictionMode.INLINE)) {
                return editorKit.isInsertionPrevented(beforeNode, true);
            }
        } else if (afterRange != null) {
            Node afterNode = afterRange.getNode();
            if (editorKit.isRestrictedNode(afterNode, false, RestrictionMode.INLINE)) {
                return editorKit.isInsertionPrevented(afterNode, false);
            }
        }
        return false;
    }
    
    final class BlockFragmentListElementList extends AbstractCaretElementList {
        @Override
        protected void listChanged(List list) {
        }
        
        @Override
        protected void collectForDot(Caret caret, List targetList) {
            BlockFragmentList list = getBlockFragmentList(caret.getDotBlock(), caret.getDot());
            if (list != null) {
                targetList.add(list);
            }
        }

        @Override
        protected void collectForSelection(Caret caret, List targetList) {
            if (caret.getSelectionType() == 1) {
                collectBlockFragmentLists(caret.getWordSelection(), targetList, false);
            } else {
                collectBlockFragmentLists(caret.getSelectionList(), targetList, false);
            }
        }
    }
    
    // Actions

    public static class InsertTextAction extends EditorAction {
        private ElementEditabilityRequirement editability = new ElementEditabilityRequirement();
        
        public InsertTextAction(String name, XMLEditorKit editorKit, String commandKey) {
            this(name, editorKit, commandKey, null);
        }

        public InsertTextAction(String name, XMLEditorKit editorKit, String commandKey, String description) {
            super(name, true, editorKit, commandKey, 39);
            setDescription(description);
            editability.setEditorKit(editorKit);
            addRequirement(editability);
        }

        @Override
        public void onAttach() {
            super.onAttach();
            editability.setElementList(getActiveEditorKit().getBlockFragmentLists());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            editability.setElementList(null);
        }
        
        @Override
        protected void performAction(ActionEvent event) {
            insertText(getTextToInsert(event));
        }

        protected void insertText(String text) {
            if (StringUtil.hasText(text)) {
                XMLEditorKit editorKit = getEditorKit();
                if (editorKit != null) {
                    InsertEdit edit = new InsertEdit(editorKit);
                    edit.setText(text);
                    edit.setPresentationName(getPresentationName());
                    edit.setReplaceSelection(true);
                    edit.setCaretMode(1);           
                    edit.setFlags(3);
                    edit.apply();
                    edit.finish();
                }
            }
        }
        
        private String getTextToInsert(ActionEvent event) {
            String presentationName = getDescription();
            
            if (StringUtil.hasText(presentationName)) {
                return presentationName;
            }
            
            String commandKey = event.getActionCommand();
            
            if (StringUtil.hasText(commandKey)) {
                return commandKey;
            } 
            
            return null;
        }
    }
    
    /**
     * Inserts typed text as undoable typing edits.
     */
    public static class TypingAction extends CaretAction {
        private RangePoint lastDot;
        
        private int lastCaretType;

        private boolean lastTypedSeparator;
        
        public TypingAction(String name, XMLEditorKit editorKit, String commandKey) {
            super(name, true, editorKit, commandKey);
        }
        
        @Override
        protected void onAttach() {
            super.onAttach();
            InsertEdit edit = getEdit();
            edit.setCaretMode(1);
            edit.setDirection(1);
            edit.setUnit(1);
            edit.setFlags(3);            
            edit.apply();
            edit.setSource(this);
        }
        
        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            Caret caret = getEditorCaret();
            String eventString =  event.getActionCommand();
            InsertEdit edit = getEdit();
            if (StringUtil.hasText(eventString)) {
                Object autoModeId = editorKit.getUndoableEditManager().getAutoModeId();
                boolean separator = StringUtil.containsAnyOf(eventString, StringUtil.SEPARATOR_CHARS);
                int caretType = caret.getCaretType();
                RangePoint dot = caret.getDot();
                    
                if ((separator != lastTypedSeparator) || (caretType != lastCaretType) || (caretType == 2) || !RangePoint.samePoint(dot, lastDot) || !ObjectUtils.equal(autoModeId, edit.getMergeKey())) {
                    lastDot = null;
                    lastTypedSeparator = separator;
                    lastCaretType = caretType;
                    edit.startNewGroup();
                }
                
                edit.setText(eventString);
                edit.setPresentationName("Typing");
                edit.finish();

                lastDot = caret.getDot();
            }
        }
    }

    public static class DeleteNextCharacterAction extends EditorAction {
        private static final String[] SPACE_OR_NBSP_TEXT = new String[] {StringUtil.SPACE, StringUtil.NBSP};
        
        private RangePoint lastDot;
        
        private int lastCaretType;

        private boolean lastEndsWithSpace;
        
        public DeleteNextCharacterAction(String name, boolean supportedOnly, XMLEditorKit editorKit, String commandKey) {
            super(name, supportedOnly, editorKit, commandKey, 39);
        }

        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            Caret caret = getEditorCaret();
            if (editorKit != null) {
                ElementRange range = editorKit.getInlineToolkit().getNextInlineElementByCaret();
                if (range != null) {
                    try {
                        Object autoModeId = editorKit.getUndoableEditManager().getAutoModeId();
                        int caretType = caret.getCaretType();
                        RangePoint dot = caret.getDot();
                        boolean endsWithSpace = range.endsWithAny(SPACE_OR_NBSP_TEXT);
                        DeleteEdit edit = new DeleteEdit(editorKit);
                        edit.setRange(range);
                        edit.setFlags(3);
                        edit.setDirection(1);
                        edit.setUnit(1);
                        edit.setSource(this);
                        edit.apply();
                        if ((endsWithSpace != lastEndsWithSpace) || (caretType != lastCaretType) || (caretType == 2) || !RangePoint.samePoint(dot, lastDot) || !ObjectUtils.equal(autoModeId, this)) {
                            edit.startNewGroup();                       
                        }
                        edit.finish(); 
                        lastDot = caret.getDot();
                        lastCaretType = caret.getCaretType();
                        lastEndsWithSpace = endsWithSpace;
                    } catch (Exception e) {
                        editorKit.getLog().throwable(e, "Unable to delete next character");
                    }
                }
            }
        }
    }

    public static class DeletePreviousCharacterAction extends EditorAction {
        private static final String[] SPACE_OR_NBSP_TEXT = new String[] {StringUtil.SPACE, StringUtil.NBSP};
        
        private RangePoint lastDot;
        
        private int lastCaretType;

        private boolean lastEndsWithSpace;
        
        public DeletePreviousCharacterAction(String name, boolean supportedOnly, XMLEditorKit editorKit, String commandKey) {
            super(name, supportedOnly, editorKit, commandKey, 39);
            setSelectionAllowed(false);
        }

        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            Caret caret = getEditorCaret();
            if (editorKit != null) {
                BlockFragment fragment = editorKit.getInlineToolkit().getPreviousInlineElementByCaret();
                if (fragment != null) {
                    try {
                        BlockElement block = fragment.getBlock();
                        ElementRange range = fragment.getRange();
                        applyInlineFormatsAt(editorKit, block, range);
                        Object autoModeId = editorKit.getUndoableEditManager().getAutoModeId();
                        int caretType = caret.getCaretType();
                        RangePoint dot = caret.getDot();
                        boolean endsWithSpace = range.endsWithAny(SPACE_OR_NBSP_TEXT);
                        DeleteEdit edit = new DeleteEdit(editorKit);
                        edit.setRange(range);
                        edit.setDirection(1);
                        edit.setUnit(1);
                        edit.setSource(this);
                        edit.apply();
                        if ((endsWithSpace != lastEndsWithSpace) || (caretType != lastCaretType) || (caretType == 2) || !RangePoint.samePoint(dot, lastDot) || !ObjectUtils.equal(autoModeId, this)) {
                            edit.startNewGroup();
                        }
                        edit.finish(); 
                        lastDot = caret.getDot();
                        lastCaretType = caret.getCaretType();
                        lastEndsWithSpace = endsWithSpace;
                    } catch (Exception e) {
                        editorKit.getLog().throwable(e, "Unable to delete previous character");
                    }
                }
            }
        }
        
        private void applyInlineFormatsAt(XMLEditorKit editorKit, BlockElement block, ElementRange range) {
            if ((block != null) && (range != null)) {
                ElementRange containerRange = getContainerRange(range);
                InlineToolkit toolkit = editorKit.getInlineToolkit();
                for (int i = 0, count = toolkit.getInlineFormatCount(); i < count; i++) {
                    IdFormat format = toolkit.getInlineFormat(i);
                    IdFormat blockFormat = toolkit.getFormatForBlockFragment(containerRange, block, format.getDescriptor());
                    if (blockFormat != null) {
                        format.setValue(blockFormat.getValue());
                    }
                }
            }
        }
        
        private ElementRange getContainerRange(ElementRange range) {
            Node anchorNode = range.getAnchorNode();
            if (anchorNode != null) {
                RangePoint anchorPoint = RangePoint.of(anchorNode);
                return new ElementRange(anchorPoint, anchorPoint);
            } else {
                return range;
            }
        }
    }

    public static class InsertTabAction extends InsertTextAction {
        public InsertTabAction(String name, boolean supportedOnly, XMLEditorKit editorKit, String commandKey) {
            super(name, editorKit, commandKey, "    ");
        }
    }
    
    public static class DeleteRangeAction extends EditorAction {
        public DeleteRangeAction(String name, boolean supportedOnly, XMLEditorKit editorKit, String commandKey) {
            super(name, supportedOnly, editorKit, commandKey, 39);
        }

        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                Range range = editorKit.getInlineToolkit().getSpaceRunAroundDot();
                if (range != null) {
                    DeleteEdit edit = new DeleteEdit(editorKit);
                    edit.setRange(range);
                    edit.apply();
                    edit.finish();
                }
            }
        }
    }
    
    public static class InsertLineBreakAction extends CaretAction {
        public InsertLineBreakAction(String name, XMLEditorKit editorKit, String commandKey) {
            super(name, true, editorKit, commandKey);
            setSelectionAllowed(false);
        }

        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                Element brElement = editorKit.createDefaultLineBreakElement();
                insertNode(brElement, getPresentationName());
            }
        }
    }

    public static class InsertRoNBSPAction extends EditorAction {
        private ElementEditabilityRequirement editability = new ElementEditabilityRequirement();
        
        public InsertRoNBSPAction(String name, XMLEditorKit editorKit, String commandKey) {
            super(name, true, editorKit, commandKey, 39);
            editability.setEditorKit(editorKit);
            addRequirement(editability);
        }

        @Override
        public void onAttach() {
            super.onAttach();
            editability.setElementList(getActiveEditorKit().getBlockFragmentLists());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            editability.setElementList(null);
        }
        
        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                InsertEdit edit = new InsertEdit(editorKit);
                edit.setNode(editorKit.getInlineToolkit().createRoNBSP());
                edit.setPresentationName(getPresentationName());
                edit.setReplaceSelection(true);
                edit.setCaretMode(1);           
                edit.setFlags(3);
                edit.apply();
                edit.finish();
            }
        }
    }

    public static class SelectWordAction extends EditorAction {
        private final boolean backward;

        public SelectWordAction(String name, boolean supportStateAction, XMLEditorKit editorKit, String commandKey, boolean backward) {
            super(name, supportStateAction, editorKit, commandKey, 39);
            this.backward = backward;
            setDescription(ColorResources.getDescription(backward));
        }

        @Override
        protected void performAction(ActionEvent event) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                Range[] wordRange = findWordRange(editorKit.getInlineToolkit(), editorKit.getCaret(), editorKit.getComponent());
                if (wordRange != null) {
                    DeleteEdit edit = new DeleteEdit(editorKit);
                    edit.setRanges(wordRange);
                    edit.setExtend(true);
                    edit.setPresentationName(getPresentationName());
                    edit.apply();
                    if (!backward) {
                        edit.setFlags(3);
                    }
                    edit.finish();
                }
            }
        }

        private Range[] findWordRange(InlineToolkit toolkit, Caret caret, EditorComponent component) {
            if ((toolkit != null) && (caret != null) && (component != null)) {
                if (caret.hasSelection()) {
                    return caret.getSelectionList();
                } else if (caret.hasDot()) {
                    CharSequenceView sequence = component.getViewCharSequence();
                    int dotIndex = caret.getDotIndex();
                    BreakIterator breakIterator = toolkit.getWordBreakIterator();
                    TextSpan containingWord = StringUtil.findWordAt(sequence, dotIndex, breakIterator);
                    if ((containingWord != null) && (dotIndex > containingWord.start) && (dotIndex < containingWord.getEnd())) {
                        if (backward) {
                            return makeRange(sequence.getBeforePoint(containingWord.start), caret.getDot());
                        } else {
                            return makeRange(caret.getDot(), sequence.getAfterPoint(containingWord.getEnd() - 1));
                        }
                    }
                    TextSpan previousWord = StringUtil.findPrecedingWord(sequence, dotIndex, breakIterator);
                    if ((previousWord != null) && (dotIndex != previousWord.start)) {
                        if (backward) {
                            int tmpWordStart = StringUtil.findWordEndAfter(sequence, previousWord.start, breakIterator);
                            if (tmpWordStart != previousWord.start) {
                                TextSpan tmpWord = StringUtil.findWordAt(sequence, tmpWordStart, breakIterator);
                                if (tmpWord != null) {
                                    return makeRange(sequence.getBeforePoint(tmpWord.getEnd()), caret.getDot());
                                }
                            }
                        } else {
                            TextSpan nextWord = StringUtil.findWordAt(sequence, previousWord.getEnd(), breakIterator);
                            if (nextWord != null) {
                                return makeRange(caret.getDot(), sequence.getAfterPoint(nextWord.getStart()));
                            }
                        }
                    }
                    SelectionManager selectionManager = caret.getSelectionManager();
                    if (backward) {
                        return makeRange(selectionManager.getRangeForDescriptor(caret.getCurrentSelectionDescriptor(false), false, true), caret.getDot()); 
                    } else {
                        return makeRange(caret.getDot(), selectionManager.getRangeForDescriptor(caret.getCurrentSelectionDescriptor(false), true, true));
                    }
                }
            }
            return null;
        }
        
        private Range[] makeRange(RangePoint start, RangePoint end) {
            if ((end != null) && (end.compareTo(start) > 0)) {
                return new Range[] {new ElementRange(start, end)};
            } else {
                return null;
            }
        }
    }

    public static class BlockFragmentFormatAction extends FormatAction {
        private ElementEditabilityRequirement editability = new ElementEditabilityRequirement();
        
        public BlockFragmentFormatAction(String name, boolean supportStateAction, XMLEditorKit editorKit, String commandKey, IdFormat format, IdFormat alternativeFormat, boolean toggle) {
            super(name, supportStateAction, editorKit, commandKey, format, alternativeFormat, toggle, new BlockFragmentPolicy(), editorKit.getInlineToolkit().getBlockFragmentLists());
            setSelectionAllowed(false);
            getFormatOperation().setChangeRecorder(editorKit.getChangeToolkit().getRecorder());
            editability.setEditorKit(editorKit);
            addRequirement(editability);
        }

        @Override
        public void onAttach() {
            super.onAttach();
            editability.setElementList(getActiveEditorKit().getBlockFragmentLists());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            editability.setElementList(null);
        }
    }

    public static class BlockFragmentFormatChoiceAction extends FormatChoiceAction {
        private ElementEditabilityRequirement editability = new ElementEditabilityRequirement();
        
        public BlockFragmentFormatChoiceAction(String name, boolean supportStateAction, XMLEditorKit editorKit, String commandKey, IdFormat format, FormatChoice choice) {
            super(name, supportStateAction, editorKit, commandKey, format, choice, new BlockFragmentPolicy(), editorKit.getInlineToolkit().getBlockFragmentLists());
            getFormatOperation().setChangeRecorder(editorKit.getChangeToolkit().getRecorder());
            editability.setEditorKit(editorKit);
            addRequirement(editability);
        }

        @Override
        public void onAttach() {
            super.onAttach();
            editability.setElementList(getActiveEditorKit().getBlockFragmentLists());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            editability.setElementList(null);
        }
    }

    public static class InlineElementFormatAction extends FormatAction {
        private ElementEditabilityRequirement editability = new ElementEditabilityRequirement();
        
        public InlineElementFormatAction(String name, boolean supportStateAction, XMLEditorKit editorKit, String commandKey, IdFormat format, IdFormat alternativeFormat, boolean toggle) {
            super(name, supportStateAction, editorKit, commandKey, format, alternativeFormat, toggle, new InlineElementPolicy(), editorKit.getInlineToolkit().getInlineElementElementList());
            getFormatOperation().setChangeRecorder(editorKit.getChangeToolkit().getRecorder());
            editability.setEditorKit(editorKit);
            addRequirement(editability);
        }
        
        @Override
        public void onAttach() {
            super.onAttach();
            editability.setElementList(getActiveEditorKit().getInlineElementElementList());
        }
        
        @Override
        public void onDetach() {
            super.onDetach();
            editability.setElementList(null);
        }
    }   

    public static class InlineElementFormatChoiceAction extends FormatChoiceAction {
        private ElementEditabilityRequirement editability = new ElementEditabilityRequirement();
        
        public InlineElementFormatChoiceAction(String name, boolean supportStateAction, XMLEditorKit editorKit, String commandKey, IdFormat format, FormatChoice choice) {
            super(name, supportStateAction, editorKit, commandKey, format, choice, new InlineElementPolicy(), editorKit.getInlineToolkit().getInlineElementElementList());
            getFormatOperation().setChangeRecorder(editorKit.getChangeToolkit().getRecorder());
            editability.setEditorKit(editorKit);
            addRequirement(editability);
        }
        
        @Override
        public void onAttach() {
            super.onAttach();
            editability.setElementList(getActiveEditorKit().getInlineElementElementList());
        }
        
        @Override
        public void onDetach() {
            super.onDetach();
            editability.setElementList(null);
        }
    }   
    
    // Utility Classes
    
    static final class SpaceOrNbspMatcher implements StringUtil.CharMatcher {
        @Override
        public boolean matches(char c) {
            switch (c) {
                case ' ':
                case '\u00A0': {
                    return true;
                }
            }
            return false;
        }        
    }

    static final class PunctuationMatcher implements StringUtil.CharMatcher {
        @Override
        public boolean matches(char c) {
            switch (c) {
                case '.':
                case ',':
                case ':':
                case ';':
                case '?':
                case '!':
                    return true;
            }
            return false;
        }
    }

    static final class BracketMatcher implements StringUtil.CharMatcher {
        @Override
        public boolean matches(char c) {
            switch (c) {
                case '(':
                case ')':
                case '[':
                case ']':
                case '{':
                case '}':
                    return true;
            }
            return false;
        }
    }

    static final class MarkMatcher implements StringUtil.CharMatcher {
        @Override
        public boolean matches(char c) {
            switch (Character.getType(c)) {
                case Character.NON_SPACING_MARK:
                case Character.COMBINING_SPACING_MARK:
                case Character.ENCLOSING_MARK:
                    return true;
            }
            return false;
        }        
    }
    
    static final class NonBlankFilter implements FragmentFilter, RangeFilter {
        @Override
        public boolean accept(BlockElement block, ElementRange fragment) {
            return accept(fragment);
        }

        @Override
        public boolean accept(Range range) {
            String text = RangeUtils.getText(range);
            if (text != null) {
                for (int i = 0, len = text.length(); i < len; i++) {
                    switch (text.charAt(i)) {
                        case ' ':
                        case '\u00A0':
                        case '\t':
                        case '\n':
                        case '\u000B':
                        case '\f':
                        case '\r': {
                            break; // skip whitespace
                        }
                        default: {
                            return true; // Return on first content character
                        }
                    }
                }
                return false;
            } else {
                return ((RangeUtils.isEmptyRange(range) || RangeUtils.isImageRange(range) || RangeUtils.isTableRange(range)));
            }
        }
    }
    
    static final class WordFilter implements FragmentFilter, RangeFilter {
        @Override
        public boolean accept(BlockElement block, ElementRange fragment) {
            return accept(fragment);
        }
        
        @Override
        public boolean accept(Range range) {
            return StringUtil.consistsOf(RangeUtils.getText(range), StringUtil.WORD_CHARS);
        }
    }

    public static final class DeleteNextCharacterEnabler extends EditEnabler {
        private XMLEditorKit editorKit;

        public DeleteNextCharacterEnabler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }
        
        @Override
        public boolean isEnabled() {
            Caret caret = editorKit.getCaret();
            if (caret.hasDotOnly()) {
                InlineToolkit toolkit = editorKit.getInlineToolkit();
                if (toolkit.getNextInlineElementByCaret() != null) {
                    editorKit.invokeAction("delete-next-character");
                    return true;
                }
            }
            return false;
        }
    }

    public static final class DeletePreviousCharacterEnabler extends EditEnabler {
        private XMLEditorKit editorKit;

        public DeletePreviousCharacterEnabler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }
        
        @Override
        public boolean isEnabled() {
            Caret caret = editorKit.getCaret();
            if (caret.hasDot()) {
                InlineToolkit toolkit = editorKit.getInlineToolkit();
                if (toolkit.getPreviousInlineElementByCaret() != null) {
                    editorKit.invokeAction("delete-previous-character");
                    return true;
                }
            }
            return false;
        }
    }

    public static final class InsertTabEnabler extends EditEnabler {
        private XMLEditorKit editorKit;

        public InsertTabEnabler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }
        
        @Override
        public boolean isEnabled() {
            Caret caret = editorKit.getCaret();
            if (caret != null) {
                if (caret.hasDotOnly() && !caret.isDotAtBlockStart() && !caret.isElementDot()) {
                    editorKit.invokeAction("insert-tab");
                    return true;
                }
            }
            return false;
        }
    }

    public static final class DeleteTabEnabler extends EditEnabler {
        private XMLEditorKit editorKit;

        public DeleteTabEnabler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }
        
        @Override
        public boolean isEnabled() {
            Caret caret = editorKit.getCaret();
            if (caret.hasDotOnly() && !caret.isDotAtBlockStart()) {
                InlineToolkit toolkit = editorKit.getInlineToolkit();
                if (toolkit.getSpaceRunAroundDot() != null) {
                    editorKit.invokeAction("delete-tab");
                    return true;
                }
            }
            return false;
        }
    }
}
