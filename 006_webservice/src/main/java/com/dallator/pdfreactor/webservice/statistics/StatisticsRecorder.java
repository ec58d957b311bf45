/*
 * Builds statistics records for incoming REST and SOAP requests and passes finished records to a
 * statistics plugin. The plugin is looked up once, in the constructor. If none is found,
 * createRecord returns null and processRecord does nothing and reports success. Record ids come
 * from the service instance id plus a counter that each recorder shares across threads. Client
 * details come from the servlet request, and an X-Forwarded-For header, when present, replaces the
 * remote address.
 */
package com.dallator.pdfreactor.webservice.statistics;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.plugin.StatisticsPlugin;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

public class StatisticsRecorder {

  private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";
  private static final String RO_USER_AGENT_HEADER = "X-RO-User-Agent";

  private final StatisticsPlugin plugin;

  /**
   * An AtomicLong lets concurrent requests get distinct sequence numbers without locking. The
   * first record gets 1.
   */
  private AtomicLong counter = new AtomicLong(0);

  public StatisticsRecorder() {
    plugin = ServiceContext.getPlugin(StatisticsPlugin.class);
  }

  /**
   * Returns false only when the plugin throws. The exception is logged as a warning and is not
   * passed on, so a statistics failure never breaks the request. When there is no plugin it
   * returns true.
   */
  public boolean processRecord(StatisticsRecord record, boolean sync) {
    if (plugin != null) {
      try {
        plugin.process(ServiceContext.getInstance().getContextFactory().createStatisticsContext(record), sync);
      } catch (Exception exception) {
        ServiceContext.getLogger().warning("Cound not process statistics record for conversion "
            + record.getConversionInfo().getId() + ": " + exception.getMessage());
        return false;
      }
    }
    return true;
  }

  /**
   * Submits the record with sync set to false. The sync flag is passed unchanged to the plugin's
   * process method.
   */
  public boolean submitRecord(StatisticsRecord record) {
    return processRecord(record, false);
  }

  public StatisticsRecord createRestRecord(HttpServletRequest request) {
    return createRecord("rest", request);
  }

  public StatisticsRecord createSoapRecord(HttpServletRequest request) {
    return createRecord("soap", request);
  }

  /**
   * Returns null when no plugin is installed, so callers must allow a null record.
   */
  private StatisticsRecord createRecord(String service, HttpServletRequest request) {
    if (plugin != null) {
      // For example, instance id "a" and a counter at 4 give the id "a-5".
      StatisticsRecord record = new StatisticsRecord(ServiceContext.getInstanceId() + "-" + counter.incrementAndGet());

      String address = request.getRemoteAddr();
      String forwardedFor = request.getHeader(FORWARDED_FOR_HEADER);
      if (forwardedFor != null) {
        address = forwardedFor;
      }
      record.getClientInfo().setRequestUri(request.getRequestURI());
      record.getClientInfo().setRemoteAddress(address);
      record.getClientInfo().setUserAgent(request.getHeader("User-Agent"));
      record.getClientInfo().setRoUserAgent(request.getHeader(RO_USER_AGENT_HEADER));
      record.getClientInfo().setService(service);
      record.getConversionInfo().setRequestDate(new Date());

      return record;
    }
    return null;
  }

}
