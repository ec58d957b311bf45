package com.dallator.pdfreactor.feature;

import com.dallator.util.Log;

/**
 * The conversion slots shared by the conversions under one licence key: a conversion takes a slot
 * before it starts and gives it back when it ends, and waits while all slots are taken.
 */
public class ConversionSlots {

    private int slotCount;

    private int used;

    public ConversionSlots(int slotCount) {
        this.slotCount = slotCount;
    }

    public synchronized int getSlotCount() {
        return slotCount;
    }

    /** Changes the number of slots; waiting conversions go on if slots became free. */
    public synchronized void resize(int slotCount) {
        this.slotCount = slotCount;
        notifyAll();
    }

    /** Takes a slot, waiting until one is free. */
    public synchronized void acquireSlot(Log log) throws InterruptedException {
        if (used >= slotCount && log != null) {
            log.info("All " + slotCount + " licensed conversion slots are in use, waiting for a free one.");
        }
        while (used >= slotCount) {
            wait();
        }
        used++;
    }

    public synchronized void releaseSlot() {
        if (used > 0) {
            used--;
        }
        notifyAll();
    }
}
