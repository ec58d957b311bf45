/*
 * Turns a change range into readable text. describe reads the change type through the config that
 * the host's change range and change list supply, then sends insertions and deletions to text
 * extraction over the range, and sends both formatting types to a hook that returns null here.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.TextExtractor;

/**
 * ChangeDescriber prepares a human readable description for a core change.
 *
 */
public class ChangeDescriber {
  
  private EditDisplayFormatter host;
  protected TextExtractor formatter; // Converts DomRanges to text
  
  public ChangeDescriber(EditDisplayFormatter host) {
    this.formatter = new TextExtractor(); 
    this.host = host;
  }
 
  public final String describe(NodeRange candidate) {
    String result = null;
    ChangeConfig config;
    
    // The assignment inside the condition fetches the config only for a non-null candidate; a host
    // without a change range or change list gives a null config, so the result stays null.
    if (candidate != null && (config = getConfig()) != null) {
      String type = config.getType(candidate);
      
      if (type != null) {
        // A missing type, or any value other than these four literals, leaves the result null.
        if (type.equals("ro-edf-insertion")) {
          result = describeInsertion(candidate);
        } else if (type.equals("ro-edf-deletion")) {
          result = describeDeletion(candidate);
        } else if ((type.equals("ro-edf-inline-formatting")) || (type.equals("ro-edf-block-formatting"))) {
          result = describeFormatting(candidate);
        }
      }
    }
    return result;
  }
  
  private ChangeConfig getConfig() {
    ChangeConfig config = null;
    if (host.getChangeRange() != null && host.getChangeRange().getChangeList() != null) {
      config = host.getChangeRange().getChangeList().getChangeConfig();
    }
    return config;
  }
  
  protected String describeInsertion(NodeRange candidate) {
    return describeRaw(candidate);
  }
  
  protected String describeDeletion(NodeRange candidate) {
    return describeRaw(candidate);
  }
  
  private String describeRaw(NodeRange candidate) {
    String result = null;
    if (candidate != null) {
      result = formatter.rangeToText(new DomRange(candidate.getStart(), 0,
          candidate.getEnd(), 0));
    }
    return result;
  }
  
  /*
   * This may be overridden in subclasses to perform language specific formatting-change processing.
   */
  protected String describeFormatting(NodeRange candidate) {
    return null;
  }
}
