package com.dallator.xml.core.view.inline;

import com.dallator.util.TextUtils;
import com.dallator.util.bidi.BidiHelper;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;

/**
 * Breaks text into fragments of equal bidi level.
 * 
 * @see BidiHelper
 */
final class LineBreakFinder {

  /**
   * cursor indexes both breakOffsets and breakClasses; they stay null until firstBreakOffset finds
   * a break, and the other methods require that.
   */
  private final LayoutBox layoutBox;
  private final BidiHelper breaker;
  private int[] breakOffsets;
  private byte[] breakClasses;
  private int cursor;
  /** Logical character offset of previous fragment break. */
  private int consumed;

  /** Creates the initial {@link LineBreakFinder} for a line box. */
  public LineBreakFinder(LayoutBox layoutBox, BidiHelper breaker) {
    this.layoutBox = layoutBox;
    this.breaker = breaker;
  }

  /**
   * Analyzes the content and calculates the first text fragment.
   * @return the text offset of the first text fragment, or {@code -1} if there is none.
   */
  public int firstBreakOffset() {
    // Collects the positions of the bidi markers added to the buffer, so break offsets can be
    // mapped back to the text without markers.
    final ArrayList<Integer> lineOffsets = new ArrayList<>();
    final StringBuilder btext = new StringBuilder();
    appendText(btext, layoutBox, lineOffsets);
    // Empty content returns -1 without analysis.
    if (!TextUtils.isEmpty(btext)) {
      final String text = btext.toString();
      breaker.analyze(text, layoutBox.isDirectionLtr());
      if (!breaker.isFailed()) {
        // Line and fragment offsets start at offset 0, i.e 0..text end.
        final int breakLength = lineOffsets.size();
        final int breakLimit = breaker.getLength();
        final byte[] breakOffsetClasses = new byte[breakLimit];
        final int[] fragmentOffsets = new int[breakLimit];
        int breakIndex = 0;
        int fragmentIndex = 0;
        int lastBreak = 0;
        for (int i = 0; i < breakLimit; i++) {
          // Written before the offset check, so a dropped run is overwritten by the next one and
          // each stored offset keeps its own run's level.
          breakOffsetClasses[fragmentIndex] = breaker.getLevel(i);
          final int breakOffset = breaker.getEndOffset(i);
          // Adjust break offset.
          while (breakIndex < breakLength && lineOffsets.get(breakIndex) < breakOffset) {
            breakIndex++;
          }
          // Subtracts the markers before the break; with markers at 0 and 5, a run end of 8 maps
          // to 6. The scan assumes lineOffsets is ascending.
          final int adjustedBreakOffset = breakOffset - breakIndex;
          // Runs that hold only markers map to an earlier offset and are dropped.
          if (adjustedBreakOffset > lastBreak) {
            // Store only increasing break offsets.
            fragmentOffsets[fragmentIndex++] = adjustedBreakOffset;
            lastBreak = adjustedBreakOffset;
          }
        }
        if (fragmentIndex > 0) {
          breakClasses = new byte[fragmentIndex];
          breakOffsets = new int[fragmentIndex];
          System.arraycopy(breakOffsetClasses, 0, breakClasses, 0, fragmentIndex);
          System.arraycopy(fragmentOffsets, 0, breakOffsets, 0, fragmentIndex);
          return breakOffsets[0];
        }
      }
    }
    return -1;
  }

  /**
   * Fills a buffer with bidi markers and the text content of a box and its descendants,
   * and records the marker offsets in a list, such that the buffer can be analyzed by a {@link BidiHelper}.
   *
   * @param buffer      the buffer to fill.
   * @param currentBox  the current {@link LayoutBox} to start with.
   * @param lineOffsets the list of offsets to fill.
   */
  private void appendText(StringBuilder buffer, LayoutBox currentBox, ArrayList<Integer> lineOffsets) {
    // Contexts are opened before the content and closed at the end in reverse, so markers stay
    // balanced.
    final boolean isPseudo = BidiHelper.openContext(buffer, lineOffsets, currentBox, false);
    final boolean isInline = BidiHelper.openContextWithin(buffer, lineOffsets, currentBox);
    LayoutBox childBox = currentBox.getFirstChild();
    // Inline delegates add no text of their own, but their children are still visited.
    if (!currentBox.isInlineDelegate()) {
      if (currentBox.hasGeneratedText()) {
        if (!currentBox.hasMmPseudo()) {
          BidiHelper.appendMarkers(buffer, currentBox, lineOffsets);
        }
      } else if (currentBox.isTextBox()) {
        // Text boxes already in layout order add nothing.
        if (!((InlineTextBox) currentBox).isInLayoutOrder()) {
          buffer.append(currentBox.getPseudoContent().getTextWithLoad());
        }
      } else if (currentBox.isReplacedOrInlineFlow()) {
        // An object replacement character stands for the whole box; its children are skipped.
        buffer.append('\ufffc');
        childBox = null;
      }
    }
    while (childBox != null) {
      // Only in-flow children that are not isInline2 are visited.
      if (childBox.isInFlow() &&
          !childBox.isInline2()) {
        appendText(buffer, childBox, lineOffsets);
      }
      childBox = childBox.getNextSibling();
    }
    BidiHelper.closeContext(buffer, lineOffsets, isInline, isPseudo);
  }

  /**
   * Gets the bidi level of the current fragment.
   *
   * @return the bidi level.
   */
  byte currentClass() {
    return breakClasses[cursor];
  }

  /**
   * Advances to the next break offset that lies behind the consumed characters.
   *
   * @return the number of characters up to the next break offset.
   */
  int advanceBreak() {
    // Searches from the current fragment for the first offset beyond the consumed characters. With
    // offsets 4, 9, 15 and 4 consumed, the cursor moves to 9 and 5 is returned.
    int c = Math.max(0, cursor);
    cursor = -1;
    while (c < breakOffsets.length && cursor < 0) {
      if (breakOffsets[c] > consumed) {
        cursor = c;
      }
      c++;
    }
    if (cursor < 0) {
      // Past the last offset the cursor stays on the last fragment, and the result can be 0 or
      // negative.
      cursor = breakOffsets.length - 1;
    }
    return breakOffsets[cursor] - consumed;
  }

  /**
   * Assigns the current {@link com.dallator.xml.core.view.inline.LayoutBox#setBidiLevel(byte) bidi level} to a fragment
   * and adds its length to the consumed characters.
   *
   * @param box the fragment to fill with data.
   */
  void consumeFragment(com.dallator.xml.core.view.inline.LayoutBox box) {
    if (box != null) {
      // Uses the level at the cursor, so advanceBreak must run first.
      box.setBidiLevel(breakClasses[cursor]);
      consumed = addLength(box, consumed);
    }
  }

  private int addLength(com.dallator.xml.core.view.inline.LayoutBox box, int currentOffset) {
    return currentOffset + fragmentLength(box);
  }

  /**
   * Computes the length of a text fragment, or the length of an object.
   *
   * @param box the fragment to compute the length for.
   * @return the length of the fragment.
   */
  private int fragmentLength(com.dallator.xml.core.view.inline.LayoutBox box) {
    final String text = box.getText();
    if (text != null) {
      return text.length();
    } else {
      // A replaced or inline-flow box counts as the single replacement character appendText wrote
      // for it; other fragments without text count as 0.
      return box.getOwner().isReplacedOrInlineFlow() ? 1 : 0;
    }
  }

}
