/*
 * Prints a text progress bar to standard output. The primary span sets the step size and name
 * prefix, later events print marks and quarter labels, and the last index closes the bar.
 */
package com.dallator.pdfreactor.conversion;

public class ConsoleProgressListener implements ProgressListener {

  public static final int BAR_WIDTH = 50;

  private int stepSize = -1;
  private int total = 0;

  @Override
  public void onEvent (TokenSpan ps) {
    if (ps.getEndIndex() == 1) {
      System.out.println("|0%=100%|");
    } else {
      total = ps.getEndIndex();
      
      if (ps.isPrimary()) {
        // Splits the range into about BAR_WIDTH steps, at least one. An end index of 200 gives a
        // step of 4, so only indexes 0, 4, 8 and so on print anything.
        stepSize = total / BAR_WIDTH;
        stepSize = (stepSize == 0 ? 1 : stepSize);
        System.out.print(ps.getName() + ": |0%");
      }
      if (ps.getStartIndex() % stepSize == 0) {
        // A quarter label replaces the mark at the first step inside its window. With total 200
        // and step 4, index 52 prints 25% and index 48 prints "=".
        if (ps.getStartIndex() >= total * 0.25 && ps.getStartIndex() < total * 0.25 + stepSize) {
          System.out.print("25%");
        }
        else if (ps.getStartIndex() >= total * 0.5 && ps.getStartIndex() < total * 0.5 + stepSize) {
          System.out.print("50%");
        }
        else if (ps.getStartIndex() >= total * 0.75 && ps.getStartIndex() < total * 0.75 + stepSize) {
          System.out.print("75%");
        }
        else {
          System.out.print("=");
        }
      }
      
      if (ps.getStartIndex() == total - 1)
        System.out.println("100%|");
    }
  }
  
}
