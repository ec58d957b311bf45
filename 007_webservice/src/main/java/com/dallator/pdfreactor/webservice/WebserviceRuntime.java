package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.configuration.NameValueList;
import com.dallator.pdfreactor.webservice.plugin.event.EventFactory;
import com.dallator.pdfreactor.webservice.statistics.StatisticsReporter;
import com.dallator.pdfreactor.webservice.util.ProcessorCounter;
import com.dallator.util.webservice.ApplicationError;
import com.dallator.util.webservice.ApplicationInfo;
import com.dallator.util.webservice.State;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Singleton holding the runtime state of the web service.
 */
public class WebserviceRuntime {
    /** Static instance. */
    private static WebserviceRuntime instance = null;

    /**
     * -1 marks the count as not yet computed, which getProcessorCount checks for.
     */
    private static int processorCount = -1;

    private final EventFactory eventFactory = new EventFactory();

    /** Guards the lazy initialization of the instance and the processor count. */
    private static final ReentrantLock lock = new ReentrantLock();

    /** Component instances and configuration data. */
    private com.dallator.pdfreactor.webservice.configuration.Configuration configuration;

    /**
     * Constructor.
     */
    private WebserviceRuntime(final Configuration configuration) {
        this.configuration = configuration;

        // Resets the cached count so a newly created runtime recomputes it on first use.
        processorCount = -1;

        // initialize shutdown hook
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    /**
     * Creates the singleton instance and registers the plugins, or replaces the
     * configuration of an existing instance.
     *
     * @param configuration
     */
    public static void initialize(final Configuration configuration) {
        // The check outside the lock avoids locking on every call once the instance exists; the
        // second check inside the lock keeps two racing callers from both creating an instance.
        // Neither field is volatile, so only the locked check is guarded.
        if (instance == null) {
            try {
                lock.lock();
                if (instance == null) {
                    instance = new WebserviceRuntime(configuration);

                    getLogger().info("Registering plugins.");
                    // Plugins are registered once, when the instance is first created; a later
                    // call only swaps the configuration and does not register plugins again.
                    getConfiguration().getPluginManager().init();
                }
            } finally {
                lock.unlock();
            }
        } else {
            // Replacing the configuration does not take the lock, so a caller running at the same
            // time may see either the old or the new configuration.
            instance.setConfiguration(configuration);
        }
    }

    public static void preload() {
    }

    /**
     * @return the singleton instance.
     * @throws ApplicationError if the instance has not been initialized
     */
    public static WebserviceRuntime getInstance() throws ApplicationError {
        if (instance == null) {
            // Every static accessor below goes through here, so any of them called before
            // initialize throws this error.
            throw new ApplicationError(100).withLoggedMessage();
        }

        return instance;
    }

    /**
     * @return the Configuration
     */
    public static com.dallator.pdfreactor.webservice.configuration.Configuration getConfiguration() {
        return getInstance().configuration;
    }


    /**
     * @return the Logger
     */
    public static Logger getLogger() {
        return getConfiguration().getLogger();
    }


    /**
     * @return the StatisticsReporter
     */
    public static StatisticsReporter getStatisticsManager() {
        return getConfiguration().getStatisticsManager();
    }

    /**
     * @param configuration the Configuration
     */
    public void setConfiguration(final Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the EventFactory
     */
    public EventFactory getEventFactory() {
        return eventFactory;
    }


    /**
     * Sets the current {@link State}.
     *
     * @param state the new state.
     */
    public static void setState(final State state) {
        getConfiguration().setState(state);
    }

    /**
     * Returns the current {@link State}.
     *
     * @return the current {@link State}.
     */
    public static State getState() {
        return getConfiguration().getState();
    }


    /**
     * @return the id
     */
    public static String getId() {
        return getConfiguration().getId();
    }


    public static int getProcessorCount() {
        // Same double-checked pattern as initialize: the count is computed at most once per reset
        // and then read without locking.
        if (processorCount == -1) {
            try {
                lock.lock();
                if (processorCount == -1) {
                    processorCount = ProcessorCounter.count();
                }
            } finally {
                lock.unlock();
            }

        }

        return processorCount;
    }


    public static Object getProvider(Class<?> reporterClazz) {
        return getConfiguration().getPluginManager().getProvider(reporterClazz);
    }

    public static Set<Object> getListeners(Class<?> listenerClazz) {
        return getConfiguration().getPluginManager().getListeners(listenerClazz);
    }

    /**
     * @return the info
     */
    public static ApplicationInfo getInfo() {
        return getConfiguration().getInfo();
    }

    /**
     * @return true if no API keys are configured or the given key is one of them.
     */
    public static boolean checkApiKey(String apiKey) {
        final NameValueList apiKeys = getConfiguration().getApiKeys();
        if (apiKeys != null) {
            // An empty list that is not null rejects every key.
            return apiKeys.contains(apiKey);
        }
        // A null key list means authentication is switched off.
        return true;
    }

    /**
     * Destroys the configuration.
     */
    public static void destroy() {
        getConfiguration().destroy();
    }


    /**
     * @return true, if the configuration has been destroyed.
     */
    public static boolean isDestroyed() {
        return getConfiguration().isDestroyed();
    }


    private static class ShutdownHook extends Thread {
        public ShutdownHook() {
            // Runs at JVM exit; if the runtime was never initialized, destroy throws
            // ApplicationError inside the hook thread.
            super(new Runnable() {
                @Override
                public void run() {
                    WebserviceRuntime.destroy();
                }
            });
        }
    }

}
