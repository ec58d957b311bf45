/*
 * Carries out search-and-replace as one edit operation, replacing either the caret's current
 * selection or every match of the options' search text. doEdit resets the counters, borrows the
 * editor kit and its search controller for the run, and releases them afterwards. A single
 * replacement rechecks the selection against the options before passing its view range to a shared
 * replacement operation. Replace all collects match spans from a text snapshot, groups them by the
 * block they fall in, and replaces them group by group. The count and the last replaced range stay
 * readable after the run.
 */
package com.dallator.edf.search;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ReplacementEditOp;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * An {@link EditOperation EditOperation} used to do single and multiple replacements
 * (replace all).
 */
final class StringReplaceEdit extends EditOperation
{

    /**
     * Search and replace settings; doEdit does nothing while this is null.
     */
    private SearchOptions options;
    private boolean replaceAll;
    /**
     * Number of single replacements done by the latest run; reset at its start.
     */
    private int replacementCount;
    /**
     * Range of the latest replacement, which the caret handler from createCaretLink selects after
     * the edit.
     */
    private Range lastRange;

    // transient state during edit operation
    private XMLEditorKit editorKit23;
    private SearchController textSearch;
    /**
     * Items list given to the replacement operation: the operation's own items first, then the
     * match group being replaced.
     */
    private ArrayList blockGroups;
    /**
     * Created on first use and reused across runs, which is why setEditorKit forwards the kit to
     * it.
     */
    private ReplacementEditOp editOp;

    public StringReplaceEdit()
    {
        this(null);
    }

    public StringReplaceEdit(final XMLEditorKit om)
    {
        // Default presentation name; the search controller sets a caller-supplied one on the
        // operations it creates.
        super(om, "String Replacement");
    }

    public void setOptions(final SearchOptions options)
    {
        this.options = options;
    }

    public SearchOptions getOptions()
    {
        return this.options;
    }

    public void setReplaceAll(final boolean replaceAll)
    {
        this.replaceAll = replaceAll;
    }

    public boolean isReplaceAll()
    {
        return this.replaceAll;
    }

    @Override
    public void setEditorKit(final XMLEditorKit om)
    {
        super.setEditorKit(om);
        if (this.editOp != null)
            this.editOp.setEditorKit(om);
    }

    public int getReplacementCount()
    {
        return this.replacementCount;
    }

    public Range getLastRange()
    {
        return this.lastRange;
    }

    @Override
    public void doEdit()
    {
        // Reset first so a repeated execute reports only its own replacements, even when it
        // returns early.
        resetState();
        try
        {
            if (this.options == null)
                return;
            this.editorKit23 = getEditorKit();
            // The search controller supplies the matching shared with interactive find, including
            // whole-word checks and skipping empty matches.
            this.textSearch = this.editorKit23.getTextToolkit();
            if (this.replaceAll)
                replaceAllMatches();
            else
                replaceSelection();
        }
        finally
        {
            // Runs on early return or exception alike, dropping the kit and controller references
            // and emptying the items list.
            releaseState();
        }
    }

    private void replaceSelection()
    {
        String replaceText = this.options.getReplaceText();
        Caret caret = this.editorKit23.getCaret();
        // Nothing happens without a replacement text, a caret or a selection.
        if (replaceText == null || caret == null || !caret.hasSelection())
            return;
        int min = caret.getSelectionStartIndex();
        int max = caret.getSelectionEndIndex();
        // An empty or inverted selection, such as start 7 and end 7, is not replaced.
        if (min == -1 || max == -1 || max <= min)
            return;
        // verify the selection is still a match and that the replacement
        // text is not already present at the selection start
        if (!this.textSearch.isSelectionMatch(min, max, this.options) ||
                !this.textSearch.canReplaceSelection(min, max, this.options))
            return;

        // translate the selection to a view range
        Range viewRange = getViewRange(min, max);
        if (viewRange == null)
            return;

        initBlockList();
        ensureEditOp();
        // The edit op replaces just this one view range.
        this.editOp.setSingleRange(viewRange);
        this.editOp.setReplacementText(replaceText);
        this.editOp.setSilent(isSilent());
        this.editOp.setInsertionHandler(getRecorder());
        this.editOp.doEdit();
        // Set only after the edit op returns, so a failing edit leaves the count at zero and no
        // last range.
        this.replacementCount = 1;
        this.lastRange = viewRange;
    }

