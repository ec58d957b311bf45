/*
 * Holds the current value, end value and description of a conversion's progress. These are
 * overwritten in place by update, and any termination request is stored for the package to read
 * back through getTerminationMessage.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.util.TextUtils;

/**
 * Progress event of a conversion, with the possibility to terminate the conversion.
 */
public final class ConversionProgress implements ProgressEvent {

  private int progressValue;
  private int progressEndValue;
  private String description;
  private String terminationMessage;

  ConversionProgress() {}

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
    // An empty message still counts as a termination request, so a fixed text is stored in its
    // place.
    if (TextUtils.isEmpty(message)) {
      terminationMessage = "Terminated.";
    } else {
      terminationMessage = message;
    }
  }

  String getTerminationMessage() {
    return terminationMessage;
  }

}
