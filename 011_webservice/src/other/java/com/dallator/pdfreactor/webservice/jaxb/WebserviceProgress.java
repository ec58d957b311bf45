/*
 * Progress report for a running conversion, marshalled as "progress". It extends the conversion
 * info with a float progress value, a finished flag and a log.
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

/**
 * The progress of a current conversion.
 */
@XmlRootElement( name = WebserviceProgress.ELEMENT_NAME )
@XmlType( name = WebserviceProgress.CLASS_NAME )
@XmlAccessorType( XmlAccessType.PROPERTY )
@JsonInclude( JsonInclude.Include.NON_EMPTY )
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder( alphabetic=true )
@Expose(name = "Progress")
public class WebserviceProgress extends WebserviceInfo {
    
    /**
     * These shadow WebserviceInfo's constants, so the annotations on this class name the element
     * progress.
     */
    public static final String ELEMENT_NAME = "progress";
    public static final String CLASS_NAME = "Progress";
    
    /**
     * No range is enforced; whatever value the caller sets is stored.
     */
    private float progress;
    private boolean finished;
    /**
     * The log is stored by reference, so records added to it later appear here as well; use
     * WebserviceLog.clone for a separate copy.
     */
    private WebserviceLog log;

    @Expose(name = "progress")
    public float getProgress() {
        return progress;
    }

    public void setProgress( final float inProgress ) {
        progress = inProgress;
    }

    @Expose(name = "log")
    public WebserviceLog getLog() {
        return log;
    }

    public void setLog( final WebserviceLog inLog ) {
        log = inLog;
    }

    @Expose(name = "finished")
    public boolean isFinished() {
        return finished;
    }

    public void setFinished( final boolean inFinished ) {
        finished = inFinished;
    }
}
