/*
 * Holds process-wide service state in a lazily created singleton: the active configuration, a
 * context factory, a random instance id, the server state and plugin loaders keyed by plugin
 * class. initialize must run first, because every static accessor goes through getInstance, which
 * throws ConfigurationException 100 until then. Calling initialize again only swaps in the new
 * configuration; the plugins and instance id stay as they were.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.configuration.ConfigurationException;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.plugin.loader.ContextPlugin;
import com.dallator.pdfreactor.webservice.plugin.loader.LoggingPlugin;
import com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader;
import com.dallator.pdfreactor.webservice.plugin.loader.ResponseFilterPluginLoader;
import com.dallator.pdfreactor.webservice.plugin.loader.StatisticsPluginLoader;
import com.dallator.pdfreactor.webservice.plugin.loader.StoragePluginLoader;
import com.dallator.pdfreactor.webservice.plugin.context.ContextFactory;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecorder;
import com.dallator.pdfreactor.webservice.support.ProcessorCounter;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ServiceContext {
    
	public static enum ServerState {
		OK("OK"),MAINT("Maintenance Mode"),CRITICAL("Critical");

        private String label;
        
		private ServerState(String label) {
            this.label = label;
        }
        
		public String getLabel() {
            return this.label;
        }
	}
	
    /**
     * registerPlugin keeps the first loader for a class and ignores any later loader for the same
     * class.
     */
    private final ConcurrentHashMap<Class<?>,PluginLoader<?>> pluginsByType = new ConcurrentHashMap<Class<?>,PluginLoader<?>>(); 
	private static ServiceContext instance = null;
	
    private ConfigurationManager configuration;
	private final ContextFactory contextFactory;
	
	/**
	 * -1 marks the value as not yet computed; getConcurrency fills it on first use.
	 */
	private static int cachedConcurrency = -1;
	
	private final String instanceId;
	
	/**
	 * Volatile, and setState and getState also synchronize on the class.
	 */
	private volatile ServerState state = ServerState.OK;
	
	private ServiceContext(final ConfigurationManager configuration) {
		this.contextFactory = new ContextFactory();
		this.configuration = configuration;
		instanceId = "pr-ws-" + UUID.randomUUID();
		
		cachedConcurrency  = -1;
	}
	
	/**
	 * Creates the instance with a double check under the class lock, then registers loaders for
	 * storage, response filter, logging, context and statistics. getLogger already works inside
	 * because instance is assigned first.
	 */
	public static void initialize(ConfigurationManager configuration) {
        
		if (instance == null) {
			synchronized (ServiceContext.class) {
			    if (instance == null) {
			        instance = new ServiceContext(configuration);
			        getLogger().info("Registering plugins.");
			        instance.registerPlugin(new StoragePluginLoader());
			        instance.registerPlugin(new ResponseFilterPluginLoader());
			        instance.registerPlugin(new LoggingPlugin());
			        instance.registerPlugin(new ContextPlugin());
			        instance.registerPlugin(new StatisticsPluginLoader());
			    }
			}
		} else {
		    instance.setConfiguration(configuration);
		}
	}
	
	public static ServiceContext getInstance() throws ConfigurationException {
		if (instance == null) {
			// logged() is called on the exception before it is thrown.
			throw new ConfigurationException(100).logged();
		}
		
		return instance;
	}

    public static ConfigurationManager getConfiguration() {
        return getInstance().configuration;
    }
    
    public static Logger getLogger() {
        return getConfiguration().getLogger();
    }
    
    public static StatisticsRecorder getStatistics() {
        return getConfiguration().getStatistics();
	}
	
	public void setConfiguration(final ConfigurationManager configuration) {
	    this.configuration = configuration;
	}
	
	public ContextFactory getContextFactory() {
		return this.contextFactory;
	}
	
	/**
	 * Logs only real transitions, at severe level, with its own wording for a return to OK;
	 * setting the current state again does nothing.
	 */
	public static synchronized void setState(ServerState state) {
		if (getInstance().state != state) {
    		if (state == ServerState.OK) {
    			getLogger().severe("Server state is " + state.getLabel() + " again");
    		} else {
    			getLogger().severe("Server state is '" + state.getLabel()+ "'!");
    		}
    		getInstance().state = state;
		}
	}
	
	public static synchronized ServerState getState() {
		return getInstance().state;
	}

	public static String getInstanceId() {
		return getInstance().instanceId;
	}
	
	/**
	 * Computed from ProcessorCounter on first use, with a second check under the class lock so
	 * concurrent first callers compute it only once.
	 */
	public static int getConcurrency() {
	    if (cachedConcurrency == -1) {
	        synchronized(ServiceContext.class) {
	            if (cachedConcurrency == -1) {
	                cachedConcurrency = ProcessorCounter.getProcessorCount();
	            }
	        }
	    }
	    return cachedConcurrency;
	}
	
    /**
     * The debug flag only controls logging; a loader whose plugin is null is still registered.
     */
    private void registerPlugin(PluginLoader<?> loader) {
	    if(!pluginsByType.containsKey(loader.getPluginClass())) {
            if (configuration.isDebug() && loader.getPlugin() != null) {
                getLogger().config("Plugin loaded: " + loader.getPlugin().getClass().getName() + " (" + loader.getPluginClass().getSimpleName() + ")");
            }
            pluginsByType.put(loader.getPluginClass(), loader);
        }
	}
		
	/**
	 * Returns null when no loader is registered for the type, and otherwise whatever the loader
	 * returns, which ConversionManager also treats as absent when null.
	 */
	public synchronized static Object getPlugin(Class<?> type) {
        if(getInstance().pluginsByType.containsKey(type)) {
            return getInstance().pluginsByType.get(type).getPlugin();
        }
		return null;
	}
	
	
}
