/*
 * Discovers classes annotated with Plugin, instantiates them, hands them preferences and a logger,
 * runs their OnLoad methods, and files each instance among either ordinary or default plugins.
 * Lookups then go by type: getProvider returns a single match and prefers ordinary plugins over
 * default ones, while getListeners returns every matching ordinary plugin. Both lookups memoize
 * their results, misses included, in per-type caches. init clears those caches at its end so that
 * lookups reflect the full plugin sets, and destroy runs the OnUnload methods of ordinary plugins
 * and empties every set and cache.
 */
package com.dallator.util.webservice.plugins;

import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.ClassScanner;
import com.dallator.util.webservice.parameters.ParameterManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central entry point for all plugins in the system.
 * 
 */
public class PluginManager {

	private final ApplicationManager applicationManager;
	
	/**
	 * Instances found in the plugin packages; they win provider lookups and are the only source of
	 * listeners.
	 */
	private final Set<Object> pluginLoaders = new HashSet<Object>();

	/**
	 * Instances from the default plugin package, consulted by getProvider only when no ordinary
	 * plugin matches.
	 */
	private final Set<Object> defaultPluginLoaders = new HashSet<Object>();

	/**
	 * A type mapped to null records a miss, so containsKey rather than get decides whether a
	 * search is needed.
	 */
	private Map<Class<?>, Object> providerCache = new HashMap<Class<?>, Object>();

	/**
	 * As with providers, a null set records that no ordinary plugin implements the type.
	 */
	private Map<Class<?>, Set<Object>> listenerCache = new HashMap<Class<?>, Set<Object>>();

	public PluginManager( ApplicationManager applicationManager ) {
		this.applicationManager = applicationManager;
	}

	public void init() {
		// first search the plugin packages
		List pluginPackages = applicationManager.getPluginPackages();
		if (pluginPackages != null) {
			List<Class<?>> classes = ClassScanner.find(Plugin.class, pluginPackages );
			if (classes != null) {
				for (Class c : classes) {
					// A DefaultPlugin class found in the plugin packages is skipped here and can
					// load only through the default package scan below.
					if (c.getAnnotation( DefaultPlugin.class ) == null) {
						try {
							// deploy it...
							registerPlugin( c.newInstance(), false, applicationManager.isDebug() );
						} catch (Throwable e) {
							// A failed instantiation or registration is logged only in debug mode,
							// and loading continues with the next class.
							if (applicationManager.isDebug()) {
								getLogger().log(Level.CONFIG, "Could not load plugin (class " + c.getCanonicalName() + ").", e);													
							}
						}
					}
				}
			}
		}
		// then search the default plugin package...
		List<Class<?>> classes = ClassScanner.find(Plugin.class, applicationManager.getDefaultPluginPackage() );
		if (classes != null) {
			for (Class c : classes) {
				// The filter is inverted here: only DefaultPlugin classes are registered, and
				// their failures are dropped without logging.
				if (c.getAnnotation( DefaultPlugin.class ) != null) {
					try {
						// deploy it...
						registerPlugin( c.newInstance(), true, applicationManager.isDebug() );
					} catch (Throwable e) {
					}
				}
			}
		}

		// Drops any lookups cached before or during loading, so later calls search the complete
		// sets.
		providerCache.clear();
		listenerCache.clear();
	}

