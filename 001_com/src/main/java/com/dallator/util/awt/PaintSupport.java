/*
 * Fans one paint call out to a list of Paintables and is itself Paintable, so instances can be
 * nested. The ListenerList is created on the first add and dropped when the last entry is removed.
 * paint passes the Graphics, or a disposable copy when createCopy is set, to the list along with a
 * shared stateless handler. A listener that forwards the logger to the list's log exists only
 * while both the log and the list do.
 */
package com.dallator.util.awt;

import com.dallator.util.ListenerList;
import com.dallator.util.Log;

import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PaintSupport implements Paintable {

  private static final PaintHandler paintHandler = new PaintHandler();

  private boolean createCopy;

  ListenerList paintables;
  private LoggerListener loggerListener;

  Log log;

  public void setCreateCopy(boolean createCopy) {
    this.createCopy = createCopy;
  }

  public boolean getCreateCopy() {
    return createCopy;
  }

  public final Log getLog() {
    if (log == null) {
      log = new Log();
      if (paintables != null) {
        addLoggerListener();
      }
    }
    return log;
  }

  /**
   * A null paintable is ignored. The logger listener is attached only when the list is first
   * created and a log already exists.
   */
  public void addPaintable(Paintable paintable) {
    if (paintable != null) {
      if (paintables == null) {
        paintables = new ListenerList();
        if (log != null) {
          addLoggerListener();
        }
      }
      paintables.add(paintable);
    }
  }

  public void removePaintable(Paintable paintable) {
    if (paintables != null) {
      paintables.remove(paintable);
      if (paintables.isEmpty()) {
        // Setting the list to null makes paint a no-op again until another paintable is added.
        paintables = null;
        removeLoggerListener();
      }
    }
  }

  public void paint(Graphics graphics) {
    if (paintables != null) {
      if (createCopy) {
        // The copy keeps state changes made by one paintable from reaching the next one and the
        // caller. The finally block disposes it even if a paintable throws.
        Graphics copy = graphics.create();
        try {
          paintables.fireEvent(copy, paintHandler);
        } finally {      
          copy.dispose();
        }
      } else {
        paintables.fireEvent(graphics, paintHandler);
      }
    }
  }

  private void addLoggerListener() {
    if (loggerListener == null) {
      loggerListener = new LoggerListener();
      log.addPropertyChangeListener("logger", loggerListener);
    }
  }

  private void removeLoggerListener() {
    if (loggerListener != null) {
      log.removePropertyChangeListener("logger", loggerListener);
      loggerListener = null;
    }
  }

  // forwards logger changes to the listener list's log
  final class LoggerListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent evt) {
      // paintables is not null here, because the listener is removed whenever the list is dropped.
      paintables.getLog().setLogger(log.getLogger());
    }

  }

  static final class PaintHandler implements ListenerList.SingleParamHandler {
  
    public void handleEvent(Object listener, Object param) {
      ((Paintable) listener).paint((Graphics) param);
    }
  
  }

}
