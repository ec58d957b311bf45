package com.dallator.edf.search;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.util.Strings;
import com.dallator.util.text.CharSequenceIterator;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.DocumentStateEvent;
import com.dallator.xml.core.model.dom.undo.DocumentStateListener;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.BreakIterator;

/**
 * An object to perform a text-based search and replace operation on the text
 * in a document. The search controller should be used by clients wishing to
 * implement text-based search. When the current document or text caret in the
 * editor changes, this controller will automatically synchronize with those
 * updates.
 *
 * @see com.dallator.edf.search.SearchOptions
 */
public class SearchController
{

    // the editor to search in
    private final XMLEditorKit editorKit;

    // listener for document change event
    private PSVIDocumentImplExt document;
    private UndoStateListener documentListener;

    // the caret whose selection is the point of reference for searches
    private Caret caret;
    private CaretMoveListener caretListener;

    // passed to replacement operations as their silent state
    private boolean wrapping;

    // engines to search text with
    private final TextSearcher literalSearcher = new LiteralTextSearcher();
    private final TextSearcher regexSearcher = new RegexTextSearcher();

    // whether a search is currently being performed
    private boolean searching;

    // match cache for the selection of the text caret
    private TextRange cachedMatch;

    public SearchController(XMLEditorKit om)
    {
        this.editorKit = om;
        this.editorKit.addPropertyChangeListener(
                "document",
                new DocumentPropertyListener());
        this.editorKit.addPropertyChangeListener(
                "caret",
                new CaretPropertyListener());
    }

    public final XMLEditorKit getEditorKit()
    {
        return this.editorKit;
    }

    final void setDocument(PSVIDocumentImplExt doc)
    {
        if (doc != this.document)
        {
            clearCachedMatch();
            if (this.document != null)
            {
                this.document.getUndoableEditManager().removeDocumentStateListener(
                        this.documentListener);
                this.documentListener = null;
            }
            this.document = doc;
            if (this.document != null)
            {
                this.documentListener = new UndoStateListener();
                this.document.getUndoableEditManager().addDocumentStateListener(
                        this.documentListener);
            }
        }
    }

    final void syncDocument()
    {
        setDocument(this.editorKit.getDocument());
    }

    final void setCaret(Caret c)
    {
        if (c != this.caret)
        {
            clearCachedMatch();
            if (this.caret != null)
            {
                this.caret.removeCaretListener(this.caretListener);
                this.caretListener = null;
            }
            this.caret = c;
            if (this.caret != null)
            {
                this.caretListener = new CaretMoveListener();
                this.caret.addCaretListener(this.caretListener);
            }
        }
    }

    final void syncCaret()
    {
        setCaret(this.editorKit.getCaret());
    }

    /**
     * Sets the flag that replacement operations created by this controller
     * receive as their silent state.
     *
     * @param flag the new flag value.
     */
    public void setWrapping(boolean flag)
    {
        this.wrapping = flag;
    }

    /**
     * Returns the flag set by {@link #setWrapping(boolean)}.
     *
     * @return the current flag value.
     */
    public boolean isWrapping()
    {
        return this.wrapping;
    }

    /**
     * Performs another search with the specified options, starting after the
     * current selection in the editor. In contrast to
     * {@link #find(com.dallator.edf.search.SearchOptions)},
     * the search is initiated even if the current selection in the editor
     * already matches the search criteria.
     *
     * @param options the search options to use.
     * @return <code>true</code> if a match was found, <code>false</code>
     * otherwise.
     */
    public boolean findNext(SearchOptions options)
    {
        if (options == null)
            return false;
        TextRange range = selectionSpan();
        if (range == null)
            return false;
        TextRange match = matchWithOptions(range, options);
        if (match != null)
        {
            selectSpan(match);
            return true;
        }
        return false;
    }

    /**
     * Starts a new search with the given options from the start of the
     * current selection. Upon success the caret selects the match.
     *
     * @param options the search options for the operation.
     * @return <code>true</code> if a match was found, <code>false</code>
     * otherwise.
     */
    public boolean find(SearchOptions options)
    {
        if (options == null)
            return false;
        TextRange match;
        // The searching flag stops caret events caused by selectSpan from clearing the cached
        // match in the middle of this search.
        this.searching = true;
        try
        {
            // the search starts at the cached caret position
            if (this.cachedMatch == null)
                this.cachedMatch = caretMatch();
            if (this.cachedMatch != null)
            {
                match = matchWithOptions(this.cachedMatch, options);
                if (match != null)
                {
                    selectSpan(match);
                    return true;
                }
                // reset selection to 'no selection' state
                String searchText = options.getSearchText();
                // With no search text, the caret is collapsed to the cached position instead of
                // keeping a selection.
                if (searchText == null || searchText.isEmpty())
                    selectAt(this.cachedMatch.index);
            }
        }
        finally
        {
            this.searching = false;
        }
        return false;
    }

