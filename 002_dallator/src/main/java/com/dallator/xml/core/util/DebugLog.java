package com.dallator.xml.core.util;

/**
 * Hooks for internal debug and trace logging. Both methods do nothing.
 */
public class DebugLog {
  public static final boolean DEBUG = false;
  public static final boolean TRACE = true;

  /**
   * These are no-ops; TRACE being true changes nothing here.
   */
  static public final void logTrace( String msg){
  }
  
  static public final void logDebug( String msg){
  }
}
