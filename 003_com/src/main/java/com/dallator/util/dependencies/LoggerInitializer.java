package com.dallator.util.dependencies;

import org.slf4j.LoggerFactory;

class LoggerInitializer {

	/**
	 * Initializes SLF4J logging by requesting a logger. Linkage errors and
	 * exceptions raised by the request are ignored.
	 */	
	public static void initLogger() throws LinkageError, Exception {
		try {
			/* This call might cause an error when dependencies are unsatisfied */
			LoggerFactory.getLogger("com.dallator.martha.Logger");
		} catch (LinkageError|Exception e) {
		}
	}

}
