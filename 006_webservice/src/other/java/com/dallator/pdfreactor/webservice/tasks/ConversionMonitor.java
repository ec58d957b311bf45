package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Maintenance task that submits completed conversion statistics records.
 * Beyond 25000 unprocessed entries the oldest entry is tried once more and then
 * dropped for each new one; beyond 250000 entries the service state becomes critical.
 * 
 *  
 */
@TaskInfo(name = "Conversion Monitor", verbose = true)
public class ConversionMonitor extends Worker {

	/** First threshold of unprocessed statistics - considered high pressure */
	private final static int WARN_THRESHOLD = 25000;
	/** Upper limit of unprocessed statistics - beyond this point the service state becomes critical */
	private final static int CRITICAL_THRESHOLD = 250000;
	
	/** Unprocessed statistics records data */
	private final BlockingQueue<StatisticsRecord> pending;
	
	/**
	 * Creates the task
	 */
	public ConversionMonitor() {
		pending = new LinkedBlockingQueue<StatisticsRecord>();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void doWork() throws InterruptedException {
		// Blocks until a record arrives; interrupting the wait ends the worker.
		StatisticsRecord record = pending.take();
		if (!ServiceContext.getStatistics().submitRecord(record)) {
			// could not send record, wait and put it back in the queue to try again
			Thread.sleep(3000);
			enqueue(record);
		}
	}
	
	/**
	 * Signals the monitor that another conversion needs to be recorded
	 * @param record New record data
	 */
	public void enqueue(StatisticsRecord record) {
		// Both limits are checked on every enqueue, and the retry in doWork() counts as one too;
		// above 250000 both branches run, so the state is set and the oldest record is still
		// dropped.
		if (pending.size() > CRITICAL_THRESHOLD) {
			ServiceContext.getLogger().severe("Critical amount of cached unprocessed statistics records reached (" + CRITICAL_THRESHOLD + " entries)!");
			ServiceContext.setState(ServiceContext.ServerState.CRITICAL);
		}
		if (pending.size() > WARN_THRESHOLD) {
			ServiceContext.getLogger().severe("Accumulated over " + WARN_THRESHOLD + " unprocessed statistics records. The oldest one will be tried once more and then dropped to avoid a memory leak.");
			StatisticsRecord oldest = null;
			try {
				// This blocks only if the queue empties in the meantime; an interrupt leaves
				// oldest null.
				oldest = pending.take();
			} catch (InterruptedException e) {
			}
			if (oldest == null || !ServiceContext.getStatistics().processRecord(oldest, true)) {
				ServiceContext.getLogger().severe("...Failed. Record " + oldest.getId() + " is lost.");
			} else {
				ServiceContext.getLogger().severe("...OK. Record " + oldest.getId() + " is save.");
			}
		}
		// A null record is accepted and only triggers the threshold checks.
		if (record != null) {	
			try {
				pending.put(record);
			} catch (InterruptedException e) {
			}
		}
	}
}
