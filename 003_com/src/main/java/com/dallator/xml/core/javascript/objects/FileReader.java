/*
 * Implements a script-facing file reader. A read call converts the blob's data right away and
 * marks the reader LOADING. It then schedules a callback on the event loop that fires loadstart,
 * progress, load and loadend in that order. Each event goes first to the on-property handler and
 * then to every listener registered for that type, and each delivery is scheduled as its own
 * script call carrying a progress event. The read methods, abort and the callback share
 * readyState, result and currentRead. The callback checks the state again between steps, so an
 * abort or a newer read stops the rest of the sequence.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.CollectionUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.bom.script.proto.ProtoEventTarget;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.ScriptContext2;
import com.dallator.xml.core.javascript.EventLoop.ScriptCall;
import com.dallator.xml.core.javascript.bridge.FunctionProxyHandler;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.dom.ProtoFileReader;
import com.dallator.xml.core.javascript.dom.ProgressEventProto;
import com.dallator.xml.core.model.dom.events.EventImplExt;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Function;

import org.w3c.dom.DOMException;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;

public class FileReader implements ListenerUtil.ListenerTarget, ProtoEventTarget, ProtoFileReader {

    /**
     * Order matters here. getReadyState returns the ordinal, so EMPTY, LOADING and DONE read as 0,
     * 1 and 2.
     */
    private enum ReadyState {
        EMPTY, LOADING, DONE
    }

    /**
     * Selects how startRead converts the blob data and how it measures the length that the events
     * report.
     */
    private enum ResultType {
        ARRAY_BUFFER, BINARY_STRING, DATA_URL, TEXT
    }

    /**
     * Event handed to every handler and listener. lengthComputable, loaded and total are set once
     * through initProgressEvent and come from the read's length.
     */
    public static class ProgressEvent extends EventImplExt implements ProgressEventProto {
        private boolean lengthComputable;
        private long loaded;
        private long total;

        @Override
        public boolean isLengthComputable() {
            return lengthComputable;
        }

        public long getLoaded() {
            return loaded;
        }

        public long getTotal() {
            return total;
        }

        @Override
        public void initProgressEvent(String type, FileReader target, boolean lengthComputable, long loaded, long total) {
            this.lengthComputable = lengthComputable;
            this.loaded = loaded;
            this.total = total;
            // The event is initialized as non-bubbling and not cancelable, and both target and
            // currentTarget are set to the reader.
            initEvent(type, false, false);
            this.target = target;
            this.currentTarget = target;
        }
    }

    private ReadyState readyState = ReadyState.EMPTY;

    /**
     * The callback of the most recent read; callbacks of earlier reads fire nothing.
     */
    private ReadAsync currentRead;

    /**
     * Stays null until the progress step of a read stores the converted data. Each new read clears
     * it, and so does an abort made while loading.
     */
    private Object result;
    private Object error;

    /**
     * Each of the six event types has one on-property handler and one listener set. LinkedHashSet
     * keeps registration order and ignores a listener added twice.
     */
    private Value onloadstart;
    private final LinkedHashSet<EventListener> loadstartListeners = new LinkedHashSet<>();
    private Value onprogress;
    private final LinkedHashSet<EventListener> progressListeners = new LinkedHashSet<>();
    private Value onload;
    private final LinkedHashSet<EventListener> loadListeners = new LinkedHashSet<>();
    private Value onerror;
    private final LinkedHashSet<EventListener> errorListeners = new LinkedHashSet<>();
    private Value onloadend;
    private final LinkedHashSet<EventListener> loadendListeners = new LinkedHashSet<>();
    private Value onabort;
    private final LinkedHashSet<EventListener> abortListeners = new LinkedHashSet<>();

    private final ScriptContext context;
    private final ScriptContext2 eventLoop;
    private final ObjectBridge converter;

    public FileReader(ScriptContext context, ScriptContext2 eventLoop, ObjectBridge converter) {
        this.context = context;
        this.eventLoop = eventLoop;
        this.converter = converter;
    }

    // Properties

    public int getReadyState() {
        return readyState.ordinal();
    }

    public Object getResult() {
        return result;
    }

    public Object getError() {
        return error;
    }

    public Value getOnloadstart() {
        return onloadstart;
    }

    public void setOnloadstart(Value onloadstart) {
        this.onloadstart = onloadstart;
    }

    public Value getOnprogress() {
        return onprogress;
    }

    public void setOnprogress(Value onprogress) {
        this.onprogress = onprogress;
    }

    public Value getOnload() {
        return onload;
    }

    public void setOnload(Value onload) {
        this.onload = onload;
    }

    public Value getOnerror() {
        return onerror;
    }

    public void setOnerror(Value onerror) {
        this.onerror = onerror;
    }

    public Value getOnloadend() {
        return onloadend;
    }

    public void setOnloadend(Value onloadend) {
        this.onloadend = onloadend;
    }

    public Value getOnabort() {
        return onabort;
    }

    public void setOnabort(Value onabort) {
        this.onabort = onabort;
    }

    @Override
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // A null type or listener is ignored, as is any type other than the six reader events.
        // useCapture has no effect.
        if (type == null || listener == null) {
            return;
        }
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

    @Override
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        // Follows the same rules as adding. Nulls and unknown types are ignored, and removing a
        // listener that is not registered changes nothing.
        if (type == null || listener == null) {
            return;
        }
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

    @Override
    public void addEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        // Delegates to ListenerUtil, passing this reader as the target.
        ListenerUtil.addListener(type, listener, options, this);
    }

    @Override
    public void removeEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        ListenerUtil.removeListener(type, listener, options, this);
    }

    @Override
    public boolean dispatchEvent(Event event) throws EventException {
        // Returns false without delivering the event to any listener.
        return false;
    }

    // Reading

    @Override
    public void readAsArrayBuffer(Blob blob) {
        startRead(ResultType.ARRAY_BUFFER, blob, null);
    }

    @Override
    public void readAsBinaryString(Blob blob) {
        startRead(ResultType.BINARY_STRING, blob, null);
    }

    @Override
    public void readAsDataURL(Blob blob) {
        startRead(ResultType.DATA_URL, blob, null);
    }

    @Override
    public void readAsText(Blob blob, String encoding) {
        startRead(ResultType.TEXT, blob, encoding);
    }

    @Override
    public void abort() {
        // In EMPTY the state just becomes DONE and no event fires. In LOADING the state becomes
        // DONE and the result is dropped before the events. In DONE, abort and loadend fire and
        // the state stays unchanged.
        if (readyState == ReadyState.EMPTY) {
            readyState = ReadyState.DONE;
            return;
        } else if (readyState == ReadyState.LOADING) {
            readyState = ReadyState.DONE;
            result = null;
        }
        // Length 0 makes both events report lengthComputable false with loaded and total both 0.
        fireEvents(onabort, abortListeners, "abort", 0, false);
        if (readyState == ReadyState.LOADING) {
            return;
        }
        fireEvents(onloadend, loadendListeners, "loadend", 0, false);
    }

    private void startRead(ResultType type, Blob blob, String encoding) {
        // Only a read in progress blocks a new one. After DONE or an abort, a new read is
        // accepted.
        if (readyState == ReadyState.LOADING) {
            throw new DOMException(DOMException.INVALID_STATE_ERR, "FileReader is already loading");
        }
        readyState = ReadyState.LOADING;
        result = null;
        error = null;

        // The conversion runs now, synchronously. Only event delivery is deferred to the event
        // loop.
        Object data = null;
        int length = 0;
        switch (type) {
            case ARRAY_BUFFER:
                // length is the buffer size when the value has buffer elements, otherwise its
                // array size. If it has neither, length stays 0.
                data = blob.toArrayBufferValue();
                Value value = (Value) data;
                if (value.hasBufferElements()) {
                    length = (int) value.getBufferSize();
                } else if (value.hasArrayElements()) {
                    length = (int) value.getArraySize();
                }
                break;
            case BINARY_STRING:
                data = TextDecoder.decodeBytes(blob.getData());
                // length is the string's char count, so a decoded "abc" gives 3.
                length = ((String) data).length();
                break;
            case DATA_URL:
                data = UrlUtils.toDataUriWithType(blob.getData(), blob.getType());
                // For a data URL, length counts the chars of the whole URL string, not the blob's
                // byte count.
                length = ((String) data).length();
                break;
            case TEXT:
                data = blob.decodeText(encoding);
                length = ((String) data).length();
                break;
        }
        // Replacing currentRead makes callbacks of earlier reads return without firing anything.
        // The new callback is scheduled with delay 0.
        currentRead = new ReadAsync(data, length);
        eventLoop.getEngine().scheduleCallback(currentRead, "FileReader[read]", 0);
    }

    /**
     * Carries one read's converted data and length, and runs that read's event sequence when the
     * event loop invokes it.
     */
    private final class ReadAsync implements Function<Object, Object> {

        private final Object result;
        private final int length;

        private ReadAsync(Object result, int length) {
            this.result = result;
            this.length = length;
        }

        @Override
        public Object apply(Object input) {
            // abort() called before this callback ran has already set DONE, so no events fire.
            // A callback of a read that a later read replaced fires nothing either.
            if (readyState != ReadyState.LOADING || currentRead != this) {
                return null;
            }

            // LOADSTART
            fireEvents(onloadstart, loadstartListeners, "loadstart", length, false);

            // Each later step runs only while the state is still LOADING, so an abort between
            // steps cuts off the remaining events.
            if (readyState != ReadyState.LOADING) {
                return null;
            }

            // PROGRESS
            FileReader.this.result = result;
            // The result is stored before progress is fired, so it is already set for the
            // progress, load and loadend events.
            fireEvents(onprogress, progressListeners, "progress", length, true);

            if (readyState != ReadyState.LOADING) {
                return null;
            }

            // LOAD
            readyState = ReadyState.DONE;
            // The state is set to DONE before load is scheduled, which also lets a new read start
            // after this point.
            fireEvents(onload, loadListeners, "load", length, true);

            // If a new read has put the state back to LOADING, this read's loadend is skipped.
            if (readyState == ReadyState.LOADING) {
                return null;
            }

            // LOADEND
            fireEvents(onloadend, loadendListeners, "loadend", length, true);
            return null;
        }
    }

    private void fireEvents(Value handler, Collection<EventListener> listeners, String type, int length, boolean reportLoaded) {
        // The on-property handler goes first, then each listener in registration order. fireEvent
        // skips a null handler.
        fireEvent(handler, type, length, reportLoaded);
        if (!CollectionUtils.isNullOrEmpty(listeners)) {
            for (EventListener listener : listeners) {
                fireEvent(listener, type, length, reportLoaded);
            }
        }
    }

    private void fireEvent(Object target, String type, int length, boolean reportLoaded) {
        if (target == null) {
            return;
        }
        final ProgressEvent event = new ProgressEvent();
        // lengthComputable is true only when length is above 0. For length 12, loadstart reports
        // loaded 0 of 12, while progress, load and loadend report loaded 12 of 12.
        event.initProgressEvent(type, this, length > 0, reportLoaded ? length : 0L, length);
        final Object targetJs = converter.toJs(this);
        final Object eventJs = converter.toJs(event);
        // Binds the target to the script views of this reader and the event, then schedules the
        // call with delay -1 under a name such as FileReader[load].
        final Value value = FunctionProxyHandler.bindUnwrapped(target, targetJs, eventJs, context);
        final ScriptCall scriptCall = new ScriptCall(value, eventJs);
        eventLoop.getEngine().scheduleCallback(scriptCall, "FileReader[" + type + "]", -1);
    }

}
