/*
 * Runs server commands on a cached thread pool and allows at most one unfinished command per
 * command class. submit and cancel both synchronize on the object returned by getLock, so other
 * code can coordinate with them through it.
 */
package com.dallator.pdfreactor.webservice.management.control;

import com.dallator.pdfreactor.webservice.management.commands.ServerCommand;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskManager2 {
	/**
	 * Holds the latest command per class. Finished entries stay until a new submit replaces them
	 * or cancel removes them.
	 */
	private final Map<Class<? extends ServerCommand>, ServerCommand> tasks;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Object lock;
	
	public TaskManager2() {
		super();
		tasks = new HashMap<Class<? extends ServerCommand>, ServerCommand>();
		lock = new Object();
	}

	public boolean submit(ServerCommand command) {
		synchronized (getLock()) {
			ServerCommand currentTask = tasks.get(command.getClass());
			
			// only one unfinished task per command class
			if (currentTask == null || 
			    currentTask.getFuture() == null ||
			    currentTask.getFuture().isDone()) {
				Future<?> future = executor.submit(command);
				tasks.put(command.getClass(), command.setFuture((Future<ServerCommand>) future));
				return true;
			} else
				return false;
		}
	}

	/**
	 * Calls onCancel before cancel, then forgets the entry; a class with no entry is ignored.
	 */
	public void cancel(Class<? extends ServerCommand> commandClass) {
		synchronized (getLock()) {
			if (tasks.get(commandClass) != null) { 
				tasks.get(commandClass).onCancel();				
				tasks.get(commandClass).cancel();
				tasks.remove(commandClass);
			}
		}
	}
	
	public Object getLock() {
		return lock;
	}
}
