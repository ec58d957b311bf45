package com.dallator.pdfreactor.text.logging;

import java.util.logging.Logger;

/**
 * Keeps the SLF4J classes apart from the bridge class. Only called
 * when {@link Slf4jBridge#slf4jAvailable} is {@code true}.
 */
public class HandlerInstaller {

    /**
     * Adds a new handler on every call, so installing twice on one logger passes each record on
     * twice.
     */
    public static void installHandler(Logger l) {
        l.addHandler(new Slf4jHandler());
    }
}
