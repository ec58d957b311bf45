/*
 * Keeps a live character count for the active document and computes fuller statistics on request.
 * A "document" listener on the editor kit removes the caret listener, then reinstalls it when a
 * new document is set. Each caret change re-reads the count from the root character sequence and
 * fires CHARACTER_COUNT_PROPERTY if it changed. getStatistics walks the document root range minus
 * comment bodies, collecting images and counting characters and words per range, then adds page
 * and paragraph counts into a Statistics object.
 */
package com.dallator.edf;

import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.util.StringUtil;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.ElementRange;
import com.dallator.util.dom.RangeSplitter;
import com.dallator.xml.core.view.css.TextUtil;
import com.dallator.xml.core.view.css.text.CharSequenceView;
import com.dallator.xml.core.view.css.text.RootCharSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Toolkit providing statistics for the active document, computed from
 * the character sequence of the view tree.
 */
public class DocumentStatisticsToolkit extends BaseToolkit {

    public static final String CHARACTER_COUNT_PROPERTY = "characterCount";

    /**
     * Treated like a space both when counting characters and when finding word starts.
     */
    private static final char NBSP = '\u00a0';


    private final StatisticsDocumentListener documentListener = new StatisticsDocumentListener();
    private final CaretStatisticsListener caretListener = new CaretStatisticsListener();

    /**
     * Live count; it is reset to 0 when the caret listener is removed and refreshed on the next
     * caret change, not on install.
     */
    private int characterCount;


    DocumentStatisticsToolkit(XMLEditorKit editorKit) {
        super(editorKit);
        // Requires a non-null editor kit, since the listener is added to it directly.
        getEditorKit().addPropertyChangeListener(
                "document", documentListener);
    }

    final void installCaretListener() {
        getCaret().addCaretListener(caretListener);
    }

    final void uninstallCaretListener() {
        getCaret().removeCaretListener(caretListener);
        setCharacterCount(0);
    }

    final void updateCharacterCount() {
        // The view char sequence must be a RootCharSequence; its own count is used, not the
        // counting rules in countCharacters.
        setCharacterCount(
            ((RootCharSequence) getComponent().getViewCharSequence()).getCharacterCount());
    }

    private void setCharacterCount(int characterCount) {
        // Fires only on a real change, so repeated caret moves with unchanged text send no events.
        if (characterCount != this.characterCount) {
            int old = this.characterCount;
            this.characterCount = characterCount;
            firePropertyChange(CHARACTER_COUNT_PROPERTY, old, this.characterCount);
        }
    }

    public int getCharacterCount() {
        return characterCount;
    }

    public Statistics getStatistics() {
        Statistics statistics = new Statistics();

        Node documentRoot = getEditorKit().getDocumentRoot();
        if (documentRoot != null) {
            ElementRange elementRange = new ElementRange(documentRoot, true);
            // Comment bodies are cut out of the range, so their text, words and images are left
            // out of every total.
            Range[]      ranges = excludeComments(elementRange);

            if (ranges != null) {
                HashSet<Node> imageSet = new HashSet<Node>();
                
                // First: collect all image nodes from all ranges
                for (int i = 0; i < ranges.length; i++) {
                    collectImages(ranges[i], imageSet);
                }
                // Second: count characters; images are counted as one char
                for (int i = 0; i < ranges.length; i++) {
                    countCharacters(ranges[i], statistics);
                }

                // Each image occupies one character in the view sequence, so "ab" plus one image
                // counts 3, minus 1 gives 2; the subtraction applies to characters only, not to
                // nonSpaceCharacters.
                int images = imageSet.size();
                statistics.addImages(images);
                statistics.addCharacters(-images);
            }

            // Pages and paragraphs are set even when excludeComments returns no ranges; the other
            // totals then stay 0.
            statistics.setPages(getComponent().getPageCount());
            statistics.setParagraphs(countParagraphs(elementRange));
        }

        return statistics;
    }

    private Range[] excludeComments(Range range) {
        // Splits a clone so the caller's range stays intact, since getStatistics reuses it for
        // countParagraphs.
        RangeSplitter comments = new RangeSplitter(range.cloneRange());
        CommentToolkit commentToolkit = getEditorKit().getCommentToolkit();
        CommentList commentList = commentToolkit.getCommentList();
        for (int i = 0, n = commentList.getSize(); i < n; i++) {
            Node commentAnchor = commentList.getSection(i);
            Element commentBody = commentToolkit.getCommentBody(commentAnchor);
            comments.exclude(commentBody);
        }
        return comments.getRanges();
    }

