/*
 * Holds one log record: a severity level, a line and column position, a source label, a component
 * name and the message text. Each field has its own plain setter and getter.
 * ProcessingResult.addLogEntry builds these entries and fills every field.
 */
package com.dallator.xml.load;

/**
 * A LogEntry contains information on the log level, location
 * and text of a log message.
 * 
 * @see DocumentLoader2
 * @see ProcessingResult
 *
 */

public class LogEntry {
  /**
   * Levels rise with severity from 0 to 3, but setLevel does not check the range, so any int is
   * stored as given.
   */
  public final static int LEVEL_NONE = 0;
  public final static int LEVEL_INFO = 1;
  public final static int LEVEL_WARNING = 2;
  public final static int LEVEL_ERROR = 3;
  
  private int level = 0;
  private int line = 0;
  private int column = 0;
  /**
   * The text fields start as empty strings rather than null, so an entry that is never filled
   * still returns non-null values.
   */
  private String source = "";
  private String component = "";
  private String message = "";
  
  public void setLevel( int level ) {
    this.level = level;
  }
  
  public int getLevel() {
    return this.level;
  }
  
  public void setLine( int line ) {
    this.line = line;
  }
  
  public int getLine() {
    return line;
  }
  
  public void setColumn( int column ) {
    this.column = column;
  }
  
  public int getColumn() {
    return column;
  }
  
  public void setSource( String source ) {
    this.source = source;
  }
  
  public String getSource() {
    return source;
  }
  
  public void setComponent( String component ) {
    this.component = component;
  }
  
  public String getComponent() {
    return component;
  }
  
  public void setMessage( String message ) {
    this.message = message;
  }
  
  public String getMessage() {
    return message;
  }
}
