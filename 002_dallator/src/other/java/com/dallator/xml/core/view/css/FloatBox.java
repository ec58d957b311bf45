package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSValue;

/**
 * Floatbox wrapper.
 */
public class FloatBox extends BlockBox {

	/**
	 * Defines the constant for referencing no float type.
	 */
	private static final int FLOAT_NONE = 0;

	/**
	 * Defines the constant for referencing floats from side.
	 */
	private static final int FLOAT_LEFT_EDGE = 1;

	/**
	 * Defines the constant for referencing floats to the side.
	 */
	private static final int FLOAT_RIGHT_EDGE = 2;

	/**
	 * Defines the constant for referencing no clear restriction for this float.
	 */
	public static final short CLEAR_NONE = 0;

	/**
	 * Defines the constant for referencing disallowance of left floats for this box.
	 */
	public static final short CLEAR_LEFT = 1;

	/**
	 * Defines the constant for referencing disallowance of right floats for this box.
	 */
	public static final short CLEAR_RIGHT = 2;

	/**
	 * Defines the constant for referencing disallowance of left and right floats for this box.
	 */
	public static final short CLEAR_BOTH = 3;
	/**
	 * Defines the constant for referencing footnote floats.
	 */
	public static final short FLOAT_FOOTNOTE = 4;

	/**
	 * Defines the constant for referencing sidenote floats.
	 */
	public static final short FLOAT_SIDENOTE = 5;

	/**
	 * Defines the constant for referencing a box floated to the side.
	 */
	public static final short SIDE_NONE = 0;

	/**
	 * Defines the constant for referencing a box floated to the left side.
	 */
	public static final short SIDE_LEFT = 1;

	/**
	 * Defines the constant for referencing a box floated to the right side.
	 */
	public static final short SIDE_RIGHT = 2;

	/**
	 * the type of float
	 */
	private short floatType = FLOAT_NONE;

	/**
	 * the side the box is floated to
	 */
	private short floatSide = SIDE_LEFT;

	private short clearType = CLEAR_LEFT;

	private short clearSide = SIDE_RIGHT;

	private LineBox contentStyle;

	private Box pageNoteOwner = null;

	private boolean isActive;

	/**
	 * Constructor.
	 *
	 * @param node
	 *            the content node
	 * @param viewRoot
	 *            the view root
	 * @param pseudoElement pseudo element selector for this box
	 */
	public FloatBox(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
		super(node, viewRoot, pseudoElement);
	}

	// / float support
	// /////////////////////////////////////////////////////////////////////////

	/**
	 *
	 * Returns the type of floated box.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return the type.
	 */
	@Override
	public final short getFloatType(boolean disregardPageNotes) {
		// Page note types are remapped only when asked to; otherwise the stored type is returned
		// unchanged.
		if (disregardPageNotes) {
			switch (floatType) {
				case FLOAT_FOOTNOTE:
				case FLOAT_SIDENOTE: {
					// Treat any float footnotes or sidenotes as normal floats
					// when the parent is a page note box
					Box parent = getParent();
					if (parent != null && parent.isPageNoteBox())
						return 1;
				}
			}
		}
		return floatType;
	}

	/**
	 *
	 * Returns if this block box is floated.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box
	 * 			is floated.
	 * 
	 * @see FloatBox#getFloatType(boolean)
	 */
	public final boolean isFloated(boolean disregardPageNotes) {
		return getFloatType(disregardPageNotes) != FLOAT_NONE;
	}

	/**
	 * Returns if this block box is fixed.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box
	 * 			is of fixed type.
	 * 
	 * @see FloatBox#getFloatType(boolean)
	 */
	public final boolean isFloatedFixed(boolean disregardPageNotes) {
		// Compares with the literal 1, the same value applyFloatValue stores for single primitive
		// values.
		return getFloatType(disregardPageNotes) == 1;
	}

	/**
	 * Returns if this block box is inline.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box
	 * 			is of inline type.
	 * 
	 * @see FloatBox#getFloatType(boolean)
	 */
	public final boolean isFloatedInline(boolean disregardPageNotes) {
		return getFloatType(disregardPageNotes) == 2;
	}

