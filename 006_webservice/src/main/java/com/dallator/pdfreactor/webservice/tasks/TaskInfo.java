package com.dallator.pdfreactor.webservice.tasks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Descriptor for java.lang.Runnables that should be run as background tasks
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskInfo {
	
	/**
	 * Friendly name of the task (used in logs)
	 * @return Task name
	 */
	String name();
	
	/**
	 * Whether the task's log messages are only written when the service's debug option is set to true
	 * @return Should the task only be logged in debug mode
	 */
	boolean verbose() default false;
}
