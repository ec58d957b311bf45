package com.dallator.pdfreactor.webservice.conversion;

import com.dallator.pdfreactor.api.ApiException;
import com.dallator.pdfreactor.api.ApiHolder;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.PluginRegistry;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.configuration.settings.DisableSystemFontsSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.FontDirectoriesSetting;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.LogLevel;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceExceedingContent;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.ConfigurationProcessorPlugin;
import com.dallator.pdfreactor.webservice.util.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

/**
 * Contains logic to perform a task and return its result.<br/>
 * Validates the provided configuration and creates a {@link ConversionTask},
 * which has all parameters set and is ready to be run.<br/>
 * After the task has been run, it can be turned into a
 * {@linkplain WebserviceResult result object} via {@link #buildResult(ConversionTask)}.
 *
 */
public class Converter {
  
  /** Settings of the Web Service and its plugins */
  private final ConfigurationManager settings;
  
  /** The license key, may be null. */
  private final String licenseKey;
  
  /** Optional: An instance contributed by the plugin system */
  private final ConfigurationProcessorPlugin processor;
  
  
  /**
   * Creates a new <code>Converter</code> ready to process tasks
   * @param license
   *          The license key for the PDFreactor library the Web Service expects
   *          to have
   */
  public Converter(String license) {
    this.settings = PluginRegistry.getConfiguration();
    this.licenseKey = license;
    this.processor = PluginRegistry.getPlugin(ConfigurationProcessorPlugin.class);
  }

  /**
   * Validates the provided configuration and creates a {@link ConversionTask},
   * which has all parameters set and is ready to be run.
   * 
   * @param config
   *          The configuration object from the webservice request
   * @return A {@link ConversionTask} that is ready to be run.
   * @throws InvalidConfigurationFault
   *           If the input configuration can not be used for the conversion.
   * @throws NoInputDocumentFault 
   *           No valid input document has been provided.
   */
  public ConversionTask convert(WebserviceConfiguration config) throws InvalidConfigurationFault, NoInputDocumentFault {
    
    // The plugin filter runs before the null check, so it may supply a configuration when the
    // request had none; a null result from the filter keeps the input unchanged.
    if(processor != null) {
      WebserviceConfiguration filtered = processor.filter(config);
      if(filtered != null) config = filtered;
    }
    
    if (config == null) {
      throw FaultFactory.newNoConfigurationFault();
    }
    
    // Any exception from plugin validation, checked or not, is reported to the client as an
    // invalid configuration with the same message.
    if(processor != null) {
      try{
        processor.validate(config);
      }
      catch (Exception e) {
        throw FaultFactory.newInvalidConfigurationFault(e.getMessage());
      }
    }
    
    if(Utils.isEmpty(config.getDocument())) {
      throw FaultFactory.newNoInputDocumentFault();
    }

    // A fresh engine instance per call, so settings from one request never leak into another.
    PDFreactor process = new PDFreactor();
    
    boolean logEnabled = config.getEnableDebugMode() != null && config.getEnableDebugMode();

    ApiHolder api = new ApiHolder(PDFreactor.class);
    
    UUID uniqueId = UUID.randomUUID();
    
    // Apply settings from conversion configuration
    try {
      // Request settings are applied first and the service settings after, so the service settings
      // win where both set the same property.
      api.apply(process, config);
    }
    catch (ApiException e) { 
      throw FaultFactory.newInvalidConfigurationFault(e.getMessage());
    }    

    // Apply settings of the Web Service and its plugins
    applySettings(process);
    
    // Default level 4 maps to Level.OFF in Utils.levelFromCode, so nothing is logged unless the
    // request asks for a level.
    int level = 4;
    
    // Each Boolean is null-checked before unboxing; a missing output format or flag means a
    // single-image document.
    boolean multiImageDoc = config.getOutputFormat() != null && config.getOutputFormat().getMultiImage() != null
        && config.getOutputFormat().getMultiImage();
    
    if(config.getLogLevel() != null) {
      level = (Integer) api.getEnumValue(LogLevel.class, config.getLogLevel());
    }
    
    // The applied configuration is attached to the output only in debug mode, encoded as UTF-8.
    if (logEnabled && api.getLog() != null) {
      process.addAttachment(api.getLog().getBytes(Charset.forName("UTF-8")), null, "Config.xml", "Config");
    }
    
    return new ConversionTask(
        uniqueId,
        process,
        level,
        config.getDocument(),
        config.getKeepDocument(),
        multiImageDoc
        );
  }

  /** 
   * Builds a result object from a {@link ConversionTask}.
   */
  public WebserviceResult buildResult(ConversionTask task) throws UnprocessableConfigurationFault {
    // Copies the task's outcome field by field; the task is expected to have been run already.
    WebserviceResult result = new WebserviceResult();
      
    result.setDocument(task.getDocumentBytes());
    
    result.setDocumentArray(task.getPages());
    
    result.setNumberOfPages(task.getPageCount());
    result.setNumberOfPagesLiteral(task.getTotalPages());
    
    result.setLog(task.getLog());
   
    result.setError(task.getErrorMessage());
    
    result.setExceedingContents(WebserviceExceedingContent.createArray(task.getExceedingContents()));
    
    return result;
  }
  
  // Apply settings of the Web Service and its plugins
  private void applySettings(PDFreactor process) {
    
    // A null license leaves the engine's own license handling untouched.
    if(licenseKey != null) process.setLicenseKey(licenseKey);
    
    if(settings.getEmailParameter() != null) {
      process.setFontCachePath(settings.getEmailParameter() + File.separator + "font.dat");
    }

    // Font caching is only ever switched off here, never on, so the engine default stays when the
    // flag is false.
    if (settings.isSecureParameter()) {
      process.setCacheFonts(!settings.isSecureParameter());
    }

    if(settings.isDebugParameter()) {
      process.setDisableFontRegistration(settings.isDebugParameter());
    }
    
    // Both parameter lookups assume the settings always hold these two entries; a null value means
    // the setting is unset.
    List<String> fontDirectories = (List<String>) settings.getParameter(FontDirectoriesSetting.class).getValue();

    if (fontDirectories != null) {
      for(String directory : fontDirectories) {
          process.addFontDirectory(directory);
      }   
    }
    
    Boolean disableSystemFonts = (Boolean) settings.getParameter(DisableSystemFontsSetting.class).getValue();
          
    if (disableSystemFonts != null) {
      process.setDisableSystemFonts(disableSystemFonts);
    }
      
  }

   

 

}
