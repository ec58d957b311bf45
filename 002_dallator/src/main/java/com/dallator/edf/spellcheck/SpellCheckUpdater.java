package com.dallator.edf.spellcheck;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.Log;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * This Class stores the changes to the text in the editor, and marks the
 * necessary points in the document depending on the outcome of a spell check.
 */
class SpellCheckUpdater {

  private static final boolean DEBUG = false;

  private Node lastNode = null;

  SpellChecker spellChecker;


  public SpellCheckUpdater(SpellChecker spellChecker) {
    this.spellChecker = spellChecker;
  }

  /**
   * Updates the information about the position being spell checked.
   *
   * @param node              Word being checked.
   * @param engine            Spell Checker engine.
   * @param tracker           Class tracking all spelling errors.
   * @param updateTextNode    Is the text node the position belongs
   * to changed?
   * @param updatePositionMap Are the positions affected by the change of
   * the position currently being checked?
   * @param pth               Marker for ignored words, may be null.
   */
  public void processNode(MisspelledWord node, SpellCheckEngine engine,
                          MisspellingTracker tracker, boolean updateTextNode,
                          boolean updatePositionMap, IgnoredWordMarker pth) {

    // When the position map is updated, only the stale mark is removed and the word is re-tracked;
    // marking and node refresh happen only when the map is unchanged.
    if (updatePositionMap) {
      if (tracker.isMarked(node)) {
        tracker.unmark(node);
      }
    }

    tracker.track(node);

    if (pth != null) {
      pth.register(node);
    }

    if (!updatePositionMap) {
      try {
        if (updateTextNode) {
          if (!tracker.isSpelledCorrectly(node)) {
            tracker.markMisspelled(node);
          }
          else {
            tracker.markCorrect(node);
          }
        }
        else {
          if (tracker.isMarked(node)) {
            tracker.unmark(node);
          }
        }
        updateTextNode(node.getWordStart(), tracker);

      }
      catch (Exception e) {
        XMLEditorKit xmd = spellChecker.getEditorKit();
        if (xmd != null) {
          ComponentHost host = xmd.getComponent();
          if (host != null) {
            Log log = host.getLog();
            if (log != null) {
              log.throwable(e);
            }
          }
        }
      }

    }
  }


  /**
   * Refreshes the last text node once the word at the given point ends
   * outside of it, at its end or is only followed by white space.
   *
   * @param end
   * @param tracker
   */
  private void updateTextNode(BoundaryPoint end, MisspellingTracker tracker) {
    BoundaryPoint wordEnd =
      ((AbstractViewSequence)spellChecker.getViewCharSequence()).getCaret().getWordEnd(end);
    String str = null;
    if (wordEnd != null) {
      str = wordEnd.getNode().getNodeValue();
      if (str != null) {
        str = str.substring(wordEnd.getOffset());
      }
    }

    // lastNode follows the text node of the current word, so consecutive words in one node share
    // it until it gets refreshed.
    if (lastNode == null ||
        !lastNode.equals(end.getNode()) && DomUtil.isText(end.getNode())) {
      lastNode = end.getNode();
    }

    // The node is refreshed once its last word has been handled: the word ends in another node, at
    // the node's end, or only white space follows.
    if (wordEnd == null ||
        !wordEnd.getNode().equals(lastNode) ||
        ((wordEnd.getNode().equals(lastNode) &&
        (wordEnd.getOffset() == BoundaryPoint.getMaxOffset(lastNode))) ||
        (str != null && WhiteSpaceProcessor.isWhiteSpace(str)))) {
      if (lastNode instanceof CharacterData) {
        tracker.refreshNode((CharacterData) lastNode);
        // Cleared after the refresh so that the next word starts tracking afresh.
        lastNode = null;
      }
    }
  }

  boolean isSpellCheckable(BoundaryPoint bp,
                           int status,
                           int locale) {
    return spellChecker.getMarkerHandler().isCheckable(bp);
  }

  boolean isLanguageAllowed(BoundaryPoint bp,
                            int status,
                            String language) {
    IgnoredWordMarker pth = spellChecker.getPlaceholderHandler();
    if (pth != null) {
      // Returns whether the point is not ignored; with no placeholder handler it is always true.
      return !pth.isIgnored(bp);
    }
    return true;
  }

  void addWord(BoundaryPoint bp,
               String word) {
    spellChecker.getMarkerHandler().addWord(bp, word);
  }

  boolean containsWord(BoundaryPoint bp,
                       String word) {
    return  spellChecker.getMarkerHandler().containsWord(bp, word);
  }

}
