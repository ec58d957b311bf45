package com.dallator.edf.references;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.word.WordEvent;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.Strings;
import com.dallator.util.text.TextRange;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Turns a finished word that forms a URL into a hyperlink.
 */
public class HyperlinkCorrector extends WordFinishedTriggerListener {

    private static final String AUTO_HYPERLINK_CORRECTION = "Auto Hyperlink Correction";

    public HyperlinkCorrector(XMLEditorKit editorKit) {
        super(editorKit);
    }

    /**
     * {@inheritDoc}
     *
     * @param event
     */
    @Override
    public void handleEvent(WordEvent event) {


        TextRange wordRange = event.getWordRange();
        TextRange caretRange = event.getCaretRange();

        XMLEditorKit editorKit = getEditorKit();
        final ViewCharSequence charSequence = editorKit.getComponent().getViewCharSequence();
        // A bare scheme word such as http at a sentence start is consumed without any formatting.
        if (isSchemeWord(wordRange, charSequence)) {
            event.consume();
            return;
        }
        // Words of at most six characters, such as x.de, are never linked.
        if (wordRange.count <= 6) {
            return;
        }

        // The text between the word end and the caret end must be one of the accepted separators
        // or empty, so a word followed by punctuation is not linked.
        String separatorText = charSequence.subSequence(wordRange.getEnd(), caretRange.getEnd()).toString();
        if (!isIgnorableSeparator(separatorText)) {
            return;
        }

        int wordStart = findWordStart(wordRange.getEnd() - 1, charSequence);
        String wordText = charSequence.subSequence(wordStart, wordRange.getEnd()).toString().trim();
        // trim drops leading whitespace left when the scan stops at index 0. Tokens shorter than
        // four characters are skipped, which also keeps substring(0, 4) in bounds.
        if (wordText.length() < 4) {
            return;
        }

        if (wordText.substring(0, 4).equalsIgnoreCase("www.") && wordText.length() > 5) {
            wordText = "http://" + wordText;
        }

        try {
            URI uri = UrlUtil.toUriEncoded(wordText);
            try {
                // toURL throws IllegalArgumentException for a URI without a scheme, such as
                // example.org, and MalformedURLException for an unknown scheme. Both end the
                // handler silently, as a URI syntax error does.
                URL url = uri.toURL();
                if (null != url) {
                    // The formatted range runs from the recovered token start, not the word range
                    // start, to the word end.
                    CaretRange wordCaretRange = charSequence.rangeOf(wordStart, wordRange.getEnd());

                    BlockRange wordBlockRange = new BlockRange(wordCaretRange.getBoundaryPoint(), editorKit);
                    InlineFormatting2 formatting = new InlineFormatting2(editorKit);
                    formatting.setBlock(wordBlockRange);
                    formatting.setRange(wordCaretRange);
                    formatting.setMode(1);

                    FormatValue hyperlinkAnchorIdDescriptor = editorKit.getReferenceToolkit().getHyperlinkAnchorIdDescriptor().fromValue(wordText);
                    formatting.setFormat(hyperlinkAnchorIdDescriptor);
                    formatting.setChangeName(AUTO_HYPERLINK_CORRECTION);
                    formatting.prepare();
                    formatting.execute();

                    event.consume();
                }
            } catch (MalformedURLException e) {
            } catch (IllegalArgumentException e) {
            }
        } catch (URISyntaxException e) {
        }
    }

    // True for a lower-case URL scheme word at the start of a sentence.
    private boolean isSchemeWord(TextRange range, final ViewCharSequence charSequence) {
        String lowerCase = charSequence.subSequence(range.index, range.getEnd()).toString();
        if (!(lowerCase.equals("http")
                || lowerCase.equals("https")
                || lowerCase.equals("www")
                || lowerCase.equals("mailto")
                || lowerCase.equals("ftp"))) {
            return false;
        }

        for (int i = lowerCase.length() - 1; i >= 0; --i) {
            if (!Character.isLowerCase(lowerCase.charAt(i))) {
                return false;
            }
        }
        // A matching scheme word is consumed only at a sentence start; in mid-sentence it falls
        // through to the normal checks.
        return Strings.isAtSentenceStart(charSequence, range.index);
    }

    private boolean isIgnorableSeparator(String separatorString) {
        if (separatorString.equals(" ")) {
            return true;
        }
        if (separatorString.equals(Strings.SPACE)) {
            return true;
        }
        if (separatorString.equals(Strings.NBSP)) {
            return true;
        }
        if (separatorString.equals(Strings.TAB)) {
            return true;
        }
        if (separatorString.equals(Strings.NEWLINE)) {
            return true;
        }
        // An empty separator means the caret sits right at the word end.
        return separatorString.equals("");

    }

    // Returns the index after the nearest whitespace at or before startIndex, or 0.
    private int findWordStart(int startIndex, final ViewCharSequence charSequence) {
        // Index 0 is returned without checking its character.
        for (int i = startIndex; i >= 0; --i) {
            if (i == 0) {
                startIndex = i;
                break;
            }

            if (charSequence.charAt(i) == ' ') {
                startIndex = i + 1;
                break;
            }

            if (charSequence.charAt(i) == '\u00a0') {
                startIndex = i + 1;
                break;
            }

            if (charSequence.charAt(i) == '\t') {
                startIndex = i + 1;
                break;
            }

            if (charSequence.charAt(i) == '\n') {
                startIndex = i + 1;
                break;
            }

            if (charSequence.charAt(i) == '\r') {
                startIndex = i + 1;
                break;
            }

        }

        return startIndex;
    }

    /**
     * {@inheritDoc}
     *
     * @return
     */
    @Override
    public boolean isConsuming() {
        return true;
    }
}
