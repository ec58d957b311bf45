/*
 * Exposes the running engine's version as an XML and JSON serializable bean. The no-argument
 * constructor copies the major, minor, build and micro numbers and the revision from
 * PDFreactor.VERSION, and it also stores that version's string form. Setters change only the
 * separate fields, while toString always returns the string captured at construction. During
 * unmarshalling JAXB also uses this constructor, so values read from the input override the local
 * version fields but not the text.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dallator.pdfreactor.Version;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.legacy.PDFreactor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * PDFreactor version.
 */
@XmlRootElement(name = WebserviceVersion.ELEMENT_NAME)
@XmlType(name = WebserviceVersion.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Expose
public class WebserviceVersion {

  public static final String CLASS_NAME = "Version";

  public static final String ELEMENT_NAME = "version";

  /**
   * Final and set once in the constructor. It stays as the engine's version text even after the
   * number setters run.
   */
  private final String versionString;

  private int major;

  private int minor;

  private int build;

  private int micro;

  private String revision;

  /**
   * Takes every value from the same Version instance, so the fields and the text agree until a
   * setter is called.
   */
  public WebserviceVersion() {
    Version version = PDFreactor.VERSION;
    major = version.getMajor();
    minor = version.getMinor();
    build = version.getBuild();
    micro = version.getMicro();
    revision = version.getRevision();
    versionString = version.toString();
  }

  @Expose(name = "major")
  public int getMajor() {
    return major;
  }

  public void setMajor(int major) {
    this.major = major;
  }

  @Expose(name = "minor")
  public int getMinor() {
    return minor;
  }

  public void setMinor(int minor) {
    this.minor = minor;
  }

  @Expose(name = "build")
  public int getBuild() {
    return build;
  }

  public void setBuild(int build) {
    this.build = build;
  }

  @Expose(name = "revision")
  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  @Expose(name = "micro")
  public int getMicro() {
    return micro;
  }

  public void setMicro(int micro) {
    this.micro = micro;
  }

  /**
   * Returns the captured text, not a string assembled from the current fields.
   */
  @Override
  public String toString() {
    return versionString;
  }

}
