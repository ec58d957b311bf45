/*
 * Prints a text progress bar to standard output from report events. A critical event sets the step
 * to one fiftieth of the end value, at least 1, and prints the event message. Each event whose
 * start is a multiple of the step then prints "=" or a 25%, 50% or 75% mark.
 */
package com.dallator.pdfreactor.support;

public class ConsoleProgressListener implements ReportListener {

  public static final int PROGRESS_STEPS = 50;

  private int stepSize = -1;

  private int total = 0;

  @Override
  public void onEvent(ReportEvent event) {
    // An end value of 1 prints a whole bar at once.
    if (event.getEnd() == 1) {
      System.out.println("|0%=100%|");
    } else {
      total = event.getEnd();

      if (event.isCritical()) {
        stepSize = total / PROGRESS_STEPS;
        stepSize = stepSize == 0 ? 1 : stepSize;

        System.out.print(event.getMessage() + ": |0%");
      }

      if (event.getStart() % stepSize == 0) {
        if (event.getStart() >= total * 0.25 && event.getStart() < total * 0.25 + stepSize) {
          System.out.print("25%");
        } else if (event.getStart() >= total * 0.5 && event.getStart() < total * 0.5 + stepSize) {
          System.out.print("50%");
        } else if (event.getStart() >= total * 0.75 && event.getStart() < total * 0.75 + stepSize) {
          System.out.print("75%");
        } else {
          System.out.print("=");
        }
      }

      if (event.getStart() == total - 1) {
        System.out.println("100%|");
      }
    }

  }
}
