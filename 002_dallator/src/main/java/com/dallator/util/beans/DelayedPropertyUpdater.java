/*
 * Listens for property changes and writes the new value into a BeanProperty after a quiet period,
 * using a single-shot Swing Timer. A new, different value restarts the wait, so only the last
 * value is written. flush writes the pending value at once and is also what the timer calls when
 * it fires. A delay of zero writes every value immediately, and an optional Formatter's parse
 * converts the value before it is written.
 */
package com.dallator.util.beans;

import com.dallator.util.GeneralUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Timer;

final class DelayedPropertyUpdater implements PropertyChangeListener {
    private final BeanProperty property;
    private final int delayMillis;
    private final Formatter converter;

    /**
     * The timer is non-null exactly while a value is waiting, and pendingValue holds that value.
     */
    private Object pendingValue;
    private Timer timer;

    public DelayedPropertyUpdater(BeanProperty property, int delayMillis, Formatter converter) {
        this.property = property;
        this.delayMillis = delayMillis;
        this.converter = converter;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // With a zero delay no timer is ever created, so flush has nothing to do.
        if (delayMillis == 0) {
            apply(event.getNewValue());
        } else if (timer == null) {
            pendingValue = event.getNewValue();
            timer = new Timer(delayMillis, new DelayTimerAction());
            timer.setRepeats(false);
            timer.start();
        } else {
            // An equal value leaves the timer running. Events 5 then 5 inside the delay write 5
            // once, a delay after the first event. Events 5 then 6 restart the timer and write 6 a
            // delay after the second.
            Object newValue = event.getNewValue();

            // a different value restarts the delay
            if (!GeneralUtils.isEqual(newValue, pendingValue)) {
                pendingValue = newValue;
                timer.restart();
            }
        }
    }

    /**
     * Does nothing when no value is waiting. When called by the timer it runs on the Swing event
     * thread.
     */
    public void flush() {
        if (timer != null) {
            timer.stop();
            timer = null;

            // The timer and pending value are cleared before apply, so a change that arrives
            // during apply starts a new wait instead of joining the old one.
            Object value = pendingValue;
            pendingValue = null;
            apply(value);
        }
    }

    private void apply(Object value) {
        if (converter != null) {
            // The converter's parse output is what gets written to the property.
            value = converter.parse(value);
        }

        property.setPropertyObjectValue(value);
    }

    final class DelayTimerAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            flush();
        }
    }
}
