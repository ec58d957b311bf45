package com.dallator.util;

/**
 * A simple stop watch to measure elapsed time for tasks. The <code>start()</code> and <code>stop()</code> methods trigger measurements.
 * The method <code>getElapsedTime()</code> result in the time elapsed (in msec) between <code>start()</code> and
 * <code>stop()</code>. The <code>reset()</code> methods resets the stop watch to it's initial state.
 */
public class  Stopwatch
{
  // Measuringtimes (in milliseconds)

  /** Time when <code>start()</code> is called */
  private long startTime = -1;

  /** Time when <code>stop()</code> is called */
  private long stopTime  = -1;

  /** Whether the stop watch is currently measuring */  
  private boolean running = false;


  /**
   * Start measuring.
   */
  public void start()
  {
    startTime = System.currentTimeMillis();
	 running   = true;
  }


  /**
   * Stop measuring.
   */
  public void stop()
  {
    stopTime = System.currentTimeMillis();
	 running  = false;
  }


  /**
   * Reset protocol.
   */
  public void reset()
  {
    startTime = -1;
    stopTime  = -1;
	 running   = false;
  }


  /**
   * Returns elapsed time 
   */
  public long getElapsedTime()
  {
    // A start time of -1 means start() has not been called since construction or reset(), so the
    // result is 0 even if stop() was called alone.
    if (startTime == -1)
	   return 0;
	 else
	   return running ? System.currentTimeMillis() - startTime : stopTime - startTime;
  }


  /**
   * Hours wrap at 24 and each field is padded to two digits, so 3725 gives "01:02:05" and 90000
   * gives "01:00:00".
   */
  public String secondsToString(long seconds)
  {
    String hours, mins, secs;
  
    secs  = "" + (int)(seconds%60);
    mins  = "" + (int)((seconds/60)%60);
	 hours = "" + (int)((seconds/3600)%24);
    
    // Padding is decided on the numeric value rather than the string length. This way a single
    // digit gets exactly one leading zero.
    secs  = ((seconds%60 < 10)       ? "0" : "") + secs;
    mins  = (((seconds/60)%60 < 10)  ? "0" : "") + mins;
    hours = (((seconds/3600)%24 < 10) ? "0" : "") + hours;
    
    return hours + ":" + mins + ":" + secs;
  }


  public String millisecondsToString(long milliseconds)
  {
    String hours, mins, secs, msecs;
  
    msecs = "" + (int)(milliseconds%1000);
	 secs  = "" + (int)((milliseconds/1000)%60);
    mins  = "" + (int)((milliseconds/60000)%60);
	 hours = "" + (int)((milliseconds/3600000)%24);
    
	 // Milliseconds are padded to three digits. For example, 3723004 gives "01:02:03.004", and 45
	 // ms gives ".045".
	 msecs = ((milliseconds%1000 < 10)       ? "00" : ((milliseconds%1000 < 100) ? "0" : "")) + msecs;
	 secs  = (((milliseconds/1000)%60 < 10)  ? "0"  : "") + secs;
    mins  = (((milliseconds/60000)%60 < 10)  ? "0"  : "") + mins;
    hours = (((milliseconds/3600000)%24 < 10) ? "0"  : "") + hours;
    
	 return hours + ":" + mins + ":" + secs + "." + msecs;
  }

}
