/*
 * Converts any JavaScript operand to an integer-valued result by picking a conversion routine for
 * the operand's runtime type. The int field `state` records which of eleven routines have been
 * seen, plus an implicit-double cast code. `execute` tries only the routines already recorded. On
 * a miss it invalidates compiled code and calls `executeAndSpecialize`, which tests the operand in
 * a fixed order, records the first match and runs it. The string and object routines share one
 * lazily created child of this same node type, and each also gets its own converter child.
 */
package com.dallator.oracle.truffle.js.nodes.cast;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;
import com.dallator.oracle.truffle.js.runtime.BigInt;
import com.dallator.oracle.truffle.js.runtime.SafeInteger;
import com.dallator.oracle.truffle.js.runtime.Symbol;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(JSToIntegerWithTruncationNode.class)
public final class JSToIntegerWithTruncationNodeGen extends JSToIntegerWithTruncationNode {

    /**
     * Bits 0–10 each mark one routine, in the order tested by `executeAndSpecialize`; bits 11–13
     * hold the implicit-double cast code. Compiled code treats this value as constant, so every
     * write happens after `transferToInterpreterAndInvalidate`.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Shared by the string and object routines, created by whichever of them runs first and then
     * reused by the other.
     */
    @Node.Child private JSToIntegerWithTruncationNode toIntegerWithTruncation;
    @Node.Child private com.dallator.oracle.truffle.js.nodes.cast.JSStringToNumberNode stringToNumberNode;
    @Node.Child private JSToNumberNode toNumberNode;

    private JSToIntegerWithTruncationNodeGen() {
    }

    /**
     * With state 0, as after `create`, the masked test below fails and the first call always falls
     * through to specialization.
     */
    @Override
    public Object execute(Object operand) {
        int state = this.state;
        // The mask covers only the eleven routine bits, leaving out the cast code in bits 11–13.
        if ((state & 0b11111111111) != 0) {
            if ((state & 0b1) != 0 /* is-state_0 doInteger(int) */ && operand instanceof Integer) {
                int operand1 = (int) operand;
                return JSToIntegerWithTruncationNode.doInteger(operand1);
            } else if ((state & 0b10) != 0 /* is-state_0 doLong(long) */ && operand instanceof Long) {
                long operand1 = (long) operand;
                return JSToIntegerWithTruncationNode.doLong(operand1);
            } else if ((state & 0b100) != 0 /* is-state_0 doBoolean(boolean) */ && operand instanceof Boolean) {
                boolean operand1 = (boolean) operand;
                return JSToIntegerWithTruncationNode.doBoolean(operand1);
            } else if ((state & 0b1000) != 0 /* is-state_0 doSafeInteger(com.dallator.oracle.truffle.js.runtime.SafeInteger) */ && operand instanceof SafeInteger) {
                SafeInteger operand1 = (SafeInteger) operand;
                return JSToIntegerWithTruncationNode.doSafeInteger(operand1);
            } else if ((state & 0b10000) != 0 /* is-state_0 doDouble(double) */ && JSTypesGen.isImplicitDouble((state & 0b11100000000000) >>> 11 /* extract-implicit-implicit-state_0 doDouble(double) */, operand)) {
                double operand1 = JSTypesGen.asImplicitDouble((state & 0b11100000000000) >>> 11 /* extract-implicit-cast-state_0 doDouble(double) */, operand);
                return doDouble(operand1);
            } else if ((state & 0b1100000) != 0 /* is-state_0 doNull(java.lang.Object) || doUndefined(java.lang.Object) */) {
                if ((state & 0b100000) != 0 /* is-state_0 doNull(java.lang.Object) */ && JSGuards.isJSNull(operand)) {
                    return JSToIntegerWithTruncationNode.doNull(operand);
                } else if ((state & 0b1000000) != 0 /* is-state_0 doUndefined(java.lang.Object) */ && JSGuards.isUndefined(operand)) {
                    return JSToIntegerWithTruncationNode.doUndefined(operand);
                }
            }
            if ((state & 0b10000000) != 0 /* is-state_0 doSymbol(com.dallator.oracle.truffle.js.runtime.Symbol) */ && operand instanceof Symbol) {
                Symbol operand1 = (Symbol) operand;
                return doSymbol(operand1);
            } else if ((state & 0b100000000) != 0 /* is-state_0 doBigInt(com.dallator.oracle.truffle.js.runtime.BigInt) */ && operand instanceof BigInt) {
                BigInt operand1 = (BigInt) operand;
                return doBigInt(operand1);
            } else if ((state & 0b1000000000) != 0 && operand instanceof TruffleString && this.toIntegerWithTruncation != null && this.stringToNumberNode != null) {
                TruffleString operand1 = (TruffleString) operand;
                JSToIntegerWithTruncationNode toIntegerWithTruncation__ = (this.toIntegerWithTruncation);
                JSStringToNumberNode stringToNumberNode__ = (this.stringToNumberNode);
                return doString(operand1, toIntegerWithTruncation__, stringToNumberNode__);
            } else if ((state & 0b10000000000) != 0 && this.toIntegerWithTruncation != null && this.toNumberNode != null && (JSGuards.isJSObject(operand) || JSGuards.isForeignObject(operand))) {
                JSToIntegerWithTruncationNode toIntegerWithTruncation__1 = (this.toIntegerWithTruncation);
                JSToNumberNode toNumberNode__ = (this.toNumberNode);
                return doJSOrForeignObject(operand, toIntegerWithTruncation__1, toNumberNode__);
            }
        }
        // Reached when no recorded routine accepts the operand. Compiled code built on the old
        // `state` is dropped before `state` is widened.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(operand);
    }

