/*
 * Lays out an inline box by passing line building down to its normal-flow children and wrapping
 * each child's line in an InlineDelegateFragment appended to the box. finishLayout must run before
 * layoutLine: it lays out floats, finds the nearest box with inline content (whose formatter
 * supplies the line width), and clears firstLine and lastLine. layoutLine then carries on from
 * lastLine's sub-fragment, or from currentChild, moving to following siblings and, inside a column
 * context, into the next twin. layout only adds up the fragments that were built to set the box
 * bounds.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.tablelayout.TextBlockStyle;

import java.awt.Rectangle;

/**
 * Layouts a delegated box.
 */
public class InlineFormatter2 extends BoxLayouter2 implements Formattable {
	
	/**
	 * firstLine and lastLine are null until the first line is built. lastLine's sub-fragment is
	 * where the next layoutLine call resumes.
	 */
	private InlineDelegateFragment firstLine;
	private InlineDelegateFragment lastLine;
	private Box currentChild;
	
	/**
	 * Set in finishLayout. layoutLine reads its box's inline data, so calling it before
	 * finishLayout would fail.
	 */
	private InlineFormatter formatter;
	
	@Override
	public boolean isInlineDelegate() {
		return true;
	}
	@Override
	public BoxLayouter2 createFormatter(BoxView box) {
		InlineFormatter2 formatter = new InlineFormatter2(box);
		// Registers the new formatter on the box before returning it.
		box.setFormatter(formatter);
		return formatter;
	}
	
	public InlineFormatter2(BoxView box) {
		super(box);
		if(box.isInline()) {
			((InlineBoxView)box).setInlineFormatter(this);
		}
	}
	
	private InlineFormatter findInlineFormatter() {
		Box ancestor = getBox();
		// Starts with the box itself and climbs parents until a box with inline content is found.
		while(!ancestor.isContentInline()) {
			ancestor = ancestor.getParent();
		}
		return (InlineFormatter)ancestor.getFormatter();
	}
	
	@Override
	public void layout(int width, int height) {
		final InlineBoxView inline = (InlineBoxView)getBox();
		
		inline.getViewRoot().getLog().finer("Layout called in InlineDelegateFormatter");
		
		int w = 0;
		int h = 0;
		
		// The fragments are laid side by side: widths add up and the tallest sets the height.
		// Example: fragments 30×12 and 40×15 give bounds 70×15. The bounds rectangle is changed in
		// place.
		for(InlineFragment f = inline.getFirstFragment(); f != null; f = f.getWrappedFragment()){
			w += f.getWidth();
			h = Math.max(h, f.getHeight2());
		}
		Rectangle r = inline.getBoxData().getBounds();
		r.width = w;
		r.height = h;
	}
	
	@Override
	public void finishLayout() {
		InlineBoxView inline = (InlineBoxView)getBox();
		FloatFormatter floatFactory = inline.getFloatFormatter();
		if(floatFactory != null) {
			// Floats are laid out against the containing block width before the line state is
			// reset.
			floatFactory.layoutFloats(inline, inline.getContainingBlock().width, inline.getLastConsumedHeight());
		}
		formatter = findInlineFormatter();
		
		inline.setFragmented(false);
		// Clears the fragments and line references so that the next layoutLine starts again from
		// the first normal-flow child.
		inline.setLastFragment((InlineFragment)null);
		this.firstLine = null;
		this.lastLine = null;
		Box child = inline.getFirstNormalFlowChild();
		if(child != null && child.isInline()) {
			((InlineBoxView)child).reset();
		}
	}

	@Override
	public InlineFragment getFloatManager() {
		return new InlineDelegateFragment((InlineBoxView)getBox());
	}
	
	@Override
	public boolean isFloatPending() {
		Box child = ((InlineBoxView)getBox()).getFirstNormalFlowChild();
		// True when there is no first normal-flow child, or when that child is not inline or is
		// replaced.
		return (child == null || !child.isInline() || ((InlineBoxView)child).isReplaced());
	}
	
	@Override
	public boolean hasLineBreak() {
		Box child = ((InlineBoxView)getBox()).getLastNormalFlowChild();
		return (child == null || !(child.isInline()) || ((InlineBoxView)child).isEmpty());
	}

	@Override
	public int getAvailableWidth() {
		InlineBoxView inline = (InlineBoxView)getBox();
		Box child = inline.getFirstNormalFlowChild();
		assert child == null || child.isInline();
		if(child != null) {
			return ((InlineBoxView)child).getInlineWidth();
		}
		else {
			// With no normal-flow child, the previous inline width is used instead.
			return inline.getPreviousInlineWidth();
		}
	}
	
