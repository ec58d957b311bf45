package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.ranges.Range;

/**
 * Adjusts the boundaries of a range so that word separators at its start or
 * end are handled in a way that appears more natural to the user when a style
 * is applied to the range.
 */
public final class WordSeparatorAdjuster {

  /**
   * The <code>XMLEditorKit</code> where a word separator adjuster should work
   * in.
   */
  private XMLEditorKit editorKit;

  /**
   * Creates a new word separator adjuster working in the given editor kit.
   *
   * @param editorKit the <code>XMLEditorKit</code> where the new word separator
   * adjuster should work in
   */
  public WordSeparatorAdjuster(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  /**
   * Sets the <code>XMLEditorKit</code> where a word separator adjuster should
   * work in.
   *
   * @param editorKit the <code>XMLEditorKit</code> where a word separator
   * adjuster should work in
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  /**
   * Returns the <code>XMLEditorKit</code> where a word separator adjuster works
   * in.
   *
   * @return the <code>XMLEditorKit</code> where a word separator adjuster works
   * in
   */
  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * This method will modify the given range in the given block to be a better
   * (more natural to the user) range to perform a style application on. The
   * range is only changed if the inline toolkit reports that the block
   * contains it for the content handler.
   * <p>
   * In short it does the following:
   * <ol>
   * <li>If the element after the end is a single word separator and the
   * element before the start is missing, a word separator or a line break,
   * the end is moved behind that word separator.</li>
   * <li>Otherwise, if the element before the start is a single word separator
   * and the element after the end is a word separator or punctuation, the
   * start is moved before that word separator.</li>
   * <li>Otherwise, if the start lies between a letter or digit and a word
   * separator and the end lies between a different word separator and a
   * letter or digit, the start is moved behind the word separator following
   * it.</li>
   * </ol>
   *
   * @param block the block that the given range belongs to
   * @param range the range to adjust
   */
  public void adjust(Block block, Range range) {
    // The range is left untouched unless the toolkit confirms the block holds it for the content
    // handler, so foreign ranges pass through unchanged.
    InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
    if (inlineToolkit.contains(block, range, InlineToolkit.CONTENT_HANDLER,
                               false)) {
      // start and start2 are the elements just before and just after the start point; end2 and end
      // are the elements just before and just after the end point.
      BoundaryContainer start = block.getPreviousEditableElement(range.
          getStartContainer(), range.getStartOffset());
      BoundaryContainer start2 = block.getNextEditableElement(range.
          getStartContainer(), range.getStartOffset());
      BoundaryContainer end2 = block.getPreviousEditableElement(range.
          getEndContainer(), range.getEndOffset());
      BoundaryContainer end = block.getNextEditableElement(range.
          getEndContainer(), range.getEndOffset());
      if (inlineToolkit.isSpaceOrNBSP(end)) {
        BoundaryContainer after = block.getNextEditableElement(end.
            getEndContainer(), end.getEndOffset());
        // Extending only when the following element is not another separator keeps runs of spaces
        // from being split, and only when nothing visible precedes the start.
        if ((after == null || !inlineToolkit.isSpaceOrNBSP(after)) &&
            (start == null || inlineToolkit.isSpaceOrNBSP(start) ||
             editorKit.isLineBreakElement(start))) {
          range.setEnd(end.getEndContainer(), end.getEndOffset());
        }
      }
      else if (inlineToolkit.isSpaceOrNBSP(start)) {
        BoundaryContainer before = block.getPreviousEditableElement(start.
            getStartContainer(), start.getStartOffset());
        // Mirror of the end case: the start only grows over a single separator, and only when the
        // range is already followed by a separator or punctuation.
        if ((before == null || !inlineToolkit.isSpaceOrNBSP(before)) &&
              (inlineToolkit.isSpaceOrNBSP(end) ||
             inlineToolkit.isPunctuation(end))) {
          range.setStart(start.getStartContainer(), start.getStartOffset());
        }
      }
      else if (start != null && end != null && start2 != null && end2 != null &&
               !start2.equals(end2) && inlineToolkit.isLetterOrDigit(start) &&
               inlineToolkit.isSpaceOrNBSP(start2) &&
               inlineToolkit.isSpaceOrNBSP(end2) &&
               inlineToolkit.isLetterOrDigit(end)) {
        // Uses the end of start2, so the leading separator is dropped while the range still ends
        // before its trailing separator.
        range.setStart(start2.getEndContainer(), start2.getEndOffset());
      }
    }
  }

}
