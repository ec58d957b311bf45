/*
 * Callback for progress events, each delivered to onEvent as a TokenSpan.
 */
package com.dallator.pdfreactor.conversion;

import java.util.EventListener;

public interface ProgressListener extends EventListener {
    void onEvent(TokenSpan event);
}
