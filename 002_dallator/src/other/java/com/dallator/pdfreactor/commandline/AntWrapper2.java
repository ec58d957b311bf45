package com.dallator.pdfreactor.commandline;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.util.StreamUtils;
import com.dallator.util.urlhandler.UrlUtil;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An Ant task that is itself a PDFreactor. Attributes configure the renderer directly, and execute
 * renders src into dest.
 */
public class AntWrapper2 extends PDFreactor {

    private String src      = null;
    private String dest     = null;

    private String debugOutput = null;
    private String licensePath = null;
    
    public void setSrc(String src) {
        this.src = src;
    }
    
    public void setDest(String dest) {
        this.dest = dest;
    }
    
    public void setStyleSheet(String styleSheetURL) {
    	try {
    		// A URL-based user stylesheet for the "print" media.
    		addUserStyleSheet(null, "print", "", UrlUtil.toUrl(styleSheetURL).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void setXSLTStyleSheet(String styleSheetURL) {
    	try {
    		addXSLTStyleSheet( null, styleSheetURL );
		} catch (Exception e) {
			e.printStackTrace();
		}
    }    
    
    /**
     * Inline CSS text is added as a user stylesheet for "print", with no URL.
     */
    public void setStyle(String style) {
    	addUserStyleSheet(style, "print", "", null);
    }
    
    public void setDebugOutput(String options) {
        this.debugOutput = options;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    @Override
    public void setBaseURL(String base) {
    	try {
			// Relative paths are resolved to absolute URLs before being passed to the base class.
			// On failure the base URL is left unset.
			super.setBaseURL(UrlUtil.toUrl(base).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void setMergeURL(String url) {
    	try {
			super.setMergeURL(UrlUtil.toUrl(url).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void execute() {
		try {
	        // An anonymous logger that does not forward to parent handlers, so output goes only
	        // through the DefaultHandler added below.
	        Logger log = Logger.getAnonymousLogger();
	        log.setUseParentHandlers(false);
	        
	        if (debugOutput != null) {
	        	// Set specified log level
	    		if (debugOutput.equalsIgnoreCase("off") || debugOutput.equalsIgnoreCase("none")) {
	        		log.setLevel(Level.OFF);
	        	} else if (debugOutput.equalsIgnoreCase("severe") || debugOutput.equalsIgnoreCase("fatal")) {
	        		log.setLevel(Level.SEVERE);
	        	} else if (debugOutput.equalsIgnoreCase("warning") || debugOutput.equalsIgnoreCase("warn")) {
	        		log.setLevel(Level.WARNING);
	        	} else if (debugOutput.equalsIgnoreCase("info")) {
	        		log.setLevel(Level.INFO);
	        	} else if (debugOutput.equalsIgnoreCase("config")) {
	        		log.setLevel(Level.CONFIG);
	        	} else if (debugOutput.equalsIgnoreCase("fine")) {
	        		log.setLevel(Level.FINE);
	        	} else if (debugOutput.equalsIgnoreCase("finer") || debugOutput.equalsIgnoreCase("debug")) {
	        		log.setLevel(Level.FINER);
	        	} else if (debugOutput.equalsIgnoreCase("finest")) {
	        		log.setLevel(Level.FINEST);
	        	} else if (debugOutput.equalsIgnoreCase("all")) {
	        		log.setLevel(Level.ALL);
	        	}
	        } else {
	        	// With no debugOutput the level defaults to WARNING. Unrecognized values leave the
	        	// logger's level unset.
	        	log.setLevel(Level.WARNING);
	        }
	        
	        DefaultHandler logHandler = new DefaultHandler( true );
	    	log.addHandler(logHandler);
	    
	        setLogger(log);
	        
	        if (licensePath != null) {
	        	String license = StreamUtils.readToString(new InputStreamReader(UrlUtil.openStream(licensePath)));
	        	setLicenseKey(license);
	        }

	        // dest must be set. All errors, including rendering failures, are only printed and do
	        // not fail the Ant build. The stream is not closed if writing throws.
	        FileOutputStream stream =  new FileOutputStream(dest);
	        stream.write(renderDocumentFromURL(UrlUtil.toUrl(src).toString()));
	        stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
