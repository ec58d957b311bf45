/*
 * Builds non-daemon, normal-priority threads in one thread group per factory, naming each from the
 * manager id, the group name and a suffix from getThreadId.
 */
package com.dallator.util.webservice.utils;

import com.dallator.util.webservice.ApplicationManager;

import java.util.concurrent.ThreadFactory;

public abstract class DefaultThreadFactory implements ThreadFactory {

	private final ThreadGroup workerThreadGroup;
	private final String groupId;

	protected DefaultThreadFactory(ApplicationManager manager, String groupName) {
		this.groupId = manager.getId() + "-" + groupName + "-pool";
		this.workerThreadGroup = new ThreadGroup(groupId);
	}
	
	public Thread newThread(Runnable worker) {
		// A stack size of 0 leaves the JVM default; for example, id m, group worker and suffix 1
		// give m-worker-pool-thread-1.
		Thread thread = new Thread(workerThreadGroup, worker, groupId + "-thread-" + getThreadId(), 0);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.setDaemon(false);
		return thread;
	}
	
	protected abstract String getThreadId();
}
