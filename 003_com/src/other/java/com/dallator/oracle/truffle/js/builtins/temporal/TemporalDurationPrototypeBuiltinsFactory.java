/*
 * Builds the self-specializing execution nodes behind the duration prototype operations: a family
 * of read-only accessors, with, negated, abs, a shared add/subtract node, round, total, two locale
 * string variants and toString. Each node evaluates its argument child nodes in order, then takes
 * a fast path chosen by bits in its own state_0_ field: bit 0 sends a JSTemporalDurationObject
 * receiver to the superclass operation together with cached helper nodes, and bit 1 sends any
 * other receiver to invalidReceiver. On a miss the node leaves compiled code, and
 * executeAndSpecialize creates and publishes the helpers, sets the matching bit and performs the
 * call. Six of the ten nodes also keep inlined branch and condition profiles in higher bits of
 * that same state_0_ field.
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
import com.dallator.oracle.truffle.js.nodes.cast.JSNumberToBigIntNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSNumberToBigIntNodeGen;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.intl.InitializeDurationFormatNode;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferencePlainDateTimeWithRoundingNode;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferencePlainDateTimeWithRoundingNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferenceZonedDateTimeNode;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferenceZonedDateTimeNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferenceZonedDateTimeWithRoundingNode;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferenceZonedDateTimeWithRoundingNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddDateNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddDateNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddZonedDateTimeNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddZonedDateTimeNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalDifferenceDateNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalDifferenceDateNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToRelativeTemporalObjectNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToRelativeTemporalObjectNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationRecordNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationRecordNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalPartialDurationRecordNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalPartialDurationRecordNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalDurationObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holds the ten node classes and has no state of its own. Each nested class has a private
 * constructor and a public static create method, so the factory methods are the only way to build
 * these nodes.
 */
@GeneratedBy(TemporalDurationPrototypeBuiltins.class)
public final class TemporalDurationPrototypeBuiltinsFactory {

    /**
     * Node for a read-only accessor on a duration receiver. It takes a single child that yields
     * the receiver and caches no helper nodes and no profiles, so its state_0_ carries nothing but
     * the two specialization bits.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationGetterNode.class)
    public static final class JSTemporalDurationGetterNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationGetterNode {

        // bit 0: duration receiver specialization active, bit 1: invalid receiver specialization active
        @CompilerDirectives.CompilationFinal private int state_0_;

        /**
         * Child that computes the receiver. It runs on every call before any state check and
         * exactly once per call, because executeAndSpecialize is handed the value and never
         * executes the child again.
         */
        @Node.Child private JavaScriptNode receiverNode;

