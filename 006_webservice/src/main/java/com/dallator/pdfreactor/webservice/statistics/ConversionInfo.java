/*
 * Holds the data kept for one conversion: its id, the request, start and end dates, the conversion
 * time, whether it succeeded and ran synchronously, an error text, page counts, result sizes and
 * content type. It is a plain bean that can be bound as an XML root element. Its request date is
 * set when a statistics record is created, and the record that owns it gives it to the statistics
 * plugin. All fields start at the Java defaults (null, zero, false) until a setter is called.
 */
package com.dallator.pdfreactor.webservice.statistics;

import com.dallator.util.annotations.Obfuscation;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds this bean to an XML root element named conversionInfo, so it can be marshalled through its
 * public getter and setter pairs.
 */
@XmlRootElement(name = "conversionInfo")
@Obfuscation(exclude = true)
public class ConversionInfo {

  private String id;
  private Date requestDate;
  private Date startDate;
  private Date endDate;
  private long conversionTime;
  private boolean success;
  private boolean sync;
  private String error;
  private int numberOfPages;
  private int numberOfPagesLiteral;
  /**
   * One entry per result document. It is exposed through getSize and setSize, so under JAXB's
   * default binding the property is named size, not resultSizes.
   */
  private Long[] resultSizes;
  private String contentType;

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public long getConversionTime() {
    return conversionTime;
  }

  public void setConversionTime(long conversionTime) {
    this.conversionTime = conversionTime;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public int getNumberOfPages() {
    return numberOfPages;
  }

  public void setNumberOfPages(int numberOfPages) {
    this.numberOfPages = numberOfPages;
  }

  /**
   * The array is returned as it is, so changes the caller makes to its elements show up in this
   * object.
   */
  public Long[] getSize() {
    return resultSizes;
  }

  public void setSize(Long[] resultSizes) {
    this.resultSizes = resultSizes;
  }

  public boolean isSync() {
    return sync;
  }

  public void setSync(boolean sync) {
    this.sync = sync;
  }

  public Date getRequestDate() {
    return requestDate;
  }

  public void setRequestDate(Date requestDate) {
    this.requestDate = requestDate;
  }

  public int getNumberOfPagesLiteral() {
    return numberOfPagesLiteral;
  }

  public void setNumberOfPagesLiteral(int numberOfPagesLiteral) {
    this.numberOfPagesLiteral = numberOfPagesLiteral;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

}
