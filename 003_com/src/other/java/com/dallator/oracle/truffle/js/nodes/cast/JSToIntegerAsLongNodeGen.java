/*
 * Converts an arbitrary JavaScript value to a long by dispatching to the parent class's per-type
 * conversion methods, selected through a bit set of input kinds already seen. executeLong tries
 * only the enabled cases, in a fixed order. On a miss it invalidates compiled code and calls
 * executeAndSpecialize, which chooses the case, records its bit and any implicit-double cast code,
 * lazily builds the child nodes the case needs and returns its result. Unlike the int variant,
 * every long and SafeInteger shares a single case, while doubles are split into finite and
 * infinite.
 */
package com.dallator.oracle.truffle.js.nodes.cast;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;
import com.dallator.oracle.truffle.js.runtime.BigInt;
import com.dallator.oracle.truffle.js.runtime.SafeInteger;
import com.dallator.oracle.truffle.js.runtime.Symbol;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(JSToIntegerAsLongNode.class)
public final class JSToIntegerAsLongNodeGen extends JSToIntegerAsLongNode {

    /**
     * Bits 0 to 12 each mark one enabled case, in test order. Bits 13 to 15 hold the
     * implicit-double cast code recorded when a double case was first enabled. Being
     * compilation-final, the field is only changed after transferToInterpreterAndInvalidate.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Shared child for doJSObject and doJSOrForeignObject. It is created once by whichever case
     * runs first.
     */
    @Child private JSToNumberNode toNumberNode;
    /**
     * Children for doString. The field is null until the first TruffleString input and is
     * published only when complete.
     */
    @Child private StringData stringCache;

    private JSToIntegerAsLongNodeGen() {
    }

    @Override
    public long executeLong(Object o) {
        int state = this.state;
        // A zero state means nothing has been enabled yet, so control goes directly to
        // specialization.
        if ((state & 0b1111111111111) != 0 /* is-active doInteger(int) || doBoolean(boolean) || doLong(long) || doSafeInteger(SafeInteger) || doDouble(double) || doDoubleInfinite(double) || doUndefined(Object) || doNull(Object) || doSymbol(Symbol) || doBigInt(BigInt) || doString(TruffleString, JSToIntegerAsLongNode, JSStringToNumberNode) || doJSObject(JSObject, JSToNumberNode) || doJSOrForeignObject(Object, JSToNumberNode) */) {
            if ((state & 0b0000000000001) != 0  /* is-active doInteger(int) */ && o instanceof Integer) {
                int o0__ = (int) o;
                return JSToIntegerAsLongNode.doInteger(o0__);
            }
            if ((state & 0b0000000000010) != 0  /* is-active doBoolean(boolean) */ && o instanceof Boolean) {
                boolean o1__ = (boolean) o;
                return JSToIntegerAsLongNode.doBoolean(o1__);
            }
            if ((state & 0b0000000000100) != 0  /* is-active doLong(long) */ && o instanceof Long) {
                long o2__ = (long) o;
                return JSToIntegerAsLongNode.doLong(o2__);
            }
            if ((state & 0b0000000001000) != 0  /* is-active doSafeInteger(SafeInteger) */ && o instanceof SafeInteger) {
                SafeInteger o2__1 = (SafeInteger) o;
                return JSToIntegerAsLongNode.doSafeInteger(o2__1);
            }
            // The two double cases share one cast code and are told apart by the value. For
            // example, Double.POSITIVE_INFINITY goes to doDoubleInfinite, while NaN, which is not
            // infinite, goes to doDouble. A value whose case is not yet enabled falls through.
            if ((state & 0b0000000110000) != 0 /* is-active doDouble(double) || doDoubleInfinite(double) */) {
                // The cast code is extracted with the mask and a shift of 13. A state of (c << 13)
                // | 0b10000 reads back as c, so only inputs convertible under that code pass.
                if (JSTypesGen.isImplicitDouble((state & 0b1110000000000000) >>> 13, o)) {
                    double o3__ = JSTypesGen.asImplicitDouble((state & 0b1110000000000000) >>> 13, o);
                    if ((state & 0b0000000010000) != 0  /* is-active doDouble(double) */ && !(Double.isInfinite(o3__))) {
                        return JSToIntegerAsLongNode.doDouble(o3__);
                    }
                    if ((state & 0b0000000100000) != 0  /* is-active doDoubleInfinite(double) */ && Double.isInfinite(o3__)) {
                        return JSToIntegerAsLongNode.doDoubleInfinite(o3__);
                    }
                }
            }
            if ((state & 0b0000011000000) != 0 /* is-active doUndefined(Object) || doNull(Object) */) {
                if ((state & 0b0000001000000) != 0  /* is-active doUndefined(Object) */ && JSGuards.isUndefined(o)) {
                    return JSToIntegerAsLongNode.doUndefined(o);
                }
                if ((state & 0b0000010000000) != 0  /* is-active doNull(Object) */ && JSGuards.isJSNull(o)) {
                    return JSToIntegerAsLongNode.doNull(o);
                }
            }
            if ((state & 0b0000100000000) != 0  /* is-active doSymbol(Symbol) */ && o instanceof Symbol) {
                Symbol o6__ = (Symbol) o;
                return doSymbol(o6__);
            }
            if ((state & 0b0001000000000) != 0  /* is-active doBigInt(BigInt) */ && o instanceof BigInt) {
                BigInt o7__ = (BigInt) o;
                return doBigInt(o7__);
            }
            if ((state & 0b0010000000000) != 0  /* is-active doString(TruffleString, JSToIntegerAsLongNode, JSStringToNumberNode) */ && o instanceof TruffleString) {
                TruffleString o8__ = (TruffleString) o;
                StringData s8_ = this.stringCache;
                // If stringCache reads as null, control falls through to specialization rather
                // than calling doString without its children.
                if (s8_ != null) {
                    return doString(o8__, s8_.nestedToIntegerNode_, s8_.stringToNumberNode_);
                }
            }
            if ((state & 0b0100000000000) != 0  /* is-active doJSObject(JSObject, JSToNumberNode) */ && o instanceof JSObject) {
                JSObject o9__ = (JSObject) o;
                JSToNumberNode toNumberNode_ = this.toNumberNode;
                if (toNumberNode_ != null) {
                    return doJSObject(o9__, toNumberNode_);
                }
            }
            // Applies to JS and foreign objects alike. Once active, it takes over the inputs that
            // doJSObject handled.
            if ((state & 0b1000000000000) != 0  /* is-active doJSOrForeignObject(Object, JSToNumberNode) */) {
                JSToNumberNode toNumberNode_ = this.toNumberNode;
                if (toNumberNode_ != null) {
                    if (JSGuards.isJSObject(o) || JSGuards.isForeignObject(o)) {
                        return doJSOrForeignObject(o, toNumberNode_);
                    }
                }
            }
        }
        // Nothing enabled matched the input. Compiled code built on the current state is
        // discarded, and specialization happens in the interpreter.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(o);
    }

