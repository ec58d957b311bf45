/*
 * Builds the executable nodes behind the Temporal PlainDate prototype builtins, one nested final
 * class per builtin, each made through a static create method. Every class follows the same
 * pattern: it evaluates its argument nodes, then picks one of two cases from bits in an int state
 * field: the first argument is a JSTemporalPlainDateObject, or it fails the JSGuards PlainDate
 * check and goes to invalidReceiver. On the first call of a case, executeAndSpecialize builds that
 * case's helper child nodes, stores them, sets the case bit and runs the operation; later calls
 * take the fast path in execute. Classes with inlined profiles keep the profile state in higher
 * bits of the same state field.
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
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalDifferenceDateNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalDifferenceDateNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalGetOptionNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalMonthDayFromFieldsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalMonthDayFromFieldsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalYearMonthFromFieldsNode;
import com.dallator.oracle.truffle.js.nodes.temporal.TemporalYearMonthFromFieldsNodeGen;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalCalendarIdentifierNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNodeGen;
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
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainMonthDayObject;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainYearMonthObject;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalZonedDateTimeObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holds no state of its own; it only namespaces the node classes below, each of which extends the
 * matching node class declared in TemporalPlainDatePrototypeBuiltins and supplies its argument
 * wiring and specialization logic.
 */
@GeneratedBy(TemporalPlainDatePrototypeBuiltins.class)
public final class TemporalPlainDatePrototypeBuiltinsFactory {

    /**
     * Node for the calendar accessor: with a PlainDate receiver it asks the superclass calendarId
     * method for a TruffleString through a cached ToTemporalCalendarIdentifierNode, and otherwise
     * it delegates to invalidReceiver.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateCalendarGetterNode.class)
    public static final class JSTemporalPlainDateCalendarGetterNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateCalendarGetterNode {

        /**
         * Expression for the first argument, the value the guards test as the receiver; it is null
         * when the builtin was built with no argument nodes.
         */
        @Child private JavaScriptNode argument0Node;
        // bit 0: plain date receiver specialized, bit 1: invalid receiver specialized
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Created lazily on the first PlainDate receiver and kept for all later calls; the fast
         * path treats a null value here as "not yet specialized" and falls back to
         * executeAndSpecialize.
         */
        @Child private ToTemporalCalendarIdentifierNode calendarId_toCalendarIdentifier_;

