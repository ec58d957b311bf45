package com.dallator.pdfreactor.feature;

import com.dallator.xml.core.util.NamedMutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the concurrent document conversions allowed for a license.
 */
@SuppressWarnings("WeakerAccess")
public class ConversionSlots2 {

    public static final String SLOT_WAIT_INTERRUPTED_MESSAGE = "Interrupted while waiting for conversion slot";

    /**
     * Key (concurrency limit) for unlimited threads.
     */
    private static final int UNLIMITED_KEY = -1;

    private static final Map<Integer, ConversionSlots> slots = new ConcurrentHashMap<>();

    /*
     * Guards the creation of a slot.
     */
    private static final Object creationLock = new NamedMutex.LicenseConcurrencyTokenCreationMutex();

    /*
     * Guards changes to a slot's slot count.
     */
    private static final Object modificationLock = new NamedMutex.LicenseConcurrencyTokenModificationMutex();

    /**
     * Acquires a conversion slot, taking the current license into consideration.
     *
     * @param license The current {@link License}
     * @return The acquired slot or <tt>null</tt> if the license is not fully licensed.
     * @throws InterruptedException If the thread is interrupted while waiting for conversion slot.
     */
    public static ConversionSlots acquireSlot(License license) throws InterruptedException {
        // Stays null for licenses that are not fully licensed, so callers must handle a null slot.
        ConversionSlots slot = null;
        if(license.isFullyLicensed()) {
            // Clamped to at least 1, so a base page count of 0 or less still gives capacity 1.
            int maxPages = Math.max(1, license.getBasePageCount());
            // Neither paid nor development-only leaves key 0. Paid licenses always use key 1 or
            // more, and development-only uses -1.
            int concurrency = 0;
            if(license.isPaid()) {
                concurrency = Math.max(1, license.getConcurrencyLimit());
            } else if(license.isDevelopmentOnly()) {
                concurrency = UNLIMITED_KEY;
            }
            slot = acquireSlotByKey(concurrency, maxPages);
        }
        return slot;
    }

    /**
     * Slots are shared per concurrency key. A call with a different capacity resizes the shared
     * slot for every holder of that key.
     */
    private static ConversionSlots acquireSlotByKey(int key, int capacity) throws InterruptedException {
        ConversionSlots result = null;
        result = findSlot(key);
        if(capacity <= 0) capacity = 1;
        // The unlocked read is safe on the ConcurrentHashMap. Creation is re-checked under
        // creationLock so that two threads cannot both create a slot.
        if(result == null) {
            synchronized (creationLock) {
                if(! slots.containsKey(key)) {
                    slots.put(key, new ConversionSlots(capacity));
                }
                result = findSlot(key);
            }
        } else if(capacityDiffers(result, capacity)) {
            // Re-read and re-checked under the lock so that concurrent callers with the same
            // capacity resize only once.
            synchronized (modificationLock) {
                result = findSlot(key);
                if(capacityDiffers(result, capacity)) {
                    result.resize(capacity);
                }
            }
        }
        return result;
    }

    private static ConversionSlots findSlot(int key) {
        return slots.get(key);
    }

    private static boolean capacityDiffers(ConversionSlots slot, int capacity) {
        return capacity != slot.getSlotCount();
    }
}
