/*
 * Turns incoming HTTP requests into conversion records and passes those records to optional
 * authentication and statistics providers and to lifecycle listener sets. Both providers are
 * looked up once in the constructor, and a null provider means that step does nothing. Listener
 * sets are looked up again on every notify call. A record made by createRestConversion or
 * createSoapConversion is what the authenticate, notify and processStatistics methods take. Every
 * event and statistics object is built by the context's event factory.
 */
package com.dallator.pdfreactor.webservice.statistics;

import com.dallator.pdfreactor.webservice.WebserviceContext;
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

public class ConversionTracker {
	/**
	 * Request headers read by createConversion. The forwarded-for value replaces the peer address,
	 * and the other two fill the user id and a second user agent.
	 */
	private final static String forwardedForHeader = "X-Forwarded-For";
	private final static String roUserHeader = "X-RO-User";
	private final static String roUserAgentHeader = "X-RO-User-Agent";
	/**
	 * Null when the context has no such provider, which turns statistics or authentication into a
	 * no-op.
	 */
	private final StatisticsProvider statisticsProvider;
	private final AuthenticationProvider authenticationProvider;
	/**
	 * Counts records made by this instance. Being atomic, concurrent requests get distinct
	 * suffixes, and the first suffix is 1.
	 */
	private AtomicLong requestCounter = new AtomicLong(0);

	public ConversionTracker() {
		this.statisticsProvider = WebserviceContext.getProvider(StatisticsProvider.class);
		this.authenticationProvider = WebserviceContext.getProvider(AuthenticationProvider.class);
	}

	/**
	 * Returns true when there is no provider or when processing succeeds. Any exception is logged
	 * with the conversion id and reported as false instead of being thrown.
	 */
	public boolean processStatistics(ConversionRecord conversionRecord, boolean cancelledOrCrashed) {
		if (statisticsProvider != null) {
			try {
				statisticsProvider.process(eventFactory().createStatisticsInfo(conversionRecord, cancelledOrCrashed));
			} catch (Exception e) {
				WebserviceContext.getLogger().warning("Cound not process statistics record for conversion " + conversionRecord.getConversionInfo().getId() + ": " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Same as the two-argument form with cancelledOrCrashed set to false.
	 */
	public boolean processStatistics(ConversionRecord conversionRecord) {
		return processStatistics(conversionRecord, false);
	}

	/**
	 * Exceptions from the provider reach the caller. With no provider, every record passes.
	 */
	public void authenticate(ConversionRecord conversionRecord) throws Exception {
		if (authenticationProvider != null) {
			authenticationProvider.authenticate(conversionRecord.getUserInfo());
		}
	}

	/**
	 * A null record sends nothing. The conversion id given to the factory is always null here.
	 */
	public void notifyConversionRequested(ConversionRecord conversionRecord) {
		if (conversionRecord != null) {
			Set<ConversionRequestedListener> listeners = WebserviceContext.getListeners(ConversionRequestedListener.class);
			if (listeners != null) {
				for (ConversionRequestedListener listener : listeners) {
					// The factory is called inside the loop, so each listener gets its own event
					// object.
					listener.onConversionRequested(eventFactory().createConversionEvent(conversionRecord, null));
				}
			}
		}
	}

	/**
	 * Skips a null record, and the metadata argument is not read.
	 */
	public void notifyConversionQueued(String conversionId, ConversionRecord conversionRecord, ConversionMetadata conversionMetadata) {
		if (conversionRecord != null) {
			Set<ConversionQueuedListener> listeners = WebserviceContext.getListeners(ConversionQueuedListener.class);
			if (listeners != null) {
				for (ConversionQueuedListener listener : listeners) {
					listener.onConversionQueued(eventFactory().createConversionEvent(conversionRecord, conversionId));
				}
			}
		}
	}

	/**
	 * Unlike the requested, queued and removed notices, this one does not check conversionRecord
	 * for null and hands it to the factory as is.
	 */
	public void notifyConversionStarted(String conversionId, ConversionRecord conversionRecord, ConversionMetadata conversionMetadata) {
		// Looked up on each call, unlike the providers, which are cached at construction.
		Set<ConversionStartedListener> listeners = WebserviceContext.getListeners(ConversionStartedListener.class);
		if (listeners != null) {
			for (ConversionStartedListener listener : listeners) {
				listener.onConversionStarted(eventFactory().createConversionEvent(conversionRecord, conversionId));
			}
		}
	}

	public void notifyConversionFinished(String conversionId, ConversionRecord conversionRecord, ConversionMetadata conversionMetadata) {
		Set<ConversionFinishedListener> listeners = WebserviceContext.getListeners(ConversionFinishedListener.class);
		if (listeners != null) {
			for (ConversionFinishedListener listener : listeners) {
				listener.onConversionFinished(eventFactory().createConversionEvent(conversionRecord, conversionId));
			}
		}
	}

	public void notifyConversionRemoved(String conversionId, ConversionRecord conversionRecord, ConversionMetadata conversionMetadata) {
		if (conversionRecord != null) {
			Set<ConversionRemovedListener> listeners = WebserviceContext.getListeners(ConversionRemovedListener.class);
			if (listeners != null) {
				for (ConversionRemovedListener listener : listeners) {
					listener.onConversionRemoved(eventFactory().createConversionEvent(conversionRecord, conversionId));
				}
			}
		}
	}

	/**
	 * Like the started notice, this does not check conversionRecord for null.
	 */
	public void notifyConversionRestored(String conversionId, ConversionRecord conversionRecord, ConversionMetadata conversionMetadata) {
		Set<ConversionRestoredListener> listeners = WebserviceContext.getListeners(ConversionRestoredListener.class);
		if (listeners != null) {
			for (ConversionRestoredListener listener : listeners) {
				listener.onConversionRestored(eventFactory().createConversionEvent(conversionRecord, conversionId));
			}
		}
	}

	public ConversionRecord createRestConversion(HttpServletRequest request) {
		return createConversion("rest", request);
	}

	public ConversionRecord createSoapConversion(HttpServletRequest request) {
		return createConversion("soap", request);
	}

	private ConversionRecord createConversion(String protocol, HttpServletRequest request) {
		// The id is the context id, a dash and the counter, so the third request with context id
		// "n1" gets "n1-3".
		ConversionRecord conversionRecord = new ConversionRecord(WebserviceContext.getId() + "-" + requestCounter.incrementAndGet());
		String remoteAddr = request.getRemoteAddr();
		// The header is used whole, so a proxy chain such as "a, b" is stored as that full text.
		String forwardedFor = request.getHeader(forwardedForHeader);
		String roUser = request.getHeader(roUserHeader);
		// A proxy-supplied client address takes precedence over the direct peer address
		if (forwardedFor != null) {
			remoteAddr = forwardedFor;
		}
		// Null when the request lacks the user header.
		conversionRecord.getUserInfo().setUserId(roUser);
		conversionRecord.getRequestInfo().setRequestUri(request.getRequestURI());
		conversionRecord.getRequestInfo().setRemoteAddress(remoteAddr);
		conversionRecord.getRequestInfo().setUserAgent(request.getHeader("User-Agent"));
		conversionRecord.getRequestInfo().setRoUserAgent(request.getHeader(roUserAgentHeader));
		conversionRecord.getRequestInfo().setService(protocol);
		// Stamped when the record is created, before any authentication or queuing.
		conversionRecord.getConversionInfo().setRequestDate(new Date());
		return conversionRecord;
	}

	/**
	 * Fetched from the context on each call rather than kept in a field.
	 */
	private EventFactory eventFactory() {
		return WebserviceContext.getInstance().getEventFactory();
	}
}