    /**
     * Each branch ORs its bit into `state` and returns at once. Example: the first Integer 5 sets
     * bit 0b1 and runs `doInteger`, and a later Integer then takes the first branch of `execute`.
     * Earlier bits are never cleared, so the set of accepted types only grows.
     */
    private Object executeAndSpecialize(Object operand) {
        int state = this.state;
        if (operand instanceof Integer) {
            int operand_ = (int) operand;
            this.state = state = state | 0b00000000001;
            return JSToIntegerWithTruncationNode.doInteger(operand_);
        }
        if (operand instanceof Long) {
            long operand_ = (long) operand;
            this.state = state = state | 0b00000000010;
            return JSToIntegerWithTruncationNode.doLong(operand_);
        }
        if (operand instanceof Boolean) {
            boolean operand_ = (boolean) operand;
            this.state = state = state | 0b00000000100;
            return JSToIntegerWithTruncationNode.doBoolean(operand_);
        }
        if (operand instanceof SafeInteger) {
            SafeInteger operand_ = (SafeInteger) operand;
            this.state = state = state | 0b00000001000;
            return JSToIntegerWithTruncationNode.doSafeInteger(operand_);
        }
        // `specializeImplicitDouble` returns 0 when no implicit double conversion applies.
        // Otherwise the nonzero code is both used for this cast and stored for `execute`.
        int doubleCast1;
        if ((doubleCast1 = JSTypesGen.specializeImplicitDouble(operand)) != 0) {
            double operand_ = JSTypesGen.asImplicitDouble(doubleCast1, operand);
            // The cast code goes into bits 11–13 alongside activation bit 0b10000. A later operand
            // needing a different code ORs its code into the same bits.
            this.state = state = state | (doubleCast1 << 11) | 0b00000010000;
            return doDouble(operand_);
        }
        if (JSGuards.isJSNull(operand)) {
            this.state = state = state | 0b00000100000;
            return JSToIntegerWithTruncationNode.doNull(operand);
        }
        if (JSGuards.isUndefined(operand)) {
            this.state = state = state | 0b00001000000;
            return JSToIntegerWithTruncationNode.doUndefined(operand);
        }
        if (operand instanceof Symbol) {
            Symbol operand_ = (Symbol) operand;
            this.state = state = state | 0b00010000000;
            return doSymbol(operand_);
        }
        if (operand instanceof BigInt) {
            BigInt operand_ = (BigInt) operand;
            this.state = state = state | 0b00100000000;
            return doBigInt(operand_);
        }
        if (operand instanceof TruffleString) {
            TruffleString operand_ = (TruffleString) operand;
            // The shared child is reused if the object branch already created it, and built only
            // when the field is still null.
            JSToIntegerWithTruncationNode toIntegerWithTruncation__ = null;
            toIntegerWithTruncation__ = (this.toIntegerWithTruncation);
            if (toIntegerWithTruncation__ == null) {
                toIntegerWithTruncation__ = this.insert(JSToIntegerWithTruncationNode.create());
                // Null is reserved to mean "not yet created" for the shared field, so a null from
                // `create` cannot be stored and is rejected.
                if (toIntegerWithTruncation__ == null) { throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state."); }
                // The fence orders the inserted child's initializing stores before the store that
                // publishes it in the field. A reader that sees the field non-null then sees a
                // fully built child.
                VarHandle.storeStoreFence();
                this.toIntegerWithTruncation = toIntegerWithTruncation__;
            }
            // This converter is created afresh each time this branch runs and replaces any earlier
            // one in the field.
            JSStringToNumberNode stringToNumberNode__ = this.insert(JSStringToNumberNode.create());
            // `requireNonNull` throws NullPointerException with this message if `create` yields
            // null. That keeps the field's null value meaning "absent", which `execute` checks.
            Objects.requireNonNull(stringToNumberNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.stringToNumberNode = stringToNumberNode__;
            // The bit is set only after both children are stored, so `execute` never sees bit
            // 0b1000000000 without its children.
            this.state = state = state | 0b01000000000;
            return doString(operand_, toIntegerWithTruncation__, stringToNumberNode__);
        }
        // Tested last among the matches, after string, so a value satisfying an earlier check
        // never reaches this routine.
        if ((JSGuards.isJSObject(operand) || JSGuards.isForeignObject(operand))) {
            JSToIntegerWithTruncationNode toIntegerWithTruncation__1 = null;
            toIntegerWithTruncation__1 = (this.toIntegerWithTruncation);
            if (toIntegerWithTruncation__1 == null) {
                toIntegerWithTruncation__1 = this.insert(JSToIntegerWithTruncationNode.create());
                if (toIntegerWithTruncation__1 == null) { throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state."); }
                VarHandle.storeStoreFence();
                this.toIntegerWithTruncation = toIntegerWithTruncation__1;
            }
            // Like the string branch, this replaces any earlier number converter each time it
            // runs.
            JSToNumberNode toNumberNode__ = this.insert(JSToNumberNode.create());
            Objects.requireNonNull(toNumberNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toNumberNode = toNumberNode__;
            this.state = state = state | 0b10000000000;
            return doJSOrForeignObject(operand, toIntegerWithTruncation__1, toNumberNode__);
        }
        // Reached when the operand fits none of the eleven routines. The exception carries this
        // node and the operand, and `state` keeps only the bits set by earlier calls.
        throw new UnsupportedSpecializationException(this, null, operand);
    }

    /**
     * Returns a new instance with `state` 0 and no children.
     */
    @NeverDefault
    public static JSToIntegerWithTruncationNode create() {
        return new JSToIntegerWithTruncationNodeGen();
    }

}
