/*
 * Declares Jackson mix-in signatures for Configuration: when registered as its mix-in, the
 * JsonIgnore marks tell Jackson to skip the two document setters, the page-order setter and the
 * logger setter during binding.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallator.pdfreactor.Configuration;

import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * Abstract Mixin class for {@link Configuration}.
 * 
 */
public abstract class ConfigurationMixIn {

    @JsonIgnore
    public abstract Configuration setDocument(byte[] xmlSource);
    @JsonIgnore
    public abstract Configuration setDocument(InputSource is);
    @JsonIgnore
    public abstract Configuration setPageOrder(Configuration.PageOrder pageOrder);
    @JsonIgnore
    public abstract Logger setLogger(java.util.logging.Logger logger);
    
}
