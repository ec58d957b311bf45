/*
 * Logs one info line for each known Jetty config property that is set as a system property, in
 * enum order. Each ConfigProperty pairs a key suffix with a function that turns the property's
 * value into a message.
 */
package com.dallator.pdfreactor.webservice.util;

import java.util.function.Function;
import java.util.logging.Logger;

public class ConfigLogger {

    private static final String CONFIG_PREFIX = "com.dallator.jetty.config";

    public static void logConfiguredProperties(Logger logger) {
        for (ConfigProperty property : ConfigProperty.values()) {
            // Every system property is scanned for each enum constant and matched with equals
            // against the full prefixed name.
            System.getProperties().forEach((key,value)->{
                if(key.equals(property.getSystemPropertyName())) {
                    property.log(value.toString(), logger);
                }
            });
        }
    }

    private enum ConfigProperty {
        HTTP_PORT("http.port", s -> "Default HTTP port configured with " + s),
        HTTPS_PORT("secure.port", s -> "Default HTTPS port configured with " + s),
        HTTP_HOST("http.host", s -> s != null && s.length() > 0 ? "Service can only be accessed from " + s : "Service can be accessed from any host");

        private final String propertyKey;
        private final Function<String, String> messageFunction;

        ConfigProperty(String propertyKey, Function<String, String> messageFunction) {
            this.propertyKey = propertyKey;
            this.messageFunction = messageFunction;
        }

        public String getSystemPropertyName() {
            // For example, HTTP_PORT maps to com.dallator.jetty.config.http.port.
            return CONFIG_PREFIX + "." + propertyKey;
        }

        public void log(String value, Logger logger) {
            logger.info(messageFunction.apply(value));
        }

    }

}
