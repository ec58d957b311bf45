package com.dallator.util.jclclone;

/**
 * Limited log factory without dependency on Apache JCL.
 */
public abstract class LogFactory {

	/**
	 * Gets logger by context class.
	 * 
	 * @param context
	 *            the context class
	 * @return the logger
	 */
	public static Log getLog(Class<?> context) {
		// A null class gives a null ID, and an anonymous class has an empty simple name; neither
		// adds an ID prefix.
		return getLog(context == null ? null : context.getSimpleName());
	}

	/**
	 * Gets logger by context name.
	 * 
	 * @param context
	 *            the context name
	 * @return the logger
	 */
	public static Log getLog(String context) {
		// Each call returns a new instance; nothing is cached.
		return new LogImpl(context);
	}
}
