/*
 * Builds conversion tasks from client configurations and turns a task's metadata, output and
 * status into the result, info and progress objects sent back to clients. createJob passes the
 * configuration through an optional configuration processor, first filtering and then validating
 * it, before it checks for an input document and creates the task. The result and info methods
 * only read the task's metadata. Progress and the finished flag are looked up afresh on each call
 * through the conversion manager held by the webservice context.
 */
package com.dallator.pdfreactor.webservice.results;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.clients.ConversionContext;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceInfo;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.ConfigurationProcessorProvider;

public class WebserviceFacade {

  //================ Instance Data ====================

  private final ConfigurationProcessorProvider configurationProcessor;

  //================ Constructor ======================

  public WebserviceFacade() {
    // The provider may be absent; the field then stays null and createJob skips both filtering and
    // validation.
    configurationProcessor = (ConfigurationProcessorProvider) WebserviceContext.getProvider2(ConfigurationProcessorProvider.class);
  }

  //================ Own (Public) =====================

  public ConversionTask createJob(WebserviceData.WebserviceConfiguration configuration) throws InvalidConfigurationFault, NoInputDocumentFault {
    if (configurationProcessor != null) {
      // A null returned by filter keeps the caller's configuration instead of replacing it.
      WebserviceData.WebserviceConfiguration filtered = configurationProcessor.filter(configuration);
      if (filtered != null) {
        configuration = filtered;
      }
    }

    // This check runs after filtering, so a null input passes only if the processor's filter
    // returns a non-null configuration.
    if (configuration == null) {
      throw FaultFactory.newNoConfigurationFault();
    }

    if (configurationProcessor != null) {
      // validate the input data
      try {
        configurationProcessor.validate(configuration);
      } catch (Exception e) {
        // Any exception from validate becomes an InvalidConfigurationFault that keeps only its
        // message, not the cause.
        throw FaultFactory.newInvalidConfigurationFault(e.getMessage());
      }
    }

    // The document check comes after validation, so a configuration that is both invalid and
    // missing its document reports the validation fault.
    if (WebserviceUtils.isEmpty((Object) configuration.getDocument())) {
      throw FaultFactory.newNoInputDocumentFault();
    }


    return ConversionTask.create(new ConversionContext(configuration));

  }

  public WebserviceResult toFullResult(ConversionTask task) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
    // The full result is the partial result from the metadata plus the document as bytes and as an
    // array.
    WebserviceResult result = task.getMetadata().toPartialResult();
    result.setDocument(task.getDocumentBytes());
    result.setDocumentArray(task.getDocumentArray());
    return result;
  }

  public WebserviceResult toPartialResult2(ConversionTask task) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
    return task.getMetadata().toPartialResult();
  }

  public WebserviceInfo toInfo2(ConversionTask task) {
    return task.getMetadata().toInfo();
  }

  public WebserviceProgress toProgress(ConversionTask task) {
    WebserviceProgress progress = new WebserviceProgress();
    // setData fills the shared metadata fields first, and the progress-specific values are set
    // after it.
    task.getMetadata().setData(progress);
    progress.setProgress(getProgressPercent(task));
    progress.setLog(task.getLogSnapshot());
    progress.setFinished(isFinished(task));
    return progress;
  }


  // --------------- Querying ---------------

  public int getProgressPercent(ConversionTask task) {
    if (isFinished(task)) {
      return 100;
    } else {
      // While the task is unfinished the value is capped at 99, so only a finished task reports
      // 100; for example, a raw progress of 0.999 gives 99, and so does 1.0.
      return Math.min((int) (task.getProgress() * 100), 99);
    }
  }

  // --------------- Status -----------------

  private boolean isFinished(ConversionTask task) {
    // No state is cached, so every call asks the current conversion manager.
    return getConversionManager2().isFinished(task);
  }

  // =============== Own (Private) ============

  private ConversionManager getConversionManager2() {
    return WebserviceContext.getConfiguration2().getConversionManager();
  }

}
