package com.dallator.pdfreactor.webservice.conversion;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.util.ConfigurationRequest;
import com.dallator.pdfreactor.webservice.util.LicenseUtils;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceInfo;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.ConfigurationProcessorProvider;

/**
 * Creates conversion tasks and reports their results, info and progress.
 *
 */
public class ConversionService {

  private final ConfigurationProcessorProvider configurationProcessor =
      ServiceContext.getProvider(ConfigurationProcessorProvider.class);

  /**
   * Creates a new conversion task for a configuration.
   *
   * @param configuration
   *          the configuration to create the task for
   * @return the task
   */
  public ConversionTask createTask(WebserviceConfiguration configuration)
                                                                         throws InvalidConfigurationFault,
                                                                         NoInputDocumentFault {
    // A filter result of null keeps the unfiltered configuration.
    if (configurationProcessor != null) {
      WebserviceConfiguration processedConfiguration =
                                                     configurationProcessor.filter(configuration);
      if (processedConfiguration != null) {
        configuration = processedConfiguration;
      }
    }

    // a null configuration is rejected even without a plugin
    if (configuration == null) {
      throw FaultFactory.newNoConfigurationFault();
    }

    // Any exception from a plugin's validate becomes an invalid-configuration fault that carries
    // its message.
    if (configurationProcessor != null) {
      try {
        configurationProcessor.validate(configuration);
      } catch (Exception e) {
        throw FaultFactory.newInvalidConfigurationFault(e.getMessage());
      }
    }

    // A configuration with no input document is refused before any task is created.
    if (LicenseUtils.isEmpty((Object) configuration.getDocument())) {
      throw FaultFactory.newNoInputDocumentFault();
    }

    ConversionTask task = ConversionTask.create(new ConfigurationRequest(configuration));

    return task;
  }

  public WebserviceResult getFullResult(ConversionTask task)
                                                            throws UnprocessableConfigurationFault,
                                                            DocumentNotFoundFault {
    // A full result is the partial result plus the document and the document array.
    WebserviceResult result = task.getRequest().toPartialResult();

    result.setDocument(task.getDocument());
    result.setDocumentArray(task.getDocumentArray());
    return result;
  }

  public WebserviceResult getPartialResult(ConversionTask task)
                                                               throws UnprocessableConfigurationFault,
                                                               DocumentNotFoundFault {
    return task.getRequest().toPartialResult();
  }

  public WebserviceInfo getInfo(ConversionTask task) {
    return task.getRequest().toInfo();
  }

  public WebserviceProgress getProgress(ConversionTask task) {
    WebserviceProgress progress = new WebserviceProgress();

    // Fills the shared request data first, then overrides progress, log and finished state from
    // the task.
    task.getRequest().setData(progress);
    progress.setProgress(getProgressPercent(task));
    progress.setLog(task.getLog());
    progress.setFinished(isFinished(task));
    return progress;
  }

  /**
   * Gets the percent value of the progress of this task. Never returns 100 for unfinished jobs,
   * and never something else for finished jobs.<br>
   * <br>
   * The format is in percent, so between 0 and 100.
   *
   * @return the percent value
   */
  public int getProgressPercent(ConversionTask task) {
    if (isFinished(task)) {
      return 100;
    } else {
      // Caps at 99 so that 100 means finished and nothing else. For example, 0.997 gives 99.
      return Math.min((int) (task.getProgress() * 100), 99);
    }
  }

  /**
   * Checks whether this task has finished.
   *
   * @return true, if the task has finished
   */
  private boolean isFinished(ConversionTask task) {
    return getConversionManager2().isFinished(task);
  }

  private ConversionManager getConversionManager2() {
    return ServiceContext.getConfiguration().getConversionManager();
  }

}
