/*
 * Mutable progress event filled through update with the current value, end value and description.
 * A listener may call terminateConversion to leave a message, read back through
 * getTerminationMessage; an empty message is stored as "Terminated.".
 */
package com.dallator.pdfreactor.support;

import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.util.StringUtils;

public final class ProgressEventImpl implements ProgressEvent {

  private int progressValue;
  private int progressEndValue;
  private String description;

  private String terminationMessage;

  ProgressEventImpl() {
  }

  /**
   * Overwrites all three fields together, so one instance can be reused for every update.
   */
  void update(int progressValue, int progressEndValue, String description) {
    this.progressValue = progressValue;
    this.progressEndValue = progressEndValue;
    this.description = description;
  }

  @Override
  public int getProgressValue() {
    return progressValue;
  }

  @Override
  public int getProgressEndValue() {
    return progressEndValue;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void terminateConversion(String message) {
    if (StringUtils.isEmpty(message)) {
      terminationMessage = "Terminated.";
    } else {
      terminationMessage = message;
    }
  }

  String getTerminationMessage() {
    return terminationMessage;
  }
}
