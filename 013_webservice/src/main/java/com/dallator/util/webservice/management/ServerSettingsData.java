package com.dallator.util.webservice.management;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dallator.util.webservice.LogLevel;
import com.dallator.util.webservice.State;
import com.dallator.util.webservice.utils.Obfuscation;

import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Data container for instance settings.
 *
 */
@XmlRootElement
@XmlType()
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Obfuscation(exclude = true)
public class ServerSettingsData {

    /**
     * Both fields stay null until set; a partial settings payload leaves the missing one null.
     */
    private LogLevel logLevel;

    private State state;

    /**
     * Getter for property 'logLevel'.
     *
     * @return Value for property 'logLevel'.
     */
    @XmlElement
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Setter for property 'logLevel'.
     *
     * @param logLevel
     *            Value to set for property 'logLevel'.
     */
    public void setLogLevel(final LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Getter for property 'state'.
     *
     * @return Value for property 'state'.
     */
    @XmlElement
    public State getState() {
        return state;
    }

    /**
     * Setter for property 'state'.
     *
     * @param state
     *            Value to set for property 'state'.
     */
    public void setState(final State state) {
        this.state = state;
    }

    /**
     * Convenience method for parsed log levels.
     * 
     * @return
     */
    @XmlTransient
    @JsonIgnore
    public Level getParsedLogLevel() {
        // Maps the enum name onto java.util.logging levels, so every LogLevel constant must have a
        // name Level.parse accepts, or this throws IllegalArgumentException. Returns null when no
        // level is set.
        return getLogLevel() != null ? Level.parse(getLogLevel().name()) : null;
    }

}