        /**
         * Picks argument node 0 by position; a missing or empty array leaves the field null
         * instead of failing here, and the context and builtin go to the superclass constructor.
         */
        private JSTemporalPlainDateCalendarGetterNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
        }

        /**
         * Returns a new array on every call, so callers can't change this node's children through
         * it; the entry is null when no argument node was supplied.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node};
        }

        /**
         * Fast path: it uses only the cases already recorded in state_0_ and the cached child, and
         * anything else leaves compiled code and goes through executeAndSpecialize.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read once into a local so that both guards below test the same
            // snapshot, even if another call specializes the node while this one runs.
            int stateValue_ = this.state_0_;
            // The argument is evaluated before any guard, so its side effects happen exactly once
            // whichever case is then chosen, including when control passes to
            // executeAndSpecialize.
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            // Only the two low bits mark cases; a zero here means nothing is specialized yet, so
            // both guard tests are skipped.
            if ((stateValue_ & 0b11) != 0) {
                // The PlainDate case is tried first, so when both bits are set a PlainDate
                // receiver never reaches invalidReceiver.
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = this.calendarId_toCalendarIdentifier_;
                    // The bit can be visible before the field write on another thread; a null
                    // cache here sends the call to the slow path rather than calling calendarId
                    // with a null node.
                    if (toCalendarIdentifier__ != null) {
                        return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateCalendarGetterNode.calendarId(arg0CastValue_, toCalendarIdentifier__);
                    }
                }
                // The negated JSGuards test makes this the catch-all for non-PlainDate receivers;
                // for example a plain string or undefined sets bit 1 on its first call and comes
                // here afterward.
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateCalendarGetterNode.invalidReceiver(arg0Value_);
                }
            }
            // state_0_ is compilation-final, so compiled code that assumed the old state must be
            // discarded before the slow path changes it; otherwise compiled code would keep
            // running on stale assumptions.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Slow path, run in the interpreter: it decides the case for this argument, records it in
         * state_0_ and runs that case's operation directly, so the first call still returns a real
         * result.
         */
        private TruffleString executeAndSpecialize(Object arg0Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                // insert adopts the new node as a child of this node, which it must be before it
                // is executed or replaced.
                ToTemporalCalendarIdentifierNode newValue = this.insert(ToTemporalCalendarIdentifierNode.create());
                // The cached helper must not be null, because the fast path reads null as "not yet
                // created"; a null here is reported at once instead of causing repeated
                // respecialization.
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence orders the fully built child before the field store, so a thread that
                // sees the field non-null also sees an initialized node.
                VarHandle.storeStoreFence();
                this.calendarId_toCalendarIdentifier_ = newValue;
                // The bit is set only after the cache field is stored, so a reader that sees bit 0
                // usually also finds the node; the null check in execute covers the remaining
                // window.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateCalendarGetterNode.calendarId(arg0CastValue, newValue);
            }
            // Same test as the second fast-path guard, so a value that took this branch will match
            // bit 1 on later calls.
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateCalendarGetterNode.invalidReceiver(arg0Value);
            }
            // Reached only when the value is not a JSTemporalPlainDateObject and still passes
            // JSGuards.isJSTemporalPlainDate, so neither case applies; the exception names the
            // argument node and value.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node}, arg0Value);
        }

        /**
         * The only way to construct this node; it is marked NeverDefault so callers caching it
         * need no null handling.
         */
        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateCalendarGetterNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateCalendarGetterNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for the field getters of PlainDate; the superclass keeps getterIndex, and dateGetter
     * uses a cached string equality node and an inlined condition profile to compute the value, so
     * the result type is plain Object.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateGetterNode.class)
    public static final class JSTemporalPlainDateGetterNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateGetterNode {

        @Child private JavaScriptNode argument0Node;
        /**
         * Besides bits 0 and 1 for the two cases, this int also holds the condition profile's bits
         * 2 and 3, which the profile changes through STATE_UPDATER rather than through normal
         * field writes.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * String equality node handed to dateGetter; its use is not visible here, only that it is
         * created once per node on the first PlainDate receiver.
         */
        @Child private TruffleString.EqualNode dateGetter_equalNode_;

        /**
         * getterIndex is forwarded to the superclass unchanged, so one node class serves every
         * getter and the chosen getter is fixed when the node is built.
         */
        private JSTemporalPlainDateGetterNodeGen(JSContext context, JSBuiltin builtin, TemporalPlainDatePrototypeBuiltins.TemporalPlainDatePrototype getterIndex, JavaScriptNode[] argumentNodes) {
            super(context, builtin, getterIndex);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The snapshot also contains the profile bits, but the masks below test only bits 0
            // and 1, so profile activity never counts as a specialized case.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject arg0CastValue_) {
                    TruffleString.EqualNode equalNode__ = this.dateGetter_equalNode_;
                    if (equalNode__ != null) {
                        // The profile is one shared static object; its recorded state lives in
                        // this node's state_0_ bits 2 and 3, so each getter node profiles on its
                        // own.
                        return dateGetter(arg0CastValue_, equalNode__, INLINED_DATE_GETTER_ISO_CALENDAR_PROFILE_);
                    }
                }
                if ((stateValue_ & 0b10) != 0
                                && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateGetterNode.invalidReceiver(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Returns Object because dateGetter's result type depends on which getter is selected.
         */
        private Object executeAndSpecialize(Object arg0Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                // Only one child is cached for this case; the profile needs no allocation since
                // its state is carried inside state_0_.
                TruffleString.EqualNode equalNode__ = this.insert((TruffleString.EqualNode.create()));
                Objects.requireNonNull(equalNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.dateGetter_equalNode_ = equalNode__;
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                // The specialization bit is written before dateGetter runs, so any profile bits
                // set during the call are added to a state that already records the case.
                return dateGetter(arg0CastValue, equalNode__, INLINED_DATE_GETTER_ISO_CALENDAR_PROFILE_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateGetterNode.invalidReceiver(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node}, arg0Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateGetterNode create(JSContext context, JSBuiltin builtin, TemporalPlainDatePrototypeBuiltins.TemporalPlainDatePrototype getterIndex, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateGetterNodeGen(context, builtin, getterIndex, argumentNodes);
        }

        /**
         * Gives the inlined profiles direct access to state_0_ of whichever node instance they are
         * used with; subUpdater slices it so each profile owns a fixed bit range.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * subUpdater(2, 2) reserves bits 2 and 3 for the condition profile, just above the two
         * case bits, so profile updates and case bits never overlap.
         */
        private static final InlinedConditionProfile INLINED_DATE_GETTER_ISO_CALENDAR_PROFILE_ = InlinedConditionProfile.inline(
                InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(2, 2)));

    }

    /**
     * Node shared by add and subtract: the superclass stores the sign, and addDate turns the
     * second argument into a duration, reads the options from the third and adds the duration to
     * the PlainDate receiver.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateAddSubNode.class)
    public static final class JSTemporalPlainDateAddSubNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateAddSubNode {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Third argument node, passed to addDate with the second; the same null-when-missing rule
         * as the other slots applies.
         */
        @Child private JavaScriptNode argument2Node;
        /**
         * Holds bits 0 and 1 for the cases, bit 2 for the error branch profile and bits 3 and 4
         * for the option condition profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * The three cached children are set together in executeAndSpecialize; the fast path needs
         * all three non-null before it calls addDate.
         */
        @Child private ToTemporalDurationNode addDate_toTemporalDurationNode_;
        @Child private TemporalGetOptionNode addDate_getOptionNode_;
        @Child private TemporalAddDateNode addDate_addDateNode_;

        /**
         * Each argument slot is filled by position; for example an array of length 2 fills
         * argument0Node and argument1Node and leaves argument2Node null.
         */
        private JSTemporalPlainDateAddSubNodeGen(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] argumentNodes) {
            super(context, builtin, sign);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
            this.argument2Node = argumentNodes != null && argumentNodes.length > 2 ? argumentNodes[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node, this.argument2Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // All three arguments are evaluated in order 0, 1, 2 before any guard, matching the
            // order in which the arguments appear.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            Object arg2Value_ = this.argument2Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    ToTemporalDurationNode toTemporalDurationNode_ = this.addDate_toTemporalDurationNode_;
                    // The nested null checks follow the order in which executeAndSpecialize stores
                    // the fields; if any one is not yet visible the call goes to the slow path.
                    if (toTemporalDurationNode_ != null) {
                        TemporalGetOptionNode optionNode__ = this.addDate_getOptionNode_;
                        if (optionNode__ != null) {
                            TemporalAddDateNode temporalAddDateNode_ = this.addDate_addDateNode_;
                            if (temporalAddDateNode_ != null) {
                                // Both profiles are passed as shared static instances whose state
                                // sits in this node's state_0_, so add and subtract nodes profile
                                // independently.
                                return addDate(arg0CastValue_, arg1Value_, arg2Value_, toTemporalDurationNode_, optionNode__, temporalAddDateNode_, INLINED_ADD_DATE_ERROR_BRANCH_, INLINED_ADD_DATE_OPTION_UNDEFINED_);
                            }
                        }
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    // The invalid receiver path still receives the other two argument values, so
                    // invalidReceiver decides what to do with them; this node does not look at
                    // them.
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateAddSubNode.invalidReceiver(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        /**
         * Return type is JSTemporalPlainDateObject, which execute widens to Object; the invalid
         * receiver branch must return a compatible value.
         */
        private JSTemporalPlainDateObject executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                // Each helper gets its own insert, check and fence before its field store, so a
                // reader never sees a field pointing at an unadopted or partly built node.
                ToTemporalDurationNode newValue = this.insert(ToTemporalDurationNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDate_toTemporalDurationNode_ = newValue;
                TemporalGetOptionNode newValue1 = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(newValue1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDate_getOptionNode_ = newValue1;
                TemporalAddDateNode temporalAddDateNode_ = this.insert(TemporalAddDateNodeGen.create());
                Objects.requireNonNull(temporalAddDateNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.addDate_addDateNode_ = temporalAddDateNode_;
                // Set only after all three fields are stored, so a fast-path reader that sees bit
                // 0 finds all three helpers except during the short publication window that the
                // null checks cover.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return addDate(arg0CastValue, arg1Value, arg2Value, newValue, newValue1, temporalAddDateNode_, INLINED_ADD_DATE_ERROR_BRANCH_, INLINED_ADD_DATE_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateAddSubNode.invalidReceiver(arg0Value, arg1Value, arg2Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node, this.argument2Node}, arg0Value, arg1Value, arg2Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateAddSubNode create(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateAddSubNodeGen(context, builtin, sign, argumentNodes);
        }

        /**
         * Same slicing scheme as in the getter node, over this class's own state_0_ field.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * subUpdater(2, 1) gives the branch profile a single bit, bit 2, which only needs to
         * record whether the branch was ever taken.
         */
        private static final InlinedBranchProfile INLINED_ADD_DATE_ERROR_BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));
        /**
         * subUpdater(3, 2) gives the condition profile bits 3 and 4, directly after the branch
         * profile bit, so the five bits used never overlap.
         */
        private static final InlinedConditionProfile INLINED_ADD_DATE_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(
                InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

    }

    /**
     * Node for with: it passes the receiver, the fields argument and the options argument to with,
     * together with a partial-object check node, an option reader and a date-from-fields node.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWith.class)
    public static final class JSTemporalPlainDateWithNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWith {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        @Child private JavaScriptNode argument2Node;
        /**
         * Bit layout matches the add/subtract node: cases in bits 0 and 1, error branch in bit 2,
         * option condition in bits 3 and 4.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Passed to with; like the other two cached children it is created only once the first
         * PlainDate receiver reaches executeAndSpecialize.
         */
        @Child private IsPartialTemporalObjectNode with_isPartialTemporalObjectNode_;
        @Child private TemporalGetOptionNode with_getOptionNode_;
        @Child private TemporalCalendarDateFromFieldsNode with_dateFromFieldsNode_;

        /**
         * The superclass receives only the context and builtin; unlike add/subtract there is no
         * extra constructor value.
         */
        private JSTemporalPlainDateWithNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
            this.argument2Node = argumentNodes != null && argumentNodes.length > 2 ? argumentNodes[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node, this.argument2Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            Object arg2Value_ = this.argument2Node.execute(frameValue);
            // A node that has only ever seen invalid receivers has bit 1 alone, so a first
            // PlainDate receiver fails both guards and specializes here.
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    IsPartialTemporalObjectNode isPartialTemporalObjectNode_ = this.with_isPartialTemporalObjectNode_;
                    if (isPartialTemporalObjectNode_ != null) {
                        TemporalGetOptionNode optionNode__ = this.with_getOptionNode_;
                        if (optionNode__ != null) {
                            TemporalCalendarDateFromFieldsNode dateFromFieldsNode__ = this.with_dateFromFieldsNode_;
                            if (dateFromFieldsNode__ != null) {
                                // The cached nodes are passed in the same order in which
                                // executeAndSpecialize creates them, which is the order with
                                // expects.
                                return with(arg0CastValue_, arg1Value_, arg2Value_, isPartialTemporalObjectNode_, optionNode__, dateFromFieldsNode__, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
                            }
                        }
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWith.invalidReceiver(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        /**
         * Builds the partial-object check, the option reader and the date-from-fields node in that
         * order, publishing each before the next, then sets bit 0 and runs with.
         */
        private JSTemporalPlainDateObject executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                IsPartialTemporalObjectNode newValue = this.insert(IsPartialTemporalObjectNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_isPartialTemporalObjectNode_ = newValue;
                TemporalGetOptionNode newValue1 = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(newValue1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_getOptionNode_ = newValue1;
                TemporalCalendarDateFromFieldsNode newValue2 = this.insert(TemporalCalendarDateFromFieldsNodeGen.create());
                Objects.requireNonNull(newValue2, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.with_dateFromFieldsNode_ = newValue2;
                // Uses the state read at the start of this method; no profile can have changed it
                // in between, since the profiles run only inside with below.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return with(arg0CastValue, arg1Value, arg2Value, newValue, newValue1, newValue2, INLINED_WITH_ERROR_BRANCH_, INLINED_WITH_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWith.invalidReceiver(arg0Value, arg1Value, arg2Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node, this.argument2Node}, arg0Value, arg1Value, arg2Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWith create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateWithNodeGen(context, builtin, argumentNodes);
        }

        /**
         * Slices state_0_ for the two inlined profiles of this class.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * One bit, bit 2, for the branch profile passed to with.
         */
        private static final InlinedBranchProfile INLINED_WITH_ERROR_BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));
        /**
         * Bits 3 and 4 for the condition profile passed to with.
         */
        private static final InlinedConditionProfile INLINED_WITH_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(
                InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

    }

    /**
     * Node for withCalendar: it takes the receiver and a calendar argument, caches a calendar
     * identifier converter and passes it with an error branch profile to withCalendar.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWithCalendar.class)
    public static final class JSTemporalPlainDateWithCalendarNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWithCalendar {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Bits 0 and 1 hold the cases and bit 2 the error branch profile; no condition profile is
         * used here.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Converter from the second argument to a calendar identifier, shared across calls once
         * created.
         */
        @Child private ToTemporalCalendarIdentifierNode withCalendar_toCalendarIdentifier_;

        private JSTemporalPlainDateWithCalendarNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read before the two arguments are evaluated; the guards use this
            // earlier snapshot even if evaluating an argument re-enters this node.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    ToTemporalCalendarIdentifierNode toCalendarIdentifier__ = this.withCalendar_toCalendarIdentifier_;
                    if (toCalendarIdentifier__ != null) {
                        // withCalendar is given the converter and profile, and its result is a new
                        // or existing JSTemporalPlainDateObject as fixed by executeAndSpecialize's
                        // return type.
                        return withCalendar(arg0CastValue_, arg1Value_, toCalendarIdentifier__, INLINED_WITH_CALENDAR_ERROR_BRANCH_);
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    // A non-PlainDate receiver with a second argument still goes to
                    // invalidReceiver with both values, keeping the argument count the same on
                    // both paths.
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWithCalendar.invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Specializes on the receiver alone; the calendar argument is never inspected here, so any
         * value for it reaches withCalendar unchanged.
         */
        private JSTemporalPlainDateObject executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                ToTemporalCalendarIdentifierNode newValue = this.insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.withCalendar_toCalendarIdentifier_ = newValue;
                // Written only after the converter field is stored, matching the fast path's null
                // check on that field.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return withCalendar(arg0CastValue, arg1Value, newValue, INLINED_WITH_CALENDAR_ERROR_BRANCH_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWithCalendar.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateWithCalendar create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateWithCalendarNodeGen(context, builtin, argumentNodes);
        }

        /**
         * Slices state_0_ for this class's one inlined profile.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Bit 2 only; bits 0 and 1 stay reserved for the two cases.
         */
        private static final InlinedBranchProfile INLINED_WITH_CALENDAR_ERROR_BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));

    }

    /**
     * Node shared by until and since: with the sign from the superclass,
     * differenceTemporalPlainDate reads difference settings, converts the other argument to a
     * date, compares calendars, takes the date difference and rounds it, returning a duration.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateUntilSinceNode.class)
    public static final class JSTemporalPlainDateUntilSinceNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateUntilSinceNode {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        @Child private JavaScriptNode argument2Node;
        /**
         * Bits 0 and 1 mark the cases, bit 2 the error branch profile and bits 3 and 4 the option
         * condition profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * The first of five cached helpers; the fast path calls differenceTemporalPlainDate only
         * when all five are non-null.
         */
        @Child private TemporalDifferenceDateNode differenceTemporalPlainDate_differenceDate_;
        /**
         * Converts the second argument to a PlainDate before the difference is taken.
         */
        @Child private ToTemporalDateNode differenceTemporalPlainDate_toTemporalDate_;
        /**
         * Calendar identifier converter, passed to the difference method with the other helpers.
         */
        @Child private ToTemporalCalendarIdentifierNode differenceTemporalPlainDate_toCalendarIdentifier_;
        /**
         * Rounds the raw difference relative to the dates; the rounding options come from the
         * settings read by the helper below.
         */
        @Child private RoundRelativeDurationNode differenceTemporalPlainDate_roundRelativeDuration_;
        /**
         * Reads the difference settings from the options argument (the third argument).
         */
        @Child private GetDifferenceSettingsNode differenceTemporalPlainDate_getDifferenceSettings_;

        /**
         * The sign is stored by the superclass; this class only forwards it and never reads it.
         */
        private JSTemporalPlainDateUntilSinceNodeGen(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] argumentNodes) {
            super(context, builtin, sign);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
            this.argument2Node = argumentNodes != null && argumentNodes.length > 2 ? argumentNodes[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node, this.argument2Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            Object arg2Value_ = this.argument2Node.execute(frameValue);
            // The fast path needs bit 0 and all five fields non-null; if any check fails, the call
            // is specialized again through the slow path.
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    TemporalDifferenceDateNode differenceDateNode__ = this.differenceTemporalPlainDate_differenceDate_;
                    if (differenceDateNode__ != null) {
                        ToTemporalDateNode toTemporalDateNode_ = this.differenceTemporalPlainDate_toTemporalDate_;
                        if (toTemporalDateNode_ != null) {
                            ToTemporalCalendarIdentifierNode toCalendarIdentifierNode_ = this.differenceTemporalPlainDate_toCalendarIdentifier_;
                            if (toCalendarIdentifierNode_ != null) {
                                RoundRelativeDurationNode roundRelativeDurationNode_ = this.differenceTemporalPlainDate_roundRelativeDuration_;
                                if (roundRelativeDurationNode_ != null) {
                                    GetDifferenceSettingsNode getDifferenceSettingsNode_ = this.differenceTemporalPlainDate_getDifferenceSettings_;
                                    if (getDifferenceSettingsNode_ != null) {
                                        // This node is passed as well as its helpers, so
                                        // differenceTemporalPlainDate can use this node as the
                                        // owner for profile updates and errors; the profile state
                                        // is in this node's state_0_.
                                        return differenceTemporalPlainDate(arg0CastValue_, arg1Value_, arg2Value_, this, differenceDateNode__, toTemporalDateNode_, toCalendarIdentifierNode_, roundRelativeDurationNode_, getDifferenceSettingsNode_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_OPTION_UNDEFINED_);
                                    }
                                }
                            }
                        }
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateUntilSinceNode.invalidReceiver(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        /**
         * Builds the five helpers in field order, each inserted, null-checked and fenced before
         * its store, then sets bit 0 and computes the first result with them.
         */
        private JSTemporalDurationObject executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int stateValue_ = this.state_0_;
            Object returnValue;
            returnValue = null;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                // A local alias of this, passed later as the node argument of
                // differenceTemporalPlainDate just as the fast path passes this.
                JSTemporalPlainDateUntilSinceNodeGen thisNode = this;
                TemporalDifferenceDateNode newValue = this.insert(TemporalDifferenceDateNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDate_differenceDate_ = newValue;
                ToTemporalDateNode newValue1 = this.insert(ToTemporalDateNodeGen.create());
                Objects.requireNonNull(newValue1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDate_toTemporalDate_ = newValue1;
                ToTemporalCalendarIdentifierNode newValue2 = this.insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(newValue2, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDate_toCalendarIdentifier_ = newValue2;
                RoundRelativeDurationNode newValue3 = this.insert(RoundRelativeDurationNodeGen.create());
                Objects.requireNonNull(newValue3, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDate_roundRelativeDuration_ = newValue3;
                GetDifferenceSettingsNode newValue4 = this.insert(GetDifferenceSettingsNodeGen.create());
                Objects.requireNonNull(newValue4, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.differenceTemporalPlainDate_getDifferenceSettings_ = newValue4;
                // Bit 0 is set only after all five helper fields are stored; the null checks in
                // execute cover a reader that sees the bit first.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return differenceTemporalPlainDate(arg0CastValue, arg1Value, arg2Value, thisNode, newValue, newValue1, newValue2, newValue3, newValue4, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_ERROR_BRANCH_, INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateUntilSinceNode.invalidReceiver(arg0Value, arg1Value, arg2Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node, this.argument2Node}, arg0Value, arg1Value, arg2Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateUntilSinceNode create(JSContext context, JSBuiltin builtin, int sign, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateUntilSinceNodeGen(context, builtin, sign, argumentNodes);
        }

        /**
         * Slices state_0_ for the two inlined profiles used by the difference computation.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Bit 2 for the error branch profile.
         */
        private static final InlinedBranchProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_ERROR_BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));
        /**
         * Bits 3 and 4 for the option condition profile; the highest bit used is 4.
         */
        private static final InlinedConditionProfile INLINED_DIFFERENCE_TEMPORAL_PLAIN_DATE_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(
                InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

    }

    /**
     * Node for toString: the receiver and an options argument go to the superclass toString with a
     * string equality node, an option reader and two profiles, and a TruffleString comes back.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToString.class)
    public static final class JSTemporalPlainDateToStringNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToString {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Bits 0 and 1 mark the cases, bit 2 the error branch profile and bits 3 and 4 the option
         * condition profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * One of the two helpers that must both be present before the fast path calls toString.
         */
        @Child private TruffleString.EqualNode toString_equalNode_;
        @Child private TemporalGetOptionNode toString_getOptionNode_;

        private JSTemporalPlainDateToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Snapshot of cases and profile bits; only the case bits are tested below.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    TruffleString.EqualNode equalNode__ = this.toString_equalNode_;
                    if (equalNode__ != null) {
                        TemporalGetOptionNode getOptionNode_ = this.toString_getOptionNode_;
                        if (getOptionNode_ != null) {
                            // toString receives the options value unchanged; whether it is
                            // undefined is handled inside toString, which is where the condition
                            // profile is used.
                            return toString(arg0CastValue_, arg1Value_, equalNode__, getOptionNode_, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
                        }
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    // Same fallback as the other nodes: non-PlainDate receivers never touch the
                    // cached helpers.
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToString.invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Returns TruffleString, the type shared by toString and, as this signature requires, by
         * invalidReceiver.
         */
        private TruffleString executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                TruffleString.EqualNode newValue = this.insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_equalNode_ = newValue;
                TemporalGetOptionNode newValue1 = this.insert(TemporalGetOptionNodeGen.create());
                Objects.requireNonNull(newValue1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toString_getOptionNode_ = newValue1;
                // Recorded after both helper fields, keeping the same publish order as the other
                // classes.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return toString(arg0CastValue, arg1Value, newValue, newValue1, INLINED_TO_STRING_ERROR_BRANCH_, INLINED_TO_STRING_OPTION_UNDEFINED_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToString.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateToStringNodeGen(context, builtin, argumentNodes);
        }

        /**
         * Gives the two inlined profiles their slices of state_0_.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Bit 2 for the error branch profile.
         */
        private static final InlinedBranchProfile INLINED_TO_STRING_ERROR_BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));
        /**
         * Bits 3 and 4 for the condition profile.
         */
        private static final InlinedConditionProfile INLINED_TO_STRING_OPTION_UNDEFINED_ = InlinedConditionProfile.inline(
                InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(3, 2)));

    }

    /**
     * Node for toLocaleString: a PlainDate receiver goes straight to the static toLocaleString and
     * any other value to invalidReceiver; no helpers are cached.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToLocaleString.class)
    public static final class JSTemporalPlainDateToLocaleStringNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToLocaleString {

        @Child private JavaScriptNode argument0Node;
        /**
         * Only bits 0 and 1 are used; with no inlined profiles the field isn't marked for access
         * through a state updater.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private JSTemporalPlainDateToLocaleStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // With no cache to check, bit 0 and a matching type are enough to take the fast
            // PlainDate path.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    // Only the receiver is passed; no other argument node exists for this builtin.
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToLocaleString.toLocaleString(arg0CastValue_);
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToLocaleString.invalidReceiver(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * The slow path here only records the case bit and calls the operation, since nothing has
         * to be built.
         */
        private TruffleString executeAndSpecialize(Object arg0Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                // The state still has to change before the call so that later compiled code takes
                // the fast path directly.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToLocaleString.toLocaleString(arg0CastValue);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToLocaleString.invalidReceiver(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node}, arg0Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToLocaleString create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateToLocaleStringNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for toPlainDateTime: the receiver and an optional time argument go to toPlainDateTime
     * with a cached time converter and an error branch profile, and a PlainDateTime comes back.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainDateTime.class)
    public static final class JSTemporalPlainDateToPlainDateTimeNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainDateTime {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Bits 0 and 1 mark the cases and bit 2 holds the error branch profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Converts the second argument to a time; created once, on the first PlainDate receiver.
         */
        @Child private ToTemporalTimeNode toPlainDateTime_toTemporalTime_;

        private JSTemporalPlainDateToPlainDateTimeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Cases and profile bit are read together; the mask below checks only the cases.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    ToTemporalTimeNode toTemporalTimeNode_ = this.toPlainDateTime_toTemporalTime_;
                    if (toTemporalTimeNode_ != null) {
                        // The time argument goes to toPlainDateTime as evaluated, together with
                        // the converter that interprets it.
                        return toPlainDateTime(arg0CastValue_, arg1Value_, toTemporalTimeNode_, INLINED_TO_PLAIN_DATE_TIME_ERROR_BRANCH_);
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainDateTime.invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Builds the time converter, publishes it, sets bit 0 and computes the first
         * PlainDateTime.
         */
        private JSTemporalPlainDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                ToTemporalTimeNode newValue = this.insert(ToTemporalTimeNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toPlainDateTime_toTemporalTime_ = newValue;
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return toPlainDateTime(arg0CastValue, arg1Value, newValue, INLINED_TO_PLAIN_DATE_TIME_ERROR_BRANCH_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainDateTime.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainDateTime create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateToPlainDateTimeNodeGen(context, builtin, argumentNodes);
        }

        /**
         * Slices state_0_ for the single inlined branch profile.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Bit 2 alone, just above the two case bits.
         */
        private static final InlinedBranchProfile INLINED_TO_PLAIN_DATE_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(2, 1)));

    }

    /**
     * Node for toPlainYearMonth: with a PlainDate receiver it calls toPlainYearMonth with a cached
     * year-month-from-fields node; there are no profiles.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainYearMonth.class)
    public static final class JSTemporalPlainDateToPlainYearMonthNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainYearMonth {

        @Child private JavaScriptNode argument0Node;
        /**
         * Holds only the two case bits, so plain field writes are enough and no state updater
         * exists here.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Year-month-from-fields helper; its null state on the fast path means the slow path still
         * has to run.
         */
        @Child private TemporalYearMonthFromFieldsNode toPlainYearMonth_yearMonthFromFieldsNode_;

        private JSTemporalPlainDateToPlainYearMonthNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Single-argument node: only the receiver is evaluated before the guards.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    TemporalYearMonthFromFieldsNode yearMonthFromFieldsNode_ = this.toPlainYearMonth_yearMonthFromFieldsNode_;
                    if (yearMonthFromFieldsNode_ != null) {
                        // Only the receiver and helper are passed; no options argument node exists
                        // for this builtin.
                        return toPlainYearMonth(arg0CastValue_, yearMonthFromFieldsNode_);
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainYearMonth.invalidReceiver(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Returns JSTemporalPlainYearMonthObject; the invalid receiver branch must give a value of
         * that type too.
         */
        private JSTemporalPlainYearMonthObject executeAndSpecialize(Object arg0Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                TemporalYearMonthFromFieldsNode newValue = this.insert(TemporalYearMonthFromFieldsNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toPlainYearMonth_yearMonthFromFieldsNode_ = newValue;
                // Set after the helper field is stored, so a fast-path reader that sees bit 0
                // usually finds the helper present.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return toPlainYearMonth(arg0CastValue, newValue);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainYearMonth.invalidReceiver(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node}, arg0Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainYearMonth create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateToPlainYearMonthNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for toPlainMonthDay, shaped like the year-month node: one receiver argument, one cached
     * month-day-from-fields helper and no profiles.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainMonthDay.class)
    public static final class JSTemporalPlainDateToPlainMonthDayNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainMonthDay {

        @Child private JavaScriptNode argument0Node;
        /**
         * Only bits 0 and 1 are used, so plain field writes suffice.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Created on the first PlainDate receiver and reused for all later ones.
         */
        @Child private TemporalMonthDayFromFieldsNode toPlainMonthDay_monthDayFromFieldsNode_;

        private JSTemporalPlainDateToPlainMonthDayNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Only the receiver is evaluated before the guards, as in the year-month node.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    TemporalMonthDayFromFieldsNode monthDayFromFieldsNode_ = this.toPlainMonthDay_monthDayFromFieldsNode_;
                    if (monthDayFromFieldsNode_ != null) {
                        // The result is the month-day object produced by toPlainMonthDay with the
                        // cached helper.
                        return toPlainMonthDay(arg0CastValue_, monthDayFromFieldsNode_);
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainMonthDay.invalidReceiver(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Builds and publishes the helper, marks bit 0 and returns the first result.
         */
        private JSTemporalPlainMonthDayObject executeAndSpecialize(Object arg0Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                TemporalMonthDayFromFieldsNode newValue = this.insert(TemporalMonthDayFromFieldsNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toPlainMonthDay_monthDayFromFieldsNode_ = newValue;
                // Recorded after the helper field so that the fast path's null check and bit test
                // agree once both writes are visible.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return toPlainMonthDay(arg0CastValue, newValue);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainMonthDay.invalidReceiver(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node}, arg0Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToPlainMonthDay create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateToPlainMonthDayNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for equals: the receiver and the other value go to the static equals with a date
     * converter and a calendar identifier converter, and the result is a boolean.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateEquals.class)
    public static final class JSTemporalPlainDateEqualsNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateEquals {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Only the two case bits are kept; equals takes no profiles, so no state updater is
         * declared.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Converts the other value to a PlainDate before comparison.
         */
        @Child private ToTemporalDateNode equals_toTemporalDate_;
        /**
         * Calendar identifier converter, presumably for comparing calendars, though that use is
         * inside equals.
         */
        @Child private ToTemporalCalendarIdentifierNode equals_toCalendarIdentifier_;

        private JSTemporalPlainDateEqualsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The snapshot is taken before both arguments are evaluated; the two values are then
            // tested with that snapshot.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    ToTemporalDateNode toTemporalDateNode_ = this.equals_toTemporalDate_;
                    if (toTemporalDateNode_ != null) {
                        ToTemporalCalendarIdentifierNode toCalendarIdentifierNode_ = this.equals_toCalendarIdentifier_;
                        if (toCalendarIdentifierNode_ != null) {
                            // The boolean from equals is boxed because execute returns Object.
                            return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateEquals.equals(arg0CastValue_, arg1Value_, toTemporalDateNode_, toCalendarIdentifierNode_);
                        }
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    // Receives both values, with no cached helper, when the receiver is not a
                    // PlainDate.
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateEquals.invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Declared to return boolean, so invalidReceiver must produce a boolean-compatible result
         * for this path.
         */
        private boolean executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                ToTemporalDateNode newValue = this.insert(ToTemporalDateNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equals_toTemporalDate_ = newValue;
                ToTemporalCalendarIdentifierNode newValue1 = this.insert(ToTemporalCalendarIdentifierNode.create());
                Objects.requireNonNull(newValue1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.equals_toCalendarIdentifier_ = newValue1;
                // Set once both converter fields are stored, so the fast path finds both helpers
                // unless it reads during publication.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateEquals.equals(arg0CastValue, arg1Value, newValue, newValue1);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateEquals.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateEquals create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateEqualsNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Node for toZonedDateTime: the receiver and one options-like argument go to toZonedDateTime
     * with two condition profiles (time zone undefined, time undefined), a time converter, a time
     * zone identifier converter and an error branch profile.
     */
    @GeneratedBy(TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToZonedDateTimeNode.class)
    public static final class JSTemporalPlainDateToZonedDateTimeNodeGen extends TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToZonedDateTimeNode {

        @Child private JavaScriptNode argument0Node;
        @Child private JavaScriptNode argument1Node;
        /**
         * Bits 0 and 1 mark the cases, bits 2 and 3 and bits 4 and 5 hold the two condition
         * profiles, and bit 6 holds the error branch profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Time converter, passed to toZonedDateTime after the two condition profiles.
         */
        @Child private ToTemporalTimeNode toZonedDateTime_toTemporalTime_;
        /**
         * Time zone identifier converter; both helpers must be non-null before the fast path calls
         * toZonedDateTime.
         */
        @Child private ToTemporalTimeZoneIdentifierNode toZonedDateTime_toTimeZoneIdentifierNode_;

        private JSTemporalPlainDateToZonedDateTimeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.argument1Node = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read before either argument is evaluated; profile bits are part of the snapshot but
            // only the case bits are tested.
            int stateValue_ = this.state_0_;
            Object arg0Value_ = this.argument0Node.execute(frameValue);
            Object arg1Value_ = this.argument1Node.execute(frameValue);
            if ((stateValue_ & 0b11) != 0) {
                if ((stateValue_ & 0b1) != 0
                                && arg0Value_ instanceof JSTemporalPlainDateObject) {
                    JSTemporalPlainDateObject arg0CastValue_ = (JSTemporalPlainDateObject) arg0Value_;
                    ToTemporalTimeNode toTemporalTimeNode_ = this.toZonedDateTime_toTemporalTime_;
                    if (toTemporalTimeNode_ != null) {
                        ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifierNode__ = this.toZonedDateTime_toTimeZoneIdentifierNode_;
                        if (toTimeZoneIdentifierNode__ != null) {
                            // The parameter order puts the two condition profiles first, then the
                            // cached converters, then the error branch profile; the slow path call
                            // below uses the same order.
                            return toZonedDateTime(arg0CastValue_, arg1Value_, INLINED_TO_ZONED_DATE_TIME_TIME_ZONE_IS_UNDEFINED_, INLINED_TO_ZONED_DATE_TIME_TIME_IS_UNDEFINED_, toTemporalTimeNode_, toTimeZoneIdentifierNode__, INLINED_TO_ZONED_DATE_TIME_ERROR_BRANCH_);
                        }
                    }
                }
                if ((stateValue_ & 0b10) != 0 && !(JSGuards.isJSTemporalPlainDate(arg0Value_))) {
                    // Non-PlainDate receivers go to invalidReceiver together with the second
                    // value, without building either converter.
                    return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToZonedDateTimeNode.invalidReceiver(arg0Value_, arg1Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Builds the time converter and then the time zone converter, each published before the
         * next, sets bit 0 and computes the first ZonedDateTime.
         */
        private JSTemporalZonedDateTimeObject executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int stateValue_ = this.state_0_;
            if (arg0Value instanceof JSTemporalPlainDateObject) {
                JSTemporalPlainDateObject arg0CastValue = (JSTemporalPlainDateObject) arg0Value;
                ToTemporalTimeNode newValue = this.insert(ToTemporalTimeNodeGen.create());
                Objects.requireNonNull(newValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toZonedDateTime_toTemporalTime_ = newValue;
                ToTemporalTimeZoneIdentifierNode newValue1 = this.insert(ToTemporalTimeZoneIdentifierNodeGen.create());
                Objects.requireNonNull(newValue1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toZonedDateTime_toTimeZoneIdentifierNode_ = newValue1;
                // Written after both converters are stored, matching the two null checks on the
                // fast path.
                this.state_0_ = stateValue_ = stateValue_ | 0b1;
                return toZonedDateTime(arg0CastValue, arg1Value, INLINED_TO_ZONED_DATE_TIME_TIME_ZONE_IS_UNDEFINED_, INLINED_TO_ZONED_DATE_TIME_TIME_IS_UNDEFINED_, newValue, newValue1, INLINED_TO_ZONED_DATE_TIME_ERROR_BRANCH_);
            }
            if (!(JSGuards.isJSTemporalPlainDate(arg0Value))) {
                this.state_0_ = stateValue_ = stateValue_ | 0b10;
                return TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToZonedDateTimeNode.invalidReceiver(arg0Value, arg1Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0Node, this.argument1Node}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static TemporalPlainDatePrototypeBuiltins.JSTemporalPlainDateToZonedDateTimeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateToZonedDateTimeNodeGen(context, builtin, argumentNodes);
        }

        /**
         * Slices state_0_ among the three inlined profiles of this class.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

        /**
         * Bits 2 and 3 record how the time zone undefined condition has come out so far.
         */
        private static final InlinedConditionProfile INLINED_TO_ZONED_DATE_TIME_TIME_ZONE_IS_UNDEFINED_ = InlinedConditionProfile.inline(
                InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(2, 2)));
        /**
         * Bits 4 and 5, directly after the previous profile, record the time undefined condition.
         */
        private static final InlinedConditionProfile INLINED_TO_ZONED_DATE_TIME_TIME_IS_UNDEFINED_ = InlinedConditionProfile.inline(
                InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(4, 2)));
        /**
         * Bit 6 records whether the error branch was ever taken; bits 0 to 6 are used in all, with
         * no overlap.
         */
        private static final InlinedBranchProfile INLINED_TO_ZONED_DATE_TIME_ERROR_BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(6, 1)));

    }

}
