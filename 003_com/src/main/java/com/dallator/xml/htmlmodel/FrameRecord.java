/*
 * Mutable record holding a kind code, depth, index, name, prefix and value. ParseState.addRecord
 * creates one per call and keeps it in its list.
 */
package com.dallator.xml.htmlmodel;

public class FrameRecord {
  
  /**
   * Kind codes run from 0 to 3. setKind stores any int without checking it against these codes.
   */
  public static final int KIND_NONE = 0;
  public static final int KIND_START = 1;
  public static final int KIND_END = 2;
  public static final int KIND_TEXT = 3;
  
  // Instance fields
  private int kind = KIND_NONE;
  private int depth = 0;
  private int index = 0;
  /**
   * The string fields start empty rather than null, but their setters accept null.
   */
  private String name = "";
  private String prefix = "";
  private String value = "";
  
  public void setKind(final int val) { this.kind = val; }
  public int getKind() { return this.kind; }
  
  public void setDepth(final int val) { this.depth = val; }
  public int getDepth() { return this.depth; }
  
  public void setIndex(final int val) { this.index = val; }
  public int getIndex() { return this.index; }
  
  public void setName(final String val) { this.name = val; }
  public String getName() { return this.name; }
  
  public void setPrefix(final String val) { this.prefix = val; }
  public String getPrefix() { return this.prefix; }
  
  public void setValue(final String val) { this.value = val; }
  public String getValue() { return this.value; }
}