    private TextRange matchWithOptions(
            TextRange range, SearchOptions options)
    {
        if (range == null || options == null)
            return null;
        ViewCharSequence viewCharSequence = getViewSequence();
        if (viewCharSequence == null)
            return null;
        String searchText = options.getSearchText();
        boolean matchCase = options.isMatchCase();
        boolean wholeWord = options.isWholeWord();
        boolean regex = options.isRegex();
        TextRange match;
        if (options.isBackward())
        {
            match = findBackward(
                    viewCharSequence,
                    range.index,
                    searchText,
                    matchCase,
                    wholeWord,
                    regex);
            if (match != null)
                return match;
            if (options.isWrapAround())
            {
                match = findBackward(
                        viewCharSequence,
                        viewCharSequence.length(),
                        searchText,
                        matchCase,
                        wholeWord,
                        regex);
                if (match != null)
                    return match;
            }
        }
        else
        {
            // A forward search starts at the end of the given range, so the current match is not
            // found again.
            match = searchFrom(
                    viewCharSequence,
                    searchText,
                    range.getEnd(),
                    false,
                    matchCase,
                    wholeWord,
                    regex);
            if (match != null)
                return match;
            if (options.isWrapAround())
            {
                match = searchFrom(
                        viewCharSequence,
                        searchText,
                        0,
                        false,
                        matchCase,
                        wholeWord,
                        regex);
                if (match != null)
                    return match;
            }
        }
        return null;
    }

    private TextRange findBackward(
            ViewCharSequence viewCharSequence, int position, String searchText,
            boolean matchCase, boolean wholeWord, boolean regex)
    {
        // The backward engine may return spans that pass position; the loop keeps stepping back
        // until one ends at or before position.
        TextRange match = searchFrom(
                viewCharSequence,
                searchText,
                position - 1,
                true,
                matchCase,
                wholeWord,
                regex);
        while (match != null)
        {
            if (match.getEnd() <= position)
                return match;
            match = searchFrom(
                    viewCharSequence,
                    searchText,
                    match.index - 1,
                    true,
                    matchCase,
                    wholeWord,
                    regex);
        }
        return null;
    }

    final TextRange searchFrom(
            CharSequence text, String searchText, int position,
            boolean backward, boolean matchCase, boolean wholeWord,
            boolean regex)
    {
        TextSearcher searchEngine = regex ? this.regexSearcher : this.literalSearcher;
        searchEngine.setInput(text, searchText, matchCase);
        // search in forward or backward mode, as per options
        TextRange match = searchEngine.find(position, backward);
        int increment = backward ? -1 : 1;
        // A rejected match is stepped past by one character in the search direction; every
        // iteration moves the start, so the loop ends.
        while (match != null)
        {
            // empty matches are skipped
            if (match.count > 0)
                // if whole-word must be matched, check to ensure the span
                // has word-break positions at both ends
                if (!wholeWord || isWordBoundary(text, match))
                    return match;
            match = searchEngine.find(match.index + increment, backward);
        }
        return null;
    }

    /**
     * Caret and undo listeners call this while find moves the caret; the cache survives during a
     * search.
     */
    final void clearCachedMatch()
    {
        if (!this.searching)
            this.cachedMatch = null;
    }

    /**
     * Replaces the current selection if it matches the given options.
     * Otherwise the next match from the selection start is selected.
     *
     * @param options the search options for the operation.
     * @param name the name of the edit operation in this replacement.
     * @return <code>true</code> if a replacement was done, <code>false</code>
     * otherwise.
     */
    public boolean replace(SearchOptions options, String name)
    {
        if (options == null || this.caret == null)
            return false;
        int start, end;
        start = this.caret.getSelectionStartIndex();
        end = this.caret.getSelectionEndIndex();
        if (start != -1 && end != -1)
        {
            // replace the current selection, if it matches the search criteria
            if (end <= start ||
                    !isSelectionMatch(start, end, options) ||
                    !canReplaceSelection(start, end, options))
            {
                TextRange range = caretMatch();
                // selection did not match or could not be replaced
                if (range != null)
                {
                    // search again from the selection start
                    range = matchWithOptions(range, options);
                    selectSpan(range);
                }
                return false;
            }
            // the current selection matched, so replacement can go ahead
            StringReplaceEdit replaceOperation = createReplaceOperation(
                    options,
                    name,
                    false);
            replaceOperation.execute();
            // The replace operation may return early without replacing, so the result is taken
            // from its count and not assumed.
            return replaceOperation.getReplacementCount() > 0;
        }
        return false;
    }

