/*
 * Drives page-wise scrolling of a component through ScrollSupport and reports it to
 * PageScrollerListeners as sessions. A call to scroll opens a session on first use. It then either
 * scrolls one block in the given direction or, once that edge is reached, fires endReached and
 * closes the session. A session is also closed by reset, which runs when the component is resized,
 * when the watched viewport changes, or when the component is replaced. The eventFiring flag is
 * set while listeners are notified and from scrollingStart to scrollingEnd of an animation, and it
 * keeps those resets from ending a session that the scrolling itself caused.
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
  //--------------------------------------------------------------------------
  // final attributes
  //--------------------------------------------------------------------------

  final static SessionStartHandler   sessionStartHandler   = new SessionStartHandler();
  /**
   * Stateless adapters shared by all instances; each turns a ListenerList dispatch into a call on
   * the matching PageScrollerListener method.
   */
  final static SessionEndHandler     sessionEndHandler     = new SessionEndHandler();
  final static ScrollingStartHandler scrollingStartHandler = new ScrollingStartHandler();
  final static ScrollingEndHandler   scrollingEndHandler   = new ScrollingEndHandler();
  final static EndReachedHandler     endReachedHandler     = new EndReachedHandler();


  //--------------------------------------------------------------------------
  // attributes
  //--------------------------------------------------------------------------

  private JComponent  component;
  private boolean     animated      = true;

  ListenerList listeners;

  final ScrollSupport scrollSupport = new ScrollSupport();

  /**
   * True between sessionStart and sessionEnd; while it is set, listeners can't be added or
   * removed.
   */
  private boolean sessionActive;
  /**
   * While true, reset does nothing, so viewport changes made by the scroll animation or during
   * listener calls don't end the session.
   */
  boolean         eventFiring;

  /**
   * Created for a non-null component and dropped when the component is cleared.
   */
  ComponentListener componentListener;
  /**
   * Viewport currently watched, taken from the viewport property of scrollSupport.
   */
  JViewport         viewport;
  ViewportListener  viewportListener;


  //--------------------------------------------------------------------------
  // constructors
  //--------------------------------------------------------------------------

  public PageScroller() {
    this(null);
  }

  public PageScroller(JComponent component) {
    scrollSupport.setAnimationSteps(7);
    scrollSupport.setAnimationGranularityX(Integer.MAX_VALUE);
    scrollSupport.setAnimationGranularityY(Integer.MAX_VALUE);
    scrollSupport.addScrollSupportListener(new ScrollListener());
    // Moves viewportListener to each new viewport, so viewport changes can end the session.
    scrollSupport.addPropertyChangeListener("viewport", new ViewportPropertyListener());
    setComponent(component);
  }


  //--------------------------------------------------------------------------
  // methods
  //--------------------------------------------------------------------------

  public void setComponent(JComponent component) {
    if (component!=this.component) {
      try {
        // Ends any session on the old component before the switch; a failure is printed so the
        // switch still goes on.
        reset();
      }
      catch (Throwable e) {
        e.printStackTrace();
      }

      if (this.component!=null) {
        this.component.removeComponentListener(componentListener);
      }

      JComponent oldComponent = this.component;
      this.component = component;

      if (this.component!=null) {
        if (componentListener==null) {
          componentListener = new ComponentListener();
        }
        this.component.addComponentListener(componentListener);

        scrollSupport.setComponent(this.component);
      }
      else {
        // With no component the resize listener is discarded, and a fresh one is made for the next
        // non-null component.
        componentListener = null;
      }

      firePropertyChange("component", oldComponent, this.component);
    }
  }

  public JComponent getComponent() {
    return component;
  }

  public void setAnimated(boolean animated) {
    this.animated=animated;
  }

  public boolean isAnimated() {
    return animated;
  }

  /**
   * With no component nothing happens. Example: three calls down on a page that can scroll twice
   * give sessionStart and two block scrolls; the third call finds the bottom and fires endReached,
   * then sessionEnd unless eventFiring is still set.
   */
  public final void scroll(boolean up) {
    if (component!=null) {
      if ((up && SwingToolkit.canBeScrolledUp(component)) || ((!up) && SwingToolkit.canBeScrolledDown(component))) {

        // Only the first call of a session announces it; later calls go straight to scrolling.
        if (!sessionActive) {
          try {
            sessionActive = true;

            eventFiring = true;

            if ((listeners!=null) && listeners.hasContent()) {
              listeners.fireEvent(new PageScrollerStartEvent(up), sessionStartHandler);
            }
          }
          finally {
            eventFiring = false;
          }
        }

        if (up) {
          // One block per call; the animated flag picks animated or immediate scrolling.
          scrollSupport.scrollBlockUp(1, animated);
        }
        else {
          scrollSupport.scrollBlockDown(1, animated);
        }
      }
      else {
        // not able to scroll anymore

        if (!sessionActive) {
          // A session is opened even at the edge, so listeners see sessionStart before endReached.
          try {
            sessionActive = true;

            eventFiring = true;

            if ((listeners!=null) && listeners.hasContent()) {
              listeners.fireEvent(new PageScrollerStartEvent(up), sessionStartHandler);
            }
          }
          finally {
            eventFiring = false;
          }
        }
        else {
          // With a session already running, the current animation is finished before endReached is
          // reported.
          scrollSupport.finishAnimation();
        }

        try {
          eventFiring = true;

          if ((listeners!=null) && listeners.hasContent()) {
            listeners.fireEvent(new PageScrollerStartEvent(up), endReachedHandler);
          }
        }
        finally {
          eventFiring = false;
        }

        // Closes the session right after endReached, subject to the same eventFiring check as
        // every reset.
        reset();
      }
    }
  }

  public final void reset() {
    // Does nothing with no component, no session, or while eventFiring is set.
    if ((component!=null) && sessionActive && (!eventFiring)) {
      sessionActive = false;

      if ((listeners!=null) && listeners.hasContent()) {
        listeners.fireEvent(sessionEndHandler);
      }
    }
  }

  public void addPageScrollerListener(PageScrollerListener l) {
    if (l!=null) {
      // Throwing here keeps the listener set fixed between sessionStart and sessionEnd.
      if (sessionActive) {
        throw new RuntimeException("Listeners can only be registered outside a scroll session.");
      }

      if (listeners==null) {
        listeners = new ListenerList();
      }
      listeners.add(l);
    }
  }

  public void removePageScrollerListener(PageScrollerListener l) {
    if ((listeners!=null) && (l!=null)) {
      if (sessionActive) {
        throw new RuntimeException("Listeners can only be unregistered outside a scroll session.");
      }

      listeners.remove(l);
    }
  }


  //--------------------------------------------------------------------------
  // inner types
  //--------------------------------------------------------------------------

  final class ScrollListener implements ScrollSupportListener {
    public void scrollingStart(ScrollSupportStartEvent e) {
      // Left true until scrollingEnd, so viewport changes made by the animation don't reset the
      // session; a negative deltaY counts as scrolling up.
      eventFiring = true;

      if ((listeners!=null) && listeners.hasContent()) {
        listeners.fireEvent(new PageScrollerStartEvent(e.getDeltaY() < 0), scrollingStartHandler);
      }
    }

    public void scrollingEnd() {
      try {
        if ((listeners!=null) && listeners.hasContent()) {
          listeners.fireEvent(scrollingEndHandler);
        }
      }
      finally {
        // Cleared in finally, so a failing listener can't leave reset disabled.
        eventFiring = false;
      }
    }
  }


  final class ComponentListener extends ComponentAdapter {
    /**
     * Any resize ends the session; failures are printed, not thrown.
     */
    public void componentResized(ComponentEvent e) {
      try {
        reset();
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }


  final class ViewportPropertyListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      // remove old one
      if (viewport!=null) {
        // Detaches from the old viewport first, so only the current one can reset the session.
        viewport.removeChangeListener(viewportListener);
      }

      viewport = scrollSupport.getViewport();

      if (viewport!=null) {
        if (viewportListener==null) {
          viewportListener = new ViewportListener();
        }
        viewport.addChangeListener(viewportListener);
      }
      else {
        viewportListener = null;
      }
    }
  }


  final class ViewportListener implements ChangeListener {
    /**
     * Any change of the viewport ends the session unless eventFiring is set; failures are printed,
     * not thrown.
     */
    public void stateChanged(ChangeEvent e) {
      try {
        reset();
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }


  static final class SessionStartHandler implements ListenerList.SingleParamHandler {
    public void handleEvent(Object l, Object ev) {
      ((PageScrollerListener)l).sessionStart((PageScrollerStartEvent)ev);
    }
  }


  static final class SessionEndHandler implements ListenerList.ZeroParamHandler {
    public void handleEvent(Object l) {
      ((PageScrollerListener)l).sessionEnd();
    }
  }


  static final class ScrollingStartHandler implements ListenerList.SingleParamHandler {
    public void handleEvent(Object l, Object ev) {
      ((PageScrollerListener)l).scrollingStart((PageScrollerStartEvent)ev);
    }
  }


  static final class ScrollingEndHandler implements ListenerList.ZeroParamHandler {
    public void handleEvent(Object l) {
      ((PageScrollerListener)l).scrollingEnd();
    }
  }


  static final class EndReachedHandler implements ListenerList.SingleParamHandler {
    public void handleEvent(Object l, Object ev) {
      ((PageScrollerListener)l).endReached((PageScrollerStartEvent)ev);
    }
  }
}
