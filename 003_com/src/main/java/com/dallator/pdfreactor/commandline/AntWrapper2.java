/*
 * Ant task built as a subclass of the legacy renderer. Style sheets, format, base URL and merge
 * URL are applied straight to the renderer as their setters are called. Source, destination, log
 * level, license and image settings are held in fields until execute. execute sets up a private
 * logger, loads the license, opens the destination file, optionally switches to image output, and
 * writes the bytes rendered from the source URL. Every failure is printed and not rethrown, so the
 * build carries on.
 */
package com.dallator.pdfreactor.commandline;

import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.util.StreamUtils;
import com.dallator.util.url.UrlUtils;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ant task to use PDFreactor.
 */
public class AntWrapper2 extends PDFreactor {

	/**
	 * src and dest are read only in execute; a missing dest makes FileOutputStream throw there,
	 * which is caught and printed.
	 */
	private String src = null, dest = null, debugOutput = null, licensePath = null;
	private boolean imgOutput = false;
	/**
	 * Width handed to the image output format; it is used only when imgOutput is true.
	 */
	private int imgWidth = 512;

	public AntWrapper2() {
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public void setStyleSheet(String styleSheet) {
		try {
			// Each call adds one more user style sheet for print media rather than replacing an
			// earlier one.
			addUserStyleSheet(null, "print", "", UrlUtils.toURL(styleSheet).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setXSLTStyleSheet(String xsltStyleSheet) {
		try {
			addXSLTStyleSheet(null, xsltStyleSheet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStyle(String style) {
		addUserStyleSheet(style, "print", "", null);
	}

	public void setFormat(String format) {
		// Only these two exact, case-sensitive names change the conformance; any other value
		// leaves it as it was.
		if (format.equals("PDFA3A")){
			super.setConformance(2);
		} else if(format.equals("PDFA3AUA1")){
			super.setConformance(63);
		}


	}

	public void setDebugOutput(String debugOutput) {
		this.debugOutput = debugOutput;
	}

	public void setLicensePath(String licensePath) {
		this.licensePath = licensePath;
	}

	@Override
	public void setBaseURL(String baseUrl) {
		try {
			// The value is normalized through UrlUtils.toURL before it reaches the renderer; if
			// that fails, the base URL is not set at all.
			super.setBaseURL(UrlUtils.toURL(baseUrl).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setImgOutput(boolean imgOutput) {
		this.imgOutput = imgOutput;
	}

	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	@Override
	public void setMergeURL(String mergeUrl) {
		try {
			super.setMergeURL(UrlUtils.toURL(mergeUrl).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void execute() {
		try {
			Logger logger = Logger.getAnonymousLogger();
			// Records go only to the DefaultHandler added below and not to parent handlers, so
			// nothing is logged twice.
			logger.setUseParentHandlers(false);
			if (debugOutput != null) {
				if (debugOutput.equalsIgnoreCase("off") || debugOutput.equalsIgnoreCase("none")) {
					logger.setLevel(Level.OFF);
				} else if (debugOutput.equalsIgnoreCase("severe") || debugOutput.equalsIgnoreCase("fatal")) {
					logger.setLevel(Level.SEVERE);
				} else if (debugOutput.equalsIgnoreCase("warning") || debugOutput.equalsIgnoreCase("warn")) {
					logger.setLevel(Level.WARNING);
				} else if (debugOutput.equalsIgnoreCase("info")) {
					logger.setLevel(Level.INFO);
				} else if (debugOutput.equalsIgnoreCase("config")) {
					logger.setLevel(Level.CONFIG);
				} else if (debugOutput.equalsIgnoreCase("fine")) {
					logger.setLevel(Level.FINE);
				} else if (debugOutput.equalsIgnoreCase("finer") || debugOutput.equalsIgnoreCase("debug")) {
					logger.setLevel(Level.FINER);
				} else if (debugOutput.equalsIgnoreCase("finest")) {
					logger.setLevel(Level.FINEST);
				} else if (debugOutput.equalsIgnoreCase("all")) {
					logger.setLevel(Level.ALL);
				}
			} else {
				// debug output default level is WARNING 
				logger.setLevel(Level.WARNING);
			}
			logger.addHandler(new DefaultHandler(true));
			setLogger(logger);
			
			if (licensePath != null) {
				String license = StreamUtils.readAllLines(
						new InputStreamReader(UrlUtils.openStream(licensePath)));
				setLicenseKey(license);
			}

			// The destination is created or truncated before rendering starts, so a failed render
			// can leave an empty file behind.
			FileOutputStream os = new FileOutputStream(dest);
			if(imgOutput){
				setOutputFormat(6, imgWidth, -1);
			}
			byte[] content = renderDocumentFromURL(UrlUtils.toURL(src).toString());
			os.write(content);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
