/*
 * Moves a run of sibling layout boxes, from adoptedFirst through adoptedLast, under the adopter
 * box, then passes each moved box to the subclass through adoptOne. collectSiblings gathers the
 * run, and adoptRange chooses where in the target parent it goes and then releases that parent's
 * style info. Table rows, row groups and tables take every box first, then onChildrenInserted
 * runs, then adoptOne runs per box. Any other parent inserts and adopts one box at a time.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.ContentWrapper;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.table2.RowGroupBox;

import java.util.ArrayList;
import java.util.List;

abstract class AdopterBase extends BreakAction {

	enum InsertPosition {
		AFTER_LAST,
		BEFORE_FIRST,
		DOM_ORDER,
	}

	/**
	 * When true, a wrapper-like parent takes the run before its first child, and computePosition
	 * skips its continue-after-previous-twin shortcut. The batch paths also call adoptOne from the
	 * last box back to the first.
	 */
	private final boolean reversed;

	private LayoutBox adoptedFirst;

	private final LayoutBox adoptedLast;

	private final LayoutBox adopter;

	/**
	 * Read from adoptedFirst in the constructor, so it keeps the parent from before any move even
	 * if setAdoptedFirst later changes the first box.
	 */
	private final LayoutBox loosingParent;

	public AdopterBase(boolean reversed, LayoutBox adopter, LayoutBox adoptedFirst, LayoutBox adoptionLast) {
		super(adopter.getLayoutContext());
		this.reversed = reversed;
		this.adopter = adopter;
		this.adoptedFirst = adoptedFirst;
		this.adoptedLast = adoptionLast;
		this.loosingParent = adoptedFirst.getParent();
	}

	public void setAdoptedFirst(LayoutBox adoptionFirst) {
		this.adoptedFirst = adoptionFirst;
	}

	public LayoutBox getAdoptedFirst() {
		return adoptedFirst;
	}

	public LayoutBox getAdoptedLast() {
		return adoptedLast;
	}

	public LayoutBox getAdopter() {
		return adopter;
	}

	public LayoutBox getLoosingParent() {
		return loosingParent;
	}

	/**
	 * Follows the next-sibling chain from first, including both ends, and stops at last, or at the
	 * end of the chain if last is never met. Skipped boxes are dropped but still passed over: for
	 * A, a footnote area, B with first A and last B, the result is [A, B]. first must not be null.
	 */
	protected List<LayoutBox> collectSiblings(LayoutBox first, LayoutBox last) {
		List<LayoutBox> siblings = new ArrayList<>();
		LayoutBox current = first;
		do {
			if (!isSkipped(current)) {
				siblings.add(current);
			}
			if (current == last) {
				break;
			}
			current = current.getNextSibling();
		} while (current != null);
		return siblings;
	}

	private boolean isSkipped(LayoutBox box) {
		if (box.isTableRowGroup2()) {
			return ((RowGroupBox)box).isSpecialGroup();
		} else {
			return box.isFootnoteArea() ||
					box.isPageFloatArea() ||
					box.isSidenoteArea() ||
					box.hasBreakPseudo();
		}
	}

	protected void adoptRange(LayoutBox parent, LayoutBox first, LayoutBox last, List<LayoutBox> siblings) {
		InsertPosition position = computePosition(parent, first, last);
		if (position == InsertPosition.AFTER_LAST) {
			appendAll(parent, siblings);
		} else if (position == InsertPosition.BEFORE_FIRST) {
			prependAll(parent, siblings);
		} else {
			insertAll(parent, siblings);
		}
		parent.releaseStyleInfo();
	}

	/**
	 * Checks in order: an empty parent gets AFTER_LAST, and a wrapper-like parent gets
	 * BEFORE_FIRST when reversed or AFTER_LAST otherwise. When not reversed, if first's parent has
	 * parent as its previous twin and first's previous twin is parent's last child, the run
	 * continues that content, so AFTER_LAST. Anything else gets DOM_ORDER.
	 */
	private InsertPosition computePosition(LayoutBox parent, LayoutBox first, LayoutBox last) {
		if (!parent.hasChildren()) {
			return InsertPosition.AFTER_LAST;
		} else if (isWrapperLike(parent)) {
			return reversed ? InsertPosition.BEFORE_FIRST : InsertPosition.AFTER_LAST;
		} else if (!reversed && first.getParent().getPrevTwin2() == parent && first.getPrevTwin2() == parent.getLastChild()) {
			return InsertPosition.AFTER_LAST;
		} else {
			return InsertPosition.DOM_ORDER;
		}
	}

	/**
	 * True for a box with a pseudo class whose content value exists and is not INLINE_SELF, and
	 * for any table, table wrapper or version-2 row group.
	 */
	private boolean isWrapperLike(LayoutBox box) {
		if (box.hasAnyPseudoClass()) {
			ContentWrapper content = box.getContentValue();
			if (content != null && content.getKind() != ContentWrapper.WrapKind.INLINE_SELF) {
				return true;
			}
		}
		return box.isTableRowGroup2() || box.isTable() || box.isTableWrapper();
	}

	/**
	 * In the batch path with reversed set, boxes go in from last to first, each before the one
	 * inserted just before it (with a null reference for the last box), which leaves them in list
	 * order.
	 */
	protected void appendAll(LayoutBox parent, List<LayoutBox> siblings) {
		if (isSingleAdoption(parent)) {
			for (int i = 0; i < siblings.size(); i++) {
				LayoutBox sibling = siblings.get(i);
				parent.appendChild(sibling);
				relinkAdopted(sibling);
			}
		} else {
			// Prepare linked list
			if (reversed) {
				LayoutBox nextSibling = null;
				for (int i = siblings.size() - 1; i >= 0; i--) {
					LayoutBox sibling = siblings.get(i);
					parent.insertChild(sibling, nextSibling);
					nextSibling = sibling;
				}
			} else {
				for (int i=0; i < siblings.size(); i++) {
					parent.appendChild(siblings.get(i));
				}
			}
			onChildrenInserted(siblings);
			if (reversed) {
				for (int i = siblings.size() - 1; i >= 0; i--) {
					relinkAdopted(siblings.get(i));
				}
			} else {
				for (int i=0; i < siblings.size(); i++) {
					relinkAdopted(siblings.get(i));
				}
			}
		}
	}

	/**
	 * Both paths keep list order. One walks backwards, prepending B and then A to give A, B. The
	 * other walks forward, inserting each box before the child that was first on entry.
	 */
	protected void prependAll(LayoutBox parent, List<LayoutBox> siblings) {
		if (isSingleAdoption(parent)) {
			for (int i = siblings.size() - 1; i >= 0; i--) {
				LayoutBox sibling = siblings.get(i);
				parent.prependChild(sibling);
				relinkAdopted(sibling);
			}
		} else {
			// Prepare linked list
			if (reversed) {
				for (int i = siblings.size() - 1; i >= 0; i--) {
					parent.prependChild(siblings.get(i));
				}
			} else {
				LayoutBox anchor = parent.getFirstChild();
				for (int i=0; i < siblings.size(); i++) {
					parent.insertChild(siblings.get(i), anchor);
				}
			}
			onChildrenInserted(siblings);
			if (reversed) {
				for (int i = siblings.size() - 1; i >= 0; i--) {
					relinkAdopted(siblings.get(i));
				}
			} else {
				for (int i=0; i < siblings.size(); i++) {
					relinkAdopted(siblings.get(i));
				}
			}
		}
	}

	private void insertAll(LayoutBox parent, List<LayoutBox> siblings) {
		if (isSingleAdoption(parent)) {
			if (reversed) {
				for (int i = siblings.size() - 1; i >= 0; i--) {
					LayoutBox sibling = siblings.get(i);
					getRenderContext().getContextLayoutUpdater().insertBefore(parent, sibling, false);
					relinkAdopted(sibling);
				}
			} else {
				for (int i=0; i < siblings.size(); i++) {
					LayoutBox sibling = siblings.get(i);
					getRenderContext().getContextLayoutUpdater().insertBefore(parent, sibling, false);
					relinkAdopted(sibling);
				}
			}
		} else {
			// Prepare linked list
			if (reversed) {
				for (int i = siblings.size() - 1; i >= 0; i--) {
					getRenderContext().getContextLayoutUpdater().insertBefore(parent, siblings.get(i), false);
				}
			} else {
				for (int i=0; i < siblings.size(); i++) {
					getRenderContext().getContextLayoutUpdater().insertBefore(parent, siblings.get(i), false);
				}
			}
			onChildrenInserted(siblings);
			if (reversed) {
				for (int i = siblings.size() - 1; i >= 0; i--) {
					relinkAdopted(siblings.get(i));
				}
			} else {
				for (int i=0; i < siblings.size(); i++) {
					relinkAdopted(siblings.get(i));
				}
			}
		}
	}

	/**
	 * False for table rows, row groups and tables, which need the whole run in place before
	 * onChildrenInserted and any adoptOne.
	 */
	private boolean isSingleAdoption(LayoutBox parent) {
		return !parent.isTableRow2() && !parent.isTableRowGroup2() && !parent.isTable();
	}

	/**
	 * Does nothing by default; runs once per batch, after all boxes are inserted and before
	 * adoptOne runs on any of them.
	 */
	protected void onChildrenInserted(List<LayoutBox> siblings) {
	}

	private void relinkAdopted(LayoutBox box) {
		adoptOne(box);
	}

	/**
	 * True when the box has the same parent as its previous twin or as its next twin.
	 */
	final boolean isAdoptedBy(LayoutBox box) {
		if (box.hasPrevTwin() && box.getPrevTwin2().getParent() == box.getParent()) {
			return true;
		}
		if (box.hasNextTwin() && box.getNextTwin().getParent() == box.getParent()) {
			return true;
		}
		return false;
	}

	protected abstract void adoptOne(LayoutBox box);

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
			.append('[')
			.append("adopter=").append(adopter)
			.append(",loosingParent=").append(loosingParent)
			.append(",adoptedFirst=").append(adoptedFirst)
			.append(",adoptedLast=").append(adoptedLast)
			.append(']');
		return builder.toString();
	}
}
