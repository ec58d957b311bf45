/*
 * Outcome of a conversion call, serialized as XML and JSON. On success it holds the produced
 * document as bytes, or as an array of byte arrays, along with page counts and any exceeding
 * content. On failure the error constructors fill in a message and optionally the log. The fields
 * are independent and none is set from another, so the caller decides which ones to fill. The
 * NON_EMPTY JSON setting leaves out null fields and empty arrays.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dallator.pdfreactor.api.Expose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * result of the call
 */
@XmlRootElement(name = WebserviceResult.ELEMENT_NAME)
@XmlType(name = WebserviceResult.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Expose
public class WebserviceResult {

  public static final String CLASS_NAME = "Result";

  public static final String ELEMENT_NAME = "result";

  /**
   * Single output document. It is left null when the output goes into documentArray.
   */
  private byte[] document;

  /**
   * Several output parts, one byte array each. It is independent of document.
   */
  private byte[][] documentArray;

  private WebserviceLog log;

  private String error;

  private int numberOfPages;

  private int numberOfPagesLiteral;

  /**
   * Typically built by WebserviceExceedingContent.createArray, which yields null rather than an
   * empty array when there is nothing to report.
   */
  private WebserviceExceedingContent[] exceedingContents;

  public WebserviceResult() {
  }

  /**
   * Sets only the error, leaving the document fields null and the counts 0.
   */
  public WebserviceResult(String error) {
    this.error = error;
  }

  /**
   * Keeps the log reference itself, so a caller can still return what was logged before the
   * failure.
   */
  public WebserviceResult(String error, WebserviceLog log) {
    this.error = error;
    this.log = log;
  }

  @Expose(name = "document")
  public byte[] getDocument() {
    return document;
  }

  public void setDocument(byte[] document) {
    this.document = document;
  }

  @Expose(name = "log")
  public WebserviceLog getLog() {
    return log;
  }

  public void setLog(WebserviceLog log) {
    this.log = log;
  }

  @Expose(name = "error")
  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  @Expose(name = "numberOfPages")
  public int getNumberOfPages() {
    return numberOfPages;
  }

  public void setNumberOfPages(int numberOfPages) {
    this.numberOfPages = numberOfPages;
  }

  @Expose(name = "numberOfPagesLiteral")
  public int getNumberOfPagesLiteral() {
    return numberOfPagesLiteral;
  }

  public void setNumberOfPagesLiteral(int numberOfPagesLiteral) {
    this.numberOfPagesLiteral = numberOfPagesLiteral;
  }

  @Expose(name = "exceedingContents")
  public WebserviceExceedingContent[] getExceedingContents() {
    return exceedingContents;
  }

  public void setExceedingContents(WebserviceExceedingContent[] exceedingContents) {
    this.exceedingContents = exceedingContents;
  }

  @Expose(name = "documentArray")
  public byte[][] getDocumentArray() {
    return documentArray;
  }

  public void setDocumentArray(byte[][] documentArray) {
    this.documentArray = documentArray;
  }
}
