/*
 * Queues statistics records from conversions and stores them one at a time on this worker's
 * thread. submit adds records and runs overflow checks, and execute takes the oldest record and
 * hands it to the statistics manager. A record that is not stored goes back to the tail of the
 * queue after three seconds. So it passes through the same overflow checks as a new one.
 */
package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.State;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker that queues conversion statistics records and hands them to the
 * statistics manager, requeueing records that could not be stored.
 */
@WorkerTask(name = "Conversion Monitor", hidden = true)
public class ConversionMonitor extends Worker {

    /**
     * The log messages in submit hard-code these two numbers, so changing a constant means
     * changing its message too.
     */
    private static final int WARN_THRESHOLD = 25000;
    private static final int CRITICAL_THRESHOLD = 250000;

    private final BlockingQueue<StatisticsRecord> statisticsQueue = new LinkedBlockingQueue<>();

    /**
     * CTOR.
     *
     * @param manager the application manager
     */
    public ConversionMonitor(ApplicationManager manager) {
        super(manager);
    }

    /**
     * {@inheritDoc}
     * @see com.dallator.util.webservice.task.Worker#execute()
     */
    @Override
    protected void execute() throws InterruptedException {
        StatisticsRecord stats = null;
        // Blocks this worker until a record is queued.
        stats = statisticsQueue.take();
        boolean stored = ServiceContext.getStatisticsManager().recordStatistics(stats);
        if (!stored) {
            // The pause keeps a failing statistics store from being retried in a tight loop.
            Thread.sleep(3000);
            submit(stats);
        }
    }

    public void submit(StatisticsRecord stats) {
        // Above 250000 records both checks fire. The state becomes CRITICAL, and the oldest record
        // is also taken out.
        if (statisticsQueue.size() > CRITICAL_THRESHOLD) {
            ServiceContext.getLogger().severe("Critical amount of cached unprocessed statistics records reached (250000 entries)!");
            ServiceContext.setState(State.CRITICAL);
        }
        if (statisticsQueue.size() > WARN_THRESHOLD) {
            ServiceContext.getLogger().severe("Accumulated over 25000 unprocessed statistics records. The oldest one will be tried once more and then dropped to avoid a memory leak.");
            StatisticsRecord first =null;
            try {
                // Takes the oldest record so the queue shrinks by one before the new record is
                // added. The record gets one more direct send through sendStatistics and is then
                // dropped either way.
                first = statisticsQueue.take();
            } catch (InterruptedException e) {
            }
            if (first != null && ServiceContext.getStatisticsManager().sendStatistics(first, true)) {
                ServiceContext.getLogger().severe("...OK. Record " + first.getConversionId() + " is save.");
            } else {
                ServiceContext.getLogger().severe("...Failed. Record " + first.getConversionId() + " is lost.");
            }
        }

        // A null record is never queued, so it only triggers the size checks.
        if (stats != null) {
            try {
                statisticsQueue.put(stats);
            } catch (InterruptedException ignore) {
                // unexpected - no handling needed
            }
        }
    }
}
