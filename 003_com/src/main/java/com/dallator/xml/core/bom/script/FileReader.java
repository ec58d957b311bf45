/*
 * Reads a Blob for scripts, computing the whole result at once when a read method is called and
 * then queuing one task that fires loadstart, progress, load and loadend in that order. Each event
 * type has an on-property handler and a separate listener set; notifyListeners calls the handler
 * first, then every listener in the set. readyState moves from EMPTY to LOADING on a read and to
 * DONE before load or on abort. A queued task fires nothing if it is no longer currentRead or the
 * state has left LOADING, so abort or a newer read silences it.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.annotations.JSConstructor;
import com.dallator.mozilla.javascript.annotations.JSFunction;
import com.dallator.mozilla.javascript.annotations.JSGetter;
import com.dallator.mozilla.javascript.annotations.JSSetter;
import com.dallator.mozilla.javascript.typedarrays.NativeArrayBuffer;
import com.dallator.util.CollectionUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.bom.AbstractScriptableObjectImpl;
import com.dallator.xml.core.bom.Blob;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.w3c.dom.DOMException;

/**
 * Implementation of <code>FileReader</code> for JavaScript.
 */
public class FileReader
    extends AbstractScriptableObjectImpl {

  @SuppressWarnings("JSNonCC")
  private enum ResultType {ARRAY_BUFFER, BINARY_STRING, DATA_URL, TEXT}

  /**
   * getReadyState exposes the ordinal, so the declaration order must stay EMPTY, LOADING, DONE to
   * yield 0, 1 and 2.
   */
  private enum ReadyState {
    EMPTY,
    LOADING,
    DONE
  }

  private ReadyState readyState = ReadyState.EMPTY;
  /** The callback of the most recent read; callbacks of earlier reads fire nothing. */
  private ReadAsync currentRead;
  /**
   * Reset to null at the start of each read, set by ReadAsync just before progress fires, and
   * cleared again by an abort during loading.
   */
  private Object result;
  private Object error;
  /**
   * The property handler runs before the set's listeners; if the same function is also in the set,
   * it is skipped there so it runs once.
   */
  private Function onloadstart;
  /**
   * LinkedHashSet keeps registration order for dispatch and ignores a second registration of the
   * same function.
   */
  private final LinkedHashSet<Function> loadstartListeners = new LinkedHashSet<>();
  private Function onprogress;
  private final LinkedHashSet<Function> progressListeners = new LinkedHashSet<>();
  private Function onload;
  private final LinkedHashSet<Function> loadListeners = new LinkedHashSet<>();
  private Function onerror;
  private final LinkedHashSet<Function> errorListeners = new LinkedHashSet<>();
  private Function onloadend;
  private final LinkedHashSet<Function> loadendListeners = new LinkedHashSet<>();
  private Function onabort;
  private final LinkedHashSet<Function> abortListeners = new LinkedHashSet<>();

  @JSConstructor
  public static Scriptable constructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
    return jsConstructor(cx, args, ctorObj, inNewExpr, new FileReader());
  }

  @JSGetter
  public int getReadyState() {
    return readyState.ordinal();
  }

  @JSGetter
  public Object getResult() {
    return result;
  }

  @JSGetter
  public Object getError() {
    return error;
  }

  @JSGetter
  public Function getOnloadstart() {
    return onloadstart;
  }

  @JSSetter
  public void setOnloadstart(Function onloadstart) {
    this.onloadstart = onloadstart;
  }

  @JSGetter
  public Function getOnprogress() {
    return onprogress;
  }

  @JSSetter
  public void setOnprogress(Function onprogress) {
    this.onprogress = onprogress;
  }

  @JSGetter
  public Function getOnload() {
    return onload;
  }

  @JSSetter
  public void setOnload(Function onload) {
    this.onload = onload;
  }

  @JSGetter
  public Function getOnerror() {
    return onerror;
  }

  @JSSetter
  public void setOnerror(Function onerror) {
    this.onerror = onerror;
  }

  @JSGetter
  public Function getOnloadend() {
    return onloadend;
  }

  @JSSetter
  public void setOnloadend(Function onloadend) {
    this.onloadend = onloadend;
  }

  @JSGetter
  public Function getOnabort() {
    return onabort;
  }

  @JSSetter
  public void setOnabort(Function onabort) {
    this.onabort = onabort;
  }

  @JSFunction
  public void addEventListener(String type, Function listener) {
    // A null type or listener, or a type not matched below, is ignored without error.
    if (type != null && listener != null) {
      switch (type) {
        case "loadstart":
          loadstartListeners.add(listener);
          break;
        case "progress":
          progressListeners.add(listener);
          break;
        case "load":
          loadListeners.add(listener);
          break;
        case "error":
          errorListeners.add(listener);
          break;
        case "loadend":
          loadendListeners.add(listener);
          break;
        case "abort":
          abortListeners.add(listener);
          break;
      }
    }
  }

  @JSFunction
  public void removeEventListener(String type, Function listener) {
    // Same ignore rules as addEventListener; removing a function not registered has no effect.
    if (type != null && listener != null) {
      switch (type) {
        case "loadstart":
          loadstartListeners.remove(listener);
          break;
        case "progress":
          progressListeners.remove(listener);
          break;
        case "load":
          loadListeners.remove(listener);
          break;
        case "error":
          errorListeners.remove(listener);
          break;
        case "loadend":
          loadendListeners.remove(listener);
          break;
        case "abort":
          abortListeners.remove(listener);
          break;
      }
    }
  }

  @JSFunction
  public void readAsArrayBuffer(Blob data) {
    startRead(ResultType.ARRAY_BUFFER, data, null);
  }

  @JSFunction
  public void readAsBinaryString(Blob data) {
    startRead(ResultType.BINARY_STRING, data, null);
  }

  @JSFunction
  public void readAsDataURL(Blob data) {
    startRead(ResultType.DATA_URL, data, null);
  }

  /**
   * encoding is passed unchanged to Blob.textSync and may be null.
   */
  @JSFunction
  public void readAsText(Blob data, String encoding) {
    startRead(ResultType.TEXT, data, encoding);
  }

  /**
   * From EMPTY only the state changes and no event fires; from LOADING the result is dropped and
   * abort then loadend fire; from DONE both events fire and the result is kept.
   */
  @JSFunction
  public void abort() {
    if (readyState == ReadyState.EMPTY) {
      readyState = ReadyState.DONE;
      return;
    }
    if (readyState == ReadyState.LOADING) {
      readyState = ReadyState.DONE;
      result = null;
    }
    notifyListeners(onabort, abortListeners, "abort", 0, false);
    // An abort handler may have started a new read, which sets LOADING again; loadend is then
    // skipped.
    if (readyState == ReadyState.LOADING) {
      return;
    }
    notifyListeners(onloadend, loadendListeners, "loadend", 0, false);
  }

  private void startRead(ResultType resultType, final Blob data, String encoding) {
    // A second read while one is pending is refused; once the first has reached DONE (even inside
    // its own load handler) a new read is allowed.
    if (readyState == ReadyState.LOADING) {
      throw new DOMException(DOMException.INVALID_STATE_ERR, "FileReader is already laoding");
    }
    readyState = ReadyState.LOADING;
    result = null;
    error = null;
    // compute results synchronously
    Object res = null;
    // totalSize counts bytes for an array buffer but characters for the string forms, so a 3-byte
    // blob read as a data URL reports the length of the whole URL string, not 3.
    int totalSize = 0;
    switch (resultType) {
      case ARRAY_BUFFER:
        res = data.arrayBufferSync();
        totalSize = ((NativeArrayBuffer) res).size();
        break;
      case BINARY_STRING:
        res = TextDecoder.decodeBytes(data.getData());
        totalSize = ((String) res).length();
        break;
      case DATA_URL:
        res = UrlUtils.toDataUrlWithType(data.getData(), data.getType());
        totalSize = ((String) res).length();
        break;
      case TEXT:
        res = data.textSync(encoding);
        totalSize = ((String) res).length();
        break;
    }
    // now send notifications asynchronously
    currentRead = new ReadAsync(res, totalSize);
    // The events go through the task queue rather than being called here, so they fire after the
    // read method has returned to the script.
    jsContext.queueTask(new JavaScriptContext.FunctionCall(currentRead, thisScriptable, thisScriptable), 0, false);
  }

  private void notifyListeners(Function onXYZ, Collection<Function> listeners, String type, int total, boolean loaded) {
    dispatchProgressEvent(onXYZ, type, total, loaded);
    if (!CollectionUtils.isEmpty(listeners)) {
      // Iterating over an array copy lets a handler add or remove listeners during dispatch
      // without disturbing this loop.
      for (Function listener : listeners.toArray(new Function[0])) {
        // Identity comparison: only the very same function object set as the on-property handler
        // is skipped.
        if (listener == onXYZ) {
          continue;
        }
        dispatchProgressEvent(listener, type, total, loaded);
      }
    }
  }

  /**
   * A null listener, such as an unset on-property, dispatches nothing.
   */
  private void dispatchProgressEvent(Callable listener, String type, int total, boolean loaded) {
    if (listener == null) {
      return;
    }
    NativeObject progress = new NativeObject();
    progress.defineProperty("type", type, ScriptableObject.EMPTY);
    progress.defineProperty("total", total, ScriptableObject.EMPTY);
    // loaded is all or nothing: with total 10 it is 10 when loaded is true and 0 otherwise.
    progress.defineProperty("loaded", loaded ? total : 0, ScriptableObject.EMPTY);
    // An empty result gives total 0, so lengthComputable is false.
    progress.defineProperty("lengthComputable", total > 0, ScriptableObject.EMPTY);
    progress.defineProperty("target", thisScriptable, ScriptableObject.EMPTY);
    progress.defineProperty("currentTarget", thisScriptable, ScriptableObject.EMPTY);
    // The reader itself serves as both the scope and the this value of the call.
    listener.call(context, thisScriptable, thisScriptable, new Object[] {progress});
  }

  /**
   * loadstart, progress, load, loadend
   *
   */
  private final class ReadAsync implements Callable {

    /**
     * The result and its size are captured when the read starts, since this object runs later from
     * the task queue.
     */
    private final Object value;
    private final int size;

    private ReadAsync(Object value, int size) {
      this.value = value;
      this.size = size;
    }

    @Override
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
      // Stale task: abort moved the state away from LOADING, or a newer read replaced currentRead.
      if (readyState != ReadyState.LOADING || currentRead != this) {
        return null;
      }
      notifyListeners(onloadstart, loadstartListeners, "loadstart", size, false);
      // A loadstart handler may have called abort, which leaves the state DONE; stop before result
      // is set.
      if (readyState != ReadyState.LOADING) {
        return null;
      }
      result = value;
      notifyListeners(onprogress, progressListeners, "progress", size, true);
      // A progress handler may have aborted the read, which also cleared result; nothing further
      // fires.
      if (readyState != ReadyState.LOADING) {
        return null;
      }
      // DONE is set before load fires so that a load handler may start another read without the
      // already-loading error.
      readyState = ReadyState.DONE;
      notifyListeners(onload, loadListeners, "load", size, true);
      // If a load handler started a new read, the state is LOADING again and this read's loadend
      // is skipped.
      if (readyState == ReadyState.LOADING) {
        return null;
      }
      notifyListeners(onloadend, loadendListeners, "loadend", size, true);
      return null;
    }
  }

}
