/*
 * Checks laid-out pages against a list of rules and reports the first violation to the context as
 * an error. check walks every page with finalPass set, which turns on the break-after and
 * superfluous-page rules, and it stops at the first page that reports. checkPage walks one page's
 * descendants and runs the rules on each box in order until one returns a Violation. Each rule is
 * switched by its own flag, and of these only the layouted check is on by default.
 */
package com.dallator.xml.core.view.layout;


import com.dallator.css.CssKeyword;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Function;

final class PageLayoutValidator extends BoxContextHolder {

	enum ViolationKind {
		BOX_FORMATTER_MISMATCH,
		BOX_IS_NOT_LAYOUTED,
		LEFT_BREAK_IS_NOT_LEFT,
		RIGHT_BREAK_IS_NOT_RIGHT,
		SUPERFLUOUS_PAGE;
	}

	/**
	 * Pairs the offending box with its kind; both must be non-null.
	 */
	final static class Violation {
		private final LayoutBox box;
		private final ViolationKind kind;

		public Violation(LayoutBox box, ViolationKind kind) {
			this.box = Objects.requireNonNull(box);
			this.kind = Objects.requireNonNull(kind);
		}

		public LayoutBox getBox() {
			return box;
		}

		public ViolationKind getKind() {
			return kind;
		}
	}

	/**
	 * When false, check and checkPage report nothing.
	 */
	private boolean enabled = true;
	private boolean checkLayouted = true;
	private boolean checkFormatters = false;
	private boolean checkBreaks = false;
	private boolean checkSuperfluous = false;

	/**
	 * Rule order decides which violation wins when a box breaks several rules, since checkBox
	 * returns the first one found.
	 */
	private final Function<LayoutBox, Violation>[] rules;

	/**
	 * True only while check runs; the finally block resets it, so a direct checkPage call runs
	 * only the non-final rules.
	 */
	private boolean finalPass;

	public PageLayoutValidator(ViewRoot context) {
		super(context);

		ArrayList<Function<LayoutBox, Violation>> list = new ArrayList<>();
		list.add((box) -> checkLayoutedBox(box));
		list.add((box) -> checkFormatterMismatch(box));
		list.add((box) -> checkBreak(box));
		list.add((box) -> checkSuperfluousPage(box));
		rules = list.toArray(new Function[0]);
	}

	boolean check() {
		if (!enabled)
			return false;
		try {
			finalPass = true;
			for (Container2 page = getContext().getFirstPage(); page != null; page = page.getNextContainer()) {
				if (checkPage(page)) {
					return true;
				}
			}
			return false;
		} finally {
			finalPass = false;
		}
	}

	/**
	 * Returns true once a violation has been turned into an error and reported.
	 */
	boolean checkPage(Container2 page) {
		if (!enabled)
			return false;
		Function<LayoutBox, Violation> ruler = (box) -> checkBox(box);
		Violation violation = page.findDescendantValue(ruler, true, true);
		if (violation != null) {
			DallaTorException e = toException(violation);
			if (e != null) {
				getContext().reportError(e);
				return true;
			}
		}
		return false;
	}

	private Violation checkBox(LayoutBox box) {
		Violation rv = null;
		for (Function<LayoutBox, Violation> f : rules) {
			if ((rv = f.apply(box)) != null) {
				return rv;
			}
		}
		return null;
	}

	/**
	 * Flags a box that is not layouted, or, for a page outside the final pass, a previous page
	 * that is not layouted.
	 */
	private Violation checkLayoutedBox(LayoutBox box) {
		if (!checkLayouted)
			return null;
		if (!box.isLayouted()) {
			return new Violation(box, ViolationKind.BOX_IS_NOT_LAYOUTED);
		}
		// outside the final pass, the previous page must be layouted already
		if (!this.finalPass && box.isPage2()) {
			PageBox page = ((PageBox)box).getPreviousContainer();
			if (page != null && !page.isLayouted())
				return new Violation(page, ViolationKind.BOX_IS_NOT_LAYOUTED);
		}
		return null;
	}

