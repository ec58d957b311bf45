package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.api.ApiException;
import com.dallator.pdfreactor.api.ApiHolder;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.configuration.settings.DisableSystemFontsSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.FontDirsSetting;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This data class represents a PDFreactor webservice conversion job. It either holds the input configuration of a
 * new conversion or the metadata of a previously started one, see {@link #keepDocument}.
 */
public class ConversionJob {

	private final UUID                                jobId;
	private final boolean                             debugMode;
	private final boolean                             multiImage;
	private final boolean                             keepDocument;
	private final Date                                timestamp;
    private final Set<Integer>                        pageNumbers;
    private final WebserviceData.WebserviceConfiguration configuration;
    private final ConversionMetadata                  metadata;
    private final ConfigurationManager                serviceConfiguration;
    private PDFreactor                                pdfReactor = null;
    private int                                       logLevel = 0;

    /**
     * Creates a new job with the given input data <code>configuration</code>.
     *
     * @param configuration the job input data
     */
    public ConversionJob(final WebserviceData.WebserviceConfiguration configuration) {
        // A job built from input data gets a fresh random id and the current time; the page
        // numbers and metadata stay null.
        this.jobId = UUID.randomUUID();
        this.timestamp = new Date();
        // The Boolean options may be null, and null counts as false, so a missing flag never
        // throws.
        debugMode = (configuration.getEnableDebugMode() != null && configuration.getEnableDebugMode().booleanValue());
        multiImage = configuration.getOutputFormat() != null && configuration.getOutputFormat().getMultiImage() != null && configuration.getOutputFormat().getMultiImage().equals(Boolean.TRUE);
        keepDocument = configuration.getKeepDocument() != null && configuration.getKeepDocument().equals(Boolean.TRUE);
        this.configuration = configuration;
        this.pageNumbers = null;
        this.metadata = null;
        this.serviceConfiguration = ServiceContext.getConfiguration();
	}

    /**
     * Creates a job from the metadata of a previously started conversion.
     *
     * @param jobId the id of the previously started job
     * @param pageNumbers the page numbers selected to be converted
     * @param metadata the metadata of the previously started job
     */
    public ConversionJob(final UUID jobId, final Set<Integer> pageNumbers, final ConversionMetadata metadata) {
        this.jobId = jobId;
        // The timestamp comes from the stored metadata, so it keeps the original start time rather
        // than the time of this call.
        this.timestamp = new Date(metadata.getTimestamp());
        this.pageNumbers = pageNumbers;
        this.multiImage = metadata.isMultiImage();
        this.keepDocument = metadata.isKeepDocument();
        this.metadata = metadata;
        // Debug mode is not stored in the metadata, so a rebuilt job always reports false.
        this.debugMode = false;
        this.configuration = null;
        this.serviceConfiguration = null;
    }

	public UUID getJobId() {
		return jobId;
	}

	public boolean isMultiImage() {
		return multiImage;
	}

	public boolean isKeepDocument() {
		return keepDocument;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public PDFreactor getPdfReactor() {
		return pdfReactor;
	}

	public String getDocument() {
	    if (configuration != null) {
	        return configuration.getDocument();
	    }

	    // else: there is no configuration attached (job created from metadata)
		return null;
	}

	public Date getTimestamp() {
		return timestamp;
	}

    public ConversionMetadata getMetadata() {
        return metadata;
    }

    public Set<Integer> getPageNumbers() {
        return pageNumbers;
    }

    /**
     * Setups the PDFreactor instance reflecting all the properties provided with this job.
     */
    public void configure() {
		pdfReactor = new PDFreactor();
		ApiHolder api = new ApiHolder(PDFreactor.class);
		try {
			// Any invalid property in the input data is rethrown as an InvalidConfigurationFault
			// carrying the API message.
			api.apply(pdfReactor, configuration);
		}
		catch (ApiException e) {
			throw FaultFactory.newInvalidConfigurationFault(e.getMessage());
		}
		applyFontSettings(pdfReactor);
		// check the log level, default is 4
		logLevel = 4;
		if (configuration.getLogLevel() != null) {
		    logLevel = (Integer) api.getEnumValue(WebserviceData.LogLevel.class, configuration.getLogLevel());
		}
		// finally, add configuration file as attachment in debug mode
		if (debugMode && api.getLog() != null) {
			pdfReactor.addAttachment(api.getLog().getBytes(Charset.forName("UTF-8")), null, "Config.xml", "Config");
		}
	}

    /**
     * This does nothing when there is no service configuration. Font directories are added in list
     * order, and a null list or a null system-font flag leaves the defaults.
     */
    public void applyFontSettings(final PDFreactor pdfReactor) {
        if (serviceConfiguration == null) {
            return;
        }
        if (serviceConfiguration.getInstallPath() != null) {
            pdfReactor.setLicenseKey(serviceConfiguration.getInstallPath());
        }
        if (serviceConfiguration.getProductName() != null) {
            pdfReactor.setFontCachePath(serviceConfiguration.getProductName() + File.separator + "font.dat");
        }
        if (serviceConfiguration.isVerbose()) {
            pdfReactor.setCacheFonts(!serviceConfiguration.isVerbose());
        }
        if (serviceConfiguration.isProductionMode()) {
            pdfReactor.setDisableFontRegistration(serviceConfiguration.isProductionMode());
        }
        List<String> fontDirectories = serviceConfiguration.getOption(FontDirsSetting.class).getValue();
        if (fontDirectories != null) {
            for (String directory : fontDirectories) {
                pdfReactor.addFontDirectory(directory);
            }
        }
        Boolean disableSysFonts = serviceConfiguration.getOption(DisableSystemFontsSetting.class).getValue();
        if (disableSysFonts != null) {
            pdfReactor.setDisableSystemFonts(disableSysFonts);
        }
    }
}