    private void countCharacters(Range range, Statistics statistics) {
        CharSequenceView cs = getComponent().getViewCharSequence().forRange(range);

        // Newlines, tabs and other whitespace go into neither total; only space and no-break space
        // join the characters total.
        int characters      = 0; // includes spaces and no-break spaces
        int nonSpaceChars   = 0; // excludes any space
        int words           = 0;

        for (int i = 0; i < cs.length(); i++) {
            char ch = cs.charAt(i);
            char previous = (i > 0 ? cs.charAt(i - 1) : ch);

            if (!StringUtil.isWhitespace(ch)) {
                nonSpaceChars++;
                characters++;
            }
            else if (StringUtil.charEquals(ch, ' ', false) || StringUtil.charEquals(ch, '\u00A0', false)) {
                characters++;
            }

            // A word starts at a non-separator that opens the range or follows a space, no-break
            // space, carriage return or newline. "a b" gives 2 and "x\ny" gives 2, but "a\tb"
            // gives 1 because a tab does not separate words. Each range restarts at i == 0, so
            // text continuing across a comment cut starts a new word.
            boolean wordStart = 
                    (i == 0 && (ch == ' ' || ch == NBSP)) ? false :
                    (i > 0 && (previous != ' ' && previous != NBSP && previous != '\r')) ?
                        (previous == '\n' && ch != '\n' && ch != ' ' && ch != NBSP) :
                    (ch != '\n' && ch != ' ' && ch != NBSP && ch != '\r');
            if (wordStart) {
                words++;
            }
        }

        statistics.addCharacters(characters);
        statistics.addNonSpaceCharacters(nonSpaceChars);
        statistics.addWords(words);
    }


    private void collectImages(Range range, Set<Node> imageSet) {
        if (range != null) {
            // Images are gathered from a cloned fragment of each range; children of a matched img
            // are not searched further.
            DocumentFragment fragment = range.cloneContents();
            for (Node child = fragment.getFirstChild(); child != null; child = child.getNextSibling()) {
                collectImageNodes(child, imageSet);
            }
        }
    }

    private void collectImageNodes(Node node, Set<Node> imageSet) {
        if (isImage(node)) {
            imageSet.add(node);
        }
        else {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                collectImageNodes(child, imageSet);
            }
        }
    }

    private boolean isImage(Node node) {
        // Matches the element name "img" in any letter case.
        return (node != null && DomUtil.getElementName(node).equalsIgnoreCase("img"));
    }


    private int countParagraphs(Range range) {
        int count = 0;
        ArrayList<ElementRange> paragraphs = new ArrayList<ElementRange>();

        BlockToolkit blockToolkit = getEditorKit().getBlockToolkit();
        // Only paragraphs whose view text is non-empty and not blank are counted, so empty or
        // whitespace-only blocks are skipped.
        blockToolkit.collectParagraphs(range, paragraphs, false);

        for (int i = 0; i < paragraphs.size(); i++) {
            ElementRange paragraphRange = paragraphs.get(i);
            if (isNonBlankParagraph(paragraphRange)) {
                count++;
            }
        }

        return count;
    }

    private boolean isNonBlankParagraph(ElementRange paragraphRange) {
        CharSequenceView viewRoot =
            getComponent().getViewRoot().getViewCharSequence();

        CharSequenceView paragraphCs =
            viewRoot.forRange(paragraphRange);

        return paragraphCs.length() > 0 && !TextUtil.isBlank(paragraphCs.toString());
    }


    final class StatisticsDocumentListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            // Uninstalling first keeps the caret from holding two copies of the listener, and it
            // zeroes the count when the document is closed.
            uninstallCaretListener();
            if (event.getNewValue() != null) {
                installCaretListener();
            }
        }
    }


    final class CaretStatisticsListener implements CaretListener {
        @Override
        public void caretChanged(CaretEvent event) {
            // Each caret change recomputes the count from the whole root sequence.
            updateCharacterCount();
        }
    }


    /**
     * Statistics of a document.
     */
    public static class Statistics {

        /**
         * characters, nonSpaceCharacters, words and images accumulate across ranges through the
         * add methods; paragraphs and pages are set once.
         */
        private int characters, nonSpaceCharacters, words, paragraphs, images, pages;


        public Statistics() {
            // Nothing to do by default
        }


        /**
         * With includeSpace true, returns the total that includes spaces and no-break spaces; with
         * false, the non-whitespace count.
         */
        public int getCharacters(boolean includeSpace) {
            return (includeSpace ? characters : nonSpaceCharacters);
        }

        public int getWords() {
            return words;
        }

        public int getParagraphs() {
            return paragraphs;
        }

        public int getImages() {
            return images;
        }

        public int getPages() {
            return pages;
        }


        void addCharacters(int characters) {
            this.characters += characters;
        }

        void addNonSpaceCharacters(int nonSpaceCharacters) {
            this.nonSpaceCharacters += nonSpaceCharacters;
        }

        void addWords(int words) {
            this.words += words;
        }

        void addImages(int images) {
            this.images += images;
        }

        void setPages(int pages) {
            this.pages = pages;
        }

        void setParagraphs(int paragraphs) {
            this.paragraphs = paragraphs;
        }
    }
}
