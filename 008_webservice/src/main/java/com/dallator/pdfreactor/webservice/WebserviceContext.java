/*
 * Keeps one process-wide instance that holds the current web service application configuration,
 * and offers static accessors that each go through getInstance and forward to that configuration
 * (logger, statistics, task manager, plugins, state, id, API keys). register must run before any
 * of these accessors, because getInstance throws ApplicationError until an instance exists. A
 * later register call only swaps in the new configuration. The static lock guards both creating
 * the instance and the lazily computed concurrency value, and creating the instance installs a JVM
 * shutdown hook that destroys whatever configuration is current at exit.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.clients.CpuInfo;
import com.dallator.pdfreactor.webservice.configuration.ApiKeys;
import com.dallator.pdfreactor.webservice.configuration.WebServiceApplication;
import com.dallator.pdfreactor.webservice.management.control.TaskManager2;
import com.dallator.pdfreactor.webservice.plugin.event.EventFactory;
import com.dallator.pdfreactor.webservice.statistics.ConversionTracker;
import com.dallator.util.webservice.ApplicationError;
import com.dallator.util.webservice.ApplicationInfo;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class WebserviceContext {
    
    private static WebserviceContext instance = null;
    /**
     * -1 means the value has not been computed yet; getConcurrency replaces it with the CPU count
     * on first use.
     */
    private static int concurrency = -1;
    private WebServiceApplication configuration;
    private final EventFactory eventFactory = new EventFactory();

    private static final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Runs destroy2 when the JVM exits, so it destroys the configuration held at that moment,
     * which a later register call may have replaced.
     */
    private static class ShutdownHook extends Thread {

        public ShutdownHook () {
            super(new Runnable() {
                @Override
                public void run () {
                    WebserviceContext.destroy2();
                }
            });
        }

    }
    
    private WebserviceContext (WebServiceApplication configuration) {
        this.configuration = configuration;
        // Resetting to -1 makes the next getConcurrency call count the CPUs again.
        concurrency = -1;
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }
    
    /**
     * The first call creates the instance under the lock and then initializes the plugin manager.
     * The second null check stops two racing threads from both constructing, which would also add
     * two shutdown hooks. Later calls never reinitialize plugins and only replace the
     * configuration.
     */
    public static void register (WebServiceApplication configuration) {
        if (instance == null) {
            try {
                lock.lock();
                if (instance == null) {
                    instance = new WebserviceContext(configuration);
                    // getLogger2 and getConfiguration both need instance to be set, so these two
                    // steps have to follow the assignment above.
                    getLogger2().info("Registering plugins.");
                    getConfiguration().getPluginManager().init();
                }
            } finally {
                lock.unlock();
            }
        } else {
            instance.setConfiguration(configuration);
        }
    }

    public static void preload() {
      // Calling this only triggers static initialization of the class
    }
    
    /**
     * Throws instead of returning null, so every static accessor in this class fails with
     * ApplicationError(100) if it is called before register.
     */
    public static WebserviceContext getInstance () throws ApplicationError {
        if (instance == null) {
            throw new ApplicationError(100).withLoggedMessage();
        }
        return instance;
    }
    
    public static WebServiceApplication getConfiguration () {
        return getInstance().configuration;
    }
    
    public static Logger getLogger2 () {
        return getConfiguration().getLogger();
    }
    
    public static ConversionTracker getStatisticsManager2 () {
        return getConfiguration().getStatisticsManager();
    }
    
    public static TaskManager2 getManagementHelper2 () {
        return getConfiguration().getManagementHelper().getTaskManager();
    }
    
    public void setConfiguration (WebServiceApplication configuration) {
        this.configuration = configuration;
    }
    
    public EventFactory getEventFactory () {
        return eventFactory;
    }
    
    public static void setState2 (com.dallator.util.webservice.State state) {
        getConfiguration().setState(state);
    }

    public static com.dallator.util.webservice.State getState2 () {
        return getConfiguration().getState();
    }

    public static String getId2 () {
        return getConfiguration().getId();
    }
    
    /**
     * Computed once, lazily, with the same check-lock-recheck pattern on the shared lock. If
     * CpuInfo ever returned -1, the value would be looked up again on every call.
     */
    public static int getConcurrency () {
        if (concurrency == -1) {
            try {
                lock.lock();
                if (concurrency == -1) {
                    concurrency = CpuInfo.getCpuCount();
                }
            } finally {
                lock.unlock();
            }
        }
        return concurrency;
    }
    
    public static Object getProvider2 (Class<?> serviceInterface) {
        return getConfiguration().getPluginManager().getProvider(serviceInterface);
    }
    
    public static Set<Object> getListeners2 (Class<?> serviceInterface) {
        return getConfiguration().getPluginManager().getListeners(serviceInterface);
    }

    public static ApplicationInfo getInfo2 () {
        return getConfiguration().getInfo();
    }

    public static boolean isApiKeyValid (String apiKey ) {
        ApiKeys apiKeys = getConfiguration().getApiKeys();
        return (apiKeys != null) ? apiKeys.isValid(apiKey) : true; // without configured API keys, every key is valid
    }

    /**
     * The shutdown hook calls this. The hook only exists once the constructor has run, so
     * getInstance does not throw on that path.
     */
    public static void destroy2 () {
        getConfiguration().destroy();
    }
    
    public static boolean isDestroyed2 () {
        return getConfiguration().isDestroyed();
    }
}
