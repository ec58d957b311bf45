/*
 * Holds the one Configuration of the web service as a JAX-RS context resolver. It builds the
 * Configuration from the ServletContext that Spring injects, runs its init after construction and
 * destroys it on shutdown. getContext ignores the requested type and returns null until init has
 * succeeded.
 */
package com.dallator.pdfreactor.webservice.configuration.provider;

import com.dallator.pdfreactor.webservice.configuration.Configuration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.springframework.web.context.ServletContextAware;

/**
 * Provides the {@link Configuration} object.
 */
@Provider
@Resource
public class ConfigurationProvider implements ContextResolver<Configuration>, ServletContextAware {

    private ServletContext servletContext;
    private Configuration configuration;

    @Override
    public Configuration getContext(Class<?> type) {
        return configuration;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @PostConstruct
    public void init() {
        // A second init call keeps the existing configuration instead of building a new one.
        if (configuration == null) {
            try {
                configuration = new Configuration(servletContext);
                configuration.init();
            } catch (Exception e) {
                // A failed init leaves no half-built configuration behind, so getContext keeps
                // returning null, and the wrapped exception aborts bean startup.
                configuration = null;
                throw new IllegalStateException("Could not initialise the configuration", e);
            }
        }
    }

    @PreDestroy
    public void destroy() {
        if (configuration != null) {
            configuration.destroy();
        }
    }

}
