/*
 * Describes one piece of content on a given page that extends past its bounds. It holds flags for
 * the sides that are exceeded, whether it is a box, its HTML and an index path, plus three
 * rectangles for the page, the container and the exceeding box, each given as left, top, right and
 * bottom. Instances are built only inside the package through the package-private constructor and
 * are read through @Expose getters. toString gives the summary text.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.api.Expose;
import com.dallator.util.annotations.SecurityAware;

@Expose
@SecurityAware(enabled = true)
public class ExceedingContent {

  /**
   * The only constructor assigns every field, so these initial values never show in a built
   * instance.
   */
  private int pageNumber = 0;
  private boolean right = false;
  private boolean bottom = false;
  private boolean left = false;
  private boolean top = false;
  private String description = null;
  private boolean box = false;
  private String html = null;
  private int[] path = null;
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
  private String summary = null;

  /**
   * Takes 22 positional arguments, most of them int or boolean, so two swapped neighbours such as
   * pageLeft and pageTop still compile. The order is page number, then the side flags as right,
   * bottom, left, top, then description, box, html and path. After those come the page, container
   * and exceeding-box edges, each as left, top, right, bottom, and finally the summary.
   */
  ExceedingContent(int pageNumber, boolean right, boolean bottom, boolean left, boolean top, String description, boolean box, String html, int[] path, int pageLeft, int pageTop, int pageRight, int pageBottom, int containerLeft, int containerTop, int containerRight, int containerBottom, int exceedingBoxLeft, int exceedingBoxTop, int exceedingBoxRight, int exceedingBoxBottom, String summary) {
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

  @Expose
  public int getPageNumber() {
    return this.pageNumber;
  }

  @Expose
  public boolean isRight() {
    return this.right;
  }

  @Expose
  public boolean isBottom() {
    return this.bottom;
  }

  @Expose
  public boolean isLeft() {
    return this.left;
  }

  @Expose
  public boolean isTop() {
    return this.top;
  }

  @Expose
  public String getDescription() {
    return this.description;
  }

  @Expose
  public boolean isBox() {
    return this.box;
  }

  @Expose
  public String getHtml() {
    return this.html;
  }

  /**
   * Returns the stored array and not a copy, so callers share it.
   */
  @Expose
  public int[] getPath() {
    return this.path;
  }

  @Expose
  public int getPageLeft() {
    return this.pageLeft;
  }

  @Expose
  public int getPageTop() {
    return this.pageTop;
  }

  @Expose
  public int getPageRight() {
    return this.pageRight;
  }

  @Expose
  public int getPageBottom() {
    return this.pageBottom;
  }

  @Expose
  public int getContainerLeft() {
    return this.containerLeft;
  }

  @Expose
  public int getContainerTop() {
    return this.containerTop;
  }

  @Expose
  public int getContainerRight() {
    return this.containerRight;
  }

  @Expose
  public int getContainerBottom() {
    return this.containerBottom;
  }

  @Expose
  public int getExceedingBoxLeft() {
    return this.exceedingBoxLeft;
  }

  @Expose
  public int getExceedingBoxTop() {
    return this.exceedingBoxTop;
  }

  @Expose
  public int getExceedingBoxRight() {
    return this.exceedingBoxRight;
  }

  @Expose
  public int getExceedingBoxBottom() {
    return this.exceedingBoxBottom;
  }

  @Expose
  public String getSummary() {
    return this.summary;
  }

  /**
   * Returns null when no summary was given, so string concatenation with this object prints
   * "null".
   */
  @Override
  public String toString() {
    return this.getSummary();
  }
}
