/*
 * JAX-RS provider that hands the same ServiceConfiguration to every request, whatever type is
 * asked for. Spring supplies the servlet context through setServletContext. init builds the
 * configuration from that context once, and destroy releases it. If building fails, getContext
 * returns null.
 */
package com.dallator.pdfreactor.webservice.configuration.provider;

import com.dallator.pdfreactor.webservice.configuration.ServiceConfiguration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.springframework.web.context.ServletContextAware;

@Provider
@Resource
public class ConfigurationProvider implements ContextResolver<ServiceConfiguration>, ServletContextAware {

	private ServletContext servletContext;
	private ServiceConfiguration configuration;

	@Override
	public ServiceConfiguration getContext(Class<?> type) {
		return configuration;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	@PostConstruct
	public void init() {
		// The null test keeps a repeated init from building a second configuration.
		if (configuration==null) {
			try {
				configuration = new ServiceConfiguration(servletContext);
				configuration.init();
			} catch (Exception e) {
				configuration = null;
				e.printStackTrace();
			}
		}
	}

	@PreDestroy
	public void destroy() {
		if (configuration!=null) {
			configuration.destroy();
		}
	}
	
}
