/*
 * Holds a prefix and a suffix string, both starting empty, that callers set and read back with
 * plain accessors.
 */
package com.dallator.xml.load;

public class Affixes {

  private String prefix = "";
  private String suffix = "";

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public String getSuffix() {
    return suffix;
  }

}
