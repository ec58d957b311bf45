/*
 * Reports the state of a running conversion: a float progress value, a finished flag and an
 * optional WebserviceLog, added to the fields inherited from WebserviceInfo. It is a plain bean
 * with no logic; the producer sets the values and JAXB or Jackson serializes them through the
 * exposed getters.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = WebserviceProgress.ELEMENT_NAME)
@XmlType(name = WebserviceProgress.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = WebserviceProgress.CLASS_NAME)
public class WebserviceProgress extends WebserviceInfo {

    public static final String  CLASS_NAME   = "Progress";
    public static final String  ELEMENT_NAME = "progress";

    private float               progress;
    private boolean             finished;
    /**
     * This stays null until setLog is called, and under NON_EMPTY a null log is left out of the
     * JSON.
     */
    private WebserviceLog       log;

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
