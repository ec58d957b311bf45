package com.dallator.pdfreactor.cache;

import com.dallator.pdfreactor.cache.client.ConfiguredCacheHandler;
import com.dallator.pdfreactor.net.handler.ConnectionCloser;
import com.dallator.pdfreactor.net.handler.ManagedUrlHandler;
import com.dallator.pdfreactor.net.handler.PdfUrlHandler;
import com.dallator.pdfreactor.useragent.UserAgent;
import com.dallator.pdfreactor.useragent.exceptions.UserAgentException;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.httpclient.HttpSession;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one registry per user agent, holding that agent's HTTP session.
 */
public class HttpCacheRegistry {

    /**
     * Weak keys let agents that are no longer used drop out. A registered agent maps to null until
     * its first handler is requested.
     */
    private static final Map<UserAgent, HttpCacheRegistry> agentCaches = new WeakHashMap<>();
    /**
     * Per thread and weakly held, so the registry never keeps a security manager alive.
     */
    private static final ThreadLocal<WeakReference<UrlConnectionSecurityManager>> currentSecurityManager = new ThreadLocal<>();
    private static final int DEFAULT_MAX_ENTRIES = 128;
    private final UserAgent userAgent;
    private HttpSession httpCache = null;
    private final Thread shutdownHook;

    private HttpCacheRegistry(UserAgent ua) {
        userAgent = ua;
        // Every registry adds its own shutdown hook, which closes its cache when the JVM exits and
        // keeps the registry reachable until then or until its agent is unregistered.
        shutdownHook = new Thread(() -> {
            synchronized(ConfiguredCacheHandler.class) {
                try {
                    closeCache();
                } catch(IOException e) {
                    // couldn't close cache - ignore
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public static synchronized DefaultURLHandler getUrlHandler(UrlConnectionSecurityManager s,
                                                               UserAgent userAgent) {
        // init cache for user agent, if not done yet
        HttpCacheRegistry entry = agentCaches.get(userAgent);
        // Covers both unknown agents and agents mapped to null by registerAgent.
        if(entry == null) {
            entry = new HttpCacheRegistry(userAgent);
            agentCaches.put(userAgent, entry);
        }

        return entry.createHandler(s);
    }

    /**
     * Check if the user agent to be registered provides a valid HTTP cache path.
     * @param ua the user agent to register
     * @throws UserAgentException if another registered user agent with enabled HTTP cache
     *                            has set the same cache path
     */
    public static synchronized void registerAgent(UserAgent ua) throws UserAgentException {
        // Checked only when a path is set. An agent already in the map counts too, so registering
        // it again with its cache enabled throws.
        Path targetPath = ua.getHttpCachePath();
        if(targetPath != null) {
            for(UserAgent registered : agentCaches.keySet()) {
                if(registered.isHttpCacheEnabled() &&
                        registered.getHttpCachePath().equals(targetPath)) {
                    throw new UserAgentException("Invalid HTTP cache location. A user agent " +
                            "with HTTP cache path " + targetPath + " is already registered.");
                }
            }
        }
        // Maps the agent to null, replacing any registry already stored for it.
        agentCaches.put(ua, null);
    }

    public static synchronized void unregisterAgent(UserAgent ua) throws IOException {
        // closing the cache if one was created for the agent
        HttpCacheRegistry cacheRegistry = agentCaches.remove(ua);
        // Null when the agent never asked for a handler.
        if(cacheRegistry != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(cacheRegistry.shutdownHook);
            } catch(IllegalStateException e) {
                // JVM already shutting down - the hook runs anyway
            }
            cacheRegistry.closeCache();
        }
    }

    public static synchronized void setSecurityManager(UrlConnectionSecurityManager s) {
        UrlConnectionSecurityManager thisSecurityManager = getSecurityManager();
        // A new weak reference is stored only when s differs, by identity, from this thread's
        // current manager.
        if(thisSecurityManager == null || thisSecurityManager != s) {
            currentSecurityManager.set(new WeakReference<>(s));
        }
    }

    /**
     * Returns null if no manager was set on this thread or if it has been collected.
     */
    public static UrlConnectionSecurityManager getSecurityManager() {
        WeakReference<UrlConnectionSecurityManager> ref = currentSecurityManager.get();
        if(ref != null) {
            UrlConnectionSecurityManager result = ref.get();
            if(result != null) {
                return result;
            }
        }

        return null;
    }

    public HttpSession getHttpCache() {
        return httpCache;
    }

    public void setHttpCache(HttpSession newCache) {
        httpCache = newCache;
    }

    /**
     * Agents with the cache enabled get a handler built from their cache settings. Both kinds are
     * wrapped with the same security manager.
     */
    private synchronized PdfUrlHandler createHandler(UrlConnectionSecurityManager s) {
        Object session = null;
        ManagedUrlHandler result;

        if(userAgent.isHttpCacheEnabled()) {
            result = new ConfiguredCacheHandler(s, userAgent.getConfig().getHttpCacheSettings(),
                    this, DEFAULT_MAX_ENTRIES);
        } else {
            result = new ManagedUrlHandler(s, this, DEFAULT_MAX_ENTRIES);
        }

        return new PdfUrlHandler(s, result);
    }


    /**
     * If close2 throws, the session is kept and the exception propagates. On success the reference
     * is cleared so the next use starts a new session.
     */
    private synchronized void closeCache() throws IOException {
        if(httpCache != null) {
            if(httpCache instanceof ConnectionCloser) {
                ((ConnectionCloser) httpCache).close2();
            }
            httpCache = null;
        }
    }

}
