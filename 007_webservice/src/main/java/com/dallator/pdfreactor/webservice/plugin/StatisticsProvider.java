/*
 * Provider contract whose single method receives a StatisticsInfo and may throw any exception.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.event.StatisticsInfo;
import com.dallator.util.webservice.plugins.Provider;

@Provider
public interface StatisticsProvider {
	void process(StatisticsInfo statisticsInfo) throws Exception;
}
