/*
 * Buffers statistics records in an unbounded queue and stores them one at a time on the worker
 * thread. A record that fails is put back through submit after a three second pause. submit
 * watches the queue size: above one threshold it marks the service state as critical, and above a
 * lower one it gives the oldest record one last send before discarding it.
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

@WorkerTask(name = "Conversion Monitor", hidden = true)
public class StatisticsMonitor extends Worker {

	private static final int warnThreshold = 25000;
	/**
	 * Ten times the warning threshold, which is 250000 records.
	 */
	private static final int criticalThreshold = warnThreshold * 10;

	private final BlockingQueue<StatisticsRecord> queue;

	public StatisticsMonitor(ApplicationManager manager) {
		super(manager);
		queue = new LinkedBlockingQueue<StatisticsRecord>();
	}

	protected void execute() throws InterruptedException {
		StatisticsRecord record = queue.take();
		if (!ServiceContext.getStatisticsManager().recordStatistics(record)) {
			// try again if unsuccessful
			Thread.sleep(3000);
			// Re-queuing through submit places the record at the tail and runs the size checks
			// again.
			submit(record);
		}
	}

	public void submit(StatisticsRecord record) {
		// The state is set to CRITICAL, but the incoming record is still queued.
		if (queue.size() > criticalThreshold) {
			ServiceContext.getLogger().severe("Critical amount of cached unprocessed statistics records reached (" + criticalThreshold + " entries)!");
			ServiceContext.setState(State.CRITICAL);
		}
		// Above 25000 entries, the head of the queue is removed and sent once with the flag true.
		// It leaves the queue whether or not the send succeeds. Past the critical threshold, both
		// this block and the one above run.
		if (queue.size() > warnThreshold) {
			ServiceContext.getLogger().severe("Accumulated over " + warnThreshold + " unprocessed statistics records. The oldest one will be tried once more and then dropped to avoid a memory leak.");
			StatisticsRecord oldest = null;
			try { oldest = queue.take(); } catch (InterruptedException ex) {}
			if (oldest != null && ServiceContext.getStatisticsManager().sendStatistics(oldest, true)) {
				ServiceContext.getLogger().severe("...OK. Record " + oldest.getConversionId() + " is save.");
			} else {
				ServiceContext.getLogger().severe("...Failed. Record " + oldest.getConversionId() + " is lost.");
			}
		}
		// A null record only triggers the size checks and is never queued.
		if (record != null) {
			try { queue.put(record); } catch (InterruptedException ex) {}
		}
	}

}
