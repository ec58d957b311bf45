package com.dallator.util.bidi;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.List;

/**
 * Wraps one ICU Bidi analysis plus optional Arabic shaping and reversal. analyze must run before
 * the run accessors and isLeftToRight, since they dereference bidi, which starts as null.
 */
public class BidiFormatter {

  /**
   * Left-to-Right Embedding
   * (LRE, U+202A)
   * Treat the following text as embedded left-to-right.
   */
  public static final char LEFT_TO_RIGHT_EMBEDDING = 0x202A;

  /** Right-to-Left Embedding
   * (RLE, U+202B)
   * Treat the following text as embedded right-to-left.
   */
  public static final char RIGHT_TO_LEFT_EMBEDDING = 0x202B;

  /** Pop Directional Format
   * (PDF, U+202C)
   * End the scope of the last LRE, RLE, LRO, or RLO in effect.
   */
  public static final char POP_DIRECTIONAL_FORMAT = 0x202C;

  /** Left-to-Right Override
   * (LRO, U+202D)
   * Force following characters to be treated as strong left-to-right
   * characters.
   */
  public static final char LEFT_TO_RIGHT_OVERRIDE = 0x202D;

  /** Right-to-Left Override
   * (RLO, U+202E)
   * Force following characters to be treated as strong right-to-left
   * characters.
   */
  public static final char RIGHT_TO_LEFT_OVERRIDE = 0x202E;

  /** Left-to-Right Isolate
   * (LRI, U+2066)
   * Treat the following text as isolated and left-to-right.
   */
  public static final char LEFT_TO_RIGHT_ISOLATE = 0x2066;

  /** Right-to-Left Isolate
   * (RLI, U+2067)
   * Treat the following text as isolated and right-to-left.
   */
  public static final char RIGHT_TO_LEFT_ISOLATE = 0x2067;

  /** First Strong Isolate
   * (FSI, U+2068)
   * Treat the following text as isolated and in the direction of its first strong
   * directional character.
   */
  public static final char FIRST_STRONG_ISOLATE = 0x2068;

  /** Pop Directional Isolate
   * (PDI, U+2069)
   * End the scope of the last LRI, RLI, or FSI.
   */
  public static final char POP_DIRECTIONAL_ISOLATE = 0x2069;

  private Bidi bidi = null;
  final boolean shapeArabic;
  private final boolean reorderOnly;

  public BidiFormatter() {
    this(false);
  }

  public BidiFormatter(boolean shapeArabic) {
    this(shapeArabic, false);
  }

  public BidiFormatter(boolean shapeArabic, boolean reorderOnly) {
    this.shapeArabic = shapeArabic;
    this.reorderOnly = reorderOnly;
  }

  /**
   * Replaces any earlier analysis. The paragraph level is forced to LTR or RTL from isLTR and is
   * not detected from the text.
   */
  public void analyze(String text, boolean isLTR) {
    bidi = new Bidi(text, isLTR ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT);
  }

  public boolean isLeftToRight() {
    return bidi.isLeftToRight();
  }

  public boolean isReorderOnly() {
    return reorderOnly;
  }

  public int getRunCount() {
    return bidi.getRunCount();
  }

  public byte getRunLevel(int run) {
    return (byte)bidi.getRunLevel(run);
  }

  public int getRunLimit(int run) {
    return bidi.getRunLimit(run);
  }

  /**
   * Reorders src in place by the given levels. levels.length is used as the count, so src must be
   * at least that long.
   */
  public void reorderVisually(Object[] src, byte[] levels) {
    Bidi.reorderVisually(levels, 0, src, 0, levels.length);
  }

  public String reverse(String text) {
    return reverseText(text, false);
  }

  /**
   * Without shaping or forceReverse the text is returned unchanged. When reversed, combining marks
   * stay after their base and mirrored characters are swapped, so "(ab" becomes "ba)".
   */
  public String reverseText(String text, boolean forceReverse) {
    if(shapeArabic || forceReverse) {
      return Bidi.writeReverse(text, Bidi.KEEP_BASE_COMBINING | Bidi.DO_MIRRORING);
    } else {
      return text;
    }
  }

  /**
   * A new shaper is made per call. On a shaping error the input is returned unshaped rather than
   * failing.
   */
  public String shapeArabic(String text) {
    if(shapeArabic) {
      ArabicShaping shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
      try {
        return shaper.shape(text);
      } catch (ArabicShapingException e) {
        return text;
      }
    } else {
      return text;
    }
  }

