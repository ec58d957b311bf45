package com.dallator.pdfreactor.webservice.rest.util;

import com.dallator.pdfreactor.webservice.ConversionManager;

import javax.ws.rs.core.StreamingOutput;

/**
 * Base class for streaming output that is written by a conversion manager.
 */
public abstract class AbstractConversionOutput implements StreamingOutput {


  protected final ConversionManager conversionManager;


  public AbstractConversionOutput(ConversionManager conversionManager) {
    this.conversionManager = conversionManager;
  }


}
