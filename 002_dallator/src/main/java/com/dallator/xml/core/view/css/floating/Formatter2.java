/*
 * Lays out a table box by placing its columns horizontally and stacking its row groups vertically,
 * splitting the table across twin boxes when pagination calls for it. layout is the entry point:
 * it fixes the table width, runs layoutRows once as a first pass with split search enabled, may
 * run it again from a breakpoint the pagination toolkit reports, and then stretches rows when a
 * fixed CSS height exceeds the content. Inside layoutRows, split state 1 is only ever set together
 * with marking the table unsplittable, and state 2 marks a split within its rows; layout returns
 * early when the first pass cleared the splittable flag. The twin helpers walk the chain of boxes
 * a split table occupies, assuming each of them carries a Formatter2.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Formatter for a table box.
 */
public class Formatter2 extends BoxLayouter2 {

	/**
	 * Top offset of the last layout call that ran to its end; layout leaves it untouched when it
	 * returns early.
	 */
	private int lastTop;
	/**
	 * Stays at Integer.MAX_VALUE until a layout call completes, then holds that top plus the
	 * vertical spacing.
	 */
	private int lastBottom = Integer.MAX_VALUE;
	
  /**
   * Set by every layoutRows call to its firstLayout argument; the end-of-chain split search in
   * layoutRows runs only while it is true, and isSplitting exposes it.
   */
  private boolean splitting = false;

	public Formatter2(BoxView box) {
		super(box);
	}

	@Override
	public void layout(int width, int top) {
		// Starts out splittable; layoutRows clears this when a group cannot be divided, which
		// makes the check after the first pass return early.
		this.setSplittable(true);
		PaginationToolkit pageToolkit = getBox().getViewRoot().getPaginationToolkit();
		pageToolkit.rebalanceTwins(this);
		TableLayout table = getBox().getTableData();
		// Groups before this start group are only laid out in the first pass if their layout state
		// is already 1 or more.
		TableRowGroupBox firstPartialGroup = table.findStartCell();

		table.getGrid().update();
		int tableWidth;
		if (table.isRootTable()) {
			// Only the root table measures itself against the offered width; nested tables reuse
			// the content width already set on the root table's box.
			tableWidth = table.getCachedSize(width);
		} else { // embedded tables take the width of the root table
			tableWidth = table.getRootLayout().getBox().getContent().width;
		}
    int verticalSpacing = table.getVerticalSpacing();
		Rectangle content = this.getBox().getContent();
		// The returned height already includes one vertical spacing gap at the top, because
		// layoutRows starts counting from verticalSpacing.
		content.height = layoutRows(verticalSpacing, tableWidth, top + verticalSpacing, firstPartialGroup, true);
		content.width = tableWidth;
		getBox().getWidthComputedValue().setPixels(tableWidth);
    if (!this.isSplittable()) {
      return;
    }

		// Second pass: when pagination reports a group where the table breaks at this top, rows
		// are laid out again from that group with the split search off.
		TableRowGroupBox firstExtraGroup = pageToolkit.findTableBreakpoint(getBox(), top);
		if (firstExtraGroup != null) {
			// A first row needing relayout makes the table recompute its cached size from the
			// current table width before the second pass.
			if (firstExtraGroup.getFirstRow().needsRelayout()) {
				table.getCachedSize(tableWidth);
			}
			content.height = layoutRows(verticalSpacing, content.width, top + verticalSpacing, firstExtraGroup, false);
		}
		// A fixed CSS height taller than the content, on a box with no following twin, triggers a
		// third pass that hands the surplus to the row groups.
		if (this.needsExtraHeight() && this.getBox().hasChildren()) {
			this.layoutMinHeightRows(verticalSpacing, content.width, top);
		}
		lastTop = top;
		lastBottom = top + verticalSpacing;
	}

