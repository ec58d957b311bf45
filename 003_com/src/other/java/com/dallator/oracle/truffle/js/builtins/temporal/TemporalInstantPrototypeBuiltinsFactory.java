/*
 * Node classes that run the Temporal Instant prototype operations of the JavaScript runtime. Each
 * node evaluates its argument nodes, with argument 0 as the receiver. It routes the call to the
 * instant operation of its superclass when the receiver is a JSTemporalInstantObject, or to
 * invalidReceiver when JSGuards.isJSTemporalInstant rejects it. An int field, state_0_, records
 * which routes have been taken. execute uses it for a quick check, and any miss drops to the
 * interpreter and calls executeAndSpecialize, which creates, adopts and stores the helper child
 * nodes the instant route needs before setting that route's bit. Where inlined profiles exist,
 * they keep their state in higher bits of that same field.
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
import com.dallator.oracle.truffle.js.nodes.access.PropertyGetNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalInstantNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalInstantNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalInstantObject;
import com.dallator.oracle.truffle.js.runtime.util.TemporalConstants;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holds one nested final node class per prototype operation. The outer class has no fields or
 * methods of its own; callers reach each node only through the nested class's static create
 * method.
 */
@GeneratedBy(TemporalInstantPrototypeBuiltins.class)
public final class TemporalInstantPrototypeBuiltinsFactory {

