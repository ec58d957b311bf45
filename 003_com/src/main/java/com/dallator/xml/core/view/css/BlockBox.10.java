package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.util.SystemUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.traversal.BoxComparators;
import com.dallator.xml.core.view.css.floats.PageFloatAnchor;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table.TableRowBox;
import java.awt.Cursor;
import org.w3c.dom.Node;

public abstract class BlockBox implements Comparable<BlockBox> {

	/**
	 * CLASS_A follows the TOP rules, except for blocks in a block formatting context.
	 */
	private static enum Direction {
	                               TOP,
	                               BOTTOM,
	                               CLASS_A;
	}

	/**
	 * A parent and the child to insert before; a null second means append.
	 */
	private static class BoxPair {
					private final BlockBox first;
					private final BlockBox second;

					public BoxPair(BlockBox first, BlockBox second) {
									this.first = first;
									this.second = second;
					}

					public BlockBox getSecond() {
									return second;
					}

					public BlockBox getFirst() {
									return first;
					}
	}

	Node                             node;

	private ViewRoot                 viewRoot;

	private BlockBox                 parent;

	private BlockBox                 firstChild;

	private BlockBox                 nextSibling;

	// The first child's previousSibling refers to the last child.
	private BlockBox                 previousSibling;

	private NodePair                 layoutContext;

	/**
	 * Kept in step by insertBefore and remove; hasChildren relies on it.
	 */
	private int                      childCount;

	private short                    cachedFlagsA;

	private short                    breakAfterRaw;

	private short                    breakInside;

	private float                    cachedWidth2;

	private float                    baselineValue;

	private int                      index2;

	private FontResolver             fontData;

	private Cursor                   cursor;

	public void insertChildren(BlockBox first, BlockBox last, BlockBox refChild) {
					if (first == null) {
									throw new RuntimeException("At least start node should be given.");
					}

					if (last != null && first.parent != last.parent) {
									throw new RuntimeException("Can't create anonymous BoxView above nodes that aren't siblings.");
					}

					if (last != null && first.getIndex() > last.getIndex()) {
									throw new RuntimeException("start node should be in front of end node.");
					}

					// A refChild strictly inside the range is rejected, since the range would be
					// relinked through boxes that are being moved.
					if (refChild != null && refChild.parent == first.parent
					                && refChild.getIndex() > first.getIndex()
					                && (last == null || refChild.getIndex() < last.getIndex())) {
									throw new RuntimeException("refchild should not be between start and end");
					}

					if (last == null) {
									last = first;
					}
					while (first != last) {
									// Read before insertBefore, which unlinks first from its old
									// list and clears its nextSibling.
									BlockBox next = first.nextSibling;
									insertBefore(first, refChild);
									first = next;
					}
					insertBefore(first, refChild);
	}

	public void appendChildren(BlockBox first, BlockBox last) {
					insertChildren(first, last, null);
	}

	public void appendChild(BlockBox child) {
					insertBefore(child, null);
	}

	public void remove(boolean bindtwins) {
					// A box in a child list always has a non-null previousSibling, because the
					// first child points back to the last child and an only child points to
					// itself. A null here means the box is already detached, so the call does
					// nothing.
					if (this.parent == null || previousSibling == null) {
									return;
					}
					// Checked before unlinking, because afterwards this box can no longer be the
					// page's last content child.
					if (this.parent.isPageBox()
					                && ((PageBox) this.parent).getLastContentChild() == this) {
									this.parent.invalidate(UpdateLevel.NEED_STYLE);
					}
					this.viewRoot.getTreeStructureManager().boxRemoved(this);
					resetIndex();
					if (isFirstChild()) {
									this.parent.firstChild = this.nextSibling;
									if (nextSibling != null) {
													// The new first child inherits the back link to the
													// last child. If this was the only child, firstChild
													// becomes null and the list is empty.
													nextSibling.previousSibling = this.previousSibling;
									}
					} else {
									if (isLastChild()) {
													// Removing the last of several children moves the
													// first child's back link to the new last child.
													this.parent.firstChild.previousSibling = this.previousSibling;
									}
									this.getPreviousSibling().nextSibling = this.nextSibling;
									if (nextSibling != null) {
													nextSibling.previousSibling = this.previousSibling;
									}

					}
					this.parent.childCount--;
					if (this.parent.isPageMarginContent()) {
									unmarkPageMarginContent(this);
					}

					if (bindtwins) {
									removeFromTwinList();
									this.removeFromFraternalTwinList();
					}
					// Kept in a local because setParent(null) clears the field, and the old parent
					// is still needed for the detach callbacks.
					BlockBox parent = this.parent;
					this.viewRoot = null;
					setParent(null);
					// cleanup tree
					this.previousSibling = null;
					this.nextSibling = null;
					onDetached(parent);
					parent.childRemoved(this);
	}


