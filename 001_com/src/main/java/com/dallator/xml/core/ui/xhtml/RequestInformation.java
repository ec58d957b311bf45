package com.dallator.xml.core.ui.xhtml;

import org.xml.sax.InputSource;

/**
 * Carries information for a request. Contains the input source.
 */
public class RequestInformation {

    private InputSource inputSource = null;
    
    public RequestInformation(InputSource source) {
        inputSource = source;
    }
    
    /**
     * Leaves the input source null, so getInputSource() returns null.
     */
    public RequestInformation() {
    
    }
    
    public InputSource getInputSource() {
        return inputSource;
    }
    
}
