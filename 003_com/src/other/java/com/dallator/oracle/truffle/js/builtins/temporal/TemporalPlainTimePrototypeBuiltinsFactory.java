/*
 * Holds one concrete node class per plain-time prototype builtin, each extending the matching
 * abstract node in TemporalPlainTimePrototypeBuiltins and adding argument evaluation and
 * type-based dispatch. Each execute call evaluates its argument child nodes in order, then tests
 * the bits in state_0_ to pick a case it has already seen: the plain-time case when the first
 * value is a JSTemporalPlainTimeObject, or invalidReceiver when JSGuards.isJSTemporalPlainTime
 * rejects it. When no recorded case matches, the node invalidates compiled code, records the new
 * case in state_0_, creates any helper child nodes that case needs and runs it, so later calls
 * take the fast branch. Specialization bits are only ever OR-ed in, never cleared, and helper
 * nodes are stored before the bit that lets the fast path use them.
 */
package com.dallator.oracle.truffle.js.builtins.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToIntegerAsIntNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToIntegerWithTruncationNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNode;
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalDurationObject;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainTimeObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Acts only as a namespace for the nested node classes; it has no fields or methods of its own,
 * and nodes are built through each nested class's static create method.
 */
@GeneratedBy(TemporalPlainTimePrototypeBuiltins.class)
public final class TemporalPlainTimePrototypeBuiltinsFactory {