    /**
     * Starts a new replacement with the given options.
     *
     * @param options the search options for the operation.
     * @param name the name of the edit operation in this replacement.
     * @return the number of replacements performed.
     */
    public int replaceAll(SearchOptions options, String name)
    {
        if (options == null)
            return 0;
        StringReplaceEdit operation = createReplaceOperation(options, name, true);
        operation.execute();
        return operation.getReplacementCount();
    }

    final boolean isSelectionMatch(
            int start, int end, SearchOptions options)
    {
        ViewCharSequence viewCharSequence = getViewSequence();
        if (viewCharSequence != null)
        {
            TextRange match = searchFrom(
                    viewCharSequence,
                    options.getSearchText(),
                    start,
                    options.isBackward(),
                    options.isMatchCase(),
                    options.isWholeWord(),
                    options.isRegex());
            // The match must start and end exactly at the selection; the selection is also
            // rejected when the replacement text already starts there.
            return match != null &&
                    match.index == start &&
                    match.getEnd() == end &&
                    Strings.indexOfString(viewCharSequence, start, options.getReplaceText(), true) != start;
        }
        return false;
    }

    final boolean canReplaceSelection(
            int start, int end, SearchOptions options)
    {
        ViewCharSequence viewCharSequence = getViewSequence();
        if (viewCharSequence != null)
        {
            int result = Strings.indexOfString(
                    viewCharSequence,
                    start,
                    options.getReplaceText(),
                    true);
            return result != start;
        }
        return false;
    }

    private StringReplaceEdit createReplaceOperation(
            SearchOptions params, String name, boolean replaceAll)
    {
        StringReplaceEdit operation = new StringReplaceEdit(this.editorKit);
        operation.setPresentationName(name);
        operation.setOptions(params);
        if (replaceAll)
            operation.setReplaceAll(true);
        operation.setSilent(isWrapping());
        operation.attachRecorder();
        return operation;
    }

    private TextRange caretMatch()
    {
        int position = selectionStart();
        if (position != -1)
            return new TextRange(position, 0);
        return null;
    }

    private TextRange selectionSpan()
    {
        if (this.caret != null)
            return this.caret.getSelectionSpan();
        return null;
    }

    private int selectionStart()
    {
        if (this.caret != null)
            return this.caret.getSelectionStartIndex();
        return -1;
    }

    private void selectAt(int position)
    {
        if (this.caret != null)
            this.caret.select(position, position);
    }

    private void selectSpan(TextRange range)
    {
        if (this.caret != null)
            this.caret.select(range);
    }

    private ViewCharSequence getViewSequence()
    {
        ComponentHost component = this.editorKit.getComponent();
        if (component != null)
            return component.getViewCharSequence();
        return null;
    }

    /**
     * Performs a word break test at the given span boundaries.
     */
    final boolean isWordBoundary(CharSequence text, TextRange range)
    {
        BreakIterator breaker = getBreakIterator();
        // The shared iterator is rebound to the text on every check, so this method is not
        // reentrant.
        breaker.setText(new CharSequenceIterator(text));
        // Both span ends must be word boundaries; example: "cat" in "cats" fails because index 3
        // is inside the word.
        return breaker.isBoundary(range.index) &&
                breaker.isBoundary(range.getEnd());
    }

    private BreakIterator breakIterator;

    private BreakIterator getBreakIterator()
    {
        if (this.breakIterator == null)
            this.breakIterator = BreakIteratorFactory.getWordIterator();
        return this.breakIterator;
    }

    // listeners

    final class DocumentPropertyListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            syncDocument();
        }

    }

    final class UndoStateListener implements DocumentStateListener
    {

        @Override
        public void stateChanged(DocumentStateEvent e)
        {
            clearCachedMatch();
        }

    }

    final class CaretPropertyListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            syncCaret();
        }

    }

    final class CaretMoveListener implements CaretStateListener
    {

        @Override
        public void onCaretStateChanged(CaretState caretState)
        {
            clearCachedMatch();
        }

    }

}