	/**
	 * Walks the row groups from the table's start cell, laying out each eligible one below the
	 * previous and summing their heights into the returned content height. Example: spacing 4 and
	 * groups of 20 and 30 return 54. The split state and splittable flag it leaves behind tell
	 * layout whether the table was cut.
	 */
	private int layoutRows(int verticalSpacing, int tableWidth, int top, TableRowGroupBox partialGroup, boolean firstLayout) {
		splitting = firstLayout;
		distributeColumns(tableWidth);
		int additionalHeight = 0;
		BoxView box = getBox();
		// In paged media, or inside an undividable container, the continued special groups are
		// relaid out first; their summed height is added to the top passed for each following
		// group until a footer group resets it to zero.
		if (box.getViewRoot().isPagedMedia() || box.getUndividableContainer((short) 0) != null) {
			additionalHeight = layoutContinuedRows(tableWidth);
		}

		TableRowGroupBox firstGroup = box.getTableData().findStartCell();
		boolean foundStart = false;
		box.setHasBeenSplitted(false);
		setSplitState((short) 0);
		short childSplitState = 0;
		int contentHeight = verticalSpacing;
		int startHeight = contentHeight;
		TableRowGroupBox startGroup = firstGroup;
		TableRowGroupBox currentGroup = firstGroup;
		// The loop only ends by returning: at the end of the group chain, on a split, or when the
		// table becomes unsplittable.
		while (true) {
			// End of the chain: a pending child split or an already-set state ends the pass;
			// otherwise the first pass may try to find a split row in a following twin.
			if (currentGroup == null) {
				if (childSplitState != 0) {
					this.setSplitState((short) 2);
					return contentHeight;
				}
				if (getSplitState() != 0) {
					return contentHeight;
				}
				if (splitting) {
					currentGroup = findSplitRow(top, contentHeight, Integer.MAX_VALUE);
					// A partly laid out last body group overrides the found split row: the walk
					// restarts from that group at the height where it began, so its height is not
					// counted twice.
					if (startGroup != null && startGroup.getLayoutState() != 0) { // partially laid out
						currentGroup = startGroup;
						contentHeight = startHeight;
					}
				}
				if (currentGroup == null) {
					this.setSplitState((short) 0); // default, no split detected otherwise
					return contentHeight;
				}
			}
			assert currentGroup.getTableFormatter() == this;
			if (currentGroup == partialGroup) {
				foundStart = true;
			}
			// Groups before partialGroup are skipped unless already partly laid out, but their
			// heights are still added below.
			if (foundStart || currentGroup.getLayoutState() >= 1) {
				if (currentGroup.isTableFooterGroup()) {
					additionalHeight = 0;
				}
				getLayouter().layoutBox(currentGroup, 0, contentHeight, tableWidth, top + contentHeight + additionalHeight);
				// Outside a laid-out undividable container the table is marked unsplittable and
				// the pass stops after this first laid-out group, returning the height above it.
				if (!box.isInsideLayoutedUndividableContainer((short) 0)) {
					this.setSplittable(false);
					this.setSplitState((short) 1);
					return contentHeight;
				}
				if (currentGroup.isNotHeaderOrFooter()) {
					BoxLayouter2 formatter = currentGroup.getFormatter();
					childSplitState = formatter.getSplitState();
					// Child state 1 makes this table unsplittable only when the group's own
					// formatter is unsplittable and the group belongs directly to this box; every
					// other nonzero child state becomes state 2.
					switch (childSplitState){
						case 1:
							if (!formatter.isSplittable() && currentGroup.getParent() == box) {
								this.setSplittable(false);
								setSplitState((short) 1);
								break;
							}
							// falls through
						case 2:
						case 3:
							this.setSplitState((short) 2);
							break;
						default:
							setSplitState((short) 0);
							break;
					}
					if (getSplitState() == 1) {
						return contentHeight;
					}
				}
			}
			// Only groups whose parent is this box are counted; the first one belonging elsewhere
			// ends the pass without adding its height.
			if (currentGroup.getParent() != box) {
				this.setSplitState((short) 2); // split it here
				return contentHeight;
			}
			if (currentGroup.hasBeenSplitted()) {
				box.setHasBeenSplitted(true);
			}
			// Only body groups become the restart point used at the end of the chain.
			if (currentGroup.isBodyGroup()) {
				startHeight = contentHeight;
				startGroup = currentGroup;
			}
			contentHeight += currentGroup.getHeight();
			currentGroup = currentGroup.findNextGroup(false);
		}
	}

	/**
	 * Relays out each special group already in layout state 1 or more at the height it last
	 * consumed, then returns the height of the whole special chain from the first special group,
	 * or 0 when there is none.
	 */
	private int layoutContinuedRows(int width) {
		TableRowGroupBox firstGroup = this.getBox().getTableData().findFirstSpecialCell();
		if (firstGroup != null) {
			TableRowGroupBox group = firstGroup;
			while (group != null) {
				if (group.getLayoutState() >= 1){
					getLayouter().layoutFixedHeight(group, width, 
						group.getLastConsumedHeight());
					group.setLayoutState((short) 1);
				}
        group = group.getNextSpecialGroup();
      }
			return totalHeight(firstGroup);
			}

		return 0;
		}

