/*
 * Builds the call nodes behind seven Temporal PlainMonthDay prototype builtins: the calendar
 * getter, a field getter, toString, toLocaleString, toPlainDate, with and equals. Each node runs
 * its argument nodes (argument 0 is the receiver) and then picks a path from bits in its state_0_
 * field. Bit 0 marks the path for a real JSTemporalPlainMonthDayObject receiver and bit 1 marks
 * the invalidReceiver path for values that fail JSGuards.isJSTemporalMonthDay. A call that no
 * recorded bit covers leaves compiled code through executeAndSpecialize, which creates the helper
 * nodes needed, sets a bit and runs the chosen method. Classes with inlined profiles also keep the
 * profile bits in state_0_, above bit 1.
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
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNode;
import com.dallator.oracle.truffle.js.nodes.temporal.IsPartialTemporalObjectNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalCalendarDateFromFieldsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalCalendarDateFromFieldsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalMonthDayFromFieldsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalMonthDayFromFieldsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalCalendarIdentifierNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalMonthDayNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalMonthDayNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainMonthDayObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holds one final node class per builtin, each built only through its static create method. In
 * every class, bit 0 of state_0_ is the PlainMonthDay receiver path and bit 1 is the
 * invalidReceiver path.
 */
@GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.class)
public final class TemporalPlainMonthDayPrototypeBuiltinsFactory {

