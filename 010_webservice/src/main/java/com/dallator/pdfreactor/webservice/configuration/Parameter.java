/*
 * Base for one typed configuration setting. initialize finds the raw string from the first source
 * that has it, asks the subclass to parse it, and records the parsed value, its source, any error
 * and a finished log sentence. Subclasses supply the default and the parsing, using the protected
 * helpers that read rawValue. Afterwards callers read getValueOrDefault or its string, boolean and
 * int forms, which fall back to the default when parsing failed or nothing was set. logResult
 * writes the stored description, so initialize must run first.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.webservice.AbstractWebservice;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public abstract class Parameter<T> {

	private static final String PREFIX = PDFreactor.class.getSimpleName().toUpperCase() + "_";
	private static final String PACKAGE_PREFIX = AbstractWebservice.class.getPackage().getName() + ".";
	private static final String USER_FILE_SOURCE = "user properties file";
	private static final String DEFAULT_FILE_SOURCE = "default properties file";
	private static final String INIT_PARAMETER_SOURCE = "init parameter";
	private static final String SYSTEM_PROPERTY_SOURCE = "system property";
	private static final String ENVIRONMENT_SOURCE = "environment variable";

	/**
	 * Set during initialize. value stays null when no source was found or parsing failed, so
	 * getValueOrDefault then returns defaultValue.
	 */
	private String rawValue = null;
	private String source = null;
	private T defaultValue = null;
	private T value = null;
	private String description = null;
	private String errorMessage = null;

	public void initialize(final ServletContext context, final Logger logger, final ConfigurationFiles files) {
		String SystemPropertyValue = null;
		String EnvironmentValue = null;
		// For a parameter named "port", the system property and qualified init parameter key is
		// "com.dallator.pdfreactor.webservice.port" and the environment variable is
		// "PDFREACTOR_PORT".
		String name = PACKAGE_PREFIX + getName();
		String env = PREFIX + getName().toUpperCase();
		// Lookup failures, such as a SecurityException, are ignored and the source counts as
		// unset.
		try {
			SystemPropertyValue = System.getProperty(name);
		} catch (Exception ignored) {}
		try {
			EnvironmentValue = System.getenv(env);
		} catch (Exception ignored) {}

		// Sources by precedence: user file, system property, environment, init parameter, default file
		if (files.hasUserProperty(getName())){
			Object raw = files.getUserProperties().getProperty(getName());
			if (raw != null) {
				rawValue = raw.toString();
				source = USER_FILE_SOURCE;
			}
		} else {
			if (SystemPropertyValue != null) {
				rawValue = SystemPropertyValue;
				source = SYSTEM_PROPERTY_SOURCE;
			} else if (EnvironmentValue != null) {
				rawValue = EnvironmentValue;
				source = ENVIRONMENT_SOURCE;
			} else if (context != null && (context.getInitParameter(name) != null || context.getInitParameter(getName()) != null)) {
				String raw = context.getInitParameter(name);
				if (raw == null) {
					raw = context.getInitParameter(getName());
				}
				if (raw != null) {
					rawValue = raw;
					source = INIT_PARAMETER_SOURCE;
				}
			} else if (files.hasDefaultProperty(getName())){
				Object raw = files.getDefaultProperties().getProperty(getName());
				if (raw != null) {
					rawValue = raw.toString();
					source = DEFAULT_FILE_SOURCE;
				}
			}
		}
		defaultValue = getDefaultValue();
		T computedValue = null;
		// Parsing runs only when some source supplied a string; otherwise value stays null and the
		// default is used.
		if (rawValue != null) {
			try {
				computedValue = parseValue();
			} catch (IllegalArgumentException iae) {
				// An InvalidValueException with a message is shown as written, ending with a
				// period. Any other IllegalArgumentException, such as NumberFormatException,
				// becomes a generic message that quotes the raw text, e.g. "Invalid value
				// ('abc').".
				StringBuilder sb = new StringBuilder();
				if (iae instanceof InvalidValueException && iae.getMessage() != null) {
					sb.append(iae.getMessage());
					if (!iae.getMessage().endsWith(".")) {
						sb.append(".");
					}
				} else {
					sb.append("Invalid value");
					sb.append(" ('");
					sb.append(rawValue);
					sb.append("').");
				}
				// For enum-typed parameters the allowed constants are appended in declaration
				// order, lower-cased and quoted.
				if (getDefaultValue().getClass().isEnum()) {
					sb.append(" Allowed values: ");
					for (int i = 0; i < getDefaultValue().getClass().getEnumConstants().length; ++i) {
						Object o = getDefaultValue().getClass().getEnumConstants()[i];
						if (i > 0) {
							sb.append(", ");
						}
						sb.append("'");
						sb.append(o.toString().toLowerCase());
						sb.append("'");
					}
					sb.append(".");
				}
				errorMessage = sb.toString();
			} catch (Exception e) {
				errorMessage = e.getMessage();
			}
		}
		value = computedValue;
		StringBuilder sbDescription = new StringBuilder();
		sbDescription.append("Parameter '");
		sbDescription.append(getName());
		sbDescription.append("' ");
		// Builds the log line, e.g. "Parameter 'port' configured with Integer '8080' (source:
		// environment variable)". Enums are reported as String, and Iterables as List with each
		// element quoted.
		if (value != null) {
			sbDescription.append("configured with ");
			if (value.getClass().isEnum()) {
				sbDescription.append(String.class.getSimpleName());
			} else if (value instanceof Iterable) {
				sbDescription.append("List");
			} else {
				sbDescription.append(value.getClass().getSimpleName());
			}
			if (value instanceof Iterable) {
				sbDescription.append(" ");
				int i = 0;
				for (Object o : (Iterable<?>)value) {
					if (i++ > 0) {
						sbDescription.append(", ");
					}
					sbDescription.append("'");
					sbDescription.append(o.toString());
					sbDescription.append("'");
				}
			} else {
				sbDescription.append(" '");
				sbDescription.append(value.toString().toLowerCase());
				sbDescription.append("'");
			}
			if (source != null) {
				sbDescription.append(" (source: ");
				sbDescription.append(source);
				sbDescription.append(")");
			}
		} else {
			if (errorMessage != null) {
				sbDescription.append("incorrectly configured ");
				if (source != null) {
					sbDescription.append("(source: ");
					sbDescription.append(source);
					sbDescription.append(").");
				}
				sbDescription.append(" Reason: ");
				sbDescription.append(errorMessage);
			} else {
				sbDescription.append("not configured.");
			}
			if (defaultValue != null) {
				sbDescription.append(" Using default value '");
				sbDescription.append(defaultValue.toString().toLowerCase());
				sbDescription.append("'.");
			}
		}
		description = sbDescription.toString();
	}

	private ConfigParameter getConfigAnnotation() {
		return getClass().getAnnotation(ConfigParameter.class);
	}

	/**
	 * Returns the annotation's hidden flag; without an annotation the result is false, so
	 * logResult logs the parameter in every case.
	 */
	private boolean isLogWhenUnset() {
		ConfigParameter annotation = getConfigAnnotation();
		if (annotation != null) {
			return annotation.hidden();
		}
		return false;
	}

	/**
	 * Splits rawValue on the regex, trims each piece and drops empty ones, so "a; ;b:c" gives [a,
	 * b, c]. Returns null instead of an empty list when nothing remains.
	 */
	private List<String> splitValues(String separator) {
		List<String> list = new LinkedList<String>();
		for (String item : getRawValue().split(separator)) {
			if (item != null && item.trim().length() > 0) {
				list.add(item.trim());
			}
		}
		return list.size() > 0 ? list : null;
	}

	protected abstract T getDefaultValue();

	protected abstract T parseValue() throws Exception;

	protected final String getRawValue() {
		return rawValue;
	}

	/**
	 * Resolves rawValue against the process working directory, as java.io.File does for relative
	 * paths.
	 */
	protected final String getAbsolutePath() {
		return new File(getRawValue()).getAbsolutePath();
	}

	protected final String getUpperValue() {
		return getRawValue() != null ? getRawValue().toUpperCase() : null;
	}

	protected final List<String> getListValue() {
		return splitValues("[;:]");
	}

	/**
	 * Thrown from parseValue so that its own message is shown instead of the generic invalid-value
	 * text.
	 */
	public static class InvalidValueException extends IllegalArgumentException {

		public InvalidValueException(String s) {
			super(s);
		}
	}

	public String getName() {
		ConfigParameter annotation = getConfigAnnotation();
		if (annotation != null) {
			return annotation.name();
		}
		return getClass().getSimpleName();
	}

	public T getValueOrDefault() {
		return value != null ? value : defaultValue;
	}

	public String getValueString() {
		return getValueOrDefault() != null ? getValueOrDefault().toString() : null;
	}

	/**
	 * Both methods convert through the string form of the value or default; when neither exists
	 * they return false and 0.
	 */
	public boolean getBooleanValue() {
		return getValueOrDefault() != null ? Boolean.parseBoolean(getValueString()) : false;
	}

	public int getIntValue() {
		return getValueOrDefault() != null ? Integer.parseInt(getValueString()) : 0;
	}

	/**
	 * Non-hidden parameters are logged in every case, including unset and wrongly configured ones.
	 */
	public void logResult(Logger logger) {
		// Hidden parameters are only logged when set to a value other than the default
		if (!isLogWhenUnset() || (isLogWhenUnset() && (value != null && (defaultValue == null || !defaultValue.equals(value))))) {
			logger.config(description);
		}
	}
}
