/*
 * Runs a document's scripts through a JavaScriptContext bound to a fresh window. It evaluates the
 * given scripts, the document's own script elements and the after-scripts in that order, and
 * drains the task queue after each phase. It then tears down the RoProvider context and releases
 * the engine. Alongside this it offers helpers shared by the script layer. These switch a view
 * root's auto-update on or off, with a weak set of roots that are exempt from switching. They also
 * turn Rhino values into Java ones and JavaScript truthiness, name script elements, and format and
 * log script exceptions.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.RhinoException;
import com.dallator.mozilla.javascript.ScriptStackElement;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.WrappedException;
import com.dallator.mozilla.javascript.Wrapper;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.util.ArrayUtil;
import com.dallator.util.Log;
import com.dallator.util.LogCategory;
import com.dallator.util.StringUtil;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.model.styled.CSSStyledDocumentAdapter;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.view.css.StyleContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class JsToolkit {
	
	public static void processJavaScript( StyleContext root ){
		// Runs with no extra scripts, so only the document's own script elements are evaluated,
		// and with default settings.
		processJavaScript( root, (List<JSScriptInfo>)null, (List<JSScriptInfo>)null, new JsSettings() );
	}
	
	public static void processJavaScript( StyleContext root, List<JSScriptInfo> scripts, List<JSScriptInfo> afterScripts, JsSettings settings) {
		processJavaScript( root, scripts, afterScripts, settings, null, null );
	}
	public static void processJavaScript( StyleContext root, List<JSScriptInfo> scripts, List<JSScriptInfo> afterScripts, JsSettings settings, RoProvider ro, URLStreamHandler sh ) {
		// A null settings object skips all script processing without any error.
		if( settings == null )
			return;

		DocumentView bom = root.getCSSStyledDocument().getDocument();
		// Only HTML documents are processed; any other document type returns before a context is
		// created.
		if (!(bom instanceof HTMLDocumentImpl)) return;
		HTMLDocumentImpl doc = (HTMLDocumentImpl)bom;
		JavaScriptContext jsc = new JavaScriptContext();
		WindowImpl w = WindowImpl.createBrowsingContent(doc);
		w.setViewRoot( root );
		jsc.initialize( w, settings, ro );
		// Each phase is followed by processTaskQueue, so tasks queued by one phase run before the
		// next phase starts.
		jsc.evalList( scripts, sh );
		jsc.processTaskQueue();
		jsc.processElementsFromDocument( doc );
		jsc.processTaskQueue();
		jsc.evalList( afterScripts, sh );
		jsc.processTaskQueue();
		// The provider context is destroyed before the engine context is released.
		if (ro!=null) ro.destroyContext();
		jsc.release();
	}

	public static void processJavaScriptNoLayout(HTMLDocumentImpl doc, List<JSScriptInfo> scripts, List<JSScriptInfo> afterScripts, JsSettings jst, URLStreamHandler urlStreamHandler, Logger logger) {
		if (jst == null)
			return;
		// This mutates the caller's settings object, so noLayout stays set on it after the call.
		jst.setNoLayout(true);
		// Builds a detached view root with auto-update off that only wraps the DOM document, so
		// scripts run without computing a layout up front.
		StyleContext root = SecureObjectFactory.createViewRoot();
		root.setURLStreamHandler( urlStreamHandler );
		root.setAutoUpdate( false );
		root.getLog().setLogger( logger );
		root.setCSSStyledDocument( new CSSStyledDocumentAdapter(doc) );
		processJavaScript(root, scripts, afterScripts, jst);
	}

  /**
   * Used as a weak set, since the values are always null. Entries vanish once their view root is
   * otherwise unreachable.
   */
  private static final WeakHashMap<StyleContext,Object> nonUpdateViewRoots = new WeakHashMap<StyleContext,Object>();
  
  /**
   * Returns the previous auto-update state. It returns false without changing anything for a null
   * root, for an aborted root being switched on, and for roots registered via
   * addNonUpdateViewRoot. An uninitialized root counts as not auto-updating. For example,
   * switching an uninitialized root on initializes it, enables it and returns false.
   */
  public static boolean setViewRootAutoUpdate( boolean autoUpdate, StyleContext styleContext ) {
    if (styleContext == null) return false;
    if (autoUpdate && styleContext.isAborted()) return false;
    if (nonUpdateViewRoots.containsKey(styleContext)) return false;
    boolean initialized = styleContext.isInitialized();
    boolean oldAutoUpdate = initialized && styleContext.isAutoUpdating();
    if (oldAutoUpdate != autoUpdate) {
      // Switching on a root that is not yet initialized first attaches the comment and changes
      // managers to the document and calls init. If the root has no styled document, init is
      // skipped, but setAutoUpdate is still called.
      if (autoUpdate && !styleContext.isInitialized()) {
        if (styleContext.getCSSStyledDocument() != null) {
          Document doc = (Document)styleContext.getCSSStyledDocument().getDocument();
          if (doc instanceof HTMLDocumentImpl) {
            AbstractView v = ((HTMLDocumentImpl)doc).getDefaultView();
            if (v instanceof WindowImpl) {
              RoProvider ro = ((WindowImpl)v).getRo();
              if (ro != null) {
                JavaScriptContext c = ro.getContext();
                if (c != null) {
                  // Logs the script position that caused the layout, at fine detail, when a script
                  // context is reachable through the window.
                  String stk = c.getDebugLocation();
                  styleContext.getLog().finer("JavaScript requires layout"+stk);
                }
              }
            }
          }
          styleContext.getCommentManager().attachDocument( doc );
          styleContext.getChangesManager().attachDocument( doc );
          styleContext.init();
        }
      }
      styleContext.setAutoUpdate( autoUpdate );
    }
    return oldAutoUpdate;
  }
  
	/**
	 * Registered roots are ignored by setViewRootAutoUpdate from then on.
	 */
	public static final void addNonUpdateViewRoot( StyleContext stContext ) {
		if (stContext != null) {
			nonUpdateViewRoots.put(stContext, null);
		}
	}
	
	/**
	 * Unwraps repeatedly, because a wrapper may hold another wrapper. A non-wrapper, including
	 * null, is returned unchanged.
	 */
	public static Object unwrap(Object o) {
		while (o instanceof Wrapper) {
			o = ((Wrapper)o).unwrap();
        }
		return o;
	}
	
	public static boolean toTruthiness(Object o) {
		// Mirrors JavaScript falsiness: null, undefined, FALSE, numeric zero and NaN. The empty
		// string is compared by value, so any empty string instance counts as false.
		return !((o == null) || (o == Undefined.instance) || (o == Boolean.FALSE) || "".equals(o) || ((o instanceof Number) && ((((Number)o).doubleValue() == 0) || (Double.isNaN(((Number)o).doubleValue())))));
	}

	/**
	 * Builds "<last path segment of the document URI>/<id>". The id is the id attribute, else the
	 * name attribute, else the element's 1-based position among same-named elements. For example,
	 * the third unnamed div in page.html gives "page.html/3". A position of 0 means the element
	 * was not found in that list.
	 */
	public static String getSourceName(Element elem) {
		String url = StringUtil.toNonNullString(elem.getOwnerDocument().getDocumentURI());
		if (!StringUtil.isEmpty(url)){
			try {
				// If the URI cannot be parsed or has no path, the raw URI string is kept.
				String newUrl = SecurityContext.trusted().newURL( url ).getPath();
				if (!StringUtil.isEmpty(newUrl)) url = newUrl;
			}
			catch (Exception ex){
				// couldn't resolve url
			}
		}
		// When the string has no '/', lastIndexOf returns -1, so the whole string is used.
		String name = StringUtil.toNonNullString(url).substring(url.lastIndexOf('/') + 1);
		String id = elem.getAttribute("id");
		if (StringUtil.isEmpty(id)) id = elem.getAttribute("name");
		if (StringUtil.isEmpty(id)) {
			NodeList nl = elem.getOwnerDocument().getElementsByTagName(elem.getLocalName());
			int idx = 0;
			// The loop stops as soon as idx becomes positive, that is, at the first match.
			for (int j=0;idx<1 && j<nl.getLength();j++) {
				if ( nl.item(j) == elem ) {
					idx = j + 1;
				}
			}
            id = idx + "";
		}
		name += "/" + id;
		return name;
	}
	
  /**
   * 
   * This method tries to avoid throwing the exception beyond its ends
   * 
   * @param t - the throwable
   * @param win - the window (or null) to place the javascript exception in the log
   * @param dbg - the debugger (or null) to enhance place the javascript exception in the log
   * @param rethrow - rethrow where applicable
   * @return the message describing the exception
   */
  public static String logException( Throwable t, WindowImpl win, JsDebug dbg, boolean rethrow ) {
    Log lg = null;
    StyleContext stc = null;
    if (win != null) {
    	stc = win.getViewRoot();
    	if (stc != null) {
    		lg = stc.getLog();
    	}
    }
    String line = null;
    if (dbg != null){
      line = dbg.getCurrentLine();
    }
    String trace = null;
    if (dbg != null) {
      trace = dbg.getCallerLocation();
    }
    // Java Errors and any throwable that is not a RhinoException are treated as unexpected. These
    // are logged as severe and mark the run as terminated below.
    boolean unexpected = (t instanceof Error);
    StringBuilder b = new StringBuilder();
    RhinoException jsException = null;
    if( t instanceof RhinoException ){
      jsException = (RhinoException) t;
    } else {
    	unexpected = true;
    }
    // For wrapped Java exceptions, the inner exception is reported. DOM index and type errors get
    // a JavaScript-style prefix, while other DOM codes get none. An interruption aborts processing
    // by throwing.
    if (t instanceof WrappedException) {
    	t = ((WrappedException)t).getWrappedException();
    	if (t instanceof DOMException) {
    		DOMException dE = (DOMException)t;
    		switch (dE.code) {
    		case DOMException.INDEX_SIZE_ERR:
    			b.append("RangeError: ");
    		break;
    		case DOMException.TYPE_MISMATCH_ERR:
    			b.append("TypeError: ");
    		break;
    		}
    	} else if(t instanceof InterruptedException ){
    		stc.setTerminatingException( new DallaTorException(t.getMessage()) );
        throw new RuntimeException(t.getMessage());
      } else {
      	unexpected = true;
        b.append(t.getClass().getName()).append(": ");
      }
    }
    // After unwrapping, t is no longer the Rhino exception, so the inner message is used. For
    // plain Rhino exceptions, details() supplies the message.
    if (t != jsException) {
      b.append(t.getMessage());
    } else {
      b.append(jsException.details());
    }
    String[] elements = null;
    // With an empty script stack, the location comes from the exception itself. Otherwise only the
    // top frame goes into the message. The per-frame list is kept only for expected errors when a
    // log exists.
    if( jsException != null ){
      elements = new String[0];
      ScriptStackElement[] ela = jsException.getScriptStack();
      b.append("   [");
      if( ArrayUtil.isEmpty(ela) ){
        String l = formatLocation( jsException.sourceName(), jsException.lineNumber(),jsException.columnNumber(), null, dbg );
        b.append(l);
        if (!unexpected && lg != null) {
          elements = new String[] { l };
        }
      } else {
        b.append( formatLocation( ela[0].fileName, ela[0].lineNumber, -1, ela[0].functionName, null ) );
        if (!unexpected && lg != null) {
          elements = new String[ela.length];
          int idx = 0;
          for( ScriptStackElement sse: ela ){
            elements[idx++] = formatLocation( sse.fileName, sse.lineNumber, -1, sse.functionName, dbg );
          }
        }
      }
    }
    if (line != null) {
      String l2 = line.trim();
      if (l2.length() > 0) {
        b.append(": ");
        b.append(l2);
      }
    }
    // With no log to print the trace to, the first frame of the Java stack is appended, with its
    // leading word removed. For example, "at a.B.c(B.java:3)" becomes "a.B.c(B.java:3)".
    if (lg == null && unexpected) {
      String st = unrepackageStackTrac(t);
      String[] sts = st.split("\\r?\\n");
      if (sts.length > 1) {
        String s = sts[1].trim();
        int nr = s.indexOf(' ');
        s = s.substring(nr + 1);
        b.append(" / ").append(s)
          .append(" ");
      }
    }
    b.append( "]" );
	  String msg = b.toString();
	  if (lg != null) {
	    if (unexpected) {
	    	String mm = ("An unexpected exception occured during JavaScript processing: " + msg);
	      lg.severe(mm);
	      lg.logToAuxiliary(Level.SEVERE, mm, LogCategory.SCRIPT.name());
      } else {
	      lg.warning("JSuncaught: " + msg);
        lg.logToAuxiliary(Level.WARNING, msg, LogCategory.SCRIPT.name());
      }
      if (!ArrayUtil.isEmpty(elements)) {
        for (String e : elements) {
        	lg.fine("    "+e);
          lg.logToAuxiliary(Level.FINE, "    "+e, LogCategory.SCRIPT.name());
        }
      }
      if (trace != null) {
        String trace2 = trace.trim();
        if (!trace2.isEmpty()) {
        	lg.fine(trace2);
          lg.logToAuxiliary(Level.FINE, trace2, LogCategory.SCRIPT.name());
        }
      }
      
    }
    // For unexpected errors, the full trace is appended to the returned message. Only lines after
    // the first go to the log, because the first line repeats the exception already summarised.
    if (unexpected) {
    	String mm = unrepackageStackTrac(t);
        if (mm != null && mm.trim().length() > 0) {
        	msg += "\n" + mm;
        	if (lg != null) {
        		String msgs[] = mm.split("\\r?\\n");
        		for (int i = 1; i < msgs.length; i++) {
        			lg.severe(msgs[i]);
                lg.logToAuxiliary(Level.SEVERE, msgs[i], LogCategory.SCRIPT.name());
        		}
        	}
      }
    }
    // t may be the unwrapped inner exception here, so a Java runtime exception wrapped by Rhino
    // also marks the view root as terminated.
    if (stc != null && ((unexpected) || (t instanceof Error) || ((t instanceof RuntimeException) && (!(t instanceof RhinoException)) && (!(t instanceof DOMException))))) {
      stc.setTerminatingException( new DallaTorException(t) );
    }
    // Only Errors and runtime exceptions other than Rhino or DOM ones are rethrown. Everything
    // else only has its message returned.
    if (rethrow) {
      if (t instanceof Error) {
        throw (Error)t;
      } else if (t instanceof RuntimeException && !(t instanceof RhinoException) && !(t instanceof DOMException)) {
        throw (RuntimeException)t;
      }
    }
	  return msg;
  }

	/**
	 * Builds a location string, for example ("a.js", 12, 5, "f", null) gives "a.js#12/5(f)". A
	 * line of -1 omits the line and column, and a column of 0 or below omits the column.
	 */
	final static String formatLocation( String fName, int lineNr, int charNr, String fName2, JsDebug dbg ){
	  StringBuilder sb = new StringBuilder();
	  if( fName != null ){
	    sb.append( fName );
	  }
	  if( lineNr > -1 ){
	    sb.append("#").append(lineNr);
	    if (charNr > 0) {
        sb.append("/").append(charNr);
	    }
	  }
	  if( fName2 != null ){
	    sb.append( "(" ).append(fName2).append(")");
	  }
	  if( dbg != null ){
	    // When a debugger is given and knows the source, the text of that line is appended.
	    String l2 = dbg.getLineFromName( fName, lineNr );
		  if( l2 != null ){
	      sb.append(":       ").append(l2);
	    }
	  }
		return sb.toString();
	}
	
	/**
	 * Prints the stack trace of the throwable, replacing the repackaged
	 * Rhino package name com.dallator.mozilla by org.mozilla.
	 * @param t - the exception
	 * @return its unrepackaged stack-trace.
	 */
  public final static String unrepackageStackTrac(Throwable t) {
    String mm;
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    PrintWriter w = new PrintWriter(ba);
    t.printStackTrace(w);
    // Closing the writer flushes it, so the byte buffer holds the whole trace before it is read.
    // The bytes are decoded with the platform default charset.
    w.close();
    mm = new String(ba.toByteArray());
    mm = mm.replaceAll("com\\.dallator\\.mozilla", "org.mozilla");
    return mm;
  }
	
	/**
	 * Empty arguments become a single undefined argument; otherwise the same array is returned.
	 */
	public final static Object[] ensureArgs(Object[] args) {
		 if (ArrayUtil.isEmpty(args)) {
			 return new Object[] { Undefined.instance };
		 }
		 else {
			 return args;
		 }
	}

}
