/*
 * Lays out the children of a page box in three passes after collectChildren sorts them: margin
 * boxes and other plain children first, then floating notes, then block notes. Margin boxes get
 * their bounds from MarginBoxLayout, shifted by half the difference between media and page sizes.
 * Floating notes are pinned to the left or right edge and their widths summed, and block notes are
 * then laid out in the width left between them. The three lists are fields filled by
 * collectChildren and emptied after each pass, so each layout call works only on the current
 * children.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.NamedMarginBox;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Rectangle;
import java.util.ArrayList;

public class PageFormatter extends BoxLayouter2 {

	/**
	 * Holds page margin boxes and every child that is neither a margin box nor a note; created
	 * lazily, so null means no such child was ever collected.
	 */
	private ArrayList marginBoxes;
	private ArrayList floatNotes;
	private ArrayList blockNotes;

	public PageFormatter(BoxView box) {
		super(box);
	}

	public Rectangle getMarginRect() {
		return null;
	}

	public Rectangle getContentRect() {
		return this.getBox().getContent();
	}

	@Override
	public void layout(int containingBlockWidth, int containingBlockHeight) {

		// The formatter must belong to a PageBox; any other box fails this cast with a
		// ClassCastException.
		PageBox pageBox = (PageBox) this.getBox();

		Rectangle pageContentRect = pageBox.getContent();

		pageContentRect.width = containingBlockWidth;
		// Width comes from the containing block, while height comes from the page's own computed
		// height value.
		pageContentRect.height = pageBox.getHeightComputedValue().value;

		this.collectChildren();

		if (this.marginBoxes != null) {
			try {
				MarginBoxLayout marginLayout = new MarginBoxLayout(pageBox);
				int size = this.marginBoxes.size();
				for (int i = 0; i < size; i++) {
					BoxView box = (BoxView) this.marginBoxes.get(i);
					if (box.isPageMarginBox()) {
						Rectangle boxRect = marginLayout.getBounds(((MarginTypeBox) box).getMarginType());
						// dx and dy are half the difference between media size and the page's
						// border width or size height; for media width 800 and border width 700,
						// each margin box moves 50 to the right.
						int dx = (pageBox.getMediaWidth() - pageBox.getBorderWidth()) / 2;
						int dy = (pageBox.getMediaHeight() - pageBox.getSizeHeight()) / 2;
						boxRect.x += dx;
						boxRect.y += dy;
						box.computeUsedValues();
						// An auto size becomes the slot size minus the box's surrounding area, so
						// the box together with that area fills the slot.
						if (box.getWidthComputedValue().isAuto()) {
							box.getWidthComputedValue().setValue(boxRect.width - box.getSurroundingAreaWidth());
						}
						if (box.getHeightComputedValue().isAuto()) {
							box.getHeightComputedValue().setValue(boxRect.height - box.getSurroundingAreaHeight());
						}
						// Laid out with height 0 and then forced to the slot height, so the box
						// takes the full slot height whatever its content.
						this.getLayouter().layoutBox(box, boxRect.x, boxRect.y, boxRect.width, 0);
						box.getBoxSize().height = boxRect.height;
						// Each call overwrites the splittable flag, so the last box in this list
						// decides it.
						this.adjustForNote(box);
					} else {
						this.getLayouter().layoutBox(box, 0, 0, containingBlockWidth, containingBlockHeight);
						this.adjustForNote(box);
						if (this.isEmptyTwinBox(box)) {
							box.detachSingle();
						}
					}

				}
			} catch (Exception e) {
				this.getBox().logException(e);
			}
			// Cleared even after an exception, because collectChildren appends on every call and
			// the list is kept as a field.
			this.marginBoxes.clear();
		}

		int leftNoteWidth = 0;
		int rightNoteWidth = 0;

		if (this.floatNotes != null) {
			try {
				int size = this.floatNotes.size();
				for (int i = 0; i < size; i++) {
					NamedMarginBox noteBox = (NamedMarginBox) this.floatNotes.get(i);
					// Only float values 160 and 162 are handled; a note with any other value is
					// not laid out.
					switch (noteBox.getFloatValue(false)) {
						case 160:
							this.getLayouter().layoutBox(noteBox, 0, 0, containingBlockWidth, containingBlockHeight);
							// Placed so its right edge meets the containing block's right edge;
							// its width is added to the space reserved on that side.
							noteBox.setRelativePosition(containingBlockWidth - noteBox.getWidth(), 0);
							rightNoteWidth += noteBox.getWidth();
						break;

						case 162:
							this.getLayouter().layoutBox(noteBox, 0, 0, containingBlockWidth, containingBlockHeight);
							noteBox.setRelativePosition(0, 0);
							leftNoteWidth += noteBox.getWidth();
							break;
					}
				}
			} catch (Exception e) {
				this.getBox().logException(e);
			}
			this.floatNotes.clear();
		}

		int topNoteHeight = 0;
		int bottomNoteHeight = 0;

		if (this.blockNotes != null) {
			try {
				int size = this.blockNotes.size();
				for (int i = 0; i < size; i++) {
					NamedMarginBox noteBox = (NamedMarginBox) this.blockNotes.get(i);
					// Only positions 159 and 161 are handled; other notes are skipped.
					switch (noteBox.getNotePosition()) {
						case 159:
							// Width excludes both float sides: for width 600 with 100 reserved on
							// the left and 50 on the right, the note is 450 wide starting at x
							// 100.
							this.getLayouter().layoutBox(noteBox, leftNoteWidth, 0, containingBlockWidth - leftNoteWidth - rightNoteWidth, 0);
							noteBox.setRelativePosition(leftNoteWidth, 0);
							topNoteHeight += noteBox.getHeight();
							break;

						case 161:
							this.getLayouter().layoutBox(noteBox, leftNoteWidth, 0, containingBlockWidth - leftNoteWidth - rightNoteWidth, 0);
							// Bottom-aligned by subtracting the note's height from the page box
							// data height.
							noteBox.setRelativePosition(leftNoteWidth, pageBox.getBoxData().getHeight() - noteBox.getHeight() );
							bottomNoteHeight += noteBox.getHeight();
							break;
					}
				}
			} catch (Exception e) {
				this.getBox().logException(e);
			}
			this.blockNotes.clear();
		}

	}

	/**
	 * Sorts the page's children into margin boxes, block notes and floating notes.
	 */
	private void collectChildren() {

		// Walks only the direct children of the page box, in sibling order.
		BoxView box = (BoxView) this.getBox().getFirstChild();
		while (box != null) {
			if (box.isPageMarginBox()) {
				if (this.marginBoxes == null) {
					this.marginBoxes = new ArrayList(6);
				}
				this.marginBoxes.add(box);
			} else if (box.isPageNoteBox()) {
				NamedMarginBox noteBox = (NamedMarginBox) box;
				// A note that is neither a block note nor floating goes into no list and is never
				// laid out.
				if (noteBox.isBlockNote()) {
					if (this.blockNotes == null) {
						this.blockNotes = new ArrayList(4);
					}
					this.blockNotes.add(noteBox);
				} else if (noteBox.isFloating(false)) {
					if (this.floatNotes == null) {
						this.floatNotes = new ArrayList(4);
					}
					this.floatNotes.add(noteBox);
				}
			} else {
				if (this.marginBoxes == null) {
					this.marginBoxes = new ArrayList(6);
				}
				this.marginBoxes.add(box);
			}
			box = (BoxView) box.getNextSibling();
		}
	}

	private boolean isEmptyTwinBox(Box box) {
		// True for a box with no children that has a twin on either side.
		return !box.hasChildren() && (box.hasPreviousTwin() || box.hasNextTwin());
	}

	private void adjustForNote(BoxView box) {
		// A non-margin box on a page that breaks across pages makes the formatter splittable;
		// otherwise the box's own formatter decides.
		if (!box.isPageMarginBox() && ((PageBox) this.getBox()).hasPageBreakAcross()) {
			this.setSplittable(true);
		} else {
			this.setSplittable(box.getFormatter().isSplittable());
		}
	}

	@Override
	public BoxLayouter2 createFormatter(BoxView box) {
		return null;
	}

}
