/*
 * Describes the running engine's version for the webservice. The no-argument constructor reads
 * PDFreactor.VERSION, copies major, minor, build, micro, revision and label into the inherited
 * Version fields, and saves that version's toString text. Each override only delegates to the
 * superclass; the getters add Expose names so every part is published. toString returns the saved
 * text instead of anything built from the fields.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.util.webservice.Version;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = WebserviceVersion.ELEMENT_NAME)
@XmlType(name = WebserviceVersion.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = WebserviceVersion.CLASS_NAME)
public class WebserviceVersion extends Version {

    public static final String CLASS_NAME   = "Version";
    public static final String ELEMENT_NAME = "version";

    /**
     * fullVersion is set once in the constructor and no setter touches it, so it always reflects
     * PDFreactor.VERSION at construction time.
     */
    private final String       fullVersion;

    public WebserviceVersion() {
        // Every instance starts from the library's own version. When JAXB or Jackson deserializes
        // one, the setters may later overwrite individual parts, but fullVersion keeps the local
        // value.
        com.dallator.pdfreactor.Version version = PDFreactor.VERSION;
        setMajor(version.getMajor());
        setMinor(version.getMinor());
        setBuild(version.getBuild());
        setMicro(version.getMicro());
        setRevision(version.getRevision());
        setLabel(version.getLabel());
        fullVersion = version.toString();
    }

    @Override
    @Expose(name = "major")
    public int getMajor() {
        return super.getMajor();
    }

    @Override
    public void setMajor(int major) {
        super.setMajor(major);
    }

    @Override
    @Expose(name = "minor")
    public int getMinor() {
        return super.getMinor();
    }

    @Override
    public void setMinor(int minor) {
        super.setMinor(minor);
    }

    @Override
    @Expose(name = "build")
    public int getBuild() {
        return super.getBuild();
    }

    @Override
    public void setBuild(int build) {
        super.setBuild(build);
    }

    @Override
    @Expose(name = "revision")
    public String getRevision() {
        return super.getRevision();
    }

    @Override
    public void setRevision(String revision) {
        super.setRevision(revision);
    }

    @Override
    @Expose(name = "micro")
    public int getMicro() {
        return super.getMicro();
    }

    @Override
    public void setMicro(int micro) {
        super.setMicro(micro);
    }

    @Override
    @Expose(name = "label")
    public String getLabel() {
        return super.getLabel();
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
    }

    @Override
    public String toString() {
        // Because this returns the saved string, a version whose parts were changed through
        // setters still prints the version captured in the constructor.
        return fullVersion;
    }
}