	/**
	 * Stores each column's x offset as its extra space. Example with spacing 2, widths 50 and 30
	 * and table width 86: left-to-right gives 2 and 54; right-to-left gives 86-2-50=34 and
	 * 86-54-30=2.
	 */
	private final void distributeColumns(int tableWidth) {
    BoxView tableBox = getBox();
    TableLayout tableLayout = tableBox.getTableData();
		boolean ltr = tableBox.isLeftToRightDirection();
    int nextX = tableLayout.getHorizontalSpacing();
		int i = 0;
    ColumnGrid grid = tableLayout.getGrid();
    for (int colCount = grid.getColumns().size(); i < colCount; i++) {
      ColumnGrid.Column column = (ColumnGrid.Column) grid.getColumns().get(i);
      if (ltr) {
        column.setExtraSpace(nextX);
      } else { // start from the right
        column.setExtraSpace(tableWidth - nextX - column.getWidthValue().value);
      }
      nextX += column.getWidthValue().value + tableLayout.getHorizontalSpacing();
    }
  }

  
  /**
   * Reports true unconditionally, independent of the splittable flag that layoutRows may clear.
   */
  public final boolean isSplittable2() {
    return true;
  }

	/**
	 * True only for a non-auto height on a box with no next twin whose pixel height exceeds the
	 * current content height.
	 */
	private boolean needsExtraHeight() {
    BoxView box = getBox();
    CssLength height = box.getHeightComputedValue();
		return (!height.isAuto() && !box.hasNextTwin()
				&& height.getPixels() > box.getContent().height);
	}

	/**
	 * Hands a height share to each unforced group, or to every child when all groups are forced,
	 * then resets the table's layout state to 1 and relays out all rows from the start cell,
	 * storing the new content height.
	 */
	private void layoutMinHeightRows(int verticalSpacing, int tableWidth, int top) {
		List rowGroups = collectUnfinishedRows();
		if (rowGroups == null) {
			distributeHeightEqually();
		} else {
			distributeHeightOver(rowGroups);
		}
		BoxView tableBox = getBox();
    tableBox.setLayoutState((short) 1);
		tableBox.getContent().height = layoutRows(verticalSpacing, tableWidth, top + verticalSpacing, tableBox.getTableData().findStartCell(), false);

  }

	/**
	 * Splits the surplus in proportion to base heights, with the remainder on the first child.
	 * Example: surplus 100, base heights 10 and 20: remainder 10, unit 90/30=3, so the first gets
	 * 10+30=40 and the second 60. The share is passed to setRowIndex.
	 */
	private void distributeHeightEqually() {
    BoxView tableBox = getBox();
		int totalBaseHeight = 0;
		int heights[] = new int[tableBox.getChildCount()];
		for (int i = 0; i < heights.length; i++) {
			TableRowGroupBox box = ((TableRowGroupBox) tableBox.getChild(i));
			int baseHeight = box.getBaseHeight();
			heights[i] = baseHeight;
			totalBaseHeight += baseHeight;
		}
		// Prevents division by zero when every base height is 0; each share then works out to 0.
		if (totalBaseHeight == 0) {
			totalBaseHeight = 1;
		}
		int availHeight = this.getAvailableHeight();

		int extraHeight = availHeight % totalBaseHeight;
		if (extraHeight > 0) {
			availHeight = availHeight - extraHeight;
		}
		int valueForHeight = availHeight / totalBaseHeight;
		((TableRowGroupBox) tableBox.getChild(0)).setRowIndex(extraHeight + valueForHeight * heights[0]);
		for (int i = 1; i < heights.length; i++) {
			((TableRowGroupBox) tableBox.getChild(i)).setRowIndex(valueForHeight * heights[i]);
	}
  }

	/**
	 * Gives every listed group the same share regardless of base height, with the remainder on the
	 * first. Example: surplus 100 over three groups gives 34, 33 and 33.
	 */
	private void distributeHeightOver(List rowGroups) {
		int totalBaseHeight = 0;
		int heights[] = new int[rowGroups.size()];
		TableRowGroupBox box;
		for (int i = 0; i < heights.length; i++) {
			box = (TableRowGroupBox) rowGroups.get(i);
			int baseHeight = box.getBaseHeight();
			heights[i] = baseHeight;
			totalBaseHeight += baseHeight;
		}
		int availHeight = this.getAvailableHeight();
		int extraHeight = availHeight % heights.length;
		if (extraHeight > 0) {
			availHeight = availHeight - extraHeight;
		}
		int valueForHeight = (availHeight) / heights.length;
		((TableRowGroupBox) rowGroups.get(0)).setRowIndex(extraHeight + valueForHeight);
		for (int i = 1; i < heights.length; i++) {
			((TableRowGroupBox) rowGroups.get(i)).setRowIndex(valueForHeight);
		}	}

	/**
	 * Returns null instead of an empty list when no group is unforced, which is what makes
	 * layoutMinHeightRows fall back to all children.
	 */
	private List collectUnfinishedRows() {
    BoxView tableBox = getBox();
    TableRowGroupBox currentGroup = tableBox.getTableData().findStartCell();
		List rowGroups = null;
		while (currentGroup != null) {
			if (!currentGroup.isForced()) {
				if (rowGroups == null) {
					rowGroups = new ArrayList();
				}
				rowGroups.add(currentGroup);
			}
      currentGroup = currentGroup.findNextGroup(false);
    }
		return rowGroups;
  }