	/**
	 * A box must be supported by the formatter for its own display, and its parent's display and
	 * box type must both accept it.
	 */
	private Violation checkFormatterMismatch(LayoutBox box) {
		if (!checkFormatters)
			return null;
		if (!FormatterFactory.supportsBox(box.getDisplayType(), box.getBoxType())) {
			return new Violation(box, ViolationKind.BOX_FORMATTER_MISMATCH);
		}
		LayoutBox parent = box.getParent();
		if (parent != null) {
			if (!FormatterFactory.acceptsBox(parent.getDisplayType(), box.getBoxType())) {
				return new Violation(box, ViolationKind.BOX_FORMATTER_MISMATCH);
			}
			if (!BoxTreeBuilder.canContain(parent.getBoxType(), box.getBoxType())) {
				return new Violation(box, ViolationKind.BOX_FORMATTER_MISMATCH);
			}
		}
		return null;
	}

	/**
	 * Break-before is compared with the page's side on the box's first twin.
	 */
	private Violation checkBreak(LayoutBox box) {
		if (!this.checkBreaks)
			return null;
		// break-before is checked on the first twin and break-after on the last. The break-after
		// checks run only in the final pass, and only when the next page has content.
		if (box.isFirstTwin()) {
			CssKeyword breakBefore = box.getEffectiveBreakBefore();
			if (breakBefore == CssKeyword.LEFT) {
				PageBox page = box.getPageArea();
				if (page != null && !page.isRightPage()) {
					return new Violation(box, ViolationKind.LEFT_BREAK_IS_NOT_LEFT);
				}
			} else if (breakBefore == CssKeyword.RIGHT) {
				PageBox page = box.getPageArea();
				if (page != null && !page.isLeftPage()) {
					return new Violation(box, ViolationKind.RIGHT_BREAK_IS_NOT_RIGHT);
				}
			}
		}
		if (this.finalPass && box.isLastTwin()) {
			CssKeyword breakAfter = box.getEffectiveBreakAfter();
			if (breakAfter == CssKeyword.LEFT) {
				PageBox page = box.getPageArea();
				if (page != null && page.isRightPage() && page.getNextContainer() != null && page.getNextContainer().getFirstChildBox() != null) {
					return new Violation(box, ViolationKind.LEFT_BREAK_IS_NOT_LEFT);
				}
			} else if (breakAfter == CssKeyword.RIGHT) {
				PageBox page = box.getPageArea();
				if (page != null && page.isLeftPage() && page.getNextContainer() != null && page.getNextContainer().getFirstChildBox() != null) {
					return new Violation(box, ViolationKind.RIGHT_BREAK_IS_NOT_RIGHT);
				}
			}
		}
		return null;
	}

	/**
	 * A plain page counts as superfluous, and it is flagged only in the final pass.
	 */
	private Violation checkSuperfluousPage(LayoutBox box) {
		if (!this.checkSuperfluous || !finalPass) {
			return null;
		}
		if (box.isPage2() && ((PageBox)box).isPlainPage()) {
			return new Violation(box, ViolationKind.SUPERFLUOUS_PAGE);
		}
		return null;
	}

	/**
	 * Page numbers are 1-based, so sibling index 0 prints as page 1. Kinds without a message of
	 * their own, the break and superfluous-page kinds included, share the generic text that names
	 * the kind.
	 */
	private DallaTorException toException(Violation violation) {
		Container2 page = violation.getBox().getContainer();
		String s = page != null ? String.valueOf(page.getSiblingIndex() + 1) : "<page number not available>";
		switch (violation.getKind()) {
			case BOX_IS_NOT_LAYOUTED: {
				return new DallaTorException("Could not layout page " + s);
			}
			case BOX_FORMATTER_MISMATCH:
			default: {
				return new DallaTorException("Invalid box detected (" + violation.getKind() + " on page " + s + ")");
			}
		}
	}

}
