/*
 * Server parameter "threadPoolSize", which defaults to twice the service concurrency, capped at
 * 16. A configured value must parse to an integer from 1 to 1,000,000.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name = "threadPoolSize", unit = Unit.AMOUNT)
public class ThreadPoolSizeParameter extends ConfigurationParameter<Integer> {

  @Override
  protected Integer getDefaultValue() {
    // For example, concurrency 4 gives 8, and concurrency 10 gives 20, which is capped to 16.
    return Math.min(WebserviceContext.getConcurrency() * 2, 16);
  }

  @Override
  public Integer getValue() throws Exception {
    // Text that is not an integer fails here with a NumberFormatException.
    Integer number = Integer.parseInt(getStringValue());
    if(number <= 0) {
      throw new ConfigurationParameterException("Number must be positive integer.");
    } else if(number > 1000000) {
      throw new ConfigurationParameterException("Number must be 1 Million or less.");
    } else {
      return number;
    }
  }
}
