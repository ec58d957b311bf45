/*
 * Read-only record filled once through the package-private constructor. It holds a page number,
 * four edge flags, description, HTML, an int path, and the left, top, right and bottom edges of
 * the page, the container and the exceeding box. All 22 getters carry @Expose, so an ApiHolder
 * built over this class would key them as lowercased names such as pagenumber or isright.
 */
package com.dallator.pdfreactor.exceedingcontent;

import com.dallator.pdfreactor.api.Expose;

public class ExceedingContent {

	private int pageNumber = 0;

	/**
	 * Edge flags; the constructor takes them in the order right, bottom, left, top, unlike the
	 * coordinate groups.
	 */
	private boolean right = false;

	private boolean bottom = false;

	private boolean left = false;

	private boolean top = false;

	private String description = null;

	private boolean box = false;

	private String html = null;

	/**
	 * Stored and returned as the same array, with no copy made.
	 */
	private int[] path = null;

	/**
	 * Page edges come first, then container edges, then exceeding-box edges, each group in left,
	 * top, right, bottom order.
	 */
	private int pageLeft = 0;

	private int pageTop = 0;

	private int pageRight = 0;

	private int pageBottom = 0;

	private int containerLeft = 0;

	private int containerTop = 0;

	private int containerRight = 0;

	private int containerBottom = 0;

	private int exceedingBoxLeft = 0;

	private int exceedingBoxTop = 0;

	private int exceedingBoxRight = 0;

	private int exceedingBoxBottom = 0;

	/**
	 * Also the result of toString.
	 */
	private String summary = null;

	/**
	 * Leaves every field at its default of zero, false or null, and lets reflective newInstance
	 * calls such as ApiHolder's create the class.
	 */
	public ExceedingContent() {
	}

	/**
	 * Twenty-two positional arguments are assigned straight to fields. Callers must keep the flag
	 * order right, bottom, left, top and each coordinate group's left, top, right, bottom order,
	 * since swapped ints or booleans still compile.
	 */
	ExceedingContent(final int pageNumber, final boolean right, final boolean bottom, final boolean left, final boolean top, final String description, final boolean box,
			final String html, final int[] path, int pageLeft, int pageTop, int pageRight, int pageBottom, int containerLeft, int containerTop, int containerRight, int containerBottom, int exceedingBoxLeft, int exceedingBoxTop, int exceedingBoxRight, int exceedingBoxBottom, final String summary) {
		this.pageNumber = pageNumber;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.top = top;
		this.description = description;
		this.box = box;
		this.html = html;
		this.path = path;

		this.pageLeft = pageLeft;
		this.pageTop = pageTop;
		this.pageRight = pageRight;
		this.pageBottom = pageBottom;

		this.containerLeft = containerLeft;
		this.containerTop = containerTop;
		this.containerRight = containerRight;
		this.containerBottom = containerBottom;

		this.exceedingBoxLeft = exceedingBoxLeft;
		this.exceedingBoxTop = exceedingBoxTop;
		this.exceedingBoxRight = exceedingBoxRight;
		this.exceedingBoxBottom = exceedingBoxBottom;

		this.summary = summary;
	}

	/**
	 * No setters exist, so every exposed value comes only from the constructor.
	 */
	@Expose
	public int getPageNumber() {
		return pageNumber;
	}

	@Expose
	public boolean isRight() {
		return right;
	}

	@Expose
	public boolean isBottom() {
		return bottom;
	}

	@Expose
	public boolean isLeft() {
		return left;
	}

	@Expose
	public boolean isTop() {
		return top;
	}

	@Expose
	public String getDescription() {
		return description;
	}

	@Expose
	public boolean isBox() {
		return box;
	}

	@Expose
	public String getHtml() {
		return html;
	}

	@Expose
	public int[] getPath() {
		return path;
	}

	@Expose
	public int getPageLeft() {
		return pageLeft;
	}

	@Expose
	public int getPageTop() {
		return pageTop;
	}

	@Expose
	public int getPageRight() {
		return pageRight;
	}

	@Expose
	public int getPageBottom() {
		return pageBottom;
	}

	@Expose
	public int getContainerLeft() {
		return containerLeft;
	}

	@Expose
	public int getContainerTop() {
		return containerTop;
	}

	@Expose
	public int getContainerRight() {
		return containerRight;
	}

	@Expose
	public int getContainerBottom() {
		return containerBottom;
	}

	@Expose
	public int getExceedingBoxLeft() {
		return exceedingBoxLeft;
	}

	@Expose
	public int getExceedingBoxTop() {
		return exceedingBoxTop;
	}

	@Expose
	public int getExceedingBoxRight() {
		return exceedingBoxRight;
	}

	@Expose
	public int getExceedingBoxBottom() {
		return exceedingBoxBottom;
	}

	@Expose
	public String getSummary() {
		return summary;
	}

	/**
	 * Returns the summary, which is null for an instance made by the no-argument constructor.
	 */
	@Override
	public String toString() {
		return getSummary();
	}
}
