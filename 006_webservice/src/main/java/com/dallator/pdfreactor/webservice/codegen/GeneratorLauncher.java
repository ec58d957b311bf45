/*
 * Runs each client source generator in turn, each with the same target directory and its own
 * version number. Options come from command-line arguments of the form "--name value", each given
 * as a single argument. targetPath and globalVersion are read once and cached, and each language's
 * version is the global version plus that language's own option.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.clientgen.DotNetClientWriter;
import com.dallator.pdfreactor.webservice.clientgen.JavaClientGenerator;
import com.dallator.pdfreactor.webservice.clientgen.JavaScriptClientWriter;
import com.dallator.pdfreactor.webservice.clientgen.NodeJsSourceWriter;
import com.dallator.pdfreactor.webservice.clientgen.PerlGenerator;
import com.dallator.pdfreactor.webservice.clientgen.PhpClientGenerator;
import com.dallator.pdfreactor.webservice.clientgen.PythonCliGenerator;
import com.dallator.pdfreactor.webservice.clientgen.PythonClientGenerator;
import com.dallator.pdfreactor.webservice.clientgen.RubyGenerator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GeneratorLauncher {

	/**
	 * Option names without their leading dashes, mapped to their values.
	 */
	private final Map<String, String> options;

	public static void main(String[] args) {
		Map<String, String> parsed = new HashMap<String, String>();
		for (String arg : args) {
			// Name and value must share one argument, separated by a space, as in "--php 2";
			// arguments not starting with -- are ignored.
			String[] parts = arg.split(" ");
			if (parts[0].startsWith("--")) {
				parsed.put(parts[0].substring(2).trim(), parts[1].trim());
			}
		}
		new GeneratorLauncher(parsed).generateAll();
	}

	/**
	 * Both are cached on first use, and -1 marks globalVersion as not yet read.
	 */
	private String targetPath = null;
	private int globalVersion = -1;

	private GeneratorLauncher(Map<String, String> options) {
		this.options = options;
	}

	private String getTargetPath() {
		if (targetPath == null) {
			targetPath = options.get("targetPath");
			if (targetPath == null) {
				// By default, the working directory plus the two subdirectories below, with a
				// trailing separator.
				targetPath = new File("").getAbsolutePath() + File.separator
						+ "PDFreactor" + File.separator + "soap" + File.separator;
			}
		}
		return targetPath;
	}

	private int getGlobalVersion() {
		if (globalVersion < 0) {
			try {
				// A missing or non-numeric value gives 0.
				globalVersion = Integer.parseInt(options.get("globalVersion"));
			} catch (Exception ex) {
				globalVersion = 0;
			}
		}
		return globalVersion;
	}

	/**
	 * For example, --globalVersion 3 and --php 1 give PHP version 4; a language without its own
	 * option gets the global version.
	 */
	private int getVersion(String name) {
		int offset = 0;
		try {
			offset = Integer.parseInt(options.get(name));
		} catch (Exception ex) {
			offset = 0;
		}
		return getGlobalVersion() + offset;
	}

	/**
	 * Generators run one after another, so an exception from one stops those that follow it.
	 */
	public void generateAll() {
		// JavaScript.
		WebServiceCodeGenerator.create(JavaScriptClientWriter.class,
				getTargetPath(), getVersion("javascript")).run();
		// PHP.
		WebServiceCodeGenerator.create(PhpClientGenerator.class,
				getTargetPath(), getVersion("php")).run();
		// Python.
		WebServiceCodeGenerator.create(PythonClientGenerator.class,
				getTargetPath(), getVersion("python")).run();
		// Ruby.
		WebServiceCodeGenerator.create(RubyGenerator.class, getTargetPath(),
				getVersion("ruby")).run();
		// Perl.
		WebServiceCodeGenerator.create(PerlGenerator.class, getTargetPath(),
				getVersion("perl")).run();
		// Cli.
		WebServiceCodeGenerator.create(PythonCliGenerator.class, getTargetPath(), getVersion("cli")).run();
		// Java.
		WebServiceCodeGenerator.create(JavaClientGenerator.class,
				getTargetPath(), getVersion("java")).run();
		// NET.
		WebServiceCodeGenerator.create(DotNetClientWriter.class,
				getTargetPath(), getVersion("dotnet")).run();
		// Node JS.
		WebServiceCodeGenerator.create(NodeJsSourceWriter.class,
				getTargetPath(), getVersion("nodejs")).run();
	}

}