    /**
     * Walks the cases in the same order as executeLong, enables the first one that fits and
     * returns its result. Bits are added and never cleared, except that doJSOrForeignObject
     * replaces doJSObject. A value matching nothing raises UnsupportedSpecializationException.
     */
    private long executeAndSpecialize(Object o) {
        int state = this.state;
        if (o instanceof Integer) {
            int o0__ = (int) o;
            this.state = state = state | 0b0000000000001 /* add-active doInteger(int) */;
            return JSToIntegerAsLongNode.doInteger(o0__);
        }
        if (o instanceof Boolean) {
            boolean o1__ = (boolean) o;
            this.state = state = state | 0b0000000000010 /* add-active doBoolean(boolean) */;
            return JSToIntegerAsLongNode.doBoolean(o1__);
        }
        if (o instanceof Long) {
            long o2__ = (long) o;
            this.state = state = state | 0b0000000000100 /* add-active doLong(long) */;
            return JSToIntegerAsLongNode.doLong(o2__);
        }
        if (o instanceof SafeInteger) {
            SafeInteger o2__1 = (SafeInteger) o;
            this.state = state = state | 0b0000000001000 /* add-active doSafeInteger(SafeInteger) */;
            return JSToIntegerAsLongNode.doSafeInteger(o2__1);
        }
        {
            // A code of 0 means the value has no implicit double form and control moves on to the
            // later checks. Both double cases store the same code at bit 13, so enabling the
            // second one ORs in an identical value.
            int doubleCast0 = JSTypesGen.specializeImplicitDouble(o);
            if (doubleCast0 != 0) {
                double o3__ = JSTypesGen.asImplicitDouble(doubleCast0, o);
                // The finite and infinite guards are complementary, so a value that passed the
                // cast always returns from one of these branches.
                if (!(Double.isInfinite(o3__))) {
                    this.state = state = state | doubleCast0 << 13 | 0b0000000010000 /* add-active doDouble(double) */;
                    return JSToIntegerAsLongNode.doDouble(o3__);
                }
                if (Double.isInfinite(o3__)) {
                    this.state = state = state | doubleCast0 << 13 | 0b0000000100000 /* add-active doDoubleInfinite(double) */;
                    return JSToIntegerAsLongNode.doDoubleInfinite(o3__);
                }
            }
        }
        if (JSGuards.isUndefined(o)) {
            this.state = state = state | 0b0000001000000 /* add-active doUndefined(Object) */;
            return JSToIntegerAsLongNode.doUndefined(o);
        }
        if (JSGuards.isJSNull(o)) {
            this.state = state = state | 0b0000010000000 /* add-active doNull(Object) */;
            return JSToIntegerAsLongNode.doNull(o);
        }
        if (o instanceof Symbol) {
            Symbol o6__ = (Symbol) o;
            this.state = state = state | 0b0000100000000 /* add-active doSymbol(Symbol) */;
            return doSymbol(o6__);
        }
        if (o instanceof BigInt) {
            BigInt o7__ = (BigInt) o;
            this.state = state = state | 0b0001000000000 /* add-active doBigInt(BigInt) */;
            return doBigInt(o7__);
        }
        if (o instanceof TruffleString) {
            TruffleString o8__ = (TruffleString) o;
            StringData s8_ = new StringData();
            // The holder is attached under this node first, so the children inserted into it are
            // adopted with a parent chain leading back here.
            s8_ = this.insert(s8_);
            JSToIntegerAsLongNode nestedToIntegerNode__ = s8_.insert((JSToIntegerAsLongNode.create()));
            // A null child is refused because the fast path treats null as uninitialized.
            Objects.requireNonNull(nestedToIntegerNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            s8_.nestedToIntegerNode_ = nestedToIntegerNode__;
            JSStringToNumberNode stringToNumberNode__ = s8_.insert((JSStringToNumberNode.create()));
            Objects.requireNonNull(stringToNumberNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The fence orders both child stores before the store of stringCache. A reader that
            // sees the holder therefore also sees its children.
            s8_.stringToNumberNode_ = stringToNumberNode__;VarHandle.storeStoreFence();
            this.stringCache = s8_;
            this.state = state = state | 0b0010000000000 /* add-active doString(TruffleString, JSToIntegerAsLongNode, JSStringToNumberNode) */;
            return doString(o8__, nestedToIntegerNode__, stringToNumberNode__);
        }
        // Skipped once doJSOrForeignObject is enabled, so JS objects are then routed to that
        // broader case.
        if ((state & 0b1000000000000) == 0 /* is-not-active doJSOrForeignObject(Object, JSToNumberNode) */ && o instanceof JSObject) {
            JSObject o9__ = (JSObject) o;
            JSToNumberNode toNumberNode_ = this.toNumberNode;
            // The child is reused if the other object case already created it, keeping a single
            // shared JSToNumberNode.
            if (toNumberNode_ == null) {
                toNumberNode_ = super.insert((JSToNumberNode.create()));
                if (toNumberNode_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // Assigned only when still null, after a fence, so that other threads never observe a
            // partly built child.
            if (this.toNumberNode == null) {
                VarHandle.storeStoreFence();
                this.toNumberNode = toNumberNode_;
            }
            this.state = state = state | 0b0100000000000 /* add-active doJSObject(JSObject, JSToNumberNode) */;
            return doJSObject(o9__, toNumberNode_);
        }
        // This branch handles foreign objects, and JS objects once the narrower case has been
        // retired.
        if (JSGuards.isJSObject(o) || JSGuards.isForeignObject(o)) {
            JSToNumberNode toNumberNode_ = this.toNumberNode;
            if (toNumberNode_ == null) {
                toNumberNode_ = super.insert((JSToNumberNode.create()));
                if (toNumberNode_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (this.toNumberNode == null) {
                VarHandle.storeStoreFence();
                this.toNumberNode = toNumberNode_;
            }
            // -2049 is the complement of 2048, the doJSObject bit. For example, 0b0100000000100
            // becomes 0b0000000000100, and then 0b1000000000100 with the new bit added.
            this.state = state = state & -2049 /* remove-active doJSObject(JSObject, JSToNumberNode) */ | 0b1000000000000 /* add-active doJSOrForeignObject(Object, JSToNumberNode) */;
            return doJSOrForeignObject(o, toNumberNode_);
        }
        throw new UnsupportedSpecializationException(this, null, o);
    }

    /**
     * Only public way to obtain a node, since the constructor is private. The result starts with
     * an empty state.
     */
    @NeverDefault
    public static JSToIntegerAsLongNode create() {
        return new JSToIntegerAsLongNodeGen();
    }

    /**
     * Child holder for the doString case, keeping its nested JSToIntegerAsLongNode and
     * JSStringToNumberNode under one parent. DenyReplace keeps this holder from being replaced.
     */
    @GeneratedBy(JSToIntegerAsLongNode.class)
    @DenyReplace
    private static final class StringData extends Node implements DSLSupport.SpecializationDataNode {
        @Child JSToIntegerAsLongNode nestedToIntegerNode_;
        @Child JSStringToNumberNode stringToNumberNode_;
    }

}