	/**
	 * Surplus height left for rows. Example: computed height 300, padding 10 top and 10 bottom,
	 * content 200 gives 300-20-200=80.
	 */
	private int getAvailableHeight() {
    BoxView tableBox = getBox();
    return (tableBox.getHeightComputedValue().value
				- (tableBox.getPaddingEdge().top.getPixels() + tableBox.getPaddingEdge().bottom.getPixels())
				- tableBox.getContent().height);
  }

  /**
   * Maps style code 179 to 178 and 180 to 177; every other code passes through unchanged.
   */
  private static final short normalizeBorderStyle(short style) {
    if (style == 179) {
      return 178;
    } else if (style == 180) {
      return 177;
    } else {
      return style;
    }
  }

	public static final void normalizeBorderStyles(BoxView box) {
    BorderStyles styles = box.getBorderStyles();
    styles.setTop(normalizeBorderStyle(styles.getTop()));
    styles.setRight(normalizeBorderStyle(styles.getRight()));
    styles.setBottom(normalizeBorderStyle(styles.getBottom()));
    styles.setLeft(normalizeBorderStyle(styles.getLeft()));
  }

	/**
	 * Follows previous-twin links back to the start of the twin chain; a box with no previous twin
	 * returns itself.
	 */
	public final Formatter2 getFirstTwin() {
		Formatter2 fmt = this;
    Formatter2 prev;
    while ((prev = fmt.getPreviousTwinFormatter()) != null) {
      fmt = prev;
    }
    return fmt;
  }

	public final Formatter2 getNextTwinFormatter() {
		Box siblingBox = this.getBox().getNextTwin();
    // Twin boxes are expected to carry a Formatter2, as the cast requires.
    return siblingBox != null ? ((Formatter2) siblingBox.getFormatter()) : null;
  }

	public final Formatter2 getPreviousTwinFormatter() {
		Box siblingBox = this.getBox().getPreviousTwin();
    return siblingBox != null ? ((Formatter2) siblingBox.getFormatter()) : null;
  }

	/**
	 * Follows next-twin links to the end of the chain; without a next twin this formatter itself
	 * is returned.
	 */
	final Formatter2 getLastTwin() {
		Formatter2 succ;
    Formatter2 lastFmt = this; 
    for (succ = this; succ != null; succ = succ.getNextTwinFormatter()) {
      lastFmt = succ;
    }
    return lastFmt;
  }

	/**
		 * @see com.dallator.xml.core.view.css.floating.BoxLayouter2#createFormatter(com.dallator.xml.core.view.css.BoxView)
		 */
	@Override
	public BoxLayouter2 createFormatter(BoxView box) {
		// The formatter is installed on the box first, and the box's formatter is what gets
		// returned.
		box.setFormatter(new Formatter2(box));
    return box.getFormatter();
  }

	/**
	 * Sums heights along the special-group links rather than the normal next-group chain; a null
	 * start gives 0.
	 */
	public int totalHeight(TableRowGroupBox partialGroup) {
		int height = 0;
		TableRowGroupBox group = partialGroup;
		while (group != null) {
			height+=group.getHeight();
			group = group.getNextSpecialGroup();
		}
		return height;
	}

	/**
	 * Asks the pagination toolkit for a break context and lays out the next twin until a row group
	 * comes back; stops with null when the table has no next twin or no context is created.
	 */
	private TableRowGroupBox findSplitRow(int top, int startOffset, int avail) {
		BoxView tableBox = getBox();
		ColumnBoxContext context = null;
    TableRowGroupBox cell = null;
    PaginationToolkit pageToolkit = getBox().getViewRoot().getPaginationToolkit();
		while (needsNextTwin(tableBox, cell)) {
			context = pageToolkit.createBreakContext(tableBox, top, startOffset, avail);
			if (context != null) { 
				cell = (TableRowGroupBox) layoutNextTwin(getBox().getViewRoot(), context);
			} else {
				break;
			}
		}
    return cell;
  }

	private boolean needsNextTwin(Box tableBox, Box cell) {
		return (cell == null && tableBox.hasNextTwin());
	}


	/**
	 * Runs a NextTwinLayout over the break context and returns the box it produces, which
	 * findSplitRow casts to a row group.
	 */
	private Box layoutNextTwin(ViewRoot viewRoot, ColumnBoxContext context) {
		context.setAutoBreak(false);  // disable autobreak of the table
		NextTwinLayout layout = new NextTwinLayout(viewRoot);
		layout.setView(context);
		layout.execute();
		return  layout.getResult();
	}

	boolean isSplitting() {
		return splitting;
	}

}
