package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.context.StatisticsContext;

/**
 * Interface for a plugin that processes conversion statistics.
 */
public interface StatisticsPlugin extends Plugin {

	/**
	 * 
	 * @param context
	 *            the statistics to process
	 * @param incremental
	 *            if <code>true</code>, the statistics are incremental information
	 * @throws Exception
	 */
	void process(StatisticsContext context, boolean incremental) throws Exception;
}
