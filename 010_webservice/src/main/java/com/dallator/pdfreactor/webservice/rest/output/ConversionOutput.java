/*
 * The base for StreamingOutput bodies that get their bytes from a ConversionManager. Subclasses
 * implement write and use the protected manager field.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.ConversionManager;

import javax.ws.rs.core.StreamingOutput;

/**
 * Abstract superclass for streaming REST outputs.
 *
 */
public abstract class ConversionOutput implements StreamingOutput {
    protected final ConversionManager conversionManager;

    public ConversionOutput(ConversionManager conversionManager) {
        this.conversionManager = conversionManager;
    }
}
