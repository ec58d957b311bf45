package com.dallator.pdfreactor.overlay;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.support.ConversionSettings;
import com.dallator.security.StrictSecurityManager;
import com.dallator.security.TrustingApiSecurityManager;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.Log;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.DefaultURLHandler.ResourceStore;
import com.dallator.util.url.DefaultURLHandler.ResourcesLoggingUrlHandler;
import com.dallator.util.url.UrlRewriter;

/**
 * Creates the intricate global structures to handle URL's.
 */
public class UrlHandlerFactory
{

    /**
     * The handler to be used in standard processing that might be configured to
     * maximum restrictions.
     */
    private final DefaultURLHandler strictHandler;

    /**
     * The handler to be used as soon as the APIs are accessed; the strict
     * handler in strict mode.
     */
    private final DefaultURLHandler trustingHandler;

    /**
     * All handlers necessary in the current processing.
     */
    private final DefaultURLHandler[] handlers;

    private final ResourceStore resourceStore;

    public UrlHandlerFactory(final boolean logResources,
                             final String licenseKey,
                             final String licensee,
                             final ConversionSettings settings,
                             final Log log)
    {
        // Strict mode forces smoothing off for this security manager, whatever the smoothing
        // setting is.
        StrictSecurityManager domainSecurityManager;

        Boolean smoothing = settings.getSmoothing();
        if (settings.getStrictMode() != null && settings.getStrictMode())
        {
            smoothing = false;
        }

        domainSecurityManager = new StrictSecurityManager("PDFreactor", licenseKey, licensee, settings.getKerning(), smoothing, settings.getAntialias(), settings.getAddressTypes(), settings.getAllowedHosts(), settings.getRules(), log);

        // Without resource logging the store stays null, and createHandler then builds plain
        // handlers.
        if (logResources)
        {
            resourceStore = new ResourceStore();
        }
        else
        {
            resourceStore = null;
        }

        // Set up a global UrlRewriter
        UrlRewriter urlRewriter = null;
        // A rewriter is created only when at least one global rule exists, and the same instance
        // is shared by both handlers.
        if (settings.getUrlRewrite() != null && settings.getUrlRewrite().getRules().size() > 0)
        {
            // There is a set of global rules
            urlRewriter = new UrlRewriter(log);
            for (Configuration.UrlRewriteRule rule : settings.getUrlRewrite().getRules())
            {
                urlRewriter.addRule(rule.getPattern(), rule.getSubstitution());
            }
        }

        strictHandler = createHandler(domainSecurityManager, resourceStore, urlRewriter);
        // In strict mode both getters return the same handler, and the handlers array then holds
        // it twice.
        if (settings.getStrictMode() != null && settings.getStrictMode())
        {
            trustingHandler = strictHandler;
        }
        else
        {
            // Antialiasing counts as enabled unless it is explicitly set to false.
            trustingHandler = createHandler(new TrustingApiSecurityManager(settings.getAntialias() == null || settings.getAntialias().booleanValue(), log), resourceStore, urlRewriter);
        }

        // Order is trusting handler first, then strict.
        handlers = new DefaultURLHandler[]
        {
                this.trustingHandler, this.strictHandler
        };
    }

    public DefaultURLHandler getTrustingHandler()
    {
        return trustingHandler;
    }

    public DefaultURLHandler getStrictHandler()
    {
        return strictHandler;
    }

    public DefaultURLHandler[] getHandlers()
    {
        return handlers;
    }

    public ResourceStore getResourceStore()
    {
        return resourceStore;
    }

    /**
     * Both handlers share the same resource store, so resources from either are logged together.
     */
    private DefaultURLHandler createHandler(final UrlConnectionSecurityManager domainSecurityManager, final ResourceStore resourceStore, final UrlRewriter urlRewriter)
    {
        DefaultURLHandler handler = null;

        if (resourceStore != null)
        {
            // We assume that if a resource store is there, resource logging is desired
            handler = new ResourcesLoggingUrlHandler(domainSecurityManager, resourceStore, false);
        }
        else
        {
            // Resource logging is not required
            handler = new DefaultURLHandler(domainSecurityManager, false);
        }

        if (urlRewriter != null)
        {
            handler.setUrlRewriter(urlRewriter);
        }

        return handler;
    }

}
