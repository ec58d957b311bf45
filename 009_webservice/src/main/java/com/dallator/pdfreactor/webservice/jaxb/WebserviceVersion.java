/*
 * Describes the version of the running library for clients, built from PDFreactorLegacy.VERSION
 * whenever an instance is created. The no-argument constructor copies each number and the label
 * into the inherited fields of Version, and stores the library's own toString as text. Each getter
 * and setter override here delegates to Version and adds an @Expose name. When XML or JSON is read
 * into this type, the constructor fills in the local version first and values present in the input
 * then overwrite it. Fields missing from the input therefore keep the local values.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.pdfreactor.webservice.client.Version;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "version")
@XmlType(name = "Version")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = "Version")
public class WebserviceVersion extends Version {

    // Constants ---------------------------------------------------------------------------------------------------------------------------------------

    public static final String CLASS_NAME = "Version";
    public static final String ELEMENT_NAME = "version";


    // Members -----------------------------------------------------------------------------------------------------------------------------------------

    private String text;


    // Construction =================================================================================

    public WebserviceVersion() {
        // The values are copied through this object's setters, so later changes to this object do
        // not touch the source version.
        com.dallator.pdfreactor.Version version = PDFreactorLegacy.VERSION;
        setMajor(version.getMajor());
        setMinor(version.getMinor());
        setMicro(version.getMicro());
        setBuild(version.getBuild());
        setRevision(version.getRevision());
        setLabel(version.getLabel());
        // text is fixed here and never recomputed. Calling setMajor or another setter later leaves
        // text and toString showing the old version.
        setText(version.toString());
    }


    // Public =======================================================================================

    @Expose(name = "major")
    @Override
    public int getMajor() {
        // Delegates to Version unchanged; the override carries the @Expose name.
        return super.getMajor();
    }

    @Override
    public void setMajor(int major) {
        super.setMajor(major);
    }

    @Expose(name = "minor")
    @Override
    public int getMinor() {
        return super.getMinor();
    }

    @Override
    public void setMinor(int minor) {
        super.setMinor(minor);
    }

    @Expose(name = "build")
    @Override
    public int getBuild() {
        return super.getBuild();
    }

    @Override
    public void setBuild(int build) {
        super.setBuild(build);
    }

    @Expose(name = "revision")
    @Override
    public String getRevision() {
        return super.getRevision();
    }

    @Override
    public void setRevision(String revision) {
        super.setRevision(revision);
    }

    @Expose(name = "micro")
    @Override
    public int getMicro() {
        return super.getMicro();
    }

    @Override
    public void setMicro(int micro) {
        super.setMicro(micro);
    }

    @Expose(name = "label")
    @Override
    public String getLabel() {
        return super.getLabel();
    }

    @Override
    public void setLabel(String qualifier) {
        super.setLabel(qualifier);
    }

    /**
     * namespace = "" puts the text element in no namespace, whatever default namespace the other
     * elements of the type may use.
     */
    @Expose(name = "text")
    @XmlElement(namespace = "")
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    // Overridden public ============================================================================

    @Override
    public String toString() {
        // Returns null if text has been set to null, for example by JSON input that carries an
        // explicit null.
        return text;
    }

}
