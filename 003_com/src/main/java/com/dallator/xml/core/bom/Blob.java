/*
 * Holds a byte payload plus a lowercase media type and exposes them to scripts as a Blob with
 * size, type, text, arrayBuffer, slice and stream. Construction turns each part into bytes through
 * toByteArray and concatenates them, and every later read goes through getData. The asynchronous
 * methods compute their result at once and hand it to an already resolved Promise. The nested
 * stream and reader share the enclosing blob's data and scope, and deliver the whole payload as
 * one chunk followed by a done marker.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.mozilla.javascript.annotations.JSConstructor;
import com.dallator.mozilla.javascript.annotations.JSFunction;
import com.dallator.mozilla.javascript.annotations.JSGetter;
import com.dallator.mozilla.javascript.typedarrays.NativeArrayBuffer;
import com.dallator.mozilla.javascript.typedarrays.NativeArrayBufferView;
import com.dallator.mozilla.javascript.typedarrays.NativeUint8Array;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;

import java.util.Arrays;

public class Blob extends AbstractScriptableObjectImpl {


    private final byte[] data;
    private final String type;

    public Blob() {
        this.data = null;
        this.type = null;
    }

    /**
     * Null options give an empty type; an endings value of "native", in any case, turns on
     * line-ending normalization for string parts.
     */
    public Blob(Object[] parts, Scriptable options) {
        this.type = options == null ? "" : parseType(ScriptableObject.getProperty(options, "type"));
        boolean nativeEndings = options != null && "native".equalsIgnoreCase(ScriptRuntime.toString(ScriptableObject.getProperty(options, "endings")));

        byte[] data;
        if (CollectionUtils.isNullOrEmpty(parts)) {
            data = new byte[0];
        } else if (parts.length == 1) {
            data = toByteArray(parts[0], true, nativeEndings);
        } else {
            // Two passes: the first converts every part and sums the lengths so the second can
            // copy into one array of exact size; parts of 3 and 5 bytes give 8 bytes, with the
            // second part starting at offset 5.
            byte[][] array = new byte[parts.length][];
            int length = 0;
            for (int i = 0; i < parts.length; i++) {
                array[i] = toByteArray(parts[i], true, nativeEndings);
                length += array[i].length;
            }
            data = new byte[length];
            for (int i = 0, pos = 0; i < array.length; i++) {
                System.arraycopy(array[i], 0, data, pos, array[i].length);
                pos += array[i].length;
            }
        }

        this.data = data;
    }

    /**
     * The first argument may be a Java array or a script array; any other first argument is
     * ignored and gives an empty blob, and a second argument that is not an object counts as no
     * options.
     */
    @JSConstructor
    public static Scriptable constructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        Object[] parts = null;
        Scriptable options = null;
        if (args.length > 0) {
            Object first = args[0];
            if (first instanceof Object[]) {
                parts = (Object[]) first;
            } else if (first instanceof NativeArray) {
                parts = ((NativeArray) first).toArray();
            }
            if (args.length > 1) {
                Object second = args[1];
                if (second instanceof Scriptable) {
                    options = (Scriptable) second;
                }
            }
        }
        return jsConstructor(cx, args, ctorObj, inNewExpr, new Blob(parts, options));
    }

    @JSGetter
    public int getSize() {
        return getData().length;
    }

    @JSGetter
    public String getType() {
        return type;
    }

    @JSFunction
    public Promise text() {
        String text = textSync(null);
        return (Promise) Promise.jsStaticFunction_resolve(getContext(), this, new Object[]{text}, null);
    }

    /**
     * text() calls this with null and leaves the charset choice to TextDecoder.charsetOf.
     */
    public String textSync(String charset) {
        return new String(getData(), TextDecoder.charsetOf(charset));
    }

    @JSFunction
    public Promise arrayBuffer() {
        NativeArrayBuffer buf = arrayBufferSync();
        return (Promise) Promise.jsStaticFunction_resolve(getContext(), this, new Object[]{buf}, null);
    }

    public NativeArrayBuffer arrayBufferSync() {
        return JsToolkit.initArrayBuffer(getData(), this);
    }

    /**
     * Negative bounds count back from the end, then both are clamped so 0 <= start <= end <= size;
     * with size 10, slice(-3) gives bytes 7 to 9, and slice(5, 2) is empty because start is pulled
     * down to end.
     */
    @JSFunction
    public Blob slice(Integer start, Integer end, Object contentType) {
        int start_ = (start != null) ? start.intValue() : 0;
        int end_ = (end != null) ? end.intValue() : getSize();
        if (end_ < 0)  // len + end  == len  - (-end)
        {
            end_ += getSize();
        }
        if (start_ < 0) {
            start_ += getSize();
        }
        end_ = Math.max(0, Math.min(end_, getSize()));
        start_ = Math.max(0, Math.min(start_, end_));
        // The full range reuses the current array here instead of copying it.
        byte[] data = start_ == 0 && end_ == getSize() ? getData() : Arrays.copyOfRange(getData(), start_, end_);
        return constructBlob(data, contentType, getThisScriptable());
    }

    @JSFunction
    public Object stream() {
        return getContext().getWrapFactory().wrap(getContext(), getThisScriptable(), new ReadableStream(), null);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Goes through the script-side "Blob" constructor in the given scope, with data as the single
     * part and type as the options' type property, so parsing follows the same path as script
     * calls.
     */
    public static Blob constructBlob(Object data, Object type, Scriptable scope) {
        return (Blob) JsToolkit.construct("Blob", scope, new Object[]{data},
                JavaScriptContext.getJavaScriptContext(scope).newObject("type", type));
    }

    private static String parseType(Object type) {
        // A missing or undefined type becomes empty. Any character outside printable ASCII 0x20 to
        // 0x7E rejects the whole type, so "Text/Plain" becomes "text/plain" but a type containing
        // a tab becomes "".
        String s = (type == UniqueTag.NOT_FOUND || type == Undefined.instance) ? "" : ScriptRuntime.toString(type);
        if (TextUtils.isEmpty(s) || s.chars().anyMatch(c -> c < 0x20 || c > 0x7e)) {
            s = "";
        }
        return s.toLowerCase();
    }

    // Binary sources are used as bytes, anything else is converted to a string and encoded as UTF-8.
    public static final byte[] toByteArray(final Object arg, final boolean forceCopy, final boolean forceNative) {
        // First check the supported Java objects:
        Object obj = arg;
        // The unwrapping order matters. A Blob yields its bytes, a typed-array view yields a
        // copy of the bytes it covers, and a buffer yields its bytes.
        if (obj instanceof Blob) {
            obj = ((Blob) obj).getData();
        }
        if (obj instanceof NativeArrayBufferView) {
            NativeArrayBufferView view = (NativeArrayBufferView) obj;
            // A view covers only part of its buffer, so only the bytes from its offset up to
            // offset plus length are copied; a 4-byte view at offset 2 yields buffer bytes 2 to 5.
            return Arrays.copyOfRange(view.getBuffer().getBuffer(), view.getByteOffset(), view.getByteOffset() + view.getByteLength());
        }
        if (obj instanceof NativeArrayBuffer) {
            obj = ((NativeArrayBuffer) obj).getBuffer();
        }
        if (obj instanceof byte[]) {
            // forceCopy decides whether the result may share the source array; the constructor
            // asks for a copy in both calls, so later writes to a source buffer leave the blob
            // unchanged.
            return forceCopy ? CollectionUtils.copyBytes((byte[]) obj) : (byte[]) obj;
        }
        String str = ScriptRuntime.toString(obj);
        // CRLF is matched before the single characters so each CRLF pair becomes one LF and not
        // two.
        if (forceNative) {
            str = str.replaceAll("(\r\n|\r|\n)", "\n");
        }
        return str.getBytes(TextUtils.UTF_8);
    }

    /**
     * Minimal readable stream that delivers the blob's data as a single chunk.
     */
    public class ReadableStream {

        /**
         * Set by getReader and cleared by the reader's releaseLock; isLocked reports it.
         */
        private boolean locked = false;

        @KeepMethodInJs
        public Object getReader() { // is ReadableStreamDefaultReader
            this.locked = true;
            return new ReadableStreamDefaultReader();
        }

        public Promise cancel(Object reason) {
            return (Promise) Promise.jsStaticFunction_resolve(getContext(), Blob.this.getThisScriptable(), new Object[]{reason}, null);
        }

        public boolean isLocked() {
            return locked;
        }

        public class ReadableStreamDefaultReader {
            private boolean started = false;
            /**
             * Resolves the closed promise; finish calls it once the data has been read through or
             * the reader is cancelled.
             */
            private final Promise.DelayedExecutor cd = new Promise.DelayedExecutor();
            private final Promise closed = (Promise) JsToolkit.construct("roPromise", Blob.this.getThisScriptable(), cd);

            /**
             * The first call yields a chunk holding all the data with done false; each later call
             * yields a done chunk with no value and resolves the closed promise.
             */
            public Promise read() {
                Chunk chunk = new Chunk(started);
                if (started) {
                    finish();
                }
                started = true;
                return (Promise) Promise.jsStaticFunction_resolve(getContext(), Blob.this.getThisScriptable(), new Object[]{chunk}, null);
            }

            public void releaseLock() {
                ReadableStream.this.locked = false;
            }

            public Promise cancel(Object reason) {
                finish();
                return (Promise) Promise.jsStaticFunction_resolve(getContext(), Blob.this.getThisScriptable(), new Object[]{reason}, null);
            }

            public Promise getClosed() {
                return closed;
            }

            private void finish() {
                cd.resolve(Undefined.instance);
            }

            public class Chunk {
                private final boolean done;

                public Chunk(boolean done) {
                    this.done = done;
                }

                public boolean isDone() {
                    return done;
                }

                public NativeUint8Array getValue() {
                    // Builds an array buffer from the blob's bytes on each call and views all of
                    // them from offset 0.
                    return done ? null : new NativeUint8Array(JsToolkit.initArrayBuffer(getData(), Blob.this.getParentScope()), 0, getSize());
                }
            }
        }
    }
}
