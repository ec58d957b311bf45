package com.dallator.edf.changes;

import java.util.Date;

/**
 * Recorder is used to get parameters for change recording. 
 */
public interface Recorder {

  /**
   * Determine if the change recording is enabled.
   * 
   * @return {@code true} if the change recording is enabled, {@code false}
   * otherwise
   */
  public boolean isEnabled();

  /**
   * Get change author name
   * 
   * @return change author name
   */
  public String getAuthor();

  /**
   * Get change author initials
   * 
   * @return change author initials
   */
  public String getInitials();

  /**
   * Get current date/time
   * 
   * @return the current date
   */
  public Date getDate();

}
