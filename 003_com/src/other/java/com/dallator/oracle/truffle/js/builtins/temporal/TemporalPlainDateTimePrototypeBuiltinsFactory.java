/*
 * Holds one node class per PlainDateTime prototype builtin, and each class sends a call down one
 * of two paths. A receiver that is a JSTemporalPlainDateTimeObject goes to the operation method
 * inherited from the parent builtin class, and any other receiver goes to invalidReceiver. Each
 * class keeps an int state_0_ whose low bits record which paths have been taken. execute tries
 * only those paths and otherwise leaves compiled code and calls executeAndSpecialize, which
 * creates and adopts the needed helper child nodes, sets the path's bit and runs it. In most
 * classes higher bits of the same int also hold inlined branch and condition profiles, so the path
 * tests mask the low two bits instead of testing the whole int.
 */
package com.dallator.oracle.truffle.js.builtins.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.Node.Child;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeAddSubNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeCalendarGetterNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeEquals;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeGetterNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeRoundNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToLocaleString;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToPlainDateNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToPlainTimeNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToString;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToZonedDateTimeNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeUntilSinceNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeWith;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeWithCalendarNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeWithPlainTimeNode;
import com.dallator.oracle.truffle.js.builtins.temporal.TemporalPlainDateTimePrototypeBuiltins.TemporalPlainDateTimePrototype;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.CreateDataPropertyNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferencePlainDateTimeWithRoundingNode;
import com.dallator.oracle.truffle.js.nodes.temporal.DifferencePlainDateTimeWithRoundingNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetRoundingIncrementOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetTemporalUnitNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNode;
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddDateTimeNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddDateTimeNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalCalendarDateFromFieldsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalCalendarDateFromFieldsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToFractionalSecondDigitsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalCalendarIdentifierNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateTimeNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateTimeNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalDurationObject;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainDateObject;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainDateTimeObject;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainTimeObject;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalZonedDateTimeObject;
import com.dallator.oracle.truffle.js.runtime.util.TemporalConstants;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Has no state or behaviour of its own and only groups the node classes. Callers reach each node
 * through its nested static create method, since every constructor is private.
 */
@GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.class)
public final class TemporalPlainDateTimePrototypeBuiltinsFactory {