        /**
         * Takes the receiver child from slot 0 of argumentNodes, or null when the array is null or
         * empty. Example: a length of 0 fails the 0 < length test and receiverNode stays null.
         * execute calls this child unconditionally, so a node that is meant to run needs at least
         * one entry.
         */
        private JSTemporalDurationGetterNodeGen(JSContext context, JSBuiltin builtin, TemporalDurationPrototypeBuiltins.TemporalDurationPrototype type, JavaScriptNode[] argumentNodes) {
            // type goes to the superclass unchanged and is not read anywhere in this class; the
            // same node class is built for each value of it.
            super(context, builtin, type);
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        /**
         * Builds a new one-element array on every call. Writing into the returned array does not
         * replace the child held by this node.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // state_0_ is compilation-final, so compiled code treats this snapshot as a constant
            // and can drop the guards whose bits are clear.
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            // Zero means nothing has specialized yet. This class keeps no profile bits, so any
            // nonzero state has bit 0 or bit 1 set, and a plain nonzero test is enough.
            if ((state_0 != 0)) {
                // Bit 0 alone is not trusted: the receiver must also pass the instanceof test. A
                // node already specialized for durations still falls through when it receives some
                // other value.
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    return durationGetter(durationValue);
                }
                // The bit 1 path also rechecks the receiver through JSGuards. This way a duration
                // that reaches a node which has only seen other receivers is not sent to
                // invalidReceiver.
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue);
                }
            }
            // Every miss ends here. Compiled code is invalidated before the state changes, so the
            // next compilation is built from the new bits and not from the stale constant.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue);
        }

        /**
         * Picks the specialization for this receiver, records it by or-ing its bit into state_0_,
         * and performs the call. This method only ever adds bits. Example: a first duration
         * receiver gives 0b01; a later number receiver misses both guards, lands here and makes it
         * 0b11, and from then on both kinds stay on the fast path.
         */
        private Object executeAndSpecialize(Object receiverNodeValue) {
            int state_0 = state_0_;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                state_0_ = state_0 = state_0 | 0b1;
                return durationGetter(durationValue);
            }
            // Reached only when the receiver failed the instanceof test. The JSGuards check then
            // decides whether the receiver counts as invalid.
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue);
            }
            // Thrown only when the two checks disagree, meaning the receiver is not a
            // JSTemporalDurationObject yet JSGuards still classifies it as a duration. Neither
            // specialization accepts that combination.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode}, receiverNodeValue);
        }

        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationGetterNode create(JSContext context, JSBuiltin builtin, TemporalDurationPrototypeBuiltins.TemporalDurationPrototype type, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationGetterNodeGen(context, builtin, type, argumentNodes);
        }

    }

    /**
     * Node for the with operation on a duration. It holds a receiver child and one argument child,
     * caches a ToTemporalPartialDurationRecordNode, and passes an inlined error-branch profile
     * whose bit sits in this node's state_0_.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationWith.class)
    public static final class JSTemporalDurationWithNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationWith {

        /**
         * Bits 0 and 1 are the two specializations. Bit 2 belongs to the error-branch profile and
         * is written through the static updater below, which is why the field carries the
         * unsafe-access annotation alongside compilation-final.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        /**
         * Receiver child, taken from slot 0 of argumentNodes.
         */
        @Node.Child private JavaScriptNode receiverNode;
        /**
         * Child for the first argument after the receiver, taken from slot 1. It is null when
         * argumentNodes has fewer than two entries, yet execute calls it on every invocation.
         */
        @Node.Child private JavaScriptNode argument1Node;

        /**
         * Helper created the first time a duration receiver arrives, then reused by every later
         * call on this node. The fast path reads null as not yet published and respecializes.
         */
        @Node.Child private ToTemporalPartialDurationRecordNode withToTemporalPartialDurationRecord;

        private JSTemporalDurationWithNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Each slot is guarded on its own, so a short array fills the trailing children with
            // null instead of throwing here.
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // The array lists the receiver first and then the argument, the same order in which
            // execute evaluates them.
            return new JavaScriptNode[] {receiverNode, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            // Both children run before the state is consulted, receiver first. Argument side
            // effects therefore happen in the same order and once, whichever path is taken
            // afterwards.
            Object argument1NodeValue = argument1Node.execute(frameValue);
            // The mask keeps only the two specialization bits so that the profile bit at position
            // 2 is not read as an active specialization. Example: a state of 0b100 would pass a
            // plain nonzero test, but after masking it gives 0 and goes straight to
            // specialization.
            if ((state_0 & 0b11) != 0) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // The cached helper is read once into a local. If it is still null, the call
                    // falls through to the invalid-receiver guard, which a duration fails, and
                    // then to respecialization.
                    ToTemporalPartialDurationRecordNode withToTemporalPartialDurationRecordNodeValue_ = this.withToTemporalPartialDurationRecord;
                    if (withToTemporalPartialDurationRecordNodeValue_ != null) {
                        // The profile passed here is a static descriptor. Its state lives in bit 2
                        // of this instance's state_0_, so every node keeps its own profile history
                        // while sharing the descriptor.
                        return with(durationValue, argument1NodeValue, withToTemporalPartialDurationRecordNodeValue_, INLINED_WITH_ERROR_BRANCH_);
                    }
                }
                // Checked only after the duration path, so for a duration receiver with a missing
                // helper this guard fails and control moves on to respecialization.
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue, argument1NodeValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue, argument1NodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue, Object argument1NodeValue) {
            int state_0 = state_0_;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // insert adopts the new helper as a child of this node before any use, so it takes
                // part in this node's tree.
                ToTemporalPartialDurationRecordNode toTemporalPartialDurationRecordNode = this.insert(ToTemporalPartialDurationRecordNodeGen.create());
                Objects.requireNonNull(toTemporalPartialDurationRecordNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence orders the helper's construction before the field store. A thread that
                // reads the field as non-null therefore also sees a fully built node.
                VarHandle.storeStoreFence();
                this.withToTemporalPartialDurationRecord = toTemporalPartialDurationRecordNode;
                // Bit 0 is set after the helper is stored and before with runs, so the bit stays
                // recorded even if with throws.
                state_0_ = state_0 = state_0 | 0b1;
                return with(durationValue, argument1NodeValue, toTemporalPartialDurationRecordNode, INLINED_WITH_ERROR_BRANCH_);
            }
            // Same JSGuards test as on the fast path, so a receiver classified here takes the same
            // route on later calls.
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue, argument1NodeValue);
            }
            // Lists both children and both values so the exception can report what was received.
            // Reached only when the instanceof test and JSGuards disagree.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode, argument1Node}, receiverNodeValue, argument1NodeValue);
        }

        /**
         * Finds the field by its name through the lookup, so the string has to match the state_0_
         * field declared above.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalDurationWith_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * subUpdater(2, 1) gives the error-branch profile the one bit starting at 2, directly
         * above the two specialization bits. Any new state bit must stay clear of this range.
         */
        private static final InlinedBranchProfile INLINED_WITH_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationWith_UPDATER.subUpdater(2, 1)));

        /**
         * Only way to build this node; the result is never null.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationWith create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationWithNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for negating a duration receiver. It has a single child, no helper nodes and no
     * profiles, so only the two specialization bits are in use.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationNegated.class)
    public static final class JSTemporalDurationNegatedNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationNegated {

        /**
         * Only bits 0 and 1 are ever set here, and this field has no updater, which is why execute
         * can use a plain nonzero test.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;

        private JSTemporalDurationNegatedNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Slot 0 of argumentNodes or null; execute needs a non-null child.
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Snapshot of the compilation-final state, which compiled code treats as a constant.
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            // Nonzero means at least one of the two specializations has been recorded.
            if ((state_0 != 0)) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // With no cached helpers, the duration path needs nothing more than the bit
                    // and the type check.
                    return negated(durationValue);
                }
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue);
                }
            }
            // Leaves compiled code before any state write, so the rewritten state triggers a fresh
            // compilation.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue) {
            int state_0 = state_0_;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // The bit is or-ed in before negated runs, so a throwing call still leaves the
                // specialization recorded.
                state_0_ = state_0 = state_0 | 0b1;
                return negated(durationValue);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path. A node that has seen both kinds holds 0b11
                // and never comes back here for either kind.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue);
            }
            // Reached only when the receiver fails the instanceof test yet JSGuards still reports
            // a duration.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode}, receiverNodeValue);
        }

        /**
         * Static factory; the constructor is private.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationNegated create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationNegatedNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for the absolute value of a duration. It caches no helper nodes but hands abs an
     * inlined error-branch profile kept in bit 2 of state_0_.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationAbs.class)
    public static final class JSTemporalDurationAbsNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationAbs {

        /**
         * Bit 2 is written through the updater at the end of the class, so the field carries both
         * annotations, like the with node.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;

        private JSTemporalDurationAbsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Slot 0 of argumentNodes or null.
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The profile bit makes a nonzero state possible with neither specialization bit set,
            // which the masked test below takes into account.
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            // Only bits 0 and 1 decide whether the fast path applies. Example: 0b101 means the
            // duration path is active and the error branch has been entered at least once.
            if ((state_0 & 0b11) != 0) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // Because no helpers are cached, nothing is null-checked here once bit 0 and
                    // the type test pass.
                    return abs(durationValue, INLINED_ABS_ERROR_BRANCH_);
                }
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue);
                }
            }
            // Invalidates compiled code before specialization changes the state.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue) {
            int state_0 = state_0_;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // Bit 0 is recorded before abs runs, so it stays set even when abs throws.
                state_0_ = state_0 = state_0 | 0b1;
                return abs(durationValue, INLINED_ABS_ERROR_BRANCH_);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path next to any bits already set.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue);
            }
            // Reached only when the instanceof test and JSGuards disagree about the receiver.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode}, receiverNodeValue);
        }

        /**
         * The updater is bound to state_0_ by name, and the profile below takes its bit from this
         * field.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalDurationAbs_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * One bit at position 2 for the error branch, directly above the two specialization bits.
         */
        private static final InlinedBranchProfile INLINED_ABS_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationAbs_UPDATER.subUpdater(2, 1)));

        /**
         * Factory for the node; it never returns null.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationAbs create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationAbsNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node shared by adding and subtracting durations, told apart by the sign handed to the
     * superclass. It takes a receiver and two argument children, caches six helper nodes, and
     * passes five inlined profiles to addDurations.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationAddSubNode.class)
    public static final class JSTemporalDurationAddSubNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationAddSubNode {

        /**
         * Bits 0 and 1 are the specializations, bit 2 is the error branch, bits 3 and 4 hold the
         * option-undefined condition profile, and bits 5, 6 and 7 are the three relativeTo branch
         * profiles, eight bits in all.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;
        @Node.Child private JavaScriptNode argument1Node;
        /**
         * Child for the second argument after the receiver, taken from slot 2 and null when
         * argumentNodes has fewer than three entries.
         */
        @Node.Child private JavaScriptNode argument2Node;

        /**
         * First of six helpers created together for the duration specialization. Each one is a
         * separate child, and the fast path requires all six to be non-null.
         */
        @Node.Child private ToTemporalDurationNode addDurationsToTemporalDurationNode;
        @Node.Child private ToRelativeTemporalObjectNode addDurationsToRelativeTemporalObjectNode;
        @Node.Child private TemporalAddDateNode addDurationsAddDateNode;
        @Node.Child private TemporalDifferenceDateNode addDurationsDifferenceDateNode;
        @Node.Child private DifferenceZonedDateTimeNode addDurationsDifferenceZonedDateTimeNode;
        @Node.Child private TemporalAddZonedDateTimeNode addDurationsAddZonedDateTimeNode;

        /**
         * sign goes to the superclass unchanged; the three children come from slots 0 to 2, each
         * null when the array is too short.
         */
        private JSTemporalDurationAddSubNodeGen(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] argumentNodes) {
            super(context, builtin, sign);
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
            this.argument2Node = argumentNodes != null && 2 < argumentNodes.length ? argumentNodes[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Three entries in evaluation order: receiver, then the two arguments.
            return new JavaScriptNode[] {receiverNode, argument1Node, argument2Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            Object argument1NodeValue = argument1Node.execute(frameValue);
            // All three children run before any guard, so the second argument is evaluated even
            // when an earlier value will lead to invalidReceiver.
            Object argument2NodeValue = argument2Node.execute(frameValue);
            // Masked to the two specialization bits, because bits 2 to 7 belong to profiles.
            if ((state_0 & 0b11) != 0) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // The six helpers are read and null-checked in the same order in which
                    // executeAndSpecialize publishes them. The first null found sends the call on
                    // to respecialization.
                    ToTemporalDurationNode addDurationsToTemporalDurationNodeValue_ = this.addDurationsToTemporalDurationNode;
                    if (addDurationsToTemporalDurationNodeValue_ != null) {
                        ToRelativeTemporalObjectNode addDurationsToRelativeTemporalObjectNodeValue_ = this.addDurationsToRelativeTemporalObjectNode;
                        if (addDurationsToRelativeTemporalObjectNodeValue_ != null) {
                            TemporalAddDateNode addDurationsAddDateNodeValue_ = this.addDurationsAddDateNode;
                            if (addDurationsAddDateNodeValue_ != null) {
                                TemporalDifferenceDateNode addDurationsDifferenceDateNodeValue_ = this.addDurationsDifferenceDateNode;
                                if (addDurationsDifferenceDateNodeValue_ != null) {
                                    DifferenceZonedDateTimeNode addDurationsDifferenceZonedDateTimeNodeValue_ = this.addDurationsDifferenceZonedDateTimeNode;
                                    if (addDurationsDifferenceZonedDateTimeNodeValue_ != null) {
                                        TemporalAddZonedDateTimeNode addDurationsAddZonedDateTimeNodeValue_ = this.addDurationsAddZonedDateTimeNode;
                                        if (addDurationsAddZonedDateTimeNodeValue_ != null) {
                                            // Passes the six helpers and then the five profile
                                            // descriptors. Their order must match the parameters
                                            // of addDurations, and the profiles update bits 2 to 7
                                            // of this node.
                                            return addDurations(durationValue, argument1NodeValue, argument2NodeValue, addDurationsToTemporalDurationNodeValue_, addDurationsToRelativeTemporalObjectNodeValue_, addDurationsAddDateNodeValue_, addDurationsDifferenceDateNodeValue_, addDurationsDifferenceZonedDateTimeNodeValue_, addDurationsAddZonedDateTimeNodeValue_, INLINED_ADD_DURATIONS_ERROR_BRANCH_, INLINED_ADD_DURATIONS_OPTION_UNDEFINED_, INLINED_ADD_DURATIONS_RELATIVE_TO_UNDEFINED_BRANCH_, INLINED_ADD_DURATIONS_RELATIVE_TO_PLAIN_DATE_BRANCH_, INLINED_ADD_DURATIONS_RELATIVE_TO_ZONED_DATE_TIME_BRANCH_);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A duration that missed the fast path because a helper was null fails this guard
                // and goes on to respecialize.
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue, argument1NodeValue, argument2NodeValue);
                }
            }
            // Reached on any miss; compiled code is invalidated before the state is rewritten.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue, argument1NodeValue, argument2NodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue, Object argument1NodeValue, Object argument2NodeValue) {
            int state_0 = state_0_;
            // Each of the six helpers is created, adopted with insert, checked for null, fenced
            // and stored in turn. Bit 0 is set only after the last store.
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // insert adopts the helper into this node's tree before it is used.
                ToTemporalDurationNode toTemporalDurationNode = this.insert(ToTemporalDurationNodeGen.create());
                Objects.requireNonNull(toTemporalDurationNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders the helper's construction before the field store, so a reader that sees
                // the field non-null sees a fully built node.
                VarHandle.storeStoreFence();
                this.addDurationsToTemporalDurationNode = toTemporalDurationNode;
                ToRelativeTemporalObjectNode toRelativeTemporalObjectNode = this.insert(ToRelativeTemporalObjectNodeGen.create());
                Objects.requireNonNull(toRelativeTemporalObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationsToRelativeTemporalObjectNode = toRelativeTemporalObjectNode;
                TemporalAddDateNode temporalAddDateNode = this.insert(TemporalAddDateNodeGen.create());
                Objects.requireNonNull(temporalAddDateNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationsAddDateNode = temporalAddDateNode;
                TemporalDifferenceDateNode temporalDifferenceDateNode = this.insert(TemporalDifferenceDateNodeGen.create());
                Objects.requireNonNull(temporalDifferenceDateNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationsDifferenceDateNode = temporalDifferenceDateNode;
                DifferenceZonedDateTimeNode differenceZonedDateTimeNode = this.insert(DifferenceZonedDateTimeNodeGen.create());
                Objects.requireNonNull(differenceZonedDateTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationsDifferenceZonedDateTimeNode = differenceZonedDateTimeNode;
                TemporalAddZonedDateTimeNode temporalAddZonedDateTimeNode = this.insert(TemporalAddZonedDateTimeNodeGen.create());
                Objects.requireNonNull(temporalAddZonedDateTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationsAddZonedDateTimeNode = temporalAddZonedDateTimeNode;
                // Since bit 0 follows all six stores, a reader that sees the bit before every
                // helper has landed still fails one of the null checks and respecializes, rather
                // than calling with a missing helper.
                state_0_ = state_0 = state_0 | 0b1;
                // Uses the freshly created locals instead of rereading the fields, and the same
                // profile descriptors as the fast path.
                return addDurations(durationValue, argument1NodeValue, argument2NodeValue, toTemporalDurationNode, toRelativeTemporalObjectNode, temporalAddDateNode, temporalDifferenceDateNode, differenceZonedDateTimeNode, temporalAddZonedDateTimeNode, INLINED_ADD_DURATIONS_ERROR_BRANCH_, INLINED_ADD_DURATIONS_OPTION_UNDEFINED_, INLINED_ADD_DURATIONS_RELATIVE_TO_UNDEFINED_BRANCH_, INLINED_ADD_DURATIONS_RELATIVE_TO_PLAIN_DATE_BRANCH_, INLINED_ADD_DURATIONS_RELATIVE_TO_ZONED_DATE_TIME_BRANCH_);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path; profile bits already set stay untouched.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue, argument1NodeValue, argument2NodeValue);
            }
            // Reports all three children and values. Reached only when the instanceof test and
            // JSGuards disagree.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode, argument1Node, argument2Node}, receiverNodeValue, argument1NodeValue, argument2NodeValue);
        }

        /**
         * Updater over state_0_ located by field name; all five profiles below take their bit
         * ranges from it.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalDurationAddSubNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Error branch: one bit at position 2.
         */
        private static final InlinedBranchProfile INLINED_ADD_DURATIONS_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationAddSubNode_UPDATER.subUpdater(2, 1)));
        /**
         * Condition profile: two bits at positions 3 and 4, one for each outcome it can record.
         */
        private static final InlinedConditionProfile INLINED_ADD_DURATIONS_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalDurationAddSubNode_UPDATER.subUpdater(3, 2)));
        /**
         * relativeTo undefined branch: one bit at position 5. The three relativeTo bits follow one
         * another so that no range overlaps another.
         */
        private static final InlinedBranchProfile INLINED_ADD_DURATIONS_RELATIVE_TO_UNDEFINED_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationAddSubNode_UPDATER.subUpdater(5, 1)));
        /**
         * Plain-date branch: one bit at position 6.
         */
        private static final InlinedBranchProfile INLINED_ADD_DURATIONS_RELATIVE_TO_PLAIN_DATE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationAddSubNode_UPDATER.subUpdater(6, 1)));
        /**
         * Zoned branch: one bit at position 7, the highest bit this node uses. Example: a node
         * that has taken the duration path and seen all three relativeTo branches has at least
         * bits 0, 5, 6 and 7 set, 0b11100001 or 225.
         */
        private static final InlinedBranchProfile INLINED_ADD_DURATIONS_RELATIVE_TO_ZONED_DATE_TIME_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationAddSubNode_UPDATER.subUpdater(7, 1)));

        /**
         * The sign value is stored by the superclass for the whole life of the node.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationAddSubNode create(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationAddSubNodeGen(context, builtin, sign, argumentNodes);
        }

    }

    /**
     * Node for rounding a duration. It takes a receiver and one argument child, caches ten helper
     * nodes including two separate unit readers, and passes four inlined profiles to round.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationRound.class)
    public static final class JSTemporalDurationRoundNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationRound {

        /**
         * Bits 0 and 1 are the specializations, bits 2-3 the round-to-is-string condition, bits
         * 4-5 the relative-to-is-zoned condition, bit 6 the error branch, and bits 7-8 the
         * option-undefined condition, nine bits in all.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;
        @Node.Child private JavaScriptNode argument1Node;

        /**
         * First of ten helpers created together; the fast path requires every one of them to be
         * non-null.
         */
        @Node.Child private TruffleString.EqualNode roundEqualNode;
        @Node.Child private ToRelativeTemporalObjectNode roundToRelativeTemporalObjectNode;
        @Node.Child private TemporalGetOptionNode roundGetOptionNode;
        /**
         * Two distinct GetTemporalUnitNode children are kept, one per field, so the largest-unit
         * and smallest-unit reads each have their own node and their own cache.
         */
        @Node.Child private GetTemporalUnitNode roundGetLargestUnit;
        @Node.Child private GetTemporalUnitNode roundGetSmallestUnit;
        @Node.Child private GetRoundingIncrementOptionNode roundGetRoundingIncrementOption;
        @Node.Child private TemporalAddDateNode roundAddDate;
        @Node.Child private DifferencePlainDateTimeWithRoundingNode roundDifferencePlainDateTimeWithRounding;
        @Node.Child private DifferenceZonedDateTimeWithRoundingNode roundDifferenceZonedDateTimeWithRounding;
        @Node.Child private TemporalAddZonedDateTimeNode roundAddZonedDateTimeNode;

        private JSTemporalDurationRoundNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            // Slot 1 holds the single argument; a second slot is never read.
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            // Both children run before any guard, receiver first.
            Object argument1NodeValue = argument1Node.execute(frameValue);
            // Mask to bits 0 and 1, since bits 2 to 8 hold profiles.
            if ((state_0 & 0b11) != 0) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // The ten helpers are null-checked in the order they are published. A null at
                    // any depth falls through to the invalid-receiver guard and then to
                    // respecialization.
                    TruffleString.EqualNode roundEqualNodeValue_ = this.roundEqualNode;
                    if (roundEqualNodeValue_ != null) {
                        ToRelativeTemporalObjectNode roundToRelativeTemporalObjectNodeValue_ = this.roundToRelativeTemporalObjectNode;
                        if (roundToRelativeTemporalObjectNodeValue_ != null) {
                            TemporalGetOptionNode roundGetOptionNodeValue_ = this.roundGetOptionNode;
                            if (roundGetOptionNodeValue_ != null) {
                                GetTemporalUnitNode roundGetLargestUnitValue_ = this.roundGetLargestUnit;
                                if (roundGetLargestUnitValue_ != null) {
                                    GetTemporalUnitNode roundGetSmallestUnitValue_ = this.roundGetSmallestUnit;
                                    if (roundGetSmallestUnitValue_ != null) {
                                        GetRoundingIncrementOptionNode roundGetRoundingIncrementOptionValue_ = this.roundGetRoundingIncrementOption;
                                        if (roundGetRoundingIncrementOptionValue_ != null) {
                                            TemporalAddDateNode roundAddDateValue_ = this.roundAddDate;
                                            if (roundAddDateValue_ != null) {
                                                DifferencePlainDateTimeWithRoundingNode roundDifferencePlainDateTimeWithRoundingValue_ = this.roundDifferencePlainDateTimeWithRounding;
                                                if (roundDifferencePlainDateTimeWithRoundingValue_ != null) {
                                                    DifferenceZonedDateTimeWithRoundingNode roundDifferenceZonedDateTimeWithRoundingValue_ = this.roundDifferenceZonedDateTimeWithRounding;
                                                    if (roundDifferenceZonedDateTimeWithRoundingValue_ != null) {
                                                        TemporalAddZonedDateTimeNode roundAddZonedDateTimeNodeValue_ = this.roundAddZonedDateTimeNode;
                                                        if (roundAddZonedDateTimeNodeValue_ != null) {
                                                            // The node itself is passed right after the argument
                                                            // value, the two condition profiles come before the
                                                            // helpers, and the error and option profiles come
                                                            // after them. This order must match round's
                                                            // parameter list.
                                                            return round(durationValue, argument1NodeValue, this, roundEqualNodeValue_, INLINED_ROUND_ROUND_TO_IS_TSTRING_, INLINED_ROUND_RELATIVE_TO_IS_ZONED_DATE_TIME_, roundToRelativeTemporalObjectNodeValue_, roundGetOptionNodeValue_, roundGetLargestUnitValue_, roundGetSmallestUnitValue_, roundGetRoundingIncrementOptionValue_, roundAddDateValue_, roundDifferencePlainDateTimeWithRoundingValue_, roundDifferenceZonedDateTimeWithRoundingValue_, roundAddZonedDateTimeNodeValue_, INLINED_ROUND_ERROR_BRANCH_, INLINED_ROUND_OPTION_UNDEFINED_);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Duration receivers fail this guard, so a missing helper always leads to
                // respecialization and never to invalidReceiver.
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue, argument1NodeValue);
                }
            }
            // Invalidates compiled code before the ten helpers are created.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue, argument1NodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue, Object argument1NodeValue) {
            int state_0 = state_0_;
            Object argument2NodeValue_ = null;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // roundEvaluated is this node and fills the same node argument that the fast path
                // passes as this.
                JSTemporalDurationRoundNodeGen roundEvaluated = this;
                // The string equality node comes from the TruffleString library's own create
                // method; it is adopted and published like the other helpers.
                TruffleString.EqualNode equalNode = this.insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(equalNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundEqualNode = equalNode;
                ToRelativeTemporalObjectNode toRelativeTemporalObjectNode = this.insert(ToRelativeTemporalObjectNodeGen.create());
                Objects.requireNonNull(toRelativeTemporalObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundToRelativeTemporalObjectNode = toRelativeTemporalObjectNode;
                TemporalGetOptionNode temporalGetOptionNode = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(temporalGetOptionNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundGetOptionNode = temporalGetOptionNode;
                // Created separately from the smallest-unit node below; storing one instance in
                // both fields would make the two reads share a cache.
                GetTemporalUnitNode getTemporalUnitNode = this.insert(GetTemporalUnitNodeGen.create());
                Objects.requireNonNull(getTemporalUnitNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundGetLargestUnit = getTemporalUnitNode;
                // Second unit node, stored in roundGetSmallestUnit; the first one went to
                // roundGetLargestUnit.
                GetTemporalUnitNode getTemporalUnitNode1 = this.insert(GetTemporalUnitNodeGen.create());
                Objects.requireNonNull(getTemporalUnitNode1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundGetSmallestUnit = getTemporalUnitNode1;
                GetRoundingIncrementOptionNode getRoundingIncrementOptionNode = this.insert(GetRoundingIncrementOptionNodeGen.create());
                Objects.requireNonNull(getRoundingIncrementOptionNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundGetRoundingIncrementOption = getRoundingIncrementOptionNode;
                TemporalAddDateNode temporalAddDateNode = this.insert(TemporalAddDateNodeGen.create());
                Objects.requireNonNull(temporalAddDateNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundAddDate = temporalAddDateNode;
                DifferencePlainDateTimeWithRoundingNode differencePlainDateTimeWithRoundingNode = this.insert(DifferencePlainDateTimeWithRoundingNodeGen.create());
                Objects.requireNonNull(differencePlainDateTimeWithRoundingNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundDifferencePlainDateTimeWithRounding = differencePlainDateTimeWithRoundingNode;
                DifferenceZonedDateTimeWithRoundingNode differenceZonedDateTimeWithRoundingNode = this.insert(DifferenceZonedDateTimeWithRoundingNodeGen.create());
                Objects.requireNonNull(differenceZonedDateTimeWithRoundingNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundDifferenceZonedDateTimeWithRounding = differenceZonedDateTimeWithRoundingNode;
                TemporalAddZonedDateTimeNode temporalAddZonedDateTimeNode = this.insert(TemporalAddZonedDateTimeNodeGen.create());
                Objects.requireNonNull(temporalAddZonedDateTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.roundAddZonedDateTimeNode = temporalAddZonedDateTimeNode;
                // Bit 0 follows all ten stores and comes before round runs, so it stays recorded
                // if round throws.
                state_0_ = state_0 = state_0 | 0b1;
                // Same argument order as the fast path, built from the fresh locals.
                return round(durationValue, argument1NodeValue, roundEvaluated, equalNode, INLINED_ROUND_ROUND_TO_IS_TSTRING_, INLINED_ROUND_RELATIVE_TO_IS_ZONED_DATE_TIME_, toRelativeTemporalObjectNode, temporalGetOptionNode, getTemporalUnitNode, getTemporalUnitNode1, getRoundingIncrementOptionNode, temporalAddDateNode, differencePlainDateTimeWithRoundingNode, differenceZonedDateTimeWithRoundingNode, temporalAddZonedDateTimeNode, INLINED_ROUND_ERROR_BRANCH_, INLINED_ROUND_OPTION_UNDEFINED_);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path; the profile bits are left as they were.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue, argument1NodeValue);
            }
            // Reached only when the instanceof test and JSGuards disagree.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode, argument1Node}, receiverNodeValue, argument1NodeValue);
        }

        /**
         * Updater over state_0_, found by name, that serves all four profiles.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalDurationRound_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Two bits at 2 and 3 for whether the argument is a string.
         */
        private static final InlinedConditionProfile INLINED_ROUND_ROUND_TO_IS_TSTRING_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalDurationRound_UPDATER.subUpdater(2, 2)));
        /**
         * Two bits at 4 and 5 for whether the relative value is zoned.
         */
        private static final InlinedConditionProfile INLINED_ROUND_RELATIVE_TO_IS_ZONED_DATE_TIME_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalDurationRound_UPDATER.subUpdater(4, 2)));
        /**
         * One bit at 6 for the error branch, between the two condition ranges.
         */
        private static final InlinedBranchProfile INLINED_ROUND_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationRound_UPDATER.subUpdater(6, 1)));
        /**
         * Two bits at 7 and 8, so this node's state reaches bit 8. Example: the duration path
         * alone plus the error branch gives 0b1000001, which is 65.
         */
        private static final InlinedConditionProfile INLINED_ROUND_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalDurationRound_UPDATER.subUpdater(7, 2)));

        /**
         * Factory for the round node; the result is never null.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationRound create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationRoundNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for totaling a duration. It takes a receiver and one argument child, caches six
     * helpers, and passes two inlined profiles to total.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationTotal.class)
    public static final class JSTemporalDurationTotalNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationTotal {

        /**
         * Bits 0 and 1 are the specializations, bit 2 is the error branch, and bits 3-4 hold the
         * option-undefined condition.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;
        @Node.Child private JavaScriptNode argument1Node;

        /**
         * First of six helpers created together; the fast path needs all of them non-null.
         */
        @Node.Child private ToRelativeTemporalObjectNode totalToRelativeTemporalObjectNode;
        @Node.Child private GetTemporalUnitNode totalGetTemporalUnit;
        @Node.Child private TemporalAddDateNode totalAddDate;
        @Node.Child private DifferencePlainDateTimeWithRoundingNode totalDifferencePlainDateTimeWithRounding;
        @Node.Child private DifferenceZonedDateTimeWithRoundingNode totalDifferenceZonedDateTimeWithRounding;
        @Node.Child private TemporalAddZonedDateTimeNode totalAddZonedDateTimeNode;

        private JSTemporalDurationTotalNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            // Slot 1 holds the single argument child.
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            // Both values are computed before any guard, receiver first.
            Object argument1NodeValue = argument1Node.execute(frameValue);
            // Mask to bits 0 and 1 so that profile bits cannot count as a specialization.
            if ((state_0 & 0b11) != 0) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // Helpers are read and null-checked in publication order; a null at any depth
                    // falls through to respecialization.
                    ToRelativeTemporalObjectNode totalToRelativeTemporalObjectNodeValue_ = this.totalToRelativeTemporalObjectNode;
                    if (totalToRelativeTemporalObjectNodeValue_ != null) {
                        GetTemporalUnitNode totalGetTemporalUnitValue_ = this.totalGetTemporalUnit;
                        if (totalGetTemporalUnitValue_ != null) {
                            TemporalAddDateNode totalAddDateValue_ = this.totalAddDate;
                            if (totalAddDateValue_ != null) {
                                DifferencePlainDateTimeWithRoundingNode totalDifferencePlainDateTimeWithRoundingValue_ = this.totalDifferencePlainDateTimeWithRounding;
                                if (totalDifferencePlainDateTimeWithRoundingValue_ != null) {
                                    DifferenceZonedDateTimeWithRoundingNode totalDifferenceZonedDateTimeWithRoundingValue_ = this.totalDifferenceZonedDateTimeWithRounding;
                                    if (totalDifferenceZonedDateTimeWithRoundingValue_ != null) {
                                        TemporalAddZonedDateTimeNode totalAddZonedDateTimeNodeValue_ = this.totalAddZonedDateTimeNode;
                                        if (totalAddZonedDateTimeNodeValue_ != null) {
                                            // Like round, this passes the node itself right after
                                            // the argument value, then the six helpers, then the
                                            // two profile descriptors.
                                            return total(durationValue, argument1NodeValue, this, totalToRelativeTemporalObjectNodeValue_, totalGetTemporalUnitValue_, totalAddDateValue_, totalDifferencePlainDateTimeWithRoundingValue_, totalDifferenceZonedDateTimeWithRoundingValue_, totalAddZonedDateTimeNodeValue_, INLINED_TOTAL_ERROR_BRANCH_, INLINED_TOTAL_OPTION_UNDEFINED_);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A duration receiver fails this guard, so a missing helper leads to
                // respecialization.
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue, argument1NodeValue);
                }
            }
            // Invalidates compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue, argument1NodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue, Object argument1NodeValue) {
            int state_0 = state_0_;
            Object argument2NodeValue_ = null;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // totalEvaluated is this node, matching the node argument of the fast path.
                JSTemporalDurationTotalNodeGen totalEvaluated = this;
                // Each helper is created, adopted, null-checked, fenced and stored before the next
                // one.
                ToRelativeTemporalObjectNode toRelativeTemporalObjectNode = this.insert(ToRelativeTemporalObjectNodeGen.create());
                Objects.requireNonNull(toRelativeTemporalObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.totalToRelativeTemporalObjectNode = toRelativeTemporalObjectNode;
                GetTemporalUnitNode getTemporalUnitNode = this.insert(GetTemporalUnitNodeGen.create());
                Objects.requireNonNull(getTemporalUnitNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.totalGetTemporalUnit = getTemporalUnitNode;
                TemporalAddDateNode temporalAddDateNode = this.insert(TemporalAddDateNodeGen.create());
                Objects.requireNonNull(temporalAddDateNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.totalAddDate = temporalAddDateNode;
                DifferencePlainDateTimeWithRoundingNode differencePlainDateTimeWithRoundingNode = this.insert(DifferencePlainDateTimeWithRoundingNodeGen.create());
                Objects.requireNonNull(differencePlainDateTimeWithRoundingNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.totalDifferencePlainDateTimeWithRounding = differencePlainDateTimeWithRoundingNode;
                DifferenceZonedDateTimeWithRoundingNode differenceZonedDateTimeWithRoundingNode = this.insert(DifferenceZonedDateTimeWithRoundingNodeGen.create());
                Objects.requireNonNull(differenceZonedDateTimeWithRoundingNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.totalDifferenceZonedDateTimeWithRounding = differenceZonedDateTimeWithRoundingNode;
                TemporalAddZonedDateTimeNode temporalAddZonedDateTimeNode = this.insert(TemporalAddZonedDateTimeNodeGen.create());
                Objects.requireNonNull(temporalAddZonedDateTimeNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.totalAddZonedDateTimeNode = temporalAddZonedDateTimeNode;
                // Bit 0 comes after the last helper store and before total runs.
                state_0_ = state_0 = state_0 | 0b1;
                return total(durationValue, argument1NodeValue, totalEvaluated, toRelativeTemporalObjectNode, getTemporalUnitNode, temporalAddDateNode, differencePlainDateTimeWithRoundingNode, differenceZonedDateTimeWithRoundingNode, temporalAddZonedDateTimeNode, INLINED_TOTAL_ERROR_BRANCH_, INLINED_TOTAL_OPTION_UNDEFINED_);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path next to any existing bits.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue, argument1NodeValue);
            }
            // Reached only when the instanceof test and JSGuards disagree.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode, argument1Node}, receiverNodeValue, argument1NodeValue);
        }

        /**
         * Updater for state_0_, found by name.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalDurationTotal_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * One bit at 2 for the error branch.
         */
        private static final InlinedBranchProfile INLINED_TOTAL_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationTotal_UPDATER.subUpdater(2, 1)));
        /**
         * Two bits at 3 and 4, one per outcome of the option-undefined condition.
         */
        private static final InlinedConditionProfile INLINED_TOTAL_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalDurationTotal_UPDATER.subUpdater(3, 2)));

        /**
         * Factory for the total node; the result is never null.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationTotal create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationTotalNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for a locale string without a formatter. It has one receiver child and one cached
     * number-to-BigInt converter, and the duration path calls a static toString on the superclass
     * with the duration and that converter.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleString.class)
    public static final class JSTemporalDurationToLocaleStringNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleString {

        /**
         * No profiles here and no updater, so only bits 0 and 1 are used and a nonzero test is
         * enough.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;

        /**
         * Single cached helper for the duration path. It shares its name with a field of the
         * toString node further down, but each class holds its own instance.
         */
        @Node.Child private JSNumberToBigIntNode toStringToBigIntNode;

        private JSTemporalDurationToLocaleStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            // The receiver is the only child and is evaluated once per call.
            Object receiverNodeValue = receiverNode.execute(frameValue);
            if ((state_0 != 0)) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    JSNumberToBigIntNode toStringToBigIntNodeValue_ = this.toStringToBigIntNode;
                    if (toStringToBigIntNodeValue_ != null) {
                        // Calls the static method by its qualified name. Apart from supplying the
                        // cached converter, this node takes no part in the call.
                        return TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleString.toString(durationValue, toStringToBigIntNodeValue_);
                    }
                }
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue);
                }
            }
            // Invalidates compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue) {
            int state_0 = state_0_;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // Created, adopted, checked and fenced before the store, so a reader that sees the
                // field non-null sees a fully built converter.
                JSNumberToBigIntNode numberToBigIntNode = this.insert(JSNumberToBigIntNodeGen.create());
                Objects.requireNonNull(numberToBigIntNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringToBigIntNode = numberToBigIntNode;
                // Bit 0 is set after the converter store and before the call.
                state_0_ = state_0 = state_0 | 0b1;
                return TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleString.toString(durationValue, numberToBigIntNode);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue);
            }
            // Reached only when the instanceof test and JSGuards disagree.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode}, receiverNodeValue);
        }

        /**
         * Factory for this node; never returns null.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationToLocaleStringNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for a locale string that goes through duration formatting. It takes a receiver and two
     * argument children, caches three helpers, and has no profiles.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleStringIntl.class)
    public static final class JSTemporalDurationToLocaleStringIntlNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleStringIntl {

        /**
         * Only bits 0 and 1 are used, so a nonzero test is enough.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;
        @Node.Child private JavaScriptNode argument1Node;
        @Node.Child private JavaScriptNode argument2Node;

        /**
         * Three helpers created together for the duration path; all must be non-null for the fast
         * path.
         */
        @Node.Child private InitializeDurationFormatNode toStringInitializeDurationFormatNode;
        @Node.Child private ToTemporalDurationRecordNode toStringToTemporalDurationRecord;
        @Node.Child private TruffleString.FromJavaStringNode toStringFromJavaString;

        private JSTemporalDurationToLocaleStringIntlNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
            // Slot 2 of argumentNodes, or null when the array holds fewer than three entries.
            this.argument2Node = argumentNodes != null && 2 < argumentNodes.length ? argumentNodes[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode, argument1Node, argument2Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            Object argument1NodeValue = argument1Node.execute(frameValue);
            // All three children run before any guard, in receiver, first argument, second
            // argument order.
            Object argument2NodeValue = argument2Node.execute(frameValue);
            // Without profile bits, any nonzero state means a specialization is active.
            if ((state_0 != 0)) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // The three helpers are null-checked in publication order, and the first null
                    // falls through to respecialization.
                    InitializeDurationFormatNode toStringInitializeDurationFormatNodeValue_ = this.toStringInitializeDurationFormatNode;
                    if (toStringInitializeDurationFormatNodeValue_ != null) {
                        ToTemporalDurationRecordNode toStringToTemporalDurationRecordValue_ = this.toStringToTemporalDurationRecord;
                        if (toStringToTemporalDurationRecordValue_ != null) {
                            TruffleString.FromJavaStringNode toStringFromJavaStringValue_ = this.toStringFromJavaString;
                            if (toStringFromJavaStringValue_ != null) {
                                // Passes both argument values unchanged, followed by the three
                                // helpers.
                                return toString(durationValue, argument1NodeValue, argument2NodeValue, toStringInitializeDurationFormatNodeValue_, toStringToTemporalDurationRecordValue_, toStringFromJavaStringValue_);
                            }
                        }
                    }
                }
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue, argument1NodeValue, argument2NodeValue);
                }
            }
            // Invalidates compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue, argument1NodeValue, argument2NodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue, Object argument1NodeValue, Object argument2NodeValue) {
            int state_0 = state_0_;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // The formatter initializer is built from getContext(), which ties it to this
                // node's context; the other two helpers are created without a context.
                InitializeDurationFormatNode initializeDurationFormatNode = this.insert(InitializeDurationFormatNode.create(getContext()));
                Objects.requireNonNull(initializeDurationFormatNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringInitializeDurationFormatNode = initializeDurationFormatNode;
                ToTemporalDurationRecordNode toTemporalDurationRecordNode = this.insert(ToTemporalDurationRecordNodeGen.create());
                Objects.requireNonNull(toTemporalDurationRecordNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringToTemporalDurationRecord = toTemporalDurationRecordNode;
                // The string conversion node comes from the TruffleString library's own create
                // method.
                TruffleString.FromJavaStringNode fromJavaStringNode = this.insert(TruffleString.FromJavaStringNode.create());
                Objects.requireNonNull(fromJavaStringNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringFromJavaString = fromJavaStringNode;
                // Bit 0 is set after all three helpers are stored and before the call.
                state_0_ = state_0 = state_0 | 0b1;
                return toString(durationValue, argument1NodeValue, argument2NodeValue, initializeDurationFormatNode, toTemporalDurationRecordNode, fromJavaStringNode);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue, argument1NodeValue, argument2NodeValue);
            }
            // Reached only when the instanceof test and JSGuards disagree.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode, argument1Node, argument2Node}, receiverNodeValue, argument1NodeValue, argument2NodeValue);
        }

        /**
         * Factory for this node; never returns null.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationToLocaleStringIntl create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationToLocaleStringIntlNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for the string form of a duration. It takes a receiver and one argument child, caches
     * five helpers, and passes an error-branch profile and an option-undefined condition profile
     * to toString.
     */
    @GeneratedBy(TemporalDurationPrototypeBuiltins.JSTemporalDurationToString.class)
    public static final class JSTemporalDurationToStringNodeGen extends TemporalDurationPrototypeBuiltins.JSTemporalDurationToString {

        /**
         * Bits 0 and 1 are the specializations, bit 2 is the error branch, and bits 3-4 hold the
         * condition profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        @Node.Child private JavaScriptNode receiverNode;
        @Node.Child private JavaScriptNode argument1Node;

        /**
         * First of five helpers created together; the fast path needs all of them non-null.
         */
        @Node.Child private ToFractionalSecondDigitsNode toStringToFractionalSecondDigitsNode;
        /**
         * This node's own converter instance, separate from the one held by the locale string
         * node.
         */
        @Node.Child private JSNumberToBigIntNode toStringToBigIntNode;
        @Node.Child private TruffleString.EqualNode toStringEqualNode;
        @Node.Child private TemporalGetOptionNode toStringGetOptionNode;
        @Node.Child private GetTemporalUnitNode toStringGetSmallestUnit;

        private JSTemporalDurationToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.receiverNode = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverNodeValue = receiverNode.execute(frameValue);
            // Receiver and argument are both computed before any guard.
            Object argument1NodeValue = argument1Node.execute(frameValue);
            // Mask to bits 0 and 1, because bits 2 to 4 hold profiles.
            if ((state_0 & 0b11) != 0) {
                if (((state_0 & 0b1)) != 0 && receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                    // Helpers are read in publication order; a null at any depth falls through to
                    // respecialization.
                    ToFractionalSecondDigitsNode toStringToFractionalSecondDigitsNodeValue_ = this.toStringToFractionalSecondDigitsNode;
                    if (toStringToFractionalSecondDigitsNodeValue_ != null) {
                        JSNumberToBigIntNode toStringToBigIntNodeValue_ = this.toStringToBigIntNode;
                        if (toStringToBigIntNodeValue_ != null) {
                            TruffleString.EqualNode toStringEqualNodeValue_ = this.toStringEqualNode;
                            if (toStringEqualNodeValue_ != null) {
                                TemporalGetOptionNode toStringGetOptionNodeValue_ = this.toStringGetOptionNode;
                                if (toStringGetOptionNodeValue_ != null) {
                                    GetTemporalUnitNode toStringGetSmallestUnitValue_ = this.toStringGetSmallestUnit;
                                    if (toStringGetSmallestUnitValue_ != null) {
                                        // Passes the five helpers, then the error profile, then
                                        // the condition profile, an order that must match
                                        // toString's parameters.
                                        return toString(durationValue, argument1NodeValue, toStringToFractionalSecondDigitsNodeValue_, toStringToBigIntNodeValue_, toStringEqualNodeValue_, toStringGetOptionNodeValue_, toStringGetSmallestUnitValue_, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
                                    }
                                }
                            }
                        }
                    }
                }
                // A duration receiver fails this guard, so a missing helper leads to
                // respecialization.
                if (((state_0 & 0b10)) != 0 && !JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                    return invalidReceiver(receiverNodeValue, argument1NodeValue);
                }
            }
            // Invalidates compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverNodeValue, argument1NodeValue);
        }

        private Object executeAndSpecialize(Object receiverNodeValue, Object argument1NodeValue) {
            int state_0 = state_0_;
            if (receiverNodeValue instanceof JSTemporalDurationObject durationValue) {
                // Each helper is created, adopted, checked, fenced and stored in turn.
                ToFractionalSecondDigitsNode toFractionalSecondDigitsNode = this.insert(ToFractionalSecondDigitsNodeGen.create());
                Objects.requireNonNull(toFractionalSecondDigitsNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringToFractionalSecondDigitsNode = toFractionalSecondDigitsNode;
                JSNumberToBigIntNode numberToBigIntNode = this.insert(JSNumberToBigIntNodeGen.create());
                Objects.requireNonNull(numberToBigIntNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringToBigIntNode = numberToBigIntNode;
                TruffleString.EqualNode equalNode = this.insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(equalNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringEqualNode = equalNode;
                TemporalGetOptionNode temporalGetOptionNode = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(temporalGetOptionNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringGetOptionNode = temporalGetOptionNode;
                GetTemporalUnitNode getTemporalUnitNode = this.insert(GetTemporalUnitNodeGen.create());
                Objects.requireNonNull(getTemporalUnitNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringGetSmallestUnit = getTemporalUnitNode;
                // Bit 0 comes after all five stores and before toString runs, so it stays set if
                // the call throws.
                state_0_ = state_0 = state_0 | 0b1;
                return toString(durationValue, argument1NodeValue, toFractionalSecondDigitsNode, numberToBigIntNode, equalNode, temporalGetOptionNode, getTemporalUnitNode, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
            }
            if (!JSGuards.isJSTemporalDuration(receiverNodeValue)) {
                // Records the invalid-receiver path.
                state_0_ = state_0 = state_0 | 0b10;
                return invalidReceiver(receiverNodeValue, argument1NodeValue);
            }
            // Reached only when the instanceof test and JSGuards disagree.
            throw new UnsupportedSpecializationException(this, new Node[] {receiverNode, argument1Node}, receiverNodeValue, argument1NodeValue);
        }

        /**
         * Updater over state_0_, found by field name.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalDurationToString_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * One bit at 2 for the error branch.
         */
        private static final InlinedBranchProfile INLINED_TO_STRING_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalDurationToString_UPDATER.subUpdater(2, 1)));
        /**
         * Two bits at 3 and 4, so this node's state tops out at bit 4. Example: the duration path
         * together with the error branch gives 0b101, which is 5.
         */
        private static final InlinedConditionProfile INLINED_TO_STRING_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalDurationToString_UPDATER.subUpdater(3, 2)));

        /**
         * Factory for the toString node; never returns null.
         */
        @NeverDefault
        public static TemporalDurationPrototypeBuiltins.JSTemporalDurationToString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalDurationToStringNodeGen(context, builtin, argumentNodes);
        }

    }
}