	/**
	 * Returns an implementation of the type passed, or null if no
	 * plugin of this type was found. Plugins from the plugin packages
	 * take precedence over default plugins.
	 * 
	 * @param type
	 * @return A plugin of the type passed, null if not found
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProvider( Class<T> type ) {
		if (!providerCache.containsKey( type )) {
			boolean found = false;
			// Each matching ordinary plugin overwrites the cache entry, so with several matches
			// the last one in HashSet iteration order wins, and that order is unspecified.
			for (Object p : pluginLoaders) {
				if (type.isInstance( p )) {
					providerCache.put( type, p );
					found = true;
				}
			}
			if (!found) {
				for (Object p : defaultPluginLoaders) {
					if (type.isInstance( p )) {
						providerCache.put( type, p );
						found = true;
					}
				}
			}
			if (!found) {
				// Caching null keeps a miss from being searched again until init or destroy clears
				// the cache.
				providerCache.put( type, null );
			}
		}
		return (T) providerCache.get( type );
	}

	/**
	 * Returns all non-default plugins implementing the type passed.
	 * 
	 * @param type
	 * @return The matching plugins, null if none was found
	 */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getListeners( Class<T> type ) {
		// The set is created at the first match, and a type without any match is cached as null
		// rather than as an empty set, so callers must test for null.
		if (!listenerCache.containsKey( type )) {
			for (Object l : pluginLoaders) {
				if (type.isInstance( l )) {
					if (!listenerCache.containsKey( type )) {
						listenerCache.put( type, new HashSet<Object>() );	
					}
					listenerCache.get( type ).add( l );
				}
			}
			if (!listenerCache.containsKey( type )) {
				listenerCache.put( type, null );
			}
		}
		return (Set<T>) (Set<?>) listenerCache.get( type );
	}

	public PluginInfo[] getRegisteredPlugins() {
		List<PluginInfo> list = new ArrayList<PluginInfo>();
		for (Object plugin : pluginLoaders) {
			addRegisteredPlugin( list, plugin );
		}
		for (Object plugin : defaultPluginLoaders) {
			addRegisteredPlugin( list, plugin );
		}
		return list.toArray( new PluginInfo[0] );
	}

	public synchronized void destroy() {
		for (Object p : pluginLoaders) {
			unregisterPlugin( p );
		}
		pluginLoaders.clear();
		defaultPluginLoaders.clear();
		listenerCache.clear();
		providerCache.clear();		
	}

	private void addRegisteredPlugin( List<PluginInfo> list, Object plugin ) {
		for (Class<?> cls : findImplementedPluginInterfaces( plugin.getClass() )) {
			// A Provider interface yields one entry, marked used only when this plugin is the
			// instance getProvider chose.
			if (cls.isAnnotationPresent( Provider.class )) {
				Object p = getProvider( cls );
				if (p != null) {
					list.add( createPluginInfo( Provider.class, plugin, p, cls ) );
				}
			} else if (cls.isAnnotationPresent( Listener.class )) {
				Set<?> ls = getListeners( cls );
				if (ls != null) {
					for (Object l : ls) {
						list.add( createPluginInfo( Listener.class, plugin, l, cls ) );
					}
				}
			}
		}

	}

	private Set<Class<?>> findImplementedPluginInterfaces( Class<?> clz ) {
		Set<Class<?>> set = new HashSet<Class<?>>();
		// Walks the class, each superclass and, recursively, all their interfaces, collecting
		// every type annotated Provider or Listener; the set removes types reached along several
		// paths.
		do {
			if (clz.isAnnotationPresent( Provider.class ) || clz.isAnnotationPresent( Listener.class )) {
				set.add( clz );
			}
			for (Class<?> c : clz.getInterfaces()) {
				set.addAll( findImplementedPluginInterfaces( c ) );
			}
			clz = clz.getSuperclass();
		} while (clz != null);
		return set;
	}

	private ParameterManager getParameterManager() {
		return applicationManager.getParameterManager();
	}

	private PluginInfo createPluginInfo( Class<? extends Annotation> type, Object plugin, Object used, Class<?> iface ) {
		PluginInfo pi = new PluginInfo();
		// The annotation's simple name is lower-cased, giving "provider" or "listener".
		pi.setType( type.getSimpleName().toLowerCase() );
		pi.setId( getPluginName( plugin ) );
		pi.setVendor( getPluginVendor( plugin ) );
		pi.setVersion( getPluginVersion( plugin ) );
		pi.setPluginInterface( iface.getSimpleName() );
		// Every listener is used, whereas a provider entry counts as used only when the chosen
		// provider is this very instance.
		if (type == Listener.class) {
			pi.setUsed( true );			
		} else {
			pi.setUsed( used == plugin );						
		}
		return pi;
	}

