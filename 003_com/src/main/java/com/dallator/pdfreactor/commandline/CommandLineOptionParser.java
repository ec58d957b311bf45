package com.dallator.pdfreactor.commandline;

import com.dallator.apache.commons.cli.CommandLine;
import com.dallator.apache.commons.cli.DefaultParser;
import com.dallator.apache.commons.cli.Options;
import com.dallator.apache.commons.cli.ParseException;

import java.util.Properties;

/**
 * Parses the command line, accepting the legacy camel-case long option names (such as "--pageOrder") for
 * their kebab-case names ("--page-order") and recording the first legacy name used.
 */
public class CommandLineOptionParser extends DefaultParser {

	private String legacyOptionUsed;

	@Override
	public CommandLine parse(Options options, String[] arguments, Properties properties, boolean stopAtNonOption)
			throws ParseException {
		legacyOptionUsed = null;
		String[] args = arguments == null ? null : arguments.clone();
		for (int i = 0; args != null && i < args.length; i++) {
			String token = args[i];
			if ("--".equals(token)) {
				break;
			}
			if (token == null || !token.startsWith("-")) {
				continue;
			}
			int eq = token.indexOf('=');
			String optionToken = eq < 0 ? token : token.substring(0, eq);
			String name = optionToken.replaceFirst("^--?", "");
			if (name.isEmpty() || options.hasOption(name)) {
				continue;
			}
			String kebab = Option.camelToKebabCase(name);
			if (!kebab.equals(name) && options.hasLongOption(kebab)) {
				args[i] = "--" + kebab + (eq < 0 ? "" : token.substring(eq));
				if (legacyOptionUsed == null) {
					legacyOptionUsed = optionToken;
				}
			}
		}
		return super.parse(options, args, properties, stopAtNonOption);
	}

	/**
	 * Returns the first legacy camel-case option name of the last parse, as given (with its dashes), or null.
	 */
	public String getLegacyOptionUsed() {
		return legacyOptionUsed;
	}
}
