/*
 * Scrolls a component one block per call through a ScrollSupport, optionally animated, and reports
 * the course of a scroll session to PageScrollerListeners. The first scroll call begins a session
 * and reports a start, the ScrollSupport reports progress and finish of each scroll, and a call
 * when no further scrolling in that direction is possible reports that the end was reached and
 * stops the session. Resizing the component, a viewport change or replacing the component also
 * stops the session, but the notifying flag makes stopSession a no-op while listeners are called
 * or a scroll is running. The viewport is tracked through the "viewport" property of the
 * ScrollSupport.
 */
package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.beans.BeanObject;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageScroller extends BeanObject {

  private JComponent component;
  private boolean animated = true;
  ListenerList listeners;

  final ScrollSupport scrollSupport = new ScrollSupport();
  /**
   * True from the first scroll call until stopSession runs; while set, further scroll calls do not
   * report a new start.
   */
  private boolean sessionActive;
  // set while listeners are notified or a scroll is running; stopSession() is ignored meanwhile
  boolean notifying;

  ComponentResizeListener resizeListener;

  JViewport viewport;
  ViewportChangeListener viewportListener;

  public PageScroller() {
    this(null);
  }

  public PageScroller(JComponent component) {
    // The ScrollSupport is configured once here and reused for every component assigned later.
    scrollSupport.setAnimationSteps(7);
    scrollSupport.setAnimationGranularityX(Integer.MAX_VALUE);
    scrollSupport.setAnimationGranularityY(Integer.MAX_VALUE);
    scrollSupport.addScrollSupportListener(new ScrollSupportHandler());
    scrollSupport.addPropertyChangeListener("viewport", new ViewportPropertyListener());
    setComponent(component);
  }

  // methods --------------------------------------------------------------------------------------

  public void setComponent(JComponent newComponent) {
    if (newComponent != component) {
      // The animation is cancelled and notifying cleared first, otherwise stopSession would be
      // ignored and listeners would not learn that the session on the old component ended.
      scrollSupport.cancelAnimation();
      notifying = false;
      // Runs while the old component is still set, since stopSession does nothing without a
      // component.
      stopSession();
      scrollSupport.setComponent(null);
      if (component != null) {
        if (resizeListener != null) {
          component.removeComponentListener(resizeListener);
          resizeListener = null;
        }
      }
      JComponent oldComponent = component;
      component = newComponent;
      if (component != null) {
        if (resizeListener == null) {
          resizeListener = new ComponentResizeListener();
          component.addComponentListener(resizeListener);
        }
      }
      scrollSupport.setComponent(component);
      firePropertyChange("component", oldComponent, component);
    }
  }

  public JComponent getComponent() {
    return component;
  }

  public void setAnimated(boolean animated) {
    this.animated = animated;
  }

  public boolean isAnimated() {
    return animated;
  }

  public final void scroll(boolean up) {
    if (component != null) {
      // E.g. scroll(false) when ScrollUtils.canScrollDown returns false skips this branch and
      // reports the end instead.
      if (up && ScrollUtils.canScrollUp(component) || !up && ScrollUtils.canScrollDown(component)) {
        if (!sessionActive) {
          beginSession(up);
        }
        if (up) {
          scrollSupport.scrollBlockUp(1, animated);
        }
        else {
          scrollSupport.scrollBlockDown(1, animated);
        }
      }
      else {
        // With no session yet, one is begun so listeners see a start before the end notification.
        if (!sessionActive) {
          beginSession(up);
        }
        else {
          // finish any running animation before the session stops
          scrollSupport.finishAnimation();
        }
        notifyEnd(up);
        // notifyEnd has cleared notifying in its finally block, so this stop is not ignored.
        stopSession();
      }
    }
  }

  private void beginSession(boolean up) {
    try {
      // sessionActive is set before listeners run, so a listener calling scroll again does not
      // begin a second session.
      sessionActive = true;
      // before notifying we set this flag so that we can ignore state changes while notifying
      notifying = true;
      if (listeners != null && listeners.isNotEmpty()) {
        listeners.forEachWith(new PageScrollEvent(up), START_NOTIFIER);
      }
    }
    finally {
      // Cleared in finally so that an exception thrown by a listener cannot leave stopSession
      // disabled.
      notifying = false;
    }
  }

  private void notifyEnd(boolean up) {
    try {
      // before notifying we set this flag so that we can ignore state changes while notifying
      notifying = true;
      if (listeners != null && listeners.isNotEmpty()) {
        listeners.forEachWith(new PageScrollEvent(up), END_NOTIFIER);
      }
    }
    finally {
      notifying = false;
    }
  }

  public final void stopSession() {
    // Called from resize and viewport listeners as well, so repeated calls must be harmless: after
    // the first, sessionActive is false and listeners get one stop per session.
    if (component != null && sessionActive && !notifying) {
      sessionActive = false;
      if (listeners != null && listeners.isNotEmpty()) {
        listeners.forEach(STOP_NOTIFIER);
      }
    }
  }

  public void addPageScrollerListener(PageScrollerListener listener) {
    if (listener != null) {
      if (listeners == null) {
        listeners = new ListenerList();
      }
      listeners.add(listener);
    }
  }

  public void removePageScrollerListener(PageScrollerListener listener) {
    if (listeners != null && listener != null) {
      listeners.remove(listener);
    }
  }

  // notifiers
  static final StartNotifier START_NOTIFIER = new StartNotifier();

  static final StopNotifier STOP_NOTIFIER = new StopNotifier();

  static final ProgressNotifier PROGRESS_NOTIFIER = new ProgressNotifier();

  static final FinishNotifier FINISH_NOTIFIER = new FinishNotifier();

  static final EndNotifier END_NOTIFIER = new EndNotifier();

  // inner classes --------------------------------------------------------------------------------

  final class ScrollSupportHandler implements ScrollListener {

    /**
     * Reports progress with the direction taken from the delta; the viewport moves while scrolling
     * and would otherwise stop the session through ViewportChangeListener.
     */
    public void scrolling(ScrollDelta delta) {
      // stays set until the scroll has finished, so that stopSession() is ignored meanwhile
      notifying = true;
      if (listeners != null && listeners.isNotEmpty()) {
        // a negative unit means scrolling up
        listeners.forEachWith(new PageScrollEvent(delta.getUnit() < 0), PROGRESS_NOTIFIER);
      }
    }

    public void scrollFinished() {
      // Clearing notifying in finally re-enables stopSession after the scroll even if a listener
      // throws.
      try {
        if (listeners != null && listeners.isNotEmpty()) {
          listeners.forEach(FINISH_NOTIFIER);
        }
      }
      finally {
        notifying = false;
      }
    }
  }

  final class ComponentResizeListener extends ComponentAdapter {

    /**
     * Any resize ends the current session, except while listeners are notified or a scroll is
     * running.
     */
    public void componentResized(ComponentEvent event) {
      stopSession();
    }
  }

  final class ViewportPropertyListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent evt) {
      // The listener is moved from the previous viewport to the new one, so only the current
      // viewport reports changes to this scroller.
      if (viewport != null && viewportListener != null) {
        viewport.removeChangeListener(viewportListener);
        viewportListener = null;
      }
      viewport = scrollSupport.getViewport();
      if (viewport != null) {
        if (viewportListener == null) {
          viewportListener = new ViewportChangeListener();
          viewport.addChangeListener(viewportListener);
        }
      }
    }
  }

  final class ViewportChangeListener implements ChangeListener {

    public void stateChanged(ChangeEvent e) {
      // Any viewport change, such as the view being moved by other code, ends the session unless
      // this scroller is notifying or scrolling.
      stopSession();
    }
  }

  /**
   * The Notifier variants receive the PageScrollEvent as a second argument, while the
   * ElementAction variants call listener methods that take no event; none holds state, so one
   * shared instance of each serves every scroller.
   */
  static final class StartNotifier implements ListenerList.Notifier {

    public void accept(Object receiver, Object event) {
      ((PageScrollerListener)receiver).pageScrollStarted((PageScrollEvent)event);
    }
  }

  static final class StopNotifier implements ListenerList.ElementAction {

    public void accept(Object receiver) {
      ((PageScrollerListener)receiver).pageScrollStopped();
    }
  }

  static final class ProgressNotifier implements ListenerList.Notifier {

    public void accept(Object receiver, Object event) {
      ((PageScrollerListener)receiver).pageScrolling((PageScrollEvent)event);
    }
  }

  static final class FinishNotifier implements ListenerList.ElementAction {

    public void accept(Object receiver) {
      ((PageScrollerListener)receiver).pageScrollFinished();
    }
  }

  static final class EndNotifier implements ListenerList.Notifier {

    public void accept(Object receiver, Object event) {
      ((PageScrollerListener)receiver).pageScrollEndReached((PageScrollEvent)event);
    }
  }
}
