package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.configuration.ApiKeySet;
import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.plugin.event.EventFactory;
import com.dallator.pdfreactor.webservice.statistics.StatisticsReporter;
import com.dallator.pdfreactor.webservice.util.ProcessorCount;
import com.dallator.util.webservice.ApplicationError;
import com.dallator.util.webservice.ApplicationInfo;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Process-wide singleton that gives static access to the active Configuration and the services
 * hanging off it.
 */
public class ServiceContext {

    /**
     * Holds the single instance of the {@code ServiceContext}.
     */
    private static ServiceContext instance = null;

    /** Cached number of available processors, -1 until computed. */
    private static int cpuCount = -1;

    /** The EventFactory instance used. */
    private final EventFactory eventFactory = new EventFactory();

    /** The Lock used to access the ServiceContext <i>instance</i>. */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Not final, because a later initialize call swaps it for the new configuration while keeping
     * this instance.
     */
    private Configuration configuration;

    /**
     * Every construction registers another JVM shutdown hook; initialize makes sure this happens
     * only once per instance.
     */
    private ServiceContext(Configuration configuration) {
        this.configuration = configuration;
        // Resets the cached processor count so it is measured again on next use.
        cpuCount = -1;
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    /**
     * Always call this on servlet initialization phase.
     */
    public static void initialize(Configuration configuration) {
        // Double-checked creation: plugins are registered only by the call that actually creates
        // the instance. Later calls only replace the configuration and do not initialize plugins
        // again.
        if (instance == null) {
            try {
                lock.lock();
                if (instance == null) {
                    instance = new ServiceContext(configuration);
                    ServiceContext.getLogger().info("Registering plugins.");
                    // Runs after instance is assigned, because getConfiguration goes through
                    // getInstance and would otherwise throw.
                    getConfiguration().getPluginManager().init();
                }
            } finally {
                // Released in finally so a failing plugin init does not leave the lock held.
                lock.unlock();
            }
        } else {
            instance.setConfiguration(configuration);
        }
    }

    /**
     * Does nothing.
     */
    public static void noop() {
    }

    /**
     * Throws ApplicationError 100 until initialize has run at least once, so every static accessor
     * below fails before initialization.
     */
    public static ServiceContext getInstance() throws ApplicationError {
        if (instance == null) {
            throw new ApplicationError(100).withLoggedMessage();
        }
        return instance;
    }

    /**
     * @return this {@code ServiceContext}'s configuration
     */
    public static Configuration getConfiguration() {
        return getInstance().configuration;
    }

    /**
     * @return this {@code ServiceContext}'s logger
     */
    public static Logger getLogger() {
        return getConfiguration().getLogger();
    }

    /**
     * @return this {@code ServiceContext}'s {@link StatisticsReporter}
     */
    public static StatisticsReporter getStatisticsManager() {
        return getConfiguration().getStatisticsManager();
    }

    /**
     * Sets a new value for the {@link Configuration} field.
     *
     * @param configuration the configuration to set
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return this {@code ServiceContext}'s {@link EventFactory}
     */
    public EventFactory getEventFactory() {
        return eventFactory;
    }

    /**
     * @param state the application's state
     */
    public static void setState(com.dallator.util.webservice.State state) {
        getConfiguration().setState(state);
    }

    /**
     * @return the application's state
     */
    public static com.dallator.util.webservice.State getState() {
        return getConfiguration().getState();
    }

    /**
     * @return this workenvironment's id
     */
    public static String getId2() {
        return getConfiguration().getId();
    }

    /**
     * @return the number of available processors, computed once
     */
    public static int getCpuCount() {
        // Computed lazily under the shared lock; -1 marks "not yet measured".
        if (cpuCount == -1) {
            try {
                lock.lock();
                if (cpuCount == -1) {
                    cpuCount = ProcessorCount.getAvailableProcessors();
                }
            } finally {
                lock.unlock();
            }
        }
        return cpuCount;
    }

    /**
     * @param clazz the provider type
     * @return the provider of the specified type
     */
    public static <T> T getProvider(Class<T> clazz) {
        return getConfiguration().getPluginManager().getProvider(clazz);
    }

    /**
     * @param clazz the listener type
     * @return all listeners of the specified type
     */
    public static <T> Set<T> getListeners2(Class<T> clazz) {
        return getConfiguration().getPluginManager().getListeners(clazz);
    }

    /**
     * @return the application info
     */
    public static ApplicationInfo getApplicationInfo() {
        return getConfiguration().getInfo();
    }

    /**
     * A null key set means key checking is switched off, and every value is accepted, including
     * null.
     */
    public static boolean isApiKeyValid(String val) {
        ApiKeySet apiKeys = getConfiguration().getApiKeys();
        if (apiKeys != null) {
            return apiKeys.containsKey(val);
        }
        return true;
    }

    /**
     * Destroys the current configuration.
     */
    public static void destroy2() {
        // Destroys whichever configuration is current at call time, including one set by a later
        // initialize.
        getConfiguration().destroy();
    }

    /**
     * Reports the destroyed flag of the current configuration.
     */
    public static boolean isDestroyed2() {
        return getConfiguration().isDestroyed();
    }

    /**
     * The manager that runs the management commands (shutdown, restart, kill, cleanup), one at a
     * time per command class.
     */
    public static com.dallator.pdfreactor.webservice.management.control.TaskManager2 getCommandManager() {
        return getConfiguration().getManagementHelper().getTaskManager();
    }

    /**
     * Destroys the configuration when the JVM shuts down.
     */
    private static class ShutdownHook extends Thread {
        /**
         * Wraps the Runnable so that the configuration is destroyed when the JVM shuts down.
         */
        public ShutdownHook() {
            super(new Runnable() {
                @Override
                public void run() {
                    ServiceContext.destroy2();
                }
            });
        }
    }

}
