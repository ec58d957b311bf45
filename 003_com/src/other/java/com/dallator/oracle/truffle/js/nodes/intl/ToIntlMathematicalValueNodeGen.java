/*
 * Converts a value to a Number by choosing one of the handlers inherited from
 * ToIntlMathematicalValue according to the value's runtime type, and records in a bitmask which
 * handlers have been used. executeNumber is the fast path and tries only handlers whose bits are
 * already set. When none of them fits, it invalidates compiled code and calls
 * executeAndSpecialize, which picks a handler, sets its bit and runs it. Once the generic handler
 * is switched on, most specific bits are cleared, the long bit excepted. After that, other values
 * go through a cached ToPrimitive node and a nested converter held in GenericData.
 */
package com.dallator.oracle.truffle.js.nodes.intl;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToPrimitiveNode;
import com.dallator.oracle.truffle.js.runtime.BigInt;
import com.dallator.oracle.truffle.js.runtime.Symbol;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ToIntlMathematicalValue.class)
public final class ToIntlMathematicalValueNodeGen extends ToIntlMathematicalValue {

    /**
     * Bit 0x1 is doDouble, 0x2 doGeneric, 0x4 BigInt, 0x8 long, 0x10 string, 0x20 boolean, 0x40
     * undefined, 0x80 null and 0x100 symbol. Bits 9 to 11 (mask 0xe00) keep the implicit double
     * cast recorded when doDouble was activated. Compiled code treats this field as a constant, so
     * it changes only after transferToInterpreterAndInvalidate.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Stays null until doGeneric is activated; the fast path checks for null before using it.
     */
    @Node.Child private GenericData genericCache;

    private ToIntlMathematicalValueNodeGen(boolean partOfRange) {
        super(partOfRange);
    }

    @Override
    public Number executeNumber(Object value) {
        int stateThis = state;
        if ((stateThis & 0x1ff) != 0 /* is-active doDouble(ImplicitDouble) || doBigInt(BigInt) || doLong(long) || doString(TruffleString) || doBoolean(boolean) || doUndefined(Undefined) || doNull(Null) || doSymbol(Symbol) || doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */) {
            // Only the cast kind stored at specialization is accepted. For example, state 0x201
            // gives (0x201 & 0xe00) >>> 9 = 1 as the kind passed to the guard.
            if ((stateThis & 0x1) != 0 /* is-active doDouble(ImplicitDouble) */ && JSTypesGen.isImplicitDouble((stateThis & 0xe00) >>> 9, value)) {
                return doDouble(JSTypesGen.asImplicitDouble((stateThis & 0xe00) >>> 9, value));
            }
            if ((stateThis & 0x4) != 0 /* is-active doBigInt(BigInt) */ && value instanceof BigInt) {
                BigInt valueCast4 = (BigInt) value;
                return doBigInt(valueCast4);
            }
            if ((stateThis & 0x8) != 0 /* is-active doLong(long) */ && value instanceof Long) {
                long valueCast6 = (long) value;
                return doLong(valueCast6);
            }
            if ((stateThis & 0x10) != 0 /* is-active doString(TruffleString) */ && value instanceof TruffleString) {
                TruffleString valueCast8 = (TruffleString) value;
                return doString(valueCast8);
            }
            if ((stateThis & 0x20) != 0 /* is-active doBoolean(boolean) */ && value instanceof Boolean) {
                boolean valueCast10 = (boolean) value;
                return doBoolean(valueCast10);
            }
            // One combined test skips both guards when neither the undefined bit nor the null bit
            // is set.
            if ((stateThis & 0xc0) != 0 /* is-active doUndefined(Undefined) || doNull(Null) */) {
                if ((stateThis & 0x40) != 0 /* is-active doUndefined(Undefined) */ && JSGuards.isUndefined(value)) {
                    return doUndefined(value);
                }
                if ((stateThis & 0x80) != 0 /* is-active doNull(Null) */ && JSGuards.isJSNull(value)) {
                    return doNull(value);
                }
            }
            if ((stateThis & 0x100) != 0 /* is-active doSymbol(Symbol) */ && value instanceof Symbol) {
                Symbol valueCast13 = (Symbol) value;
                return doSymbol(valueCast13);
            }
            if ((stateThis & 0x2) != 0 /* is-active doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */) {
                // The field is read once into a local, so the null check and the use see the same
                // object.
                GenericData genericData = this.genericCache;
                if (genericData != null) {
                    return doGeneric(value, genericData.toPrimitiveNode_, genericData.nestedToIntlMVNode_);
                }
            }
        }
        // Reaching here means no active handler accepted the value. Code compiled against the
        // current state is discarded before the state is changed.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(value);
    }

