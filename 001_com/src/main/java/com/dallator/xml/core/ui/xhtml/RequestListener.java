package com.dallator.xml.core.ui.xhtml;

/**
 * A request listener may react upon performed requests.
 */
public interface RequestListener {

    /**
     * Gets notified when a request has been performed.
     * @param information The information associated with the request.
     */
    public void requestPerformed(RequestInformation information);
    
}
