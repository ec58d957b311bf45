package com.dallator.pdfreactor.exceedingcontent;

/**
 * One finding that content exceeds its page or parent box, with flags for each side crossed and
 * the page, container and exceeding box edges already rounded into output units.
 */
public class ExceedingContent {

	private int pageNumber = 0;

	private boolean right = false;

	private boolean bottom = false;

	private boolean left = false;

	private boolean top = false;

	private String description = null;

	private boolean box = false;

	private String html = null;

	/**
	 * Element index path from below the root element; null when the exceeding box has no element
	 * node.
	 */
	private int[] path = null;
	
	private int pageLeft = 0;
	
	private int pageTop = 0;
	
	private int pageRight = 0;
	
	private int pageBottom = 0;

	/**
	 * Container edges are those of the rectangle checked against: the page clip bounds or the
	 * parent content bounds.
	 */
	private int containerLeft = 0;

	private int containerTop = 0;

	private int containerRight = 0;

	private int containerBottom = 0;
	
	private int exceedingBoxLeft = 0;
	
	private int exceedingBoxTop = 0;
	
	private int exceedingBoxRight = 0;
	
	private int exceedingBoxBottom = 0;

	/**
	 * Full one-line message as logged; toString returns it unchanged.
	 */
	private String summary = null;

	public ExceedingContent() {
	}

	/**
	 * Package private so only the detector creates filled instances; the public constructor leaves
	 * every field at its default.
	 */
	ExceedingContent(int pageNumber,
					 boolean right,
					 boolean bottom,
					 boolean left,
					 boolean top,
					 String description,
					 boolean box,
					 String html,
					 int[] path,
					 int pageLeft,
					 int pageTop,
					 int pageRight,
					 int pageBottom,
					 int containerLeft,
					 int containerTop,
					 int containerRight,
					 int containerBottom,
					 int exceedingBoxLeft,
					 int exceedingBoxTop,
					 int exceedingBoxRight,
					 int exceedingBoxBottom,
					 String summary) {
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
	 * Returns the number of the page, counting from 1.
	 */
	public int getPageNumber() {
		return pageNumber;
	}
	
	/**
	 * Does the content exceed the box to the right?
	 */
	public boolean isRight() {
		return right;
	}
	
	/**
	 * Does the content exceed the box to the bottom?
	 */
	public boolean isBottom() {
		return bottom;
	}
	
	/**
	 * Does the content exceed the box to the left? 
	 * @return true, if the content exceeds the box to the left.
	 */
	public boolean isLeft() {
		return left;
	}
	
	/**
	 * Does the content exceed the box to the top?
	 */
	public boolean isTop() {
		return top;
	}
	
	/**
	 * A (human readable) description of the box or text element that exceeds the content box of the parent element or of the page-box.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns true, if the exceeding content is actually a box element; false if the exceeding content is text content.
	 */
	public boolean isBox() {
		return box;
	}
	
	/**
	 * Returns the serialized element containing the exceeding content, or null if there is no such element.
	 */
	public String getHtml() {
		return html;
	}
	
	/**
	 * Returns the index path to the element containing the exceeding content, or null if there is no such element.
	 * The path starts below the root element; each entry counts the element siblings from 0, text nodes are ignored.
	 */
	public int[] getPath() {
		return path;
	}

	public int getPageLeft() {
		return pageLeft;
	}

	public int getPageTop() {
		return pageTop;
	}

	public int getPageRight() {
		return pageRight;
	}

	public int getPageBottom() {
		return pageBottom;
	}

	public int getContainerLeft() {
		return containerLeft;
	}

	public int getContainerTop() {
		return containerTop;
	}

	public int getContainerRight() {
		return containerRight;
	}

	public int getContainerBottom() {
		return containerBottom;
	}
	
	public int getExceedingBoxLeft() {
		return exceedingBoxLeft;
	}

	public int getExceedingBoxTop() {
		return exceedingBoxTop;
	}

	public int getExceedingBoxRight() {
		return exceedingBoxRight;
	}

	public int getExceedingBoxBottom() {
		return exceedingBoxBottom;
	}

	public String getSummary() {
		return summary;
	}

	public String toString() {
		return getSummary();
	}

}
