package com.dallator.util.beans;

import com.dallator.util.SystemToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Timer;

/**
 * A property change listener that updates the bean property value with a
 * built-in delay. This is used for firing a property update only a specific
 * time after the property value has changed for the last time.
 * 
 */
final class PropertyUpdater implements PropertyChangeListener {

  /**
   * Internal class used for listening to {@link ActionEvent ActionEvent}s from a
   * {@link Timer timer}. These events trigger the flushing of
   * any pending property updates to the property.
   */
  final class TimerListener implements ActionListener {

    /**
     * Flushes any pending property updates.
     * 
     * @param event
     *          Action event.
     */
    public void actionPerformed(ActionEvent event) {
      flush();
    }
  }

  /**
   * Bean property to be updated by this property updater.
   */
  private final BeanProperty property;

  /**
   * Delay in milliseconds used as the timeout for delayed property updates.
   */
  private final int delayMillis;

  /**
   * Converter for converting values from the component's source model to an
   * internal destination model.
   */
  private final Converter converter;

  /**
   * Value to be applied whenever the timeout is reached, or the update is
   * flushed.
   */
  private Object pendingValue;

  /**
   * Timer for firing property updates after the specified delay.
   */
  private Timer timer;

  /**
   * Constructor method for creating new <code>PropertyUpdater</code>
   * instances.
   * 
   * @param property
   *          Bean property that is updated by this property updater.
   * @param delayMillis
   *          Delay in milliseconds. This is the delay used by the internal
   *          timer.
   * @param converter
   *          Converted used to convert object values from a source model to an
   *          internal destination model before passing them to the property.
   */
  public PropertyUpdater(BeanProperty property,
                         int delayMillis,
                         Converter converter) {
    this.property = property;
    this.delayMillis = delayMillis;
    this.converter = converter;
  }

  /**
   * Is called by source components on value updates. This method initiates a
   * delayed property update.
   * 
   * @param event
   *          Property change event created by the underlying source component.
   */
  public void propertyChange(PropertyChangeEvent event) {
    // A zero delay applies every change at once with no timer.
    if (delayMillis == 0) {
      applyValue(event.getNewValue());
    } else {
      // The first change starts a single-shot timer; later changes within the delay restart it, so
      // only the last value is applied.
      if (timer == null) {
        // Get the new property value from the event.
        pendingValue = event.getNewValue();

        // Create timer.
        timer = new Timer(delayMillis, new TimerListener());
        timer.setRepeats(false);
        timer.start();
      } else {
        // Only update if the new value differs from the pending value.
        Object newValue = event.getNewValue();
        // An equal value does not restart the timer, so repeated identical events do not postpone
        // the update.
        if (!SystemToolkit.objectEquals(newValue, pendingValue)) {
          // Update the pending value.
          pendingValue = newValue;
          timer.restart();
        }
      }
    }
  }

  /**
   * Flushes any pending property updates.
   */
  public void flush() {
    // Calling flush with nothing pending does nothing; otherwise the state is reset before
    // applying, so a re-entrant change starts a new timer.
    if (timer != null) {
      // Stop timer and set to "idle".
      timer.stop();
      timer = null;

      // Get pending value and reset it.
      Object value = pendingValue;
      pendingValue = null;

      // Apply the value of the source component.
      applyValue(value);
    }
  }

  /**
   * Sets the specified value for the registered bean property. The value is
   * converted using the optional built-in {@link Converter converter} into a property
   * model value.
   * 
   * @param value
   *          New value to be set for the property.
   */
  private void applyValue(Object value) {
    // Convert value if a converter is specified.
    if (converter != null) {
      // A missing mapping makes the converter return null, which is then written to the property.
      value = converter.sourceToDest(value);
    }

    // Update associated bean property.
    property.setPropertyObjectValue(value);
  }
}
