/*
 * Lays out a replaced element and, when its break mode allows it, splits the element across
 * containers. The part of the element's height that is still left is compared with the space
 * remaining in the enclosing undividable container, and a text splitter is run when a split is
 * needed. Widows and orphans, counted in line heights, limit where the cut may fall.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.pagination.TextSplitter;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementStyle;

public final class ReplacedElementFormatter extends BaseFormatter {
  public ReplacedElementFormatter(BlockBox box) {
    super(box);
  }

  @Override
  public FormatterType getType() {
    return FormatterType.REPLACED_ELEMENT;
  }
  
  /**
   * availibleHeight serves both as the element's height limit and as the content y offset used to
   * measure the remaining container space. Exceptions are logged and not passed on.
   */
  @Override
  public void layout(float availibleHeight) {

    try {
      // Reset information about any previous layout passes.
      setSplitEnabled(true);
      setHasBeenSplit(false);
      setBreakPosition(BreakPosition.SPLIT_NONE);
      
      BlockBox box = getBox();
      
      float width = box.getWidth();
      
      box.getReplacedElement().layout(width, availibleHeight);
      
      // Content height still owed to this twin is the full height minus that of every earlier
      // twin. For example, 500 minus 200 and 150 leaves 150.
      if (box.getOrCreateReplacedElementData().getBreakMode() != ReplacedElementStyle.BreakMode.NONE) {
        /* Content height left for this twin */
        float ch = box.getContentBoxHeight();
        BlockBox twin = box.getPreviousTwin();
        while (twin != null) {
          ch -= twin.getContentBoxHeight();
          twin = twin.getPreviousTwin();
        }
        
        float contentHeight = box.getFormatter().getRemainingContainerHeight(availibleHeight);
        PageContainerBox pcb = box.getParent().getNextUndividableContainer();

        /* Need to split replaced element */
        if (pcb != null && FloatUtils.isSignificantlyGreater(contentHeight, 0) && ch > contentHeight && (
            box.getOrCreateReplacedElementData().getBreakMode() != ReplacedElementStyle.BreakMode.AVOID ||
            box.hasPreviousTwin() ||
            ch > pcb.getAvailableHeight())) {
          
          InlineFormattingData ifd = box.getInlineFormattingData();
          ifd.loadOrphansAndWidows();
  
          float lineHeight = InlineBox.computeLineHeight(box);
          
          float remainder = ch - contentHeight;
          float widowHeight = ifd.getWidows() * lineHeight;
          
          // Shrinks this part so the next twin gets at least the widows height. For example, ch
          // 300, room 250, 2 widows and a line height of 40 give extra 30, so this part becomes
          // 220.
          float extra = widowHeight - remainder;
          if (extra > 0) {
            contentHeight -= extra;
          }
          
          // Splits only if the orphans height still fits; otherwise the whole remaining height is
          // kept here.
          if (FloatUtils.isSignificantlyGreater(contentHeight, 0) && ifd.getOrphans() * lineHeight <= contentHeight) {
            TextSplitter textSplitter = new TextSplitter(box.getViewRoot(), true);
            textSplitter.setSourceText(box);
            textSplitter.run();
            setBreakPosition(BreakPosition.SPLIT_INSIDE);
          } else {
            contentHeight = ch;
          }
          
        } else {
          contentHeight = ch;
        }
        
        box.updateContentHeight(contentHeight);
      }
    } catch (Exception ex) {
      getBox().logException(ex, "Unable to layout replaced element"); // $NON-NLS-1$
    }
  }
}