  /**
   * True only when shaping was requested and the formatter is not limited to reordering.
   */
  public boolean isArabicShapingNeeded() {
    return shapeArabic && !reorderOnly;
  }

  /**
   * Appends an isolate opening control to the given StringBuilder if the unicode-bidi value of the provided box
   * calls for one, or always if <code>force</code> is set, and records the position where the control was appended.
   *
   * @return whether a control was appended
   */
  public static boolean appendIsolateOpening(StringBuilder builder, List<Integer> controlPositions, BlockBox box, boolean force) {
    short bidi = box.getUnicodeBidi();
    // force or 392 gives LRI or RLI by the box direction. 393 and 394 give FSI. Any other value
    // appends nothing.
    if (force || bidi == 392 || bidi == 393 || bidi == 394) {
      int control;
      if (force || bidi == 392) {
        control = box.isLeftToRightDirection() ? LEFT_TO_RIGHT_ISOLATE : RIGHT_TO_LEFT_ISOLATE;
      } else {
        control = FIRST_STRONG_ISOLATE;
      }
      appendControl(builder, controlPositions, (char) control);
      return true;
    }
    return false;
  }

  /**
   * Appends an embedding or override opening control to the given StringBuilder if the unicode-bidi value of the
   * provided box calls for one and records the position where the control was appended.
   *
   * @return whether a control was appended
   */
  public static boolean appendEmbeddingOpening(StringBuilder builder, List<Integer> controlPositions, BlockBox box) {
    short bidi = box.getUnicodeBidi();
    // 390 gives an embedding, and 391 and 393 give an override. For 393 appendIsolateOpening also
    // emits FSI, so the isolate has to be opened first for the two to nest.
    if (bidi == 390 || bidi == 391 || bidi == 393) {
      int control;
      if (bidi == 390) {
        control = box.isLeftToRightDirection() ? LEFT_TO_RIGHT_EMBEDDING : RIGHT_TO_LEFT_EMBEDDING;
      } else {
        control = box.isLeftToRightDirection() ? LEFT_TO_RIGHT_OVERRIDE : RIGHT_TO_LEFT_OVERRIDE;
      }
      appendControl(builder, controlPositions, (char) control);
      return true;
    }
    return false;
  }

  /**
   * PDF is written before PDI, which closes an embedding opened inside an isolate before the
   * isolate itself.
   */
  public static void appendClosings(StringBuilder builder, List<Integer> controlPositions, boolean closeEmbedding, boolean closeIsolate) {
    if (closeEmbedding) {
      appendControl(builder, controlPositions, POP_DIRECTIONAL_FORMAT);
    }
    if (closeIsolate) {
      appendControl(builder, controlPositions, POP_DIRECTIONAL_ISOLATE);
    }
  }

  private static void appendControl(StringBuilder builder, List<Integer> controlPositions, char control) {
    // The length is recorded before appending, so each stored position is the index of the control
    // character itself.
    controlPositions.add(builder.length());
    builder.append(control);
  }

  /**
   * Builds placeholder text for a box. A replaced element or a box without children takes one
   * space. Non-empty generated text of a child becomes one space per character.
   */
  public static void appendInlineText(StringBuilder builder, BlockBox flowBox, List<Integer> controlPositions) {
    if (flowBox.isReplacedElement()) {
      builder.append(' ');
    }
    else if (flowBox.isGeneratedTextFormattingContext()) {
      builder.append(flowBox.getTextData().getLayoutText());
    }
    else {
      if (flowBox.getFirstChild() != null) {
        for (BlockBox firstSubChild = flowBox.getFirstChild(); firstSubChild != null; firstSubChild = firstSubChild.getNextSibling()) {
          if (firstSubChild.hasGeneratedTextData() && !StringUtils.isEmpty(firstSubChild.getGeneratedTextData().getPrefix())) {
            int length = firstSubChild.getGeneratedTextData().getPrefix().length();
            for (int i = 0; i < length; i++) {
              builder.append(' ');
            }
            appendIsolateOpening(builder, controlPositions, flowBox, true);
          }
          else {
            appendInlineText(builder, firstSubChild, controlPositions);
          }
        }
      }
      else {
        builder.append(' ');
      }
    }
  }

}
