/*
 * Turns command-line arguments of the form "--key value" into a settings map, then creates and
 * runs each client generator in turn, all writing under one target path. A generator's version is
 * its per-language setting plus the global setting, and either one counts as 0 when it is missing
 * or not an integer. The target path and the global version are each resolved on first use and
 * then cached in fields.
 */
package com.dallator.pdfreactor.webservice.cli;

import com.dallator.pdfreactor.webservice.cli.python.PythonCli;
import com.dallator.pdfreactor.webservice.cli.python.PythonScriptGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper interface to API generators.
 * <p>
 * Supported Languages:
 * <ul>
 * <li>JavaScript</li>
 * <li>PHP</li>
 * <li>Python</li>
 * <li>Ruby</li>
 * <li>Perl</li>
 * <li>CLI</li>
 * <li>Java</li>
 * <li>.NET</li>
 * <li>Node.js</li>
 * </ul>
 */
public class GeneratorLauncher {

	/**
	 * Main method for script execution.
	 *
	 * @param args
	 *            Command line arguments.
	 */
	public static void main(String[] args) {
		Map<String, String> settings = new HashMap<String, String>();

		for (String arg : args) {
			// Each argument is split on its own spaces, so a single argument "--php 2" gives key
			// "php" and value "2". Arguments not starting with "--" are ignored, and a repeated
			// key keeps its last value.
			String[] bites = arg.split(" ");
			if (bites[0].startsWith("--")) {
				String key = bites[0].substring(2).trim();
				String value = "";
				// The remaining pieces are rejoined with single spaces; a key with no value maps
				// to the empty string.
				for (int i = 1; i < bites.length; i++) {
					value += bites[i] + " ";
				}
				settings.put(key, value.trim());
			}
		}

		GeneratorLauncher generator = new GeneratorLauncher(settings);
		generator.generateAll();
	}

	private String targetPath = null;
	/**
	 * -1 means the global version has not been read yet; getGlobalVersion replaces it on first
	 * call.
	 */
	private int globalVersion = -1;
	private final Map<String, String> config;

	private GeneratorLauncher(Map<String, String> config) {
		this.config = config;
	}

	private String getTargetPath() {
		if (targetPath == null) {
			targetPath = config.get("targetPath");
			if (targetPath == null) {
				targetPath = new File("").getAbsolutePath() + File.separator + "PDFreactor" + File.separator + "soap" + File.separator;
			}
		}
		return targetPath;
	}

	private int getGlobalVersion() {
		// A parsed negative value keeps this check true, so the setting is parsed again on every
		// call.
		if (globalVersion < 0) {
			try {
				globalVersion = Integer.parseInt(config.get("globalVersion"));
			} catch (Exception e) {
				globalVersion = 0;
			}
		}
		return globalVersion;
	}

	private int getLanguageVersion(String language) {
		int languageVersion;
		try {
			languageVersion = Integer.parseInt(config.get(language));
		} catch (Exception e) {
			languageVersion = 0;
		}
		// Example: settings "php" = "2" and "globalVersion" = "1" give PHP version 3; a
		// non-numeric "php" counts as 0, giving 1.
		return languageVersion + getGlobalVersion();
	}

	/**
	 * Generate all supported languages.
	 */
	public void generateAll() {
		// Generators run one after another on the calling thread, each with its own freshly
		// created instance and output buffer.
		ApiGenerator.create(JavaScriptClientWriter.class, getTargetPath(), getLanguageVersion("javascript")).run();
		ApiGenerator.create(PhpClientWriter.class, getTargetPath(), getLanguageVersion("php")).run();
		ApiGenerator.create(PythonScriptGenerator.class, getTargetPath(), getLanguageVersion("python")).run();
		ApiGenerator.create(RubyClientWriter.class, getTargetPath(), getLanguageVersion("ruby")).run();
		ApiGenerator.create(PerlGenerator.class, getTargetPath(), getLanguageVersion("perl")).run();
		ApiGenerator.create(PythonCli.class, getTargetPath(), getLanguageVersion("cli")).run();
		ApiGenerator.create(ClientCodeGenerator.class, getTargetPath(), getLanguageVersion("java")).run();
		ApiGenerator.create(DotNetClientGenerator.class, getTargetPath(), getLanguageVersion("dotnet")).run();
		ApiGenerator.create(NodeJsClientGenerator.class, getTargetPath(), getLanguageVersion("nodejs")).run();
	}

	private static void copyFile(File from, File to) {
		try {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(from);
				out = new FileOutputStream(to);

				// Copies in 1 KB chunks until read returns no more bytes; any failure, including
				// opening either file, is printed and swallowed.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
