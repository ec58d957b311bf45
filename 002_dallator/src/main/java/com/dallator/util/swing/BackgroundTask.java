/*
 * Runs compute() on a worker thread that the constructor creates and start() launches, stores the
 * result, then schedules onComplete() on the Swing event dispatch thread. A shared holder keeps
 * that worker thread until it finishes or cancel() clears it. get() joins the thread while the
 * holder still has one, then returns the stored value.
 */
package com.dallator.util.swing;

import javax.swing.SwingUtilities;

public abstract class BackgroundTask 
{
  
  private           Object        value;
  
  private ThreadHolder holder;
  
  
  protected synchronized Object getValue() 
  {
    return value;
  }

  private synchronized void setValue(Object x) 
  {
    value = x;
  }
  
  
  public abstract Object compute();
  
  
  public void onComplete() 
  {
  }
  
  public void cancel() 
  {
      Thread t = holder.getThread();
      if (t != null) 
      {
        t.interrupt();
      }
      // Clearing the holder makes get() return at once with whatever is stored, which is null if
      // compute() has not finished.
      holder.clearThread();
  }
  
  public Object get() 
  {
    while (true) 
    {
      Thread t = holder.getThread();
      if (t == null) 
      {
        return getValue();
      }
      try 
      {
        t.join();
      }
      catch (InterruptedException e) 
      {
        Thread.currentThread().interrupt(); // propagate
        return null;
      }
    }
  }
  
  
  
  private static class ThreadHolder 
  {
    private Thread thread;
    
    ThreadHolder(Thread t) 
    {
      thread = t;
    }
    
    synchronized Thread getThread() 
    {
      return thread;
    }
    
    synchronized void clearThread() 
    {
      thread = null;
    }
  }


  public BackgroundTask() 
  {
    final Runnable doFinished = new Runnable() 
    {
      public void run() 
      {
        onComplete();
      }
    };

    Runnable doConstruct = new Runnable() 
    {
      public void run() 
      {
        try 
        {
          setValue(compute());
        }
        finally 
        {
          // This runs in finally, so a compute() that throws still releases callers blocked in
          // get(), but onComplete() is then never scheduled.
          holder.clearThread();
        }

        SwingUtilities.invokeLater(doFinished);
      }
    };

    Thread t = new Thread(doConstruct);
    holder = new ThreadHolder(t);
  }

  public void start() 
  {
    Thread t = holder.getThread();
    if (t != null) 
    {
      t.start();
    }
  }
  
}
