/*
 * Wraps one engine ExceedingContent so JAXB and Jackson can serialize it as the ExceedingContent
 * type through bean properties. Each getter reads straight from the wrapped content, and each
 * setter ignores its argument, so output always reflects the wrapped object and nothing read back
 * into this class is kept. createArray turns an engine array into wrappers in the same order for
 * use in a result. An instance built with the no-argument constructor has no content, so its
 * getters need the content to be set first.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.exceedingcontent.ExceedingContent;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ExceedingContent
 */
@XmlRootElement(name = WebserviceExceedingContent.ELEMENT_NAME)
@XmlType(name = WebserviceExceedingContent.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Expose
public class WebserviceExceedingContent {

  /**
   * Name of the XML type declared for this class.
   */
  public static final String CLASS_NAME = "ExceedingContent";

  /**
   * Name of the XML root element for this class.
   */
  public static final String ELEMENT_NAME = "exceedingContent";

  /**
   * Source of every property value; null only when the no-argument constructor was used.
   */
  private ExceedingContent content;

  public WebserviceExceedingContent() {
    /* jaxb */
  }

  /**
   * Keeps the given content as is, and a null content is accepted here. All later getter calls
   * then read from it.
   */
  public WebserviceExceedingContent(ExceedingContent content) {
    this.content = content;
  }

  /**
   * Returns null, not an empty array, for null or zero-length input, so the caller gets no array
   * to serialize. Otherwise it builds one wrapper per element at the same index: three contents
   * give a three-element array whose wrapper at index 1 holds contents[1]. A null element is
   * wrapped as is.
   */
  public static WebserviceExceedingContent[] createArray(ExceedingContent[] contents) {
    if (contents == null || contents.length <= 0) {
      return null;
    } else {
      WebserviceExceedingContent[] wrappers = new WebserviceExceedingContent[contents.length];
      for (int i = 0; (i < contents.length); i++) {
        wrappers[i] = new WebserviceExceedingContent(contents[i]);
      }
      return wrappers;
    }
  }

  @Expose(name = "pageNumber")
  public int getPageNumber() {
    return content.getPageNumber();
  }

  /**
   * Discards the value, as every setter of this class does. The pair still forms a full bean
   * property for property-based XML binding, while the data comes only from the wrapped content.
   */
  public void setPageNumber(int pageNumber) {
  }

  @Expose(name = "right")
  public boolean isRight() {
    return content.isRight();
  }

  public void setRight(boolean right) {
  }

  @Expose(name = "bottom")
  public boolean isBottom() {
    return content.isBottom();
  }

  public void setBottom(boolean bottom) {
  }

  @Expose(name = "left")
  public boolean isLeft() {
    return content.isLeft();
  }

  public void setLeft(boolean left) {
  }

  @Expose(name = "top")
  public boolean isTop() {
    return content.isTop();
  }

  public void setTop(boolean top) {
  }

  @Expose(name = "description")
  public String getDescription() {
    return content.getDescription();
  }

  public void setDescription(String description) {
  }

  @Expose(name = "box")
  public boolean isBox() {
    return content.isBox();
  }

  public void setBox(boolean box) {
  }

  @Expose(name = "html")
  public String getHtml() {
    return content.getHtml();
  }

  public void setHtml(String html) {
  }

  @Expose(name = "path")
  public int[] getPath() {
    return content.getPath();
  }

  public void setPath(int[] path) {
  }

  @Expose(name = "pageLeft")
  public int getPageLeft() {
    return content.getPageLeft();
  }

  public void setPageLeft(int pageLeft) {
  }

  @Expose(name = "pageTop")
  public int getPageTop() {
    return content.getPageTop();
  }

  public void setPageTop(int pageTop) {
  }

  @Expose(name = "pageRight")
  public int getPageRight() {
    return content.getPageRight();
  }

  public void setPageRight(int pageRight) {
  }

  @Expose(name = "pageBottom")
  public int getPageBottom() {
    return content.getPageBottom();
  }

  public void setPageBottom(int pageBottom) {
  }

  @Expose(name = "containerLeft")
  public int getContainerLeft() {
    return content.getContainerLeft();
  }

  public void setContainerLeft(int containerLeft) {
  }

  @Expose(name = "containerTop")
  public int getContainerTop() {
    return content.getContainerTop();
  }

  public void setContainerTop(int containerTop) {
  }

  @Expose(name = "containerRight")
  public int getContainerRight() {
    return content.getContainerRight();
  }

  public void setContainerRight(int containerRight) {
  }

  @Expose(name = "containerBottom")
  public int getContainerBottom() {
    return content.getContainerBottom();
  }

  public void setContainerBottom(int containerBottom) {
  }

  @Expose(name = "exceedingBoxLeft")
  public int getExceedingBoxLeft() {
    return content.getExceedingBoxLeft();
  }

  public void setExceedingBoxLeft(int exceedingBoxLeft) {
  }

  @Expose(name = "exceedingBoxTop")
  public int getExceedingBoxTop() {
    return content.getExceedingBoxTop();
  }

  public void setExceedingBoxTop(int exceedingBoxTop) {
  }

  @Expose(name = "exceedingBoxRight")
  public int getExceedingBoxRight() {
    return content.getExceedingBoxRight();
  }

  public void setExceedingBoxRight(int exceedingBoxRight) {
  }

  @Expose(name = "exceedingBoxBottom")
  public int getExceedingBoxBottom() {
    return content.getExceedingBoxBottom();
  }

  public void setExceedingBoxBottom(int exceedingBoxBottom) {
  }

  @Expose(name = "summary")
  public String getSummary() {
    return content.getSummary();
  }

  public void setSummary(String summary) {
  }
}