	/**
	 * Unlike a move, this also unlinks the box from its twin lists.
	 */
	final void detach2() {
					remove(true);
	}

	/**
	 * append true inserts before refChild, false inserts after it.
	 */
	public void insert(BlockBox node, BlockBox refChild, boolean append) {
					if (append) {
									insertBefore(node, refChild);
					} else {
									insertAfter(node, refChild);
					}
	}

	public void insertBefore(BlockBox newChild, BlockBox refChild) {
					if (newChild == null) {
									return;
					}
					if (newChild.parent != null) {
									// Inserting an ancestor under its own descendant would make a
									// cycle.
									if (this.isDescendantOf(newChild)) {
													throw new RuntimeException("Hierarchy Exception: Trying to insert own ancestor. " + this + " is a descendant of " + newChild);
									}
									// Twin links are kept while a box moves within the tree; only
									// remove(true) unlinks them.
									newChild.remove(false);
					}

					if (refChild == null) {
									if (this.firstChild == null) {
													this.firstChild = newChild;
													// An only child is its own back link.
													this.firstChild.previousSibling = newChild;
									} else { // append to end. ->set nextSibling for lastChild.
													BlockBox lastChild = getLastChild();
													if (lastChild == null) {
																	this.firstChild = newChild;
													} else {
																	lastChild.nextSibling = newChild;
																	newChild.previousSibling = lastChild;
													}
													this.firstChild.previousSibling = newChild;
									}
					} else {

									if (refChild.parent != this) {
													throw new RuntimeException(this
													                                + " does not have a child "
													                                + refChild
													                                + ". Trying to insert "
													                                + newChild
													                                + ".");
									}
									if (refChild.isFirstChild()) {
													this.firstChild = newChild;
									} else {
													refChild.getPreviousSibling().nextSibling = newChild;
									}
									// This must be read before refChild.previousSibling is
									// overwritten below. When refChild is the first child, the
									// value is the last child, so the new first child keeps the
									// back link to the end of the list.
									newChild.previousSibling = refChild.previousSibling;
									newChild.nextSibling = refChild;
									refChild.previousSibling = newChild;
					}
					newChild.setParent(this);
					newChild.viewRoot = this.viewRoot;
					newChild.resetIndex();
					childCount++;
					if (this.isPageMarginContent()) {
									markPageMarginContent(newChild);
					}
					childAdded(newChild);
					newChild.onAttached();
					// Runs last so the structure manager sees a fully linked, counted and flagged
					// box. It needs this box's viewRoot to be set.
					this.viewRoot.getTreeStructureManager().boxInserted(newChild);
					if (this.isPageBox() && ((PageBox) this).getLastContentChild() == newChild) {
									this.invalidate(UpdateLevel.NEED_STYLE);
					}
	}

	/**
	 * Does nothing when refChild is null, whereas insertBefore appends.
	 */
	public void insertAfter(BlockBox newChild, BlockBox refChild) {
					if (newChild != null && refChild != null) {
									insertBefore(newChild, refChild.getNextSibling());
					}
	}

