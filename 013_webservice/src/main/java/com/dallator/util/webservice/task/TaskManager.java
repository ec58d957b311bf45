/*
 * Collects Worker tasks, then runs each on its own thread of a fixed pool and stops them all
 * together; add must come before init, and init before destroy.
 */
package com.dallator.util.webservice.task;

import com.dallator.util.webservice.ApplicationManager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TaskManager {

    private final List<Worker> workerTaskList = new LinkedList<Worker>();

    private ExecutorService commandExecutorService;

    public TaskManager(final ApplicationManager applicationManager) {
    }

    public void add(final Worker task) {
        workerTaskList.add(task);
    }

    public void init() {
        // Pool size equals the worker count so each submitted worker gets a dedicated thread;
        // newFixedThreadPool rejects zero, so at least one worker must be added first.
        commandExecutorService = Executors.newFixedThreadPool(workerTaskList.size());
        for (final Worker task: workerTaskList) {
            commandExecutorService.submit(task);
        }
    }

    public void destroy() {
        // shutdownNow interrupts the running workers, which ends their loops; up to 10 seconds are
        // then allowed for them to finish.
        commandExecutorService.shutdownNow();
        try {
            commandExecutorService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // ignored...
        }
    }

}
