/*
 * Computes the rectangle of each page margin box by type code from the page box's margins, trim
 * size and media size. Types 374 to 376 and 386 to 388 share the content width, and types 378 to
 * 380 and 381 to 383 share the content height. Each group of three is sized at most once per
 * calculator and cached. Row sizes come from each box's requested width. Column sizes come from
 * each box's height after laying it out at the side margin width, so building a column also relays
 * those boxes.
 */
package com.dallator.xml.core.view.css;

import java.awt.Rectangle;

final class PageMarginCalculator {

	//---------------------------------------------------------------------------------------------------------------------

	private final PageBox pageBox;
	/**
	 * The trim size minus the page margins.
	 */
	private final int contentWidth;
	private final int contentHeight;
	/**
	 * Places the trim area centrally in the media; for example, media 620 and trim 600 give 10.
	 */
	private final int offsetX;
	private final int offsetY;
	/**
	 * Filled on first use by the matching getter and reused for every later type.
	 */
	private SizeValues horizontalTopSizes;
	private SizeValues horizontalBottomSizes;
	private SizeValues verticalLeftSizes;
	private SizeValues verticalRightSizes;

	/**
	 * Sizes of the three boxes in one row or column; a box missing from the group keeps 0.
	 */
	static final class SizeValues {
		public int firstSize;
		public int middleSize;
		public int lastSize;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public PageMarginCalculator(final PageBox pageBox) {
		this.pageBox = pageBox;
		contentWidth = pageBox.getTrimWidth() - pageBox.margin.left.pixel - pageBox.margin.right.pixel;
		contentHeight = pageBox.getTrimHeight() - pageBox.margin.top.pixel - pageBox.margin.bottom.pixel;
		offsetX = (pageBox.getMediaWidth() - pageBox.getTrimWidth()) / 2;
		offsetY = (pageBox.getMediaHeight() - pageBox.getTrimHeight()) / 2;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public Rectangle getMarginBoxBounds(final int marginBoxType) {
		// Every x and y is shifted back by the page box's left and top offsets.
		return new Rectangle(getBoxX(marginBoxType) - pageBox.offsetLeft, getBoxY(marginBoxType) - pageBox.offsetTop, getBoxWidth(marginBoxType), getBoxHeight(marginBoxType));
	}

	/**
	 * Each x is offsetX, plus the left margin and the sizes before the box for 374 to 376 and 386
	 * to 388. Types 377, 381 to 383 and 389 are measured from the page width less offsetX and the
	 * right margin. For example, offsetX 10, a left margin of 50 and a first size of 150 put type
	 * 375 at 210. Unlisted types fall back to offsetX.
	 */
	private int getBoxX(final int marginBoxType) {
		switch (marginBoxType) {
		case 372:
		case 384:
			return offsetX;
		case 373:
		case 378:
		case 379:
		case 380:
		case 385:
			return offsetX;
		case 374:
		case 386:
			return offsetX + pageBox.margin.left.pixel;
		case 375:
			return offsetX + pageBox.margin.left.pixel + getTopRowSizes().firstSize;
		case 376:
			return offsetX + pageBox.margin.left.pixel + contentWidth - getTopRowSizes().lastSize;
		case 377:
		case 381:
		case 382:
		case 383:
		case 389:
			return pageBox.bounds.width - offsetX - pageBox.margin.right.pixel;
		case 387:
			return offsetX + pageBox.margin.left.pixel + getBottomRowSizes().firstSize;
		case 388:
			return offsetX + pageBox.margin.left.pixel + contentWidth - getBottomRowSizes().lastSize;
		}
		return offsetX;
	}

	/**
	 * Types 372 to 377 sit at offsetY. Types 378 to 383 start below the top margin, shifted by the
	 * column sizes before them. Types 384 to 389 start at the page height less offsetY and the
	 * bottom margin.
	 */
	private int getBoxY(final int marginBoxType) {
		switch (marginBoxType) {
		case 372:
		case 373:
		case 374:
		case 375:
		case 376:
		case 377:
			return offsetY;
		case 378:
		case 381:
			return offsetY + pageBox.margin.top.pixel;
		case 379:
			return offsetY + pageBox.margin.top.pixel + getLeftColumnSizes().firstSize;
		case 380:
			return offsetY + pageBox.margin.top.pixel + contentHeight - getLeftColumnSizes().lastSize;
		case 382:
			return offsetY + pageBox.margin.top.pixel + getRightColumnSizes().firstSize;
		case 383:
			return offsetY + pageBox.margin.top.pixel + contentHeight - getRightColumnSizes().lastSize;
		case 384:
		case 385:
		case 386:
		case 387:
		case 388:
		case 389:
			return pageBox.bounds.height - offsetY - pageBox.margin.bottom.pixel;
		}
		return offsetY;
	}

	/**
	 * Types 372 and 384 take the full page width, and the side types take the left or right
	 * margin. Row types take their cached size, and unlisted types get 0.
	 */
	private int getBoxWidth(final int marginBoxType) {
		switch (marginBoxType) {
		case 372:
		case 384:
			return pageBox.bounds.width;
		case 373:
		case 378:
		case 379:
		case 380:
		case 385:
			return pageBox.margin.left.pixel;
		case 374:
			return getTopRowSizes().firstSize;
		case 375:
			return getTopRowSizes().middleSize;
		case 376:
			return getTopRowSizes().lastSize;
		case 377:
		case 381:
		case 382:
		case 383:
		case 389:
			return pageBox.margin.right.pixel;
		case 386:
			return getBottomRowSizes().firstSize;
		case 387:
			return getBottomRowSizes().middleSize;
		case 388:
			return getBottomRowSizes().lastSize;
		}
		return 0;
	}

	/**
	 * Top and bottom types take the top or bottom margin, and column types take their cached size;
	 * unlisted types get 0.
	 */
	private int getBoxHeight(final int marginBoxType) {
		switch (marginBoxType) {
		case 372:
		case 373:
		case 374:
		case 375:
		case 376:
		case 377:
			return pageBox.margin.top.pixel;
		case 378:
			return getLeftColumnSizes().firstSize;
		case 379:
			return getLeftColumnSizes().middleSize;
		case 380:
			return getLeftColumnSizes().lastSize;
		case 381:
			return getRightColumnSizes().firstSize;
		case 382:
			return getRightColumnSizes().middleSize;
		case 383:
			return getRightColumnSizes().lastSize;
		case 384:
		case 385:
		case 386:
		case 387:
		case 388:
		case 389:
			return pageBox.margin.bottom.pixel;
		}
		return 0;
	}

	private SizeValues getTopRowSizes() {
		if (horizontalTopSizes == null) {
			// Shares the content width among 374, 375 and 376.
			horizontalTopSizes = computeSizes(pageBox.getPageMarginBox((short) 374), pageBox.getPageMarginBox((short) 375), pageBox
					.getPageMarginBox((short) 376), contentWidth);
		}
		return horizontalTopSizes;
	}

	private SizeValues getBottomRowSizes() {
		if (horizontalBottomSizes == null) {
			horizontalBottomSizes = computeSizes(pageBox.getPageMarginBox((short) 386), pageBox.getPageMarginBox((short) 387), pageBox
					.getPageMarginBox((short) 388), contentWidth);
		}
		return horizontalBottomSizes;
	}

	private SizeValues getLeftColumnSizes() {
		if (verticalLeftSizes == null) {
			// Lays out 378, 379 and 380 at the left margin width to find their heights, then
			// shares the content height among them.
			verticalLeftSizes = computeSizesFromRequest(pageBox.getPageMarginBox((short) 378), pageBox.getPageMarginBox((short) 379), pageBox
					.getPageMarginBox((short) 380), pageBox.margin.left.pixel, contentHeight);
		}
		return verticalLeftSizes;
	}

	private SizeValues getRightColumnSizes() {
		if (verticalRightSizes == null) {
			verticalRightSizes = computeSizesFromRequest(pageBox.getPageMarginBox((short) 381), pageBox.getPageMarginBox((short) 382), pageBox
					.getPageMarginBox((short) 383), pageBox.margin.right.pixel, contentHeight);
		}
		return verticalRightSizes;
	}

	/**
	 * The middle request decides the split when a middle box is present together with another box.
	 * A first and last alone halve the space, with the odd pixel going to last: 801 gives 400 and
	 * 401. A single box takes all of the space, and no boxes leave all three sizes at 0.
	 */
	private SizeValues computeSizes(final PageMarginBox first, final PageMarginBox middle, final PageMarginBox last, final int availableSize) {
		SizeValues values = new SizeValues();
		if (first != null) {
			if (middle != null && last != null) {
				distributeSizes(first, middle, last, availableSize, values);
			} else if (middle != null) {
				distributeSizes(first, middle, last, availableSize, values);
			} else if (last != null) {
				values.firstSize = availableSize / 2;
				values.lastSize = availableSize - values.firstSize;
			} else {
				values.firstSize = availableSize;
			}
		} else {
			if (middle != null) {
				if (last != null) {
					distributeSizes(first, middle, last, availableSize, values);
				} else {
					values.middleSize = availableSize;
				}
			} else {
				if (last != null) {
					values.lastSize = availableSize;
				}
			}
		}
		return values;
	}

	private void distributeSizes(final PageMarginBox first, final PageMarginBox middle, final PageMarginBox last, final int availableSize, SizeValues values) {
		// middle is dereferenced here, and every caller passes a non-null middle.
		distributeMiddleSize(first, middle, last, getRequestedSize(first, availableSize), getRequestedSize(middle, availableSize), getRequestedSize(last, availableSize), availableSize,
				values, middle.widthProperty);
	}

	private int getRequestedSize(final PageMarginBox pageMarginBox, final int availableSize) {
		// A missing box requests 0.
		return (pageMarginBox != null) ? pageMarginBox.computeRequestedWidth(availableSize) : 0;
	}

	/**
	 * Branches the same way as computeSizes, but the requests are heights measured after laying
	 * each box out at availableWidth.
	 */
	private SizeValues computeSizesFromRequest(final PageMarginBox first, final PageMarginBox middle, final PageMarginBox last, final int availableWidth, final int availableSize) {
		SizeValues values = new SizeValues();
		if (first != null) {
			if (middle != null && last != null) {
				distributeSizesFromRequest(first, middle, last, availableWidth, availableSize, values);
			} else if (middle != null) {
				distributeSizesFromRequest(first, middle, last, availableWidth, availableSize, values);
			} else if (last != null) {
				values.firstSize = availableSize / 2;
				values.lastSize = availableSize - values.firstSize;
			} else {
				values.firstSize = availableSize;
			}
		} else {
			if (middle != null) {
				if (last != null) {
					distributeSizesFromRequest(first, middle, last, availableWidth, availableSize, values);
				} else {
					values.middleSize = availableSize;
				}
			} else {
				if (last != null) {
					values.lastSize = availableSize;
				}
			}
		}
		return values;
	}

	private void distributeSizesFromRequest(final PageMarginBox first, final PageMarginBox middle, final PageMarginBox last, final int availableWidth, final int availableSize,
			SizeValues values) {
		distributeMiddleSize(first, middle, last, getRelayoutHeight(first, availableWidth), getRelayoutHeight(middle, availableWidth), getRelayoutHeight(last, availableWidth), availableSize, values, middle.heightProperty);
	}

	private int getRelayoutHeight(final PageMarginBox pageMarginBox, final int width) {
		if (pageMarginBox != null) {
			// Lays the box out as a side effect, so its height reflects the given width.
			pageMarginBox.relayout(width);
			return pageMarginBox.getHeight();
		}
		return 0;
	}

	private void distributeMiddleSize(final PageMarginBox first, final PageMarginBox middle, final PageMarginBox last, final int firstRequest, final int middleRequest, final int lastRequest,
			final int availableSize, SizeValues values, final LengthProperty middleSizeProperty) {
		// An auto middle size (width in a row, height in a side column) gets a share so both sides
		// fit the wider side request, e.g. requests 100, 200, 100 with 800 available give
		// ceil(200*800/400) = 400, leaving 200 per side.
		if (middleSizeProperty.isAuto()) {
			values.middleSize = (int) Math.ceil((float) middleRequest * (availableSize / (float) (middleRequest + 2 * Math.max(firstRequest, lastRequest))));
		} else {
			// A fixed middle size is used exactly as requested.
			values.middleSize = middleRequest;
		}
		// The rest is split evenly with the odd pixel going to last; for example, 801 available
		// with a middle of 400 gives first 200 and last 201.
		values.firstSize = (availableSize - values.middleSize) / 2;
		values.lastSize = availableSize - values.middleSize - values.firstSize;
	}
}