    private Number executeAndSpecialize(Object value) {
        int state = this.state;
        int doDouble_implicitDoubleCast_;
        // Specific handlers are added only while doGeneric is inactive; after that, such values
        // fall through to doGeneric. specializeImplicitDouble returns 0 when no implicit cast
        // applies.
        if ((state & 0x2) == 0 /* is-not doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */ && (doDouble_implicitDoubleCast_ = JSTypesGen.specializeImplicitDouble(value)) != 0) {
            double doDouble_implicitDoubleValue_ = JSTypesGen.asImplicitDouble(doDouble_implicitDoubleCast_, value);
            // The cast kind is shifted into bits 9 to 11 alongside bit 0x1. For example, kind 2
            // gives 2 << 9 = 0x400, so 0x401 is ORed in.
            this.state = state = state | doDouble_implicitDoubleCast_ << 9 | 0x1 /* add-active doDouble(ImplicitDouble) */;
            return doDouble(doDouble_implicitDoubleValue_);
        }
        if ((state & 0x2) == 0 /* is-not doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */ && value instanceof BigInt) {
            BigInt valueCast4 = (BigInt) value;
            this.state = state = state | 0x4 /* add-active doBigInt(BigInt) */;
            return doBigInt(valueCast4);
        }
        // This check has no doGeneric guard, so the long handler can still be added after generic
        // is active, and the clearing mask below leaves bit 0x8 in place.
        if (value instanceof Long) {
            long valueCast6 = (long) value;
            this.state = state = state | 0x8 /* add-active doLong(long) */;
            return doLong(valueCast6);
        }
        if ((state & 0x2) == 0 /* is-not doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */ && value instanceof TruffleString) {
            TruffleString valueCast8 = (TruffleString) value;
            this.state = state = state | 0x10 /* add-active doString(TruffleString) */;
            return doString(valueCast8);
        }
        if ((state & 0x2) == 0 /* is-not doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */ && value instanceof Boolean) {
            boolean valueCast10 = (boolean) value;
            this.state = state = state | 0x20 /* add-active doBoolean(boolean) */;
            return doBoolean(valueCast10);
        }
        if ((state & 0x2) == 0 /* is-not doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */ && JSGuards.isUndefined(value)) {
            this.state = state = state | 0x40 /* add-active doUndefined(Undefined) */;
            return doUndefined(value);
        }
        if ((state & 0x2) == 0 /* is-not doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */ && JSGuards.isJSNull(value)) {
            this.state = state = state | 0x80 /* add-active doNull(Null) */;
            return doNull(value);
        }
        if ((state & 0x2) == 0 /* is-not doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */ && value instanceof Symbol) {
            Symbol valueCast13 = (Symbol) value;
            this.state = state = state | 0x100 /* add-active doSymbol(Symbol) */;
            return doSymbol(valueCast13);
        }
        {
            GenericData genericData;
            // insert adopts the new node as a child of this node, so it becomes part of the node
            // tree.
            genericData = this.insert(new GenericData());
            JSToPrimitiveNode toPrimitiveNode__ = genericData.insert((JSToPrimitiveNode.create()));
            Objects.requireNonNull(toPrimitiveNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            genericData.toPrimitiveNode_ = toPrimitiveNode__;
            // The nested converter is created with this node's own partOfRange flag.
            ToIntlMathematicalValue nestedToIntlMVNode__ = genericData.insert((ToIntlMathematicalValue.create(partOfRange)));
            Objects.requireNonNull(nestedToIntlMVNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            genericData.nestedToIntlMVNode_ = nestedToIntlMVNode__;
            // Makes sure both child fields are written before genericCache is published. A reader
            // that sees a non-null cache on the fast path then also sees the filled children.
            VarHandle.storeStoreFence();
            this.genericCache = genericData;
            // The mask 0x1f5 clears every specific bit except long (0x8). For example, state 0x1d
            // (double, long, BigInt, string) becomes 0x8 | 0x2 = 0xa. The cast bits 0xe00 are not
            // cleared.
            this.state = state = (state & ~0x1f5 /* remove-active doDouble(ImplicitDouble) || doBigInt(BigInt) || doString(TruffleString) || doBoolean(boolean) || doUndefined(Undefined) || doNull(Null) || doSymbol(Symbol) */) | 0x2 /* add-active doGeneric(Object, JSToPrimitiveNode, ToIntlMathematicalValue) */;
            return doGeneric(value, toPrimitiveNode__, nestedToIntlMVNode__);
        }
    }

    /**
     * Marked NeverDefault because it always returns a new node and never null.
     */
    @NeverDefault
    public static ToIntlMathematicalValue create(boolean partOfRange) {
        return new ToIntlMathematicalValueNodeGen(partOfRange);
    }

    @GeneratedBy(ToIntlMathematicalValue.class)
    @DenyReplace
    private static final class GenericData extends Node implements DSLSupport.SpecializationDataNode {

        @Node.Child JSToPrimitiveNode toPrimitiveNode_;
        @Node.Child ToIntlMathematicalValue nestedToIntlMVNode_;

        GenericData() {
        }
    }
}
