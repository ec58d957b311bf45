/*
 * Exposes one ConfigurationManager to JAX-RS components through ContextResolver; getContext
 * returns that same instance whatever type is asked for, and returns null until init has run.
 * Spring calls setServletContext before the @PostConstruct method, so init builds and starts the
 * manager with the injected context, and destroy stops it when the bean is torn down.
 */
package com.dallator.pdfreactor.webservice.configuration.provider;

import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.springframework.web.context.ServletContextAware;

@Provider
@Resource
public class ConfigurationProvider implements ContextResolver<ConfigurationManager>, ServletContextAware {

    private ServletContext servletContext;
    private ConfigurationManager configuration;

    @Override
    public ConfigurationManager getContext(Class<?> type) {
        return this.configuration;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @PostConstruct
    public void init() {
        // The null check keeps a repeated init from creating and starting a second manager.
        if (this.configuration == null) {
            this.configuration = new ConfigurationManager(this.servletContext);
            this.configuration.start();
        }
    }

    @PreDestroy
    public void destroy() {
        if (this.configuration != null) {
            this.configuration.stop();
        }
    }
}
