/*
 * Converts an arbitrary JavaScript value to an int by dispatching to the parent class's per-type
 * conversion methods. It chooses among them through a bit set that records which kinds of input
 * this node has already seen. executeInt is the fast path: it tries only the cases already
 * enabled, in a fixed order, and returns the first match. On a miss it leaves compiled code and
 * calls executeAndSpecialize, which picks the case for the value, records its bit (and for doubles
 * the implicit-cast code), creates any child nodes the case needs and performs the conversion.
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

@GeneratedBy(JSToIntegerAsIntNode.class)
public final class JSToIntegerAsIntNodeGen extends JSToIntegerAsIntNode {

    /**
     * Bits 0 to 13 each mark one enabled conversion case, in the order they are tested below. Bits
     * 14 to 16 hold the implicit-double cast code chosen when doDouble was first enabled. Zero
     * means no input has been seen yet. Because the field is compilation-final, compiled code
     * treats it as a constant, so it is written only after transferToInterpreterAndInvalidate.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Shared by doJSObject and doJSOrForeignObject. Whichever of them is enabled first creates it,
     * and the other reuses the same child.
     */
    @Child private JSToNumberNode toNumberNode;
    /**
     * Holds the two child nodes that doString uses. It stays null until the first TruffleString
     * input and is assigned only after both children are in place.
     */
    @Child private StringData stringCache;

    private JSToIntegerAsIntNodeGen() {
    }

    @Override
    public int executeInt(Object o) {
        int state = this.state;
        // While no case is enabled the whole chain is skipped, so a fresh node goes straight to
        // specialization.
        if ((state & 0b11111111111111) != 0 /* is-active doInteger(int) || doBoolean(boolean) || doLongInt32Range(long) || doLongOther(long) || doSafeIntegerInt32Range(SafeInteger) || doSafeIntegerOther(SafeInteger) || doDouble(double) || doUndefined(Object) || doNull(Object) || doSymbol(Symbol) || doBigInt(BigInt) || doString(TruffleString, JSToIntegerAsIntNode, JSStringToNumberNode) || doJSObject(JSObject, JSToNumberNode) || doJSOrForeignObject(Object, JSToNumberNode) */) {
            if ((state & 0b00000000000001) != 0  /* is-active doInteger(int) */ && o instanceof Integer) {
                int o0__ = (int) o;
                return JSToIntegerAsIntNode.doInteger(o0__);
            }
            if ((state & 0b00000000000010) != 0  /* is-active doBoolean(boolean) */ && o instanceof Boolean) {
                boolean o1__ = (boolean) o;
                return JSToIntegerAsIntNode.doBoolean(o1__);
            }
            // A long input is split by range: a value that fits in 32 bits takes doLongInt32Range,
            // and any other value (for example 1L << 40) takes doLongOther. Each branch needs its
            // own bit, so a long outside the enabled range falls through to specialization.
            if ((state & 0b00000000001100) != 0 /* is-active doLongInt32Range(long) || doLongOther(long) */) {
                if (o instanceof Long) {
                    long o2__ = (long) o;
                    if ((state & 0b00000000000100) != 0  /* is-active doLongInt32Range(long) */ && JSGuards.isLongRepresentableAsInt32(o2__)) {
                        return JSToIntegerAsIntNode.doLongInt32Range(o2__);
                    }
                    if ((state & 0b00000000001000) != 0  /* is-active doLongOther(long) */ && !(JSGuards.isLongRepresentableAsInt32(o2__))) {
                        return JSToIntegerAsIntNode.doLongOther(o2__);
                    }
                }
            }
            // A SafeInteger follows the same range split, tested on its long value.
            if ((state & 0b00000000110000) != 0 /* is-active doSafeIntegerInt32Range(SafeInteger) || doSafeIntegerOther(SafeInteger) */) {
                if (o instanceof SafeInteger) {
                    SafeInteger o2__1 = (SafeInteger) o;
                    if ((state & 0b00000000010000) != 0  /* is-active doSafeIntegerInt32Range(SafeInteger) */ && JSGuards.isLongRepresentableAsInt32(((long) o2__1.longValue()))) {
                        return JSToIntegerAsIntNode.doSafeIntegerInt32Range(o2__1);
                    }
                    if ((state & 0b00000000100000) != 0  /* is-active doSafeIntegerOther(SafeInteger) */ && !(JSGuards.isLongRepresentableAsInt32(((long) o2__1.longValue())))) {
                        return JSToIntegerAsIntNode.doSafeIntegerOther(o2__1);
                    }
                }
            }
            // The cast code is read back from bits 14 to 16. For example, a state of (c << 14) |
            // 0b1000000 yields c after the mask and shift. Only inputs accepted under that same
            // code reach doDouble.
            if ((state & 0b00000001000000) != 0  /* is-active doDouble(double) */ && JSTypesGen.isImplicitDouble((state & 0b11100000000000000) >>> 14, o)) {
                double o3__ = JSTypesGen.asImplicitDouble((state & 0b11100000000000000) >>> 14, o);
                return JSToIntegerAsIntNode.doDouble(o3__);
            }
            if ((state & 0b00000110000000) != 0 /* is-active doUndefined(Object) || doNull(Object) */) {
                if ((state & 0b00000010000000) != 0  /* is-active doUndefined(Object) */ && JSGuards.isUndefined(o)) {
                    return JSToIntegerAsIntNode.doUndefined(o);
                }
                if ((state & 0b00000100000000) != 0  /* is-active doNull(Object) */ && JSGuards.isJSNull(o)) {
                    return JSToIntegerAsIntNode.doNull(o);
                }
            }
            if ((state & 0b00001000000000) != 0 /* is-active doSymbol(Symbol) */) {
                if (o instanceof Symbol) {
                    Symbol o6__ = (Symbol) o;
                    return doSymbol(o6__);
                }
            }
            if ((state & 0b00010000000000) != 0 /* is-active doBigInt(BigInt) */) {
                if (o instanceof BigInt) {
                    BigInt o7__ = (BigInt) o;
                    return doBigInt(o7__);
                }
            }
            if ((state & 0b00100000000000) != 0  /* is-active doString(TruffleString, JSToIntegerAsIntNode, JSStringToNumberNode) */) {
                if (o instanceof TruffleString) {
                    TruffleString o8__ = (TruffleString) o;
                    StringData s8_ = this.stringCache;
                    // If the doString bit is set but the cache reads as null, control falls
                    // through to specialization instead of calling doString with missing children.
                    if (s8_ != null) {
                        return doString(o8__, s8_.nestedToIntegerNode_, s8_.stringToNumberNode_);
                    }
                }
            }
            if ((state & 0b01000000000000) != 0  /* is-active doJSObject(JSObject, JSToNumberNode) */) {
                if (o instanceof JSObject) {
                    JSObject o9__ = (JSObject) o;
                    JSToNumberNode toNumberNode_ = this.toNumberNode;
                    if (toNumberNode_ != null) {
                        return doJSObject(o9__, toNumberNode_);
                    }
                }
            }
            // This broader case also covers plain JS objects, which is why enabling it clears the
            // doJSObject bit.
            if ((state & 0b10000000000000) != 0  /* is-active doJSOrForeignObject(Object, JSToNumberNode) */) {
                JSToNumberNode toNumberNode_ = this.toNumberNode;
                if (toNumberNode_ != null) {
                    if (JSGuards.isJSObject(o) || JSGuards.isForeignObject(o)) {
                        return doJSOrForeignObject(o, toNumberNode_);
                    }
                }
            }
        }
        // No enabled case matched. Compiled code that assumed the current state is discarded
        // before the node specializes in the interpreter.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(o);
    }

    /**
     * Tests the input against each case in the same order as executeInt, enables the first that
     * fits and returns its result. Bits are only ever added, except that doJSOrForeignObject
     * replaces doJSObject. An input that fits no case raises UnsupportedSpecializationException
     * carrying this node and the value.
     */
    private int executeAndSpecialize(Object o) {
        int state = this.state;
        if (o instanceof Integer) {
            int o0__ = (int) o;
            this.state = state = state | 0b00000000000001 /* add-active doInteger(int) */;
            return JSToIntegerAsIntNode.doInteger(o0__);
        }
        if (o instanceof Boolean) {
            boolean o1__ = (boolean) o;
            this.state = state = state | 0b00000000000010 /* add-active doBoolean(boolean) */;
            return JSToIntegerAsIntNode.doBoolean(o1__);
        }
        if (o instanceof Long) {
            long o2__ = (long) o;
            // For any long exactly one of the two guards holds, so one of these branches always
            // returns.
            if (JSGuards.isLongRepresentableAsInt32(o2__)) {
                this.state = state = state | 0b00000000000100 /* add-active doLongInt32Range(long) */;
                return JSToIntegerAsIntNode.doLongInt32Range(o2__);
            }
            if (!(JSGuards.isLongRepresentableAsInt32(o2__))) {
                this.state = state = state | 0b00000000001000 /* add-active doLongOther(long) */;
                return JSToIntegerAsIntNode.doLongOther(o2__);
            }
        }
        if (o instanceof SafeInteger) {
            SafeInteger o2__1 = (SafeInteger) o;
            if (JSGuards.isLongRepresentableAsInt32(((long) o2__1.longValue()))) {
                this.state = state = state | 0b00000000010000 /* add-active doSafeIntegerInt32Range(SafeInteger) */;
                return JSToIntegerAsIntNode.doSafeIntegerInt32Range(o2__1);
            }
            if (!(JSGuards.isLongRepresentableAsInt32(((long) o2__1.longValue())))) {
                this.state = state = state | 0b00000000100000 /* add-active doSafeIntegerOther(SafeInteger) */;
                return JSToIntegerAsIntNode.doSafeIntegerOther(o2__1);
            }
        }
        {
            // specializeImplicitDouble returns 0 when the value has no implicit double form.
            // Otherwise the nonzero code is used for the cast now and also stored, shifted by 14,
            // so the fast path repeats the same cast.
            int doubleCast0 = JSTypesGen.specializeImplicitDouble(o);
            if (doubleCast0 != 0) {
                double o3__ = JSTypesGen.asImplicitDouble(doubleCast0, o);
                this.state = state = state | doubleCast0 << 14 | 0b00000001000000 /* add-active doDouble(double) */;
                return JSToIntegerAsIntNode.doDouble(o3__);
            }
        }
        if (JSGuards.isUndefined(o)) {
            this.state = state = state | 0b00000010000000 /* add-active doUndefined(Object) */;
            return JSToIntegerAsIntNode.doUndefined(o);
        }
        if (JSGuards.isJSNull(o)) {
            this.state = state = state | 0b00000100000000 /* add-active doNull(Object) */;
            return JSToIntegerAsIntNode.doNull(o);
        }
        if (o instanceof Symbol) {
            Symbol o6__ = (Symbol) o;
            this.state = state = state | 0b00001000000000 /* add-active doSymbol(Symbol) */;
            return doSymbol(o6__);
        }
        if (o instanceof BigInt) {
            BigInt o7__ = (BigInt) o;
            this.state = state = state | 0b00010000000000 /* add-active doBigInt(BigInt) */;
            return doBigInt(o7__);
        }
        if (o instanceof TruffleString) {
            TruffleString o8__ = (TruffleString) o;
            // The holder is adopted into this node before its children are inserted into it, so
            // those children get a parent chain that leads back here.
            StringData s8_ = new StringData();
            s8_ = this.insert(s8_);
            JSToIntegerAsIntNode nestedToIntegerNode__ = s8_.insert((JSToIntegerAsIntNode.create()));
            // Null is rejected because a null child is what the fast path reads as not yet
            // initialized.
            Objects.requireNonNull(nestedToIntegerNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            s8_.nestedToIntegerNode_ = nestedToIntegerNode__;
            JSStringToNumberNode stringToNumberNode__ = s8_.insert((JSStringToNumberNode.create()));
            Objects.requireNonNull(stringToNumberNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The store-store fence makes both child fields visible before stringCache is
            // published. A thread that sees a non-null stringCache therefore never reads a
            // half-built holder.
            s8_.stringToNumberNode_ = stringToNumberNode__;VarHandle.storeStoreFence();
            this.stringCache = s8_;
            this.state = state = state | 0b00100000000000 /* add-active doString(TruffleString, JSToIntegerAsIntNode, JSStringToNumberNode) */;
            return doString(o8__, nestedToIntegerNode__, stringToNumberNode__);
        }
        // doJSObject can be enabled only while doJSOrForeignObject is not. Once the broader case
        // is active, JS objects skip this branch and go to it.
        if ((state & 0b10000000000000) == 0 /* is-not-active doJSOrForeignObject(Object, JSToNumberNode) */ && o instanceof JSObject) {
            JSObject o9__ = (JSObject) o;
            JSToNumberNode toNumberNode_ = this.toNumberNode;
            // The shared child may already exist if the other object case ran first. In that case
            // it is reused rather than created a second time.
            if (toNumberNode_ == null) {
                toNumberNode_ = super.insert((JSToNumberNode.create()));
                if (toNumberNode_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // The child is published only if the field is still unset, with a fence so that it is
            // fully built before other threads see it.
            if (this.toNumberNode == null) {
                VarHandle.storeStoreFence();
                this.toNumberNode = toNumberNode_;
            }
            this.state = state = state | 0b01000000000000 /* add-active doJSObject(JSObject, JSToNumberNode) */;
            return doJSObject(o9__, toNumberNode_);
        }
        // This branch handles foreign objects, and JS objects once doJSOrForeignObject has taken
        // over.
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
            // -4097 is the complement of 4096, the doJSObject bit. For example, 0b01000000000001
            // becomes 0b00000000000001, and then 0b10000000000001 once the new bit is added.
            this.state = state = state & -4097 /* remove-active doJSObject(JSObject, JSToNumberNode) */ | 0b10000000000000 /* add-active doJSOrForeignObject(Object, JSToNumberNode) */;
            return doJSOrForeignObject(o, toNumberNode_);
        }
        throw new UnsupportedSpecializationException(this, null, o);
    }

    /**
     * Sole factory, since the constructor is private. A new node starts with state zero and no
     * children.
     */
    @NeverDefault
    public static JSToIntegerAsIntNode create() {
        return new JSToIntegerAsIntNodeGen();
    }

    /**
     * Child holder for the doString case, grouping its two cached nodes under one parent.
     * DenyReplace keeps this holder from being swapped out by node replacement.
     */
    @GeneratedBy(JSToIntegerAsIntNode.class)
    @DenyReplace
    private static final class StringData extends Node implements DSLSupport.SpecializationDataNode {
        @Child JSToIntegerAsIntNode nestedToIntegerNode_;
        @Child JSStringToNumberNode stringToNumberNode_;
    }

}
