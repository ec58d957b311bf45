/*
 * Implements the nodes behind the Temporal PlainYearMonth prototype members: add/subtract,
 * toPlainDate, the field getters, the calendar getter, with, equals, until/since, toString and
 * toLocaleString. Each nested node first evaluates its argument child nodes, then chooses between
 * two specializations recorded as bits in its int state_0_. Bit 0 sends a
 * JSTemporalPlainYearMonthObject receiver to the superclass operation together with cached helper
 * nodes, and bit 1 sends any other receiver to the superclass invalidReceiver handler. The first
 * call, and any call that no active specialization accepts, leaves compiled code, creates and
 * stores the helper nodes, sets the bit and then runs the operation. Where a node uses inlined
 * profiles, their state lives in bits 2 and up of the same field.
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
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.intl.GetOptionsObjectNode;
import com.dallator.oracle.truffle.js.nodes.intl.GetOptionsObjectNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.GetDifferenceSettingsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNode;
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.RoundRelativeDurationNode;
import com.dallator.oracle.truffle.js.nodes.temporal.RoundRelativeDurationNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddDateNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalAddDateNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalCalendarDateFromFieldsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalCalendarDateFromFieldsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalYearMonthFromFieldsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalYearMonthFromFieldsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalCalendarIdentifierNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalYearMonthNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalYearMonthNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainYearMonthObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holder for the nested node classes; it keeps no state of its own, and each nested class is built
 * through its static create method.
 */
@GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.class)
public final class TemporalPlainYearMonthPrototypeBuiltinsFactory {