    private void replaceAllMatches()
    {
        String replaceText = this.options.getReplaceText();
        Caret caret = this.editorKit23.getCaret();
        ViewCharSequence viewCharSequence = getViewSequence();
        if (replaceText == null || caret == null || viewCharSequence == null)
            return;
        // In a forward search a match beginning at the selection start is included, since the scan
        // starts there.
        int position = caret.getSelectionStartIndex();
        if (position == -1)
            return;
        // match positions are determined on a snapshot of the text, since
        // replacements change the underlying sequence
        String text = viewCharSequence.toString();
        ArrayList spanList = collectMatches(text, position);
        if (spanList == null || spanList.isEmpty())
            return;
        // Grouping uses the live view sequence, because the snapshot holds only text while the
        // ranges must point into the document.
        ArrayList blocks = groupByBlock(spanList, viewCharSequence);
        if (blocks == null || blocks.isEmpty())
            return;

        initBlockList();
        ensureEditOp();
        this.editOp.setSilent(isSilent());
        this.editOp.setInsertionHandler(getRecorder());

        // the last replaced range is kept for the caret update
        int count = blocks.size();
        for (int i = 0; i < count; i++)
        {
            MatchGroup list = (MatchGroup) blocks.get(i);
            // The group's ranges are attached and the group is put on the items list only while it
            // is being replaced; both are undone after its loop.
            CaretRange.attachRanges(list);
            this.blockGroups.add(list);
            int count2 = list.size();
            for (int j = 0; j < count2; j++)
            {
                // Each range is wrapped in a new CaretRange for the edit op; lastRange ends as the
                // final range of the final group.
                this.lastRange = list.get(j);
                this.editOp.setSingleRange(new CaretRange(this.lastRange));
                this.editOp.setReplacementText(replaceText);
                this.editOp.doEdit();
                ++this.replacementCount;
            }
            // Removed by identity, since another list on blockGroups could equal this one by
            // content.
            ObjectUtils.removeByIdentity(this.blockGroups, list);
            CaretRange.detachRanges(list, true);
        }
    }

    private ArrayList<TextRange> collectMatches(String text, int position)
    {
        if (text == null)
            return null;
        String searchText = this.options.getSearchText();
        String replaceText = this.options.getReplaceText();
        // Position may equal the text length, as with a caret at the end; a null or empty search
        // text or a null replacement yields null, which replaceAllMatches treats as nothing to do.
        if (position < 0 || position > text.length() ||
                searchText == null || searchText.isEmpty() ||
                replaceText == null)
            return null;

        boolean wrapAround = this.options.isWrapAround();
        boolean matchCase = this.options.isMatchCase();
        boolean wholeWord = this.options.isWholeWord();
        boolean regex = this.options.isRegex();
        if (this.options.isBackward())
            return collectBackwardMatches(
                    text,
                    searchText,
                    position,
                    wrapAround,
                    matchCase,
                    wholeWord,
                    regex);
        else
            return collectForwardMatches(
                    text,
                    searchText,
                    position,
                    wrapAround,
                    matchCase,
                    wholeWord,
                    regex);
    }

