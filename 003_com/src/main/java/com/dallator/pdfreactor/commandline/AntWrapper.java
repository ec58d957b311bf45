/*
 * Ant task that collects attribute values through its setters and, on execute, copies them onto a
 * new Runner and its options. Each string attribute is applied only when it was set, so unset ones
 * keep the Runner's own defaults. The three boolean flags are always passed, and are false when
 * unset. A failure while loading the style sheet or the license is printed and skipped, and the
 * remaining settings are still applied.
 */
package com.dallator.pdfreactor.commandline;

import com.dallator.util.StreamUtils;
import com.dallator.util.url.UrlUtils;

import java.io.InputStreamReader;
import java.util.logging.Level;

import org.apache.tools.ant.Task;
import com.dallator.w3c.css.sac.InputSource;

/**
 * Ant task to use PDFreactor.
 */
public class AntWrapper extends Task {

	/**
	 * All of these stay null until Ant calls the matching setter; execute treats null as "not
	 * given".
	 */
	private String cli = null, input = null, output = null, styleUrl = null, licensePath = null;
	private String debug = null, fontDirectory = null;
	private boolean disableFontCache = false, addBookmarks = false, addLinks = false;

	public void setCli(String cli) {
		this.cli = cli;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public void setStyleURL(String styleUrl) {
		this.styleUrl = styleUrl;
	}

	public void setLicensePath(String licensePath) {
		this.licensePath = licensePath;
	}

	public void setDebug(String level) {
		this.debug = level;
	}

	/**
	 * @param fontDirectory
	 *            the local font directory
	 */
	public void setFontdirectory(String fontDirectory) {
		this.fontDirectory = fontDirectory;
	}

	public void setDisablefontcache(boolean disableFontCache) {
		this.disableFontCache = disableFontCache;
	}

	public void setAddbookmarks(boolean addBookmarks) {
		this.addBookmarks = addBookmarks;
	}

	public void setAddlinks(boolean addLinks) {
		this.addLinks = addLinks;
	}

	@Override
	public void execute() {
		// A fresh Runner is built on every execute call, so nothing carries over from an earlier
		// run except what these fields still hold.
		Runner runner = new Runner();

		if (input != null) {
			runner.setInput(input);
		}

		if (output != null) {
			runner.setOutput(output);
		}

		if (styleUrl != null) {
			try {
				// The location goes through UrlUtils.toURL before use; any failure here drops only
				// the style sheet.
				InputSource source = new InputSource(UrlUtils.toURL(styleUrl).toString());
				runner.getOptions().addUserStyleSheet(source);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (licensePath != null) {
			try {
				String license = StreamUtils.readToString(
						new InputStreamReader(UrlUtils.openStream(licensePath)));
				runner.getOptions().setLicenseKey(license);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Matching ignores case and accepts aliases, e.g. "WARN" gives Level.WARNING and "debug"
		// gives Level.FINER; an unknown value leaves the log level untouched.
		if (debug != null) {
			if (debug.equalsIgnoreCase("off")) {
				runner.setLogLevel(Level.OFF);
			} else if (debug.equalsIgnoreCase("severe") || debug.equalsIgnoreCase("fatal")) {
				runner.setLogLevel(Level.SEVERE);
			} else if (debug.equalsIgnoreCase("warning") || debug.equalsIgnoreCase("warn")) {
				runner.setLogLevel(Level.WARNING);
			} else if (debug.equalsIgnoreCase("info")) {
				runner.setLogLevel(Level.INFO);
			} else if (debug.equalsIgnoreCase("config")) {
				runner.setLogLevel(Level.CONFIG);
			} else if (debug.equalsIgnoreCase("fine")) {
				runner.setLogLevel(Level.FINE);
			} else if (debug.equalsIgnoreCase("finer") || debug.equalsIgnoreCase("debug")) {
				runner.setLogLevel(Level.FINER);
			} else if (debug.equalsIgnoreCase("finest")) {
				runner.setLogLevel(Level.FINEST);
			} else if (debug.equalsIgnoreCase("all")) {
				runner.setLogLevel(Level.ALL);
			}
		}

		if (fontDirectory != null) {
			runner.getOptions().setFontDirectory(fontDirectory);
		}
		// The disablefontcache attribute ends up in setDisableFontRegistration.
		runner.getOptions().setDisableFontRegistration(disableFontCache);
		runner.getOptions().setAddBookmarks(addBookmarks);
		runner.getOptions().setAddLinks(addLinks);

		runner.setArguments(getCliArguments());
	}

	private String[] getCliArguments() {
		if (cli != null) {
			// Splits on each single space, so "-a  -b" yields three tokens with an empty one in
			// the middle; null means no cli attribute was given.
			return cli.split(" ");
		}
		return null;
	}

}
