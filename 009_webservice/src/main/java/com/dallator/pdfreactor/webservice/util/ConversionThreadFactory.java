/*
 * Names conversion threads through DefaultThreadFactory with the prefix conversion and a number
 * from a static counter. Numbers start at 1 and stay unique across instances.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.utils.DefaultThreadFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class ConversionThreadFactory extends DefaultThreadFactory {

    private static final AtomicInteger threadCounter = new AtomicInteger(0);


    public ConversionThreadFactory(ApplicationManager appMgr) {
        super(appMgr, "conversion");
    }

    protected String getThreadId() {
        return threadCounter.incrementAndGet() + "";
    }
}