    /**
     * Node for the calendar getter, with the receiver as its only argument and one cached
     * ToTemporalCalendarIdentifierNode.
     */
    @GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayCalendarGetterNode.class)
    public static final class JSTemporalPlainMonthDayCalendarGetterNodeGen extends TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayCalendarGetterNode {

        /**
         * Child node that yields the receiver value; it is run again on every call, before any
         * type check.
         */
        @Child private JavaScriptNode arguments0_;
        /**
         * Holds only the two path bits here, 0b1 and 0b10, so any nonzero value means some path
         * has been seen. As it is compilation-final, a change to it must go with a deoptimization.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Stays null until the first PlainMonthDay receiver arrives; from then on it is shared by
         * every later call on the fast path.
         */
        @Child private ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier_;

        /**
         * A null or empty arguments array leaves arguments0_ null; extra entries beyond the first
         * are ignored.
         */
        private JSTemporalPlainMonthDayCalendarGetterNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a new one-element array on each call, so changing the array does not change
            // the node's child.
            return new JavaScriptNode[] { arguments0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Reads the state once into a local, so both path checks below see the same bits
            // within this call.
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // With state 0 (no call seen yet) both checks are skipped and control goes straight to
            // specialization.
            if (state_0 != 0 /* is-active calendarId(JSTemporalPlainMonthDayObject, ToTemporalCalendarIdentifierNode) || invalidReceiver(Object) */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 calendarId(JSTemporalPlainMonthDayObject, ToTemporalCalendarIdentifierNode) */ && arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                    JSTemporalPlainMonthDayObject arg0Value = (JSTemporalPlainMonthDayObject) arg0Value_;
                    ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier_value = this.calendarId_toCalendarIdentifier_;
                    // The bit can be seen before the cached field is visible; a null here falls
                    // through to respecialize instead of passing null along.
                    if (calendarId_toCalendarIdentifier_value != null) {
                        return calendarId(arg0Value, calendarId_toCalendarIdentifier_value);
                    }
                }
                // Takes values for which isJSTemporalMonthDay is false, so this path and the bit-0
                // path never claim the same receiver.
                if ((state_0 & 0b10) != 0 /* is-state_0 invalidReceiver(Object) */ && !(JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                    return invalidReceiver(arg0Value_);
                }
            }
            // Reached when no recorded path fits, for example a non-PlainMonthDay receiver while
            // only bit 0 is set; compiled code is dropped because state_0_ is about to change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Decides the path in the interpreter. A PlainMonthDay object gets the cached node and bit
         * 0, a value that isJSTemporalMonthDay accepts but that is not that class throws, and
         * anything else gets bit 1. Worked example: a first call with a PlainMonthDay sets state
         * 0b01, and a later call with a plain object adds 0b10, giving 0b11 with both paths live.
         */
        private Object executeAndSpecialize(Object arg0Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                JSTemporalPlainMonthDayObject arg0Value = (JSTemporalPlainMonthDayObject) arg0Value_;
                // insert adopts the new node as a child of this node before it is stored, so it
                // has a parent in the tree.
                ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier_value = insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(calendarId_toCalendarIdentifier_value, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence makes the node's own writes visible before the field that publishes
                // it, so a reader that finds the field non-null sees a fully built node.
                VarHandle.storeStoreFence();
                this.calendarId_toCalendarIdentifier_ = calendarId_toCalendarIdentifier_value;
                // The bit is set only after the cached field is stored, so the fast path sees bit
                // 0 with the node already in place, or else falls back on its null check.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 calendarId(JSTemporalPlainMonthDayObject, ToTemporalCalendarIdentifierNode) */;
                return calendarId(arg0Value, calendarId_toCalendarIdentifier_value);
            }
            // A value that the guard calls a month-day but that is not a
            // JSTemporalPlainMonthDayObject fits neither path, so the call fails with the receiver
            // node and its value.
            if ((JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                throw new UnsupportedSpecializationException(this, new Node[] { arguments0_ }, arg0Value_);
            }
            // Invalid receivers need no cached nodes, so only the bit is recorded before
            // delegating.
            this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 invalidReceiver(Object) */;
            return invalidReceiver(arg0Value_);
        }

        /**
         * Always returns a new node, never null, which is what the NeverDefault annotation
         * promises to callers.
         */
        @NeverDefault
        public static TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayCalendarGetterNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainMonthDayCalendarGetterNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for a field getter; the property argument goes to the superclass, and the same node
     * class serves any property value it is built with.
     */
    @GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayGetterNode.class)
    public static final class JSTemporalPlainMonthDayGetterNodeGen extends TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayGetterNode {

        /**
         * Gives the inlined profile access to state_0_ by field name, so the profile's bits live
         * in the same int as the path bits.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainMonthDayGetterNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * The condition profile takes two bits starting at bit 2 (bits 2 and 3), leaving bits 0
         * and 1 for the path bits.
         */
        private static final InlinedConditionProfile INLINED_MONTH_DAY_GETTER_ISO_CALENDAR_PROFILE_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainMonthDayGetterNode_UPDATER.subUpdater(2, 2)));
        @Child private JavaScriptNode arguments0_;
        /**
         * Written both directly and through the StateField updater used by the inlined profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Null until the first PlainMonthDay receiver; after that it is reused on each call.
         */
        @Child private TruffleString.EqualNode monthDayGetter_equalNode_;

        /**
         * The property value is not stored here but handed to the superclass constructor
         * unchanged.
         */
        private JSTemporalPlainMonthDayGetterNodeGen(JSContext context, JSBuiltin builtin, TemporalPlainMonthDayPrototypeBuiltins.TemporalPlainMonthDayPrototype property, JavaScriptNode[] arguments) {
            super(context, builtin, property);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // Masks with 0b11 because profile bits 2 and 3 may also be set; only the two low bits
            // say which paths exist. For example, state 0b1101 masks to 0b01, so only the
            // PlainMonthDay path is live.
            if ((state_0 & 0b11) != 0 /* is-active monthDayGetter(JSTemporalPlainMonthDayObject, TruffleString.EqualNode, InlinedConditionProfile) || invalidReceiver(Object) */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 monthDayGetter(JSTemporalPlainMonthDayObject, TruffleString.EqualNode, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                    JSTemporalPlainMonthDayObject thisObj = (JSTemporalPlainMonthDayObject) arg0Value_;
                    TruffleString.EqualNode monthDayGetter_equalNode__ = this.monthDayGetter_equalNode_;
                    if (monthDayGetter_equalNode__ != null) {
                        // The profile is a static shared object; it keeps its counts in this
                        // node's state_0_, passed implicitly through the node that calls
                        // monthDayGetter.
                        return monthDayGetter(thisObj, monthDayGetter_equalNode__, INLINED_MONTH_DAY_GETTER_ISO_CALENDAR_PROFILE_);
                    }
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 invalidReceiver(Object) */ && !(JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                    return invalidReceiver(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        private Object executeAndSpecialize(Object arg0Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                JSTemporalPlainMonthDayObject thisObj = (JSTemporalPlainMonthDayObject) arg0Value_;
                // A string equality node is created once and adopted before the fence and store
                // below publish it.
                TruffleString.EqualNode monthDayGetter_equalNode__ = insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(monthDayGetter_equalNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.monthDayGetter_equalNode_ = monthDayGetter_equalNode__;
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 monthDayGetter(JSTemporalPlainMonthDayObject, TruffleString.EqualNode, InlinedConditionProfile) */;
                return monthDayGetter(thisObj, monthDayGetter_equalNode__, INLINED_MONTH_DAY_GETTER_ISO_CALENDAR_PROFILE_);
            }
            // As in the calendar getter, a month-day value of another class has no path and
            // throws.
            if ((JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                throw new UnsupportedSpecializationException(this, new Node[] { arguments0_ }, arg0Value_);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 invalidReceiver(Object) */;
            return invalidReceiver(arg0Value_);
        }

        /**
         * Passes the property through, so one create call yields a node fixed to one property.
         */
        @NeverDefault
        public static TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayGetterNode create(JSContext context, JSBuiltin builtin, TemporalPlainMonthDayPrototypeBuiltins.TemporalPlainMonthDayPrototype property, JavaScriptNode[] arguments) {
            return new JSTemporalPlainMonthDayGetterNodeGen(context, builtin, property, arguments);
        }

    }

    /**
     * Node for toString, taking the receiver and one more argument that is passed through
     * unchanged.
     */
    @GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToString.class)
    public static final class JSTemporalPlainMonthDayToStringNodeGen extends TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToString {

        /**
         * Lets both inlined profiles keep their bits inside state_0_.
         */
        private static final InlineSupport.StateField STATE_0_JSTemporalPlainMonthDayToString_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * The branch profile uses one bit, bit 2.
         */
        private static final InlinedBranchProfile INLINED_TO_STRING_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainMonthDayToString_UPDATER.subUpdater(2, 1)));
        /**
         * The condition profile uses two bits, bits 3 and 4, directly above the branch profile, so
         * the two do not overlap.
         */
        private static final InlinedConditionProfile INLINED_TO_STRING_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainMonthDayToString_UPDATER.subUpdater(3, 2)));
        @Child private JavaScriptNode arguments0_;
        /**
         * Second argument node; a missing entry in the constructor array leaves it null.
         */
        @Child private JavaScriptNode arguments1_;
        /**
         * Holds path bits 0 and 1 plus profile bits 2 to 4 in one int.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private TruffleString.EqualNode toString_equalNode_;
        @Child private TemporalGetOptionNode toString_getOptionNode_;

        private JSTemporalPlainMonthDayToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // Both arguments are evaluated, in order, before the receiver is checked, so any
            // effects of evaluating the second argument happen even when the receiver is invalid.
            Object arg1Value = arguments1_.execute(frameValue);
            // Only bits 0 and 1 select paths; set profile bits alone, such as 0b11100, would mask
            // to 0.
            if ((state_0 & 0b11) != 0 /* is-active toString(JSTemporalPlainMonthDayObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 toString(JSTemporalPlainMonthDayObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                    JSTemporalPlainMonthDayObject monthDay = (JSTemporalPlainMonthDayObject) arg0Value_;
                    TruffleString.EqualNode toString_equalNode__ = this.toString_equalNode_;
                    if (toString_equalNode__ != null) {
                        TemporalGetOptionNode toString_getOptionNode__ = this.toString_getOptionNode_;
                        if (toString_getOptionNode__ != null) {
                            // Both cached nodes must be non-null; if either is not yet visible the
                            // call respecializes.
                            return toString(monthDay, arg1Value, toString_equalNode__, toString_getOptionNode__, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
                        }
                    }
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                    return invalidReceiver(arg0Value_, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value);
        }

        /**
         * Declared to return TruffleString, so both toString and invalidReceiver results here are
         * returned as TruffleString.
         */
        private TruffleString executeAndSpecialize(Object arg0Value_, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                JSTemporalPlainMonthDayObject monthDay = (JSTemporalPlainMonthDayObject) arg0Value_;
                // The equality node is stored before the option node; each gets its own fence so
                // that each is fully built when seen.
                TruffleString.EqualNode toString_equalNode__ = insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(toString_equalNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_equalNode_ = toString_equalNode__;
                TemporalGetOptionNode toString_getOptionNode__ = insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(toString_getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_getOptionNode_ = toString_getOptionNode__;
                // The bit goes on after both cached nodes are stored, matching the two nested null
                // checks on the fast path.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 toString(JSTemporalPlainMonthDayObject, Object, TruffleString.EqualNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return toString(monthDay, arg1Value, toString_equalNode__, toString_getOptionNode__, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
            }
            if ((JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                // Reports both argument nodes and both values, since the exception carries the
                // whole call.
                throw new UnsupportedSpecializationException(this, new Node[] { arguments0_, arguments1_ }, arg0Value_, arg1Value);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 invalidReceiver(Object, Object) */;
            return invalidReceiver(arg0Value_, arg1Value);
        }

        /**
         * Always builds a new node, never null.
         */
        @NeverDefault
        public static TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainMonthDayToStringNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for toLocaleString; it needs no cached helper nodes or profiles.
     */
    @GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToLocaleString.class)
    public static final class JSTemporalPlainMonthDayToLocaleStringNodeGen extends TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToLocaleString {

        @Child private JavaScriptNode arguments0_;
        /**
         * Only bits 0 and 1 are used, so the whole value can be compared with 0.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private JSTemporalPlainMonthDayToLocaleStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            // Nonzero here always means a path bit, since this class has no profile bits.
            if (state_0 != 0 /* is-active toLocaleString(JSTemporalPlainMonthDayObject) || invalidReceiver(Object) */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 toLocaleString(JSTemporalPlainMonthDayObject) */ && arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                    JSTemporalPlainMonthDayObject object = (JSTemporalPlainMonthDayObject) arg0Value_;
                    // Only the cast receiver is passed; no cached state is needed on this path.
                    return toLocaleString(object);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 invalidReceiver(Object) */ && !(JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                    return invalidReceiver(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Declared to return TruffleString, so both toLocaleString and invalidReceiver fit that
         * type.
         */
        private TruffleString executeAndSpecialize(Object arg0Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                JSTemporalPlainMonthDayObject object = (JSTemporalPlainMonthDayObject) arg0Value_;
                // Without cached nodes to publish, the bit is set at once with no fence.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 toLocaleString(JSTemporalPlainMonthDayObject) */;
                return toLocaleString(object);
            }
            if ((JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                throw new UnsupportedSpecializationException(this, new Node[] { arguments0_ }, arg0Value_);
            }
            // Records the invalidReceiver path for any value the month-day guard rejects.
            this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 invalidReceiver(Object) */;
            return invalidReceiver(arg0Value_);
        }

        @NeverDefault
        public static TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToLocaleString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalPlainMonthDayToLocaleStringNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for toPlainDate, taking the receiver and one further argument passed through unchanged.
     */
    @GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToPlainDateNode.class)
    public static final class JSTemporalPlainMonthDayToPlainDateNodeGen extends TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToPlainDateNode {

        private static final InlineSupport.StateField STATE_0_JSTemporalPlainMonthDayToPlainDateNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * The branch profile uses bit 2 of state_0_, just above the two path bits.
         */
        private static final InlinedBranchProfile INLINED_TO_PLAIN_DATE_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainMonthDayToPlainDateNode_UPDATER.subUpdater(2, 1)));
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        /**
         * Shared by the path bits and the inlined branch profile through the StateField updater.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Null until the first PlainMonthDay receiver; then reused for every call on that path.
         */
        @Child private TemporalCalendarDateFromFieldsNode toPlainDate_dateFromFieldsNode_;

        private JSTemporalPlainMonthDayToPlainDateNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value = arguments1_.execute(frameValue);
            // Masks to the two path bits so a set profile bit (0b100) is not taken as an active
            // path.
            if ((state_0 & 0b11) != 0 /* is-active toPlainDate(JSTemporalPlainMonthDayObject, Object, TemporalCalendarDateFromFieldsNode, InlinedBranchProfile) || invalidReceiver(Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 toPlainDate(JSTemporalPlainMonthDayObject, Object, TemporalCalendarDateFromFieldsNode, InlinedBranchProfile) */ && arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                    JSTemporalPlainMonthDayObject temporalMonthDay = (JSTemporalPlainMonthDayObject) arg0Value_;
                    TemporalCalendarDateFromFieldsNode toPlainDate_dateFromFieldsNode__ = this.toPlainDate_dateFromFieldsNode_;
                    if (toPlainDate_dateFromFieldsNode__ != null) {
                        // The cached node and the shared static profile are passed in each call;
                        // the profile writes into this node's state_0_.
                        return toPlainDate(temporalMonthDay, arg1Value, toPlainDate_dateFromFieldsNode__, INLINED_TO_PLAIN_DATE_ERROR_BRANCH_);
                    }
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                    return invalidReceiver(arg0Value_, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value);
        }

        private Object executeAndSpecialize(Object arg0Value_, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                JSTemporalPlainMonthDayObject temporalMonthDay = (JSTemporalPlainMonthDayObject) arg0Value_;
                // The node comes from TemporalCalendarDateFromFieldsNodeGen.create and is adopted
                // before it is published.
                TemporalCalendarDateFromFieldsNode toPlainDate_dateFromFieldsNode__ = insert(TemporalCalendarDateFromFieldsNodeGen.create());
                Objects.requireNonNull(toPlainDate_dateFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toPlainDate_dateFromFieldsNode_ = toPlainDate_dateFromFieldsNode__;
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 toPlainDate(JSTemporalPlainMonthDayObject, Object, TemporalCalendarDateFromFieldsNode, InlinedBranchProfile) */;
                // The second argument reaches toPlainDate as evaluated, with no conversion here.
                return toPlainDate(temporalMonthDay, arg1Value, toPlainDate_dateFromFieldsNode__, INLINED_TO_PLAIN_DATE_ERROR_BRANCH_);
            }
            if ((JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                // Reports both argument nodes and their values for the uncovered month-day case.
                throw new UnsupportedSpecializationException(this, new Node[] { arguments0_, arguments1_ }, arg0Value_, arg1Value);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 invalidReceiver(Object, Object) */;
            return invalidReceiver(arg0Value_, arg1Value);
        }

        @NeverDefault
        public static TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayToPlainDateNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            // Always builds a new node, never null.
            return new JSTemporalPlainMonthDayToPlainDateNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for with, taking the receiver and two further arguments, and caching three helper nodes
     * plus two inlined profiles.
     */
    @GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayWithNode.class)
    public static final class JSTemporalPlainMonthDayWithNodeGen extends TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayWithNode {

        private static final InlineSupport.StateField STATE_0_JSTemporalPlainMonthDayWithNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Branch profile on bit 2 of state_0_.
         */
        private static final InlinedBranchProfile INLINED_WITH_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSTemporalPlainMonthDayWithNode_UPDATER.subUpdater(2, 1)));
        /**
         * Condition profile on bits 3 and 4, above the branch profile bit.
         */
        private static final InlinedConditionProfile INLINED_WITH_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSTemporalPlainMonthDayWithNode_UPDATER.subUpdater(3, 2)));
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        /**
         * Third argument node; it is null when the constructor array has fewer than three entries.
         */
        @Child private JavaScriptNode arguments2_;
        /**
         * Holds path bits 0 and 1 and profile bits 2 to 4.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Child private IsPartialTemporalObjectNode with_isPartialTemporalObjectNode_;
        @Child private TemporalMonthDayFromFieldsNode with_monthDayFromFieldsNode_;
        @Child private TemporalGetOptionNode with_getOptionNode_;

        private JSTemporalPlainMonthDayWithNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.arguments2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_, arguments2_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value = arguments1_.execute(frameValue);
            // All three arguments are evaluated in order before any dispatch, whatever the
            // receiver is.
            Object arg2Value = arguments2_.execute(frameValue);
            // Masks out the profile bits so only the two path bits decide whether a path is live.
            if ((state_0 & 0b11) != 0 /* is-active with(JSTemporalPlainMonthDayObject, Object, Object, IsPartialTemporalObjectNode, TemporalMonthDayFromFieldsNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) || invalidReceiver(Object, Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 with(JSTemporalPlainMonthDayObject, Object, Object, IsPartialTemporalObjectNode, TemporalMonthDayFromFieldsNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */ && arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                    JSTemporalPlainMonthDayObject plainMonthDay = (JSTemporalPlainMonthDayObject) arg0Value_;
                    IsPartialTemporalObjectNode with_isPartialTemporalObjectNode__ = this.with_isPartialTemporalObjectNode_;
                    // Each of the three cached nodes is checked for null in turn; any that is not
                    // yet visible sends the call to respecialize.
                    if (with_isPartialTemporalObjectNode__ != null) {
                        TemporalMonthDayFromFieldsNode with_monthDayFromFieldsNode__ = this.with_monthDayFromFieldsNode_;
                        if (with_monthDayFromFieldsNode__ != null) {
                            TemporalGetOptionNode with_getOptionNode__ = this.with_getOptionNode_;
                            if (with_getOptionNode__ != null) {
                                // Both extra arguments pass through unchanged, together with the
                                // three cached nodes and the two shared profiles.
                                return with(plainMonthDay, arg1Value, arg2Value, with_isPartialTemporalObjectNode__, with_monthDayFromFieldsNode__, with_getOptionNode__, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
                            }
                        }
                    }
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object, Object) */ && !(JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                    return invalidReceiver(arg0Value_, arg1Value, arg2Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value, arg2Value);
        }

        /**
         * Creates and publishes all three helper nodes, each with its own fence, before bit 0 is
         * set, so the fast path's three null checks pass once the bit is seen.
         */
        private Object executeAndSpecialize(Object arg0Value_, Object arg1Value, Object arg2Value) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                JSTemporalPlainMonthDayObject plainMonthDay = (JSTemporalPlainMonthDayObject) arg0Value_;
                IsPartialTemporalObjectNode with_isPartialTemporalObjectNode__ = insert(IsPartialTemporalObjectNodeGen.create());
                Objects.requireNonNull(with_isPartialTemporalObjectNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_isPartialTemporalObjectNode_ = with_isPartialTemporalObjectNode__;
                // Created second, after the partial-object check node, with the same adopt, check,
                // fence and store steps.
                TemporalMonthDayFromFieldsNode with_monthDayFromFieldsNode__ = insert(TemporalMonthDayFromFieldsNodeGen.create());
                Objects.requireNonNull(with_monthDayFromFieldsNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_monthDayFromFieldsNode_ = with_monthDayFromFieldsNode__;
                // The option node is stored last, right before the state bit.
                TemporalGetOptionNode with_getOptionNode__ = insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(with_getOptionNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_getOptionNode_ = with_getOptionNode__;
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 with(JSTemporalPlainMonthDayObject, Object, Object, IsPartialTemporalObjectNode, TemporalMonthDayFromFieldsNode, TemporalGetOptionNode, InlinedBranchProfile, InlinedConditionProfile) */;
                return with(plainMonthDay, arg1Value, arg2Value, with_isPartialTemporalObjectNode__, with_monthDayFromFieldsNode__, with_getOptionNode__, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
            }
            if ((JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                // The uncovered month-day case reports all three argument nodes and values.
                throw new UnsupportedSpecializationException(this, new Node[] { arguments0_, arguments1_, arguments2_ }, arg0Value_, arg1Value, arg2Value);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 invalidReceiver(Object, Object, Object) */;
            return invalidReceiver(arg0Value_, arg1Value, arg2Value);
        }

        @NeverDefault
        public static TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayWithNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            // Always builds a new node, never null.
            return new JSTemporalPlainMonthDayWithNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for equals, taking the receiver and the value to compare, and caching a
     * calendar-identifier node and a month-day conversion node.
     */
    @GeneratedBy(TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayEqualsNode.class)
    public static final class JSTemporalPlainMonthDayEqualsNodeGen extends TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayEqualsNode {

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        /**
         * Holds only path bits, so a nonzero test is enough in execute.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Child private ToTemporalCalendarIdentifierNode equals_toCalendarIdentifier_;
        /**
         * Null until the first PlainMonthDay receiver; set after the calendar node during
         * specialization.
         */
        @Child private ToTemporalMonthDayNode equals_toTemporalMonthDayNode_;

        private JSTemporalPlainMonthDayEqualsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = arguments0_.execute(frameValue);
            Object arg1Value = arguments1_.execute(frameValue);
            // A nonzero state here always means a path bit, since this class keeps no profiles in
            // it.
            if (state_0 != 0 /* is-active equals(JSTemporalPlainMonthDayObject, Object, ToTemporalCalendarIdentifierNode, ToTemporalMonthDayNode) || invalidReceiver(Object, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 equals(JSTemporalPlainMonthDayObject, Object, ToTemporalCalendarIdentifierNode, ToTemporalMonthDayNode) */ && arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                    JSTemporalPlainMonthDayObject object = (JSTemporalPlainMonthDayObject) arg0Value_;
                    ToTemporalCalendarIdentifierNode equals_toCalendarIdentifier__ = this.equals_toCalendarIdentifier_;
                    if (equals_toCalendarIdentifier__ != null) {
                        ToTemporalMonthDayNode equals_toTemporalMonthDayNode__ = this.equals_toTemporalMonthDayNode_;
                        if (equals_toTemporalMonthDayNode__ != null) {
                            // The second argument is passed as evaluated, together with both
                            // cached nodes.
                            return equals(object, arg1Value, equals_toCalendarIdentifier__, equals_toTemporalMonthDayNode__);
                        }
                    }
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 invalidReceiver(Object, Object) */ && !(JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                    return invalidReceiver(arg0Value_, arg1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value);
        }

        /**
         * Declared to return boolean, so both equals and invalidReceiver results fit that type.
         */
        private boolean executeAndSpecialize(Object arg0Value_, Object arg1Value) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSTemporalPlainMonthDayObject) {
                JSTemporalPlainMonthDayObject object = (JSTemporalPlainMonthDayObject) arg0Value_;
                ToTemporalCalendarIdentifierNode equals_toCalendarIdentifier__ = insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(equals_toCalendarIdentifier__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equals_toCalendarIdentifier_ = equals_toCalendarIdentifier__;
                // Created after the calendar-identifier node and fenced separately, so each field
                // is fully built when seen.
                ToTemporalMonthDayNode equals_toTemporalMonthDayNode__ = insert(ToTemporalMonthDayNodeGen.create());
                Objects.requireNonNull(equals_toTemporalMonthDayNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equals_toTemporalMonthDayNode_ = equals_toTemporalMonthDayNode__;
                // The bit is set only after both fields are stored, matching the two null checks
                // on the fast path.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 equals(JSTemporalPlainMonthDayObject, Object, ToTemporalCalendarIdentifierNode, ToTemporalMonthDayNode) */;
                return equals(object, arg1Value, equals_toCalendarIdentifier__, equals_toTemporalMonthDayNode__);
            }
            if ((JSGuards.isJSTemporalMonthDay(arg0Value_))) {
                // A month-day value of another class has no path and throws with both arguments.
                throw new UnsupportedSpecializationException(this, new Node[] { arguments0_, arguments1_ }, arg0Value_, arg1Value);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 invalidReceiver(Object, Object) */;
            // Records the invalidReceiver path for a receiver the month-day guard rejects; the
            // second argument goes along unchanged.
            return invalidReceiver(arg0Value_, arg1Value);
        }

        @NeverDefault
        public static TemporalPlainMonthDayPrototypeBuiltins.JSTemporalPlainMonthDayEqualsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            // Always builds a new node, never null.
            return new JSTemporalPlainMonthDayEqualsNodeGen(context, builtin, arguments);
        }

    }
}
