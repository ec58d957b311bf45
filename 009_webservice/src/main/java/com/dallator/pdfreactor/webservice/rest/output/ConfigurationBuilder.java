package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.Resource;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.WebApplicationException;

/**
 * Helper class to allow additional information to be passed with a conversion request
 * that will be added to the {@link WebserviceConfiguration} before entering the actual conversion processing. 
 */
public class ConfigurationBuilder {

    /**
     * Parsed once in the constructor; every with-method mutates this same instance, and build
     * returns it without copying.
     */
    private final WebserviceConfiguration configuration;
    
    public ConfigurationBuilder(String configuration) throws WebApplicationException {
        super();
        try {
            // The JSON string is encoded as UTF-8 before unmarshalling; a parse IOException
            // becomes a WebApplicationException.
            this.configuration = WebserviceToolkit.unmarshalConfigurationFromJson(new ByteArrayInputStream(configuration.getBytes(WebserviceToolkit.UTF_8)));
        } catch (IOException e) {
            throw new WebApplicationException(e);
        }
    }

    /**
     * Sets the document of the configuration.
     */
    public ConfigurationBuilder withDocument(String document) {
        // Null arguments leave the existing value unchanged, so the builder only ever overrides.
        if (document != null) {
            configuration.setDocument(document);
        }
        return this;
    }
    
    /**
     * Sets the PDFreactor license key of the configuration.
     */
    public ConfigurationBuilder withLicenseKey(String licenseKey) {
        if (licenseKey != null) {
            configuration.setLicenseKey(licenseKey);
        }
        return this;
    }

    /**
     * Adds style sheets to the configuration.
     */
    public ConfigurationBuilder withUserStyleSheets(String... styleSheet) {
        configuration.setUserStyleSheets(toResources(configuration.getUserStyleSheets(), styleSheet));
        return this;
    }
    
    /**
     * Adds scripts to the configuration.
     */
    public ConfigurationBuilder withUserScripts(String... script) {
        configuration.setUserScripts(toResources(configuration.getUserScripts(), script));
        return this;
    }

    /**
     * Adds documents for merging into the configuration.
     */
    public ConfigurationBuilder withMergeDocuments(byte[]... data) {
        configuration.setMergeDocuments(toBinaryResources(configuration.getMergeDocuments(), data));
        return this;
    }

    /**
     * Sets the data of the output intent, if the configuration has one.
     */
    public ConfigurationBuilder withOutputIntentData(byte[] data) {
        // Data is dropped when the configuration has no output intent; no intent is created for
        // it.
        if (data != null && configuration.getOutputIntent() != null) {
            configuration.getOutputIntent().setData(data);
        }
        return this;
    }

    /**
     * Build the extended configuration.
     */
    public WebserviceConfiguration build() {
        return configuration;
    }

    /**
     * The Object[] cast passes the array as the varargs array itself rather than as a single
     * element.
     */
    private Resource[] toResources(Resource[] resources, String... content) {
        return appendResources(resources, false, (Object[])content);
    }
    
    private Resource[] toBinaryResources(Resource[] resources, byte[]... content) {
        return appendResources(resources, true, (Object[])content);
    }
    
    /**
     * New resources come first and existing ones follow, so adding [c] to [a, b] gives [c, a, b].
     */
    private Resource[] appendResources(Resource[] resources, boolean binary, Object... content) {
        if (content != null && content.length > 0) {
            List<Resource> data = new ArrayList<Resource>();
            for (Object c : content) {
                Resource r = new Resource();
                if (binary) {
                    r.setData((byte[])c);
                } else {
                    r.setContent((String)c);
                }
                data.add(r);
            }
            // Null or empty existing resources are replaced by the new ones alone.
            if (resources == null || resources.length == 0) {
                return data.toArray(new Resource[data.size()]);
            } else {
                data.addAll(Arrays.asList(resources));
                return data.toArray(new Resource[data.size()]);
            }
        } else {
            // With no content, the original array, even null, is returned unchanged.
            return resources;
        }
    }

}
