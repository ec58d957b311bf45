/*
 * Base class for one configurable setting: init finds the setting's raw text in one of several
 * sources, lets the subclass parse it, and records a value, an error and a status line. Subclasses
 * supply getDefault and parseValue, and may use the raw-value and splitting helpers inside
 * parseValue. After init, getValue returns the parsed value or falls back to the default, and
 * logStatus writes the status line that init prepared. The setting's name comes from its
 * ConfigProperty annotation, or from the class's simple name when the annotation is absent.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.webservice.AbstractWebservice;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public abstract class ConfigurationOption<T> {

	/**
	 * Evaluates to "PDFREACTOR_", so an option named foo is read from the environment variable
	 * PDFREACTOR_FOO.
	 */
	private final static String PREFIX = PDFreactor.class.getSimpleName().toUpperCase() + "_";
	/**
	 * The package name of AbstractWebservice plus a dot; an option named foo is read from the
	 * system property and init parameter with this prefix in front of foo.
	 */
	private final static String PACKAGE_PREFIX = AbstractWebservice.class.getPackage().getName() + ".";
	private final static String USER_PROPERTIES_SOURCE = "user properties file";
	private final static String DEFAULT_PROPERTIES_SOURCE = "default properties file";
	private final static String INIT_PARAMETER_SOURCE = "init parameter";
	private final static String SYSTEM_PROPERTY_SOURCE = "system property";
	private final static String ENVIRONMENT_VARIABLE_SOURCE = "environment variable";

	private String rawValue = null;
	private String source = null;
	private T defaultValue = null;
	private T value = null;
	private String status = null;
	private String error = null;

	/**
	 * Thrown by parseValue to supply its own message; init then uses that message in place of the
	 * generic "Invalid value" text.
	 */
	public static class InvalidValueException extends IllegalArgumentException {
		public InvalidValueException(String message) {
			super(message);
		}
	}

	/**
	 * Must be called before getValue or logStatus, since value, defaultValue and status are only
	 * set here.
	 */
	public void init(ServletContext context, Logger logger, PropertiesLoader properties) {
		// prepare values
		T parsedValue = null;
		String contextValue = null;
		String systemProperty = null;
		String systemEnv = null;
		final String PACKAGE_KEY = PACKAGE_PREFIX + getName();
		final String SYSTEM_KEY = PREFIX + getName().toUpperCase();
		// determine raw value
		try {
			systemProperty = System.getProperty(PACKAGE_KEY);
		} catch (Exception e) {
			// do nothing
		}
		try {
			systemEnv = System.getenv(SYSTEM_KEY);
		} catch (Exception e) {
			// do nothing
		}
		// Precedence, first match wins: user properties file, system property, environment
		// variable, servlet init parameter (prefixed key before the bare name), then default
		// properties file. When no source has the name, rawValue stays null and parseValue is not
		// called.
		if (properties.hasUserProperty(getName())) {
			Object value = properties.getUserProperties().getProperty(getName());
			if (value != null) {
				rawValue = value.toString();
				source = USER_PROPERTIES_SOURCE;
			}
		} else if (systemProperty != null) {
			rawValue = systemProperty;
			source = SYSTEM_PROPERTY_SOURCE;
		} else if (systemEnv != null) {
			rawValue = systemEnv;
			source = ENVIRONMENT_VARIABLE_SOURCE;
		} else if (context != null && (context.getInitParameter(PACKAGE_KEY) != null || context.getInitParameter(getName()) != null)) {
			contextValue = context.getInitParameter(PACKAGE_KEY);
			if (contextValue == null) {
				contextValue = context.getInitParameter(getName());
			}
			if (contextValue != null) {
				rawValue = contextValue;
				source = INIT_PARAMETER_SOURCE;
			}
		} else if (properties.hasDefaultProperty(getName())) {
			Object value = properties.getDefaults().getProperty(getName());
			if (value != null) {
				rawValue = value.toString();
				source = DEFAULT_PROPERTIES_SOURCE;
			}
		}
		// find default
		defaultValue = getDefault();
		// calculate value
		if (rawValue != null) {
			// With no raw value or a failed parse, value stays null, so getValue returns the
			// default.
			try {
				parsedValue = parseValue();
			} catch (IllegalArgumentException e) {
				// Reached for IllegalArgumentException, which includes NumberFormatException and
				// InvalidValueException. Example: raw text 'abc' without a custom message gives
				// "Invalid value ('abc')."; a custom message "Too big" becomes "Too big.".
				StringBuilder errorDetail = new StringBuilder();
				if (e instanceof InvalidValueException && e.getMessage() != null) {
					errorDetail.append(e.getMessage());
					if (!e.getMessage().endsWith(".")) {
						errorDetail.append(".");
					}
				} else {
					errorDetail.append("Invalid value");
					errorDetail.append(" ('");
					errorDetail.append(rawValue);
					errorDetail.append("').");
				}
				// Allowed values are only listed when the default is a non-null enum.
				if (defaultValue != null && defaultValue.getClass().isEnum()) {
					// create list of available values
					errorDetail.append(" Allowed values: ");
					for (int i = 0; i < getDefault().getClass().getEnumConstants().length; i++) {
						if (i > 0) {
							errorDetail.append(", ");
						}
						Object ec = getDefault().getClass().getEnumConstants()[i];
						errorDetail.append("'");
						errorDetail.append(ec.toString().toLowerCase());
						errorDetail.append("'");
					}
					errorDetail.append(".");
				}
				error = errorDetail.toString();
			} catch (Exception e) {
				// The message of any other exception becomes the error unchanged; if that message
				// is null, the status line reports the option as not configured.
				error = e.getMessage();
			}
		}
		value = parsedValue;
		// create status line
		StringBuilder sb = new StringBuilder();
		sb.append("Parameter '");
		sb.append(getName());
		sb.append("' ");
		// Example status: "Parameter 'foo' configured with Integer '4' (source: system property)".
		// Enum values are reported with the type String, and iterables as List followed by each
		// element in quotes.
		if (value != null) {
			sb.append("configured with ");
			if (value.getClass().isEnum()) {
				sb.append(String.class.getSimpleName());
			} else if (value instanceof Iterable) {
				sb.append("List");
			} else {
				sb.append(value.getClass().getSimpleName());
			}
			if (value instanceof Iterable) {
				sb.append(" ");
				int count = 0;
				for (Object child : (Iterable<?>) value) {
					if (count++ > 0) {
						sb.append(", ");
					}
					sb.append("'");
					sb.append(child.toString());
					sb.append("'");
				}
			} else {
				sb.append(" '");
				sb.append(value.toString());
				sb.append("'");
			}
			if (source != null) {
				sb.append(" (source: ");
				sb.append(source);
				sb.append(")");
			}
		} else {
			// either no value or error, show either error or warn if no value
			if (error != null) {
				// Example: "Parameter 'foo' incorrectly configured (source: init parameter).
				// Reason: Invalid value ('abc'). Using default value '4'." The default is written
				// in lower case.
				sb.append("incorrectly configured ");
				if (source != null) {
					sb.append("(source: ");
					sb.append(source);
					sb.append(").");
				}
				sb.append(" Reason: ");
				sb.append(error);
			} else {
				sb.append("not configured.");
			}
			if (defaultValue != null) {
				sb.append(" Using default value '");
				sb.append(defaultValue.toString().toLowerCase());
				sb.append("'.");
			}
		}
		status = sb.toString();
	}

	private ConfigProperty getOptionAnnotation() {
		return getClass().getAnnotation(ConfigProperty.class);
	}

	/**
	 * Returns false when the class has no ConfigProperty annotation.
	 */
	private boolean isLogged() {
		ConfigProperty property = getOptionAnnotation();
		if (property != null) {
			return property.logged();
		}
		return false;
	}

	/**
	 * Splits on the regex delims, trims each piece and drops blank ones; with "[;,]" the raw text
	 * "a; ,B" gives [a, B], or [a, b] when lowering. Returns null, not an empty list, when there
	 * is no raw value or nothing remains.
	 */
	private List<String> splitValues(String delims, boolean toLowerCase) {
		List<String> result = new LinkedList<>();
		if (getRawValue() != null) {
			final String[] splits = getRawValue().split(delims);
			for (String aSplit : splits) {
				if (aSplit != null && aSplit.trim().length() > 0) {
					if (toLowerCase) {
						result.add(aSplit.trim().toLowerCase());
					} else {
						result.add(aSplit.trim());
					}
				}
			}
			if (result.size() > 0) {
				return result;
			}
		}
		return null;
	}

	protected final String getRawValue() {
		return rawValue;
	}

	protected final String getRawAbsolutePath() {
		// Resolves a relative path against the working directory; a raw value is required, since
		// File throws NullPointerException for null.
		return new File(getRawValue()).getAbsolutePath();
	}

	protected final String getRawUpperCase() {
		if (getRawValue() != null) {
			return getRawValue().toUpperCase();
		} else {
			return null;
		}
	}

	protected final List<String> splitList() {
		final String delimeters = "[;,]";
		return splitValues(delimeters, false);
	}

	protected final List<String> splitLowerList() {
		final String delimeters = "[;,]";
		return splitValues(delimeters, true);
	}

	protected final List<String> splitPathList() {
		// File.pathSeparator is ':' or ';' depending on the platform, and is placed inside a regex
		// character class.
		final String delimeters = "[" + File.pathSeparator + "]";
		return splitValues(delimeters, false);
	}

	protected abstract T getDefault();

	protected abstract T parseValue() throws Exception;

	public String getName() {
		ConfigProperty property = getOptionAnnotation();
		if (property != null) {
			return property.name();
		}
		return getClass().getSimpleName();
	}

	public T getValue() {
		// A null parsed value, from a missing or invalid setting, yields the default.
		return value == null ? defaultValue : value;
	}

	public String getValueString() {
		return getValue() == null ? null : getValue().toString();
	}

	public boolean booleanValue() {
		// Goes through the string form, so only text equal to "true" (ignoring case) gives true; a
		// null value gives false.
		return getValue() == null ? false : Boolean.parseBoolean(getValueString());
	}

	public int intValue() {
		// Throws NumberFormatException when the value's string form is not an integer; a null
		// value gives 0.
		return getValue() == null ? 0 : Integer.parseInt(getValueString());
	}

	public void logStatus(Logger logger) {
		// Options without the logged flag always log their status; flagged options log only when a
		// value was parsed and the default is null or differs from it.
		if (!isLogged() || isLogged() && value != null && (defaultValue == null || !defaultValue.equals(value))) {
			logger.config(status);
		}
	}

}
