/*
 * Starts loading several classes in the background the first time this class is initialized.
 * Calling warmUp is enough to trigger that. The static block then hands one task per class to a
 * small daemon pool and returns without waiting for them.
 */
package com.dallator.xml.core.util;

import com.dallator.css.data.CssData;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Preloads classes in background daemon threads when this class is initialized.
 */
public class ClassPreloader
{

    static
    {
        // One processor is left free. With a single processor the count is zero and nothing is
        // preloaded.
        int processorCount = SystemUtils.getProcessorCount() - 1;
        if(processorCount > 0)
        {
            Runnable[] preloads = new Runnable[] {
                    () -> CssData.isDebug(),
                    () -> new HTMLDocumentImpl(),
                    () -> new StyleResolver(), // just trigger loading
                    () -> new ViewRoot(), // just trigger loading
            };
            // The pool is capped at the task count, e.g. 8 processors give min(7, 4) = 4 threads.
            ExecutorService es = Executors.newFixedThreadPool(Math.min(processorCount, preloads.length), new DaemonThreadFactory());
            for(Runnable r : preloads)
            {
                es.submit(r);
            }
            es.shutdown();
        }
    }

    /**
     * Empty on purpose: calling it only forces the static initializer to run.
     */
    public static void warmUp(){}

    private static class DaemonThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r);
            t.setName("temp opt");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((t1, e) -> {}); // ignore warmup exceptions
            return t;
        }
    }
}
