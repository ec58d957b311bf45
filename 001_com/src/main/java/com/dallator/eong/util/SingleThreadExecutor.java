package com.dallator.eong.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single thread executor from the concurrency API only has an unbounded runnable queue,
 * which makes executors of that type useless when only the most recent runnable task should
 * actually get executed.
 * <p>
 * This executor behaves like the <code>Executors.newSingleThreadExecutor()</code>, but the runnable
 * queue will never hold more than one runnable task. If a thread submits a subsequent task while the one before
 * already in the queue, the task of the caller will replace the task of the other caller.
 */
public class SingleThreadExecutor extends ThreadPoolExecutor {
    /**
     * Core and maximum size are both 1, and the keep-alive is effectively unlimited, so there is
     * always a single worker.
     */
    public SingleThreadExecutor() {
        super(1, 1, Long.MAX_VALUE, TimeUnit.DAYS, new LatestItemQueue<Runnable>());
    }

    /**
     * Capacity 1. Every insert first clears any waiting element, so only the newest task is kept
     * and inserts never fail for lack of room.
     */
    private static class LatestItemQueue<E> extends ArrayBlockingQueue<E> {
        public LatestItemQueue() {
            super(1);
        }

        @Override public synchronized boolean add(E e) {
            if (!isEmpty())
                clear();
            return super.add(e);
        }

        @Override public synchronized boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
            if (!isEmpty())
                clear();
            return super.offer(e, timeout, unit);
        }

        @Override public synchronized boolean offer(E e) {
            if (!isEmpty())
                clear();
            return super.offer(e);
        }

        @Override public synchronized void put(E e) throws InterruptedException {
            if (!isEmpty())
                clear();
            super.put(e);
        }
    }
}