    /**
     * Collects non-overlapping matches from end to the text end, each next search starting at the
     * previous match's end; with wrap-around it then scans from 0 and places matches ending at or
     * before the first forward match ahead of them, keeping text order. For example, in "abXabXab"
     * with "ab" and end 3, the forward pass yields 3-5 and 6-8; the wrap pass yields 0-2, then
     * stops at 3-5 because its end 5 exceeds the limit 3; the result is 0-2, 3-5, 6-8.
     */
    private ArrayList<TextRange> collectForwardMatches(
            String text, String searchText, int end, boolean wrapAround,
            boolean matchCase, boolean wholeWord, boolean regex)
    {
        TextRange firstMatch = null;
        ArrayList<TextRange> matches = new ArrayList<TextRange>();
        TextRange match = this.textSearch.searchFrom(
                text,
                searchText,
                end,
                false,
                matchCase,
                wholeWord,
                regex);
        while (match != null)
        {
            if (firstMatch == null)
                firstMatch = match;
            matches.add(match);
            match = this.textSearch.searchFrom(
                    text,
                    searchText,
                    match.getEnd(),
                    false,
                    matchCase,
                    wholeWord,
                    regex);
        }
        // With no forward match the limit is the text length, so the whole text is scanned from 0.
        if (wrapAround)
        {
            ArrayList<TextRange> wraps = new ArrayList<TextRange>();
            // if there was no match at first, the entire input should be
            // included
            int max = firstMatch != null ? firstMatch.index : text.length();
            match = this.textSearch.searchFrom(
                    text,
                    searchText,
                    0,
                    false,
                    matchCase,
                    wholeWord,
                    regex);
            while (match != null && match.getEnd() <= max)
            {
                wraps.add(match);
                match = this.textSearch.searchFrom(
                        text,
                        searchText,
                        match.getEnd(),
                        false,
                        matchCase,
                        wholeWord,
                        regex);
            }
            wraps.addAll(matches);
            matches = wraps;
        }
        return matches;
    }

    /**
     * Walks backward from end, accepting a match only if it ends at or before the current bound
     * and then lowering the bound to its start, so accepted matches never overlap; a rejected
     * match still moves the search to one before its start. For example, with end 5 a hit at 3 of
     * length 2 ends at 5, is accepted, and the bound drops to 3. Reversal puts the list in text
     * order, leaving the match nearest the start position last.
     */
    private ArrayList<TextRange> collectBackwardMatches(
            String text, String searchText, int end, boolean wrapAround,
            boolean matchCase, boolean wholeWord, boolean regex)
    {
        // for backward search, all matches are collected then reversed to be
        // returned in order; the first match is then the last item in the list
        TextRange firstMatch = null;
        ArrayList<TextRange> matches = new ArrayList<TextRange>();
        TextRange match = this.textSearch.searchFrom(
                text,
                searchText,
                end - 1,
                true,
                matchCase,
                wholeWord,
                regex);
        while (match != null)
        {
            if (match.getEnd() <= end)
            {
                if (firstMatch == null)
                    firstMatch = match;
                matches.add(match);
                end = match.index;
            }
            match = this.textSearch.searchFrom(
                    text,
                    searchText,
                    match.index - 1,
                    true,
                    matchCase,
                    wholeWord,
                    regex);
        }
        Collections.reverse(matches);
        if (wrapAround)
        {
            ArrayList<TextRange> wraps = new ArrayList<TextRange>();
            // Wrapped matches must start at or after the end of the match nearest the start
            // position, or anywhere if there was none, and are appended in text order after the
            // first pass.
            int min = firstMatch != null ? firstMatch.getEnd() : 0;
            int max = text.length();
            match = this.textSearch.searchFrom(
                    text,
                    searchText,
                    max - 1,
                    true,
                    matchCase,
                    wholeWord,
                    regex);
            // The scan stops at the first match starting before min.
            while (match != null && match.index >= min)
            {
                if (match.getEnd() <= max)
                {
                    wraps.add(match);
                    max = match.index;
                }
                match = this.textSearch.searchFrom(
                        text,
                        searchText,
                        match.index - 1,
                        true,
                        matchCase,
                        wholeWord,
                        regex);
            }
            Collections.reverse(wraps);
            matches.addAll(wraps);
        }
        return matches;
    }

