package com.dallator.pdfreactor.events;

import java.util.Date;

/**
 * A progress listener that terminates the conversion once the given number of
 * seconds has passed since the listener was created.
 */
public class TimeoutListener implements ProgressEventListener {

  private final int timeoutSeconds;
  private final long startTime;
  private final long deadline;

  /**
   * Non-positive timeouts are refused; the clock starts at construction, not at the first progress
   * event.
   */
  public TimeoutListener(int timeout) {
    if (timeout <= 0) {
      throw new IllegalArgumentException("Timeout must be greater than 0.");
    }
    this.timeoutSeconds = timeout;
    this.startTime = new Date().getTime();
    // timeout * 1000 is computed in int, so values above about 2,147,483 seconds overflow before
    // the add. Example: 30 gives a deadline 30000 ms after start.
    this.deadline = this.startTime + timeout * 1000;
  }

  @Override
  public void progress(ProgressEvent progressEvent) {
    // Checked only when a progress event arrives, so termination can come later than the deadline.
    if (new Date().getTime() > deadline) {
      progressEvent.terminateConversion("Conversion timeout. Maximum conversion time is " + this.timeoutSeconds + " seconds.");
    }
  }
}
