/*
 * Reports how far a running conversion has got. It adds a progress value, a finished flag and the
 * log collected so far to the fields inherited from WebserviceInfo. It is written as the root
 * element progress in XML, and as JSON with the same omission of null and empty values and the
 * same alphabetical key order as its parent.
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

@XmlRootElement(name = "progress")
@XmlType(name = "Progress")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = "Progress")
public class WebserviceProgress extends WebserviceInfo {

    // Constants ---------------------------------------------------------------------------------------------------------------------------------------

    public static final String CLASS_NAME = "Progress";
    public static final String ELEMENT_NAME = "progress";


    // Members -----------------------------------------------------------------------------------------------------------------------------------------

    private float progress;
    /**
     * progress and finished are set independently and neither is derived from the other, so
     * marking completion takes two setter calls.
     */
    private boolean finished;
    private WebserviceLog log;


    // Public =======================================================================================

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
        // Stores the log by reference, so records added to that log later also appear through this
        // object.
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
