package com.dallator.util.bidi;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.ibm.icu.text.Bidi;

import java.util.List;

/**
 * Bidi analysis and reordering for the view.layout design, on ICU's Bidi. The static methods fill a
 * buffer with the text of a box tree and the bidi controls its unicode-bidi values call for.
 */
public class BidiHelper implements BidiReorderer {

  private final boolean visualOrder;
  private Bidi bidi;
  private boolean failed;

  public BidiHelper(boolean visualOrder) {
    this.visualOrder = visualOrder;
  }

  /**
   * Analyzes a paragraph with the given base direction. On failure {@link #isFailed()} is true.
   */
  public void analyze(String text, boolean ltr) {
    try {
      bidi = new Bidi(text, ltr ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT);
      failed = false;
    } catch (RuntimeException e) {
      bidi = null;
      failed = true;
    }
  }

  public void setParagraph(String text, boolean ltr) {
    analyze(text, ltr);
  }

  public boolean isFailed() {
    return failed || bidi == null;
  }

  /**
   * Whether the bidi implementation can be used.
   */
  public boolean isAvailable() {
    return true;
  }

  /**
   * Whether this helper reorders text into visual order.
   */
  public boolean isVisualOrder() {
    return visualOrder;
  }

  /** @return the number of runs of the last analysis. */
  public int getLength() {
    return getRunCount();
  }

  public int getRunCount() {
    return bidi.countRuns();
  }

  public byte getLevel(int run) {
    return getRunLevel(run);
  }

  public byte getRunLevel(int run) {
    return (byte) bidi.getRunLevel(run);
  }

  public int getEndOffset(int run) {
    return getRunLimit(run);
  }

  public int getRunLimit(int run) {
    return bidi.getRunLimit(run);
  }

  /** Reverses the text, keeping combining marks after their base. */
  public String reverse(String text) {
    return Bidi.writeReverse(text, Bidi.KEEP_BASE_COMBINING);
  }

  /** Replaces each character by its mirrored glyph, e.g. '(' by ')'. */
  public String mirror(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      sb.appendCodePoint(com.ibm.icu.lang.UCharacter.getMirror(cp));
      i += Character.charCount(cp);
    }
    return sb.toString();
  }

  /** Reverses right-to-left text into visual order, mirroring paired characters. */
  public String reorder(String text) {
    return Bidi.writeReverse(text, Bidi.KEEP_BASE_COMBINING | Bidi.DO_MIRRORING);
  }

  public void reorderRuns(Object[] runs, byte[] levels) {
    reorder(runs, levels);
  }

  @Override
  public void reorder(Object[] items, byte[] levels) {
    Bidi.reorderVisually(levels, 0, items, 0, levels.length);
  }

  /**
   * Appends an isolate opening if the box's unicode-bidi calls for one (or always with force).
   * @return whether a control was appended
   */
  public static boolean openContext(StringBuilder buffer, List<Integer> controlPositions, LayoutBox box, boolean force) {
    final CssKeyword unicodeBidi = box.getUnicodeBidi();
    if (force || unicodeBidi == CssKeyword.ISOLATE || unicodeBidi == CssKeyword.ISOLATE_OVERRIDE
        || unicodeBidi == CssKeyword.PLAINTEXT) {
      final char control;
      if (force || unicodeBidi == CssKeyword.ISOLATE) {
        control = box.isDirectionLtr() ? BidiFormatter.LEFT_TO_RIGHT_ISOLATE : BidiFormatter.RIGHT_TO_LEFT_ISOLATE;
      } else {
        control = BidiFormatter.FIRST_STRONG_ISOLATE;
      }
      appendControl(buffer, controlPositions, control);
      return true;
    }
    return false;
  }

  /**
   * Appends an embedding or override opening if the box's unicode-bidi calls for one.
   * @return whether a control was appended
   */
  public static boolean openContextWithin(StringBuilder buffer, List<Integer> controlPositions, LayoutBox box) {
    final CssKeyword unicodeBidi = box.getUnicodeBidi();
    if (unicodeBidi == CssKeyword.EMBED || unicodeBidi == CssKeyword.BIDI_OVERRIDE
        || unicodeBidi == CssKeyword.ISOLATE_OVERRIDE) {
      final char control;
      if (unicodeBidi == CssKeyword.EMBED) {
        control = box.isDirectionLtr() ? BidiFormatter.LEFT_TO_RIGHT_EMBEDDING : BidiFormatter.RIGHT_TO_LEFT_EMBEDDING;
      } else {
        control = box.isDirectionLtr() ? BidiFormatter.LEFT_TO_RIGHT_OVERRIDE : BidiFormatter.RIGHT_TO_LEFT_OVERRIDE;
      }
      appendControl(buffer, controlPositions, control);
      return true;
    }
    return false;
  }

  /**
   * Marks generated text as an isolated unit in the box's direction.
   */
  public static void appendMarkers(StringBuilder buffer, LayoutBox box, List<Integer> controlPositions) {
    openContext(buffer, controlPositions, box, true);
    appendControl(buffer, controlPositions, BidiFormatter.POP_DIRECTIONAL_ISOLATE);
  }

  /**
   * Closes what the two open methods appended: the embedding first, then the isolate.
   */
  public static void closeContext(StringBuilder buffer, List<Integer> controlPositions, boolean closeEmbedding, boolean closeIsolate) {
    BidiFormatter.appendClosings(buffer, controlPositions, closeEmbedding, closeIsolate);
  }

  private static void appendControl(StringBuilder buffer, List<Integer> controlPositions, char control) {
    controlPositions.add(buffer.length());
    buffer.append(control);
  }
}
