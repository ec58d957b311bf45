/*
 * Resolves one named setting from the first source that has it: the user properties file, a system
 * property, an environment variable, then a servlet init parameter. The subclass's getValue turns
 * the raw text into a typed value, and value() falls back to the subclass default when nothing is
 * set or the conversion fails. The subclass's ServerParameter annotation supplies the name, unit,
 * hidden, secure and namespace settings. init must run first, because it fills every field and
 * builds the message that log() later writes. Secure parameters have their values masked as
 * "******" in that message.
 */
package com.dallator.util.webservice.parameters;

import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.WebserviceToolkit;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Typed server configuration parameter.
 * 
 * 
 * @param <T>
 */
public abstract class ConfigurationParameter<T> {
    
    /**
     * init uses this exception's message as it stands, adding a full stop if needed, in place of
     * the generic "Invalid value" text.
     */
    public static class ConfigurationParameterException extends IllegalArgumentException {
        
        public ConfigurationParameterException(String s) {
            super(s);
        }
    }

    private static final String CONFIG_SOURCE_USER_FILE = "user properties file";

    private static final String CONFIG_SOURCE_DEFAULT_FILE = "default properties file";

    private static final String CONFIG_SOURCE_INIT_PARAM = "init parameter";

    private static final String CONFIG_SOURCE_SYSTEM_PROPERTY = "system property";

    private static final String CONFIG_SOURCE_ENV_VARIABLE = "environment variable";

    /**
     * Raw text from the winning source, or null when no source had the parameter; isSet reports on
     * this even if the text later fails to convert.
     */
    private String stringValue = null;

    /**
     * Readable name of the winning source, shown in brackets in the init message.
     */
    private String source = null;

    private T defaultValue = null;

    /**
     * Converted value, or null when unset or invalid; value() then returns defaultValue instead.
     */
    private T value = null;
    
    private String initMessage = null;
    
    /**
     * Set when conversion or onInit fails; a null value with no error is reported as "not
     * configured."
     */
    private String errorMessage = null;
    
