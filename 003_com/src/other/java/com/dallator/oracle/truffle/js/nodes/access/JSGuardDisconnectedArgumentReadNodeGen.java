/*
 * Evaluates the arguments-array child and hands a JSArgumentsObject to one of two handlers,
 * depending on whether the object is disconnected. One int field, state_0_, is shared by
 * everything here: bit 0 enables the connected handler, bit 1 the disconnected handler, and bits
 * 2-3 and 4-5 hold the two condition profiles. execute takes the fast path when a matching handler
 * bit is set. Otherwise it deoptimizes, and executeAndSpecialize sets the bit and calls the
 * handler. A value that is not an arguments object raises UnsupportedSpecializationException.
 */
package com.dallator.oracle.truffle.js.nodes.access;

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
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.runtime.builtins.JSArgumentsObject;

import java.lang.invoke.MethodHandles;

@GeneratedBy(JSGuardDisconnectedArgumentRead.class)
public final class JSGuardDisconnectedArgumentReadNodeGen extends JSGuardDisconnectedArgumentRead {

    /**
     * Both updaters point at state_0_, but their sub-updaters take separate bit ranges, so neither
     * profile overlaps the handler bits 0 and 1.
     */
    private static final InlineSupport.StateField STATE_UNCONNECTED_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
    /**
     * Passed as the unconnected profile to both handlers, so the two paths share the counts in
     * bits 2-3.
     */
    private static final InlinedConditionProfile INLINED_UNCONNECTED = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UNCONNECTED_UPDATER.subUpdater(2, 2)));
    private static final InlineSupport.StateField STATE_DISCONNECTED_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
    /**
     * Only doObjectDisconnected uses this profile, which lives in bits 4-5.
     */
    private static final InlinedConditionProfile INLINED_DISCONNECTED = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_DISCONNECTED_UPDATER.subUpdater(4, 2)));
    /**
     * Compiled code treats this field as a constant, so any write to it must follow a
     * deoptimization.
     */
    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

    private JSGuardDisconnectedArgumentReadNodeGen(int index, ReadElementNode readElement, JavaScriptNode argumentsArray, TruffleString key) {
        super(index, readElement, argumentsArray, key);
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        // Read into a local once, so every guard below tests the same snapshot.
        int state_0 = state_0_;
        Object argumentsArrayValue_ = this.argumentsArrayNode.execute(frameValue);
        // The 0b11 mask skips the type test while no handler is enabled. On the first call the
        // state is 0, so control goes straight to specialization.
        if ((state_0 & 0b11) != 0 /* is-active doObject(JSArgumentsObject, InlinedConditionProfile) || doObjectDisconnected(JSArgumentsObject, InlinedConditionProfile, InlinedConditionProfile) */ && argumentsArrayValue_ instanceof JSArgumentsObject) {
            JSArgumentsObject argumentsArrayValue__ = (JSArgumentsObject) argumentsArrayValue_;
            // The guard is rechecked because the same node can see both kinds of object. With
            // state 0b01 and a disconnected object, neither branch matches and control falls
            // through to deoptimize.
            if ((state_0 & 0b1) != 0 /* is-active doObject(JSArgumentsObject, InlinedConditionProfile) */ && ((!JSGuards.isArgumentsDisconnected(argumentsArrayValue__)))) {
                return doObject(argumentsArrayValue__, INLINED_UNCONNECTED);
            } else if ((state_0 & 0b10) != 0 /* is-active doObjectDisconnected(JSArgumentsObject, InlinedConditionProfile, InlinedConditionProfile) */ && ((JSGuards.isArgumentsDisconnected(argumentsArrayValue__)))) {
                return doObjectDisconnected(argumentsArrayValue__, INLINED_DISCONNECTED, INLINED_UNCONNECTED);
            }
        }
        // Needed before executeAndSpecialize, because that method changes the constant-folded
        // state_0_.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(argumentsArrayValue_);
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        // The read and the child evaluation still run; only the result is dropped.
        execute(frameValue);
        return;
    }

    private Object executeAndSpecialize(Object argumentsArrayValue) {
        int state_0 = state_0_;
        if (argumentsArrayValue instanceof JSArgumentsObject) {
            JSArgumentsObject argumentsArrayValue_ = (JSArgumentsObject) argumentsArrayValue;
            // The two guards are complements, so every JSArgumentsObject reaches exactly one of
            // these branches.
            if (!JSGuards.isArgumentsDisconnected(argumentsArrayValue_)) {
                // Bits are only OR-ed in here, so once a path is enabled it stays enabled.
                state_0 = state_0_ = state_0 | 0b1 /* add-active doObject(JSArgumentsObject, InlinedConditionProfile) */;
                return doObject(argumentsArrayValue_, INLINED_UNCONNECTED);
            }

            if (JSGuards.isArgumentsDisconnected(argumentsArrayValue_)) {
                state_0 = state_0_ = state_0 | 0b10 /* add-active doObjectDisconnected(JSArgumentsObject, InlinedConditionProfile, InlinedConditionProfile) */;
                return doObjectDisconnected(argumentsArrayValue_, INLINED_DISCONNECTED, INLINED_UNCONNECTED);
            }

        }
        // Reached for any value that is not a JSArgumentsObject, null included.
        throw new UnsupportedSpecializationException(this, new Node[] {this.argumentsArrayNode}, argumentsArrayValue);
    }

    @NeverDefault
    public static JSGuardDisconnectedArgumentRead create(int index, ReadElementNode readElement, JavaScriptNode argumentsArray, TruffleString key) {
        return new JSGuardDisconnectedArgumentReadNodeGen(index, readElement, argumentsArray, key);
    }

}
