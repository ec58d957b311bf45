/*
 * Builds the node for a one-argument builtin that dispatches on its receiver: a
 * JSMapIteratorObject goes to doMapIterator, and any other value goes to doIncompatibleReceiver.
 * The single int state_ holds two things: which of the two cases have been seen (bits 0 and 1),
 * and four two-bit condition profiles (bits 2 to 9) that are handed to doMapIterator. execute
 * tries the recorded cases first. A value that matches none of them leaves compiled code, and
 * executeAndSpecialize records its case and handles it.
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
import com.dallator.oracle.truffle.js.runtime.builtins.JSMapIteratorObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.MethodHandles;

@GeneratedBy(MapIteratorPrototypeBuiltins.class)
public final class MapIteratorPrototypeBuiltinsFactory {

    @GeneratedBy(MapIteratorPrototypeBuiltins.MapIteratorNextNode.class)
    @SuppressWarnings("javadoc")
    public static final class MapIteratorNextNodeGen extends MapIteratorPrototypeBuiltins.MapIteratorNextNode {

        @Node.Child private JavaScriptNode fallback0_;

        /**
         * Bits 0b1 and 0b10 mark the iterator case and the other-receiver case. The higher bits
         * belong to the inlined profiles below, which update them through STATE_UPDATER.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_;

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_");
        /**
         * Each profile owns a two-bit slice of state_: subUpdater(2, 2) covers bits 2–3, and the
         * others cover 4–5, 6–7 and 8–9. The slices overlap neither each other nor the two case
         * bits.
         */
        private static final InlinedConditionProfile DETACHED_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(2, 2)));
        private static final InlinedConditionProfile DONE_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(4, 2)));
        private static final InlinedConditionProfile ITER_KIND_KEY_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(6, 2)));
        private static final InlinedConditionProfile ITER_KIND_VALUE_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(8, 2)));

        private MapIteratorNextNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.fallback0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { fallback0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue_ = this.state_;
            Object fallback0Value_ = this.fallback0_.execute(frameValue);
            // If neither case bit is set, this is the first call, so no case is tried and control
            // goes straight to specialization.
            if ((stateValue_ & 0b11) != 0 /* is-active MapIterator(JSMapIteratorObject), Fallback(Object) */) {
                if ((stateValue_ & 0b1) != 0 /* is-exact MapIterator(JSMapIteratorObject) */ && fallback0Value_ instanceof JSMapIteratorObject) {
                    JSMapIteratorObject fallback0Value_1_ = (JSMapIteratorObject) fallback0Value_;
                    return doMapIterator(fallback0Value_1_, DETACHED_PROFILE, DONE_PROFILE, ITER_KIND_KEY_PROFILE, ITER_KIND_VALUE_PROFILE);
                }
                // The fallback case runs only when its bit is set and its guard holds. For
                // example, with state 0b10 and a map-iterator argument the guard fails, so control
                // falls through and the iterator case gets added.
                if ((stateValue_ & 0b10) != 0 /* is-active Fallback(Object) */
                                && fallback1Guard_(stateValue_, fallback0Value_)) {
                    return doIncompatibleReceiver(fallback0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(fallback0Value_);
        }

        private JSObject executeAndSpecialize(Object fallback0Value) {
            int state = 0;
            state = state_;
            if (fallback0Value instanceof JSMapIteratorObject) {
                JSMapIteratorObject fallback0Value_1 = (JSMapIteratorObject) fallback0Value;
                // After this bit is set, the exact check in execute handles iterators directly.
                // Both bits end up set once both kinds of receiver have been seen.
                this.state_ = state = state | 0b1 /* add-exact MapIterator(JSMapIteratorObject[]) */;
                return doMapIterator(fallback0Value_1, DETACHED_PROFILE, DONE_PROFILE, ITER_KIND_KEY_PROFILE, ITER_KIND_VALUE_PROFILE);
            } else {
                this.state_ = state = state | 0b10 /* add-active Fallback(Object[]) */;
                return doIncompatibleReceiver(fallback0Value);
            }
        }

        private boolean fallback1Guard_(int stateValue, Object fallback0Value) {
            // A map iterator is rejected only while the iterator case is unrecorded, so it reaches
            // executeAndSpecialize instead of doIncompatibleReceiver. Once bit 0b1 is set, every
            // value passes, because execute has already sent iterators to doMapIterator.
            if (((stateValue & 0b1) == 0 /* is-not-exact MapIterator(JSMapIteratorObject) */ && fallback0Value instanceof JSMapIteratorObject)) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static MapIteratorPrototypeBuiltins.MapIteratorNextNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new MapIteratorNextNodeGen(context, builtin, arguments);
        }

    }
}
