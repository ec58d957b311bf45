/*
 * Dispatches an operand to one of the conversion methods of JSToNumericNode, choosing by the
 * operand's runtime type and recording each choice as a bit in an int state so later calls take a
 * recorded fast path. execute tests the active bits in a fixed order and, when none fits, drops to
 * executeAndSpecialize, which invalidates compiled code, sets a new bit and lazily inserts the
 * shared toPrimitiveNode and toNumberNode children. A nested wrapper node evaluates an operand
 * child first and hands the value to a lazily created JSToNumericNode. An inlined
 * PrimitiveToNumericOrNullNode keeps its four state bits inside the host node's state_0_ rather
 * than in a field of its own.
 */
package com.dallator.oracle.truffle.js.nodes.cast;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.runtime.BigInt;
import com.dallator.oracle.truffle.js.runtime.builtins.JSOverloadedOperatorsObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(JSToNumericNode.class)
public final class JSToNumericNodeGen extends JSToNumericNode {
    /**
     * Accessor for state_0_, looked up by field name, so the string must match the field
     * declaration; the inlined node reads and writes its slice of the host state through it.
     */
    private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(),
            "state_0_");

    /**
     * One instance serves every JSToNumericNodeGen; its per-node state lives in bits 10 to 13 of
     * each host's state_0_, which is why its execute takes the host node as an argument.
     */
    private static final PrimitiveToNumericOrNullNode INLINED_NUMERIC_OR_NULL_NODE = PrimitiveToNumericOrNullNodeGen
            .inline(InlineSupport.InlineTarget.create(PrimitiveToNumericOrNullNode.class,
                    STATE_0_UPDATER.subUpdater(10, 4)));

    /**
     * Layout: bits 0 to 6 mark doInt, doDouble, doBigInt, doForeignBigInt, doOverloaded,
     * doToNumericOperandOther and doToNumericOther in that order, bits 7 to 9 hold the implicit
     * double type code, bits 10 to 13 belong to the inlined node. Bits are only ever ORed in,
     * never cleared. Because compiled code treats the field as constant, each change is preceded
     * by transferToInterpreterAndInvalidate.
     */
    @CompilerDirectives.CompilationFinal
    @InlineSupport.UnsafeAccessedField
    private int state_0_;
    /**
     * Shared by both "Other" specializations and null until one of them is first activated;
     * toNumberNode follows the same rule.
     */
    @Node.Child
    private JSToPrimitiveNode toPrimitiveNode;
    @Node.Child
    private JSToNumberNode toNumberNode;

    private JSToNumericNodeGen(final boolean toNumericOperand) {
        super(toNumericOperand);
    }

    @Override
    public Object execute(final Object operandValue) {
        // Read once so every test in this call sees the same snapshot of the bits.
        int state = state_0_;
        // A zero mask means nothing is specialized yet, so the first call always goes straight to
        // executeAndSpecialize.
        if ((state & 0b1111111) != 0 /* is-active doInt(int) || doDouble(double) || doBigInt(BigInt) || doForeignBigInt(BigInt) || doOverloaded(JSOverloadedOperatorsObject) || doToNumericOperandOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) || doToNumericOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) */) {
            if ((state & 0b0000001) != 0 /* is-state_0 doInt(int) */ && operandValue instanceof Integer intOperand) {
                return JSToNumericNode.doInt(intOperand);
            }
            // The code in bits 7 to 9 selects which source types count as an implicit double; for
            // example, if specialization stored code 2 as 2 << 7 = 256, then (state &
            // 0b1110000000) >>> 7 yields 2 again for both the test and the cast.
            if ((state & 0b0000010) != 0 /* is-state_0 doDouble(double) */ && JSTypesGen.isImplicitDouble((state & 0b1110000000) >>> 7, operandValue)) {
                return JSToNumericNode.doDouble(JSTypesGen.asImplicitDouble((state & 0b1110000000) >>> 7, operandValue));
            }
            // One instanceof covers both BigInt cases; isForeign then picks between the two
            // methods, each only if its own bit is active.
            if ((state & 0b0001100) != 0 /* is-state_0 doBigInt(BigInt) || doForeignBigInt(BigInt) */ && operandValue instanceof BigInt bigIntOperand) {
                if ((state & 0b0000100) != 0 /* is-state_0 doBigInt(BigInt) */ && !bigIntOperand.isForeign()) {
                    return JSToNumericNode.doBigInt(bigIntOperand);
                }
                if ((state & 0b0001000) != 0 /* is-state_0 doForeignBigInt(BigInt) */ && bigIntOperand.isForeign()) {
                    return JSToNumericNode.doForeignBigInt(bigIntOperand);
                }
            }
            // This bit is only set while isToNumericOperand is true; the assertion checks that the
            // flag still returns the same value.
            if ((state & 0b0010000) != 0 /* is-state_0 doOverloaded(JSOverloadedOperatorsObject) */ && operandValue instanceof JSOverloadedOperatorsObject overloadedOperand) {
                assert DSLSupport.assertIdempotence(
                        isToNumericOperand());
                return doOverloaded(overloadedOperand);
            }
            if ((state & 0b1100000) != 0 /* is-state_0 doToNumericOperandOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) || doToNumericOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) */) {
                if ((state & 0b0100000) != 0 /* is-state_0 doToNumericOperandOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) */) {
                    JSToPrimitiveNode toPrimitiveNode_ = this.toPrimitiveNode;
                    // The children are stored before the state bit is set, so they are normally
                    // non-null here; if either is null the call falls through to respecialization.
                    if (toPrimitiveNode_ != null) {
                        {
                            JSToNumberNode toNumberNode_ = this.toNumberNode;
                            if (toNumberNode_ != null) {
                                {
                                    assert DSLSupport.assertIdempotence(
                                            isToNumericOperand());
                                    // The guard is evaluated on every call, so an operand with
                                    // overloaded operators skips this path and ends in
                                    // executeAndSpecialize.
                                    if (!(hasOverloadedOperators(
                                            operandValue))) {
                                        return doToNumericOperandOther(operandValue, toPrimitiveNode_, INLINED_NUMERIC_OR_NULL_NODE, toNumberNode_);
                                    }
                                }
                            }
                        }
                    }
                }
                if ((state & 0b1000000) != 0 /* is-state_0 doToNumericOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) */) {
                    JSToPrimitiveNode toPrimitiveNode_1 = this.toPrimitiveNode;
                    if (toPrimitiveNode_1 != null) {
                        {
                            JSToNumberNode toNumberNode_1 = this.toNumberNode;
                            if (toNumberNode_1 != null) {
                                {
                                    assert DSLSupport.assertIdempotence(
                                            !(isToNumericOperand()));
                                    // BigInt operands are excluded here because the BigInt
                                    // specializations above handle them.
                                    if (!(JSGuards.isBigInt(operandValue))) {
                                        return doToNumericOther(operandValue, toPrimitiveNode_1, INLINED_NUMERIC_OR_NULL_NODE, toNumberNode_1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no active specialization accepts the operand; the node then leaves compiled
        // code and widens its state.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(operandValue);
    }

    /**
     * Tries the cases in the same order as execute; the first that matches sets its bit and
     * returns its result. Example: a first call with Integer 5 sets state to 1, and later Integer
     * operands are served by the fast path without coming here.
     */
    private Object executeAndSpecialize(final Object operandValue) {
        int state = state_0_;
        {
            int operandValue_int = 0;
            if (operandValue instanceof Integer) {
                operandValue_int = (int) operandValue;
                this.state_0_ = state = state | 0b0000001 /* add-state_0 doInt(int) */;
                return JSToNumericNode.doInt(operandValue_int);
            }
        }
        int operandValue_doubleType = 0;
        // specializeImplicitDouble returns 0 when no implicit double conversion applies; otherwise
        // its code is shifted into bits 7 to 9 and ORed in, so codes from several calls
        // accumulate.
        if ((operandValue_doubleType = JSTypesGen.specializeImplicitDouble(operandValue)) != 0) {
            this.state_0_ = state = state | operandValue_doubleType << 7 | 0b0000010 /* set-implicit-state_0 doDouble(double) operandValue doubleImplicit*/;
            return JSToNumericNode.doDouble(JSTypesGen.asImplicitDouble(operandValue_doubleType, operandValue));
        }
        {
            BigInt operandValue_ = null;
            if ((operandValue instanceof BigInt)) {
                operandValue_ = (BigInt) (operandValue);
                if (!(operandValue_.isForeign())) {
                    this.state_0_ = state = state | 0b0000100 /* add-state_0 doBigInt(BigInt) */;
                    return JSToNumericNode.doBigInt(operandValue_);
                }
                if ((operandValue_.isForeign())) {
                    this.state_0_ = state = state | 0b0001000 /* add-state_0 doForeignBigInt(BigInt) */;
                    return JSToNumericNode.doForeignBigInt(operandValue_);
                }
            }
        }
        {
            JSOverloadedOperatorsObject operandValue_1 = null;
            if (operandValue instanceof JSOverloadedOperatorsObject) {
                operandValue_1 = (JSOverloadedOperatorsObject) operandValue;
                // With the flag false, a JSOverloadedOperatorsObject falls through and is handled
                // by the doToNumericOther block below.
                if (isToNumericOperand()) {
                    this.state_0_ = state = state | 0b0010000 /* add-state_0 doOverloaded(JSOverloadedOperatorsObject) */;
                    return doOverloaded(operandValue_1);
                }
            }
        }
        {
            // This block needs the flag true and the next needs it false, so a given node
            // activates at most one of the two "Other" bits.
            if (isToNumericOperand()) {
                if (!(hasOverloadedOperators(operandValue))) {
                    JSToPrimitiveNode toPrimitiveNode_ = this.toPrimitiveNode;
                    // The child may already exist if the other "Other" specialization created it,
                    // in which case it is reused.
                    if (toPrimitiveNode_ == null) {
                        toPrimitiveNode_ = insert(JSToPrimitiveNode.create());
                        if (toPrimitiveNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                        // The fence orders the child's construction before its publication in the
                        // field, so a thread reading a non-null field sees an initialized node.
                        VarHandle.storeStoreFence();
                        this.toPrimitiveNode = toPrimitiveNode_;
                    }
                    JSToNumberNode toNumberNode_;
                    toNumberNode_ = this.toNumberNode;
                    if (toNumberNode_ == null) {
                        toNumberNode_ = insert(JSToNumberNode.create());
                        if (toNumberNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                        VarHandle.storeStoreFence();
                        this.toNumberNode = toNumberNode_;
                    }
                    // The bit is set only after both children are stored, which keeps the fast
                    // path's null checks passing once the bit is visible.
                    this.state_0_ = state = state | 0b0100000 /* add-state_0 doToNumericOperandOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) */;
                    return doToNumericOperandOther(operandValue, toPrimitiveNode_, INLINED_NUMERIC_OR_NULL_NODE, toNumberNode_);
                }
            }
        }
        {
            if (!(isToNumericOperand()) && !(JSGuards.isBigInt(operandValue))) {
                JSToPrimitiveNode toPrimitiveNode_1 = this.toPrimitiveNode;
                if (toPrimitiveNode_1 == null) {
                    toPrimitiveNode_1 = insert(JSToPrimitiveNode.create());
                    if (toPrimitiveNode_1 == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toPrimitiveNode = toPrimitiveNode_1;
                }
                JSToNumberNode toNumberNode_1;
                toNumberNode_1 = this.toNumberNode;
                if (toNumberNode_1 == null) {
                    toNumberNode_1 = insert(JSToNumberNode.create());
                    if (toNumberNode_1 == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.toNumberNode = toNumberNode_1;
                }
                this.state_0_ = state = state | 0b1000000 /* add-state_0 doToNumericOther(Object, JSToPrimitiveNode, Node, JSToNumberNode) */;
                return doToNumericOther(operandValue, toPrimitiveNode_1, INLINED_NUMERIC_OR_NULL_NODE, toNumberNode_1);
            }
        }
        // Reached only when isToNumericOperand is true and hasOverloadedOperators holds for an
        // operand that is not an Integer, implicit double, BigInt or JSOverloadedOperatorsObject;
        // with the flag false, some block above always matches.
        throw new UnsupportedSpecializationException(this, null, operandValue);
    }

    /**
     * Marked as never returning null, which callers caching the result rely on.
     */
    @NeverDefault
    public static JSToNumericNode create(final boolean toNumericOperand) {
        return new JSToNumericNodeGen(toNumericOperand);
    }

    /**
     * Evaluates operandNode and converts its result with a JSToNumericNode child that is created
     * with the same toNumericOperand flag on first use.
     */
    @GeneratedBy(JSToNumericWrapperNode.class)
    public static final class JSToNumericWrapperNodeGen extends JSToNumericWrapperNode {
        /**
         * Only bit 0 is used, marking doDefault as active once the child exists.
         */
        @CompilerDirectives.CompilationFinal
        private int state_0_;
        @Node.Child
        private JSToNumericNode toNumericNode_;

        private JSToNumericWrapperNodeGen(final JavaScriptNode operandNode,
                                          final boolean toNumericOperand) {
            super(operandNode, toNumericOperand);
        }

        @Override
        public Object execute(final VirtualFrame frameValue) {
            int state = state_0_;
            // The operand is evaluated before the state check and passed along to specialization,
            // so the operand child runs exactly once per call.
            Object operandNodeValue_ = this.operandNode.execute(frameValue);
            if (state != 0 /* is-active doDefault(Object, JSToNumericNode) */) {
                if ((state & 0b1) != 0 /* is-state_0 doDefault(Object, JSToNumericNode) */) {
                    JSToNumericNode toNumericNode_ = this.toNumericNode_;
                    if (toNumericNode_ != null) {
                        return doDefault(operandNodeValue_, toNumericNode_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operandNodeValue_);
        }

        @Override
        public void executeVoid(final VirtualFrame frameValue) {
            // Runs the full conversion and discards the result, so any effects of evaluating and
            // converting the operand still happen.
            execute(frameValue);
        }

        private Object executeAndSpecialize(final Object operandNodeValue_) {
            int state = state_0_;
            // Called only while the bit is unset or the child is null; it inserts a fresh child,
            // checks it is non-null and publishes it behind a store fence before setting the bit.
            JSToNumericNode toNumericNode_ = this.insert((JSToNumericNode.create(
                    this.toNumericOperand)));
            toNumericNode_ = Objects.requireNonNull(toNumericNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toNumericNode_ = toNumericNode_;
            this.state_0_ = state = state | 0b1 /* add-state_0 doDefault(Object, JSToNumericNode) */;
            return doDefault(operandNodeValue_, toNumericNode_);
        }

        @NeverDefault
        public static JSToNumericWrapperNode create(final JavaScriptNode operandNode,
                                                    final boolean toNumericOperand) {
            return new JSToNumericWrapperNodeGen(operandNode, toNumericOperand);
        }
    }

    /**
     * Factory for the form of PrimitiveToNumericOrNullNode whose state lives in a host node's
     * bits.
     */
    @GeneratedBy(PrimitiveToNumericOrNullNode.class)
    protected static final class PrimitiveToNumericOrNullNodeGen {
        /**
         * The RequiredField annotation declares four state bits, matching the subUpdater(10, 4)
         * slice reserved for it in the host.
         */
        @NeverDefault
        public static PrimitiveToNumericOrNullNode inline(
                @InlineSupport.RequiredField(bits = 4, value = InlineSupport.StateField.class) final InlineSupport.InlineTarget target) {
            return new Inlined(target);
        }

        /**
         * Holds no per-node data except the state accessor; it is shared across hosts, so it is
         * not adopted into the tree and may not be replaced.
         */
        @GeneratedBy(PrimitiveToNumericOrNullNode.class)
        @DenyReplace
        private static final class Inlined extends PrimitiveToNumericOrNullNode
                implements UnadoptableNode {
            private final InlineSupport.StateField state_0_;

            private Inlined(final InlineSupport.InlineTarget target) {
                assert target.getTargetClass().isAssignableFrom(PrimitiveToNumericOrNullNode.class);
                // Takes the first state field of the target with a width of four bits: bit 1
                // doBigInt, bit 2 doForeignBigInt, bit 4 doLong, bit 8 doOther.
                this.state_0_ = target.getState(0, 4);
            }

            @Override
            public Object execute(final Node node, final Object valueArg) {
                // The node argument selects which host's bits are read, since this object itself
                // is shared.
                int state = state_0_.get(node);
                if (state != 0 /* is-active doBigInt(BigInt) || doForeignBigInt(BigInt) || doLong(long) || doOther(Object) */) {
                    if ((state & 0b0000011) != 0 /* is-state_0 doBigInt(BigInt) || doForeignBigInt(BigInt) */ && valueArg instanceof BigInt valueArg_) {
                        if ((state & 0b0000001) != 0 /* is-state_0 doBigInt(BigInt) */ && !valueArg_.isForeign()) {
                            return doBigInt(valueArg_);
                        }
                        if ((state & 0b0000010) != 0 /* is-state_0 doForeignBigInt(BigInt) */ && valueArg_.isForeign()) {
                            return doForeignBigInt(valueArg_);
                        }
                    }
                    if ((state & 0b0000100) != 0 /* is-state_0 doLong(long) */ && valueArg instanceof Long) {
                        long valueArg_1 = (long) valueArg;
                        return doLong(valueArg_1);
                    }
                    // doOther runs only when fallbackGuard_ confirms that no more specific case
                    // applies to the value.
                    if ((state & 0b0001000) != 0 /* is-state_0 doOther(Object) */ && fallbackGuard_(state, node, valueArg)) {
                        return doOther(valueArg);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(node, valueArg);
            }

            /**
             * Returns false for any BigInt, because the two BigInt cases split on isForeign and
             * together cover all of them. It returns false for a Long while doLong is still
             * inactive, so that Long goes to executeAndSpecialize and gains doLong instead of
             * being taken by doOther. Everything else is accepted.
             */
            private boolean fallbackGuard_(final int state,
                                           final Node node,
                                           final Object valueArg) {
                if ((valueArg instanceof BigInt)) {
                    var value = (BigInt) (valueArg);
                    if (!(value.isForeign())) {
                        return false;
                    }
                    if (((BigInt) valueArg).isForeign()) {
                        return false;
                    }
                }
                if ((state & 0b100) == 0  /* doLong(long) not active */ && (valueArg instanceof Long)) {
                    return false;
                }
                return true;
            }

            /**
             * Tries BigInt, then Long, and otherwise activates doOther, so this method always
             * returns and never throws for lack of a match.
             */
            private Object executeAndSpecialize(final Node node, final Object valueArg) {
                int state = state_0_.get(node);
                {
                    BigInt valueArg_ = null;
                    if ((valueArg instanceof BigInt)) {
                        valueArg_ = (BigInt) (valueArg);
                        if (!(valueArg_.isForeign())) {
                            this.state_0_.set(node, state = state | 0b1 /* add-state_0 doBigInt(BigInt) */);
                            return doBigInt(valueArg_);
                        }
                        if ((valueArg_.isForeign())) {
                            this.state_0_.set(node, state = state | 0b10 /* add-state_0 doForeignBigInt(BigInt) */);
                            return doForeignBigInt(valueArg_);
                        }
                    }
                }
                {
                    long valueArg_ = 0L;
                    if (valueArg instanceof Long) {
                        valueArg_ = (long) valueArg;
                        // In host terms this is bit 10 + 2, so the host state_0_ gains 1 << 12 =
                        // 4096.
                        this.state_0_.set(node, state = state | 0b100 /* add-state_0 doLong(long) */);
                        return doLong(valueArg_);
                    }
                }
                this.state_0_.set(node, state = state | 0b1000 /* add-state_0 doOther(Object) */);
                return doOther(valueArg);
            }
        }
    }
}
