package com.dallator.edf.inline;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementListAdjuster;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.IntegerSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * An <code>ElementListAdjuster</code> that determines a special selection, i.e. a <code>SelectionDescriptor</code> with
 * a range list containing a single range, based on a caret position, known as "dot".
 * <br><br>
 * The selection depends on the properties of this adjuster's configuration.
 */
public class InlineContextAdjuster implements ElementListAdjuster {
    /**
     * Setting indicating that no word containing the dot has to be expanded to a special selection.
     */
    public final static int WORD_EXPANSION_NONE = 0;

    /**
     * Setting indicating that the word containing the dot has to be expanded to a special selection.
     */
    public final static int WORD_EXPANSION_INSIDE = 1;

    /**
     * Setting indicating that the word that is nearest to the dot (before or behind) has to be expanded to a special
     * selection.
     */
    public final static int WORD_EXPANSION_NEAREST = 2;

    private XMLEditorKit editorKit;
    private IntegerSet elementListSizeSet;
    private FormatDescriptor expansionFormat;
    private int wordExpansion = WORD_EXPANSION_INSIDE;
    private FormatDescriptor wordExclusionFormat;
    private boolean useEmptyParagraphs = true;
    private boolean useLineBreaks = true;
    private boolean dotFallbackEnabled;

    /**
     * Constructor.
     *
     */
    public InlineContextAdjuster() {
    }

    /**
     * Constructor.
     *
     * @param editorKit The <code>XMLEditorKit</code>
     */
    public InlineContextAdjuster(final XMLEditorKit editorKit) {
        setEditorKit (editorKit);
    }