	/**
	 * Returns if this block box has the float type set from a float value list.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box
	 * 			is of that type.
	 * 
	 * @see FloatBox#getFloatType(boolean)
	 */
	public final boolean isFloatedFootnote(boolean disregardPageNotes) {
		// Compares with 3, the type applyFloatValue stores when a value list is valid.
		return getFloatType(disregardPageNotes) == 3;
	}

	/**
	 * Returns if this block box is of footnote type.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box
	 * 			is of footnote type.
	 * 
	 * @see FloatBox#getFloatType(boolean)
	 */
	public final boolean isFloatedSidenote(boolean disregardPageNotes) {
		// Compares with FLOAT_FOOTNOTE (4).
		return getFloatType(disregardPageNotes) == FLOAT_FOOTNOTE;
	}

	/**
	 * Returns if this block box is of sidenote type.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box
	 * 			is of sidenote type.
	 * 
	 * @see FloatBox#getFloatType(boolean)
	 */
	public final boolean isFloatedSpecial(boolean disregardPageNotes) {
		return getFloatType(disregardPageNotes) == FLOAT_SIDENOTE;
	}

	/**
	 * Returns the side the box floats to.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return the side.
	 */
	public short getFloatSide(boolean disregardPageNotes) {
		if (disregardPageNotes) {
			switch (floatType) {
				case FLOAT_FOOTNOTE:
				case FLOAT_SIDENOTE: {
					// Within a page note box the side follows the box direction
					Box parent = getParent();
					// Inside a page note box the side comes from the parent's direction:
					// left-to-right gives 162, otherwise 160, the values tested by isFloatLeft and
					// isFloatRight.
					if (parent != null && parent.isPageNoteBox())
						if (((NamedMarginBox) parent).isLeftToRightDirection())
							return 162;
						else
							return 160;
				}
			}
		}
		return floatSide;
	}

	/**
	 *
	 * Returns if the box got a side.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box
	 * 			floats to left or right.
	 * 
	 * @see FloatBox#getFloatSide(boolean)
	 */
	public boolean isFloatSided(boolean disregardPageNotes) {
		// SIDE_LEFT is the default that applyFloatValue restores when no float value applies, so
		// this compares against that reset value.
		return getFloatSide(disregardPageNotes) != SIDE_LEFT;
	}

	/**
	 * Returns if the box floats to left side.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box floats to left side.
	 * 
	 * @see FloatBox#getFloatSide(boolean)
	 */
	public boolean isFloatLeft(boolean disregardPageNotes) {
		return getFloatSide(disregardPageNotes) == 162;
	}

	/**
	 * Returns if the box floats to right side.
	 *
	 * @param disregardPageNotes
	 * 			whether to regard the markers of this box or rather
	 * 			consider the handling of its parent box if applicable
	 *
	 * @return true if the box floats to right side.
	 * 
	 * @see FloatBox#getFloatSide(boolean)
	 */
	public boolean isFloatRight(boolean disregardPageNotes) {
		return getFloatSide(disregardPageNotes) == 160;
	}

	/**
	 * Returns the type of clear.
	 *
	 * @return the type.
	 */
	public short getClearType() {
		return clearType;
	}

	/**
	 * Returns true if this box is marked with CSS Clear
	 *
	 * @return true if this box is marked with CSS Clear.
	 */
	public boolean hasClear() {
		// Every primitive path and the reset store CLEAR_LEFT, so this becomes true only after a
		// value list holding 159 or 161.
		return clearType != FloatBox.CLEAR_LEFT;
	}

	/**
	 * Returns whether a left clear is requested.
	 *
	 * @return the clear side.
	 */
	public boolean isClearedLeft() {
		return clearType == 159;
	}

	/**
	 * Returns whether a right clear is requested.
	 *
	 * @return the clear side.
	 */
	public boolean isClearedRight() {
		return clearType == 161;
	}