    /**
     * Single-argument node whose only argument is the receiver. The TemporalInstantPrototype tag
     * is handed to the superclass unchanged. Bit 0b1 marks the instantGetter route and bit 0b10
     * the invalidReceiver route; no helper nodes are cached.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantGetterNode.class)
    public static final class JSTemporalInstantGetterNodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantGetterNode {

        /**
         * Evaluated on every execute to produce the receiver. It is null when the constructor
         * received a null or empty argument array.
         */
        @Child private JavaScriptNode argument0Node;
        /**
         * Route bits only: 0b1 for instantGetter, 0b10 for invalidReceiver. A value of 0 means no
         * call has completed specialization yet, so the first execute always goes to
         * executeAndSpecialize. CompilationFinal lets compiled code fold the value as a constant,
         * which is why execute invalidates before any change.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        /**
         * Passes context, builtin and tag to the superclass and takes only entry 0 of
         * argumentNodes. A null or empty array leaves argument0Node null rather than failing here.
         */
        private JSTemporalInstantGetterNodeGen(JSContext context, JSBuiltin builtin, TemporalInstantPrototypeBuiltins.TemporalInstantPrototype operationTag, JavaScriptNode[] argumentNodes) {
            super(context, builtin, operationTag);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        /**
         * Returns a fresh one-element array on each call, so changes to it do not reach the node.
         * The element is null when no argument node was supplied.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node};
        }

        /**
         * Evaluates the receiver first, then tries the recorded routes in a fixed order. For
         * example, with state 0b01 and an Instant receiver, instantGetter runs directly. With
         * state 0b01 and a plain object, neither test passes, so the slow path adds 0b10 and the
         * state becomes 0b11.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            if (stateValue0 != 0) {
                // The instanceof test is repeated even when the bit is set, because the bit only
                // says the route was taken once, not that this receiver fits it.
                if ((stateValue0 & 0b1) != 0 /* is-active instantGetter(JSTemporalInstantObject) */ && arg0Value instanceof JSTemporalInstantObject) {
                    return instantGetter((JSTemporalInstantObject) arg0Value);
                }
                // Only reached when the receiver failed the instant route or that route is not yet
                // recorded. The guard is evaluated again so a recorded invalidReceiver route never
                // catches an Instant.
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantGetterNode.invalidReceiver(arg0Value);
                }
            }
            // Reached on the first call, or whenever the receiver matches no recorded route.
            // Invalidating first means compiled code that assumed the old state is discarded
            // before state_0_ changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value);
        }

        /**
         * Applies the same two tests as execute, in the same order, and records the chosen route
         * by OR-ing in its bit before making the call. Bits are only ever added, never cleared, so
         * the node keeps accepting both receiver kinds once both were seen.
         */
        private Object executeAndSpecialize(Object arg0Value) {
            int stateValue0 = state_0_;

            if (arg0Value instanceof JSTemporalInstantObject) {
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active instantGetter(JSTemporalInstantObject) */;
                return instantGetter((JSTemporalInstantObject) arg0Value);
            }
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantGetterNode.invalidReceiver(arg0Value);
            }
            // Thrown only when both tests reject the value: it is not a JSTemporalInstantObject,
            // yet JSGuards.isJSTemporalInstant accepts it. The exception carries the argument node
            // and the value for the error report.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node}, arg0Value);
        }

        /**
         * Static factory through which the node is built; NeverDefault holds because it always
         * returns a new instance.
         */
        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantGetterNode create(JSContext context, JSBuiltin builtin, TemporalInstantPrototypeBuiltins.TemporalInstantPrototype operationTag, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantGetterNodeGen(context, builtin, operationTag, argumentNodes);
        }

    }

    /**
     * Two-argument node for adding to or subtracting from an instant: argument 0 is the receiver,
     * argument 1 the value to convert. The int operationTag is handed to the superclass unchanged.
     * The instant route needs a ToTemporalDurationNode, created on first use, and the inlined
     * branch profile.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantAddSubNode.class)
    public static final class JSTemporalInstantAddSubNodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantAddSubNode {

        // The inlined profile keeps its state in bits of state_0_.
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Static profile object whose per-node state lives in this node's state_0_, at bit offset
         * 2 and one bit wide (mask 0b100). Bits 0 and 1 therefore stay free for the two route
         * bits.
         */
        private static final InlinedBranchProfile ERROR_BRANCH_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));

        /**
         * Receiver node; argument1Node below supplies the second operand. Either one is null when
         * argumentNodes is too short.
         */
        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Bits 0 and 1 are route bits, and bit 2 belongs to ERROR_BRANCH_PROFILE.
         * UnsafeAccessedField marks that the profile writes this field through its updater as well
         * as through the plain assignments in this class.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Converter used only by the instant route. It stays null until executeAndSpecialize first
         * takes that route, and the fast path treats null as not ready.
         */
        @Child private ToTemporalDurationNode toTemporalDurationNode;

        private JSTemporalInstantAddSubNodeGen(JSContext context, JSBuiltin builtin, int operationTag, JavaScriptNode[] argumentNodes) {
            super(context, builtin, operationTag);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            Object arg1Value = argument1Node.execute(frameValue);
            // Masks with 0b11 so profile bits do not count as an active route. For example, state
            // 0b101 (instant route plus profile bit) gives 0b101 & 0b11 = 0b01, so only the first
            // check can succeed.
            if ((stateValue0 & 0b11) != 0 /* is-active */) {
                if ((stateValue0 & 0b1) != 0 /* is-active addDurationToOrSubtractDurationFromInstant(JSTemporalInstantObject, Object, ToTemporalDurationNode, InlinedBranchProfile) */ && arg0Value instanceof JSTemporalInstantObject) {
                    ToTemporalDurationNode toTemporalDurationNodeThis_ = toTemporalDurationNode;
                    // The cached node is read separately from the state, so a null value here
                    // sends the call to the slow path instead of passing null on.
                    if (toTemporalDurationNodeThis_ != null) {
                        return addDurationToOrSubtractDurationFromInstant((JSTemporalInstantObject) arg0Value, arg1Value, toTemporalDurationNodeThis_, ERROR_BRANCH_PROFILE);
                    }
                }
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantAddSubNode.invalidReceiver(arg0Value, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value, arg1Value);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue0 = state_0_;

            // Order of steps: create the node, adopt it, reject null, fence, store the field, and
            // only then set the route bit. Entering this branch again, for example while the field
            // is still null, replaces the stored converter with a new one.
            if (arg0Value instanceof JSTemporalInstantObject) {
                // insert adopts the new node as a child of this node, so it becomes part of the
                // node tree.
                ToTemporalDurationNode toTemporalDurationNodeThis_ = (insert(ToTemporalDurationNodeGen.create()));
                // A null cache could not be told apart from "not yet created" in execute, so it is
                // rejected here.
                Objects.requireNonNull(toTemporalDurationNodeThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders the writes made while building the child before the store that publishes
                // it, so a thread that reads the field sees an initialized node.
                VarHandle.storeStoreFence();
                this.toTemporalDurationNode = toTemporalDurationNodeThis_;
                // Setting the bit after the field is stored means a state with bit 0 set normally
                // comes with a non-null converter. The fast path still null-checks the field.
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active addDurationToOrSubtractDurationFromInstant(JSTemporalInstantObject, Object, ToTemporalDurationNode, InlinedBranchProfile) */;
                return addDurationToOrSubtractDurationFromInstant((JSTemporalInstantObject) arg0Value, arg1Value, toTemporalDurationNodeThis_, ERROR_BRANCH_PROFILE);
            }
            // Chosen only after the instant test has failed. A non-Instant receiver never creates
            // the converter.
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantAddSubNode.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        /**
         * Static factory; the int tag goes straight to the constructor and on to the superclass.
         */
        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantAddSubNode create(JSContext context, JSBuiltin builtin, int operationTag, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantAddSubNodeGen(context, builtin, operationTag, argumentNodes);
        }

    }

    /**
     * Three-argument node: the receiver, the other instant-like value, and the options value. It
     * is used for the until and since operations, selected by the int tag given to the superclass.
     * The instant route needs a ToTemporalInstantNode and a GetDifferenceSettingsNode, plus both
     * inlined profiles.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantUntilSinceNode.class)
    public static final class JSTemporalInstantUntilSinceNodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantUntilSinceNode {

        // The inlined profiles keep their state in bits of state_0_.
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile ERROR_BRANCH_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        /**
         * Condition profile at bit offset 3 and two bits wide (mask 0b11000), one bit for each
         * outcome seen. The layout is: bits 0–1 routes, bit 2 branch profile, bits 3–4 condition
         * profile, with no overlap.
         */
        private static final InlinedConditionProfile OPTION_UNDEFINED_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        @Child private JavaScriptNode argument2Node;
        /**
         * Shared by the route bits and both profiles as laid out above. Route checks must always
         * mask with 0b11.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private ToTemporalInstantNode toTemporalInstantNode;
        /**
         * Second cache of the instant route, created right after toTemporalInstantNode. It is null
         * until that route has been specialized.
         */
        @Child private GetDifferenceSettingsNode getDifferenceSettings;

        private JSTemporalInstantUntilSinceNodeGen(JSContext context, JSBuiltin builtin, int operationTag, JavaScriptNode[] argumentNodes) {
            super(context, builtin, operationTag);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
            this.argument2Node = argumentNodes != null && 2 < argumentNodes.length ? argumentNodes[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node, argument1Node, argument2Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            Object arg1Value = argument1Node.execute(frameValue);
            // All three arguments are evaluated in order 0, 1, 2 before any state check. Their
            // side effects therefore happen even when the call ends in invalidReceiver.
            Object arg2Value = argument2Node.execute(frameValue);
            if ((stateValue0 & 0b11) != 0 /* is-active */) {
                if ((stateValue0 & 0b1) != 0 /* is-active differenceTemporalInstant(JSTemporalInstantObject, Object, Object, ToTemporalInstantNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value instanceof JSTemporalInstantObject) {
                    ToTemporalInstantNode toTemporalInstantNodeThis_ = toTemporalInstantNode;
                    if (toTemporalInstantNodeThis_ != null) {
                        GetDifferenceSettingsNode getDifferenceSettingsThis_ = getDifferenceSettings;
                        // Both cached nodes must be non-null. If either is missing, the call goes
                        // to the slow path, which creates and stores both again.
                        if (getDifferenceSettingsThis_ != null) {
                            return differenceTemporalInstant((JSTemporalInstantObject) arg0Value, arg1Value, arg2Value, toTemporalInstantNodeThis_, getDifferenceSettingsThis_, ERROR_BRANCH_PROFILE, OPTION_UNDEFINED_PROFILE);
                        }
                    }
                }
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantUntilSinceNode.invalidReceiver(arg0Value, arg1Value, arg2Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value, arg1Value, arg2Value);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int stateValue0 = state_0_;

            // Trace: on the first call with an Instant receiver the state is 0, so the fast path
            // is skipped. This branch creates both helpers and sets the state to 0b01. A later
            // call with a number receiver fails instanceof, finds 0b10 unset, and comes back to
            // add it, giving 0b11.
            if (arg0Value instanceof JSTemporalInstantObject) {
                // Created and published before the second helper. If creating the second one
                // throws, this field stays set while bit 0 stays clear, so the next call
                // specializes again and replaces it.
                ToTemporalInstantNode toTemporalInstantNodeThis_ = (insert(ToTemporalInstantNodeGen.create()));
                Objects.requireNonNull(toTemporalInstantNodeThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toTemporalInstantNode = toTemporalInstantNodeThis_;
                GetDifferenceSettingsNode getDifferenceSettingsThis_ = (insert(GetDifferenceSettingsNodeGen.create()));
                Objects.requireNonNull(getDifferenceSettingsThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getDifferenceSettings = getDifferenceSettingsThis_;
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active differenceTemporalInstant(JSTemporalInstantObject, Object, Object, ToTemporalInstantNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) */;
                // Uses the local copies just created rather than re-reading the fields, so the
                // call does not depend on the visibility of the stores above.
                return differenceTemporalInstant((JSTemporalInstantObject) arg0Value, arg1Value, arg2Value, toTemporalInstantNodeThis_, getDifferenceSettingsThis_, ERROR_BRANCH_PROFILE, OPTION_UNDEFINED_PROFILE);
            }
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object, Object, Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantUntilSinceNode.invalidReceiver(arg0Value, arg1Value, arg2Value);
            }
            // Reached only when the receiver fails instanceof but JSGuards.isJSTemporalInstant
            // still accepts it.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node, this.argument2Node}, arg0Value, arg1Value, arg2Value);
        }

        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantUntilSinceNode create(JSContext context, JSBuiltin builtin, int operationTag, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantUntilSinceNodeGen(context, builtin, operationTag, argumentNodes);
        }

    }

    /**
     * Two-argument node (receiver and options) for rounding; its constructor takes no tag. The
     * instant route needs four helpers: a TruffleString.EqualNode, a TemporalGetOptionNode, a
     * GetTemporalUnitNode and a GetRoundingIncrementOptionNode. It also uses the two inlined
     * profiles at the same bit positions as the until/since node.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantRound.class)
    public static final class JSTemporalInstantRoundNodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantRound {

        // The inlined profiles keep their state in bits of state_0_.
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile ERROR_BRANCH_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedConditionProfile OPTION_UNDEFINED_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Bits 0–1 are routes, bit 2 is the branch profile, and bits 3–4 are the condition
         * profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * First of the four caches handed to round, all in this order. Each one stays null until
         * the first Instant receiver arrives.
         */
        @Child private TruffleString.EqualNode equalNode;
        @Child private TemporalGetOptionNode getOptionNode;
        @Child private GetTemporalUnitNode getSmallestUnit;
        @Child private GetRoundingIncrementOptionNode getRoundingIncrementOption;

        private JSTemporalInstantRoundNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            Object arg1Value = argument1Node.execute(frameValue);
            // Same mask as in the other profiled nodes. Below it, the four caches are each
            // null-checked, and any null sends the call to executeAndSpecialize.
            if ((stateValue0 & 0b11) != 0 /* is-active */) {
                if ((stateValue0 & 0b1) != 0 /* is-active round(JSTemporalInstantObject, Object, EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value instanceof JSTemporalInstantObject) {
                    TruffleString.EqualNode equalNodeThis_ = equalNode;
                    if (equalNodeThis_ != null) {
                        TemporalGetOptionNode getOptionNodeThis_ = getOptionNode;
                        if (getOptionNodeThis_ != null) {
                            GetTemporalUnitNode getSmallestUnitThis_ = getSmallestUnit;
                            if (getSmallestUnitThis_ != null) {
                                GetRoundingIncrementOptionNode getRoundingIncrementOptionThis_ = getRoundingIncrementOption;
                                if (getRoundingIncrementOptionThis_ != null) {
                                    return round((JSTemporalInstantObject) arg0Value, arg1Value, equalNodeThis_, getOptionNodeThis_, getSmallestUnitThis_, getRoundingIncrementOptionThis_, ERROR_BRANCH_PROFILE, OPTION_UNDEFINED_PROFILE);
                                }
                            }
                        }
                    }
                }
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantRound.invalidReceiver(arg0Value, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value, arg1Value);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue0 = state_0_;

            // Creates the four helpers in a fixed order, each fenced and stored before the next.
            // If one creation throws, the helpers already stored stay set, bit 0 stays clear, and
            // the next call builds all four anew.
            if (arg0Value instanceof JSTemporalInstantObject) {
                TruffleString.EqualNode equalNodeThis_ = (insert(TruffleString.EqualNode.create()));
                Objects.requireNonNull(equalNodeThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equalNode = equalNodeThis_;
                TemporalGetOptionNode getOptionNodeThis_ = (insert(TemporalGetOptionNodeGen.create()));
                Objects.requireNonNull(getOptionNodeThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getOptionNode = getOptionNodeThis_;
                GetTemporalUnitNode getSmallestUnitThis_ = (insert(GetTemporalUnitNodeGen.create()));
                Objects.requireNonNull(getSmallestUnitThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getSmallestUnit = getSmallestUnitThis_;
                GetRoundingIncrementOptionNode getRoundingIncrementOptionThis_ = (insert(GetRoundingIncrementOptionNodeGen.create()));
                Objects.requireNonNull(getRoundingIncrementOptionThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getRoundingIncrementOption = getRoundingIncrementOptionThis_;
                // Set only after all four fields are stored, so the fast path's nested checks
                // normally all pass once this bit is seen.
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active round(JSTemporalInstantObject, Object, EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return round((JSTemporalInstantObject) arg0Value, arg1Value, equalNodeThis_, getOptionNodeThis_, getSmallestUnitThis_, getRoundingIncrementOptionThis_, ERROR_BRANCH_PROFILE, OPTION_UNDEFINED_PROFILE);
            }
            // A non-Instant receiver takes this branch without creating any of the four helpers.
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantRound.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        /**
         * Static factory; always returns a new node, which satisfies NeverDefault.
         */
        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantRound create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantRoundNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Two-argument node for equals: argument 1 is converted through a cached ToTemporalInstantNode
     * on the instant route. It has no inlined profiles, so state_0_ holds only route bits.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantEquals.class)
    public static final class JSTemporalInstantEqualsNodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantEquals {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Holds only bits 0b1 and 0b10, and no profile shares it. That is why it needs no
         * UnsafeAccessedField.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Converter for argument 1; null until the first Instant receiver specializes the node.
         */
        @Child private ToTemporalInstantNode toTemporalInstantNode;

        private JSTemporalInstantEqualsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            Object arg1Value = argument1Node.execute(frameValue);
            // Testing for non-zero is enough here because no profile bits live in this field.
            if (stateValue0 != 0) {
                if ((stateValue0 & 0b1) != 0 /* is-active equals(JSTemporalInstantObject, Object, ToTemporalInstantNode) */ && arg0Value instanceof JSTemporalInstantObject) {
                    ToTemporalInstantNode toTemporalInstantNodeThis_ = toTemporalInstantNode;
                    // If the bit is visible but the converter is not, the call goes to the slow
                    // path instead of passing null.
                    if (toTemporalInstantNodeThis_ != null) {
                        return equals((JSTemporalInstantObject) arg0Value, arg1Value, toTemporalInstantNodeThis_);
                    }
                }
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantEquals.invalidReceiver(arg0Value, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value, arg1Value);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue0 = state_0_;

            // Same publish order as in the other nodes: adopt, reject null, fence, store, then set
            // the bit.
            if (arg0Value instanceof JSTemporalInstantObject) {
                ToTemporalInstantNode toTemporalInstantNodeThis_ = (insert(ToTemporalInstantNodeGen.create()));
                Objects.requireNonNull(toTemporalInstantNodeThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toTemporalInstantNode = toTemporalInstantNodeThis_;
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active equals(JSTemporalInstantObject, Object, ToTemporalInstantNode) */;
                return equals((JSTemporalInstantObject) arg0Value, arg1Value, toTemporalInstantNodeThis_);
            }
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantEquals.invalidReceiver(arg0Value, arg1Value);
            }
            // Reached only when both tests reject the receiver; the exception carries both
            // argument nodes and both values.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantEquals create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantEqualsNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Two-argument node (receiver and options) for string conversion. Its instant route is the
     * widest in this class: six cached helpers plus the branch and condition profiles at bits 2
     * and 3–4.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantToString.class)
    public static final class JSTemporalInstantToStringNodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantToString {

        // The inlined profiles keep their state in bits of state_0_.
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile ERROR_BRANCH_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedConditionProfile OPTION_UNDEFINED_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Bits 0–1 are routes, bit 2 is ERROR_BRANCH_PROFILE, and bits 3–4 are
         * OPTION_UNDEFINED_PROFILE.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Each of the six caches from here down is passed to toString in declaration order. All
         * are null until executeAndSpecialize first sees an Instant receiver.
         */
        @Child private ToFractionalSecondDigitsNode toFractionalSecondDigits;
        @Child private ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifier;
        @Child private TruffleString.EqualNode equalNode;
        @Child private TemporalGetOptionNode getOptionNode;
        @Child private GetTemporalUnitNode getSmallestUnit;
        /**
         * Property reader bound to the key TemporalConstants.TIME_ZONE when it is created. It
         * reads that one key from whatever object toString hands it.
         */
        @Child private PropertyGetNode getTimeZone;

        private JSTemporalInstantToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            Object arg1Value = argument1Node.execute(frameValue);
            // Masks with 0b11 for the same reason as the other profiled nodes: profile bits alone
            // must not look like an active route.
            if ((stateValue0 & 0b11) != 0 /* is-active */) {
                if ((stateValue0 & 0b1) != 0 /* is-active toString(JSTemporalInstantObject, Object, ToFractionalSecondDigitsNode, ToTemporalTimeZoneIdentifierNode, EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, PropertyGetNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value instanceof JSTemporalInstantObject) {
                    ToFractionalSecondDigitsNode toFractionalSecondDigitsThis_ = toFractionalSecondDigits;
                    if (toFractionalSecondDigitsThis_ != null) {
                        ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifierThis_ = toTimeZoneIdentifier;
                        if (toTimeZoneIdentifierThis_ != null) {
                            TruffleString.EqualNode equalNodeThis_ = equalNode;
                            if (equalNodeThis_ != null) {
                                TemporalGetOptionNode getOptionNodeThis_ = getOptionNode;
                                if (getOptionNodeThis_ != null) {
                                    GetTemporalUnitNode getSmallestUnitThis_ = getSmallestUnit;
                                    if (getSmallestUnitThis_ != null) {
                                        PropertyGetNode getTimeZoneThis_ = getTimeZone;
                                        if (getTimeZoneThis_ != null) {
                                            // Reached only when all six caches are non-null. Any
                                            // null along the nested checks falls through to the
                                            // invalidReceiver test and then the slow path.
                                            return toString((JSTemporalInstantObject) arg0Value, arg1Value, toFractionalSecondDigitsThis_, toTimeZoneIdentifierThis_, equalNodeThis_, getOptionNodeThis_, getSmallestUnitThis_, getTimeZoneThis_, ERROR_BRANCH_PROFILE, OPTION_UNDEFINED_PROFILE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantToString.invalidReceiver(arg0Value, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value, arg1Value);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue0 = state_0_;

            // Creates the six helpers in declaration order, each published with a fence before the
            // next. An exception partway leaves the earlier ones stored with bit 0 clear, so the
            // next call repeats the whole sequence.
            if (arg0Value instanceof JSTemporalInstantObject) {
                ToFractionalSecondDigitsNode toFractionalSecondDigitsThis_ = (insert(ToFractionalSecondDigitsNodeGen.create()));
                Objects.requireNonNull(toFractionalSecondDigitsThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toFractionalSecondDigits = toFractionalSecondDigitsThis_;
                ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifierThis_ = (insert(ToTemporalTimeZoneIdentifierNodeGen.create()));
                Objects.requireNonNull(toTimeZoneIdentifierThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toTimeZoneIdentifier = toTimeZoneIdentifierThis_;
                TruffleString.EqualNode equalNodeThis_ = (insert(TruffleString.EqualNode.create()));
                Objects.requireNonNull(equalNodeThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equalNode = equalNodeThis_;
                TemporalGetOptionNode getOptionNodeThis_ = (insert(TemporalGetOptionNodeGen.create()));
                Objects.requireNonNull(getOptionNodeThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getOptionNode = getOptionNodeThis_;
                GetTemporalUnitNode getSmallestUnitThis_ = (insert(GetTemporalUnitNodeGen.create()));
                Objects.requireNonNull(getSmallestUnitThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getSmallestUnit = getSmallestUnitThis_;
                // The property key and the runtime context are fixed when the node is created, so
                // this cache serves only that key for the node's lifetime.
                PropertyGetNode getTimeZoneThis_ = (insert(PropertyGetNode.create(TemporalConstants.TIME_ZONE, getContext())));
                Objects.requireNonNull(getTimeZoneThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getTimeZone = getTimeZoneThis_;
                // The route bit is set after all six fields are stored.
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active toString(JSTemporalInstantObject, Object, ToFractionalSecondDigitsNode, ToTemporalTimeZoneIdentifierNode, EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, PropertyGetNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return toString((JSTemporalInstantObject) arg0Value, arg1Value, toFractionalSecondDigitsThis_, toTimeZoneIdentifierThis_, equalNodeThis_, getOptionNodeThis_, getSmallestUnitThis_, getTimeZoneThis_, ERROR_BRANCH_PROFILE, OPTION_UNDEFINED_PROFILE);
            }
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantToString.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        /**
         * Static factory; always returns a new node, which satisfies NeverDefault.
         */
        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantToString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantToStringNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Single-argument node (receiver only) with the same shape as the getter node, but with no
     * tag. Bit 0b1 marks the toLocaleString route and bit 0b10 marks invalidReceiver; no helpers
     * are cached.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantToLocaleString.class)
    public static final class JSTemporalInstantToLocaleStringNodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantToLocaleString {

        @Child private JavaScriptNode argument0Node;
        /**
         * Route bits only, with no profile bits, so execute tests it with != 0.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private JSTemporalInstantToLocaleStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            // A state of 0 skips both checks and goes straight to specialization, as on the first
            // call.
            if (stateValue0 != 0) {
                if ((stateValue0 & 0b1) != 0 /* is-active toLocaleString(JSTemporalInstantObject) */ && arg0Value instanceof JSTemporalInstantObject) {
                    return toLocaleString((JSTemporalInstantObject) arg0Value);
                }
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantToLocaleString.invalidReceiver(arg0Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value);
        }

        private Object executeAndSpecialize(Object arg0Value) {
            int stateValue0 = state_0_;

            // No helper nodes are needed, so specialization only records the bit and calls
            // toLocaleString.
            if (arg0Value instanceof JSTemporalInstantObject) {
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active toLocaleString(JSTemporalInstantObject) */;
                return toLocaleString((JSTemporalInstantObject) arg0Value);
            }
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantToLocaleString.invalidReceiver(arg0Value);
            }
            // Reached only when the receiver fails instanceof yet JSGuards.isJSTemporalInstant
            // accepts it.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node}, arg0Value);
        }

        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantToLocaleString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantToLocaleStringNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Two-argument node (receiver and time-zone value) whose instant route converts argument 1
     * through a cached ToTemporalTimeZoneIdentifierNode. It has no profiles, so state_0_ holds
     * only route bits.
     */
    @GeneratedBy(TemporalInstantPrototypeBuiltins.JSTemporalInstantToZonedDateTimeISONode.class)
    public static final class JSTemporalInstantToZonedDateTimeISONodeGen extends TemporalInstantPrototypeBuiltins.JSTemporalInstantToZonedDateTimeISONode {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Cached identifier converter; null until the first Instant receiver specializes the node.
         */
        @Child private ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifier;

        private JSTemporalInstantToZonedDateTimeISONodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && 1 < argumentNodes.length ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node, argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue0 = state_0_;
            Object arg0Value = argument0Node.execute(frameValue);
            Object arg1Value = argument1Node.execute(frameValue);
            // Non-zero test suffices because only route bits are stored. A null converter, even
            // with bit 0 set, drops to the slow path.
            if (stateValue0 != 0) {
                if ((stateValue0 & 0b1) != 0 /* is-active toZonedDateTimeISO(JSTemporalInstantObject, Object, ToTemporalTimeZoneIdentifierNode) */ && arg0Value instanceof JSTemporalInstantObject) {
                    ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifierThis_ = toTimeZoneIdentifier;
                    if (toTimeZoneIdentifierThis_ != null) {
                        return toZonedDateTimeISO((JSTemporalInstantObject) arg0Value, arg1Value, toTimeZoneIdentifierThis_);
                    }
                }
                if ((stateValue0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalInstant(arg0Value))) {
                    return TemporalInstantPrototypeBuiltins.JSTemporalInstantToZonedDateTimeISONode.invalidReceiver(arg0Value, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value, arg1Value);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue0 = state_0_;

            // Adopts the converter, rejects null, fences and stores it, and only then sets the
            // bit, in the same order as the other cached routes.
            if (arg0Value instanceof JSTemporalInstantObject) {
                ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifierThis_ = (insert(ToTemporalTimeZoneIdentifierNodeGen.create()));
                Objects.requireNonNull(toTimeZoneIdentifierThis_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toTimeZoneIdentifier = toTimeZoneIdentifierThis_;
                this.state_0_ = stateValue0 = stateValue0 | 0b1 /* add-active toZonedDateTimeISO(JSTemporalInstantObject, Object, ToTemporalTimeZoneIdentifierNode) */;
                return toZonedDateTimeISO((JSTemporalInstantObject) arg0Value, arg1Value, toTimeZoneIdentifierThis_);
            }
            if (!(JSGuards.isJSTemporalInstant(arg0Value))) {
                this.state_0_ = stateValue0 = stateValue0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return TemporalInstantPrototypeBuiltins.JSTemporalInstantToZonedDateTimeISONode.invalidReceiver(arg0Value, arg1Value);
            }
            // Reached only when both tests reject the receiver; it reports both argument nodes and
            // values.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        /**
         * Static factory and the only way to build this node, since the constructor is private.
         */
        @NeverDefault
        public static TemporalInstantPrototypeBuiltins.JSTemporalInstantToZonedDateTimeISONode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalInstantToZonedDateTimeISONodeGen(context, builtin, argumentNodes);
        }

    }
}