	@Override
	public int getCurrentY() {
		InlineBoxView inline = (InlineBoxView)getBox();
		InlineFragment line = null;
		// Before any line exists, the first normal-flow child decides the value: its index if it
		// is line-splittable, otherwise its width after a width layout. Returns -1 when there is
		// no such child.
		if(lastLine == null){
			BoxView ancestor = (BoxView)getBox();
			BoxView nextSibling = (BoxView)ancestor.getFirstNormalFlowChild();
			if(nextSibling != null) {
				if(nextSibling.isLineSplittable()) {
					return ((InlineBoxView)nextSibling).getIndex();
				}
				getLayouter().layoutWidth(nextSibling, (nextSibling).getLayoutWidth());
				return nextSibling.getWidth();
			}
		}
		else {
			int index = lastLine.getSubFragment().getIndex();
			// A zero or negative index falls back to the next normal-flow sibling, then to the
			// next twin. A box that is not a delegate is width-laid-out and reports its margin box
			// width.
			if(index > 0) return index;
			else {
				InlineBoxView ancestor = (InlineBoxView)inline.getNextNormalFlowSibling();
				if(ancestor == null) {
					ancestor = (InlineBoxView)inline.getNextTwin();
				}
				if(ancestor == null) return index;

				else if(!ancestor.getFormatter().isInlineDelegate()) {
					getLayouter().layoutWidth(ancestor, (ancestor).getLayoutWidth());
					return ancestor.getMarginBoxWidth();
				}
				else return ancestor.getInlineWidth();
			}
		}
		return -1;
	}
	
	private final static int getInlineAvailableWidth(TextBlockStyle inlineData) {
		return inlineData.getFirstLineStyle().getLineWidth();
	}
	
	/**
	 * Lays out the next line fragment from the box's normal flow children.
	 */
	@Override
	public BoxModel layoutLine(int width, final boolean atLineStart, final int minHeight, final byte align) {
		InlineBoxView inlineBox = (InlineBoxView)getBox();
		TextBlockStyle inlineData = formatter.getBox().getInlineData();
		
		assert (width == getInlineAvailableWidth(inlineData));
		assert (lastLine == null || lastLine.getSubFragment() != null);
		
		BoxModel line = null;
		// The first call starts at the first normal-flow child. If that child is not inline, line
		// stays null and the loop below moves on.
		if(lastLine == null) {
			currentChild = findNormalFlowChild(inlineBox.getFirstChild());
			if(currentChild != null && currentChild.isInline() && currentChild.isNormalFlow()) {
				line = ((InlineBoxView)currentChild).layoutLine(getInlineAvailableWidth(inlineData), atLineStart, minHeight, align);
			}
		}
		else {
			line = lastLine.getSubFragment().layoutNextLine(getInlineAvailableWidth(inlineData), atLineStart, minHeight, align);
		}
		// Moves to the next normal-flow sibling until one of them produces a line. A child that is
		// not inline produces nothing, so the loop keeps going.
		while(currentChild != null && line == null) {
			currentChild = findNormalFlowChild(currentChild.getNextSibling());
			
			if(currentChild == null) {
				ColumnBoxContext cfc = getBox().getViewRoot().getPaginationToolkit().getColumnBoxContext(null, inlineBox);
		
				// Inside a column context, moves into the next twin's first normal-flow child and
				// runs the next-twin layout. The layout runs even if that twin has no such child.
				if(cfc != null) {
					currentChild = inlineBox.getNextTwin();
					if(currentChild != null) {
						currentChild = currentChild.getFirstNormalFlowChild();
					}
					
					NextTwinLayout nextTwinLayout = new NextTwinLayout(inlineBox.getViewRoot());
					nextTwinLayout.setView(cfc);
					nextTwinLayout.execute();
				}
				
				if(currentChild == null) {
					// When there are no children left, the last built line is marked as the end
					// and null tells the caller that the box has no more lines.
					if(lastLine != null) {
						lastLine.markEnd();
					}
					return null;
				}
			}

			if(currentChild.isInline()) {
				line = ((InlineBoxView)currentChild).layoutLine(getInlineAvailableWidth(inlineData), atLineStart, minHeight, align);
			}
		}
		if(line == null) {
			return null;
		}

		InlineDelegateFragment newLine = (InlineDelegateFragment)inlineBox.appendFragment();
		// If the appended fragment is not the child's own line, the child's line is attached as
		// its sub-fragment, which lets the next call resume from it.
		if(newLine != line) {
			newLine.setSubFragment(line);
		}
		if(line.isVisible2()) {
			// A visible line is marked as the end when there is no current child or the current
			// child has no following normal-flow sibling.
			if((currentChild == null || currentChild.getNextNormalFlowSibling() == null)) {
				newLine.markEnd();
			}
		}
		if(firstLine == null) {
			firstLine = newLine;
		}
		lastLine = newLine;
		
		return newLine;
	}
	
	private final Box findNormalFlowChild(Box child) {
		// Passes true to skipNonFlowBoxes, so the search may start at the given child itself.
		return formatter.skipNonFlowBoxes(child, true);
	}
	
	public InlineDelegateFragment getFirstLine() {
		return firstLine;
	}
	
}
