/*
 * Carries the state of a running conversion as an XML and JSON serializable bean. It holds a
 * fractional progress value, a finished flag and an optional WebserviceLog with the records
 * gathered so far. Every field is set and read only through its plain getter and setter, with no
 * checks or derived values. Because of the NON_EMPTY JSON setting, a null log is left out of the
 * JSON output.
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
 * retrieve progress
 */
@XmlRootElement(name = WebserviceProgress.ELEMENT_NAME)
@XmlType(name = WebserviceProgress.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Expose
public class WebserviceProgress {

  public static final String CLASS_NAME = "Progress";

  public static final String ELEMENT_NAME = "progress";

  /**
   * Starts at 0 until set. Its range is whatever the caller stores.
   */
  private float progress;

  private boolean finished;

  /**
   * Stored by reference, so records added to that log later appear here too.
   */
  private WebserviceLog log;

  @Expose(name = "progress")
  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }

  @Expose(name = "log")
  public WebserviceLog getLog() {
    return log;
  }

  public void setLog(WebserviceLog log) {
    this.log = log;
  }

  @Expose(name = "finished")
  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }
}
