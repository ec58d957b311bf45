package com.dallator.xml.load;

/**
 * A Snapshot stores a version of the source during processing.
 * It can be used to trace back the processing steps.
 * 
 * @see DocumentLoader2
 * @see ProcessingResult
 *
 */

public class Snapshot {
  private String label = "";
  private String content = "";
  
  public void setLabel( String label ) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
  
  public void setContent( String content ) {
    this.content = content;
  }
  
  public String getContent() {
    return content;
  }
}