    /**
     * Single-argument node whose plain-time case, timeGetter, needs no cached helpers, so state_0_
     * carries just two case bits and no profile bits; the prototype value is handed unchanged to
     * the superclass constructor.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeGetterNode.class)
    public static final class JSTemporalPlainTimeGetterNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeGetterNode {

        /**
         * Child whose result is tested as a plain time and then passed to timeGetter or
         * invalidReceiver.
         */
        @Child private JavaScriptNode argument0Node_;
        /**
         * Bit 0 records timeGetter and bit 1 invalidReceiver; because the field is
         * CompilationFinal, compiled code may fold its current value, which is why every change is
         * preceded by transferToInterpreterAndInvalidate.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private JSTemporalPlainTimeGetterNodeGen(JSContext context, JSBuiltin builtin, TemporalPlainTimePrototypeBuiltins.TemporalPlainTimePrototype prototype, JavaScriptNode[] arguments) {
            super(context, builtin, prototype);
            // A null or empty arguments array leaves the child null here instead of failing at
            // construction time.
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a new array on every call, so a caller that writes into the result does not
            // replace this node's children.
            return new JavaScriptNode[] {this.argument0Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once into a local so that every test below in this call works from the same
            // snapshot, even if another call updates the field meanwhile.
            int state_ = state_0_;
            // The child is executed before any dispatch, so its side effects happen exactly once
            // per call; the slow path receives this value instead of running the child again.
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            // A zero state means no case has been recorded yet, so both tests are skipped and
            // control goes straight to specialization.
            if (state_ != 0 /* is-active timeGetter(JSTemporalPlainTimeObject) || invalidReceiver(Object) */) {
                if ((state_ & 0b1) != 0 /* is-state_0 timeGetter(JSTemporalPlainTimeObject) */) {
                    // The instanceof test is needed even when bit 0 is set, because a node that
                    // has recorded both cases must still route each value; a failed test falls
                    // through to the invalidReceiver check.
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        return timeGetter(argument0CastValue_);
                    }
                }
                if ((state_ & 0b10) != 0 /* is-state_0 invalidReceiver(Object) */) {
                    // Uses the same guard method that was used when bit 1 was recorded, so the
                    // fast path accepts exactly the values the slow path accepted for this case.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_);
                    }
                }
            }
            // Reaching this line means the value matched no recorded case; invalidating first
            // discards compiled code that assumed the old state, and only then does the slow path
            // change it.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_);
        }

        /**
         * Tests the cases in the same order as execute, ORs the bit of the first match into
         * state_0_ and runs it. Example: a first call with a plain time turns state 0 into 0b1; a
         * later call with some other value turns it into 0b11, after which both kinds of value
         * stay on the fast path.
         */
        private Object executeAndSpecialize(Object argument0Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                this.state_0_ = state_ = state_ | 0b1 /* add-state timeGetter(JSTemporalPlainTimeObject) */;
                return timeGetter(argument0Value_);
            }
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b10 /* add-state invalidReceiver(Object) */;
                return invalidReceiver(argument0Value);
            }
            // Reached only when the value is not a JSTemporalPlainTimeObject yet
            // JSGuards.isJSTemporalPlainTime accepts it, since those are the only two guards; the
            // exception names the child node and the value.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_}, argument0Value);
        }

        /**
         * NeverDefault states that the result is never null; each call builds a fresh node around
         * the given argument nodes.
         */
        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeGetterNode create(JSContext context, JSBuiltin builtin, TemporalPlainTimePrototypeBuiltins.TemporalPlainTimePrototype prototype, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeGetterNodeGen(context, builtin, prototype, arguments);
        }

    }

    /**
     * Two-argument node whose plain-time case pairs the receiver with an uncast second value,
     * using a ToTemporalDurationNode created on first use and an inline branch profile that lives
     * inside state_0_; kind is passed to the superclass unchanged and is not read in this class.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeAddSubNode.class)
    public static final class JSTemporalPlainTimeAddSubNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeAddSubNode {

        /**
         * Lets the inline profile reach state_0_ by name through a method-handle lookup, so
         * profile bits and case bits share one int instead of separate fields.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * The branch profile owns one bit at offset 2 of state_0_ (subUpdater(2, 1)), just above
         * case bits 0 and 1; the static object itself holds no per-node data and reads and writes
         * this node's state_0_ through the updater each time it is used.
         */
        private static final InlinedBranchProfile INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));

        /**
         * UnsafeAccessedField marks that the profile writes this field through the updater,
         * outside the plain assignments seen in this class.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private JavaScriptNode argument0Node_;
        @Child private JavaScriptNode argument1Node_;
        /**
         * Stays null until the first plain-time call creates it; the fast path treats null as not
         * ready and falls back to the slow path.
         */
        @Child private ToTemporalDurationNode addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNode_;

        private JSTemporalPlainTimeAddSubNodeGen(JSContext context, JSBuiltin builtin, int kind, JavaScriptNode[] arguments) {
            super(context, builtin, kind);
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            // The second child is likewise left null when fewer than two argument nodes are given.
            this.argument1Node_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node_, this.argument1Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            Object argument1Value_ = this.argument1Node_.execute(frameValue);
            // Masks with 0b11 rather than testing for nonzero, because bit 2 belongs to the branch
            // profile; a state of 0b100 alone would skip both case tests, while 0b101 still
            // reaches the plain-time case.
            if ((state_ & 0b11) != 0 /* is-state_0 addDurationToOrSubtractDurationFromPlainTime(JSTemporalPlainTimeObject, Object, ToTemporalDurationNode, InlinedBranchProfile) || invalidReceiver(Object, Object) */) {
                if ((state_ & 0b1) != 0 /* is-state_0 addDurationToOrSubtractDurationFromPlainTime(JSTemporalPlainTimeObject, Object, ToTemporalDurationNode, InlinedBranchProfile) */) {
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        ToTemporalDurationNode addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNodeCast0 = this.addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNode_;
                        // The cached node is read into a local once and null-checked, so this call
                        // uses one consistent reference even if the field is written concurrently.
                        if (addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNodeCast0 != null) {
                            // The second value travels untyped together with the cached
                            // ToTemporalDurationNode and the shared profile object; this node does
                            // no conversion of its own.
                            return addDurationToOrSubtractDurationFromPlainTime(argument0CastValue_, argument1Value_, addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNodeCast0, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_TIME_ERROR_BRANCH_);
                        }
                    }
                }
                if ((state_ & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object) */) {
                    // Only a receiver rejected by JSGuards.isJSTemporalPlainTime gets here; a
                    // plain-time receiver whose helper is still null instead drops to the slow
                    // path below.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_, argument1Value_);
                    }
                }
            }
            // Both evaluated values go to the slow path as they are, so neither child runs twice
            // in one call.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, argument1Value_);
        }

        /**
         * Declared to return JSTemporalPlainTimeObject, so invalidReceiver on this node must also
         * produce that type; helper creation happens only on the branch that records bit 0.
         */
        private JSTemporalPlainTimeObject executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                // insert adopts the new node as a child of this one before it is stored and used.
                ToTemporalDurationNode addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNode = this.insert(ToTemporalDurationNodeGen.create());
                // Enforces the never-default rule: the fast path reads null as not yet created, so
                // a null helper would leave this case looking unfinished on every call.
                Objects.requireNonNull(addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders the writes that built the helper before the field store below, so a
                // thread that reads a non-null field also sees a fully built node.
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNode_ = addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNode;
                // The case bit is written after the helper field, so any call that sees bit 0 and
                // a non-null field can run the case without creating anything.
                this.state_0_ = state_ = state_ | 0b1 /* add-state addDurationToOrSubtractDurationFromPlainTime(JSTemporalPlainTimeObject, Object, ToTemporalDurationNode, InlinedBranchProfile) */;
                return addDurationToOrSubtractDurationFromPlainTime(argument0Value_, argument1Value, addDurationToOrSubtractDurationFromPlainTimeToTemporalDurationNode, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_TIME_ERROR_BRANCH_);
            }
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b10 /* add-state invalidReceiver(Object, Object) */;
                return invalidReceiver(argument0Value, argument1Value);
            }
            // Same dead end as in the getter node, but the exception lists both children and both
            // values so the report shows the full call.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_, this.argument1Node_}, argument0Value, argument1Value);
        }

        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeAddSubNode create(JSContext context, JSBuiltin builtin, int kind, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeAddSubNodeGen(context, builtin, kind, arguments);
        }

    }

    /**
     * Three-argument node whose plain-time case, with, is handed four cached helpers: an
     * IsPartialTemporalObjectNode, a JSToIntegerWithTruncationNode, a JSToIntegerAsIntNode and a
     * TemporalGetOptionNode, plus a branch profile and a condition profile stored in state_0_.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeWith.class)
    public static final class JSTemporalPlainTimeWithNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeWith {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * One bit at offset 2 of state_0_ for the error branch profile, as in the add/subtract
         * node.
         */
        private static final InlinedBranchProfile INLINED_WITH_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));

        /**
         * The condition profile needs two bits, so it takes offsets 3 and 4 (subUpdater(3, 2));
         * with the branch bit and the two case bits, state_0_ uses bits 0 through 4.
         */
        private static final InlinedConditionProfile INLINED_WITH_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

        /**
         * Shared by the two case bits and the three profile bits; only bits 0 and 1 drive
         * dispatch.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private JavaScriptNode argument0Node_;
        @Child private JavaScriptNode argument1Node_;
        @Child private JavaScriptNode argument2Node_;
        /**
         * The four helper fields are filled together by one slow-path call and are read together
         * on the fast path.
         */
        @Child private IsPartialTemporalObjectNode isPartialTemporalObjectNode_;
        @Child private JSToIntegerWithTruncationNode toIntegerWithTruncationNode_;
        @Child private JSToIntegerAsIntNode toIntNode_;
        @Child private TemporalGetOptionNode getOptionNode_;

        private JSTemporalPlainTimeWithNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1Node_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
            // A third child is read here because with takes the receiver and two further values.
            this.argument2Node_ = arguments != null && 2 < arguments.length ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node_, this.argument1Node_, this.argument2Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            Object argument1Value_ = this.argument1Node_.execute(frameValue);
            Object argument2Value_ = this.argument2Node_.execute(frameValue);
            // Bits 2 to 4 hold profile state, so they are masked out; a node whose profiles have
            // bits set but no case recorded would still go to the slow path.
            if ((state_ & 0b11) != 0 /* is-state_0 with(JSTemporalPlainTimeObject, Object, Object, IsPartialTemporalObjectNode, JSToIntegerWithTruncationNode, JSToIntegerAsIntNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object, Object) */) {
                if ((state_ & 0b1) != 0 /* is-state_0 with(JSTemporalPlainTimeObject, Object, Object, IsPartialTemporalObjectNode, JSToIntegerWithTruncationNode, JSToIntegerAsIntNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */) {
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        IsPartialTemporalObjectNode isPartialTemporalObjectNodeCast2 = this.isPartialTemporalObjectNode_;
                        // Helpers are null-checked in the order they are created in
                        // executeAndSpecialize; if any is still null the call drops to the slow
                        // path, which creates and stores all four again.
                        if (isPartialTemporalObjectNodeCast2 != null) {
                            JSToIntegerWithTruncationNode toIntegerWithTruncationNodeCast3 = this.toIntegerWithTruncationNode_;
                            if (toIntegerWithTruncationNodeCast3 != null) {
                                JSToIntegerAsIntNode toIntNodeCast4 = this.toIntNode_;
                                if (toIntNodeCast4 != null) {
                                    TemporalGetOptionNode getOptionNodeCast5 = this.getOptionNode_;
                                    if (getOptionNodeCast5 != null) {
                                        // The two profile objects are static and act on this
                                        // node's state_0_ through the updater, so one pair serves
                                        // every instance of this class.
                                        return with(argument0CastValue_, argument1Value_, argument2Value_, isPartialTemporalObjectNodeCast2, toIntegerWithTruncationNodeCast3, toIntNodeCast4, getOptionNodeCast5, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
                                    }
                                }
                            }
                        }
                    }
                }
                if ((state_ & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object, Object) */) {
                    // The invalidReceiver case keeps all three values so the superclass method can
                    // see every argument of the call.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_, argument1Value_, argument2Value_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // All three values were already evaluated above and are passed on, so no child
            // executes twice.
            return executeAndSpecialize(argument0Value_, argument1Value_, argument2Value_);
        }

        /**
         * Creates and publishes the four helpers one by one, each with its own fence, and sets bit
         * 0 only after all four fields are written; a fast-path reader that sees bit 0 and
         * non-null fields therefore has every helper it needs.
         */
        private JSTemporalPlainTimeObject executeAndSpecialize(Object argument0Value, Object argument1Value, Object argument2Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                // IsPartialTemporalObjectNode is created first, matching the first null check in
                // execute.
                IsPartialTemporalObjectNode isPartialTemporalObjectNode = this.insert(IsPartialTemporalObjectNodeGen.create());
                Objects.requireNonNull(isPartialTemporalObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.isPartialTemporalObjectNode_ = isPartialTemporalObjectNode;
                JSToIntegerWithTruncationNode toIntegerWithTruncationNode = this.insert(JSToIntegerWithTruncationNode.create());
                Objects.requireNonNull(toIntegerWithTruncationNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toIntegerWithTruncationNode_ = toIntegerWithTruncationNode;
                JSToIntegerAsIntNode toIntNode = this.insert(JSToIntegerAsIntNode.create());
                Objects.requireNonNull(toIntNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toIntNode_ = toIntNode;
                // TemporalGetOptionNode is the last helper created, so its field is the innermost
                // null check on the fast path.
                TemporalGetOptionNode getOptionNode = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(getOptionNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getOptionNode_ = getOptionNode;
                // Writing the state after the fourth field store means a concurrent fast-path call
                // either sees bit 0 with the helpers stored or sees no bit and specializes on its
                // own.
                this.state_0_ = state_ = state_ | 0b1 /* add-state with(JSTemporalPlainTimeObject, Object, Object, IsPartialTemporalObjectNode, JSToIntegerWithTruncationNode, JSToIntegerAsIntNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return with(argument0Value_, argument1Value, argument2Value, isPartialTemporalObjectNode, toIntegerWithTruncationNode, toIntNode, getOptionNode, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b10 /* add-state invalidReceiver(Object, Object, Object) */;
                return invalidReceiver(argument0Value, argument1Value, argument2Value);
            }
            // Reached only for a value that is not a JSTemporalPlainTimeObject but is accepted by
            // JSGuards.isJSTemporalPlainTime; all three children and values are reported.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_, this.argument1Node_, this.argument2Node_}, argument0Value, argument1Value, argument2Value);
        }

        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeWith create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeWithNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Three-argument node whose plain-time case, differenceTemporalPlainTime, returns a
     * JSTemporalDurationObject and uses a cached ToTemporalTimeNode and GetDifferenceSettingsNode
     * plus the same two inline profiles; kind reaches the superclass unchanged.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeUntilSinceNode.class)
    public static final class JSTemporalPlainTimeUntilSinceNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeUntilSinceNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Branch profile bit at offset 2 of state_0_, above case bits 0 and 1.
         */
        private static final InlinedBranchProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));

        /**
         * Condition profile bits at offsets 3 and 4, so this node's state_0_ also spans bits 0
         * through 4.
         */
        private static final InlinedConditionProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_TIME_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private JavaScriptNode argument0Node_;
        @Child private JavaScriptNode argument1Node_;
        @Child private JavaScriptNode argument2Node_;
        /**
         * Helper handed to differenceTemporalPlainTime as its ToTemporalTimeNode; null until the
         * first plain-time call.
         */
        @Child private ToTemporalTimeNode differenceTemporalPlainTimeToTemporalTimeNode_;
        /**
         * Second helper of the same case; it is written after the ToTemporalTimeNode field, and
         * execute checks the two in that order.
         */
        @Child private GetDifferenceSettingsNode differenceTemporalPlainTimeGetDifferenceSettingsNode_;

        private JSTemporalPlainTimeUntilSinceNodeGen(JSContext context, JSBuiltin builtin, int kind, JavaScriptNode[] arguments) {
            super(context, builtin, kind);
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1Node_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
            this.argument2Node_ = arguments != null && 2 < arguments.length ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node_, this.argument1Node_, this.argument2Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            Object argument1Value_ = this.argument1Node_.execute(frameValue);
            Object argument2Value_ = this.argument2Node_.execute(frameValue);
            // Masking with 0b11 ignores the three profile bits, which change as the profiles
            // record what they see.
            if ((state_ & 0b11) != 0 /* is-state_0 differenceTemporalPlainTime(JSTemporalPlainTimeObject, Object, Object, ToTemporalTimeNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object, Object) */) {
                if ((state_ & 0b1) != 0 /* is-state_0 differenceTemporalPlainTime(JSTemporalPlainTimeObject, Object, Object, ToTemporalTimeNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) */) {
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        ToTemporalTimeNode differenceTemporalPlainTimeToTemporalTimeNodeCast0 = this.differenceTemporalPlainTimeToTemporalTimeNode_;
                        // Both helper fields must be non-null before the fast path runs the case;
                        // otherwise the call goes to the slow path.
                        if (differenceTemporalPlainTimeToTemporalTimeNodeCast0 != null) {
                            GetDifferenceSettingsNode differenceTemporalPlainTimeGetDifferenceSettingsNodeCast1 = this.differenceTemporalPlainTimeGetDifferenceSettingsNode_;
                            if (differenceTemporalPlainTimeGetDifferenceSettingsNodeCast1 != null) {
                                // Passes the receiver cast to its plain-time type and the other
                                // two values untyped, along with both helpers and both shared
                                // profiles.
                                return differenceTemporalPlainTime(argument0CastValue_, argument1Value_, argument2Value_, differenceTemporalPlainTimeToTemporalTimeNodeCast0, differenceTemporalPlainTimeGetDifferenceSettingsNodeCast1, INLINED_DIFFERENCE_TEMPORAL_PLAIN_TIME_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_TIME_OPTION_UNDEFINED_);
                            }
                        }
                    }
                }
                if ((state_ & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object, Object) */) {
                    // Receivers rejected by the guard take this case, whatever the other two
                    // values are.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_, argument1Value_, argument2Value_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The slow path receives the three values already evaluated.
            return executeAndSpecialize(argument0Value_, argument1Value_, argument2Value_);
        }

        /**
         * Declared to return JSTemporalDurationObject, the type of the difference result;
         * invalidReceiver on this node must produce that type too.
         */
        private JSTemporalDurationObject executeAndSpecialize(Object argument0Value, Object argument1Value, Object argument2Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                // Adopted as a child by insert, then checked, fenced and stored before the second
                // helper is created.
                ToTemporalTimeNode differenceTemporalPlainTimeToTemporalTimeNode = this.insert(ToTemporalTimeNodeGen.create());
                Objects.requireNonNull(differenceTemporalPlainTimeToTemporalTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainTimeToTemporalTimeNode_ = differenceTemporalPlainTimeToTemporalTimeNode;
                // Goes through the same check, fence and store sequence as the first helper so
                // each field is published fully built.
                GetDifferenceSettingsNode differenceTemporalPlainTimeGetDifferenceSettingsNode = this.insert(GetDifferenceSettingsNodeGen.create());
                Objects.requireNonNull(differenceTemporalPlainTimeGetDifferenceSettingsNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainTimeGetDifferenceSettingsNode_ = differenceTemporalPlainTimeGetDifferenceSettingsNode;
                // Bit 0 is set only after both helper fields hold their nodes.
                this.state_0_ = state_ = state_ | 0b1 /* add-state differenceTemporalPlainTime(JSTemporalPlainTimeObject, Object, Object, ToTemporalTimeNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return differenceTemporalPlainTime(argument0Value_, argument1Value, argument2Value, differenceTemporalPlainTimeToTemporalTimeNode, differenceTemporalPlainTimeGetDifferenceSettingsNode, INLINED_DIFFERENCE_TEMPORAL_PLAIN_TIME_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_TIME_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b10 /* add-state invalidReceiver(Object, Object, Object) */;
                return invalidReceiver(argument0Value, argument1Value, argument2Value);
            }
            // The two guards both fail only for a value that is not a JSTemporalPlainTimeObject
            // yet passes JSGuards.isJSTemporalPlainTime.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_, this.argument1Node_, this.argument2Node_}, argument0Value, argument1Value, argument2Value);
        }

        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeUntilSinceNode create(JSContext context, JSBuiltin builtin, int kind, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeUntilSinceNodeGen(context, builtin, kind, arguments);
        }

    }

    /**
     * Two-argument node whose plain-time case, round, is handed a TruffleString.EqualNode, a
     * TemporalGetOptionNode, a GetTemporalUnitNode and a GetRoundingIncrementOptionNode, with the
     * usual branch and condition profiles stored inside state_0_.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeRound.class)
    public static final class JSTemporalPlainTimeRoundNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeRound {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Error branch profile at offset 2 of state_0_.
         */
        private static final InlinedBranchProfile INLINED_ROUND_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));

        /**
         * Condition profile at offsets 3 and 4 of state_0_.
         */
        private static final InlinedConditionProfile INLINED_ROUND_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private JavaScriptNode argument0Node_;
        @Child private JavaScriptNode argument1Node_;
        /**
         * String-comparison helper given to round; created on the first plain-time call together
         * with the three option helpers below.
         */
        @Child private TruffleString.EqualNode roundEqualNode_;
        @Child private TemporalGetOptionNode roundGetOptionNode_;
        @Child private GetTemporalUnitNode roundGetSmallestUnit_;
        /**
         * Last of the four helpers, so it is also the last one created and the innermost null
         * check on the fast path.
         */
        @Child private GetRoundingIncrementOptionNode roundGetRoundingIncrementOption_;

        private JSTemporalPlainTimeRoundNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1Node_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node_, this.argument1Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            Object argument1Value_ = this.argument1Node_.execute(frameValue);
            // Only case bits 0 and 1 are tested; the profile bits above them are left to the
            // profiles.
            if ((state_ & 0b11) != 0 /* is-state_0 round(JSTemporalPlainTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object) */) {
                if ((state_ & 0b1) != 0 /* is-state_0 round(JSTemporalPlainTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) */) {
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        TruffleString.EqualNode roundEqualNodeCast0 = this.roundEqualNode_;
                        // The four nested null checks mirror the creation order in
                        // executeAndSpecialize, so a node that has written only some helpers still
                        // takes the slow path.
                        if (roundEqualNodeCast0 != null) {
                            TemporalGetOptionNode roundGetOptionNodeCast1 = this.roundGetOptionNode_;
                            if (roundGetOptionNodeCast1 != null) {
                                GetTemporalUnitNode roundGetSmallestUnitCast2 = this.roundGetSmallestUnit_;
                                if (roundGetSmallestUnitCast2 != null) {
                                    GetRoundingIncrementOptionNode roundGetRoundingIncrementOptionCast3 = this.roundGetRoundingIncrementOption_;
                                    if (roundGetRoundingIncrementOptionCast3 != null) {
                                        // The second value goes through untyped; round gets it
                                        // together with all four helpers and the two static
                                        // profiles.
                                        return round(argument0CastValue_, argument1Value_, roundEqualNodeCast0, roundGetOptionNodeCast1, roundGetSmallestUnitCast2, roundGetRoundingIncrementOptionCast3, INLINED_ROUND_ERROR_BRANCH_, INLINED_ROUND_OPTION_UNDEFINED_);
                                    }
                                }
                            }
                        }
                    }
                }
                if ((state_ & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object) */) {
                    // A rejected receiver takes this case regardless of the second value.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_, argument1Value_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Both evaluated values are passed on rather than re-executing the children.
            return executeAndSpecialize(argument0Value_, argument1Value_);
        }

        /**
         * Returns JSTemporalPlainTimeObject; creates and publishes all four helpers in order, then
         * sets bit 0, then runs round.
         */
        private JSTemporalPlainTimeObject executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                // insert adopts the equality node; the non-null check and fence below apply to it
                // before the field is written.
                TruffleString.EqualNode roundEqualNode = this.insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(roundEqualNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundEqualNode_ = roundEqualNode;
                TemporalGetOptionNode roundGetOptionNode = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(roundGetOptionNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundGetOptionNode_ = roundGetOptionNode;
                GetTemporalUnitNode roundGetSmallestUnit = this.insert(GetTemporalUnitNodeGen.create());
                Objects.requireNonNull(roundGetSmallestUnit, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundGetSmallestUnit_ = roundGetSmallestUnit;
                // The rounding-increment helper is created last, right before the state write that
                // enables the fast path.
                GetRoundingIncrementOptionNode roundGetRoundingIncrementOption = this.insert(GetRoundingIncrementOptionNodeGen.create());
                Objects.requireNonNull(roundGetRoundingIncrementOption, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundGetRoundingIncrementOption_ = roundGetRoundingIncrementOption;
                // Setting bit 0 after all four stores means a fast-path reader that sees the bit
                // finds every field written.
                this.state_0_ = state_ = state_ | 0b1 /* add-state round(JSTemporalPlainTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return round(argument0Value_, argument1Value, roundEqualNode, roundGetOptionNode, roundGetSmallestUnit, roundGetRoundingIncrementOption, INLINED_ROUND_ERROR_BRANCH_, INLINED_ROUND_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b10 /* add-state invalidReceiver(Object, Object) */;
                return invalidReceiver(argument0Value, argument1Value);
            }
            // Reached only for a value that is not a JSTemporalPlainTimeObject yet passes
            // JSGuards.isJSTemporalPlainTime.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_, this.argument1Node_}, argument0Value, argument1Value);
        }

        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeRound create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeRoundNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Two-argument comparison node returning a boolean, with three cases: both values plain-time
     * objects, a plain-time receiver with some other value converted through a cached
     * ToTemporalTimeNode, and an invalid receiver; it uses no inline profiles.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeEquals.class)
    public static final class JSTemporalPlainTimeEqualsNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeEquals {

        @Child private JavaScriptNode argument0Node_;
        @Child private JavaScriptNode argument1Node_;
        /**
         * Bit 0 records equalsOtherObj, bit 1 equalsGeneric and bit 2 invalidReceiver; with no
         * profiles sharing the int, it is a plain CompilationFinal field without an updater.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Created only when equalsGeneric is first recorded, so a node that only ever compares two
         * plain-time objects never allocates it.
         */
        @Child private ToTemporalTimeNode equalsGenericToTemporalTimeNode_;

        private JSTemporalPlainTimeEqualsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1Node_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node_, this.argument1Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            Object argument1Value_ = this.argument1Node_.execute(frameValue);
            // Since every bit here is a case bit, any nonzero state means at least one case is
            // recorded.
            if (state_ != 0 /* is-active equalsOtherObj(JSTemporalPlainTimeObject, JSTemporalPlainTimeObject) || equalsGeneric(JSTemporalPlainTimeObject, Object, ToTemporalTimeNode) || invalidReceiver(Object, Object) */) {
                // Bits 0 and 1 share the receiver type test, so the cast is done once for both.
                if ((state_ & 0b11) != 0 /* is-state_0 equalsOtherObj(JSTemporalPlainTimeObject, JSTemporalPlainTimeObject) || equalsGeneric(JSTemporalPlainTimeObject, Object, ToTemporalTimeNode) */) {
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        if ((state_ & 0b1) != 0 /* is-state_0 equalsOtherObj(JSTemporalPlainTimeObject, JSTemporalPlainTimeObject) */) {
                            // When the other value is also a JSTemporalPlainTimeObject this direct
                            // comparison runs without any conversion node.
                            if (argument1Value_ instanceof JSTemporalPlainTimeObject) {
                                JSTemporalPlainTimeObject argument1CastValue_ = (JSTemporalPlainTimeObject) argument1Value_;
                                return equalsOtherObj(argument0CastValue_, argument1CastValue_);
                            }
                        }
                        if ((state_ & 0b10) != 0 /* is-state_0 equalsGeneric(JSTemporalPlainTimeObject, Object, ToTemporalTimeNode) */) {
                            ToTemporalTimeNode equalsGenericToTemporalTimeNodeCast2 = this.equalsGenericToTemporalTimeNode_;
                            // A plain-time receiver with bit 1 recorded but a null helper field
                            // falls through to the invalidReceiver check and then to the slow
                            // path.
                            if (equalsGenericToTemporalTimeNodeCast2 != null) {
                                // The negated guard keeps a plain-time other value out of
                                // equalsGeneric even when only bit 1 is recorded; such a call
                                // reaches the slow path, which adds bit 0.
                                if (!(JSGuards.isJSTemporalPlainTime(argument1Value_))) {
                                    return equalsGeneric(argument0CastValue_, argument1Value_, equalsGenericToTemporalTimeNodeCast2);
                                }
                            }
                        }
                    }
                }
                if ((state_ & 0b100) != 0 /* is-state_0 invalidReceiver(Object, Object) */) {
                    // Uses the guard rather than instanceof, as in the slow path that records bit
                    // 2.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_, argument1Value_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Both values are handed over already evaluated.
            return executeAndSpecialize(argument0Value_, argument1Value_);
        }

        /**
         * Returns boolean and records at most one bit per call. Example: a first call with two
         * plain-time objects gives 0b1; a later call with the same receiver and some other value
         * adds 0b10, giving 0b11; a call on an invalid receiver then adds 0b100.
         */
        private boolean executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                // Checked before the generic case, so two plain-time objects always take the
                // direct comparison in the slow path.
                if (argument1Value instanceof JSTemporalPlainTimeObject) {
                    JSTemporalPlainTimeObject argument1Value_ = (JSTemporalPlainTimeObject) argument1Value;
                    this.state_0_ = state_ = state_ | 0b1 /* add-state equalsOtherObj(JSTemporalPlainTimeObject, JSTemporalPlainTimeObject) */;
                    return equalsOtherObj(argument0Value_, argument1Value_);
                }
                // Only this case creates the ToTemporalTimeNode, and it is stored before bit 1 is
                // set.
                if (!(JSGuards.isJSTemporalPlainTime(argument1Value))) {
                    ToTemporalTimeNode equalsGenericToTemporalTimeNode = this.insert(ToTemporalTimeNodeGen.create());
                    Objects.requireNonNull(equalsGenericToTemporalTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    // Orders the node's construction writes before the field store, so a fast-path
                    // read of a non-null field sees a fully built node.
                    VarHandle.storeStoreFence();
                    this.equalsGenericToTemporalTimeNode_ = equalsGenericToTemporalTimeNode;
                    this.state_0_ = state_ = state_ | 0b10 /* add-state equalsGeneric(JSTemporalPlainTimeObject, Object, ToTemporalTimeNode) */;
                    return equalsGeneric(argument0Value_, argument1Value, equalsGenericToTemporalTimeNode);
                }
            }
            // A plain-time receiver whose other value fails both inner tests also lands on this
            // check, after the inner block records nothing.
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b100 /* add-state invalidReceiver(Object, Object) */;
                return invalidReceiver(argument0Value, argument1Value);
            }
            // Reports both children and both values when no case accepts the pair.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_, this.argument1Node_}, argument0Value, argument1Value);
        }

        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeEquals create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeEqualsNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Two-argument node whose plain-time case produces a TruffleString, using a cached
     * ToFractionalSecondDigitsNode, TruffleString.EqualNode, TemporalGetOptionNode and
     * GetTemporalUnitNode together with a branch profile and a condition profile stored in
     * state_0_.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeToString.class)
    public static final class JSTemporalPlainTimeToStringNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeToString {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Error branch profile bit at offset 2 of state_0_.
         */
        private static final InlinedBranchProfile INLINED_TO_STRING_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));

        /**
         * Two condition-profile bits at offsets 3 and 4, so this node's state_0_ uses bits 0
         * through 4 like the other profiled nodes.
         */
        private static final InlinedConditionProfile INLINED_TO_STRING_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private JavaScriptNode argument0Node_;
        @Child private JavaScriptNode argument1Node_;
        /**
         * First helper created on the plain-time path and first null check on the fast path.
         */
        @Child private ToFractionalSecondDigitsNode toStringToFractionalSecondDigitsNode_;
        @Child private TruffleString.EqualNode toStringEqualNode_;
        @Child private TemporalGetOptionNode toStringGetOptionNode_;
        /**
         * Last helper created; its store is the final one before bit 0 is set.
         */
        @Child private GetTemporalUnitNode toStringGetSmallestUnit_;

        private JSTemporalPlainTimeToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1Node_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node_, this.argument1Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            Object argument1Value_ = this.argument1Node_.execute(frameValue);
            // Masking with 0b11 keeps the profile bits at offsets 2 to 4 from being taken as
            // recorded cases.
            if ((state_ & 0b11) != 0 /* is-state_0 toString(JSTemporalPlainTimeObject, Object, ToFractionalSecondDigitsNode, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object) */) {
                if ((state_ & 0b1) != 0 /* is-state_0 toString(JSTemporalPlainTimeObject, Object, ToFractionalSecondDigitsNode, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, InlinedBranchProfile, InlinedConditionProfile) */) {
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        ToFractionalSecondDigitsNode toStringToFractionalSecondDigitsNodeCast0 = this.toStringToFractionalSecondDigitsNode_;
                        // Four nested null checks follow the creation order; any missing helper
                        // sends the call to the slow path.
                        if (toStringToFractionalSecondDigitsNodeCast0 != null) {
                            TruffleString.EqualNode toStringEqualNodeCast1 = this.toStringEqualNode_;
                            if (toStringEqualNodeCast1 != null) {
                                TemporalGetOptionNode toStringGetOptionNodeCast2 = this.toStringGetOptionNode_;
                                if (toStringGetOptionNodeCast2 != null) {
                                    GetTemporalUnitNode toStringGetSmallestUnitCast3 = this.toStringGetSmallestUnit_;
                                    if (toStringGetSmallestUnitCast3 != null) {
                                        // Calls the superclass toString with the cast receiver,
                                        // the untyped second value, all four helpers and both
                                        // static profiles.
                                        return toString(argument0CastValue_, argument1Value_, toStringToFractionalSecondDigitsNodeCast0, toStringEqualNodeCast1, toStringGetOptionNodeCast2, toStringGetSmallestUnitCast3, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
                                    }
                                }
                            }
                        }
                    }
                }
                if ((state_ & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object) */) {
                    // A receiver rejected by the guard takes this case whatever the second value
                    // is.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_, argument1Value_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Passes the already-evaluated values on, so neither child runs a second time.
            return executeAndSpecialize(argument0Value_, argument1Value_);
        }

        /**
         * Declared to return TruffleString, so invalidReceiver on this node must yield that type
         * too; builds and publishes all four helpers, each checked and fenced, before recording
         * bit 0.
         */
        private TruffleString executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                // insert adopts the fractional-digits helper before it is checked and stored.
                ToFractionalSecondDigitsNode toStringToFractionalSecondDigitsNode = this.insert(ToFractionalSecondDigitsNodeGen.create());
                Objects.requireNonNull(toStringToFractionalSecondDigitsNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringToFractionalSecondDigitsNode_ = toStringToFractionalSecondDigitsNode;
                TruffleString.EqualNode toStringEqualNode = this.insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(toStringEqualNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringEqualNode_ = toStringEqualNode;
                TemporalGetOptionNode toStringGetOptionNode = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(toStringGetOptionNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringGetOptionNode_ = toStringGetOptionNode;
                GetTemporalUnitNode toStringGetSmallestUnit = this.insert(GetTemporalUnitNodeGen.create());
                Objects.requireNonNull(toStringGetSmallestUnit, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringGetSmallestUnit_ = toStringGetSmallestUnit;
                // Bit 0 is written only after all four helper fields are stored.
                this.state_0_ = state_ = state_ | 0b1 /* add-state toString(JSTemporalPlainTimeObject, Object, ToFractionalSecondDigitsNode, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return toString(argument0Value_, argument1Value, toStringToFractionalSecondDigitsNode, toStringEqualNode, toStringGetOptionNode, toStringGetSmallestUnit, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b10 /* add-state invalidReceiver(Object, Object) */;
                return invalidReceiver(argument0Value, argument1Value);
            }
            // Reached only when a value is not a JSTemporalPlainTimeObject yet
            // JSGuards.isJSTemporalPlainTime accepts it.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_, this.argument1Node_}, argument0Value, argument1Value);
        }

        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeToString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeToStringNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Single-argument node shaped like the getter node but built without a prototype value; its
     * plain-time case returns a TruffleString and needs no cached helpers.
     */
    @GeneratedBy(TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeToLocaleString.class)
    public static final class JSTemporalPlainTimeToLocaleStringNodeGen extends TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeToLocaleString {

        @Child private JavaScriptNode argument0Node_;
        /**
         * Bit 0 records toLocaleString and bit 1 invalidReceiver; no profiles share the field.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private JSTemporalPlainTimeToLocaleStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            // A missing or empty arguments array leaves the only child null.
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object argument0Value_ = this.argument0Node_.execute(frameValue);
            // With only case bits in the field, a zero state means nothing is recorded and the
            // slow path is taken.
            if (state_ != 0 /* is-active toLocaleString(JSTemporalPlainTimeObject) || invalidReceiver(Object) */) {
                if ((state_ & 0b1) != 0 /* is-state_0 toLocaleString(JSTemporalPlainTimeObject) */) {
                    // The type test is repeated on every call because the same node may also have
                    // recorded the invalid-receiver case.
                    if (argument0Value_ instanceof JSTemporalPlainTimeObject) {
                        JSTemporalPlainTimeObject argument0CastValue_ = (JSTemporalPlainTimeObject) argument0Value_;
                        return toLocaleString(argument0CastValue_);
                    }
                }
                if ((state_ & 0b10) != 0 /* is-state_0 invalidReceiver(Object) */) {
                    // Guard method matches the one used when bit 1 was recorded in the slow path.
                    if (!(JSGuards.isJSTemporalPlainTime(argument0Value_))) {
                        return invalidReceiver(argument0Value_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The single evaluated value is passed on rather than running the child again.
            return executeAndSpecialize(argument0Value_);
        }

        /**
         * Records bit 0 for a plain-time object or bit 1 for a rejected value, then runs that
         * case; neither case creates helper nodes, so there are no fences here.
         */
        private TruffleString executeAndSpecialize(Object argument0Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSTemporalPlainTimeObject) {
                JSTemporalPlainTimeObject argument0Value_ = (JSTemporalPlainTimeObject) argument0Value;
                this.state_0_ = state_ = state_ | 0b1 /* add-state toLocaleString(JSTemporalPlainTimeObject) */;
                return toLocaleString(argument0Value_);
            }
            if (!(JSGuards.isJSTemporalPlainTime(argument0Value))) {
                this.state_0_ = state_ = state_ | 0b10 /* add-state invalidReceiver(Object) */;
                return invalidReceiver(argument0Value);
            }
            // Both guards fail only for a value that is not a JSTemporalPlainTimeObject yet passes
            // JSGuards.isJSTemporalPlainTime.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node_}, argument0Value);
        }

        @NeverDefault
        public static TemporalPlainTimePrototypeBuiltins.JSTemporalPlainTimeToLocaleString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainTimeToLocaleStringNodeGen(context, builtin, arguments);
        }

    }

}
