package com.dallator.pdfreactor.webservice.client;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents the version information of the PDFreactor product.
 * Its schema type is named apart from the service's "Version" type that extends it in the same namespace: SOAP
 * client generators refuse two types whose names differ only in case.
 */
@XmlType(name = "ClientVersion")
public class Version {

  /**
   * The build number.
   */
  private int build;

  /**
   * The label.
   */
  private String label;

  /**
   * The major version number.
   */
  private int major;

  /**
   * The micro version number.
   */
  private int micro;

  /**
   * The minor version number.
   */
  private int minor;

  /**
   * The revision info, might be <code>null</code>.
   */
  private String revision;

  public Version() {
  }

  /**
   * Copies all parts of the given version.
   */
  public Version(Version version) {
    this.build = version.getBuild();
    this.label = version.getLabel();
    this.major = version.getMajor();
    this.micro = version.getMicro();
    this.minor = version.getMinor();
    this.revision = version.getRevision();
  }

  /**
   * Returns the build number.
   *
   * @return the build number
   */
  public int getBuild() {
    return build;
  }

  /**
   * Sets the build number.
   *
   * @param build
   *          the build number
   */
  public void setBuild(int build) {
    this.build = build;
  }

  /**
   * Returns the label.
   *
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the label.
   *
   * @param label
   *          the label
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Returns the major version number.
   *
   * @return the major version number
   */
  public int getMajor() {
    return major;
  }

  /**
   * Sets the major version number.
   *
   * @param major
   *          the major version number
   */
  public void setMajor(int major) {
    this.major = major;
  }

  /**
   * Returns the micro version number.
   *
   * @return the micro version number
   */
  public int getMicro() {
    return micro;
  }

  /**
   * Sets the micro version number.
   *
   * @param micro
   *          the micro version number
   */
  public void setMicro(int micro) {
    this.micro = micro;
  }

  /**
   * Returns the minor version number.
   *
   * @return the minor version number
   */
  public int getMinor() {
    return minor;
  }

  /**
   * Sets the minor version number.
   *
   * @param minor
   *          the minor version number
   */
  public void setMinor(int minor) {
    this.minor = minor;
  }

  /**
   * Returns the revision info, might be <code>null</code>.
   *
   * @return the revision info
   */
  public String getRevision() {
    return revision;
  }

  /**
   * Sets the revision info, might be <code>null</code>.
   *
   * @param revision
   *          the revision info
   */
  public void setRevision(String revision) {
    this.revision = revision;
  }

  /**
   * Returns the version in format: {@link #getMajor()}.{@link #getMinor()}.(
   * {@link #getMicro()}.){@link #getBuild()}.({@link #getRevision()}).
   */
  @Override
  public String toString() {
    if (revision == null && micro == 0) {
      return major + "." + minor + "." + build;
    } else if (revision == null) {
      return major + "." + minor + "." + micro + "." + build;
    } else if (micro == 0) {
      // The revision always comes last when present, for example "5.1.42.abc" when micro is 0.
      return major + "." + minor + "." + build + "." + revision;
    }
    return major + "." + minor + "." + micro + "." + build + "." + revision;
  }
}
