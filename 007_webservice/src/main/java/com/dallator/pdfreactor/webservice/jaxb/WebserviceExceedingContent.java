/*
 * Adapts an ExceedingContent for JAXB and Jackson output by wrapping it and forwarding every
 * getter to it. createArray turns a source array into wrappers in the same order. No values are
 * stored here: the wrapper keeps only the reference, so each read reflects the wrapped object's
 * current state, and every setter discards its argument so incoming XML or JSON cannot change it.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB element for an exceeding content in the document.
 * 
 * 
 */
@XmlRootElement(name = WebserviceExceedingContent.ELEMENT_NAME)
@XmlType(name = WebserviceExceedingContent.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class WebserviceExceedingContent {

    public static final String ELEMENT_NAME = "exceedingContent";
    public static final String CLASS_NAME = "ExceedingContent";

    /**
     * Null after the no-argument constructor; every getter dereferences it, so reading a property
     * from such an instance throws NullPointerException.
     */
    private ExceedingContent exceedingContent;

    /**
     * Needed by JAXB, which creates instances through a no-argument constructor; the result has no
     * wrapped object.
     */
    public WebserviceExceedingContent() {
        super();
    }

    public WebserviceExceedingContent(ExceedingContent exceedingContent) {
        this();
        this.exceedingContent = exceedingContent;
    }

    /**
     * Returns null, not an empty array, for both a null and a zero-length input, so callers and
     * the NON_EMPTY rule see the same absent value. Example: an input of two entries gives a
     * two-element array whose wrappers share those two entries rather than copies.
     */
    public static WebserviceExceedingContent[] createArray(ExceedingContent[] exceedingContents) {
        if ((exceedingContents != null) && (exceedingContents.length > 0)) {
            WebserviceExceedingContent[] array = new WebserviceExceedingContent[exceedingContents.length];
            for (int i = 0; i < exceedingContents.length; i++) {
                array[i] = new WebserviceExceedingContent(exceedingContents[i]);
            }
            return array;
        }
        return null;
    }
    
    @Expose(name = "pageNumber")
    public int getPageNumber() {
        return exceedingContent.getPageNumber();
    }

    /**
     * Does nothing: with property access JAXB binds getter/setter pairs, so this empty setter
     * keeps pageNumber bound for output while unmarshalled values are dropped. The setters below
     * follow the same pattern.
     */
    public void setPageNumber(int pageNumber) {
    }

    @Expose(name = "right")
    public boolean isRight() {
        return exceedingContent.isRight();
    }

    public void setRight(boolean right) {
    }

    @Expose(name = "bottom")
    public boolean isBottom() {
        return exceedingContent.isBottom();
    }

    public void setBottom(boolean bottom) {
    }

    @Expose(name = "left")
    public boolean isLeft() {
        return exceedingContent.isLeft();
    }

    public void setLeft(boolean left) {
    }

    @Expose(name = "top")
    public boolean isTop() {
        return exceedingContent.isTop();
    }

    public void setTop(boolean top) {
    }

    @Expose(name = "description")
    public String getDescription() {
        return exceedingContent.getDescription();
    }

    public void setDescription(String description) {
    }

    @Expose(name = "box")
    public boolean isBox() {
        return exceedingContent.isBox();
    }

    public void setBox(boolean box) {
    }

    @Expose(name = "html")
    public String getHtml() {
        return exceedingContent.getHtml();
    }

    public void setHtml(String html) {
    }

    /**
     * Handed out as the wrapped object returns it; no copy is made in this class.
     */
    @Expose(name = "path")
    public int[] getPath() {
        return exceedingContent.getPath();
    }

    public void setPath(int[] path) {
    }

    /**
     * The page, container and exceeding-box groups below each forward one edge value unchanged; no
     * arithmetic or unit conversion happens in this class.
     */
    @Expose(name = "pageLeft")
    public int getPageLeft() {
        return exceedingContent.getPageLeft();
    }

    public void setPageLeft(int pageLeft) {
    }

    @Expose(name = "pageTop")
    public int getPageTop() {
        return exceedingContent.getPageTop();
    }

    public void setPageTop(int pageTop) {
    }

    @Expose(name = "pageRight")
    public int getPageRight() {
        return exceedingContent.getPageRight();
    }

    public void setPageRight(int pageRight) {
    }

    @Expose(name = "pageBottom")
    public int getPageBottom() {
        return exceedingContent.getPageBottom();
    }

    public void setPageBottom(int pageBottom) {
    }

    @Expose(name = "containerLeft")
    public int getContainerLeft() {
        return exceedingContent.getContainerLeft();
    }

    public void setContainerLeft(int containerLeft) {
    }

    @Expose(name = "containerTop")
    public int getContainerTop() {
        return exceedingContent.getContainerTop();
    }

    public void setContainerTop(int containerTop) {
    }

    @Expose(name = "containerRight")
    public int getContainerRight() {
        return exceedingContent.getContainerRight();
    }

    public void setContainerRight(int containerRight) {
    }

    @Expose(name = "containerBottom")
    public int getContainerBottom() {
        return exceedingContent.getContainerBottom();
    }

    public void setContainerBottom(int containerBottom) {
    }

    @Expose(name = "exceedingBoxLeft")
    public int getExceedingBoxLeft() {
        return exceedingContent.getExceedingBoxLeft();
    }

    public void setExceedingBoxLeft(int exceedingBoxLeft) {
    }

    @Expose(name = "exceedingBoxTop")
    public int getExceedingBoxTop() {
        return exceedingContent.getExceedingBoxTop();
    }

    public void setExceedingBoxTop(int exceedingBoxTop) {
    }

    @Expose(name = "exceedingBoxRight")
    public int getExceedingBoxRight() {
        return exceedingContent.getExceedingBoxRight();
    }

    public void setExceedingBoxRight(int exceedingBoxRight) {
    }

    @Expose(name = "exceedingBoxBottom")
    public int getExceedingBoxBottom() {
        return exceedingContent.getExceedingBoxBottom();
    }

    public void setExceedingBoxBottom(int exceedingBoxBottom) {
    }

    /**
     * Last forwarded property; as with description and html, a null from the wrapped object is
     * returned as null and, under NON_EMPTY, left out of JSON.
     */
    @Expose(name = "summary")
    public String getSummary() {
        return exceedingContent.getSummary();
    }

    public void setSummary(String summary) {
    }

}
