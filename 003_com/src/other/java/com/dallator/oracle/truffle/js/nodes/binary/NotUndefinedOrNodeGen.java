/*
 * Builds a binary node that gets its left operand's value and hands it, with one inlined condition
 * profile, to doGeneric from the parent class. execute evaluates the left node itself, while
 * executeEvaluated takes a left value the caller already has; both share the profile.
 */
package com.dallator.oracle.truffle.js.nodes.binary;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;

import java.lang.invoke.MethodHandles;

@GeneratedBy(NotUndefinedOrNode.class)
final class NotUndefinedOrNodeGen extends NotUndefinedOrNode {

    /**
     * The updater finds state_0_ by its name through a method-handle lookup, so renaming that
     * field would make class initialization fail.
     */
    private static final InlineSupport.StateField STATE_0_NotUndefinedOrNode_UPDATER = InlineSupport.StateField
                    .create(MethodHandles.lookup(), "state_0_");

    /**
     * The profile keeps its state in bits 0 and 1 of state_0_, so this one static instance serves
     * every node, each through its own field.
     */
    private static final InlinedConditionProfile inline__CanOrShortCircuitNode_canShortCircuit_profile_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class,
                    STATE_0_NotUndefinedOrNode_UPDATER.subUpdater(0, 2)));

    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

    private NotUndefinedOrNodeGen(JavaScriptNode leftNode, JavaScriptNode rightNode) {
        super(leftNode, rightNode);
    }

    @Override
    protected Object executeEvaluated(VirtualFrame frame, Object leftValue) {
        return doGeneric(frame, leftValue, inline__CanOrShortCircuitNode_canShortCircuit_profile_);
    }

    @Override
    public Object execute(VirtualFrame frame) {
        Object leftValue1_ = leftNode.execute(frame);
        return doGeneric(frame, leftValue1_, inline__CanOrShortCircuitNode_canShortCircuit_profile_);
    }

    @Override
    public void executeVoid(VirtualFrame frame) {
        // The result is dropped, but the left node and doGeneric still run.
        execute(frame);
    }

    @NeverDefault
    public static NotUndefinedOrNode create(JavaScriptNode leftNode, JavaScriptNode rightNode) {
        return new NotUndefinedOrNodeGen(leftNode, rightNode);
    }
}