	/**
	 * Applies the 'float' CSS value.
	 *
	 * @param cssFloat
	 * 			The float property.
	 */
	private void applyFloatValue(CSSValueImpl cssFloat) {
		// Stays true for a null value, an unmatched primitive, another value type or an invalid
		// list; the end of the method then resets type, side and clear together.
		boolean undefined = true;
		if (cssFloat != null)
			switch (cssFloat.getCssValueType()) {
			case CSSValue.CSS_PRIMITIVE_VALUE:
				switch (cssFloat.getNumericalStringValue()) {
				case 160:
					floatType = 1;
					floatSide = 160;
					clearType = CLEAR_LEFT;
					undefined = false;
					break;
				case 162:
					floatType = 1;
					floatSide = 162;
					clearType = CLEAR_LEFT;
					undefined = false;
					break;
				case 380:
					floatType = FLOAT_FOOTNOTE;
					floatSide = SIDE_LEFT;
					clearType = CLEAR_LEFT;
					undefined = false;
					break;
				case 381:
					floatType = FLOAT_SIDENOTE;
					floatSide = SIDE_LEFT;
					clearType = CLEAR_LEFT;
					undefined = false;
					break;
				}
				break;
			case CSSValue.CSS_VALUE_LIST:
				// Each counter is capped at 2, so 2 means "given more than once" and isValidFloat
				// can reject it.
				int fixedCount = 0;
				int inlineCount = 0;
				int sideCount = 0;
				int clearCount = 0;
				int floatBoxCount = 0;
				int length = cssFloat.getLength();
				// Later items overwrite earlier ones for the same field; e.g. 160 then 162 leaves
				// side 162 with sideCount 2, which makes the list invalid.
				for (int t = 0; t < length; t++) {
					int item = ((CSSValueImpl) cssFloat.item(t)).getNumericalStringValue();
					switch (item) {
					case 159:
						clearType = 159;
						clearCount = incrementCapped(clearCount);
						break;
					case 161:
						clearType = 161;
						clearCount = incrementCapped(clearCount);
						break;
					case 160:
						floatSide = 160;
						sideCount = incrementCapped(sideCount);
						break;
					case 162:
						floatSide = 162;
						sideCount = incrementCapped(sideCount);
						break;
					// The resulting side depends on whether the page box is a left page, so these
					// items need a page box.
					case 300:
						if (getPageBox() != null && getPageBox().isLeftPage())
							floatSide = 160;
						else
							floatSide = 162;
						sideCount = incrementCapped(sideCount);
						break;
					case 301:
						if (getPageBox() != null && getPageBox().isLeftPage())
							floatSide = 162;
						else
							floatSide = 160;
						sideCount = incrementCapped(sideCount);
						break;
					case 377:
						fixedCount = incrementCapped(fixedCount);
						break;
					case 378:
						inlineCount = incrementCapped(inlineCount);
						break;
					case 379:
						floatBoxCount = incrementCapped(floatBoxCount);
						break;
					}
				}
				// Side and clear may already have been written by the loop; when the list is
				// invalid the reset below undoes them.
				if (isValidFloat(fixedCount, inlineCount, sideCount, clearCount, floatBoxCount)) {
					floatType = 3;
					undefined = false;
				}
				break;
			}
		if (undefined) {
			floatType = FLOAT_NONE;
			floatSide = SIDE_LEFT;
			clearType = CLEAR_LEFT;
		}
	}

	/**
	 * Increments the input value only if lower than 2
	 * @param value
	 *            the current count
	 * @return the incremented count, at most 2
	 */
	private static int incrementCapped(int value) {
		if (value < 2)
			value++;
		return value;
	}

	/**
	 * Returns whether a valid float property shall apply.
	 *
	 * @param fixedCount
	 *            the number of 'fixed' float (position) values found.
	 * @param inlineCount
	 *            the number of 'inline' float (position) values found.
	 * @param sideCount
	 *            the number of 'side' float (location) values found.
	 * @param clearCount
	 *            the number of clear values found.
	 * @param floatBoxCount
	 *            the number of float box type values found.
	 * @return true if the values form a valid float property
	 */
	private static boolean isValidFloat(int fixedCount, int inlineCount, int sideCount, int clearCount, int floatBoxCount) {
		// == binds tighter than ^, and ^ tighter than &&, so exactly one of fixedCount and
		// inlineCount must be 1; e.g. fixed 1, inline 0, side 1, clear 0, box 0 passes, while
		// fixed 1, inline 1 fails.
		return fixedCount == 1 ^ inlineCount == 1 // must have only one position
				&& sideCount != 2 // not more than one side
				&& clearCount != 2 // not more than one clear
				&& (sideCount != 0 || clearCount != 0) // must have side or clear
				&& floatBoxCount != 2; // not more than one box type
	}

