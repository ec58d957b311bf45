/*
 * Builds a StatisticsRecord for each incoming REST or SOAP request from its HTTP details, passes
 * it to authentication and to the configured statistics provider, and sends conversion lifecycle
 * events to registered listeners. The statistics and authentication providers are looked up once
 * from ServiceContext in the constructor and may be absent, in which case the matching calls do
 * nothing. Every event and statistics object is built by the EventFactory of the current
 * ServiceContext instance, which is fetched again on each call. One reporter shares a single
 * atomic counter across threads, so each record it creates gets a distinct conversion id.
 */
package com.dallator.pdfreactor.webservice.statistics;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.plugin.AuthenticationProvider;
import com.dallator.pdfreactor.webservice.plugin.ConversionFinishedListener;
import com.dallator.pdfreactor.webservice.plugin.ConversionQueuedListener;
import com.dallator.pdfreactor.webservice.plugin.ConversionRemovedListener;
import com.dallator.pdfreactor.webservice.plugin.ConversionRequestedListener;
import com.dallator.pdfreactor.webservice.plugin.ConversionRestoredListener;
import com.dallator.pdfreactor.webservice.plugin.ConversionStartedListener;
import com.dallator.pdfreactor.webservice.plugin.StatisticsProvider;
import com.dallator.pdfreactor.webservice.plugin.event.EventFactory;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

public class StatisticsReporter {

	/**
	 * Proxy header whose value, when present, replaces the socket address as the client's remote
	 * address.
	 */
	private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

	private static final String RO_USER_AGENT_HEADER = "X-RO-User-Agent";

	/**
	 * Header whose value is copied unchanged into the record's UserInfo as the user id; the id is
	 * null when the request lacks the header.
	 */
	private static final String RO_USER_HEADER = "X-RO-User";

	private final StatisticsProvider statisticsProvider;

	private final AuthenticationProvider authenticationProvider;

	/**
	 * Per-reporter sequence used for conversion ids; it starts at 0 and is incremented before use,
	 * so the first record gets the suffix 1.
	 */
	private AtomicLong conversionCounter;

	public StatisticsReporter() {
		super();

		// Either provider may be null when none is registered; the methods below test for that
		// instead of failing.
		this.statisticsProvider = ServiceContext.getProvider(StatisticsProvider.class);
		this.authenticationProvider = ServiceContext.getProvider(AuthenticationProvider.class);

		this.conversionCounter = new AtomicLong(0);
	}

