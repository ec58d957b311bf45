/*
 * Converts an arbitrary value into a property key by routing it to one of three handlers: strings,
 * symbols, or any other value, which goes through a to-primitive node and a to-string node. The
 * node specializes itself as it runs. The low bits of state_0_ record which cases have been seen.
 * execute takes a fast path only through active cases. Any other input drops to the interpreter,
 * where executeAndSpecialize turns on the matching bit and creates child nodes as needed. The
 * nested wrapper evaluates an operand expression and hands the result to a lazily created key
 * node.
 */
package com.dallator.oracle.truffle.js.nodes.cast;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.runtime.Symbol;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(JSToPropertyKeyNode.class)
public final class JSToPropertyKeyNodeGen extends JSToPropertyKeyNode {

    /**
     * Field handle over state_0_ that lets the inlined profile below store its own bits inside the
     * same int.
     */
    private static final InlineSupport.StateField STATE_0_JSToPropertyKeyNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

    @Node.Child private JSToPrimitiveNode other_toPrimitiveNode_;
    @Node.Child private JSToStringNode other_toStringNode_;

    /**
     * The profile gets a two-bit slice of state_0_ starting at bit 3, so it never overlaps the
     * three case bits 0b111 used by execute.
     */
    private static final InlinedConditionProfile INLINED_OTHER_IS_SYMBOL_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSToPropertyKeyNode_UPDATER.subUpdater(3, 2)));
    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

    private JSToPropertyKeyNodeGen() {
    }

    @Override
    public Object execute(Object arg0) {
        int state_0 = state_0_;
        // When no case bit is set yet (state 0), every call skips straight to specialization.
        if ((state_0 & 0b111) != 0 /* is-active doTString(TruffleString) || doSymbol(Symbol) || doOther(Object, JSToPrimitiveNode, JSToStringNode, InlinedConditionProfile) */) {
            if ((state_0 & 0b1) != 0 /* is-active doTString(TruffleString) */ && arg0 instanceof TruffleString) {
                TruffleString arg0_ = (TruffleString) arg0;
                return JSToPropertyKeyNode.doTString(arg0_);
            }
            if ((state_0 & 0b10) != 0 /* is-active doSymbol(Symbol) */ && arg0 instanceof Symbol) {
                Symbol arg0_1 = (Symbol) arg0;
                return JSToPropertyKeyNode.doSymbol(arg0_1);
            }
            // Both children are null-checked even with the bit set, because execute reads them
            // without a lock and they are assigned before the bit is.
            if ((state_0 & 0b100) != 0 /* is-active doOther(Object, JSToPrimitiveNode, JSToStringNode, InlinedConditionProfile) */) {
                JSToPrimitiveNode other_toPrimitiveNode__ = this.other_toPrimitiveNode_;
                if (other_toPrimitiveNode__ != null) {
                    JSToStringNode other_toStringNode__ = this.other_toStringNode_;
                    if (other_toStringNode__ != null) {
                        // Symbols are excluded here, so a Symbol arriving while only the other
                        // case is active falls through and activates the symbol case instead.
                        if (!JSGuards.isSymbol(arg0)) {
                            return JSToPropertyKeyNode.doOther(arg0, other_toPrimitiveNode__, other_toStringNode__, INLINED_OTHER_IS_SYMBOL_);
                        }
                    }
                }
            }
        }
        // Invalidates compiled code so the next compilation sees the widened state. For example,
        // after a string call (state 0b1), a first Symbol call fails both active checks, lands
        // here, and leaves state 0b11.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(arg0);
    }

    private Object executeAndSpecialize(Object arg0) {
        int state_0 = state_0_;
        // Checks run in the same order as in execute, so a value is always handled by the first
        // case that accepts it.
        if (arg0 instanceof TruffleString) {
            TruffleString arg0_ = (TruffleString) arg0;
            state_0_ = state_0 = state_0 | 0b1 /* add-active doTString(TruffleString) */;
            return JSToPropertyKeyNode.doTString(arg0_);
        }
        if (arg0 instanceof Symbol) {
            Symbol arg0_1 = (Symbol) arg0;
            state_0_ = state_0 = state_0 | 0b10 /* add-active doSymbol(Symbol) */;
            return JSToPropertyKeyNode.doSymbol(arg0_1);
        }
        if (!JSGuards.isSymbol(arg0)) {
            JSToPrimitiveNode other_toPrimitiveNode__ = (JSToPrimitiveNode) super.insert(
                            (JSToPrimitiveNode.create()));
            Objects.requireNonNull(other_toPrimitiveNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // Orders the child node's initializing stores before its publication in the field, so
            // a concurrent reader never sees a half-built child.
            VarHandle.storeStoreFence();
            other_toPrimitiveNode_ = other_toPrimitiveNode__;
            JSToStringNode other_toStringNode__ = (JSToStringNode) super.insert((JSToStringNode.create()));
            Objects.requireNonNull(other_toStringNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            other_toStringNode_ = other_toStringNode__;
            // The bit is set only after both children are stored, which keeps the fast path's null
            // checks consistent.
            state_0_ = state_0 = state_0 | 0b100 /* add-active doOther(Object, JSToPrimitiveNode, JSToStringNode, InlinedConditionProfile) */;
            return JSToPropertyKeyNode.doOther(arg0, other_toPrimitiveNode__, other_toStringNode__, INLINED_OTHER_IS_SYMBOL_);
        }
        // Reached only when JSGuards.isSymbol accepts a value that is not a Symbol instance. In
        // that case no handler applies.
        throw new UnsupportedSpecializationException(this, null, arg0);
    }

    @NeverDefault
    public static JSToPropertyKeyNode create() {
        return new JSToPropertyKeyNodeGen();
    }

    @GeneratedBy(JSToPropertyKeyNode.JSToPropertyKeyWrapperNode.class)
    public static final class JSToPropertyKeyWrapperNodeGen extends JSToPropertyKeyWrapperNode {

        @Node.Child private JSToPropertyKeyNode toPropertyKeyNode_;

        /**
         * A nonzero value means the child key node has been created and doDefault may be called
         * directly.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private JSToPropertyKeyWrapperNodeGen(com.dallator.oracle.truffle.js.nodes.JavaScriptNode operandNode) {
            super(operandNode);
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            // The operand is evaluated before the state check, so it runs exactly once per call on
            // both the fast and slow paths.
            Object operandNodeValue_ = operandNode.execute(frameValue);
            if (state_0 != 0 /* is-active doDefault(Object, JSToPropertyKeyNode) */) {
                JSToPropertyKeyNode toPropertyKeyNode__ = this.toPropertyKeyNode_;
                if (toPropertyKeyNode__ != null) {
                    return JSToPropertyKeyNode.JSToPropertyKeyWrapperNode.doDefault(operandNodeValue_, toPropertyKeyNode__);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operandNodeValue_);
        }

        @Override
        public void executeVoid(VirtualFrame frameValue) {
            // The key is still computed, so any conversion side effects happen, but the result is
            // discarded.
            execute(frameValue);
        }

        private Object executeAndSpecialize(Object operandNodeValue_) {
            int state_0 = state_0_;
            // The child is created on the first call only. Later calls reuse it through the fast
            // path in execute.
            JSToPropertyKeyNode toPropertyKeyNode__ = (JSToPropertyKeyNode) super.insert((JSToPropertyKeyNode.create()));
            Objects.requireNonNull(toPropertyKeyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            toPropertyKeyNode_ = toPropertyKeyNode__;
            state_0_ = state_0 = state_0 | 0b1 /* add-active doDefault(Object, JSToPropertyKeyNode) */;
            return JSToPropertyKeyNode.JSToPropertyKeyWrapperNode.doDefault(operandNodeValue_, toPropertyKeyNode__);
        }

        @NeverDefault
        public static JSToPropertyKeyNode.JSToPropertyKeyWrapperNode create(com.dallator.oracle.truffle.js.nodes.JavaScriptNode operandNode) {
            return new JSToPropertyKeyWrapperNodeGen(operandNode);
        }

    }

}
