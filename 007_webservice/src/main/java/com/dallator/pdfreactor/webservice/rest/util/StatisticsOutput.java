package com.dallator.pdfreactor.webservice.rest.util;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.util.StreamOutputAdapter;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

/**
 * A helper class for passing the result of a statistics task to the response.
 * The conversion manager converts the given configuration and statistics
 * directly into the response stream.
 */
public class StatisticsOutput extends AbstractConversionOutput {


  private final WebserviceData.WebserviceConfiguration configuration;
  private final StatisticsRecord statistics;


  public StatisticsOutput(ConversionManager conversionManager, WebserviceData.WebserviceConfiguration configuration, StatisticsRecord statistics) {
    super(conversionManager);
    this.configuration = configuration;
    this.statistics = statistics;
  }


  /* (non-Javadoc)
   * @see javax.ws.rs.core.StreamingOutput#write(java.io.OutputStream)
   */
  public void write(OutputStream output) throws IOException, WebApplicationException {
    conversionManager.convertToStream(configuration, statistics, new StreamOutputAdapter(output));
  }


}
