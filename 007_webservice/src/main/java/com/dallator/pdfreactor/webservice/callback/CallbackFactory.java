/*
 * Builds CallbackTask objects tied to one CallbackManager and always marks them async. The
 * one-argument form passes interval 0, which hasInterval treats as non-repeating.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

public class CallbackFactory {

    private final CallbackManager manager;

    public CallbackFactory(final CallbackManager manager) {
        this.manager = manager;
    }

    public CallbackTask createTask(final WebserviceData.Callback callback) {
        return new CallbackTask(this.manager, callback, true, 0L);
    }

    /**
     * CallbackManager uses this form for PROGRESS callbacks and passes an interval already clamped
     * to at least 1.
     */
    public CallbackTask createTask(final WebserviceData.Callback callback, final long interval) {
        return new CallbackTask(this.manager, callback, true, interval);
    }
}