	/**
	 * Returns that this box is a float box.
	 *
	 * @return true, because this is a float box.
	 */
	@Override
	public final boolean isFloatedBoxView() {
		return true;
	}

	/**
	 * Returns that this box is not part of the normal block flow.
	 *
	 * @return false, because this is a float box.
	 */
	@Override
	public boolean isNormalFlow() {
		return false;
	}

	/**
	 * Modifies the clear side for this floatbox.
	 *
	 * @param clear
	 *            the new clear value.
	 */
	@Override
	public void setFloatClearOverride(short clear) {
		// Other clear values leave clearSide as it is; every value is still passed to the
		// superclass.
		switch (clear) {
		case CLEAR_LEFT:
			clearSide = SIDE_LEFT;
			break;
		case CLEAR_RIGHT:
			clearSide = SIDE_RIGHT;
			break;
		}
		super.setFloatClearOverride(clear);
	}

	// / computations
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Applies the style.
	 *
	 * @see #updateBoxStyle()
	 */
	@Override
	void applyComputedStyle() {
		// The float value is applied before the superclass so its style code sees the updated
		// type, side and clear.
		applyFloatValue(getCSSValue("float"));

		super.applyComputedStyle();
	}

	/**
	 * Interprets the styles of the user agent.
	 *
	 * @see #applyComputedStyle()
	 */
	@Override
	public void updateBoxStyle() {
		// Same order as applyComputedStyle: float fields first, then the superclass.
		applyFloatValue(getCSSValue("float"));

		super.updateBoxStyle();
	}

	/**
	 * Returns the initially containing block box.
	 *
	 * @return the containing block
	 */
	@Override
	Box getFloatContainingBox() {
		// Footnote and sidenote floats use the named note box of their page; without a page box or
		// a matching note box they fall back to the containing block.
		switch (floatType) {
		case FLOAT_FOOTNOTE: {
			BoxView noteBox = findPageNoteBox("footnote");
			if (noteBox != null)
				return noteBox;
			break;
		}
		case FLOAT_SIDENOTE: {
			BoxView noteBox = findPageNoteBox("sidenote");
			if (noteBox != null)
				return noteBox;
			break;
		}
		}
		return getContainingBlockBox();
	}

	/**
	 * Returns the named margin box to contain this float.
	 *
	 * @param name
	 *            the name of the margin box (footnote or sidenote).
	 * @return the margin box.
	 */
	private BoxView findPageNoteBox(String name) {
		PageBox pageBox = getPageBox();
		if (pageBox != null)
			return pageBox.findNoteBox(name);
		return null;
	}

	/**
	 * Sets the explicit page note owner.
	 *
	 * @param noteOwner
	 *            the note owner.
	 */
	public void setPageNoteOwner(Box noteOwner) {
		this.pageNoteOwner = noteOwner;
	}

	/**
	 * Returns the explicit page note owner node.
	 *
	 * @return the page note owner.
	 */
	public Box getPageNoteOwner() {
		return pageNoteOwner;
	}

	/**
	 * Called when this box is attached; counts it as a float once.
	 */
	@Override
	final void onAttach() {
		super.onAttach();
		// The flag makes the float count grow once per attachment, even if onAttach is called
		// again while attached.
		if (!isActive)
			viewRoot.incrementFloatsCount();
		isActive = true;
	}

	/**
	 * Called when this box is detached; removes it from the float count.
	 */
	@Override
	final void onDetach() {
		// Only a counted box decrements, so a detach without a prior attach leaves the count
		// unchanged; the count is adjusted before the superclass detaches.
		if (isActive)
			viewRoot.decrementFloatsCount();
		isActive = false;
		super.onDetach();
	}

	@Override
	Box copyBox() {
		// Only floatType is carried over; side, clear, clear side, content style and note owner
		// start from their defaults in the copy.
		FloatBox copy = new FloatBox(node, viewRoot, pseudoElement);
		copy.floatType = floatType;
		return copy;
	}

	public short getClearSide() {
		return clearSide;
	}

	public void setClearSide(short clearSide) {
		this.clearSide = clearSide;
	}

	public LineBox getContentStyle() {
		return contentStyle;
	}

	public void setContentStyle(LineBox value) {
		contentStyle = value;
	}
}
