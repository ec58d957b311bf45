/*
 * Builds the specialized node for the Set iterator `next` builtin, which evaluates one receiver
 * child and dispatches on its type. `state_0_` records which cases have been activated: bit 0 for
 * a `JSSetIteratorObject` receiver and bit 1 for any other receiver, while bits 2 to 7 hold three
 * inlined condition profiles handed to `doSetIterator`. `execute` uses an already-activated case
 * when its bit and type check match. Otherwise it drops to the interpreter, and
 * `executeAndSpecialize` sets the bit and runs the case.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSSetIteratorObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.MethodHandles;

@GeneratedBy(SetIteratorPrototypeBuiltins.class)
public final class SetIteratorPrototypeBuiltinsFactory {

    @GeneratedBy(SetIteratorPrototypeBuiltins.SetIteratorNextNode.class)
    public static final class SetIteratorNextNodeGen extends SetIteratorPrototypeBuiltins.SetIteratorNextNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        @Node.Child private JavaScriptNode receiver;

        /**
         * Each profile owns two bits of `state_0_`, at offsets 2, 4 and 6, so they share the int
         * with the two specialization bits without overlapping.
         */
        private static final InlinedConditionProfile SET_ITERATOR_DETACHED_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(2, 2)));
        private static final InlinedConditionProfile SET_ITERATOR_DONE_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(4, 2)));
        private static final InlinedConditionProfile SET_ITERATOR_ITER_KIND_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(6, 2)));

        /**
         * Compiled code treats this field as a constant, so changing it requires invalidation
         * first; that is why `execute` calls `transferToInterpreterAndInvalidate` before
         * specializing.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        private SetIteratorNextNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            // Only the first argument is kept as the receiver; a null or empty array leaves it
            // null.
            this.receiver = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // A new one-element array is built on each call.
            return new JavaScriptNode[]{this.receiver};
        }

        /**
         * Returns false only when `doSetIterator` is not yet active and the receiver is a set
         * iterator, so the incompatible case never handles a set iterator. For example, with state
         * 0b10 and a set iterator, the guard fails and control reaches `executeAndSpecialize`,
         * which makes the state 0b11.
         */
        private boolean fallbackGuard(int state, Object receiver) {
            if (((state & 0b1)) == 0 /* is-not doSetIterator */ && (receiver instanceof JSSetIteratorObject)) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = state_0_;
            Object receiverValue_ = this.receiver.execute(frameValue);
            // Both low bits are zero on the first call, so it goes straight to specialization.
            if ((stateValue & 0b11) != 0 /* is-state_0 doSetIterator || doIncompatibleReceiver */) {
                if ((stateValue & 0b1) != 0 /* is-state_0 doSetIterator */ && receiverValue_ instanceof JSSetIteratorObject) {
                    JSSetIteratorObject receiverValue__ = (JSSetIteratorObject) receiverValue_;
                    return doSetIterator(receiverValue__, SET_ITERATOR_DETACHED_PROFILE, SET_ITERATOR_DONE_PROFILE, SET_ITERATOR_ITER_KIND_PROFILE);
                }
                // When bit 0 is also set, any set iterator already returned above, so here the
                // guard holds for every remaining receiver.
                if ((stateValue & 0b10) != 0 /* is-state_0 doIncompatibleReceiver */ && fallbackGuard(stateValue, receiverValue_)) {
                    return SetIteratorPrototypeBuiltins.SetIteratorNextNode.doIncompatibleReceiver(receiverValue_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue_);
        }

        private JSObject executeAndSpecialize(Object receiverValue_) {
            // Bits are only ever added, so the set of active cases grows and is never reset.
            int stateValue = state_0_;
            if (receiverValue_ instanceof JSSetIteratorObject) {
                JSSetIteratorObject receiverValue_1 = (JSSetIteratorObject) receiverValue_;
                state_0_ = stateValue = stateValue | 0b1 /* add-state_0 doSetIterator */;
                return doSetIterator(receiverValue_1, SET_ITERATOR_DETACHED_PROFILE, SET_ITERATOR_DONE_PROFILE, SET_ITERATOR_ITER_KIND_PROFILE);
            } else {
                state_0_ = stateValue = stateValue | 0b10 /* add-state_0 doIncompatibleReceiver */;
                return SetIteratorPrototypeBuiltins.SetIteratorNextNode.doIncompatibleReceiver(receiverValue_);
            }
        }

        /**
         * The factory always returns a new node, never null.
         */
        @NeverDefault
        public static SetIteratorPrototypeBuiltins.SetIteratorNextNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new SetIteratorNextNodeGen(context, builtin, arguments);
        }

    }

}