	private void registerPlugin( Object plugin, boolean defaultPlugin, boolean debug) {
		// Preferences and the logger are injected before OnLoad runs so that OnLoad code can use
		// them, and the plugin joins its set afterwards whatever OnLoad did.
		if (plugin instanceof ServerPreferencesAware) {
			((ServerPreferencesAware)plugin).setServerPreferences( getParameterManager().getPreferences() );
		}
		if (plugin instanceof LoggerAware) {
			((LoggerAware)plugin).setLogger( createPluginLogger( plugin ) );
		}
		// Initialize plugin by calling OnLoad-method
		try {
			List<Method> meths = findAnnotatedSimpleMethods( plugin, OnLoad.class );
			if (meths != null) {
				for (Method meth : meths) {
					try {
						meth.invoke( plugin );
					} catch (InvocationTargetException e) {
						if (debug) {
							getLogger().log(Level.CONFIG, "Could not initialize plugin " + getPluginName( plugin ) + ".", e.getCause() );													
						}
					} catch (Throwable e) {
						// other invocation failures are ignored
					}
				}
			}
		} catch (Exception e) {
			// failures while looking up the onLoad methods are ignored
		}
		if (debug) {
			// Version and vendor are appended only when non-empty, for example "Plugin loaded: id
			// 2.0 (vendor)".
			getLogger().config( "Plugin loaded: " + getPluginName( plugin ) + (getPluginVersion( plugin ) != null ? " " + getPluginVersion( plugin ) : "") + (getPluginVendor( plugin ) != null ? " (" + getPluginVendor( plugin ) + ")" : "") );			
		}
		if (defaultPlugin) {
			defaultPluginLoaders.add( plugin );
		} else {
			pluginLoaders.add( plugin );
		}
	}

	private void unregisterPlugin( Object plugin ) {
		try {
			List<Method> meths = findAnnotatedSimpleMethods( plugin, OnUnload.class );
			if (meths != null) {
				for (Method meth : meths) {
					// An exception from one OnUnload method ends the loop, so later OnUnload
					// methods of the same plugin are not called.
					meth.invoke( plugin );
				}
			}
		} catch (Throwable e) {
			// unload failures are ignored
		}
	}

	private String getPluginName( Object plugin ) {
		return getPluginAnnotation( plugin ).id();
	}

	private String getPluginVendor( Object plugin ) {
		// The annotation's empty-string default becomes null, which tells the load message to
		// leave that part out.
		if (getPluginAnnotation( plugin ).vendor().isEmpty()) return null;
		return getPluginAnnotation( plugin ).vendor();
	}

	private String getPluginVersion( Object plugin ) {
		if (getPluginAnnotation( plugin ).version().isEmpty()) return null;
		return getPluginAnnotation( plugin ).version();
	}

	private Plugin getPluginAnnotation( Object plugin ) {
		return plugin.getClass().getAnnotation( Plugin.class );
	}

	private List<Method> findAnnotatedSimpleMethods( Object plugin, Class<? extends Annotation> annotationClass ) {
		List<Method> list = new LinkedList<Method>();
		// Only methods declared on the plugin's own class count, not inherited ones, and each must
		// be public with no parameters; any other method is skipped without notice.
		for (Method method : plugin.getClass().getDeclaredMethods()) {
			if (method.isAnnotationPresent( annotationClass )) {
				if (Modifier.isPublic( method.getModifiers() )) {
					if (method.getParameterTypes().length == 0) {
						list.add( method );
					}
				}
			}
		}
		return list;
	}

	private Logger getLogger() {
		return applicationManager.getLogger();
	}

	private Logger createPluginLogger( Object plugin ) {
		// Each plugin gets its own anonymous logger that passes every level and does not forward
		// to parent handlers, so its output goes only to the handler created for the plugin's id,
		// and without a handler factory it has no handler at all.
		Logger l = Logger.getAnonymousLogger();
		l.setUseParentHandlers( false );
		l.setLevel( Level.ALL );
		if (applicationManager.getHandlerFactory() != null) {
			l.addHandler( applicationManager.getHandlerFactory().createHandler( getPluginName( plugin ) ) ) ;
		}
		return l;
	}

}
