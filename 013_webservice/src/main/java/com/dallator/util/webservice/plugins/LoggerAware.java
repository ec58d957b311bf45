package com.dallator.util.webservice.plugins;

import java.util.logging.Logger;

/**
 * If a plugin implements this interface, it will receive the plugin's logger.
 * 
 */
public interface LoggerAware {

    /**
     * Called once during registration, before any OnLoad method runs.
     */
    void setLogger( Logger logger );
    
}
