/*
 * Lays out the contents of a page box in one pass that may be retried: page floats from a
 * following name-suppressed page are pulled in, then the page float area and footnote area are
 * laid out, then the page margin boxes are sized, laid out and offset. Margin boxes are sized in
 * four groups picked by margin code. Each group of one to three boxes is resolved first from its
 * plain size, then again from max sizes if any box exceeds its max, then again from min sizes if
 * any box falls below its min. The fields marginBoxes, floatArea and footnoteArea are filled by
 * collectChildren at the start of each pass and cleared once used.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.FootnoteAreaBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.floats.PageFloat;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.floats.PageFloatLayouter;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class PageMarginLayout extends UndividableLayout {

	/**
	 * Margin codes sized together as one group with horizontal set to false; the bottom codes
	 * below form the other such group, while the left and right codes are sized with horizontal
	 * set to true.
	 */
	private final static short[] topBoxTypes=new short[] {
		419,
		420,
		421,
		417
	};

	private final static short[] bottomBoxTypes=new short[] {
		431,
		432,
		433,
		429
	};

	private final static short[] leftBoxTypes=new short[] {
		423,
		424,
		425
	};

	private final static short[] rightBoxTypes=new short[] {
		426,
		427,
		428
	};

	/**
	 * Selectors passed through the resolve methods to choose which value getSizeLength and
	 * getSizeByType read: the plain size, the max size (falling back to the plain size), or the
	 * min size.
	 */
	private static final int SIZE_CONTENT=0;

	private static final int SIZE_MAX=1;

	private static final int SIZE_MIN=2;

	/**
	 * Non-area children of the page, refilled by collectChildren at the start of each pass and
	 * cleared once that pass has used them.
	 */
	private ArrayList<BlockBox> marginBoxes;

	private FootnoteAreaBox footnoteArea;

	private PageFloatArea floatArea;

	public PageMarginLayout(PageBox page) {
    super(page);
  }

	@Override
  public void layout(float availableHeight) {
		PageBox page=(PageBox)getBox();
		float pageWidth=page.getWidth();
		PageBox nextPage=(PageBox)page.getNextPage();
		// When the next page has its name suppressed, its page floats move onto this page and
		// its float area is detached, even if it held no float.
		if(nextPage!=null && nextPage.isNameSuppressed()) {
			PageFloatArea oldFloatArea=nextPage.getPageFloatArea();
			if(oldFloatArea!=null) {
				PageFloat oldFloat=(PageFloat)oldFloatArea.getFirstChildWithCondition(BlockBox::isPageFloat);
				if(oldFloat!=null) {
					PageFloatArea newFloatArea=page.getPageFloatArea();
					if(newFloatArea==null) {
						newFloatArea=page.createPageFloatArea();
					}
					PageFloatLayouter formatter=(PageFloatLayouter)newFloatArea.getFormatter();
					while(oldFloat!=null) {
						// The next sibling is read before insertion, since once the float moves
						// onto this page its sibling link no longer leads through the old area.
						PageFloat nextFloat=(PageFloat)oldFloat.getNextSibling();
						formatter.insertFloatIntoArea(oldFloat,page);
						oldFloat=nextFloat;
					}
				}
				oldFloatArea.detachSingle();
			}
		}
		// The loop runs a new pass only when a margin box lost its parent during sizing;
		// retries++<3 lets that happen at most three times, so there are at most four passes in
		// all.
		int retries=0;
		do {
			boolean refreshedList=false;
			collectChildren();
			if(floatArea!=null) {
				// The float area is laid out before the margin boxes, so its float height is ready
				// for the offset step below.
				getCSSLayouter2().layoutBox(floatArea,0,0,pageWidth,0);
				floatArea=null;
			}
			if(footnoteArea!=null) {
				getCSSLayouter2().layoutBox(footnoteArea,0,0,pageWidth,0);
				// The footnote area's margin-box height becomes the page's footnote offset.
				page.setFootnoteOffset(footnoteArea.getMarginBoxHeight());
				footnoteArea=null;
			}
			if(marginBoxes!=null) {
				int size=marginBoxes.size();
				// 1. prepare margin boxes for sizing
				for(int index=0;index<size;index++) {
					BlockBox b=marginBoxes.get(index);
					if(b.isPageMarginBox()) {
						// Each margin box is prepared by the size toolkit before resolveSizes
						// reads its sizes.
						getViewRoot3().getBoxSizeToolkit().layoutBox(b);
					}
				}
				// 2. layout boxes
				resolveSizes(collectMarginBoxes(topBoxTypes),false);
				resolveSizes(collectMarginBoxes(bottomBoxTypes),false);
				resolveSizes(collectMarginBoxes(leftBoxTypes),true);
				resolveSizes(collectMarginBoxes(rightBoxTypes),true);
				for(int index=0;index<size;index++) {
					BlockBox child=marginBoxes.get(index);
					if(child.isPageMarginBox()) {
						// A margin box with no parent was detached while the groups were sized, so
						// the list is stale; the loop stops, and the pass ends with refreshedList
						// set so collectChildren can rebuild the list.
						if(child.getParent()==null) {
							refreshedList=true;
							break;
						}
						// Margin boxes are laid out at the width just resolved for them, while
						// other children get the full page width and the available height.
						getCSSLayouter2().layoutBox(child,0,0,child.getWidth(),0);
					}
					else {
						getCSSLayouter2().layoutBox(child,0,0,pageWidth,availableHeight);
						// A childless child with a twin before or after it is dropped after
						// layout.
						if(isRedundantLeaf(child)) {
							child.detachSingle();
						}
					}
				}
				// 3. offset positions
				float floatHeight=0;
				PageFloatArea currentFloatArea=page.getPageFloatArea();
				if(currentFloatArea!=null) {
					// The float height is subtracted from each margin box's y offset so that the
					// boxes are placed relative to the page's base top surrounding and its page
					// floats.
					floatHeight=currentFloatArea.getFloatHeight(true);
				}
				for(int index=0;index<size;index++) {
					BlockBox b=marginBoxes.get(index);
					if(b.isPageMarginBox()) {
						MarginBox t=(MarginBox)b;
						// Absolutely positioned margin boxes keep their own offsets; they are also
						// left out of collectMarginBoxes.
						if(!t.isAbsolutelyPositioned()) {
	 						Point2D.Float contentPosition=t.getViewRoot().getStaticPositionToolkit().getPageMarginBoxPosition(t);
	 						contentPosition.x-=page.getBaseSurroundingLeft();
	 						contentPosition.y-=(page.getBaseSurroundingTop()+floatHeight);
	 						t.setBoxOffset(contentPosition.x,contentPosition.y);
						}
					}
					else {
						// The bubbles module runs for the page once for each non-margin child in
						// the list.
						page.getViewRoot().getBubblesModule().layout(page);
					}
				}
				marginBoxes.clear();
			}
			if(refreshedList && retries++<3) {
				continue;
			}
			break;
		} while(true);
		setSplitEnabled(true);
  }

	/**
	 * Resets the three fields and sorts each page child into them; if several float or footnote
	 * areas exist, the last one wins. Margin boxes with margin code 578 are inserted at the front,
	 * so they are laid out and offset before the rest.
	 */
	private void collectChildren() {
		if(marginBoxes!=null) {
			marginBoxes.clear();
		}
		if(floatArea!=null) {
			floatArea=null;
		}
		if(footnoteArea!=null) {
			footnoteArea=null;
		}
		BlockBox b=getBox().getFirstChild();
		while(b!=null) {
			if(b.isPageFloatArea()) {
				floatArea=(PageFloatArea)b;
			}
			else if(b.isFootnoteArea()) {
				footnoteArea=(FootnoteAreaBox)b;
			}
			else {
				if(marginBoxes==null) {
					marginBoxes=new ArrayList<BlockBox>(6);
				}
				if(b.isPageMarginBox() && ((MarginBox)b).getMarginCode()==578) {
					marginBoxes.add(0,b);
				}
				else {
					marginBoxes.add(b);
				}
			}
			b=b.getNextSibling();
		}
	}

	/**
	 * Returns the non-absolutely-positioned margin boxes whose code is in boxTypes, in child
	 * order, or null when none match, which resolveSizes treats as nothing to do.
	 */
	private ArrayList<MarginBox> collectMarginBoxes(short[] boxTypes) {
		ArrayList<MarginBox> targetList=null;
		PageBox pageBox=(PageBox)getBox();
		BlockBox b=pageBox.getFirstChild();
		while(b!=null) {
			if(b.isPageMarginBox() && !b.isAbsolutelyPositioned()) {
				MarginBox marginBox=(MarginBox)b;
				for(int i=0;i<boxTypes.length;i++) {
					if(marginBox.getMarginCode()==boxTypes[i]) {	
						if(targetList==null) {
							targetList=new ArrayList<MarginBox>();
						}
						targetList.add(marginBox);
					}
				}
			}
			b=b.getNextSibling();
		}
		return targetList;
	}

	/**
	 * Runs the three sizing rounds in order, so a min-size round can override a max-size round;
	 * for example, a box sized to 80 with max 60 is redone from max values, and if it then falls
	 * under a min of 70 it is redone from min values.
	 */
	private void resolveSizes(ArrayList<MarginBox> list,boolean horizontal) {
		if(list!=null) {
			resolveSizesByCount(list,horizontal,SIZE_CONTENT);
			if(exceedsMaxSize(list,horizontal)) {
				resolveSizesByCount(list,horizontal,SIZE_MAX);
			}
			if(belowMinSize(list,horizontal)) {
				resolveSizesByCount(list,horizontal,SIZE_MIN);
			}
		}
	}

	private boolean exceedsMaxSize(ArrayList<MarginBox> list,boolean horizontal) {
		int size=list.size();
		// check for max-size
		for(int i=0;i<size;i++) {
			MarginBox b=list.get(i);
			// Boxes without a max size are never counted as exceeding it.
			if(b.hasMaxSize(horizontal)) {
				if(b.getSize(horizontal)>b.getMaxSize(horizontal)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean belowMinSize(ArrayList<MarginBox> list,boolean horizontal) {
		int size=list.size();
		// check min-size
		for(int i=0;i<size;i++) {
			MarginBox b=list.get(i);
			if(b.getSize(horizontal)<b.getMinSize(horizontal)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on group size; a group of zero is never passed in, and four or more boxes, as
	 * when all four top codes are present, throws.
	 */
	private void resolveSizesByCount(ArrayList<MarginBox> marginBoxList,boolean horizontal,int type) {
		switch(marginBoxList.size()) {
		case 1:
			resolveSingle(marginBoxList.get(0),horizontal,type);
			break;
		case 2:
			resolvePair(marginBoxList.get(0),marginBoxList.get(1),horizontal,type);
			break;
		case 3:
			resolveTriple(marginBoxList.get(0),marginBoxList.get(1),marginBoxList.get(2),horizontal,type);
			break;
		default:
			throw new IllegalStateException("invalid number of page margin boxes");
		}
	}

  private void resolveSingle(MarginBox margin,boolean horizontal,int type) {
  	CssValue sizeLength=getSizeLength(margin,horizontal,type);
  	// A size value for which isUnitTwo holds takes the whole static-position space; otherwise the
  	// chosen size is treated as the outer size and the surrounding area is taken off.
  	if(sizeLength.isUnitTwo()) {
  		margin.setSize(margin.getStaticPositionSize(horizontal)-margin.getSurroundingAreaSize(horizontal),horizontal);
  	}
  	else {
  		float currentSize=getSizeByType(margin,horizontal,type);
  		margin.setSize(currentSize-margin.getSurroundingAreaSize(horizontal),horizontal);
  	}
  }

	private void resolvePair(MarginBox m1,MarginBox m2,boolean horizontal,int type) {
		// When neither box reports isBottomMargin, the two boxes share the static space: an
		// isUnitTwo box takes what the other's outer size leaves, for example 500 minus 120 gives
		// 380.
		if(((!m1.isBottomMargin()) && (!m2.isBottomMargin()))) {
			boolean m1Auto=getSizeLength(m1,horizontal,type).isUnitTwo();
			boolean m2Auto=getSizeLength(m2,horizontal,type).isUnitTwo();
			if(m1Auto && m2Auto) {
				float spaceForBoth=m1.getStaticPositionSize(horizontal);
				float m1Size=computePairSize(m1,m2,horizontal);
				float m2Size=spaceForBoth-m1Size;
				setOuterSize(m1,m1Size,horizontal);
				setOuterSize(m2,m2Size,horizontal);
			}
			else if(m1Auto) {
				float spaceForBoth=m1.getStaticPositionSize(horizontal);
				setOuterSize(m1,spaceForBoth-getOuterSize(m2,horizontal,type),horizontal);
			}
			else if(m2Auto) {
				float spaceForBoth=m2.getStaticPositionSize(horizontal);
				setOuterSize(m2,spaceForBoth-getOuterSize(m1,horizontal,type),horizontal);
			}
		}
		else {
			MarginBox topMargin=null;
			MarginBox bottomMargin=null;
			// The box reporting isBottomMargin is kept in topMargin and gets the space left after
			// twice the other box's size, so the other box's size is reserved on both of its
			// sides.
			if(m1.isBottomMargin()) {
				topMargin=m1;
				bottomMargin=m2;
			}
			else {
				topMargin=m2;
				bottomMargin=m1;
			}
			boolean topAuto=getSizeLength(topMargin,horizontal,type).isUnitTwo();
			boolean bottomAuto=getSizeLength(bottomMargin,horizontal,type).isUnitTwo();
			if(topAuto && bottomAuto) {
				float spaceForBoth=topMargin.getStaticPositionSize(horizontal);
				float topSize=computeTripleSize(topMargin,bottomMargin,bottomMargin,horizontal);
				// For example, with space 600 and a side size of 150, topMargin gets 300 and
				// bottomMargin 150.
				spaceForBoth=spaceForBoth-topSize*2;
				setOuterSize(topMargin,spaceForBoth,horizontal);
				setOuterSize(bottomMargin,topSize,horizontal);
			}
			else if(topAuto) {
				float spaceForBoth=topMargin.getStaticPositionSize(horizontal);
				setOuterSize(topMargin,spaceForBoth-getOuterSize(bottomMargin,horizontal,type)*2,horizontal);
			}
			else if(bottomAuto) {
				float bottomSize=bottomMargin.getStaticPositionSize(horizontal)-getOuterSize(topMargin,horizontal,type);
				float bottomHalfSize=bottomSize/2;
				// With space 600 and topMargin's outer size 200, 400 remains and bottomMargin gets
				// one half, 200, whichever branch applies.
				setOuterSize(bottomMargin,bottomMargin.isTopMargin()?bottomHalfSize:bottomSize-bottomHalfSize,horizontal);
			}
		}
	}

	private void resolveTriple(MarginBox m1,MarginBox m2,MarginBox m3,boolean horizontal,int type) {
		MarginBox topMargin=null;
		MarginBox middleMargin=null;
		MarginBox bottomMargin=null;
		// The first box reporting isBottomMargin, checked in the order m1, m2, m3, is placed in
		// topMargin and sized from what is left; the other two keep their argument order as middle
		// and bottom.
		if(m1.isBottomMargin()) {
			topMargin=m1;
			middleMargin=m2;
			bottomMargin=m3;
		}
		else if(m2.isBottomMargin()) {
			topMargin=m2;
			middleMargin=m1;
			bottomMargin=m3;
		}
		else {
			topMargin=m3;
			middleMargin=m1;
			bottomMargin=m2;
		}
		boolean topAuto=getSizeLength(topMargin,horizontal,type).isUnitTwo();
		boolean middleAuto=getSizeLength(middleMargin,horizontal,type).isUnitTwo();
		boolean bottomAuto=getSizeLength(bottomMargin,horizontal,type).isUnitTwo();
		if(topAuto) {
			if(middleAuto && bottomAuto) {
				float spaceForBoth=topMargin.getStaticPositionSize(horizontal);
				float middleSize=computeTripleSize(topMargin,middleMargin,bottomMargin,horizontal);
				float bottomSize=middleSize;
				float topSize=spaceForBoth-middleSize*2;
				setOuterSize(topMargin,topSize,horizontal);
				setOuterSize(middleMargin,middleSize,horizontal);
				setOuterSize(bottomMargin,bottomSize,horizontal);
			}
			else if(middleAuto) {
				float spaceForBoth=topMargin.getStaticPositionSize(horizontal);
				float bottomMarginSize=getOuterSize(bottomMargin,horizontal,type);
				setOuterSize(topMargin,spaceForBoth-bottomMarginSize*2,horizontal);
				setOuterSize(middleMargin,bottomMarginSize,horizontal);
			}
			else if(bottomAuto) {
				float spaceForBoth=topMargin.getStaticPositionSize(horizontal);
				float middleMarginSize=getOuterSize(middleMargin,horizontal,type);
				setOuterSize(topMargin,spaceForBoth-middleMarginSize*2,horizontal);
				setOuterSize(bottomMargin,middleMarginSize,horizontal);
			}
			else {
				float sizeForBoth=topMargin.getStaticPositionSize(horizontal);
				float middleMarginSize=getOuterSize(middleMargin,horizontal,type);
				float bottomMarginSize=getOuterSize(bottomMargin,horizontal,type);
				// With neither side box being isUnitTwo, topMargin gets the space minus twice the
				// larger side, clamped at 0; for example, 600 with sides of 100 and 150 gives 300.
				setOuterSize(topMargin,Math.max(sizeForBoth-Math.max(middleMarginSize,bottomMarginSize)*2,0),horizontal);
			}
		}
		else {
			if(middleAuto || bottomAuto) {
				// When topMargin has its own size, the rest of the space is halved for each
				// isUnitTwo side box; for example, 600 minus 200 gives 200 per side.
				float sizeForBoth=topMargin.getStaticPositionSize(horizontal)-getOuterSize(topMargin,horizontal,type);
				float half=sizeForBoth/2.0f;
				if(middleAuto) {
					setOuterSize(middleMargin,middleMargin.isTopMargin()?half:sizeForBoth-half,horizontal);
				}
				if(bottomAuto) {
					setOuterSize(bottomMargin,bottomMargin.isTopMargin()?half:sizeForBoth-half,horizontal);
				}
			}
		}
	}

	/**
	 * Returns one side size for a center box b1 flanked by b2 and b3, using the larger side so
	 * both sides match. When min measures nearly fill the space they are used; otherwise max
	 * measures are, and the space left over (or missing) is shared in proportion. For example,
	 * space 600, center max 200 and sides 100 and 50 give 100 + 200*100/400 = 150, leaving 300 for
	 * the center.
	 */
	private float computeTripleSize(MarginBox b1,MarginBox b2,MarginBox b3,boolean horizontal) {
		float sizeForAll=b1.getStaticPositionSize(horizontal);
		float m1MinSize=measureMinSize(b2,horizontal);
		float m2MinSize=measureMinSize(b3,horizontal);
		float maxSize=Math.max(m1MinSize,m2MinSize);
		float minSize=measureMinSize(b1,horizontal)+maxSize*2;
		if(FloatUtils.isApproximatelyEqual(minSize,sizeForAll)) {
			// When the summed measure is near zero the leftover space is split by thirds instead
			// of by ratio, which avoids dividing by zero.
			return maxSize+Math.max(0,sizeForAll-minSize)*(FloatUtils.isSignificantlyDifferent(minSize,0)?maxSize/minSize:1/3f);
		}
		m1MinSize=measureMaxSize(b2,horizontal);
		m2MinSize=measureMaxSize(b3,horizontal);
		maxSize=Math.max(m1MinSize,m2MinSize);
		minSize=measureMaxSize(b1,horizontal)+maxSize*2;
		return maxSize+(sizeForAll-minSize)*(FloatUtils.isSignificantlyDifferent(minSize,0)?maxSize/minSize:1/3f);
  }

	/**
	 * Returns m1's share of the space, and the caller gives m2 the rest. For example, max measures
	 * 100 and 300 in a 500 space give 100 + 100*100/400 = 125 for m1 and 375 for m2; a near-zero
	 * total splits the leftover evenly.
	 */
	private float computePairSize(MarginBox m1,MarginBox m2,boolean horizontal) {
		float sizeForAll=m1.getStaticPositionSize(horizontal);
		float m1MinSize=measureMinSize(m1,horizontal);
		float m2MinSize=measureMinSize(m2,horizontal);
		float minSize=m1MinSize+m2MinSize;
		if(FloatUtils.isApproximatelyEqual(minSize,sizeForAll)) {
			float m1Size=m1MinSize+Math.max(0,sizeForAll-minSize)*(FloatUtils.isSignificantlyDifferent(minSize,0)?m1MinSize/minSize:0.5f);
			return m1Size;
		}
		else {
			m1MinSize=measureMaxSize(m1,horizontal);
			m2MinSize=measureMaxSize(m2,horizontal);
			float maxSize=m1MinSize+m2MinSize;
			return m1MinSize+(sizeForAll-maxSize)*(FloatUtils.isSignificantlyDifferent(maxSize,0)?m1MinSize/maxSize:0.5f);
		}
  }

	private float getOuterSize(MarginBox b,boolean horizontal,int type) {
		return getSizeByType(b,horizontal,type)+b.getSurroundingAreaSize(horizontal);
	}

  private void setOuterSize(MarginBox margin,float outerSize,boolean horizontal) {
  	margin.setSize(outerSize-margin.getSurroundingAreaSize(horizontal),horizontal);
  }

  /**
   * When horizontal is true the measure is the margin-box height after laying the box out at its
   * full static size; otherwise it is a width from the min/max width toolkit. Both are clamped at
   * 0.
   */
  private float measureMinSize(MarginBox b,boolean horizontal) {
  	if(horizontal) {
  		float availableSize=b.getStaticPositionSize(horizontal);
  		b.getViewRoot().getCSSLayouter().layoutBox(b,availableSize);
	  	return Math.max(0,b.getMarginBoxHeight());
  	}
  	else {
	  	return Math.max(0,b.getViewRoot().getMinMaxWidthToolkit().computeWidth(b,b.getStaticPositionSize(horizontal),true,BlockBox.BoxArea.MARGIN_BOX));
  	}
  }

  private float measureMaxSize(MarginBox b,boolean horizontal) {
  	if(horizontal) {
	  	// The height measure lays the box out at its computed minimum width, which gives a
	  	// different height than the full-size layout used by measureMinSize.
	  	float minWidth=b.getViewRoot().getMinMaxWidthToolkit().computeWidth(b,b.getStaticPositionSize(horizontal),true,BlockBox.BoxArea.MARGIN_BOX);
	  	b.getViewRoot().getCSSLayouter().layoutBox(b,minWidth);
	  	return Math.max(0,b.getMarginBoxHeight());
  	}
  	else {
	  	return Math.max(0,b.getViewRoot().getMinMaxWidthToolkit().getBoxWidth(b,b.getStaticPositionSize(horizontal),BlockBox.BoxArea.MARGIN_BOX));
  	}
  }

	private CssValue getSizeLength(MarginBox margin,boolean horizontal,int type) {
		switch(type) {
		case SIZE_CONTENT:
			return margin.getSizeLength(horizontal);
		case SIZE_MAX:
			// SIZE_MAX falls back to the plain size length when no max is set, which mirrors
			// getSizeByType below.
			return margin.hasMaxSize(horizontal)?margin.getMaxSizeLength(horizontal):margin.getSizeLength(horizontal);
		case SIZE_MIN:
			return margin.getMinSizeLength(horizontal);
		default:
			throw new IllegalStateException("invalid size type");
		}
	}

	private float getSizeByType(MarginBox margin,boolean horizontal,int type) {
		switch(type) {
		case SIZE_CONTENT:
			return margin.getSize(horizontal);
		case SIZE_MAX:
			return margin.hasMaxSize(horizontal)?margin.getMaxSize(horizontal):margin.getSize(horizontal);
		case SIZE_MIN:
			return margin.getMinSize(horizontal);
		default:
			throw new IllegalStateException("invalid size type");
		}
	}

	/**
	 * True for a box with no children that has a twin before or after it; layout detaches such
	 * boxes after laying them out.
	 */
	private boolean isRedundantLeaf(BlockBox child) {
		return !child.hasChildren() && (child.hasPreviousTwin() || child.hasNextTwin());
	}

  @Override
  public FormatterFactory.FormatterType getType() {
    return FormatterFactory.FormatterType.PAGE;
  }

}
