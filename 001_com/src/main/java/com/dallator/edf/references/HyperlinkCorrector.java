package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.edf.block.Block;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.text.Span;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class HyperlinkCorrector extends WordFinishedTriggerListener {

  private static final String PRESENTATION_NAME = "Auto Hyperlink Correction";

  public HyperlinkCorrector(XMLEditorKit editorKit) {
    super(editorKit);
  }

  // *******************************************************************************************
  // * EVENT LISTENING
  // *******************************************************************************************

  public void handleEvent(WordFinishedEvent event) {
    Span span = event.getSpan();
    // Only words longer than six characters are checked; shorter ones pass through unconsumed.
    if (span.count > 6) {
      // check if span is followed by blank text
      Span spanWithTriggerSign = event.getSpanWithTriggerSign();
      XMLEditorKit editorKit = getEditorKit();
      ViewCharSequence charSeq = editorKit.getComponent().getViewCharSequence();

      // A bare scheme word is consumed without being linked, which keeps later listeners from
      // changing it.
      if (isUrlSchemeWord(span, charSeq)) {
        event.setConsumed();
        return;
      }

      // The text between the word's end and the trigger's end must be empty or one blank
      // character; a comma there fails this test and nothing is linked.
      if (isBlankText(charSeq.subSequence(span.getEnd(), spanWithTriggerSign.getEnd()).toString())) {
        // The search starts at the word's last character, so the URL is the whole run of
        // non-whitespace ending there, and its start may differ from span.index.
        int wordStart = findWordStart(span.getEnd() - 1, charSeq);

        // create hyperlink URL
        String url = charSeq.subSequence(wordStart, span.getEnd()).toString().trim();
        if (url.substring(0, 4).equalsIgnoreCase("www.") && (url.length() > 5)) {
          url = new StringBuffer().append("http://").append(url).toString();
        }

        try {
          URI uri = URLToolkit.getCleanURI(url);
          try {
            // URI.toURL throws for a relative URI or an unknown scheme; these exceptions, like a
            // URISyntaxException, leave the text unformatted and the event unconsumed.
            if (uri.toURL() != null) {
              BoundaryContainer range = charSeq.getBoundaryContainer(wordStart, span.getEnd());
              Block block = new Block(range.getStartBoundaryPoint(), editorKit);
              InlineFormatting iFormatting = new InlineFormatting(editorKit);
              iFormatting.setBlock(block);
              iFormatting.setRange(range);
              iFormatting.setType(1);
              iFormatting.setFormat(editorKit.getReferenceToolkit().getHyperlinkAnchorIdDescriptor()
                  .getFormat(url));
              iFormatting.setPresentationName(PRESENTATION_NAME);
              iFormatting.setRecorderByChangeToolkit();
              iFormatting.perform();
              event.setConsumed();
            }
          } catch (MalformedURLException e) {
          } catch (IllegalArgumentException e) {
          }
        } catch (URISyntaxException e) {
        }
      }
    }
  }

  private boolean isUrlSchemeWord(Span span, ViewCharSequence charSeq) {
    String word = charSeq.subSequence(span.index, span.getEnd()).toString();
    if (word.equals("http") || word.equals("https") || word.equals("www") || word.equals("mailto") || word.equals("ftp")) {
      for (int i = word.length() - 1; i >= 0; i--) {
        if (!Character.isLowerCase(word.charAt(i))) {
          return false;
        }
      }
      // The scheme word counts only when StringToolkit.isSentenceEnd holds at its start index.
      return StringToolkit.isSentenceEnd(charSeq, span.index);
    } else {
      return false;
    }
  }

  /**
   * Checks if the given text string contains only space/paragraph/tb/br characters.
   *
   * @param text the text to test.
   * @return <code>true</code> if <code>text</code> contains only blank characters, <code>false</code>
   *         otherwise.
   */
  private boolean isBlankText(String text) {
    return (text.equals(" ") || text.equals(StringToolkit.STRING_SPACE) || text.equals(StringToolkit.STRING_NBSP) ||
        text.equals(StringToolkit.STRING_TAB) || text.equals(StringToolkit.STRING_NEW_LINE) || text.equals(""));
  }

  private int findWordStart(int startPos, ViewCharSequence charSeq) {
    int wordStart = startPos;
    for (int i = startPos; i >= 0; i--) {
      if (i == 0) {
        wordStart = i;
        break;
      }
      if (charSeq.charAt(i) == ' ' || charSeq.charAt(i) == '\u00a0' ||
          charSeq.charAt(i) == '\t' || charSeq.charAt(i) == '\n' ||
          charSeq.charAt(i) == '\r') {
        wordStart = i + 1;
        break;
      }
    }
    return wordStart;
  }

  public boolean isConsuming() {
    return true;
  }
}
