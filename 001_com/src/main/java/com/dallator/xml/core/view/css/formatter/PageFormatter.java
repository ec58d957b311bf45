/*
 * Lays out the children of a page box in three passes: margin boxes together with any ordinary
 * children, then horizontal notes pinned to the side edges, then vertical notes placed between
 * those side notes. collectChildren first sorts the children into three lazily created list
 * fields, and each list is cleared after its pass. The layout-complete flag is overwritten after
 * every margin box or ordinary child is laid out. An exception in a pass is logged and stops the
 * rest of that pass only.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageMarginBox;
import com.dallator.xml.core.view.css.PageNoteBox;

import java.awt.Rectangle;
import java.util.ArrayList;

public class PageFormatter extends Formatter {



  //--- Object structure --------------------------------------------

  private ArrayList marginBoxes;
  /**
   * Created by collectChildren on first use and later cleared rather than set to null, so null
   * means no child of that kind has been collected yet.
   */
  private ArrayList horizontalNotes;
  private ArrayList verticalNotes;



  //--- Constructor -------------------------------------------------

  public PageFormatter(BoxView boxView) {
    super(boxView);
  }



  //--- Box mode ----------------------------------------------------

  @Override
  public boolean isPageFormatter() {
    return true;
  }

  public Rectangle getHorizontalArea() {
    return null;
  }
  public Rectangle getVerticalArea() {
    return getView().getContent();
  }


  //--- Box layouting -----------------------------------------------

  @Override
  public void layout(int areaWidth, int areaHeight) {

    //---- Initialization ---------------------------------------

    PageBox boxView = (PageBox)getView();
    // The width comes from the given area, but the height comes from the computed height in
    // pixels, not from areaHeight.
    Rectangle bubbleArea  = boxView.getContent();
    bubbleArea.width  = areaWidth;
    bubbleArea.height = boxView.getHeightComputedValue().pixel;

    //---- Sort children into use lists -------------------------

    collectChildren();


    //---- Layout page margin boxes -----------------------------

    if (marginBoxes != null) {

      // One try block covers the whole loop, so a failing box skips the boxes after it, while the
      // list is still cleared below.
      try {

        PageMarginCalculator calculator = new PageMarginCalculator(boxView);
        int boxCount = marginBoxes.size();

        for (int i = 0; i < boxCount; i++) {
          BoxView boxView2 = (BoxView)marginBoxes.get(i);

          if (boxView2.isPageMarginBox()) {

            PageMarginBox marginBox = (PageMarginBox)boxView2;
            // Get the bounds
            Rectangle bounds = calculator.getMarginBoxBounds(marginBox.getMarginBoxType());
            // Centres the calculated bounds on the media: a media width of 800 and a bubble box
            // width of 700 give offsetX = 50.
            int offsetX = (boxView.getMediaWidth()-boxView.getBubbleBoxWidth())/2;
            int offsetY = (boxView.getMediaHeight()-boxView.getTrimHeight())/2;
            bounds.x += offsetX;
            bounds.y += offsetY;
            // Auto sizes are then replaced by the bounds minus the surrounding area: a bounds
            // width of 200 with a surrounding width of 20 gives 180.
            boxView2.computeUsedValues();
            
            // Set default sizes for margin boxes
            if (boxView2.getWidthComputedValue().isAuto())
              boxView2.getWidthComputedValue().setPixel(bounds.width-boxView2.getSurroundingAreaWidth());
            if (boxView2.getHeightComputedValue().isAuto())
              boxView2.getHeightComputedValue().setPixel(bounds.height-boxView2.getSurroundingAreaHeight());
              
            // Laid out with height 0, then the height is forced to the bounds height, so the box
            // fills its slot whatever its content.
            getLayouter().layout(boxView2, bounds.x, bounds.y, bounds.width, 0);
            // Reset the height to the margin box bounds after layout
            boxView2.getBoxSize().height = bounds.height;
            updateLayoutComplete (boxView2);

          } else {     // not a page margin box

            getLayouter().layout(boxView2, 0, 0, areaWidth, areaHeight);
            updateLayoutComplete (boxView2);
            // A split fragment left with no children after layout is detached from the page.
            if (isEmptySplitFragment(boxView2)) {
              boxView2.detachSingle();
            }

          }

        }

      } catch (Exception exc) {
        getView().logException(exc);
      }

      marginBoxes.clear();

    }



    //---- Layout horizontal note boxes -------------------------

    int leftMargin  = 0;
    int rightMargin = 0;
    if (horizontalNotes != null) {

      try {

        int boxCount = horizontalNotes.size();
        for (int i = 0; i < boxCount; i++) {

          PageNoteBox noteBox = (PageNoteBox)horizontalNotes.get(i);
          // One case places the note at areaWidth minus its width and adds to rightMargin, the
          // other places it at x = 0 and adds to leftMargin; any other value leaves the note
          // unlaid.
          switch (noteBox.getHorizontalFloatValue(false)) {
            case 157:

              getLayouter().layout(noteBox, 0, 0, areaWidth, areaHeight);
              noteBox.setRelativePosition(areaWidth-noteBox.getWidth(), 0);

              rightMargin += noteBox.getWidth();
              break;

            case 159:

              getLayouter().layout(noteBox, 0, 0, areaWidth, areaHeight);
              noteBox.setRelativePosition(0, 0);
              leftMargin += noteBox.getWidth();
              break;

          }

        }

      } catch (Exception exc) {
        getView().logException(exc);
      }

      horizontalNotes.clear();

    }



    //---- Layout vertical note boxes ---------------------------

    int topMargin    = 0;
    int bottomMargin = 0;
    if (verticalNotes != null) {

      try {

        int boxCount = verticalNotes.size();
        for (int i = 0; i < boxCount; i++) {

          PageNoteBox noteBox = (PageNoteBox)verticalNotes.get(i);
          switch (noteBox.getVerticalFloatValue()) {
            case 156:

              // The width is the space between the side notes: an area of 600 with leftMargin 100
              // and rightMargin 50 gives 450.
              getLayouter().layout(noteBox, leftMargin, 0, areaWidth-leftMargin-rightMargin, 0);
              noteBox.setRelativePosition(leftMargin, 0);

              topMargin += noteBox.getHeight();
              break;

            case 158:

              getLayouter().layout(noteBox, leftMargin, 0, areaWidth-leftMargin-rightMargin, 0);
              // Bottom notes are placed at the page box height minus the note height, so a
              // 1000-high box and a 40-high note give y = 960.
              noteBox.setRelativePosition(leftMargin, boxView.getBoxData().getHeight()-noteBox.getHeight());

              bottomMargin += noteBox.getHeight();
              break;

          }
        }

      } catch (Exception exc) {
        getView().logException(exc);
      }

      verticalNotes.clear();

    }

  }



  //--- collectChildren ---------------------------------------------

  private void collectChildren() {

    // A note that is a vertical float is never also put in the horizontal list, and a note that is
    // neither kind of float is not collected. Other children share the margin-box list.
    for (BoxView boxView2=(BoxView)getView().getFirstChild(); boxView2!=null; boxView2=(BoxView)boxView2.getNextSibling()) {

      if (boxView2.isPageMarginBox()) {

        if (marginBoxes == null) marginBoxes = new ArrayList(6);
        marginBoxes.add(boxView2);

      } else {

        if (boxView2.isPageNoteBox()) {

          PageNoteBox noteBox = (PageNoteBox)boxView2;
          if (noteBox.isVerticalFloat()) {

            if (verticalNotes == null) verticalNotes = new ArrayList(4);
            verticalNotes .add(noteBox);

          } else if (noteBox.isHorizontalFloat(false)) {

            if (horizontalNotes == null) horizontalNotes = new ArrayList(4);
            horizontalNotes.add(noteBox);

          }

        } else {     // any other child is laid out with the margin boxes

          if (marginBoxes == null) marginBoxes = new ArrayList(6);
          marginBoxes.add(boxView2);

        }

      }

    }
  }



  //--- isEmptySplitFragment -------------------------------------

  /**
   * Test, if the current view is an empty fragment of a split box
   */
  private boolean isEmptySplitFragment(BoxViewNode boxView) {
    // A fragment counts as empty only when it has no children and is linked to a previous or next
    // twin.
    return !boxView.hasChildren() && (boxView.hasPreviousTwin() || boxView.hasNextTwin());
  }



  //--- updateLayoutComplete ----------------------------------------

  private void updateLayoutComplete(BoxView layoutedBoxView) {
    // On a dummy break page, any child that is not a margin box counts as complete; otherwise the
    // child's own formatter decides.
    if (!layoutedBoxView.isPageMarginBox() && ((PageBox)getView()).isDummyBreakPage()) {
      setLayoutComplete(true);
    } else {
      setLayoutComplete(layoutedBoxView.getFormatter().isLayoutComplete());
    }
  }



  //--- cloneFormatter ------------------------------------------

  @Override
  public Formatter cloneFormatter(BoxView boxView) {
    return null;
  }



}// class PageFormatter