    /**
     * Node for the add/subtract operation. It evaluates a receiver, a duration argument and an
     * options argument, and it needs five cached helper nodes for duration conversion, option
     * reading, date addition and construction from fields, plus two inlined profiles. The int sign
     * given to create is passed unchanged to the superclass constructor.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthAddSubNode.class)
    public static final class JSTemporalPlainYearMonthAddSubNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthAddSubNode {

        /**
         * Gives the inlined profiles below access to this class's state_0_ field through a
         * method-handle lookup. Their bits therefore live in the same int as the specialization
         * bits rather than in separate fields.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainYearMonthAddSubNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Branch profile stored in a single bit of state_0_ at index 2, just above the two
         * specialization bits. The static instance is shared by all nodes of this class, while the
         * recorded state belongs to each node's own field.
         */
        private static final InlinedBranchProfile INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_YEAR_MONTH_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainYearMonthAddSubNode_UPDATER.subUpdater(2, 1)));
        /**
         * Condition profile stored in two bits of state_0_ at indices 3 and 4. With the branch
         * profile at bit 2, bits 0 and 1 stay free for the specialization flags, so a node that
         * has set every bit holds 0b11111 (31).
         */
        private static final InlinedConditionProfile INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_YEAR_MONTH_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainYearMonthAddSubNode_UPDATER.subUpdater(3, 2)));

        /**
         * Children for the receiver, the duration and the options, evaluated in that order. A slot
         * for which the constructor found no array entry stays null.
         */
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;
        /**
         * Bit 0 marks the PlainYearMonth receiver specialization as active and bit 1 marks the
         * invalid-receiver one, while bits 2 to 4 belong to the profiles above. Because the field
         * is compilation-final, compiled code treats the value it read as a constant, so that code
         * must be invalidated before the value changes.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Cached helpers of the add/subtract specialization. Only executeAndSpecialize writes
         * them, each after a store-store fence, and the fast path treats a null in any of them as
         * not yet prepared and falls back.
         */
        @Child private ToTemporalDurationNode addDurationToOrSubtractDurationFromPlainYearMonth_toTemporalDurationNode_;
        @Child private TemporalGetOptionNode addDurationToOrSubtractDurationFromPlainYearMonth_getOptionNode_;
        @Child private TemporalAddDateNode addDurationToOrSubtractDurationFromPlainYearMonth_addDateNode_;
        @Child private TemporalYearMonthFromFieldsNode addDurationToOrSubtractDurationFromPlainYearMonth_yearMonthFromFieldsNode_;
        @Child private TemporalCalendarDateFromFieldsNode addDurationToOrSubtractDurationFromPlainYearMonth_dateFromFieldsNode_;

        /**
         * Copies the first three entries of arguments into the child slots. A null or shorter
         * array leaves the remaining slots null, and any entries past index 2 are ignored.
         */
        private JSTemporalPlainYearMonthAddSubNodeGen(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            super(context, builtin, sign);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
            this.arguments2_ = arguments != null && 2 < arguments.length ? arguments[2] : null;
        }

        /**
         * Returns a new three-element array of the children in argument order, including any null
         * slot.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_, arguments2_ };
        }

        /**
         * Evaluates all three arguments before any dispatch, so their side effects happen exactly
         * once whichever branch runs. It then tries the valid-receiver specialization first and
         * the invalid-receiver one second.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            // Reads the state once into a local, so every check in this call sees the same value.
            int state_0 = state_0_;
            Object receiverValue = this.arguments0_.execute(frameValue);
            Object durationObject = this.arguments1_.execute(frameValue);
            Object optionsObject = this.arguments2_.execute(frameValue);
            // Masks out the profile bits so that only the specialization flags decide whether to
            // try the cached paths. For example, 0b100 (4) gives 0 and goes straight to
            // specialization, while 0b101 (5) gives 1 and enters the checks.
            if ((state_0 & 0b11) != 0) {
                // The valid-receiver case needs both its state bit and an actual
                // JSTemporalPlainYearMonthObject. A receiver of another type moves on to the bit 1
                // check even when bit 0 is set.
                if ((state_0 & 0b1) != 0 && receiverValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                    // Each cached helper is read into a local and null-checked. The operation runs
                    // only when all five are present; otherwise control drops through to the
                    // fallback at the end.
                    ToTemporalDurationNode toTemporalDurationNode__ = this.addDurationToOrSubtractDurationFromPlainYearMonth_toTemporalDurationNode_;
                    if (toTemporalDurationNode__ != null) {
                        TemporalGetOptionNode getOptionNode__ = this.addDurationToOrSubtractDurationFromPlainYearMonth_getOptionNode_;
                        if (getOptionNode__ != null) {
                            TemporalAddDateNode addDateNode__ = this.addDurationToOrSubtractDurationFromPlainYearMonth_addDateNode_;
                            if (addDateNode__ != null) {
                                TemporalYearMonthFromFieldsNode yearMonthFromFieldsNode__ = this.addDurationToOrSubtractDurationFromPlainYearMonth_yearMonthFromFieldsNode_;
                                if (yearMonthFromFieldsNode__ != null) {
                                    TemporalCalendarDateFromFieldsNode dateFromFieldsNode__ = this.addDurationToOrSubtractDurationFromPlainYearMonth_dateFromFieldsNode_;
                                    if (dateFromFieldsNode__ != null) {
                                        // Passes this node along with the static profiles, so the
                                        // profiles read and update the bits in this node's
                                        // state_0_.
                                        return addDurationToOrSubtractDurationFromPlainYearMonth(thisObj, durationObject, optionsObject, this, toTemporalDurationNode__, getOptionNode__, addDateNode__, yearMonthFromFieldsNode__, dateFromFieldsNode__, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_YEAR_MONTH_ERROR_BRANCH_, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_YEAR_MONTH_OPTION_UNDEFINED_);
                                    }
                                }
                            }
                        }
                    }
                }
                // Tests bit 1 together with the guard, so a receiver that
                // JSGuards.isJSTemporalYearMonth accepts never reaches invalidReceiver from here,
                // even when both specializations are active.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthAddSubNode.invalidReceiver(receiverValue, durationObject, optionsObject);
                }
            }
            // Reached when no active specialization accepted the values. It leaves compiled code
            // and discards it, so the state change made next gets compiled in.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, durationObject, optionsObject);
        }

        /**
         * Slow path that picks the specialization from the receiver's type, records it in state_0_
         * and runs it. It receives the already evaluated arguments, so they are not evaluated a
         * second time.
         */
        private Object executeAndSpecialize(Object receiverValue, Object durationObject, Object optionsObject) {
            int state_0 = state_0_;
            Object dummy = null;
            // For a receiver of the PlainYearMonth class, every call that reaches this branch
            // creates, inserts and stores a fresh set of five helpers, replacing any stored
            // before.
            if (receiverValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                JSTemporalPlainYearMonthAddSubNodeGen node__ = this;
                // insert adopts the new node as a child of this node before it is stored or used.
                ToTemporalDurationNode toTemporalDurationNode__ = insert(ToTemporalDurationNodeGen.create());
                // Enforces the never-default rule: a null helper would look the same as the
                // unprepared null that the fast path tests for.
                Objects.requireNonNull(toTemporalDurationNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders the stores that build the helper before the store that publishes it. A
                // thread that sees the non-null field on the fast path therefore also sees a fully
                // initialised node.
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainYearMonth_toTemporalDurationNode_ = toTemporalDurationNode__;
                TemporalGetOptionNode getOptionNode__ = insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainYearMonth_getOptionNode_ = getOptionNode__;
                TemporalAddDateNode addDateNode__ = insert(TemporalAddDateNodeGen.create());
                Objects.requireNonNull(addDateNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainYearMonth_addDateNode_ = addDateNode__;
                TemporalYearMonthFromFieldsNode yearMonthFromFieldsNode__ = insert(TemporalYearMonthFromFieldsNodeGen.create());
                Objects.requireNonNull(yearMonthFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainYearMonth_yearMonthFromFieldsNode_ = yearMonthFromFieldsNode__;
                TemporalCalendarDateFromFieldsNode dateFromFieldsNode__ = insert(TemporalCalendarDateFromFieldsNodeGen.create());
                Objects.requireNonNull(dateFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDurationToOrSubtractDurationFromPlainYearMonth_dateFromFieldsNode_ = dateFromFieldsNode__;
                // The bit is set only after all five fields are stored, and the fast path
                // null-checks each field as well.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                // Runs the operation with the local copies just created rather than rereading the
                // fields.
                return addDurationToOrSubtractDurationFromPlainYearMonth(thisObj, durationObject, optionsObject, node__, toTemporalDurationNode__, getOptionNode__, addDateNode__, yearMonthFromFieldsNode__, dateFromFieldsNode__, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_YEAR_MONTH_ERROR_BRANCH_, INLINED_ADD_DURATION_TO_OR_SUBTRACT_DURATION_FROM_PLAIN_YEAR_MONTH_OPTION_UNDEFINED_);
            } else if (!(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                // Any receiver that is not the PlainYearMonth class and is not accepted by
                // JSGuards.isJSTemporalYearMonth enables bit 1 and goes to invalidReceiver with
                // the other two arguments.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthAddSubNode.invalidReceiver(receiverValue, durationObject, optionsObject);
            } else {
                // Reached only when the receiver is not a JSTemporalPlainYearMonthObject while
                // JSGuards.isJSTemporalYearMonth still accepts it. No specialization covers that
                // pair, so the exception reports the three children and their values.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_, this.arguments1_, this.arguments2_ }, receiverValue, durationObject, optionsObject);
            }
        }

        /**
         * Public entry point that returns a new node on each call. It is marked never-default
         * because it cannot return null.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthAddSubNode create(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthAddSubNodeGen(context, builtin, sign, arguments);
        }

    }

    /**
     * Node for toPlainDate, taking a receiver and one item argument. It caches a single
     * date-from-fields helper and uses one inlined branch profile.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToPlainDateNode.class)
    public static final class JSTemporalPlainYearMonthToPlainDateNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToPlainDateNode {

        /**
         * Lets the branch profile below keep its bit inside this class's state_0_.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainYearMonthToPlainDateNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Branch profile at bit 2 of state_0_, one bit wide, above the two specialization flags.
         */
        private static final InlinedBranchProfile INLINED_TO_PLAIN_DATE_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainYearMonthToPlainDateNode_UPDATER.subUpdater(2, 1)));

        /**
         * Children for the receiver and the item. Entries missing from the constructor's array
         * leave them null.
         */
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        /**
         * Bit 0 marks the PlainYearMonth receiver case, bit 1 the invalid-receiver case and bit 2
         * the branch profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Written only by executeAndSpecialize. A null value sends the fast path to the fallback.
         */
        @Child private TemporalCalendarDateFromFieldsNode toPlainDate_dateFromFieldsNode_;

        /**
         * Keeps at most the first two entries of arguments, ignoring any others.
         */
        private JSTemporalPlainYearMonthToPlainDateNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        /**
         * Returns a new two-element array of the children, including a null slot if there is one.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_ };
        }

        /**
         * Evaluates the receiver, then the item, before trying the active specializations.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverValue = this.arguments0_.execute(frameValue);
            Object itemObject = this.arguments1_.execute(frameValue);
            // Checks only bits 0 and 1. A state of 0b100 (4) gives 0 and goes to specialization,
            // while 0b101 (5) gives 1 and enters the checks.
            if ((state_0 & 0b11) != 0) {
                // The valid case needs bit 0, a PlainYearMonth receiver and a non-null cached
                // helper; missing any of these, control falls through.
                if ((state_0 & 0b1) != 0 && receiverValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                    TemporalCalendarDateFromFieldsNode dateFromFieldsNode__ = this.toPlainDate_dateFromFieldsNode_;
                    if (dateFromFieldsNode__ != null) {
                        return toPlainDate(thisObj, itemObject, dateFromFieldsNode__, INLINED_TO_PLAIN_DATE_ERROR_BRANCH_);
                    }
                }
                // Handles non-PlainYearMonth receivers once bit 1 is set, without leaving compiled
                // code.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToPlainDateNode.invalidReceiver(receiverValue, itemObject);
                }
            }
            // No active case matched, so compiled code is discarded before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, itemObject);
        }

        /**
         * Chooses and records the specialization from the receiver's type, then runs it with the
         * item already evaluated.
         */
        private Object executeAndSpecialize(Object receiverValue, Object itemObject) {
            int state_0 = state_0_;
            if (receiverValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                // A new helper is inserted on each call through this branch and replaces any
                // helper stored earlier.
                TemporalCalendarDateFromFieldsNode dateFromFieldsNode__ = insert(TemporalCalendarDateFromFieldsNodeGen.create());
                Objects.requireNonNull(dateFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Ensures that a thread reading the non-null field also sees the node's
                // initialised contents.
                VarHandle.storeStoreFence();
                this.toPlainDate_dateFromFieldsNode_ = dateFromFieldsNode__;
                // Sets the flag after the helper is stored, so the next fast-path call finds both.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return toPlainDate(thisObj, itemObject, dateFromFieldsNode__, INLINED_TO_PLAIN_DATE_ERROR_BRANCH_);
            } else if (!(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                // Receivers that neither the class test nor the guard accept enable bit 1 and are
                // passed to invalidReceiver.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToPlainDateNode.invalidReceiver(receiverValue, itemObject);
            } else {
                // Only the case where the class test fails while JSGuards.isJSTemporalYearMonth
                // passes arrives here.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_, this.arguments1_ }, receiverValue, itemObject);
            }
        }

        /**
         * Returns a new, never-null node for each call.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToPlainDateNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthToPlainDateNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for the PlainYearMonth field getters. The getter value given to create is passed to the
     * superclass constructor unchanged. It caches one TruffleString equality node and uses one
     * inlined condition profile.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthGetterNode.class)
    public static final class JSTemporalPlainYearMonthGetterNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthGetterNode {

        /**
         * Gives the condition profile below access to state_0_ in this class.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainYearMonthGetterNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Condition profile in bits 2 and 3 of state_0_. This class has no branch profile, so the
         * profile starts directly above the two specialization flags.
         */
        private static final InlinedConditionProfile INLINED_DATE_GETTER_ISO_CALENDAR_PROFILE_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainYearMonthGetterNode_UPDATER.subUpdater(2, 2)));

        /**
         * Child for the this value; it stays null if the constructor's array has no entry.
         */
        @Child private JavaScriptNode arguments0_;
        /**
         * Bits 0 and 1 are the specialization flags and bits 2 and 3 belong to the condition
         * profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * TruffleString equality node used by dateGetter, held under the local name
         * isoCalendarId__ in the methods below.
         */
        @Child private TruffleString.EqualNode dateGetter_equalNode_;

        /**
         * Forwards context, builtin and getter to the superclass and keeps only the first argument
         * node.
         */
        private JSTemporalPlainYearMonthGetterNodeGen(JSContext context, JSBuiltin builtin, TemporalPlainYearMonthPrototypeBuiltins.TemporalPlainYearMonthPrototype getter, JavaScriptNode[] arguments) {
            super(context, builtin, getter);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        /**
         * Returns a new one-element array holding the this-value child.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        /**
         * Getters take no arguments beyond the this value, so only one child is evaluated before
         * dispatch.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object thisValue = this.arguments0_.execute(frameValue);
            // Tests only the two specialization flags. A state holding just profile bits, such as
            // 0b1100 (12), gives 0 and specializes.
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && thisValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) thisValue;
                    // The getter runs on the fast path only when the equality node is present;
                    // otherwise control falls through to specialization.
                    TruffleString.EqualNode isoCalendarId__ = this.dateGetter_equalNode_;
                    if (isoCalendarId__ != null) {
                        // Passes the shared static profile; the bits it records belong to this
                        // node's state_0_.
                        return dateGetter(thisObj, isoCalendarId__, INLINED_DATE_GETTER_ISO_CALENDAR_PROFILE_);
                    }
                }
                // Non-PlainYearMonth receivers go to invalidReceiver once bit 1 is set.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(thisValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthGetterNode.invalidReceiver(thisValue);
                }
            }
            // No active case matched, so compiled code is invalidated before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisValue);
        }

        /**
         * Records the receiver's specialization and returns its result for this call.
         */
        private Object executeAndSpecialize(Object thisValue) {
            int state_0 = state_0_;
            if (thisValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) thisValue;
                // Creates a new equality node and adopts it as a child before it is used.
                TruffleString.EqualNode isoCalendarId__ = insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(isoCalendarId__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence keeps the node's initialisation visible before its reference is
                // published in the field.
                VarHandle.storeStoreFence();
                this.dateGetter_equalNode_ = isoCalendarId__;
                // The flag is set after the field is filled.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return dateGetter(thisObj, isoCalendarId__, INLINED_DATE_GETTER_ISO_CALENDAR_PROFILE_);
            } else if (!(JSGuards.isJSTemporalYearMonth(thisValue))) {
                // Receivers rejected by both the class test and the guard enable bit 1.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthGetterNode.invalidReceiver(thisValue);
            } else {
                // Reached when the class test fails while the guard passes, a pair that neither
                // case handles.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_ }, thisValue);
            }
        }

        /**
         * Returns a new getter node configured by the given getter value.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthGetterNode create(JSContext context, JSBuiltin builtin, TemporalPlainYearMonthPrototypeBuiltins.TemporalPlainYearMonthPrototype getter, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthGetterNodeGen(context, builtin, getter, arguments);
        }

    }

    /**
     * Node for the calendar getter. It caches one calendar-identifier helper and uses no profiles.
     * Because no inlined profile shares its state, state_0_ carries no unsafe-access annotation
     * and the class builds no StateField.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthCalendarGetterNode.class)
    public static final class JSTemporalPlainYearMonthCalendarGetterNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthCalendarGetterNode {

        /**
         * Child for the this value; it stays null when the array has no entry.
         */
        @Child private JavaScriptNode arguments0_;
        /**
         * Holds only bits 0 and 1, so any non-zero value means some specialization is active.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Written only by executeAndSpecialize. A null value makes the fast path fall back.
         */
        @Child private ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier_;

        /**
         * Keeps only the first entry of arguments.
         */
        private JSTemporalPlainYearMonthCalendarGetterNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        /**
         * Returns a new one-element array of the child.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object thisValue = this.arguments0_.execute(frameValue);
            // No profile bits share this field, so comparing the whole value with 0 is enough; for
            // example, 0b10 (2) enters the checks.
            if (state_0 != 0) {
                // The cached path needs bit 0, the PlainYearMonth class and a non-null helper.
                if ((state_0 & 0b1) != 0 && thisValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) thisValue;
                    ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = this.calendarId_toCalendarIdentifier_;
                    if (toCalendarIdentifier__ != null) {
                        return calendarId(thisObj, toCalendarIdentifier__);
                    }
                }
                // Bit 1 plus a receiver the guard rejects goes to invalidReceiver.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(thisValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthCalendarGetterNode.invalidReceiver(thisValue);
                }
            }
            // Nothing active matched, so compiled code is discarded before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisValue);
        }

        /**
         * Declared to return TruffleString, so both calendarId and this class's invalidReceiver
         * must produce values of that type for these calls to compile.
         */
        private TruffleString executeAndSpecialize(Object thisValue) {
            int state_0 = state_0_;
            if (thisValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) thisValue;
                // Obtains the helper through ToTemporalCalendarIdentifierNode.create and adopts it
                // as a child.
                ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(toCalendarIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Publishes the helper only after its construction is ordered before the store.
                VarHandle.storeStoreFence();
                this.calendarId_toCalendarIdentifier_ = toCalendarIdentifier__;
                // Sets the flag after storing the helper, so the next call takes the fast path.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return calendarId(thisObj, toCalendarIdentifier__);
            } else if (!(JSGuards.isJSTemporalYearMonth(thisValue))) {
                // A receiver that fails both the class test and the guard enables bit 1.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthCalendarGetterNode.invalidReceiver(thisValue);
            } else {
                // The class test failed while the guard passed; neither case applies.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_ }, thisValue);
            }
        }

        /**
         * Returns a new calendar-getter node on each call.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthCalendarGetterNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthCalendarGetterNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for with, taking a receiver, a year-month-like argument and an options argument. It
     * needs four cached helpers, for partial-object checking, construction from fields and option
     * reading, plus one branch profile.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthWithNode.class)
    public static final class JSTemporalPlainYearMonthWithNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthWithNode {

        /**
         * Lets the branch profile below keep its bit in this class's state_0_.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainYearMonthWithNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Branch profile at bit 2 of state_0_, one bit wide.
         */
        private static final InlinedBranchProfile INLINED_WITH_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainYearMonthWithNode_UPDATER.subUpdater(2, 1)));

        /**
         * Children for the receiver, the year-month-like value and the options, evaluated in that
         * order; missing array entries leave them null.
         */
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;
        /**
         * Bits 0 and 1 are the specialization flags and bit 2 is the branch profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * The four helpers are filled together by executeAndSpecialize; a null in any of them
         * sends the fast path to the fallback.
         */
        @Child private IsPartialTemporalObjectNode with_isPartialTemporalObjectNode_;
        @Child private TemporalYearMonthFromFieldsNode with_yearMonthFromFieldsNode_;
        @Child private GetOptionsObjectNode with_getOptionsObject_;
        @Child private TemporalGetOptionNode with_getOptionNode_;

        /**
         * Keeps the first three entries of arguments, leaving a slot null where the array is
         * shorter.
         */
        private JSTemporalPlainYearMonthWithNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
            this.arguments2_ = arguments != null && 2 < arguments.length ? arguments[2] : null;
        }

        /**
         * Returns a new three-element array of the children.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_, arguments2_ };
        }

        /**
         * Evaluates all three arguments once, then tries the valid-receiver case before the
         * invalid one.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverValue = this.arguments0_.execute(frameValue);
            Object temporalYearMonthLikeObject = this.arguments1_.execute(frameValue);
            Object optionsParam = this.arguments2_.execute(frameValue);
            // Masks off bit 2: a state of 0b100 (4) goes to specialization, while 0b101 (5) is
            // checked.
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && receiverValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                    // All four helpers must be non-null before with runs on the fast path.
                    IsPartialTemporalObjectNode isPartialTemporalObjectNode__ = this.with_isPartialTemporalObjectNode_;
                    if (isPartialTemporalObjectNode__ != null) {
                        TemporalYearMonthFromFieldsNode yearMonthFromFieldsNode__ = this.with_yearMonthFromFieldsNode_;
                        if (yearMonthFromFieldsNode__ != null) {
                            GetOptionsObjectNode getOptionsObject__ = this.with_getOptionsObject_;
                            if (getOptionsObject__ != null) {
                                TemporalGetOptionNode getOptionNode__ = this.with_getOptionNode_;
                                if (getOptionNode__ != null) {
                                    return with(thisObj, temporalYearMonthLikeObject, optionsParam, isPartialTemporalObjectNode__, yearMonthFromFieldsNode__, getOptionsObject__, getOptionNode__, INLINED_WITH_ERROR_BRANCH_);
                                }
                            }
                        }
                    }
                }
                // Non-PlainYearMonth receivers reach invalidReceiver here once bit 1 is set.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthWithNode.invalidReceiver(receiverValue, temporalYearMonthLikeObject, optionsParam);
                }
            }
            // No active case matched, so compiled code is discarded before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, temporalYearMonthLikeObject, optionsParam);
        }

        /**
         * Picks the specialization from the receiver's type, records it, and runs it with the
         * arguments already evaluated.
         */
        private Object executeAndSpecialize(Object receiverValue, Object temporalYearMonthLikeObject, Object optionsParam) {
            int state_0 = state_0_;
            if (receiverValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                // Each call through this branch creates a fresh set of four helpers, replacing any
                // stored earlier.
                IsPartialTemporalObjectNode isPartialTemporalObjectNode__ = insert(IsPartialTemporalObjectNodeGen.create());
                Objects.requireNonNull(isPartialTemporalObjectNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_isPartialTemporalObjectNode_ = isPartialTemporalObjectNode__;
                TemporalYearMonthFromFieldsNode yearMonthFromFieldsNode__ = insert(TemporalYearMonthFromFieldsNodeGen.create());
                Objects.requireNonNull(yearMonthFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_yearMonthFromFieldsNode_ = yearMonthFromFieldsNode__;
                // The only helper in this node built from the node's JSContext; the others take no
                // constructor arguments.
                GetOptionsObjectNode getOptionsObject__ = insert(GetOptionsObjectNodeGen.create(getJSContext()));
                Objects.requireNonNull(getOptionsObject__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_getOptionsObject_ = getOptionsObject__;
                TemporalGetOptionNode getOptionNode__ = insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_getOptionNode_ = getOptionNode__;
                // The flag is set after all four fields are stored.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return with(thisObj, temporalYearMonthLikeObject, optionsParam, isPartialTemporalObjectNode__, yearMonthFromFieldsNode__, getOptionsObject__, getOptionNode__, INLINED_WITH_ERROR_BRANCH_);
            } else if (!(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                // A receiver rejected by both the class test and the guard enables bit 1.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthWithNode.invalidReceiver(receiverValue, temporalYearMonthLikeObject, optionsParam);
            } else {
                // Reached when the class test fails but the guard passes.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_, this.arguments1_, this.arguments2_ }, receiverValue, temporalYearMonthLikeObject, optionsParam);
            }
        }

        /**
         * Returns a new with node on each call.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthWithNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthWithNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for equals, comparing the receiver with one other value. It caches a
     * calendar-identifier helper and a year-month conversion helper, and uses no profiles.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthEqualsNode.class)
    public static final class JSTemporalPlainYearMonthEqualsNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthEqualsNode {

        /**
         * Children for the receiver and the other value; they stay null when the array has no
         * entry.
         */
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        /**
         * Only bits 0 and 1 are used, so execute compares the whole value with 0.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Both helpers are written by executeAndSpecialize and null-checked on the fast path.
         */
        @Child private ToTemporalCalendarIdentifierNode equals_toCalendarIdentifier_;
        @Child private ToTemporalYearMonthNode equals_toTemporalYearMonthNode_;

        /**
         * Keeps the first two entries of arguments.
         */
        private JSTemporalPlainYearMonthEqualsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        /**
         * Returns a new two-element array of the children.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_ };
        }

        /**
         * Evaluates the receiver and the other value before dispatch.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverValue = this.arguments0_.execute(frameValue);
            Object otherObject = this.arguments1_.execute(frameValue);
            // No profile bits share this field, so any non-zero value means a specialization is
            // active.
            if (state_0 != 0) {
                if ((state_0 & 0b1) != 0 && receiverValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                    // equals runs on the fast path only when both helpers are present.
                    ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = this.equals_toCalendarIdentifier_;
                    if (toCalendarIdentifier__ != null) {
                        ToTemporalYearMonthNode toTemporalYearMonthNode__ = this.equals_toTemporalYearMonthNode_;
                        if (toTemporalYearMonthNode__ != null) {
                            return equals(thisObj, otherObject, toCalendarIdentifier__, toTemporalYearMonthNode__);
                        }
                    }
                }
                // Bit 1 together with the guard handles receivers of other types.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthEqualsNode.invalidReceiver(receiverValue, otherObject);
                }
            }
            // Nothing active matched; compiled code is invalidated before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, otherObject);
        }

        /**
         * Records the receiver's specialization and produces its result.
         */
        private Object executeAndSpecialize(Object receiverValue, Object otherObject) {
            int state_0 = state_0_;
            if (receiverValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                // Creates the calendar-identifier helper, adopts it as a child and publishes it
                // after a fence.
                ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(toCalendarIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equals_toCalendarIdentifier_ = toCalendarIdentifier__;
                // Creates the year-month conversion helper in the same way, replacing any helper
                // stored earlier.
                ToTemporalYearMonthNode toTemporalYearMonthNode__ = insert(ToTemporalYearMonthNodeGen.create());
                Objects.requireNonNull(toTemporalYearMonthNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equals_toTemporalYearMonthNode_ = toTemporalYearMonthNode__;
                // Sets bit 0 after both fields hold their helpers.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return equals(thisObj, otherObject, toCalendarIdentifier__, toTemporalYearMonthNode__);
            } else if (!(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                // A receiver that fails both tests enables bit 1.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthEqualsNode.invalidReceiver(receiverValue, otherObject);
            } else {
                // The class test failed but the guard passed; neither case handles this.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_, this.arguments1_ }, receiverValue, otherObject);
            }
        }

        /**
         * Returns a new equals node on each call.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthEqualsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthEqualsNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for until/since, taking a receiver, another value and options. It caches five helpers
     * for calendar identifiers, difference settings, relative rounding, year-month conversion and
     * date construction. The int sign given to create is passed unchanged to the superclass
     * constructor.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthUntilSinceNode.class)
    public static final class JSTemporalPlainYearMonthUntilSinceNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthUntilSinceNode {

        /**
         * Gives the two profiles below access to state_0_ through a method-handle lookup.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainYearMonthUntilSinceNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Branch profile at bit 2 of state_0_.
         */
        private static final InlinedBranchProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_YEAR_MONTH_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainYearMonthUntilSinceNode_UPDATER.subUpdater(2, 1)));
        /**
         * Condition profile in bits 3 and 4, so a node with every bit set holds 0b11111 (31), the
         * same layout as the add/subtract node.
         */
        private static final InlinedConditionProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_YEAR_MONTH_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainYearMonthUntilSinceNode_UPDATER.subUpdater(3, 2)));

        /**
         * Children for the receiver, the other value and the options; any missing entry leaves a
         * slot null.
         */
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;
        /**
         * Bits 0 and 1 are specialization flags and bits 2 to 4 are profile state.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Five helpers written by executeAndSpecialize; the fast path needs all of them non-null.
         */
        @Child private ToTemporalCalendarIdentifierNode differenceTemporalPlainYearMonth_toCalendarIdentifier_;
        @Child private GetDifferenceSettingsNode differenceTemporalPlainYearMonth_getDifferenceSettings_;
        @Child private RoundRelativeDurationNode differenceTemporalPlainYearMonth_roundRelativeDuration_;
        @Child private ToTemporalYearMonthNode differenceTemporalPlainYearMonth_toTemporalYearMonthNode_;
        @Child private TemporalCalendarDateFromFieldsNode differenceTemporalPlainYearMonth_dateFromFieldsNode_;

        /**
         * Forwards context, builtin and sign, and keeps the first three argument nodes.
         */
        private JSTemporalPlainYearMonthUntilSinceNodeGen(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            super(context, builtin, sign);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
            this.arguments2_ = arguments != null && 2 < arguments.length ? arguments[2] : null;
        }

        /**
         * Returns a new three-element array of the children.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_, arguments2_ };
        }

        /**
         * Evaluates all three arguments exactly once before choosing a case.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverValue = this.arguments0_.execute(frameValue);
            Object otherObject = this.arguments1_.execute(frameValue);
            Object optionsParam = this.arguments2_.execute(frameValue);
            // Masking with 0b11 ignores profile bits: 0b1000 (8) gives 0 and specializes, while
            // 0b1001 (9) gives 1 and is checked.
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && receiverValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                    // The difference is computed on the fast path only when all five helpers are
                    // present.
                    ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = this.differenceTemporalPlainYearMonth_toCalendarIdentifier_;
                    if (toCalendarIdentifier__ != null) {
                        GetDifferenceSettingsNode getDifferenceSettings__ = this.differenceTemporalPlainYearMonth_getDifferenceSettings_;
                        if (getDifferenceSettings__ != null) {
                            RoundRelativeDurationNode roundRelativeDuration__ = this.differenceTemporalPlainYearMonth_roundRelativeDuration_;
                            if (roundRelativeDuration__ != null) {
                                ToTemporalYearMonthNode toTemporalYearMonthNode__ = this.differenceTemporalPlainYearMonth_toTemporalYearMonthNode_;
                                if (toTemporalYearMonthNode__ != null) {
                                    TemporalCalendarDateFromFieldsNode dateFromFieldsNode__ = this.differenceTemporalPlainYearMonth_dateFromFieldsNode_;
                                    if (dateFromFieldsNode__ != null) {
                                        // Passes this node so the static profiles record into this
                                        // node's state_0_.
                                        return differenceTemporalPlainYearMonth(thisObj, otherObject, optionsParam, this, toCalendarIdentifier__, getDifferenceSettings__, roundRelativeDuration__, toTemporalYearMonthNode__, dateFromFieldsNode__, INLINED_DIFFERENCE_TEMPORAL_PLAIN_YEAR_MONTH_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_YEAR_MONTH_OPTION_UNDEFINED_);
                                    }
                                }
                            }
                        }
                    }
                }
                // Non-PlainYearMonth receivers go to invalidReceiver once bit 1 is set.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthUntilSinceNode.invalidReceiver(receiverValue, otherObject, optionsParam);
                }
            }
            // Nothing active matched; compiled code is discarded before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, otherObject, optionsParam);
        }

        /**
         * Picks, records and runs the specialization with the arguments already evaluated.
         */
        private Object executeAndSpecialize(Object receiverValue, Object otherObject, Object optionsParam) {
            int state_0 = state_0_;
            Object dummy = null;
            if (receiverValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                JSTemporalPlainYearMonthUntilSinceNodeGen node__ = this;
                // Each call through this branch inserts five new helpers, each published after its
                // own fence.
                ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(toCalendarIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainYearMonth_toCalendarIdentifier_ = toCalendarIdentifier__;
                GetDifferenceSettingsNode getDifferenceSettings__ = insert(GetDifferenceSettingsNodeGen.create());
                Objects.requireNonNull(getDifferenceSettings__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainYearMonth_getDifferenceSettings_ = getDifferenceSettings__;
                RoundRelativeDurationNode roundRelativeDuration__ = insert(RoundRelativeDurationNodeGen.create());
                Objects.requireNonNull(roundRelativeDuration__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainYearMonth_roundRelativeDuration_ = roundRelativeDuration__;
                ToTemporalYearMonthNode toTemporalYearMonthNode__ = insert(ToTemporalYearMonthNodeGen.create());
                Objects.requireNonNull(toTemporalYearMonthNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainYearMonth_toTemporalYearMonthNode_ = toTemporalYearMonthNode__;
                TemporalCalendarDateFromFieldsNode dateFromFieldsNode__ = insert(TemporalCalendarDateFromFieldsNodeGen.create());
                Objects.requireNonNull(dateFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainYearMonth_dateFromFieldsNode_ = dateFromFieldsNode__;
                // The flag is set after every helper field is filled.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return differenceTemporalPlainYearMonth(thisObj, otherObject, optionsParam, node__, toCalendarIdentifier__, getDifferenceSettings__, roundRelativeDuration__, toTemporalYearMonthNode__, dateFromFieldsNode__, INLINED_DIFFERENCE_TEMPORAL_PLAIN_YEAR_MONTH_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_YEAR_MONTH_OPTION_UNDEFINED_);
            } else if (!(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                // Receivers that fail both the class test and the guard enable bit 1.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthUntilSinceNode.invalidReceiver(receiverValue, otherObject, optionsParam);
            } else {
                // The class test failed while the guard passed; no case handles this.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_, this.arguments1_, this.arguments2_ }, receiverValue, otherObject, optionsParam);
            }
        }

        /**
         * Returns a new until/since node for the given sign.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthUntilSinceNode create(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthUntilSinceNodeGen(context, builtin, sign, arguments);
        }

    }

    /**
     * Node for toString, taking a receiver and options. It caches a TruffleString equality node
     * and an option-reading helper, and uses a branch profile and a condition profile.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToString.class)
    public static final class JSTemporalPlainYearMonthToStringNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToString {

        /**
         * Lets the profiles below share this class's state_0_.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainYearMonthToString_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Branch profile at bit 2 of state_0_.
         */
        private static final InlinedBranchProfile INLINED_TO_STRING_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainYearMonthToString_UPDATER.subUpdater(2, 1)));
        /**
         * Condition profile in bits 3 and 4 of state_0_.
         */
        private static final InlinedConditionProfile INLINED_TO_STRING_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainYearMonthToString_UPDATER.subUpdater(3, 2)));

        /**
         * Children for the receiver and the options; they stay null if the array lacks the entry.
         */
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        /**
         * Bits 0 and 1 are specialization flags and bits 2 to 4 are profile state.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Both helpers are set together by executeAndSpecialize and null-checked on the fast path.
         */
        @Child private TruffleString.EqualNode toString_equalNode_;
        @Child private TemporalGetOptionNode toString_getOptionNode_;

        /**
         * Keeps the first two entries of arguments.
         */
        private JSTemporalPlainYearMonthToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        /**
         * Returns a new two-element array of the children.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_ };
        }

        /**
         * Evaluates the receiver and options, then tries the cached cases.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverValue = this.arguments0_.execute(frameValue);
            Object optionsParam = this.arguments1_.execute(frameValue);
            // Only bits 0 and 1 decide whether to try the cached cases; profile bits such as
            // 0b11000 (24) alone give 0.
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && receiverValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                    // toString runs on the fast path only when both helpers are non-null.
                    TruffleString.EqualNode toStringEqualNode__ = this.toString_equalNode_;
                    if (toStringEqualNode__ != null) {
                        TemporalGetOptionNode getOptionNode__ = this.toString_getOptionNode_;
                        if (getOptionNode__ != null) {
                            return toString(thisObj, optionsParam, toStringEqualNode__, getOptionNode__, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
                        }
                    }
                }
                // Other receivers go to invalidReceiver once bit 1 is set.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToString.invalidReceiver(receiverValue, optionsParam);
                }
            }
            // Nothing active matched, so compiled code is invalidated before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, optionsParam);
        }

        /**
         * Chooses the specialization from the receiver's type, stores it, and runs it for this
         * call.
         */
        private Object executeAndSpecialize(Object receiverValue, Object optionsParam) {
            int state_0 = state_0_;
            if (receiverValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                // Creates the equality node, adopts it, and publishes it after a fence.
                TruffleString.EqualNode toStringEqualNode__ = insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(toStringEqualNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_equalNode_ = toStringEqualNode__;
                // Creates the option helper in the same way, replacing any stored earlier.
                TemporalGetOptionNode getOptionNode__ = insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_getOptionNode_ = getOptionNode__;
                // Sets the flag after both helpers are stored.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return toString(thisObj, optionsParam, toStringEqualNode__, getOptionNode__, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
            } else if (!(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                // Receivers rejected by both tests enable bit 1.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToString.invalidReceiver(receiverValue, optionsParam);
            } else {
                // The class test failed but the guard passed, which neither case handles.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_, this.arguments1_ }, receiverValue, optionsParam);
            }
        }

        /**
         * Returns a new toString node on each call.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthToStringNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for toLocaleString, which takes only the receiver. It caches no helpers and uses no
     * profiles, so the state bits and the receiver's type alone decide the path.
     */
    @GeneratedBy(TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToLocaleString.class)
    public static final class JSTemporalPlainYearMonthToLocaleStringNodeGen extends TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToLocaleString {

        /**
         * Child for the receiver; it stays null when the array has no entry.
         */
        @Child private JavaScriptNode arguments0_;
        /**
         * Holds only bits 0 and 1, so any non-zero value means a case is active.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        /**
         * Keeps only the first entry of arguments.
         */
        private JSTemporalPlainYearMonthToLocaleStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        /**
         * Returns a new one-element array of the child.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        /**
         * Evaluates the receiver once, then checks the active cases.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object receiverValue = this.arguments0_.execute(frameValue);
            if (state_0 != 0) {
                // With no cached helper to check, bit 0 plus the class test are enough to call
                // toLocaleString.
                if ((state_0 & 0b1) != 0 && receiverValue instanceof JSTemporalPlainYearMonthObject) {
                    JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                    return toLocaleString(thisObj);
                }
                // Bit 1 plus a receiver the guard rejects goes to invalidReceiver.
                if ((state_0 & 0b10) != 0 && !(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                    return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToLocaleString.invalidReceiver(receiverValue);
                }
            }
            // Nothing active matched; compiled code is discarded before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue);
        }

        /**
         * Records the case for the receiver's type and returns its result.
         */
        private Object executeAndSpecialize(Object receiverValue) {
            int state_0 = state_0_;
            if (receiverValue instanceof JSTemporalPlainYearMonthObject) {
                JSTemporalPlainYearMonthObject thisObj = (JSTemporalPlainYearMonthObject) receiverValue;
                // Nothing needs to be created, so the flag is set straight away.
                state_0 = state_0 | 0b1;
                this.state_0_ = state_0;
                return toLocaleString(thisObj);
            } else if (!(JSGuards.isJSTemporalYearMonth(receiverValue))) {
                // Receivers that fail both the class test and the guard enable bit 1.
                state_0 = state_0 | 0b10;
                this.state_0_ = state_0;
                return TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToLocaleString.invalidReceiver(receiverValue);
            } else {
                // Reached when the class test fails but the guard passes.
                throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_ }, receiverValue);
            }
        }

        /**
         * Returns a new toLocaleString node on each call.
         */
        @NeverDefault
        public static TemporalPlainYearMonthPrototypeBuiltins.JSTemporalPlainYearMonthToLocaleString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainYearMonthToLocaleStringNodeGen(context, builtin, arguments);
        }

    }
}