    /**
     * Sets the <code>XMLEditorKit</code> to be used by this adjuster.
     *
     * @param editorKit The <code>XMLEditorKit</code> to be used by this adjuster.
     */
    public void setEditorKit (final XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    /**
     * Returns the <code>XMLEditorKit</code> to be used by this adjuster.
     *
     * @return The <code>XMLEditorKit</code> to be used by this adjuster.
     */
    public XMLEditorKit getEditorKit () {
        return editorKit;
    }

    /**
     * Sets a set of element list sizes this adjuster is switched on for. If <code>null</code> is set, it is switched
     * on for all list sizes.
     *
     * @param elementListSizeSet The set of supported list sizes or <code>null</code> for all list sizes
     */
    public void setElementListSizeSet (final IntegerSet elementListSizeSet) {
        this.elementListSizeSet = elementListSizeSet;
    }

    /**
     * Returns the set of element list sizes this adjuster is currently supporting or <code>null</code> if it is
     * switched on for all list sizes.
     *
     * @return The set of supported list sizes or <code>null</code> for all list sizes
     */
    public IntegerSet getElementListSizeSet () {
        return elementListSizeSet;
    }

    /**
     * Sets the format used to determine whether to expand the dot and its context to a special selection or not.
     * 
     * @param expansionFormat The format used for special selection expansion
     */
    public void setExpansionFormat (final FormatDescriptor expansionFormat) {
        this.expansionFormat = expansionFormat;
    }

    /**
     * Returns the format used to determine whether to expand the dot and its context to a special selection or not.
     * 
     * @return The format used for special selection expansion
     */
    public FormatDescriptor getExpansionFormat () {
        return expansionFormat;
    }

    /**
     * Sets this adjuster's word expansion algorithm.
     *
     * @param wordExpansion The algorithm used to expand the currently edited word spanned by a dot to a special selection
     */
    public void setWordExpansion (final int wordExpansion) {
        this.wordExpansion = wordExpansion;
    }

    /**
     * Returns this adjuster's word expansion algorithm.
     *
     * @return The algorithm used to expand the currently edited word spanned by a dot to a special selection
     */
    public int getWordExpansion () {
        return wordExpansion;
    }

    /**
     * Sets the format used to exclude text from expansion of words from the currently edited word spanned by a dot.
     *
     * @param wordExclusionFormat The format used for excluding text from word expansion
     */
    public void setWordExclusionFormat (final FormatDescriptor wordExclusionFormat) {
        this.wordExclusionFormat = wordExclusionFormat;
    }

    /**
     * Returns the format used to exclude text from expansion of words from the currently edited word spanned by a dot.
     *
     * @return The format used to exclude text from word expansion
     */
    public FormatDescriptor getWordExclusionFormat () {
        return wordExclusionFormat;
    }

    /**
     * Sets whether empty paragraphs are supported. If set to <code>true</code>, an empty paragraph containing a dot is
     * expanded to a special selection itself.
     * 
     * @param useEmptyParagraphs <code>true</code>, to support empty paragraphs, <code>false</code> otherwise
     */
    public void setUseEmptyParagraphs (final boolean useEmptyParagraphs) {
        this.useEmptyParagraphs = useEmptyParagraphs;
    }

    /**
     * Returns whether empty paragraphs are supported.
     * 
     * @return <code>true</code>, if empty paragraphs are supported, <code>false</code> otherwise
     */
    public boolean getUseEmptyParagraphs () {
        return useEmptyParagraphs;
    }

    /**
     * Sets whether line break elements are supported. If set to <code>true</code>, a dot next to a line break element
     * &quot;&crarr;&quot; or at the end of a block behind a selectable NBSP is expanded to a special selection comprising this
     * line break element or this NBSP respectively.
     * 
     * @param useLineBreaks <code>true</code>, to support line breaks, <code>false</code> otherwise
     */
    public void setUseLineBreaks (final boolean useLineBreaks) {
        this.useLineBreaks = useLineBreaks;
    }

    /**
     * Returns whether line break elements are supported.
     * 
     * @return <code>true</code>, if line break elements are supported, <code>false</code> otherwise
     */
    public boolean getUseLineBreaks () {
        return useLineBreaks;
    }

    /**
     * Sets whether for unknown dots the original list is kept if no other expansion is found.
     * 
     * @param dotFallbackEnabled <code>true</code>, to keep the original list for unknown dots if no other
     * expansions are found, <code>false</code> otherwise
     */
    public void setDotFallbackEnabled (final boolean dotFallbackEnabled) {
        this.dotFallbackEnabled = dotFallbackEnabled;
    }

    /**
     * Returns whether for unknown dots the original list is kept if no other expansion is found.
     * 
     * @return <code>true</code>, if the original list is kept for unknown dots if no other expansions are found, <code>false</code> otherwise
     */
    public boolean getDotFallbackEnabled () {
        return dotFallbackEnabled;
    }

    /**
     * Uses the internal configuration settings of this adjuster to adjust the specified <code>ElementList</code>
     * instance.
     *
     * @param elementList The list to be adjusted according to this adjuster's settings
     *
     * @return A new list with adjusted settings
     */
    public ElementList adjustList (final ElementList elementList) {
        if (elementList != null) {
            final SelectionDescriptor selection = elementList.getSelectionDescriptor();
            if (selection != null) {
                if (elementListSizeSet == null || elementListSizeSet.contains (elementList.getSize ())) {
                    if (selection.hasRangeList ()) {
                        return new DefaultElementList (elementList);
                    }
                    else if (selection.hasDot ()) {
                        final BoxViewBoundary dot = selection.getDot ();
                        final Block block = editorKit.getBlockToolkit ().determineBlock (dot);
                        final Range expansionRange = findExpansionRange (dot, block);
                        if (expansionRange != null) {
                            return createElementList (block, expansionRange, selection);
                        }
                        else {
                            final Range wordExpansionRange = findWordExpansionRange (dot, block);
                            if (wordExpansionRange != null) {
                                return createElementList (block, wordExpansionRange, selection);
                            }
                            else {
                                final Range emptyParagraphRange = findSpaceOnlyBlockRange (dot, block);
                                if (emptyParagraphRange != null) {
                                    return createElementList (block, emptyParagraphRange, selection);
                                }
                                else {
                                    final Range lineBreakElementRange = findLineBreakRange (dot, block);
                                    if (lineBreakElementRange != null) {
                                        return createElementList (block, lineBreakElementRange, selection);
                                    }
                                    else if (dotFallbackEnabled) {
                                        return new DefaultElementList (elementList);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /*
     * Returns a Range if it is possible to expand the selection due to a special format of the dot context.
     */
    private Range findExpansionRange (final BoundaryPoint dot, final Block block) {
        if (expansionFormat != null && block != null) {
            final Node dotNode = dot.getContainer ();
            final Node blockContainer = block.getBlockContainer ();
            if (dotNode != null && blockContainer != null) {
                Node n = dotNode.getParentNode ();
                while (n != null && n != blockContainer) {
                    if (expansionFormat.isSameFormat (n)) {
                        if (DOMToolkit.hasAncestorNode (n, blockContainer)) {
                            return new BoundaryContainer (n);
                        }
                        break;
                    }
                    else {
                        n = n.getParentNode ();
                    }
                }
            }
        }
        return null;
    }

    /*
     * Returns a Range if it is possible to expand the selection to a word containing the dot in a specified way.
     */
    private Range findWordExpansionRange (final BoundaryPoint dot, final Block block) {
        if (dot != null && block != null) {
            if (wordExpansion != WORD_EXPANSION_NONE) {
                final ViewCharSequence charSequence = editorKit.getComponent ().getViewCharSequence ();
                final int dotIndex = charSequence.getFirstIndexForBoundaryPoint (dot);
                switch (wordExpansion) {
                    case InlineContextAdjuster.WORD_EXPANSION_INSIDE: {
                        final Span currentWordSpan = StringToolkit.getCurrentWord (charSequence, dotIndex, editorKit.getInlineToolkit ().getWordBreakIterator ());
                        if (currentWordSpan != null) {
                            if (dotIndex > currentWordSpan.index && dotIndex < currentWordSpan.getEnd ()) { // word must contain the dot but must not start or end here
                                return adjustRangeForExclusion (block, charSequence.getBoundaryContainer (currentWordSpan.index, currentWordSpan.getEnd ()), dot);
                            }
                        }
                        break;
                    }
                    case InlineContextAdjuster.WORD_EXPANSION_NEAREST:
                        final BreakIterator breakIterator = editorKit.getInlineToolkit ().getWordBreakIterator ();
                        final Span currentWordSectionSpan = StringToolkit.getCurrentWordSection (charSequence, dotIndex, breakIterator);
                        if (currentWordSectionSpan != null) {
                            // first try the word at the start of the section
                            Span currentWordSpan = StringToolkit.getCurrentWord (charSequence, currentWordSectionSpan.index, breakIterator);
                            if (currentWordSpan != null) {
                                return adjustRangeForExclusion (block, charSequence.getBoundaryContainer (currentWordSpan.index, currentWordSpan.getEnd ()), dot);
                            }
                            else {
                                // if not possible, try the word at the end of the section
                                currentWordSpan = StringToolkit.getCurrentWord (charSequence, currentWordSectionSpan.getEnd (), breakIterator);
                                if (currentWordSpan != null) {
                                    return adjustRangeForExclusion (block, charSequence.getBoundaryContainer (currentWordSpan.index, currentWordSpan.getEnd ()), dot);
                                }
                                else {
                                    // if not possible, use the section itself unless it is empty
                                    if (currentWordSectionSpan.count > 0) {
                                        return adjustRangeForExclusion (block, charSequence.getBoundaryContainer (currentWordSectionSpan.index, currentWordSectionSpan.getEnd ()), dot);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
        return null;
    }

    /*
     * Returns a Range if it is possible to expand the selection to the entire block, i.e. the block is either empty or
     * only contains spaces/NBSPs.
     */
    private Range findSpaceOnlyBlockRange (final BoundaryPoint dot, final Block block) {
        if (useEmptyParagraphs) {
            if (block != null) {
                if (block.isSpaceOnly ()) {
                    return new BoundaryContainer (block);
                }
            }
        }
        return null;
    }

    /*
     * Returns a Range if it is possible to expand the selection due to a line break element following or preceding the
     * dot.
     */
    private Range findLineBreakRange (final BoundaryPoint dot, final Block block) {
        if (useLineBreaks && block != null) {
            final BoundaryContainer nextElement = block.getNextEditableElement (dot);
            final BoundaryContainer previousElement = block.getPreviousEditableElement (dot);
            if (editorKit.isLineBreakElement (nextElement)) {
                if (previousElement == null || editorKit.isLineBreakElement (previousElement)) {
                    return nextElement;
                }
            }
            else if (editorKit.isLineBreakElement (previousElement) && editorKit.getInlineToolkit ().isNBSP (nextElement)) {
                if (block.getNextEditableElement (nextElement.getEndContainer (), nextElement.getEndOffset ()) == null) {
                    return nextElement;
                }
            }
        }
        return null;
    }

    /*
     * Adjusts the selection specified by the block and range if the range contains sections that carry the word
     * exclusion format. If so, the selection is cut at the nearest exclusion-format sections around the dot. If no
     * such section is found, the range is returned unmodified. An adjustment to a range without editable elements
     * results in <code>null</code>.
     */
    private Range adjustRangeForExclusion (final Block block, final Range range, final BoundaryPoint dot) {
        if (wordExclusionFormat != null && block != null && range != null && dot != null) {
            final InlineFragmentCollector inlineNodeCollector = editorKit.getInlineToolkit ().createInlineFragmentCollector ();
            inlineNodeCollector.setInlineNodeDescriptor (wordExclusionFormat);
            if (RangeToolkit.inside (range, dot)) { // first search behind the dot, then before it
                final BoundaryContainer dotInlineNode = (BoundaryContainer) inlineNodeCollector.findFirst (block, dot.getContainer (), dot.getOffset (), range.getEndContainer (), range.getEndOffset ());
                inlineNodeCollector.setBackwards (true);
                final BoundaryContainer suffixInlineNode = (BoundaryContainer) inlineNodeCollector.findFirst (block, range.getStartContainer (), range.getStartOffset (), dot.getContainer (), dot.getOffset ());
                if (suffixInlineNode != null || dotInlineNode != null) {
                    final BoundaryContainer adjustRange = new BoundaryContainer ();
                    if (suffixInlineNode != null) {
                        adjustRange.setStart (suffixInlineNode.getEndContainer (), suffixInlineNode.getEndOffset ());
                    }
                    else {
                        adjustRange.setStart (range.getStartContainer (), range.getStartOffset ());
                    }
                    if (dotInlineNode != null) {
                        adjustRange.setEnd (dotInlineNode.getStartContainer (), dotInlineNode.getStartOffset ());
                    }
                    else {
                        adjustRange.setEnd (range.getEndContainer (), range.getEndOffset ());
                    }
                    return editorKit.getEditableElementIterator ().next (adjustRange.getStartContainer (), adjustRange.getStartOffset (), EditableElementConfig.INLINE_ONLY, null, adjustRange.getEndContainer (), adjustRange.getEndOffset ()) != null ? adjustRange : null; // returns null if empty range
                }
            }
            else if (BoundaryPoint.compareBoundaryPoints (dot.getContainer (), dot.getOffset (), range.getEndContainer (), range.getEndOffset ()) >= 0) {
                inlineNodeCollector.setBackwards (true); // now search backwards
                final BoundaryContainer last = (BoundaryContainer) inlineNodeCollector.findFirst (block, range);
                if (last != null) {
                    final BoundaryContainer adjustRange = new BoundaryContainer ();
                    adjustRange.setStart (last.getEndContainer (), last.getEndOffset ());
                    adjustRange.setEnd (range.getEndContainer (), range.getEndOffset ());
                    return adjustRange;
                }
            }
            else if (BoundaryPoint.compareBoundaryPoints (range.getStartContainer (), range.getStartOffset (), dot.getContainer (), dot.getOffset ()) >= 0) {
                final BoundaryContainer first = (BoundaryContainer) inlineNodeCollector.findFirst (block, range);
                if (first != null) {
                    final BoundaryContainer adjustRange = new BoundaryContainer ();
                    adjustRange.setStart (range.getStartContainer (), range.getStartOffset ());
                    adjustRange.setEnd (first.getStartContainer (), first.getStartOffset ());
                    return adjustRange;
                }
            }
        }
        return range;
    }

    /*
     * Creates the new element list with the specified range as fragment in the specified block and using the original
     * selection descriptor.
     */
    private ElementList createElementList (final Block block, final Range range, final SelectionDescriptor originalSelection) {
        if (block != null) {
            final BlockFragmentList blockFragmentList = new BlockFragmentList (new ArrayList ());
            editorKit.getInlineToolkit ().collectFragments (block, range, blockFragmentList, false);
            blockFragmentList.setBlock (block);
            blockFragmentList.setFragment (range);
            return new DefaultElementList (new Object[]{blockFragmentList}, originalSelection);
        }
        else {
            return null;
        }
    }

}
