/*
 * Creates named timeout tasks that share the caller's log; one is for the whole conversion and one
 * for JavaScript processing.
 */
package com.dallator.pdfreactor.support;

import com.dallator.util.Log;
import com.dallator.util.TimeoutManager;

/**
 * Simple util class providing predefined task instances for conversion and script processing.
 */
public class TimeoutTasks {
  private static final String CONVERSION_TASK_NAME = "Conversion";
  private static final String SCRIPT_TASK_NAME = "JavaScript processing";

  /**
   * A new task is returned on each call, so separate conversions do not share task instances.
   */
  public static TimeoutManager.TimeoutTask conversionTask(final Log log) {
    return new TimeoutManager.TimeoutTask(CONVERSION_TASK_NAME, log);
  }

  public static TimeoutManager.TimeoutTask scriptTask(final Log log) {
    return new TimeoutManager.TimeoutTask(SCRIPT_TASK_NAME, log);
  }
}
