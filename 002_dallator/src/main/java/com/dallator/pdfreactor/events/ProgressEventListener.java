package com.dallator.pdfreactor.events;

import java.util.EventListener;

/**
 * Receives progress events during a conversion.
 */
public interface ProgressEventListener extends EventListener {
    /**
     * <p>progress.</p>
     *
     * @param progressEvent a {@link com.dallator.pdfreactor.events.ProgressEvent} object.
     */
    void progress(ProgressEvent progressEvent);
}
