package com.dallator.util.bidi;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.List;

/**
 * The bidi formatter of the view.css layout root, under the names its callers use.
 */
public class BidiProcessor extends BidiFormatter implements BidiReorderer {

  public BidiProcessor() {
    super();
  }

  public BidiProcessor(boolean reorderText) {
    super(reorderText);
  }

  public static boolean appendStartControls(StringBuilder builder, List<Integer> controlPositions, BlockBox box, boolean force) {
    return appendIsolateOpening(builder, controlPositions, box, force);
  }

  public static boolean appendDirectionMarks(StringBuilder builder, List<Integer> controlPositions, BlockBox box) {
    return appendEmbeddingOpening(builder, controlPositions, box);
  }

  public static void appendText(StringBuilder builder, BlockBox box, List<Integer> controlPositions) {
    appendInlineText(builder, box, controlPositions);
  }

  public static void closeControls(StringBuilder builder, List<Integer> controlPositions, boolean closeEmbedding, boolean closeIsolate) {
    appendClosings(builder, controlPositions, closeEmbedding, closeIsolate);
  }

  public void process(String text, boolean isLTR) {
    analyze(text, isLTR);
  }

  /**
   * True when the analysed text holds a single direction only, so no runs need to be split.
   */
  public boolean isUnidirectional() {
    return getRunCount() <= 1;
  }

  public String reorder(String text) {
    return reverse(text);
  }

  public String reorder(String text, boolean forceReverse) {
    return reverseText(text, forceReverse);
  }

  /**
   * Whether this processor itself reverses right-to-left text.
   */
  public boolean handlesReordering() {
    return shapeArabic;
  }

  public boolean isBidiEnabled() {
    return shapeArabic;
  }

  @Override
  public void reorder(Object[] items, byte[] levels) {
    reorderVisually(items, levels);
  }
}