    /**
     * Turns each span into a document range through the view sequence and groups consecutive
     * ranges. A range joins the current group when it starts in the block where the group ends,
     * moving the group's end block to the range's end block if that differs; otherwise it opens a
     * new group. For example, two matches in one block form one group, and a match starting in the
     * next block opens a second.
     */
    private ArrayList<MatchGroup> groupByBlock(
            ArrayList<TextRange> spanList, ViewCharSequence viewCharSequence)
    {
        ArrayList<MatchGroup> result = new ArrayList<MatchGroup>();
        BlockToolkit blockToolkit = this.editorKit23.getBlockToolkit();
        MatchGroup currentBlockGroup = null;
        int count = spanList.size();
        for (int i = 0; i < count; i++)
        {
            TextRange span = spanList.get(i);
            CaretRange range = viewCharSequence.rangeOf(span.index, span.getEnd());
            BlockRange startBlock = blockToolkit.determineBlock(range.getStartContainer(), range.getStartOffset());
            BlockRange endBlock = blockToolkit.determineBlock(range.getEndContainer(), range.getEndOffset());
            if (currentBlockGroup != null &&
                    startBlock.isSameBlock((Range) currentBlockGroup.endBlock))
            {
                // extend the end block of the existing group, as long as it
                // differs from the current end block
                if (!endBlock.isSameBlock((Range) currentBlockGroup.endBlock))
                    currentBlockGroup.endBlock = endBlock;
            }
            else
            {
                // create a new group for the given blocks
                currentBlockGroup = new MatchGroup();
                currentBlockGroup.startBlock = startBlock;
                currentBlockGroup.endBlock = endBlock;
                result.add(currentBlockGroup);
            }
            // add the range to the current block group
            currentBlockGroup.add(range);
        }
        // All groups leave here detached; replaceAllMatches attaches each group only while
        // replacing it.
        for (int i = 0; i < result.size(); ++i)
            CaretRange.detachRanges(result.get(i), true);
        return result;
    }

    // Translates view indices to a view range.
    private Range getViewRange(int minPosition, int maxPosition)
    {
        // Stays null when no component is present, which makes replaceSelection do nothing.
        Range newRange = null;
        ViewCharSequence viewCharSequence = getViewSequence();
        if (viewCharSequence != null)
            newRange = viewCharSequence.rangeOf(minPosition, maxPosition);
        return newRange;
    }

    private ViewCharSequence getViewSequence()
    {
        ComponentHost component = this.editorKit23.getComponent();
        if (component != null)
            return component.getViewCharSequence();
        return null;
    }

    @Override
    protected CaretEditObserver createCaretLink()
    {
        return new ReplaceCaretHandler();
    }

    private void resetState()
    {
        this.replacementCount = 0;
        this.lastRange = null;
    }

    private void releaseState()
    {
        this.editorKit23 = null;
        this.textSearch = null;
        // Cleared rather than dropped, since it is the list given to the edit op when that was
        // created.
        if (this.blockGroups != null)
            this.blockGroups.clear();
    }

    private void initBlockList()
    {
        // Reused instead of replaced so it stays the list passed to the edit op in ensureEditOp.
        if (this.blockGroups == null)
            this.blockGroups = new ArrayList();
        else
            this.blockGroups.clear();
        List itemList = getItems();
        if (itemList != null)
            this.blockGroups.add(itemList);
    }

    private void ensureEditOp()
    {
        if (this.editOp == null)
        {
            this.editOp = new ReplacementEditOp(this.editorKit23);
            // Items are set only here, at creation; later runs refill the same list.
            this.editOp.setItems(this.blockGroups);
        }
    }

    // A group of ranges belonging to the same block range.
    static final class MatchGroup extends ArrayList<Range>
    {
        /**
         * Block where the group's first range starts; set only when the group is created.
         */
        public BlockRange startBlock;
        /**
         * Block where the group's latest range ends; updated as ranges join.
         */
        public BlockRange endBlock;
    }

}