    /**
     * Evaluates three argument nodes and, for a plain date-time receiver, calls
     * addDurationToOrSubtractDurationFromPlainDateTime with the other two values unconverted plus
     * three cached helpers and two inlined profiles. The sign given to create goes to the parent
     * constructor, and this class never reads it.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeAddSubNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeAddSubNodeGen extends JSTemporalPlainDateTimeAddSubNode {

        // Argument nodes in call order: index 0 is the receiver, and indexes 1 and 2 are passed on
        // as plain Object values. As @Child fields they are adopted into the tree, so their own
        // rewrites stay local to them.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;

        // Bit 0 marks the duration path as active and bit 1 the invalid-receiver path. By the
        // subUpdater offsets and widths below, bit 2 belongs to the branch profile and bits 3 and
        // 4 to the condition profile. The field is compilation-final, so compiled code folds its
        // value, and every change goes through an invalidation first.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Helpers cached for the duration path. They stay null until executeAndSpecialize first
        // sees a plain date-time receiver, and the fast path uses them only when all three are
        // non-null.
        @Child private ToTemporalDurationNode addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode_;
        @Child private TemporalGetOptionNode addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode_;
        @Child private TemporalAddDateTimeNode addDurationToOrSubtractDurationFromPlainDateTime_addDateTime_;

        // Gives the inlined profiles access to state_0_ through a method-handle lookup. This is
        // why the field is marked @UnsafeAccessedField even though only ordinary Java code in this
        // class writes its case bits.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeAddSubNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Inlined branch profile kept in one bit at offset 2 of state_0_, directly above the two
        // path bits, so it needs no separate child node or field.
        private static final InlinedBranchProfile INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_DATE_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeAddSubNode_UPDATER.subUpdater(2, 1)));
        // Inlined condition profile kept in two bits starting at offset 3 of state_0_. Because
        // profiles share the int, state_0_ can hold bits beyond the path bits, and execute tests
        // state_0 & 0b11 rather than state_0 != 0.
        private static final InlinedConditionProfile INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_DATE_TIME_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainDateTimeAddSubNode_UPDATER.subUpdater(3, 2)));

        // Copies up to three argument nodes. A null array or one shorter than three leaves the
        // matching fields null, while execute calls every field, so callers must supply all three.
        private JSTemporalPlainDateTimeAddSubNodeGen(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            super(context, builtin, sign);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.arguments2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        // Builds a new array on every call from the current child fields, in call order. Writing
        // into the returned array does not change which nodes this node runs.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_, arguments2_};
        }

        // Reads state_0_ once into a local so all tests in one call see the same bits. It then
        // evaluates the receiver and both other arguments, left to right, before any type test.
        // Their side effects therefore happen even when the receiver turns out to be invalid.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            Object arg2Value_ = arguments2_.execute(frameValue);
            // Neither path bit set means nothing has been specialized yet, so the call goes
            // straight to the slow path. The mask ignores the profile bits from offset 2 upward.
            if ((state_0 & 0b11) != 0 /* is-active addDurationToOrSubtractDurationFromPlainDateTime(JSTemporalPlainDateTimeObject, Object, Object, ToTemporalDurationNode, TemporalGetOptionNode, TemporalAddDateTimeNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object, Object) */) {
                // The instanceof test repeats the path's guard. A set bit only says this path was
                // taken once, and a later receiver of another type must not be cast here.
                if ((state_0 & 0b1) != 0 /* is-active addDurationToOrSubtractDurationFromPlainDateTime(JSTemporalPlainDateTimeObject, Object, Object, ToTemporalDurationNode, TemporalGetOptionNode, TemporalAddDateTimeNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    {
                        // Each cached helper is read into a local and checked for null. If any is
                        // still missing, the call falls through to specialization instead of
                        // passing null into the operation.
                        ToTemporalDurationNode addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode__ = this.addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode_;
                        if (addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode__ != null) {
                            TemporalGetOptionNode addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode__ = this.addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode_;
                            if (addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode__ != null) {
                                TemporalAddDateTimeNode addDurationToOrSubtractDurationFromPlainDateTime_addDateTime__ = this.addDurationToOrSubtractDurationFromPlainDateTime_addDateTime_;
                                if (addDurationToOrSubtractDurationFromPlainDateTime_addDateTime__ != null) {
                                    // The two profiles are static singletons that locate their
                                    // bits inside this node's state_0_, so handing them over
                                    // allocates nothing per call.
                                    return addDurationToOrSubtractDurationFromPlainDateTime(arg0Cast0_, arg1Value_, arg2Value_, addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode__, addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode__, addDurationToOrSubtractDurationFromPlainDateTime_addDateTime__, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_DATE_TIME_ERROR_BRANCH_, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_DATE_TIME_OPTION_UNDEFINED_);
                                }
                            }
                        }
                    }
                }
                // Takes the invalid-receiver path only when its bit is set and the guard confirms
                // the receiver is not a plain date-time. A plain date-time receiver that reached
                // this point falls through and respecializes instead.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            // No active path accepted these values. Compiled code was built for the old state_0_,
            // so it is invalidated and execution continues in the interpreter before the state
            // changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        // Picks the path for values that were already evaluated, records it in state_0_ and runs
        // it, without evaluating the argument nodes again. Example: at state 0b00 a plain
        // date-time receiver creates the three helpers, sets the state to 0b01 and returns the
        // operation's result. A later string receiver adds 0b10, and the state becomes 0b11.
        private JSTemporalPlainDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // super.insert adopts the new helper as a child of this node before it is cached.
                // The helper therefore has its parent set and takes part in tree operations like
                // any other child.
                ToTemporalDurationNode addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode__ = (ToTemporalDurationNode) super.insert((ToTemporalDurationNodeGen.create()));
                // A null helper cannot be cached, because a null field is how the fast path
                // recognizes a cache that is not yet set. A null from the factory therefore fails
                // here with this message.
                Objects.requireNonNull(addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The store-store fence orders the writes that built and adopted the helper before
                // the field write that publishes it. Another thread that sees the field non-null
                // then sees a fully set up node.
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode_ = addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode__;
                TemporalGetOptionNode addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode__ = (TemporalGetOptionNode) super.insert((TemporalGetOptionNodeGen.create()));
                Objects.requireNonNull(addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode_ = addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode__;
                TemporalAddDateTimeNode addDurationToOrSubtractDurationFromPlainDateTime_addDateTime__ = (TemporalAddDateTimeNode) super.insert((TemporalAddDateTimeNodeGen.create()));
                Objects.requireNonNull(addDurationToOrSubtractDurationFromPlainDateTime_addDateTime__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainDateTime_addDateTime_ = addDurationToOrSubtractDurationFromPlainDateTime_addDateTime__;
                // The path bit is set only after all three helpers are stored. A reader that sees
                // the bit still goes through the null checks in execute, so it never uses a helper
                // that is not yet visible.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active addDurationToOrSubtractDurationFromPlainDateTime(JSTemporalPlainDateTimeObject, Object, Object, ToTemporalDurationNode, TemporalGetOptionNode, TemporalAddDateTimeNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return addDurationToOrSubtractDurationFromPlainDateTime(arg0Cast0_, arg1Value, arg2Value, addDurationToOrSubtractDurationFromPlainDateTime_toTemporalDurationNode__, addDurationToOrSubtractDurationFromPlainDateTime_getOptionNode__, addDurationToOrSubtractDurationFromPlainDateTime_addDateTime__, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_DATE_TIME_ERROR_BRANCH_, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_DATE_TIME_OPTION_UNDEFINED_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value, arg2Value);
            } else {
                // Reached only when the guard reports a plain date-time for a value that is not a
                // JSTemporalPlainDateTimeObject. The exception carries the three argument nodes
                // and the values they produced.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_, arguments2_}, arg0Value, arg1Value, arg2Value);
            }
        }

        // The only way to build this node. @NeverDefault tells callers that cache it that the
        // result is never null. context, builtin and sign are handed on unchanged.
        @NeverDefault
        public static JSTemporalPlainDateTimeAddSubNode create(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeAddSubNodeGen(context, builtin, sign, arguments);
        }

    }

    /**
     * Evaluates one argument, the receiver. A plain date-time receiver goes to calendarId with one
     * cached calendar-identifier helper, and both paths are declared to yield a TruffleString. Any
     * other receiver goes to invalidReceiver.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeCalendarGetterNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeCalendarGetterNodeGen extends JSTemporalPlainDateTimeCalendarGetterNode {

        // The receiver node, and the only argument this builtin evaluates.
        @Child private JavaScriptNode arguments0_;

        // Bit 0 marks the calendarId path and bit 1 the invalid-receiver path. No profile shares
        // this int, so it needs neither an updater nor @UnsafeAccessedField, and a zero value
        // means the node has never run.
        @CompilationFinal private int state_0_;

        // Helper cached for calendarId. It stays null until the first plain date-time receiver
        // reaches executeAndSpecialize.
        @Child private ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier_;

        // A null or empty arguments array leaves arguments0_ null, but execute calls it
        // unconditionally, so callers must pass the receiver node.
        private JSTemporalPlainDateTimeCalendarGetterNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        // Returns a fresh one-element array holding the receiver node.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // With no profile bits in the int, any non-zero value means at least one path is
            // active, so the simpler test is enough here.
            if (state_0 != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-active calendarId(JSTemporalPlainDateTimeObject, ToTemporalCalendarIdentifierNode) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    // The helper is read once and null-checked. A set bit with a null helper falls
                    // through to specialization instead of calling calendarId with null.
                    ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier__ = this.calendarId_toCalendarIdentifier_;
                    if (calendarId_toCalendarIdentifier__ != null) {
                        return calendarId(arg0Cast0_, calendarId_toCalendarIdentifier__);
                    }
                }
                // Checks the guard again as well as the bit, so a plain date-time receiver never
                // lands in invalidReceiver.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_);
                }
            }
            // Leaves compiled code, which assumed the current state_0_, before
            // executeAndSpecialize changes it.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        // Declared to return TruffleString because both paths do. execute widens the result to
        // Object.
        private TruffleString executeAndSpecialize(Object arg0Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // Uses the static create on the helper type itself and adopts the result through
                // super.insert before caching it.
                ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier__ = (ToTemporalCalendarIdentifierNode) super.insert((ToTemporalCalendarIdentifierNode.create()));
                Objects.requireNonNull(calendarId_toCalendarIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.calendarId_toCalendarIdentifier_ = calendarId_toCalendarIdentifier__;
                // Example: the first call with a plain date-time moves the state from 0 to 0b01. A
                // later call with undefined finds bit 1 clear, comes back here, and leaves the
                // state at 0b11.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active calendarId(JSTemporalPlainDateTimeObject, ToTemporalCalendarIdentifierNode) */;
                return calendarId(arg0Cast0_, calendarId_toCalendarIdentifier__);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object) */;
                return invalidReceiver(arg0Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver. It
                // reports the receiver node and its value.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_}, arg0Value);
            }
        }

        // Single construction point for this node, whose result is never null.
        @NeverDefault
        public static JSTemporalPlainDateTimeCalendarGetterNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeCalendarGetterNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Compares a plain date-time receiver with a second value in two ways. equalsOtherObj is used
     * when the second value is already a JSTemporalPlainDateTimeObject, and equalsGeneric when the
     * guard says it is not a plain date-time, in which case a ToTemporalDateTimeNode is also
     * passed. Both paths share one calendar-identifier child, and the declared result is boolean.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeEquals.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeEqualsNodeGen extends JSTemporalPlainDateTimeEquals {

        // Receiver node followed by the node for the value being compared.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;

        // Bit 0 marks equalsOtherObj, bit 1 equalsGeneric and bit 2 invalidReceiver. There are no
        // profiles, so all bits are path bits, and state 0b111 means every path has been seen.
        @CompilationFinal private int state_0_;

        // Shared by both comparison paths. Whichever path is specialized first creates this node,
        // and the other reuses it, so at most one instance is made per node. Because null marks it
        // as not yet created, it may never hold a null value.
        @Child private ToTemporalCalendarIdentifierNode toCalendarIdentifier;
        // Only equalsGeneric uses this converter. equalsOtherObj receives a value that is already
        // a plain date-time object.
        @Child private ToTemporalDateTimeNode equalsGeneric_toTemporalDateTime_;

        // Stores the first two argument nodes. A missing entry leaves its field null, which
        // execute does not allow.
        private JSTemporalPlainDateTimeEqualsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        // Returns a fresh array with the receiver node and the compared-value node.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        // Evaluates the receiver and then the compared value before any test. The compared value's
        // side effects therefore happen even for an invalid receiver.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            if (state_0 != 0 /* is-active */) {
                // Tests both comparison bits together so the receiver is cast once for whichever
                // comparison path applies.
                if ((state_0 & 0b11) != 0 /* is-active equalsOtherObj(JSTemporalPlainDateTimeObject, JSTemporalPlainDateTimeObject, ToTemporalCalendarIdentifierNode) || equalsGeneric(JSTemporalPlainDateTimeObject, Object, ToTemporalDateTimeNode, ToTemporalCalendarIdentifierNode) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    // The fast comparison needs its bit and a compared value that is already a
                    // plain date-time object.
                    if ((state_0 & 0b1) != 0 /* is-active equalsOtherObj(JSTemporalPlainDateTimeObject, JSTemporalPlainDateTimeObject, ToTemporalCalendarIdentifierNode) */ && arg1Value_ instanceof JSTemporalPlainDateTimeObject) {
                        JSTemporalPlainDateTimeObject arg1Cast0_ = (JSTemporalPlainDateTimeObject) arg1Value_;
                        // Reads the shared helper. It is non-null once either comparison path has
                        // been specialized.
                        ToTemporalCalendarIdentifierNode equalsOtherObj_toCalendarIdentifier__ = this.toCalendarIdentifier;
                        if (equalsOtherObj_toCalendarIdentifier__ != null) {
                            return equalsOtherObj(arg0Cast0_, arg1Cast0_, equalsOtherObj_toCalendarIdentifier__);
                        }
                    }
                    // equalsGeneric is taken only when its bit is set, both helpers exist, and the
                    // compared value fails the plain date-time guard. Because of that guard, the
                    // two comparison paths never both claim the same value.
                    if ((state_0 & 0b10) != 0 /* is-active equalsGeneric(JSTemporalPlainDateTimeObject, Object, ToTemporalDateTimeNode, ToTemporalCalendarIdentifierNode) */) {
                        ToTemporalDateTimeNode equalsGeneric_toTemporalDateTime__ = this.equalsGeneric_toTemporalDateTime_;
                        if (equalsGeneric_toTemporalDateTime__ != null) {
                            ToTemporalCalendarIdentifierNode equalsGeneric_toCalendarIdentifier__ = this.toCalendarIdentifier;
                            if (equalsGeneric_toCalendarIdentifier__ != null) {
                                // Example: at state 0b10 a compared value that is a plain
                                // date-time object skips the bit-0 branch, fails this guard and
                                // respecializes, and the state becomes 0b11.
                                if (!JSGuards.isJSTemporalPlainDateTime(arg1Value_)) {
                                    return equalsGeneric(arg0Cast0_, arg1Value_, equalsGeneric_toTemporalDateTime__, equalsGeneric_toCalendarIdentifier__);
                                }
                            }
                        }
                    }
                }
                // Uses bit 2 here, because this class places invalidReceiver third.
                if ((state_0 & 0b100) != 0 /* is-active invalidReceiver(Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            // Leaves compiled code before the shared helper or the state is changed.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        // Chooses among the three paths for the already-evaluated pair and records the choice in
        // state_0_. It returns a primitive boolean, which execute boxes.
        private boolean executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                if (arg1Value instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg1Cast0_ = (JSTemporalPlainDateTimeObject) arg1Value;
                    // Reuses the shared helper when equalsGeneric already made it, and creates one
                    // only when the field is still null.
                    ToTemporalCalendarIdentifierNode equalsOtherObj_toCalendarIdentifier__ = this.toCalendarIdentifier;
                    if (equalsOtherObj_toCalendarIdentifier__ == null) {
                        equalsOtherObj_toCalendarIdentifier__ = super.insert(ToTemporalCalendarIdentifierNode.create());
                        if (equalsOtherObj_toCalendarIdentifier__ == null) {
                            // The shared cache cannot accept null, because null means "not
                            // created"; storing it would make every later call rebuild it. The
                            // code throws IllegalStateException instead.
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                        // Fences so the adopted helper is fully visible before the shared field
                        // publishes it.
                        VarHandle.storeStoreFence();
                        this.toCalendarIdentifier = equalsOtherObj_toCalendarIdentifier__;
                    }
                    this.state_0_ = state_0 = state_0 | 0b1 /* add-active equalsOtherObj(JSTemporalPlainDateTimeObject, JSTemporalPlainDateTimeObject, ToTemporalCalendarIdentifierNode) */;
                    return equalsOtherObj(arg0Cast0_, arg1Cast0_, equalsOtherObj_toCalendarIdentifier__);
                } else if (!JSGuards.isJSTemporalPlainDateTime(arg1Value)) {
                    // A new converter is created and adopted on each pass through this branch,
                    // while the shared calendar helper is kept if it already exists.
                    ToTemporalDateTimeNode equalsGeneric_toTemporalDateTime__ = (ToTemporalDateTimeNode) super.insert((ToTemporalDateTimeNodeGen.create()));
                    Objects.requireNonNull(equalsGeneric_toTemporalDateTime__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.equalsGeneric_toTemporalDateTime_ = equalsGeneric_toTemporalDateTime__;
                    // Same reuse rule as above: the calendar helper made by equalsOtherObj serves
                    // this path too.
                    ToTemporalCalendarIdentifierNode equalsGeneric_toCalendarIdentifier__ = this.toCalendarIdentifier;
                    if (equalsGeneric_toCalendarIdentifier__ == null) {
                        equalsGeneric_toCalendarIdentifier__ = super.insert(ToTemporalCalendarIdentifierNode.create());
                        if (equalsGeneric_toCalendarIdentifier__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                        VarHandle.storeStoreFence();
                        this.toCalendarIdentifier = equalsGeneric_toCalendarIdentifier__;
                    }
                    // Sets bit 1 only after both helpers are stored, so the fast path never sees
                    // the bit with a helper that is not yet visible.
                    this.state_0_ = state_0 = state_0 | 0b10 /* add-active equalsGeneric(JSTemporalPlainDateTimeObject, Object, ToTemporalDateTimeNode, ToTemporalCalendarIdentifierNode) */;
                    return equalsGeneric(arg0Cast0_, arg1Value, equalsGeneric_toTemporalDateTime__, equalsGeneric_toCalendarIdentifier__);
                } else {
                    // The receiver is a plain date-time object, but the compared value is counted
                    // as a plain date-time by the guard without being a
                    // JSTemporalPlainDateTimeObject, so neither comparison path accepts it.
                    throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_}, arg0Value, arg1Value);
                }
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver outside the guard goes to invalidReceiver with the compared value
                // still passed along.
                this.state_0_ = state_0 = state_0 | 0b100 /* add-active invalidReceiver(Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver itself.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_}, arg0Value, arg1Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeEquals create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeEqualsNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Evaluates the receiver and, for a plain date-time, calls dateTimeGetter with a cached
     * TruffleString equality node and an inlined condition profile. The
     * TemporalPlainDateTimePrototype value given to create goes to the parent constructor, and
     * this class never reads it. The declared result is Object.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeGetterNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeGetterNodeGen extends JSTemporalPlainDateTimeGetterNode {

        @Child private JavaScriptNode arguments0_;

        // Bits 0 and 1 are the path bits. Bits 2 and 3 hold the condition profile, which is why
        // this field carries @UnsafeAccessedField and execute masks with 0b11.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Equality node cached for dateTimeGetter and created on the first plain date-time
        // receiver.
        @Child private TruffleString.EqualNode dateTimeGetter_equalNode_;

        // Updater over state_0_ that the inlined profile uses to read and write its own bits.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeGetterNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Two-bit condition profile at offset 2. With no branch profile in this class, it sits
        // directly above the path bits.
        private static final InlinedConditionProfile INLINED_DATE_TIME_GETTER_ISO_CALENDAR_PROFILE_ = InlinedConditionProfile.inline(InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainDateTimeGetterNode_UPDATER.subUpdater(2, 2)));

        // Hands the property to the parent constructor along with context and builtin, and keeps
        // only the receiver node here.
        private JSTemporalPlainDateTimeGetterNodeGen(JSContext context, JSBuiltin builtin, TemporalPlainDateTimePrototype property, JavaScriptNode[] arguments) {
            super(context, builtin, property);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        // Fresh one-element array with the receiver node.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        // Reads state_0_ into a local once and evaluates the receiver before any test.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // Masks out the profile bits. Example: state 0b0101 gives 0b01, so only the getter
            // path is active.
            if ((state_0 & 0b11) != 0 /* is-active dateTimeGetter(JSTemporalPlainDateTimeObject, TruffleString.EqualNode, InlinedConditionProfile) || invalidReceiver(Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active dateTimeGetter(JSTemporalPlainDateTimeObject, TruffleString.EqualNode, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    TruffleString.EqualNode dateTimeGetter_equalNode__ = this.dateTimeGetter_equalNode_;
                    // Calls dateTimeGetter only once the equality node has been published, and
                    // otherwise falls through to specialization.
                    if (dateTimeGetter_equalNode__ != null) {
                        return dateTimeGetter(arg0Cast0_, dateTimeGetter_equalNode__, INLINED_DATE_TIME_GETTER_ISO_CALENDAR_PROFILE_);
                    }
                }
                // Takes invalidReceiver only if its bit is set and the guard rejects the receiver.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_);
                }
            }
            // Invalidates compiled code built for the current state before specialization changes
            // it.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        // Declared to return Object, matching execute, because that is dateTimeGetter's declared
        // result.
        private Object executeAndSpecialize(Object arg0Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // Creates the equality node through its static create and adopts it with
                // super.insert before caching.
                TruffleString.EqualNode dateTimeGetter_equalNode__ = (TruffleString.EqualNode) super.insert((TruffleString.EqualNode.create()));
                Objects.requireNonNull(dateTimeGetter_equalNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.dateTimeGetter_equalNode_ = dateTimeGetter_equalNode__;
                // Publishes the path bit after the child field, so the fast path finds the node or
                // falls through its null check.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active dateTimeGetter(JSTemporalPlainDateTimeObject, TruffleString.EqualNode, InlinedConditionProfile) */;
                return dateTimeGetter(arg0Cast0_, dateTimeGetter_equalNode__, INLINED_DATE_TIME_GETTER_ISO_CALENDAR_PROFILE_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object) */;
                return invalidReceiver(arg0Value);
            } else {
                // Reached only when the guard counts the receiver as a plain date-time while
                // instanceof does not.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_}, arg0Value);
            }
        }

        // Single construction point. The property argument is forwarded, not stored here.
        @NeverDefault
        public static JSTemporalPlainDateTimeGetterNode create(JSContext context, JSBuiltin builtin, TemporalPlainDateTimePrototype property, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeGetterNodeGen(context, builtin, property, arguments);
        }

    }

    /**
     * Rounds a plain date-time receiver through round, which receives the second value
     * unconverted, four cached helpers and two inlined profiles. The helpers are a string-equality
     * node, an option reader, a smallest-unit reader and a rounding-increment reader. The declared
     * result is a JSTemporalPlainDateTimeObject.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeRoundNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeRoundNodeGen extends JSTemporalPlainDateTimeRoundNode {

        // Receiver node and the node for the second value, which round receives as an Object.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;

        // Bits 0 and 1 are the path bits, bit 2 the branch profile and bits 3 and 4 the condition
        // profile, following the same layout as the add and subtract node.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Four helpers for round. They are created together on the first plain date-time receiver
        // and stay null before that.
        @Child private TruffleString.EqualNode round_equalNode_;
        @Child private TemporalGetOptionNode round_getOptionNode_;
        @Child private GetTemporalUnitNode round_getSmallestUnit_;
        @Child private GetRoundingIncrementOptionNode round_getRoundingIncrementOption_;

        // Method-handle based access to state_0_ for the two inlined profiles declared next.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeRoundNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Branch profile in the single bit at offset 2.
        private static final InlinedBranchProfile INLINED_ROUND_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeRoundNode_UPDATER.subUpdater(2, 1)));
        // Condition profile in the two bits from offset 3 upward.
        private static final InlinedConditionProfile INLINED_ROUND_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainDateTimeRoundNode_UPDATER.subUpdater(3, 2)));

        // Stores up to two argument nodes. Either one left null would make execute fail, since
        // both are always evaluated.
        private JSTemporalPlainDateTimeRoundNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        // Fresh two-element array with the receiver and second-value nodes.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        // Evaluates both arguments before testing state, so the second value's side effects happen
        // on every path.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            // Ignores the profile bits: a state such as 0b11001 still reads as only the rounding
            // path being active.
            if ((state_0 & 0b11) != 0 /* is-active round(JSTemporalPlainDateTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active round(JSTemporalPlainDateTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    // round is called only when all four helpers are non-null. Any one missing
                    // sends the call to specialization, which creates all four again.
                    TruffleString.EqualNode round_equalNode__ = this.round_equalNode_;
                    if (round_equalNode__ != null) {
                        TemporalGetOptionNode round_getOptionNode__ = this.round_getOptionNode_;
                        if (round_getOptionNode__ != null) {
                            GetTemporalUnitNode round_getSmallestUnit__ = this.round_getSmallestUnit_;
                            if (round_getSmallestUnit__ != null) {
                                GetRoundingIncrementOptionNode round_getRoundingIncrementOption__ = this.round_getRoundingIncrementOption_;
                                if (round_getRoundingIncrementOption__ != null) {
                                    return round(arg0Cast0_, arg1Value_, round_equalNode__, round_getOptionNode__, round_getSmallestUnit__, round_getRoundingIncrementOption__, INLINED_ROUND_ERROR_BRANCH_, INLINED_ROUND_OPTION_UNDEFINED_);
                                }
                            }
                        }
                    }
                }
                // Rejects plain date-time receivers from this path through the guard, even if bit
                // 1 is set.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            // Leaves compiled code before the state or the helpers change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        // Creates the helpers in a fixed order: equality, option, smallest unit, then increment.
        // Each is adopted, checked for null, fenced and stored before the next is made, and the
        // path bit goes on last.
        private JSTemporalPlainDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // The equality node comes from the TruffleString factory and is adopted into this
                // node before being cached.
                TruffleString.EqualNode round_equalNode__ = (TruffleString.EqualNode) super.insert((TruffleString.EqualNode.create()));
                Objects.requireNonNull(round_equalNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.round_equalNode_ = round_equalNode__;
                TemporalGetOptionNode round_getOptionNode__ = (TemporalGetOptionNode) super.insert((TemporalGetOptionNodeGen.create()));
                Objects.requireNonNull(round_getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.round_getOptionNode_ = round_getOptionNode__;
                GetTemporalUnitNode round_getSmallestUnit__ = (GetTemporalUnitNode) super.insert((GetTemporalUnitNodeGen.create()));
                Objects.requireNonNull(round_getSmallestUnit__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.round_getSmallestUnit_ = round_getSmallestUnit__;
                GetRoundingIncrementOptionNode round_getRoundingIncrementOption__ = (GetRoundingIncrementOptionNode) super.insert((GetRoundingIncrementOptionNodeGen.create()));
                Objects.requireNonNull(round_getRoundingIncrementOption__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.round_getRoundingIncrementOption_ = round_getRoundingIncrementOption__;
                // Setting bit 0 after all four stores means a reader that sees the bit finds every
                // helper or falls through a null check.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active round(JSTemporalPlainDateTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, GetTemporalUnitNode, GetRoundingIncrementOptionNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return round(arg0Cast0_, arg1Value, round_equalNode__, round_getOptionNode__, round_getSmallestUnit__, round_getRoundingIncrementOption__, INLINED_ROUND_ERROR_BRANCH_, INLINED_ROUND_OPTION_UNDEFINED_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver outside the guard sets bit 1 and goes to invalidReceiver with the
                // second value.
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value);
            } else {
                // Reached only when instanceof and the guard disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_}, arg0Value, arg1Value);
            }
        }

        // Single construction point, and it never returns null.
        @NeverDefault
        public static JSTemporalPlainDateTimeRoundNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeRoundNodeGen(context, builtin, arguments);
        }

    }

    /**
     * The simplest pair of paths in this group: the plain date-time path needs no cached helper
     * and no profile, so specializing it only sets a bit before calling toLocaleString. The
     * declared result is Object.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToLocaleString.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeToLocaleStringNodeGen extends JSTemporalPlainDateTimeToLocaleString {

        // Receiver node, and the only argument this builtin evaluates.
        @Child private JavaScriptNode arguments0_;

        // Bit 0 marks toLocaleString and bit 1 invalidReceiver. Nothing else lives in this int, so
        // it is a plain compilation-final field without an updater.
        @CompilationFinal private int state_0_;

        // A missing receiver node leaves the field null, which execute does not allow.
        private JSTemporalPlainDateTimeToLocaleStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        // Fresh one-element array with the receiver node.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // Zero means this node has never been specialized, so the call goes directly to the
            // slow path.
            if (state_0 != 0 /* is-active */) {
                // No null checks are needed on this path because it has no cache to publish.
                if ((state_0 & 0b1) != 0 /* is-active toLocaleString(JSTemporalPlainDateTimeObject) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    return toLocaleString(arg0Cast0_);
                }
                // The guard check keeps plain date-time receivers away from invalidReceiver even
                // when bit 1 is set.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_);
                }
            }
            // Invalidates compiled code before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        // Declared to return Object because that is toLocaleString's declared result.
        private Object executeAndSpecialize(Object arg0Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // Example: the first call with a plain date-time moves the state from 0 to 0b01
                // and calls toLocaleString at once. Later plain date-time receivers are handled in
                // execute without coming back here.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active toLocaleString(JSTemporalPlainDateTimeObject) */;
                return toLocaleString(arg0Cast0_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object) */;
                return invalidReceiver(arg0Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_}, arg0Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeToLocaleString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeToLocaleStringNodeGen(context, builtin, arguments);
        }

    }

    /**
     * For a plain date-time receiver, calls toPlainDate with an inlined branch profile and no
     * cached helper, and the declared result is a JSTemporalPlainDateObject. Other receivers go to
     * invalidReceiver.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToPlainDateNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeToPlainDateNodeGen extends JSTemporalPlainDateTimeToPlainDateNode {

        // Receiver node, and the only argument.
        @Child private JavaScriptNode arguments0_;

        // Bits 0 and 1 are path bits and bit 2 is the branch profile. The profile writes through
        // the updater, hence @UnsafeAccessedField.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Updater giving the inlined branch profile access to state_0_.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeToPlainDateNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // One-bit branch profile at offset 2, directly above the path bits.
        private static final InlinedBranchProfile INLINED_TO_PLAIN_DATE_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeToPlainDateNode_UPDATER.subUpdater(2, 1)));

        // Stores the receiver node if the array holds one, and null otherwise.
        private JSTemporalPlainDateTimeToPlainDateNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        // Fresh one-element array with the receiver node.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // The mask keeps the profile bit from counting as an active path. Example: state 0b100
            // has no path bit, so the call goes to specialization.
            if ((state_0 & 0b11) != 0 /* is-active toPlainDate(JSTemporalPlainDateTimeObject, InlinedBranchProfile) || invalidReceiver(Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active toPlainDate(JSTemporalPlainDateTimeObject, InlinedBranchProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    // The path has no cached children, so it can call toPlainDate as soon as the
                    // bit and the type match.
                    return toPlainDate(arg0Cast0_, INLINED_TO_PLAIN_DATE_ERROR_BRANCH_);
                }
                // Sends non-plain-date-time receivers to invalidReceiver once that path has been
                // recorded.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_);
                }
            }
            // Drops to the interpreter and invalidates before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        // Declared as JSTemporalPlainDateObject because both paths are declared to return that
        // type.
        private JSTemporalPlainDateObject executeAndSpecialize(Object arg0Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // With no helpers to publish, the bit is set right away and the operation runs in
                // the same call.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active toPlainDate(JSTemporalPlainDateTimeObject, InlinedBranchProfile) */;
                return toPlainDate(arg0Cast0_, INLINED_TO_PLAIN_DATE_ERROR_BRANCH_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver that fails the guard records bit 1 and goes to invalidReceiver.
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object) */;
                return invalidReceiver(arg0Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_}, arg0Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeToPlainDateNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeToPlainDateNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same shape as the date conversion node, but it calls toPlainTime and its declared result is
     * a JSTemporalPlainTimeObject. Only an inlined branch profile is passed, and no helper node is
     * cached.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToPlainTimeNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeToPlainTimeNodeGen extends JSTemporalPlainDateTimeToPlainTimeNode {

        // Receiver node, and the only argument.
        @Child private JavaScriptNode arguments0_;

        // Bits 0 and 1 mark the two paths and bit 2 belongs to the branch profile, so tests mask
        // with 0b11.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Updater over state_0_ used by the inlined profile.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeToPlainTimeNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // One-bit branch profile at offset 2.
        private static final InlinedBranchProfile INLINED_TO_PLAIN_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeToPlainTimeNode_UPDATER.subUpdater(2, 1)));

        // Keeps the receiver node, or null if the array is null or empty.
        private JSTemporalPlainDateTimeToPlainTimeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        // Fresh one-element array with the receiver node.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // Skips path dispatch when no path bit is set, ignoring bit 2.
            if ((state_0 & 0b11) != 0 /* is-active toPlainTime(JSTemporalPlainDateTimeObject, InlinedBranchProfile) || invalidReceiver(Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active toPlainTime(JSTemporalPlainDateTimeObject, InlinedBranchProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    // No cache guards this path. The bit and the instanceof test are the only
                    // conditions for the call.
                    return toPlainTime(arg0Cast0_, INLINED_TO_PLAIN_TIME_ERROR_BRANCH_);
                }
                // Bit 1 plus a failing guard leads to invalidReceiver.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_);
                }
            }
            // Leaves compiled code before state_0_ is rewritten.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        // Declared to return JSTemporalPlainTimeObject, as both paths are.
        private JSTemporalPlainTimeObject executeAndSpecialize(Object arg0Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // Example: state 0b100 (profile bit only) with a plain date-time receiver becomes
                // 0b101, and toPlainTime runs in this call.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active toPlainTime(JSTemporalPlainDateTimeObject, InlinedBranchProfile) */;
                return toPlainTime(arg0Cast0_, INLINED_TO_PLAIN_TIME_ERROR_BRANCH_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object) */;
                return invalidReceiver(arg0Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_}, arg0Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeToPlainTimeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeToPlainTimeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Formats a plain date-time receiver through toString, which receives the second value
     * unconverted, four cached helpers and two inlined profiles. The helpers are a string-equality
     * node, an option reader, a fractional-second-digits reader and a smallest-unit reader. The
     * declared result is a TruffleString.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToString.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeToStringNodeGen extends JSTemporalPlainDateTimeToString {

        // Receiver node and the node for the second value, which is passed on as is.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;

        // Bits 0 and 1 are path bits, bit 2 the branch profile, and bits 3 and 4 the condition
        // profile.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // The four helpers for toString, all created in one specialization pass and null before
        // it.
        @Child private TruffleString.EqualNode toString_equalNode_;
        @Child private TemporalGetOptionNode toString_getOptionNode_;
        @Child private ToFractionalSecondDigitsNode toString_toFractionalSecondDigitsNode_;
        @Child private GetTemporalUnitNode toString_getSmallestUnit_;

        // Updater through which both inlined profiles reach state_0_.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeToString_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Branch profile bit at offset 2.
        private static final InlinedBranchProfile INLINED_TO_STRING_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeToString_UPDATER.subUpdater(2, 1)));
        // Two-bit condition profile at offset 3.
        private static final InlinedConditionProfile INLINED_TO_STRING_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainDateTimeToString_UPDATER.subUpdater(3, 2)));

        // Stores up to two argument nodes. Both must be present, since execute evaluates both.
        private JSTemporalPlainDateTimeToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        // Fresh two-element array in call order.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        // Both arguments are evaluated before any state test, so evaluation order is the same on
        // every path.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            // Masks out profile bits so only the two path bits decide whether dispatch is tried.
            if ((state_0 & 0b11) != 0 /* is-active toString(JSTemporalPlainDateTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, ToFractionalSecondDigitsNode, GetTemporalUnitNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active toString(JSTemporalPlainDateTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, ToFractionalSecondDigitsNode, GetTemporalUnitNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    TruffleString.EqualNode toString_equalNode__ = this.toString_equalNode_;
                    // Four nested null checks: toString is called only when every helper has been
                    // published.
                    if (toString_equalNode__ != null) {
                        TemporalGetOptionNode toString_getOptionNode__ = this.toString_getOptionNode_;
                        if (toString_getOptionNode__ != null) {
                            ToFractionalSecondDigitsNode toString_toFractionalSecondDigitsNode__ = this.toString_toFractionalSecondDigitsNode_;
                            if (toString_toFractionalSecondDigitsNode__ != null) {
                                GetTemporalUnitNode toString_getSmallestUnit__ = this.toString_getSmallestUnit_;
                                if (toString_getSmallestUnit__ != null) {
                                    return toString(arg0Cast0_, arg1Value_, toString_equalNode__, toString_getOptionNode__, toString_toFractionalSecondDigitsNode__, toString_getSmallestUnit__, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
                                }
                            }
                        }
                    }
                }
                // Bit 1 plus a receiver that fails the guard leads to invalidReceiver.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            // Invalidates compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        // Declared as TruffleString because both paths return one.
        private TruffleString executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // Helpers are built in a fixed order, equality then option then fractional digits
                // then smallest unit, and each is fenced before its field is written.
                TruffleString.EqualNode toString_equalNode__ = (TruffleString.EqualNode) super.insert((TruffleString.EqualNode.create()));
                Objects.requireNonNull(toString_equalNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_equalNode_ = toString_equalNode__;
                TemporalGetOptionNode toString_getOptionNode__ = (TemporalGetOptionNode) super.insert((TemporalGetOptionNodeGen.create()));
                Objects.requireNonNull(toString_getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_getOptionNode_ = toString_getOptionNode__;
                ToFractionalSecondDigitsNode toString_toFractionalSecondDigitsNode__ = (ToFractionalSecondDigitsNode) super.insert((ToFractionalSecondDigitsNodeGen.create()));
                Objects.requireNonNull(toString_toFractionalSecondDigitsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_toFractionalSecondDigitsNode_ = toString_toFractionalSecondDigitsNode__;
                GetTemporalUnitNode toString_getSmallestUnit__ = (GetTemporalUnitNode) super.insert((GetTemporalUnitNodeGen.create()));
                Objects.requireNonNull(toString_getSmallestUnit__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_getSmallestUnit_ = toString_getSmallestUnit__;
                // The path bit is written after all four fields, so a reader that sees the bit
                // also finds the helpers or falls through.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active toString(JSTemporalPlainDateTimeObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, ToFractionalSecondDigitsNode, GetTemporalUnitNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return toString(arg0Cast0_, arg1Value, toString_equalNode__, toString_getOptionNode__, toString_toFractionalSecondDigitsNode__, toString_getSmallestUnit__, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver outside the guard records bit 1.
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_}, arg0Value, arg1Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeToString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeToStringNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Evaluates three arguments and, for a plain date-time receiver, calls toZonedDateTime with
     * the other two values unconverted, three cached helpers and two profiles. The helpers are a
     * time-zone-identifier converter, a string-equality node and an option reader. The declared
     * result is a JSTemporalZonedDateTimeObject.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeToZonedDateTimeNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeToZonedDateTimeNodeGen extends JSTemporalPlainDateTimeToZonedDateTimeNode {

        // Receiver node followed by two value nodes, all evaluated on every call.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;

        // Bits 0 and 1 are path bits, bit 2 the branch profile, and bits 3 and 4 the condition
        // profile.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Helpers for toZonedDateTime. They are null until the first plain date-time receiver and
        // then set in the order declared.
        @Child private ToTemporalTimeZoneIdentifierNode toZonedDateTime_toTimeZoneIdentifier_;
        @Child private TruffleString.EqualNode toZonedDateTime_equalNode_;
        @Child private TemporalGetOptionNode toZonedDateTime_getOptionNode_;

        // Updater giving the two inlined profiles access to state_0_.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeToZonedDateTimeNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Branch profile in bit 2.
        private static final InlinedBranchProfile INLINED_TO_ZONED_DATE_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeToZonedDateTimeNode_UPDATER.subUpdater(2, 1)));
        // Condition profile in bits 3 and 4.
        private static final InlinedConditionProfile INLINED_TO_ZONED_DATE_TIME_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainDateTimeToZonedDateTimeNode_UPDATER.subUpdater(3, 2)));

        // Copies up to three argument nodes, and any missing one is left null.
        private JSTemporalPlainDateTimeToZonedDateTimeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.arguments2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        // Fresh three-element array in call order.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_, arguments2_};
        }

        // Evaluates the receiver and both other values, left to right, before dispatch, so all
        // three run even for an invalid receiver.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            Object arg2Value_ = arguments2_.execute(frameValue);
            // Only the low two bits decide whether a path is active.
            if ((state_0 & 0b11) != 0 /* is-active toZonedDateTime(JSTemporalPlainDateTimeObject, Object, Object, ToTemporalTimeZoneIdentifierNode, TruffleString.EqualNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active toZonedDateTime(JSTemporalPlainDateTimeObject, Object, Object, ToTemporalTimeZoneIdentifierNode, TruffleString.EqualNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    ToTemporalTimeZoneIdentifierNode toZonedDateTime_toTimeZoneIdentifier__ = this.toZonedDateTime_toTimeZoneIdentifier_;
                    // toZonedDateTime runs only when the time-zone converter, the equality node
                    // and the option reader are all published.
                    if (toZonedDateTime_toTimeZoneIdentifier__ != null) {
                        TruffleString.EqualNode toZonedDateTime_equalNode__ = this.toZonedDateTime_equalNode_;
                        if (toZonedDateTime_equalNode__ != null) {
                            TemporalGetOptionNode toZonedDateTime_getOptionNode__ = this.toZonedDateTime_getOptionNode_;
                            if (toZonedDateTime_getOptionNode__ != null) {
                                return toZonedDateTime(arg0Cast0_, arg1Value_, arg2Value_, toZonedDateTime_toTimeZoneIdentifier__, toZonedDateTime_equalNode__, toZonedDateTime_getOptionNode__, INLINED_TO_ZONED_DATE_TIME_ERROR_BRANCH_, INLINED_TO_ZONED_DATE_TIME_OPTION_UNDEFINED_);
                            }
                        }
                    }
                }
                // A receiver that fails the guard goes to invalidReceiver once bit 1 is set.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            // Leaves compiled code before the helpers or state_0_ change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        // Declared as JSTemporalZonedDateTimeObject, the type both paths return.
        private JSTemporalZonedDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // The time-zone converter is made first, then the equality node, then the option
                // reader, each adopted and fenced before its store.
                ToTemporalTimeZoneIdentifierNode toZonedDateTime_toTimeZoneIdentifier__ = (ToTemporalTimeZoneIdentifierNode) super.insert((ToTemporalTimeZoneIdentifierNodeGen.create()));
                Objects.requireNonNull(toZonedDateTime_toTimeZoneIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toZonedDateTime_toTimeZoneIdentifier_ = toZonedDateTime_toTimeZoneIdentifier__;
                TruffleString.EqualNode toZonedDateTime_equalNode__ = (TruffleString.EqualNode) super.insert((TruffleString.EqualNode.create()));
                Objects.requireNonNull(toZonedDateTime_equalNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toZonedDateTime_equalNode_ = toZonedDateTime_equalNode__;
                TemporalGetOptionNode toZonedDateTime_getOptionNode__ = (TemporalGetOptionNode) super.insert((TemporalGetOptionNodeGen.create()));
                Objects.requireNonNull(toZonedDateTime_getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toZonedDateTime_getOptionNode_ = toZonedDateTime_getOptionNode__;
                // Bit 0 goes on only after the three stores.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active toZonedDateTime(JSTemporalPlainDateTimeObject, Object, Object, ToTemporalTimeZoneIdentifierNode, TruffleString.EqualNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return toZonedDateTime(arg0Cast0_, arg1Value, arg2Value, toZonedDateTime_toTimeZoneIdentifier__, toZonedDateTime_equalNode__, toZonedDateTime_getOptionNode__, INLINED_TO_ZONED_DATE_TIME_ERROR_BRANCH_, INLINED_TO_ZONED_DATE_TIME_OPTION_UNDEFINED_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver outside the guard records bit 1 and runs invalidReceiver with all
                // three values.
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value, arg2Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_, arguments2_}, arg0Value, arg1Value, arg2Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeToZonedDateTimeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeToZonedDateTimeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Evaluates three arguments and, for a plain date-time receiver, calls
     * differenceTemporalPlainDateTime with the other two values, this node itself, four cached
     * helpers and two profiles. The declared result is a JSTemporalDurationObject. The sign given
     * to create goes to the parent constructor.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeUntilSinceNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeUntilSinceNodeGen extends JSTemporalPlainDateTimeUntilSinceNode {

        // Receiver node followed by two value nodes passed on as Objects.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;

        // Bits 0 and 1 are path bits, bit 2 the branch profile, and bits 3 and 4 the condition
        // profile.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Helpers for the difference path: a date-time converter, a calendar-identifier converter,
        // a rounding difference node and a settings reader. All are null until first specialized.
        @Child private ToTemporalDateTimeNode differenceTemporalPlainDateTime_toTemporalDateTime_;
        @Child private ToTemporalCalendarIdentifierNode differenceTemporalPlainDateTime_toCalendarIdentifier_;
        @Child private DifferencePlainDateTimeWithRoundingNode differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding_;
        @Child private GetDifferenceSettingsNode differenceTemporalPlainDateTime_getDifferenceSettings_;

        // Updater for the two inlined profiles over state_0_.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeUntilSinceNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Branch profile bit at offset 2.
        private static final InlinedBranchProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeUntilSinceNode_UPDATER.subUpdater(2, 1)));
        // Condition profile bits at offsets 3 and 4.
        private static final InlinedConditionProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_TIME_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainDateTimeUntilSinceNode_UPDATER.subUpdater(3, 2)));

        // Passes sign to the parent and stores up to three argument nodes, leaving missing ones
        // null.
        private JSTemporalPlainDateTimeUntilSinceNodeGen(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            super(context, builtin, sign);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.arguments2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        // Fresh three-element array in call order.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_, arguments2_};
        }

        // Evaluates all three arguments before any state test.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            Object arg2Value_ = arguments2_.execute(frameValue);
            // Masks away the profile bits before deciding whether any path is active.
            if ((state_0 & 0b11) != 0 /* is-active differenceTemporalPlainDateTime(JSTemporalPlainDateTimeObject, Object, Object, JSTemporalPlainDateTimeUntilSinceNode, ToTemporalDateTimeNode, ToTemporalCalendarIdentifierNode, DifferencePlainDateTimeWithRoundingNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active differenceTemporalPlainDateTime(JSTemporalPlainDateTimeObject, Object, Object, JSTemporalPlainDateTimeUntilSinceNode, ToTemporalDateTimeNode, ToTemporalCalendarIdentifierNode, DifferencePlainDateTimeWithRoundingNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    ToTemporalDateTimeNode differenceTemporalPlainDateTime_toTemporalDateTime__ = this.differenceTemporalPlainDateTime_toTemporalDateTime_;
                    // Four nested null checks guard the cached helpers before the call.
                    if (differenceTemporalPlainDateTime_toTemporalDateTime__ != null) {
                        ToTemporalCalendarIdentifierNode differenceTemporalPlainDateTime_toCalendarIdentifier__ = this.differenceTemporalPlainDateTime_toCalendarIdentifier_;
                        if (differenceTemporalPlainDateTime_toCalendarIdentifier__ != null) {
                            DifferencePlainDateTimeWithRoundingNode differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding__ = this.differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding_;
                            if (differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding__ != null) {
                                GetDifferenceSettingsNode differenceTemporalPlainDateTime_getDifferenceSettings__ = this.differenceTemporalPlainDateTime_getDifferenceSettings_;
                                if (differenceTemporalPlainDateTime_getDifferenceSettings__ != null) {
                                    // Passes this node as the parameter the difference method
                                    // declares with this node's own type.
                                    return differenceTemporalPlainDateTime(arg0Cast0_, arg1Value_, arg2Value_, this, differenceTemporalPlainDateTime_toTemporalDateTime__, differenceTemporalPlainDateTime_toCalendarIdentifier__, differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding__, differenceTemporalPlainDateTime_getDifferenceSettings__, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_TIME_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_TIME_OPTION_UNDEFINED_);
                                }
                            }
                        }
                    }
                }
                // Takes invalidReceiver only with bit 1 set and a receiver that fails the guard.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            // Invalidates compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        // Declared as JSTemporalDurationObject, the type both paths return.
        private JSTemporalDurationObject executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // Creates the converter, calendar helper, rounding node and settings reader in
                // that order. Each is adopted, checked, fenced and stored before the next.
                ToTemporalDateTimeNode differenceTemporalPlainDateTime_toTemporalDateTime__ = (ToTemporalDateTimeNode) super.insert((ToTemporalDateTimeNodeGen.create()));
                Objects.requireNonNull(differenceTemporalPlainDateTime_toTemporalDateTime__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDateTime_toTemporalDateTime_ = differenceTemporalPlainDateTime_toTemporalDateTime__;
                ToTemporalCalendarIdentifierNode differenceTemporalPlainDateTime_toCalendarIdentifier__ = (ToTemporalCalendarIdentifierNode) super.insert((ToTemporalCalendarIdentifierNode.create()));
                Objects.requireNonNull(differenceTemporalPlainDateTime_toCalendarIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDateTime_toCalendarIdentifier_ = differenceTemporalPlainDateTime_toCalendarIdentifier__;
                DifferencePlainDateTimeWithRoundingNode differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding__ = (DifferencePlainDateTimeWithRoundingNode) super.insert((DifferencePlainDateTimeWithRoundingNodeGen.create()));
                Objects.requireNonNull(differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding_ = differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding__;
                GetDifferenceSettingsNode differenceTemporalPlainDateTime_getDifferenceSettings__ = (GetDifferenceSettingsNode) super.insert((GetDifferenceSettingsNodeGen.create()));
                Objects.requireNonNull(differenceTemporalPlainDateTime_getDifferenceSettings__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDateTime_getDifferenceSettings_ = differenceTemporalPlainDateTime_getDifferenceSettings__;
                // The path bit is published after all four helper fields.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active differenceTemporalPlainDateTime(JSTemporalPlainDateTimeObject, Object, Object, JSTemporalPlainDateTimeUntilSinceNode, ToTemporalDateTimeNode, ToTemporalCalendarIdentifierNode, DifferencePlainDateTimeWithRoundingNode, GetDifferenceSettingsNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return differenceTemporalPlainDateTime(arg0Cast0_, arg1Value, arg2Value, this, differenceTemporalPlainDateTime_toTemporalDateTime__, differenceTemporalPlainDateTime_toCalendarIdentifier__, differenceTemporalPlainDateTime_differencePlainDateTimeWithRounding__, differenceTemporalPlainDateTime_getDifferenceSettings__, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_TIME_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_TIME_OPTION_UNDEFINED_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver outside the guard records bit 1.
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value, arg2Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_, arguments2_}, arg0Value, arg1Value, arg2Value);
            }
        }

        // Single construction point. sign is forwarded unchanged.
        @NeverDefault
        public static JSTemporalPlainDateTimeUntilSinceNode create(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeUntilSinceNodeGen(context, builtin, sign, arguments);
        }

    }

    /**
     * Evaluates three arguments and, for a plain date-time receiver, calls with using the other
     * two values, this node, nine cached helpers and two profiles. The declared result is a
     * JSTemporalPlainDateTimeObject. The nine helpers are a partial-object check, an option
     * reader, six data-property creators and a calendar date-from-fields node.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeWith.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeWithNodeGen extends JSTemporalPlainDateTimeWith {

        // Receiver node followed by two value nodes passed on unconverted.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;

        // Bits 0 and 1 are path bits, bit 2 the branch profile, and bits 3 and 4 the condition
        // profile.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Partial-object test helper for with.
        @Child private IsPartialTemporalObjectNode with_isPartialTemporalObjectNode_;
        @Child private TemporalGetOptionNode with_getOptionNode_;
        // Six property creators, each bound when created to one key from TemporalConstants (hour,
        // minute, second, millisecond, microsecond, nanosecond) and to this node's context. with
        // receives them in that order.
        @Child private CreateDataPropertyNode with_createHourDataPropertyNode_;
        @Child private CreateDataPropertyNode with_createMinuteDataPropertyNode_;
        @Child private CreateDataPropertyNode with_createSecondDataPropertyNode_;
        @Child private CreateDataPropertyNode with_createMillisecondDataPropertyNode_;
        @Child private CreateDataPropertyNode with_createMicrosecondDataPropertyNode_;
        @Child private CreateDataPropertyNode with_createNanosecondDataPropertyNode_;
        // Calendar date-from-fields helper, the last one created and the last one checked.
        @Child private TemporalCalendarDateFromFieldsNode with_dateFromFieldsNode_;

        // Updater for the inlined profiles over state_0_.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeWith_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Branch profile bit at offset 2.
        private static final InlinedBranchProfile INLINED_WITH_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeWith_UPDATER.subUpdater(2, 1)));
        // Condition profile bits at offsets 3 and 4.
        private static final InlinedConditionProfile INLINED_WITH_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainDateTimeWith_UPDATER.subUpdater(3, 2)));

        // Stores up to three argument nodes. Any that are missing stay null, which execute does
        // not allow.
        private JSTemporalPlainDateTimeWithNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.arguments2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        // Fresh three-element array in call order.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_, arguments2_};
        }

        // All three arguments are evaluated before dispatch, in call order.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            Object arg2Value_ = arguments2_.execute(frameValue);
            // Ignores profile bits and tests only the two path bits.
            if ((state_0 & 0b11) != 0 /* is-active with(JSTemporalPlainDateTimeObject, Object, Object, JSTemporalPlainDateTimeWith, IsPartialTemporalObjectNode, TemporalGetOptionNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, TemporalCalendarDateFromFieldsNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active with(JSTemporalPlainDateTimeObject, Object, Object, JSTemporalPlainDateTimeWith, IsPartialTemporalObjectNode, TemporalGetOptionNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, TemporalCalendarDateFromFieldsNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    IsPartialTemporalObjectNode with_isPartialTemporalObjectNode__ = this.with_isPartialTemporalObjectNode_;
                    // Nine nested null checks: with is called only when every helper, down to the
                    // date-from-fields node, has been published. Otherwise the call respecializes
                    // and all nine are created again.
                    if (with_isPartialTemporalObjectNode__ != null) {
                        TemporalGetOptionNode with_getOptionNode__ = this.with_getOptionNode_;
                        if (with_getOptionNode__ != null) {
                            CreateDataPropertyNode with_createHourDataPropertyNode__ = this.with_createHourDataPropertyNode_;
                            if (with_createHourDataPropertyNode__ != null) {
                                CreateDataPropertyNode with_createMinuteDataPropertyNode__ = this.with_createMinuteDataPropertyNode_;
                                if (with_createMinuteDataPropertyNode__ != null) {
                                    CreateDataPropertyNode with_createSecondDataPropertyNode__ = this.with_createSecondDataPropertyNode_;
                                    if (with_createSecondDataPropertyNode__ != null) {
                                        CreateDataPropertyNode with_createMillisecondDataPropertyNode__ = this.with_createMillisecondDataPropertyNode_;
                                        if (with_createMillisecondDataPropertyNode__ != null) {
                                            CreateDataPropertyNode with_createMicrosecondDataPropertyNode__ = this.with_createMicrosecondDataPropertyNode_;
                                            if (with_createMicrosecondDataPropertyNode__ != null) {
                                                CreateDataPropertyNode with_createNanosecondDataPropertyNode__ = this.with_createNanosecondDataPropertyNode_;
                                                if (with_createNanosecondDataPropertyNode__ != null) {
                                                    TemporalCalendarDateFromFieldsNode with_dateFromFieldsNode__ = this.with_dateFromFieldsNode_;
                                                    if (with_dateFromFieldsNode__ != null) {
                                                        // Passes this node as the parameter typed as this
                                                        // node's parent class, with the six creators in
                                                        // time-unit order.
                                                        return with(arg0Cast0_, arg1Value_, arg2Value_, this, with_isPartialTemporalObjectNode__, with_getOptionNode__, with_createHourDataPropertyNode__, with_createMinuteDataPropertyNode__, with_createSecondDataPropertyNode__, with_createMillisecondDataPropertyNode__, with_createMicrosecondDataPropertyNode__, with_createNanosecondDataPropertyNode__, with_dateFromFieldsNode__, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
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
                // A receiver that fails the guard goes to invalidReceiver once bit 1 is set.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            // Leaves compiled code before rebuilding helpers or changing state.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        // Declared as JSTemporalPlainDateTimeObject, the type both paths return.
        private JSTemporalPlainDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                IsPartialTemporalObjectNode with_isPartialTemporalObjectNode__ = (IsPartialTemporalObjectNode) super.insert((IsPartialTemporalObjectNodeGen.create()));
                Objects.requireNonNull(with_isPartialTemporalObjectNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_isPartialTemporalObjectNode_ = with_isPartialTemporalObjectNode__;
                TemporalGetOptionNode with_getOptionNode__ = (TemporalGetOptionNode) super.insert((TemporalGetOptionNodeGen.create()));
                Objects.requireNonNull(with_getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_getOptionNode_ = with_getOptionNode__;
                // getContext() supplies the context passed to create. Each property creator is
                // bound to its key here, so the key cannot change after specialization.
                CreateDataPropertyNode with_createHourDataPropertyNode__ = (CreateDataPropertyNode) super.insert((CreateDataPropertyNode.create(getContext(), TemporalConstants.HOUR)));
                Objects.requireNonNull(with_createHourDataPropertyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_createHourDataPropertyNode_ = with_createHourDataPropertyNode__;
                CreateDataPropertyNode with_createMinuteDataPropertyNode__ = (CreateDataPropertyNode) super.insert((CreateDataPropertyNode.create(getContext(), TemporalConstants.MINUTE)));
                Objects.requireNonNull(with_createMinuteDataPropertyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_createMinuteDataPropertyNode_ = with_createMinuteDataPropertyNode__;
                CreateDataPropertyNode with_createSecondDataPropertyNode__ = (CreateDataPropertyNode) super.insert((CreateDataPropertyNode.create(getContext(), TemporalConstants.SECOND)));
                Objects.requireNonNull(with_createSecondDataPropertyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_createSecondDataPropertyNode_ = with_createSecondDataPropertyNode__;
                CreateDataPropertyNode with_createMillisecondDataPropertyNode__ = (CreateDataPropertyNode) super.insert((CreateDataPropertyNode.create(getContext(), TemporalConstants.MILLISECOND)));
                Objects.requireNonNull(with_createMillisecondDataPropertyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_createMillisecondDataPropertyNode_ = with_createMillisecondDataPropertyNode__;
                CreateDataPropertyNode with_createMicrosecondDataPropertyNode__ = (CreateDataPropertyNode) super.insert((CreateDataPropertyNode.create(getContext(), TemporalConstants.MICROSECOND)));
                Objects.requireNonNull(with_createMicrosecondDataPropertyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_createMicrosecondDataPropertyNode_ = with_createMicrosecondDataPropertyNode__;
                CreateDataPropertyNode with_createNanosecondDataPropertyNode__ = (CreateDataPropertyNode) super.insert((CreateDataPropertyNode.create(getContext(), TemporalConstants.NANOSECOND)));
                Objects.requireNonNull(with_createNanosecondDataPropertyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_createNanosecondDataPropertyNode_ = with_createNanosecondDataPropertyNode__;
                TemporalCalendarDateFromFieldsNode with_dateFromFieldsNode__ = (TemporalCalendarDateFromFieldsNode) super.insert((TemporalCalendarDateFromFieldsNodeGen.create()));
                Objects.requireNonNull(with_dateFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_dateFromFieldsNode_ = with_dateFromFieldsNode__;
                // The path bit is written only after all nine helper stores.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active with(JSTemporalPlainDateTimeObject, Object, Object, JSTemporalPlainDateTimeWith, IsPartialTemporalObjectNode, TemporalGetOptionNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, CreateDataPropertyNode, TemporalCalendarDateFromFieldsNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return with(arg0Cast0_, arg1Value, arg2Value, this, with_isPartialTemporalObjectNode__, with_getOptionNode__, with_createHourDataPropertyNode__, with_createMinuteDataPropertyNode__, with_createSecondDataPropertyNode__, with_createMillisecondDataPropertyNode__, with_createMicrosecondDataPropertyNode__, with_createNanosecondDataPropertyNode__, with_dateFromFieldsNode__, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver outside the guard records bit 1.
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value, arg2Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_, arguments2_}, arg0Value, arg1Value, arg2Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeWith create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeWithNodeGen(context, builtin, arguments);
        }

    }

    /**
     * For a plain date-time receiver, calls withCalendar with the second value unconverted, one
     * cached calendar-identifier converter and an inlined branch profile. The declared result is a
     * JSTemporalPlainDateTimeObject.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeWithCalendarNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeWithCalendarNodeGen extends JSTemporalPlainDateTimeWithCalendarNode {

        // Receiver node and the node for the second value.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;

        // Bits 0 and 1 are path bits and bit 2 the branch profile.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Calendar-identifier converter, null until the first plain date-time receiver.
        @Child private ToTemporalCalendarIdentifierNode withCalendar_toCalendarIdentifier_;

        // Updater through which the branch profile reaches state_0_.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeWithCalendarNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // One-bit branch profile at offset 2.
        private static final InlinedBranchProfile INLINED_WITH_CALENDAR_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeWithCalendarNode_UPDATER.subUpdater(2, 1)));

        // Stores up to two argument nodes, and missing ones stay null.
        private JSTemporalPlainDateTimeWithCalendarNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        // Fresh two-element array in call order.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        // Evaluates both arguments before testing state.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            // The mask keeps the profile bit from counting as an active path.
            if ((state_0 & 0b11) != 0 /* is-active withCalendar(JSTemporalPlainDateTimeObject, Object, ToTemporalCalendarIdentifierNode, InlinedBranchProfile) || invalidReceiver(Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active withCalendar(JSTemporalPlainDateTimeObject, Object, ToTemporalCalendarIdentifierNode, InlinedBranchProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    ToTemporalCalendarIdentifierNode withCalendar_toCalendarIdentifier__ = this.withCalendar_toCalendarIdentifier_;
                    // Calls withCalendar only after the converter has been published.
                    if (withCalendar_toCalendarIdentifier__ != null) {
                        return withCalendar(arg0Cast0_, arg1Value_, withCalendar_toCalendarIdentifier__, INLINED_WITH_CALENDAR_ERROR_BRANCH_);
                    }
                }
                // Bit 1 plus a failing guard leads to invalidReceiver.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            // Invalidates compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        // Declared as JSTemporalPlainDateTimeObject, the type both paths return.
        private JSTemporalPlainDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                // The converter comes from the static create on its own type and is adopted before
                // caching.
                ToTemporalCalendarIdentifierNode withCalendar_toCalendarIdentifier__ = (ToTemporalCalendarIdentifierNode) super.insert((ToTemporalCalendarIdentifierNode.create()));
                Objects.requireNonNull(withCalendar_toCalendarIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.withCalendar_toCalendarIdentifier_ = withCalendar_toCalendarIdentifier__;
                // Example: state 0 with a plain date-time receiver stores the converter, then sets
                // the state to 0b01.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active withCalendar(JSTemporalPlainDateTimeObject, Object, ToTemporalCalendarIdentifierNode, InlinedBranchProfile) */;
                return withCalendar(arg0Cast0_, arg1Value, withCalendar_toCalendarIdentifier__, INLINED_WITH_CALENDAR_ERROR_BRANCH_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_}, arg0Value, arg1Value);
            }
        }

        // Single construction point for this node.
        @NeverDefault
        public static JSTemporalPlainDateTimeWithCalendarNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeWithCalendarNodeGen(context, builtin, arguments);
        }

    }

    /**
     * For a plain date-time receiver, calls withPlainTime with the second value unconverted, a
     * cached ToTemporalTimeNode and an inlined branch profile. The declared result is a
     * JSTemporalPlainDateTimeObject.
     */
    @GeneratedBy(TemporalPlainDateTimePrototypeBuiltins.JSTemporalPlainDateTimeWithPlainTimeNode.class)
    @SuppressWarnings({"javadoc", "unused", "this-escape"})
    public static final class JSTemporalPlainDateTimeWithPlainTimeNodeGen extends JSTemporalPlainDateTimeWithPlainTimeNode {

        // Receiver node and the node for the value handed to withPlainTime.
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;

        // Bits 0 and 1 are path bits and bit 2 holds the branch profile.
        @CompilationFinal @UnsafeAccessedField private int state_0_;

        // Time converter for withPlainTime, null until first specialized.
        @Child private ToTemporalTimeNode withPlainTime_toTemporalTime_;

        // Updater giving the branch profile access to state_0_.
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainDateTimeWithPlainTimeNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        // Branch profile in bit 2.
        private static final InlinedBranchProfile INLINED_WITH_PLAIN_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainDateTimeWithPlainTimeNode_UPDATER.subUpdater(2, 1)));

        // Stores up to two argument nodes, and either one may be left null if missing.
        private JSTemporalPlainDateTimeWithPlainTimeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        // Fresh two-element array in call order.
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        // Evaluates both arguments before dispatch, so the second one always runs.
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value_ = arguments1_.execute(frameValue);
            // Only the two path bits decide whether dispatch is tried.
            if ((state_0 & 0b11) != 0 /* is-active withPlainTime(JSTemporalPlainDateTimeObject, Object, ToTemporalTimeNode, InlinedBranchProfile) || invalidReceiver(Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active withPlainTime(JSTemporalPlainDateTimeObject, Object, ToTemporalTimeNode, InlinedBranchProfile) */ && arg0Value_ instanceof JSTemporalPlainDateTimeObject) {
                    JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value_;
                    ToTemporalTimeNode withPlainTime_toTemporalTime__ = this.withPlainTime_toTemporalTime_;
                    // withPlainTime runs only once the converter is visible. A null here sends the
                    // call to specialization.
                    if (withPlainTime_toTemporalTime__ != null) {
                        return withPlainTime(arg0Cast0_, arg1Value_, withPlainTime_toTemporalTime__, INLINED_WITH_PLAIN_TIME_ERROR_BRANCH_);
                    }
                }
                // Bit 1 plus a failing guard leads to invalidReceiver.
                if ((state_0 & 0b10) != 0 /* is-active invalidReceiver(Object, Object) */ && !JSGuards.isJSTemporalPlainDateTime(arg0Value_)) {
                    return invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            // Leaves compiled code before state_0_ changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        // Declared as JSTemporalPlainDateTimeObject, the type both paths return.
        private JSTemporalPlainDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value instanceof JSTemporalPlainDateTimeObject) {
                JSTemporalPlainDateTimeObject arg0Cast0_ = (JSTemporalPlainDateTimeObject) arg0Value;
                ToTemporalTimeNode withPlainTime_toTemporalTime__ = (ToTemporalTimeNode) super.insert((ToTemporalTimeNodeGen.create()));
                Objects.requireNonNull(withPlainTime_toTemporalTime__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.withPlainTime_toTemporalTime_ = withPlainTime_toTemporalTime__;
                // Sets the path bit after the converter is stored, so the fast path never uses it
                // before it is set.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active withPlainTime(JSTemporalPlainDateTimeObject, Object, ToTemporalTimeNode, InlinedBranchProfile) */;
                return withPlainTime(arg0Cast0_, arg1Value, withPlainTime_toTemporalTime__, INLINED_WITH_PLAIN_TIME_ERROR_BRANCH_);
            } else if (!JSGuards.isJSTemporalPlainDateTime(arg0Value)) {
                // A receiver outside the guard records bit 1.
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active invalidReceiver(Object, Object) */;
                return invalidReceiver(arg0Value, arg1Value);
            } else {
                // Reached only when the guard and instanceof disagree about the receiver.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_}, arg0Value, arg1Value);
            }
        }

        // Single construction point for this node, and it never returns null.
        @NeverDefault
        public static JSTemporalPlainDateTimeWithPlainTimeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainDateTimeWithPlainTimeNodeGen(context, builtin, arguments);
        }

    }
}
