package com.dallator.pdfreactor.commandline;

import com.dallator.util.StreamUtils;
import com.dallator.util.urlhandler.UrlUtil;

import java.io.InputStreamReader;
import java.util.logging.Level;

import org.apache.tools.ant.Task;
import org.w3c.css.sac.InputSource;

/**
 * An Ant task that copies its attributes onto a CommandLineApp and then runs it with the cli
 * string as arguments.
 */
public class AntWrapper extends Task {

    private String cli = null;
    private String input = null;
    private String output = null;

    private String styleUrl = null;

    private String licensePath = null;
    private String debugLevel = null;
    private String fontDirectory = null;
    private boolean disableFontCache = false;
    private boolean addBookmarks = false;
    private boolean addLinks = false;

    public void setCli(String cli) {
        this.cli = cli;
    }
    public void setInput(String src) {
        this.input = src;
    }
    public void setOutput(String dest) {
        this.output = dest;
    }
    public void setStyleURL(String style) {
        this.styleUrl = style;
    }
    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }
    public void setDebug(String debugLevel) {
        this.debugLevel = debugLevel;
    }
    public void setFontdirectory(String fontDirectory) {
        this.fontDirectory = fontDirectory;
    }
	public void setDisablefontcache(boolean disablefontcache) {
		this.disableFontCache = disablefontcache;
	}
	public void setAddbookmarks(boolean addBookmarks) {
		this.addBookmarks = addBookmarks;
	}
	public void setAddlinks(boolean addLinks) {
		this.addLinks = addLinks;
	}

    public void execute() {
        CommandLineApp app = new CommandLineApp();

        if (input != null) {
            app.setInput(input);
        }
        if (output != null) {
            app.setOutput(output);
        }
        
        if (styleUrl != null) {
        	// A bad style URL is printed and skipped. The task still continues.
        	try {
				InputSource inputSource = new InputSource(UrlUtil.toUrl(styleUrl).toString());
	        	app.getPdfReactor().addUserStyleSheet(inputSource);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        if (licensePath != null) {
        	try {
				// The whole license file is read into a string and handed over as the key. Read
				// failures are only printed.
				String license = StreamUtils.readToString(new InputStreamReader(UrlUtil.openStream(licensePath)));
				app.getPdfReactor().setLicenseKey(license);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // Matching ignores case, and "fatal" and "debug" are accepted as aliases. Unknown values
        // leave the log level unchanged.
        if(debugLevel != null) {
        	if (debugLevel.equalsIgnoreCase("off")) {
        		app.setLogLevel(Level.OFF);
        	} else if (debugLevel.equalsIgnoreCase("severe") || debugLevel.equalsIgnoreCase("fatal")) {
        		app.setLogLevel(Level.SEVERE);
        	} else if (debugLevel.equalsIgnoreCase("warning") || debugLevel.equalsIgnoreCase("warn")) {
        		app.setLogLevel(Level.WARNING);
        	} else if (debugLevel.equalsIgnoreCase("info")) {
        		app.setLogLevel(Level.INFO);
        	} else if (debugLevel.equalsIgnoreCase("config")) {
        		app.setLogLevel(Level.CONFIG);
        	} else if (debugLevel.equalsIgnoreCase("fine")) {
        		app.setLogLevel(Level.FINE);
        	} else if (debugLevel.equalsIgnoreCase("finer") || debugLevel.equalsIgnoreCase("debug")) {
        		app.setLogLevel(Level.FINER);
        	} else if (debugLevel.equalsIgnoreCase("finest")) {
        		app.setLogLevel(Level.FINEST);
        	} else if (debugLevel.equalsIgnoreCase("all")) {
        		app.setLogLevel(Level.ALL);
        	}
        }
        
        if (fontDirectory != null) {
            app.getPdfReactor().setFontDirectory(fontDirectory);
        }
        // Font registration and the bookmark and link flags are always applied. When unset, they
        // default to false.
        app.getPdfReactor().setDisableFontRegistration(this.disableFontCache);

        app.getPdfReactor().setAddBookmarks(this.addBookmarks);
        app.getPdfReactor().setAddLinks(this.addLinks);
        
    	// Arguments from cli are applied by run after the settings above. Whether they take
    	// precedence depends on how run handles them.
    	app.run(getCliArgs());
    }

    /**
     * Splits on single spaces only. Quoted arguments with spaces are not supported, and
     * consecutive spaces yield empty arguments. Returns null when cli is unset.
     */
    private String[] getCliArgs() {

    	if(cli != null) {
    		return cli.split(" ");
    	}
		return null;
	}
}
