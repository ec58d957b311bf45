/*
 * Runs an HTML document's scripts in a Rhino context and handles its script events. init() builds
 * a global scope whose prototype is the wrapped window, registers this object on the document,
 * runs each script element in document order, fires load and DOMContentLoaded, then drains queued
 * timer tasks. Handler text becomes functions through createFunction and runs through
 * handleScriptEvent. Timers either start Swing timers or queue callbacks in pendingTasks for
 * excute(). release() undoes init() and exits the Rhino context that init() entered.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.events.EventImpl;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.TreeWalker;
import com.dallator.util.text.JSLoader;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.ScriptEventHandler;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.Timer;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class JavaScriptContext extends BeanObject implements
                                                 ScriptEventHandler {

  /**
   * True only between a completed init() and release(); both execute methods return null while it
   * is false.
   */
  private boolean              initialized   = false;

  /**
   * Set only in the constructor, so pendingTasks holds either Integer ids or Long time keys, never
   * both, which a TreeMap could not compare.
   */
  private boolean              useSwingTimers;

  private Context              rhinoContext;

  private Scriptable           globalScope;

  private WindowImpl           window;
  private int                  nextTimerId   = 1;

  // timer id -> Swing timer, or scheduled time key -> pending function or script
  private TreeMap              pendingTasks = new TreeMap();

  // most tasks that one excute() call runs
  private static final int     MAX_TASKS    = 1000;


  public JavaScriptContext( boolean useSwingTimers ) {
    this.useSwingTimers = useSwingTimers;
  }

  public void init( Document document ) {
    if ( !initialized && document != null ) {
      WrapFactoryExt wrapFactory = new WrapFactoryExt();
      // With primitive wrapping off, Java strings, numbers and booleans reach scripts as
      // JavaScript primitives.
      wrapFactory.setJavaPrimitiveWrap( false );
      rhinoContext = org.mozilla.javascript.Context.enter();
      rhinoContext.setWrapFactory( wrapFactory );
      try {
        // scripts only see the document object model and its implementation
        rhinoContext.setClassShutter( new ClassShutter() {
          public boolean visibleToScripts( String className ) {
            // For example com.dallator.xml.core.bom.WindowImpl matches the pattern, while
            // java.lang.System passes neither test.
            return className.matches( "com\\.dallator(\\.\\w+)*\\.(dom|bom)\\..+" ) || className.startsWith( "org.w3c.dom." );//$NON-NLS-1$//$NON-NLS-2$
          }
        } );
      } catch ( SecurityException e ) {
        // context already has a class shutter
      }
      globalScope = rhinoContext.initStandardObjects();
      // The document must be an HTMLDocumentImpl; any other Document fails here with a
      // ClassCastException.
      window = new WindowImpl( (HTMLDocumentImpl) document );
      window.setJavaScriptContext( this );
      // With the wrapped window as prototype, unresolved global names such as alert or document
      // resolve on the window's Java members.
      globalScope.setPrototype( wrapIntoScriptable( window ) );
      // Set before scripts load, because execute() ignores everything until this flag is true.
      initialized = true;
      // finally asociate with document
      ( (HTMLDocumentImpl) document ).setScriptEventHandler( this );
      loadScripts( document );
      // Fire load event
      EventImpl loadEvent = new EventImpl();
      loadEvent.initEvent( "load", false, false );
      // Window
      window.dispatchEvent( loadEvent );
      // Body
      EventTarget body = (EventTarget) XHTMLToolkit.getBody( document );
      body.dispatchEvent( loadEvent );
      // DOMContentLoaded
      EventImpl domContentLoadedEvent = new EventImpl();
      domContentLoadedEvent.initEvent( "DOMContentLoaded", true, true );
      ( (EventTarget) document ).dispatchEvent( domContentLoadedEvent );
      // Runs timer tasks queued by scripts and load handlers; with Swing timers it returns at
      // once.
      excute();
    }
  }

  public synchronized void release() {
    if ( initialized ) {
      initialized = false;
      // Each cancel() removes the first key from the map, so the loop ends once every timer is
      // stopped or queued task dropped.
      while ( !pendingTasks.isEmpty() ) {
        cancel( pendingTasks.keySet().iterator().next() );
      }
      ( (Scriptable) globalScope ).setPrototype( null );
      Context.exit();
      if ( window.getDocument() instanceof HTMLDocumentImpl ) {
        ( (HTMLDocumentImpl) window.getDocument() ).setScriptEventHandler( null );
      }
      window = null;
      globalScope = null;
      rhinoContext = null;
    }
  }

  public WindowImpl getWindow() {
    return window;
  }

  public Object wrapIntoObject( Object javaObject ) {
    return wrapIntoObject( javaObject, null );
  }

  /**
   * Picks the wrapper's parent scope: null means the global scope, a Scriptable is used as is, and
   * any other object is first wrapped itself under the global scope.
   */
  public Object wrapIntoObject( Object javaObject, Object jsScope ) {
    Scriptable scope;
    if ( jsScope == null ) {
      scope = globalScope;
    } else if ( jsScope instanceof Scriptable ) {
      scope = (Scriptable) jsScope;
    } else {
      scope = wrapIntoScriptable( jsScope );
    }
    // Unlike wrapIntoScriptable, this may hand back a JavaScript primitive for strings, numbers
    // and booleans, as set in init().
    return rhinoContext.getWrapFactory().wrap( rhinoContext, scope, javaObject, null );
  }

  public Scriptable wrapIntoScriptable( Object javaObject ) {
    return wrapIntoScriptable( javaObject, null );
  }

  public Scriptable wrapIntoScriptable( Object javaObject, Object jsScope ) {
    Scriptable scope;
    if ( jsScope == null ) {
      scope = globalScope;
    } else if ( jsScope instanceof Scriptable ) {
      scope = (Scriptable) jsScope;
    } else {
      scope = wrapIntoScriptable( jsScope );
    }
    return (Scriptable) rhinoContext.getWrapFactory().wrapNewObject( rhinoContext, scope, javaObject );
  }

  public String execute( String expression ) {
    if ( initialized && expression != null ) {
      try {
        // Evaluated in the global scope under source name Application; the result is turned into
        // text by JavaScript rules, so 1+2 returns 3, and an error prints its trace and returns
        // null.
        Object ret = rhinoContext.evaluateString( globalScope, expression, "Application", 0, null );
        return org.mozilla.javascript.Context.toString( ret );
      } catch ( Throwable e ) {
        e.printStackTrace( System.out );
        return null;
      }
    }
    return null;
  }

  public Object execute( Function function, Object jsThis, Object[] jsArguments ) {
    if ( initialized && function != null ) {
      try {
        if ( jsThis == null ) {
          // Without an explicit this the global scope is used; wrapIntoScriptable returns it
          // unchanged, and the wrapped this also serves as the call's scope.
          jsThis = globalScope;
        }
        if ( jsArguments == null ) {
          jsArguments = new Object[0];
        }
        Scriptable thisScope = wrapIntoScriptable( jsThis );
        return function.call( rhinoContext, thisScope, thisScope, jsArguments );
      } catch ( Throwable e ) {
        e.printStackTrace( System.out );
        return null;
      }
    }
    return null;
  }

  /**
   * Script elements are matched by name in any case; a script whose loading fails has its trace
   * printed and is skipped while the walk goes on.
   */
  private void loadScripts( Node docNode ) {
    if ( docNode != null && docNode.hasChildNodes() ) {
      JSLoader jsLoader = new JSLoader();
      TreeWalker walker = new TreeWalker( docNode );
      walker.next( 0 );
      Node node;
      while ( ( node = walker.node ) != null && node != docNode ) {
        if ( node.getNodeName().equalsIgnoreCase( "script" ) ) {//$NON-NLS-1$
          try {
            String src = DOMToolkit.getAttribute( node, "src", "", true );//$NON-NLS-1$//$NON-NLS-2$
            String type = DOMToolkit.getAttribute( node, "type", null, true );//$NON-NLS-1$
            String language = DOMToolkit.getAttribute( node, "language", null, true );//$NON-NLS-1$
            if ( !src.equals( "" ) ) { //$NON-NLS-1$
              // The URL is built from the owner document's base URI and the src value; its text,
              // like inline text, passes through JSLoader with the type and language attributes
              // before it runs.
              String url = URLToolkit.newURL( ( (NodeImpl) node.getOwnerDocument() ).getBaseURI(), src ).toString();
              String expressions = jsLoader.load( url, null, type, language ).getDocument();
              execute( expressions );
            } else {
              String expressions = DOMToolkit.getTextContent( node );
              expressions = jsLoader.load( null, new StringReader( expressions ), type, language ).getDocument();
              execute( expressions );
            }
          } catch ( Exception e ) {
            e.printStackTrace();
            // if jsLoader fails on load, just ignore the script
          }
        }
        // advance, skipping steps that only climb back up the tree
        do {
          walker.next( 0 );
        } while ( walker.getLastDirection() == 3 && walker.node != null && walker.node != docNode );
      }
    }
  }

  public Object createFunction( EventTarget eventTarget, String expression ) {
    try {
      // Handler text becomes a function body, so alert(1) compiles as function() { alert(1) };
      // with the wrapped target as scope, free names resolve first on the target's members, then
      // on the global scope, its parent. Compile errors print and give null.
      Scriptable thisScope = wrapIntoScriptable( eventTarget );
      return rhinoContext.compileFunction( thisScope, new StringBuffer( "function() { " )//$NON-NLS-1$
          .append( expression ).append( " }" )//$NON-NLS-1$
          .toString(), "", 0, null );
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    return null;
  }

  public boolean isFunction( Object object ) {
    return object instanceof Function;
  }

  public Object handleScriptEvent( EventTarget eventTarget, Object function, Event eventObject ) {
    // Anything but a compiled Function, a null handler included, is ignored; otherwise the target
    // is this and the event the sole argument.
    if ( function instanceof Function ) {
      return execute( (Function) function, eventTarget, new Object[] { eventObject } );
    }
    return null;
  }

  /**
   * Runs queued tasks in key order until the map is empty; tasks added while draining run in the
   * same loop, up to MAX_TASKS runs, so a task that always queues itself again cannot hang. Does
   * nothing with Swing timers, which run themselves.
   */
  public void excute() {
    if ( useSwingTimers ) {
      return;
    }
    for ( int runs = 0; runs < MAX_TASKS && !pendingTasks.isEmpty(); runs++ ) {
      // Smallest key first, which in queue mode is the earliest due time, though nothing waits for
      // that time to come.
      Object task = pendingTasks.remove( pendingTasks.firstKey() );
      if ( task instanceof Function ) {
        execute( (Function) task, null, null );
      } else if ( task instanceof String ) {
        execute( (String) task );
      }
    }
  }

  public synchronized Object execute( Object function, int time, boolean repeated ) {
    if ( useSwingTimers ) {
      Integer id = new Integer( nextTimerId++ );
      // One-shot timers pass their id so the listener removes them after firing; repeating ones
      // pass null and stay until cancel().
      Timer timer = new Timer( time, new JsTimerListener( function, this, repeated ? null : id ) );
      pendingTasks.put( id, timer );
      timer.setRepeats( repeated );
      timer.start();
      return id;
    } else {
      // Due time in milliseconds plus the counter: now 1000, delay 50 and counter 3 give 1053, so
      // the same call again in that millisecond gets 1054 instead of replacing the first.
      Long id = new Long( new Date().getTime() + time + nextTimerId++ );
      pendingTasks.put( id, function );
      return id;
    }
  }

  public synchronized void cancel( Object id ) {
    // An unknown id removes nothing; a queued task is simply dropped.
    Object task = pendingTasks.remove( id );
    if ( task instanceof Timer ) {
      ( (Timer) task ).stop();
    }
  }

  // Swing Timer with execute() reference
  private static class JsTimerListener implements ActionListener {

    private Object            callback  = null;
    private JavaScriptContext context   = null;
    private Object            timerId   = null;

    public JsTimerListener( Object callback, JavaScriptContext context, Object id ) {
      this.callback = callback;
      this.context = context;
      this.timerId = id;
    }

    public void actionPerformed( ActionEvent e ) {
      // Runs on the Swing event thread; locking the context keeps a firing timer from interleaving
      // with scheduling, cancel() or release().
      synchronized ( context ) {
        if ( callback instanceof Function ) {
          context.execute( (Function) callback, null, null );
        } else if ( callback instanceof String ) {
          context.execute( (String) callback );
        }
        if ( timerId != null ) {
          context.cancel( timerId );
        }
      }
    }

  }

}