    @SuppressWarnings("unchecked")
    public void init(final ApplicationManager applicationManager, final ServletContext servletContext, final Logger logger, final ExternalProperties externalProperties) {

        // Note: preference for user specified properties file over system
        // properties.
        T value = null;

        String systemPropertyValue = null;
        String envVariableValue = null;
        // For example, with a system-property prefix "p." and name "port", the property is
        // "p.port"; only the name is upper-cased for the environment, so prefix "Q_" gives
        // "Q_PORT".
        String systemPropertyName = applicationManager.getParamSysPropPrefix() + getName();
        String envVariableName = applicationManager.getParamEnvVarPrefix() + getName().toUpperCase();

        // Any exception here, such as a SecurityException, is swallowed, so a denied lookup just
        // leaves that source empty.
        try {
            systemPropertyValue = System.getProperty(systemPropertyName);
        }
        catch (Exception e) {
            // optional property
        }
        
        try {
            envVariableValue = System.getenv(envVariableName);
        }
        catch (Exception e) {
            // optional property
        }

        // Only the first source that has the name is consulted, so this chain fixes the
        // precedence.
        if ((externalProperties != null) && externalProperties.hasProperty(getName())) {
            Object servicePropertyValue = externalProperties.getProperties().getProperty(getName());
            if (servicePropertyValue != null) {
                stringValue = servicePropertyValue.toString();
                source = CONFIG_SOURCE_USER_FILE;
            }
        }
        else if (systemPropertyValue != null) {
            stringValue = systemPropertyValue;
            source = CONFIG_SOURCE_SYSTEM_PROPERTY;
        }
        else if (envVariableValue != null) {
            stringValue = envVariableValue;
            source = CONFIG_SOURCE_ENV_VARIABLE;
        }
        else if (servletContext != null && ((servletContext.getInitParameter(systemPropertyName) != null) || (servletContext.getInitParameter(getName()) != null))) {
            String initValue = servletContext.getInitParameter(systemPropertyName);
            if (initValue == null) {
                initValue = servletContext.getInitParameter(getName());
            }
            if (initValue != null) {
                stringValue = initValue;
                source = CONFIG_SOURCE_INIT_PARAM;
            }
        }

        // The default is read even when text is present, so the message and value() can fall back
        // to it after a failure.
        defaultValue = getDefaultValue();
        
        // getValue reads stringValue through the protected helpers, so it runs only when some
        // source supplied text.
        if (stringValue != null) {
            try {
                value = getValue();
            }
            catch (IllegalArgumentException e) {
                // This also catches NumberFormatException and failed enum lookups, since both
                // extend IllegalArgumentException; they get the generic message below.
                value = null;
                StringBuilder builder = new StringBuilder();
                if ((e instanceof ConfigurationParameterException) && (e.getMessage() != null)) {
                    builder.append(e.getMessage());
                    if (!e.getMessage().endsWith(".")) {
                        builder.append(".");
                    }
                }
                else {
                    builder.append("Invalid value");
                    builder.append(" ('");
                    builder.append(isSecure() ? "******" : stringValue);
                    builder.append("').");
                }
                // The allowed values are listed only when the default is a non-null enum
                // constant, since it is dereferenced to list them.
                if ((getDefaultValue() != null) && getDefaultValue().getClass().isEnum()) {
                    builder.append(" Allowed values: ");
                    // For an enum default whose type has constants ON and OFF, this appends "
                    // Allowed values: 'on', 'off'."
                    for (int i = 0; i < getDefaultValue().getClass().getEnumConstants().length; i++) {
                        Object enumValue = getDefaultValue().getClass().getEnumConstants()[i];
                        if (i > 0) {
                            builder.append(", ");
                        }
                        builder.append("'");
                        builder.append(enumValue.toString().toLowerCase());
                        builder.append("'");
                    }
                    builder.append(".");
                }
                errorMessage = builder.toString();
            }
            catch (Exception e) {
                // Any other failure, such as a MalformedURLException from getSimpleUrlValue, keeps
                // its own message unchanged.
                value = null;
                errorMessage = e.getMessage();
            }
        }

        // The field is set before onInit so that an override can read value() and the helpers.
        this.value = value;
        // A value that its parameter can't use (an empty key list, an unreadable key file) counts as
        // incorrectly configured.
        if (value != null) {
            try {
                onInit();
            }
            catch (Exception e) {
                // Clearing both the field and the local makes value() return the default and the
                // message below report the failure.
                this.value = value = null;
                errorMessage = e.getMessage();
            }
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append("Parameter '");
        builder.append(getName());
        builder.append("' ");
        
        if (value != null) {
            builder.append("configured with ");
            // The type is reported as String for an enum, List for any Iterable, and otherwise as
            // the class's simple name. For example, Integer 8080 with unit SECONDS from a system
            // property gives "Parameter 'port' configured with Integer '8080' [seconds] (source:
            // system property)".
            if (value.getClass().isEnum()) {
                builder.append(String.class.getSimpleName());
            }
            else if (value instanceof Iterable) {
                builder.append("List");
            }
            else {
                builder.append(value.getClass().getSimpleName());
            }
            
            if (value instanceof Iterable) {
                builder.append(" ");
                int i = 0;
                for (Object item: (Iterable<Object>) value) {
                    if (i++ > 0) {
                        builder.append(", ");
                    }
                    builder.append("'");
                    builder.append(isSecure() ? "******" : item.toString());
                    builder.append("'");
                }
            }
            else {
                builder.append(" '");
                if (isSecure()) {
                    builder.append("******");
                }
                else {
                    builder.append(value.toString());
                }
                builder.append("'");
            }
            appendUnit(builder);
            if (source != null) {
                builder.append(" (source: ");
                builder.append(source);
                builder.append(")");
            }
        }
        else {
            // This separates text that failed to convert or initialize from a parameter that no
            // source supplied.
            if (errorMessage != null) {
                builder.append("incorrectly configured ");
                if (source != null) {
                    builder.append("(source: ");
                    builder.append(source);
                    builder.append(").");
                }
                builder.append(" Reason: ");
                builder.append(errorMessage);
            }
            else {
                builder.append("not configured.");
            }
            if (defaultValue != null) {
                builder.append(" Using default value '");
                // The default is printed in lower case, matching the way enum constants are listed
                // above.
                builder.append(defaultValue.toString().toLowerCase());
                builder.append("'");
                appendUnit(builder);
                builder.append(".");
            }
        }
        this.initMessage = builder.toString();
    }

    /**
     * Unit NONE adds nothing; any other unit adds its lower-case name in brackets, such as "
     * [seconds]".
     */
    private void appendUnit(StringBuilder builder) {
        if (getUnit() != Unit.NONE) {
            builder.append(" [");
            builder.append(getUnit().name().toLowerCase());
            builder.append("]");
        }
    }

    /**
     * The annotation is read from the concrete subclass. Without it, the parameter is visible and
     * not secure, is named by its class's simple name, and has no namespace and no unit.
     */
    private ServerParameter getAnnotation() {
        return getClass().getAnnotation(ServerParameter.class);
    }

    private boolean isHidden() {
        ServerParameter annotation = getAnnotation();
        if (annotation != null) {
            return annotation.hidden();
        }
        return false;
    }

    public boolean isSecure() {
        ServerParameter annotation = getAnnotation();
        if (annotation != null) {
            return annotation.secure();
        }
        return false;
    }
    
    public boolean isSet() {
        return stringValue != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected final String getStringValue() {
        return stringValue;
    }

	/**
	 * "\ " is turned into a space and every double quote is removed, so "/opt/my\ dir" becomes
	 * /opt/my dir and "\"/tmp/a\"" becomes /tmp/a.
	 */
	protected final File getPathValue() {
		return (getStringValue() == null)
			? null
			: new File(getStringValue().replace("\\ ", " ").replace("\"", ""));
	}

	/**
	 * The path value; mustExist rejects a path that does not exist, directory one that exists and
	 * is no directory.
	 */
	protected final Path getPathValue(boolean mustExist, boolean directory) {
		File file = getPathValue();
		if (file == null) {
			return null;
		}
		if (mustExist && !file.exists()) {
			throw new ConfigurationParameterException("Path '" + file + "' does not exist");
		}
		if (directory && file.exists() && !file.isDirectory()) {
			throw new ConfigurationParameterException("Path '" + file + "' is not a directory");
		}
		return file.toPath();
	}

	protected final Path getDirectoryPathValue() {
		return getPathValue(false, true);
	}

	/**
	 * A path that names a directory stands for the file of the given name in it.
	 */
	protected final Path getFilePathValue(String defaultFileName) {
		// With mustExist set, a missing path throws; for example, existing directory /etc/app with
		// default name app.properties gives /etc/app/app.properties.
		Path path = getPathValue(true, false);
		return (path != null && Files.isDirectory(path)) ? path.resolve(defaultFileName) : path;
	}

	protected final URL getSimpleUrlValue() throws MalformedURLException {
		URL validUrl = new URL(getStringValue());
		String path = validUrl.getPath();
		if ((path != null) && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return new URL(validUrl.getProtocol(), validUrl.getHost(), validUrl.getPort(), path);
	}

    protected final String getStringValueUpperCase() {
        return (getStringValue() != null)
        	? getStringValue().toUpperCase()
        	: null;
    }

    /**
     * The text is split on the regex and each token trimmed, with blank tokens dropped. The result
     * is null instead of an empty list, so "a, ,b;" gives [a, b] and " ; " gives null.
     */
    private List<String> getStringValueAsList(String regex, boolean lowercase) {
        List<String> list = new LinkedList<String>();

        if (getStringValue() != null) {
            String[] tokens = getStringValue().split(regex);
            for (String token: tokens) {
                if (token != null && token.trim().length() > 0) {
                	if (lowercase) {
                		list.add(token.trim().toLowerCase());
                	}
                	else {
                		list.add(token.trim());
                	}
                }
            }
            if (list.size() > 0) {
                return list;
            }
        }
        return null;
    }

    protected final List<String> getStringValueAsList() {
        return getStringValueAsList("[;,]", false);
    }

    protected final List<String> getStringValueAsListLowerCase() {
        return getStringValueAsList("[;,]", true);
    }

	protected final List<File> getStringValueAsPathList() {
		// The value is split on the platform path separator, ':' on Unix and ';' on Windows, so
		// one value can hold several paths.
		List<String> pathData = getStringValueAsList("[" + java.io.File.pathSeparator + "]", false);
		List<File> pathList = null;
		if (pathData != null) {
			pathList = new ArrayList<File>();
			for (String pathEntry : pathData) {
				if (!WebserviceToolkit.isEmpty(pathEntry)) {
					pathList.add(new File(pathEntry));
				}
			}
		}
		return pathList;
	}

    /**
     * init calls this once for defaultValue and again when listing enum constants after a failed
     * conversion.
     */
    protected abstract T getDefaultValue();

    /**
     * This is called by init only when stringValue is set; returning null without throwing makes
     * the parameter count as not configured.
     */
    protected abstract T getValue() throws Exception;

    /**
     * Runs once the value is read: parameters that derive their state from it (key sets, key files)
     * override it.
     */
    public void onInit() throws Exception {
    }

    /**
     * The name is the properties-file key and the base of the system property, environment
     * variable and init parameter names.
     */
    public String getName() {
        ServerParameter annotation = getAnnotation();
        if (annotation != null) {
            return annotation.name();
        }
        return getClass().getSimpleName();
    }

    public String getNamespace() {
        ServerParameter annotation = getAnnotation();
        if (annotation != null) {
            return annotation.namespace();
        }
        return null;
    }

    public Unit getUnit() {
        ServerParameter annotation = getAnnotation();
        if (annotation != null) {
            return annotation.unit();
        }
        return Unit.NONE;
    }

    public T value() {
        return (value == null)
        	? defaultValue
        	: value;
    }

    public String valueAsString() {
        return (value() == null)
        	? null
        	: value().toString();
    }

    /**
     * The result is true only when the value's text is "true" in any letter case; a null value
     * gives false.
     */
    public boolean valueAsBoolean() {
        return (value() == null)
        	? false
        	: Boolean.parseBoolean(valueAsString());
    }

    /**
     * This throws NumberFormatException when the text is not an int, such as a Long of 3000000000.
     */
    public int valueAsInteger() {
        return (value() == null)
        	? 0
        	: Integer.parseInt(valueAsString());
    }

    public long valueAsLong() {
        return (value() == null)
        	? 0
        	: Long.parseLong(valueAsString());
    }

    /**
     * Only a configured List is returned; the default is not consulted, and any other value gives
     * null.
     */
    @SuppressWarnings("unchecked")
    public List<String> valueAsList() {
        return value instanceof List
        	? (List<String>) value
        	: null;
    }

    public URL valueAsUrl() {
        return (value() instanceof URL)
        	? (URL) value()
        	: null;
    }

    /**
     * Assumes the parameter type is Path or File; any other type throws ClassCastException.
     */
    public Path valueAsPath() {
        return (value() == null)
        	? null
        	: (value() instanceof Path) ? (Path) value() : ((java.io.File) value()).getAbsoluteFile().toPath();
    }

	/**
	 * A hidden parameter is logged only when it has a configured value and the default is null or
	 * differs from it. A hidden parameter whose value failed therefore stays silent.
	 */
	public void log(Logger log) {
		if (!isHidden()
			|| (isHidden() && (value != null) && ((defaultValue == null) || !defaultValue.equals(value)))) {
			log.config(initMessage);
		}
	}

}