	/**
	 * Returns false only when building or processing the statistics throws; with no provider, or
	 * after a successful hand-off, it returns true. The removed flag is passed on to the event
	 * factory, so one path serves both ordinary and removal records.
	 */
	public boolean sendStatistics(StatisticsRecord stats, boolean removed) {
		if (this.statisticsProvider != null) {
			try {
				statisticsProvider.process(getEventFactory().createStatisticsInfo(stats, removed));
			} catch (Exception e) {
				// A failure is logged as a warning and turned into a false result, so the
				// exception does not reach the caller.
				ServiceContext.getLogger().warning("Cound not process statistics record for conversion " + stats.getConversionInfo().getId() + ": " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	public boolean recordStatistics(StatisticsRecord stats) {
		return this.sendStatistics(stats, false);
	}

	/**
	 * Passes the record's UserInfo, including the id taken from the X-RO-User header, to the
	 * authentication provider. Any exception it throws propagates to the caller, and with no
	 * provider the method returns without checking anything.
	 */
	public void authenticateConversion(StatisticsRecord stats) throws Exception {
		if (this.authenticationProvider != null) {
			authenticationProvider.authenticate(stats.getUserInfo());
		}
	}

	/**
	 * Each listener gets its own event object, and no conversion id is passed at this stage. A
	 * null record sends nothing.
	 */
	public void notifyConversionRequested(StatisticsRecord statistics) {
		if (statistics != null) {
			EventFactory factory = getEventFactory();
			
			Set<ConversionRequestedListener> requestedListeners = ServiceContext.getListeners2(ConversionRequestedListener.class);
			if (requestedListeners != null) {
				for (ConversionRequestedListener listener : requestedListeners) {
					listener.onConversionRequested(factory.createConversionEvent(statistics, null));
				}
			}
		}
	}

	public void notifyConversionQueued(String conversionId, StatisticsRecord statistics, ConversionMetadata metadata) {
		if (statistics != null) {
			EventFactory factory = getEventFactory();
			
			Set<ConversionQueuedListener> queuedListeners = ServiceContext.getListeners2(ConversionQueuedListener.class);
			if (queuedListeners != null) {
				for (ConversionQueuedListener listener : queuedListeners) {
					listener.onConversionQueued(factory.createConversionEvent(statistics, conversionId));
				}
			}
		}
	}

	/**
	 * Builds events without testing statistics for null, passing the record straight to the
	 * factory.
	 */
	public void notifyConversionStarted(String conversionId, StatisticsRecord statistics, ConversionMetadata metadata) {
		EventFactory factory = getEventFactory();
				
		Set<ConversionStartedListener> startedListeners = ServiceContext.getListeners2(ConversionStartedListener.class);
		if (startedListeners != null) {
			for (ConversionStartedListener listener : startedListeners) {
				listener.onConversionStarted(factory.createConversionEvent(statistics, conversionId));
			}
		}
	}

	public void notifyConversionFinished(String conversionId, StatisticsRecord statistics, ConversionMetadata metadata) {
		EventFactory factory = getEventFactory();
				
		Set<ConversionFinishedListener> finishedListeners = ServiceContext.getListeners2(ConversionFinishedListener.class);
		if (finishedListeners != null) {
			for (ConversionFinishedListener listener : finishedListeners) {
				listener.onConversionFinished(factory.createConversionEvent(statistics, conversionId));
			}
		}
	}

	public void notifyConversionRemoved(String conversionId, StatisticsRecord statistics, ConversionMetadata metadata) {
		if (statistics != null) {
			EventFactory factory = getEventFactory();		
			
			Set<ConversionRemovedListener> removedListeners = ServiceContext.getListeners2(ConversionRemovedListener.class);
			if (removedListeners != null) {
				for (ConversionRemovedListener listener : removedListeners) {
					listener.onConversionRemoved(factory.createConversionEvent(statistics, conversionId));
				}
			}
		}
	}

	public void notifyConversionRestored(String conversionId, StatisticsRecord statistics, ConversionMetadata metadata) {
		EventFactory factory = getEventFactory();
			
		Set<ConversionRestoredListener> restoredListeners = ServiceContext.getListeners2(ConversionRestoredListener.class);
		if (restoredListeners != null) {
			for (ConversionRestoredListener listener : restoredListeners) {
				listener.onConversionRestored(factory.createConversionEvent(statistics, conversionId));
			}
		}
	}

	public StatisticsRecord createRestStatistics(HttpServletRequest request) {
        return this.createStatistics("rest", request);
    }

    public StatisticsRecord createSoapStatistics(HttpServletRequest request) {
        return this.createStatistics("soap", request);
    }

    private StatisticsRecord createStatistics(String service, HttpServletRequest request) {
        // Example: with the counter at 4, this record's id is the ServiceContext id, a hyphen and
        // 5. The atomic increment keeps ids distinct when requests arrive concurrently.
        StatisticsRecord statistics = new StatisticsRecord(ServiceContext.getId2() + "-" + conversionCounter.incrementAndGet());
        String remoteAddr = request.getRemoteAddr();
        String forwardedAddr = request.getHeader(FORWARDED_FOR_HEADER);
        String roUser = request.getHeader(RO_USER_HEADER);
        // The X-Forwarded-For value is taken whole, so a comma-separated proxy chain is stored as
        // one string.
        if (forwardedAddr != null) {
            remoteAddr = forwardedAddr;
        }
        statistics.getUserInfo().setUserId(roUser);
        statistics.getClientInfo().setRequestUri(request.getRequestURI());
        statistics.getClientInfo().setRemoteAddress(remoteAddr);
        statistics.getClientInfo().setUserAgent(request.getHeader("User-Agent"));
        statistics.getClientInfo().setRoUserAgent(request.getHeader(RO_USER_AGENT_HEADER));
        statistics.getClientInfo().setService(service);
        // The request date is stamped when the record is created, before any conversion work is
        // done.
        statistics.getConversionInfo().setRequestDate(new Date());

        return statistics;
    }

	private EventFactory getEventFactory() {
		return ServiceContext.getInstance().getEventFactory();
	}
}