	public void insertFirstChild(BlockBox newChild) {
					insertBefore(newChild, getFirstChild());
	}

	protected void childAdded(BlockBox child) {
	}

	protected void onAttached() {
	}

	protected void onDetached(BlockBox parentBeforeDetach) {
	}

	protected void childRemoved(BlockBox child) {
	}

	public boolean isPageMarginContent() {
					return hasFlag(BoxFlag.IS_PAGE_MARGIN_CONTENT);
	}

	/**
	 * Applied to the whole subtree, so every box inside page margin content carries the flag.
	 */
	private void markPageMarginContent(BlockBox box) {
					box.setFlag(BoxFlag.IS_PAGE_MARGIN_CONTENT);
					for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
									markPageMarginContent(child);
					}
	}

	private void unmarkPageMarginContent(BlockBox box) {
					box.clearFlag(BoxFlag.IS_PAGE_MARGIN_CONTENT);
					for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
									unmarkPageMarginContent(child);
					}
	}


	private DomPosition findNodePosition(boolean forward, boolean includeTextContainers) {
					if (this.isPageFloatAnchor()) {
									return ((BlockBox) ((PageFloatAnchor) this).getFloatBox()).findNodePosition(forward, includeTextContainers);
					}
					// Uses the first element child whose display is not the excluded value. If
					// there is none, the box's own node is used below.
					if (isFastTable()) {
									Node node = getNodeOrAnonymousNode();
									if (node == null) {
													return null;
									}
									Node child;
									for (child = node.getFirstChild(); (child != null) && (!NodeUtils.isElement(child) || this.viewRoot.getCSSStyledDocument().getComputedStyle(child).getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).isNumericalStringValue((short) 244)); child = child.getNextSibling()) {
													// skip non-element nodes and elements with the excluded display value
									}
									if (child != null) {
													return new DomPosition(child, 0);
									}
					}
					if (this.node == null) {
									return null;
					}

					// A continuation twin yields a forward position only when it is a
					// non-generated text formatting context, at the DOM offset where its text
					// starts. Other twins return null so the search moves on.
					if (includeTextContainers) {
									if (forward) {
													if (this.hasPreviousAnyTwin()) {
																	if (isTextFormattingContext() && !this.isGeneratedTextFormattingContext()) {
																					return new DomPosition(this.node, this.getTextData().getOffsetMap().toDomOffset(this.getTextData().getStartOffset()));
																	}
																	return null;
													}
									} else if (this.hasNextAnyTwin()) {
													return null;
									}
					}
					// The offset is the node's length when the box stands after generated content,
					// otherwise 0.
					return new DomPosition(this.node, isDOMAfterGeneratedContent() ? DomPosition.getNodeLength(this.node) : 0);
	}


	private DomPosition searchNodePosition(boolean forward, boolean includeTextContainers) {
					BlockBox box = this;
					DomPosition pos;
					boolean goIn = true;
					// Forward steps use iterateNextBoxView. Backward steps first descend through
					// last children to the deepest last box, then step back with
					// iteratePreviousBoxView. The walk never leaves this box's subtree.
					do {
									pos = box.findNodePosition(forward, includeTextContainers);
									if (pos == null) {
													if (forward) {
																	box = box.iterateNextBoxView();
													} else if (goIn) {
																	if (box.hasChildren()) {
																					box = box.getLastChild();
																	} else {
																					goIn = false;
																					box = box.iteratePreviousBoxView();
																	}
													} else {
																	box = box.iteratePreviousBoxView();
													}
									}
					} while (pos == null && box != null && box.isDescendantOf(this));
					return pos;
	}

	/**
	 * Tries a forward search that honours twins, then a backward one, then a forward one without
	 * the twin rules. Returns null only if the subtree has no DOM position at all.
	 */
	private DomPosition findDomPosition() {

					DomPosition pos = searchNodePosition(true, true);
					if (pos != null) {
									return pos;
					}
					pos = searchNodePosition(false, true);
					if (pos != null) {
									return pos;
					}
					pos = searchNodePosition(true, false);
					if (pos != null) {
									return pos;
					}
					return null;
	}

	/**
	 * Returns a negative, zero or positive short, or Short.MIN_VALUE when either box has no DOM
	 * position. Equal positions are ordered by generated content, then by twin order. It returns 0
	 * only for the same box or when arg is not among this box's twins.
	 */
	public final short compareBoxDomOrder(BlockBox arg) {
					DomPosition pos = findDomPosition();
					if (pos != null) {
									DomPosition pos2 = arg.findDomPosition();
									if (pos2 != null) {
													short cmp = DomPosition.compare(pos, pos2);
													if (cmp != 0) {
																	return cmp;
													}
													// Values lie between -6 and 3, so the difference
													// always fits a short. For example, ::before (-1)
													// against ::after (1) gives -2, and a box from the
													// DOM itself (0) sorts between them.
													cmp = (short) (getGeneratedContentOrder(this) - getGeneratedContentOrder(arg));
													if (cmp != 0) {
																	return cmp;
													}
													boolean foundThis = false;
													for (BlockBox box = this.getFirstTwin(); box != null; box = box.getNextTwin()) {
																	if (box == this) {
																					foundThis = true;
																	} else if (box == arg) {
																					if (foundThis) {
																									// This box was reached first in the twin chain, so
																									// it comes earlier.
																									return -1;
																					}
																					return 1;
																	}
													}
													return 0;
									}
					}
					// Callers testing for -1 or >= 0 treat this as neither before nor after.
					return Short.MIN_VALUE;
	}

	private final static int getGeneratedContentOrder(BlockBox box) {
					if (!box.isDOMGeneratedContent()) {
									return 0;
					} else if (box.isDOMGeneratedBeforePseudoElement()) {
					                return -1;
					} else if (box.isDOMGeneratedAfterPseudoElement()) {
									return 1;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roBeforeCombination)) {
									return -4;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roAfterCombination)) {
									return 2;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roBeforeCombination)) {
					                return -2;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.firstLetterCombination)) {
					                return -3;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roAfterBreakCombination)) {
					                return -5;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roBeforeBreakCombination)) {
					                return 3;
					}
					return -6;

	}

	@Override
	public final int compareTo(BlockBox o) {
					// Orders by box tree position, which need not match compareBoxDomOrder.
					return BoxComparators.treeComparator.compare(this, o);
	}

	public final void insertInDomOrder(BlockBox box, boolean accrossTwins) {
					// Removed first, without unlinking twins, so the search for a place ignores
					// the box itself.
					box.remove(false);
					if (isMultiColumnFormattingContext() && getFirstChild() == null) {
									appendChild(box);
									getViewRoot().getViewFactory().assignCounters(box, box, null);
									invalidate(UpdateLevel.NEED_STYLE);
									return;
					}
					// A null pair means no structural rule applies, and the DOM-order scan
					// decides.
					BoxPair pair = findInsertionPoint(box, accrossTwins);
					if (pair != null) {
									pair.getFirst().insertBefore(box, pair.getSecond());
					} else {
									placeInDomOrderFallback(box, accrossTwins);
					}
					if (box.isBlockBoxView() && !box.isAnonymous() && !isPageFloatArea() && !box.isFootnoteArea()) {
									PageBox pageConstraint = box.getPageBox();
									String name = ((BlockBoxView) box).getPageName();
									// A page name on the box that differs from its page box's name
									// forces the page to be restyled.
									if (pageConstraint != null && name != null && !SystemUtils.areEqual(pageConstraint.getPageName2(), name)) {
													pageConstraint.setLayoutState(UpdateLevel.NEED_STYLE);
									}
					}
	}

	/**
	 * Returns the parent to insert into and the child to insert before; a null child means append.
	 * Footnote areas go after the last of the first content child, non-corner margin boxes and
	 * page float areas. Page float areas go after the last of the first content child and
	 * non-corner margin boxes. Other children of a page box go after its leading non-corner margin
	 * boxes.
	 */
	private BoxPair findInsertionPoint(BlockBox box, boolean accrossTwins) {
					if (isUndividableContainerBox()) {
									PageContainerBox container = (PageContainerBox) this;
									if (!container.hasChildren()) {
													return new BoxPair(this, null);
									}

									final BlockBox firstContentBox = container.getFirstNonAnonymousChild();
									if (box.isFootnoteArea()) {
													BlockBox ref = container.getLastChild().getSiblingWithCondition(candidate -> candidate == firstContentBox
													                || candidate.isPageMarginBox() && ((MarginBox) candidate).isNonCornerBox()
													                || candidate.isPageFloatArea(), true, true);
													return new BoxPair(this, ref == null ? null : ref.getNextSibling());
									}
									if (box.isPageFloatArea()) {
													BlockBox ref = container.getLastChild().getSiblingWithCondition(candidate -> candidate == firstContentBox
													                || candidate.isPageMarginBox() && ((MarginBox) candidate).isNonCornerBox(), true, true);
													return new BoxPair(this, ref == null ? null : ref.getNextSibling());
									}
									if (this.isPageBox()) {
													BlockBox ref = this.getFirstChild();
													while (ref != null && ref.isPageMarginBox() && ((MarginBox) ref).isNonCornerBox()) {
																	ref = ref.getNextSibling();
													}
													return new BoxPair(this, ref);
									}
					} else if (box.isContinuationMarkerGeneratedContent() && !this.isContinuationMarkerGeneratedContent()) {
									if (box.isContinuationMarkerGeneratedContent(true)) {
													return new BoxPair(this, getFirstChild());
									}
									if (box.isContinuationMarkerGeneratedContent(false)) {
													return new BoxPair(this, null);
									}
					} else if (box.isTableCell()) {
									// A continuation cell goes before the first cell that starts
									// in a later column than its previous twin. For example, a
									// previous twin at column 2 places it before the first cell
									// whose start column is 3 or more.
									if ((accrossTwins || box.isFirstTwin())) {
													return null;
									}
									int colId = ((TableCellBox) box.getPreviousTwin()).getStartColumn();
									TableCellBox ref = ((TableRowBox) this).getFirstCell();
									while (ref != null) {
													if (ref.getStartColumn() > colId) {
																	break;
													}
													ref = ref.getNextCell();
									}
									return new BoxPair(this, ref);
					} else if (box.isTableCaption()) {
									if (!this.isTableWrapper() && !this.isTable()) {
													return null;
									}
									// Captions flagged true go into the first twin, before the
									// first child that is not such a caption or does not precede
									// box. Other captions go into the last twin, after the last
									// matching caption.
									if (box.isTableCaption(true)) {
													final BlockBox firstTwin = getFirstTwin();
													BlockBox ref = firstTwin.getFirstChildWithCondition(child -> !child.isTableCaption()
													                || !child.isTableCaption(true) || child.compareBoxDomOrder(box) >= 0);
													return new BoxPair(firstTwin, ref);
									} else {
													final BlockBox lastTwin = getLastTwin();
													BlockBox ref = lastTwin.getLastChildWithCondition(child -> !child.isTableCaption()
													                || !child.isTableCaption(false) || box.compareBoxDomOrder(child) >= 0);
													return new BoxPair(lastTwin, ref == null ? null : ref.getNextSibling());
									}
					}
					return null;
	}

	/**
	 * Finds the latest child that precedes box in DOM order and inserts box right after it. It
	 * searches this box's children, the following column contents and, if accrossTwins, later
	 * twins, skipping footnote and page float areas. If nothing precedes box, it goes before the
	 * first child of top.
	 */
	private final void placeInDomOrderFallback(BlockBox box, boolean accrossTwins) {
					BlockBox current = this;
					BlockBox top = current;
					BlockBox preceding = null;
					BlockBox ref = null;
					do {
									if (current.isMultiColumnFormattingContext()) {
													if (current.getFirstChild() == null) {
																	current.appendChild(box);
																	this.getViewRoot().getViewFactory().assignCounters(box, box, null);
																	current.invalidate(UpdateLevel.NEED_STYLE);
																	return;
													}
													// A multi-column context holds columns. The search
													// continues in the first column's content, which
													// becomes the insertion parent when nothing precedes
													// box.
													current = ((ColumnBox) current.getFirstChild()).getFirstNonAnonymousChild();
													top = current;
									}

									BlockBox child = current.getFirstChild();
									if (current == top) {
													ref = child;
									}
									while (child != null) {
													if (!child.isFootnoteArea() && !child.isPageFloatArea()
													                && child.compareBoxDomOrder(box) == -1
													                && (preceding == null || child.compareBoxDomOrder(preceding) >= 0)) {
																	ref = null;
																	preceding = child;
													}
													child = child.getNextSibling();
													// at the end of a column, continue with the next column
													if (child == null && current.getParent() != null && current.getParent().isColumnBox()) {
																	BlockBox sib = current.getParent().getNextSibling();
																	BlockBox columnContent;
																	if (sib != null && (columnContent = ((ColumnBox) sib).getFirstNonAnonymousChild()) != null) {
																					current = columnContent;
																					child = current.getFirstChild();
																	}
													}
									}
									if (!accrossTwins) {
													break;
									} // search only this twin for insertion position.
									current = current.getNextAnyTwin();
					} while (current != null);
					BlockBox parent;
					if (preceding != null) {
									// A box without a node may still hold text further down. If
									// its last DOM position lies after box, box belongs inside it.
									if (preceding.node == null) {
													// still possible that its a text formatting context with text in it
													final DomPosition compare = preceding.searchNodePosition(false, true);
													if (compare != null) {
																	DomPosition next = box.findDomPosition();
																	if (next != null && DomPosition.compare(compare, next) == 1) {
																					preceding.insertInDomOrder(box, accrossTwins);
																					if (!box.isLastChild() && !box.isTableInternal()) {
																									// Pagination is rechecked only when content follows
																									// box.
																									this.viewRoot.getPaginationToolkit().recheck(box);
																					}
																					return;
																	}
													}

									}
									parent = preceding.getParent();
									ref = preceding.getNextSibling();
					} else {
									parent = top;
					}
					// A leading continuation marker stays in front, so box is placed after it.
					if (ref != null && ref.isContinuationMarkerGeneratedContent(true)) {
									ref = ref.getNextSibling();
					}
					parent.insertBefore(box, ref);

	}

	public final int getViewDepth() {
					int depth = 0;
					BlockBox pa = getParent();
					while (pa != null) {
									depth++;
									pa = pa.getParent();
					}
					return depth;
	}

	public final boolean isFirstChild() {
					// a removed box has no parent
					return parent != null && parent.firstChild == this;

	}

	/**
	 * Also true for a detached box, whose nextSibling is null.
	 */
	public final boolean isLastChild() {
					return nextSibling == null;
	}

	public final boolean hasChildren() {
					return childCount != 0;
	}

	public final boolean isDescendantOf(BlockBox other) {
					// Strict: a box is not its own descendant, and a box without children has
					// none.
					if (other == null || !other.hasChildren()) {
									return false;
					}
					BlockBox p = getParent();
					while (p != null) {
									if (p == other) {
													return true;
									}
									p = p.getParent();
					}
					return false;
	}

	public final boolean isOutMostBox(PageContainerBox.BreakType container, boolean isStart) {
					return isOutermostFor(container, isStart ? Direction.TOP : Direction.BOTTOM);
	}

	public final boolean isTopMostClassABox(PageContainerBox.BreakType container) {
					return isOutermostFor(container, Direction.CLASS_A);
	}

	/**
	 * Walks up until it reaches a page, a continuous box, the view root, an absolutely positioned
	 * box, or a column or region matching container. At each level this box must sit at the given
	 * edge of its parent. Row groups count at the top only if they are header or first body
	 * groups, and at the bottom only if they are footer or last body groups. A float counts at the
	 * top only when its Y offset is 0 or less.
	 */
	private final boolean isOutermostFor(PageContainerBox.BreakType container, Direction direction) {
					if (this.isColumnBox()
					                && (container == PageContainerBox.BreakType.COLUMN || container == PageContainerBox.BreakType.NEXT)) {
									return true;
					}
					if (this.isRegionFlowContentBox()
					                && (container == PageContainerBox.BreakType.REGION_FLOW_CONTENT || container == PageContainerBox.BreakType.NEXT)) {
									return true;
					}
					if (this.isPageBox() || this.isContinuousBox()) {
									return true;
					}
					if (this.isTableCell()) {
									return this.getParent().isOutermostFor(container, direction);
					}
					if (this.isTableRowGroup()) {
									final RowGroupBox group = (RowGroupBox) this;
									if (direction != Direction.BOTTOM) {
													return (group.isHeaderGroup() || group.isFirstBodyGroup())
													                && this.getParent().isOutermostFor(container, direction);
									}
									return (group.isFooterGroup() || group.isLastBodyGroup())
									                && this.getParent().isOutermostFor(container, direction);
					}
					if (this.isViewRoot()) {
									return true; // stop
					}
					if (this.isFloatedBox()) {
									final FloatBox box = (FloatBox) this;
									if (direction != Direction.BOTTOM) {
													return box.getBoxOffsetY() <= 0
													                && this.getParent().isOutermostFor(container, direction);
									}
									return this.getParent().isOutermostFor(container, Direction.BOTTOM);
					}
					if (this.isFlexItem()) {
									final FlexItem flexItem = (FlexItem) this;
									if (!flexItem.getContainer().getFlexData().isColumnDirection() && flexItem.getLine() != null) {
													return flexItem.getLine().isFirstLine() && this.getParent().isOutermostFor(container, direction);
									}
					}
					if (this.isAbsolutelyPositioned()) {
									return true;
					}
					if (this.getParent().isOutermostFor(container, direction)) {
									if (this.isFlexItem()) {
													if (direction != Direction.BOTTOM) {
																	return this.isFirstChild();
													}
													return this.isLastChild();
									}
									switch (direction) {
													case BOTTOM:
																	return this.isLastNormalFlowChild();
													case CLASS_A:
																	// For a block in a block formatting context, the
																	// class A answer comes from PageBreakResolver
																	// instead of child position.
																	if (isBlock() && this.getParent().isBlockFormattingContext()) {
																					return PageBreakResolver.hasPrecedingBreakContinuation(this, false);
																	}
																	break;
													case TOP:
																	break; // allowed
													default:
																	return false;
									}
									if (this.isFirstNormalFlowChild()) {
													return true;
									}
									// A block formatting context still counts when only a leading
									// continuation marker precedes it.
									if (this.isBlockFormattingContext()) {
													BlockBox prev = this.getPreviousNormalFlowSibling();
													return prev == null || prev.isContinuationMarkerGeneratedContent(true);
									}
									return false;
					}
					return false;
	}

	/** True if this box is in the normal flow and is the first normal-flow child of its parent. */
	public boolean isFirstNormalFlowChild() {
					return this.isNormalFlow() && this.getParent() != null && this.getParent().getFirstNormalFlowChild() == this;
	}

	/**
	 * The parent must be attached; unlike isFirstNormalFlowChild, there is no parent check.
	 */
	public boolean isLastNormalFlowChild() {
					return this.getParent().getLastNormalFlowChild() == this;
	}

	final void setViewRoot(ViewRoot viewRoot) {
					this.viewRoot = viewRoot;
	}

	public final ViewRoot getViewRoot() {
					return viewRoot;
	}

	public final Node getNode() {
					return this.node;
	}
}
