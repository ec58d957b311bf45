/*
 * Streams a conversion result straight into an output stream the caller supplies. The constructor
 * stores a configuration and a statistics record, and each call to write hands both, together with
 * the stream, to the conversion manager kept by the parent writer.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

public class ConversionOutputWriter extends AbstractOutputWriter {

  private final WebserviceData.WebserviceConfiguration configuration;
  private final StatisticsRecord statistics;

  public ConversionOutputWriter(ConversionManager conversionManager, WebserviceData.WebserviceConfiguration configuration, StatisticsRecord statistics) {
    super(conversionManager);
    this.configuration = configuration;
    this.statistics = statistics;
  }

  @Override
  public void write(OutputStream stream) throws IOException, WebApplicationException {
    // The output is written into the given stream as the conversion runs, so no result object is
    // returned and nothing is buffered here.
    conversionManager.convertToStream(configuration, statistics, stream);
  }

}
