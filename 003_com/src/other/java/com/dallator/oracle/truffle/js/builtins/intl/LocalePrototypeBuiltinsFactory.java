/*
 * Nested classes are JavaScript builtin nodes that each evaluate one argument node and route the
 * value to doLocale when it is a JSLocaleObject, or to doOther when JSGuards.isJSLocale rejects
 * it, otherwise throwing UnsupportedSpecializationException. The routes already taken are recorded
 * as bits in a per-node int that only ever gains bits. execute tests those bits on the fast path.
 * On a miss it drops to the interpreter and calls executeAndSpecialize, which sets the bit and
 * runs the route. Two classes differ: one caches a string-conversion child node, and another packs
 * an inlined branch profile into its state int.
 */
package com.dallator.oracle.truffle.js.builtins.intl;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.intl.JSLocaleObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(LocalePrototypeBuiltins.class)
public final class LocalePrototypeBuiltinsFactory {

    /**
     * Concrete node for JSLocaleMaximizeNode. Its two-bit state decides which of doLocale and
     * doOther execute may call without first specializing.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleMaximizeNode.class)
    public static final class JSLocaleMaximizeNodeGen extends LocalePrototypeBuiltins.JSLocaleMaximizeNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Specialization bitset: 0b1 means doLocale is active and 0b10 means doOther is active. It
         * starts at 0, so the first call always takes the slow path. Because it is
         * CompilationFinal, compiled code treats it as a constant, which is why every change is
         * preceded by transferToInterpreterAndInvalidate.
         */
        @CompilerDirectives.CompilationFinal private int state;

        /**
         * Private, so create is the only way to build the node. context and builtin go straight to
         * the superclass constructor.
         */
        private JSLocaleMaximizeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Takes only element 0 of argumentNodes and ignores any further elements. A null or
            // empty array leaves the child null.
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        /**
         * Builds a new one-element array on every call, so a caller changing the array does not
         * change argument0_.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is copied once into a local, so both guard checks in this call see the
            // same bits.
            int state = this.state;
            // The argument is evaluated before any state test, and the same value is handed to
            // executeAndSpecialize on a miss. A respecialization therefore never evaluates the
            // argument a second time.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // When no route is active yet, as with state 0 on the first call, both guards are
            // skipped and control goes straight to the slow path.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                // doLocale is tried first, so once both bits are set a JSLocaleObject still goes
                // to doLocale.
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                // Example: with state 0b01, a value that fails the JSLocaleObject test arrives
                // here with bit 0b10 still clear. It falls through to respecialize, after which
                // state is 0b11.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Leaves compiled code and discards it. The state written by the slow path is then
            // folded in again on the next compilation instead of being read as a stale constant.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Reached when no active route's guard matched, and also on every call for a value
            // that matches neither route.
            return executeAndSpecialize(lArgument0);
        }

        /**
         * Slow path that picks the route from scratch, with the same guards in the same order as
         * execute. It ORs that route's bit into state, runs the route and returns its result. Bits
         * are never cleared, so state can change at most twice over the node's life.
         */
        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // The field and the local are written together. The bit is stored before doLocale
                // runs, so it stays set even if doLocale throws.
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Thrown only for a value that is not a JSLocaleObject instance yet passes
                // JSGuards.isJSLocale. No bit is set, so such a value goes through invalidation
                // and this throw on every call.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleMaximizeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleMaximizeNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleMinimizeNode, with the same dispatch as the maximize node. Its
     * state bits have the same meaning: 0b1 for doLocale and 0b10 for doOther.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleMinimizeNode.class)
    public static final class JSLocaleMinimizeNodeGen extends LocalePrototypeBuiltins.JSLocaleMinimizeNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Moves from 0 to 0b01, 0b10 or 0b11 and never back down, because the only writes are ORs
         * in executeAndSpecialize.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleMinimizeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // A null argumentNodes array is accepted here and leaves argument0_ null.
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // The child is run on every call, before the state is looked at.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // A zero mask means nothing has been specialized yet, so neither guard is worth
            // testing.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                // With both bits set, a value reaches this check only after failing the
                // JSLocaleObject test above.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Every miss costs an invalidation, so values that keep failing both guards keep this
            // node out of stable compiled code.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        /**
         * Runs only after execute has left compiled code. It re-reads the state field, not the
         * local copy made in execute.
         */
        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // Example: state 0b10 ORed with 0b1 gives 0b11, which enables both routes from
                // then on.
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The exception carries this node, the child node and the offending value so that
                // the failure can name what did not match.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Entry point for building the minimize node from a context, a builtin and its argument
         * nodes.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleMinimizeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleMinimizeNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleToStringNode. Its slow path is declared to return TruffleString,
     * so both doLocale and doOther yield TruffleString values, which execute returns as Object.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleToStringNode.class)
    public static final class JSLocaleToStringNodeGen extends LocalePrototypeBuiltins.JSLocaleToStringNode {

        /**
         * Argument child; null when the factory was given no argument nodes.
         */
        @Child private JavaScriptNode argument0_;
        /**
         * Same two-bit route set as the sibling nodes: bit 0 for doLocale, bit 1 for doOther.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Evaluated before dispatch, so any side effects of the argument expression happen
            // even when the call ends in the exception.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // The fast path applies only when at least one route bit is set.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Invalidate first, then specialize: the bit is written only after compiled code that
            // assumed the old state has been discarded.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        /**
         * Returns TruffleString rather than Object, the narrower type of both routes.
         */
        private TruffleString executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                // A JSLocaleObject always lands on doLocale here, whatever bits were set before.
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Reached only by a value that is not a JSLocaleObject but for which isJSLocale is
                // true.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Sole way to obtain the toString node; never returns null.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleToStringNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleToStringNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleBaseNameAccessor. It is built and dispatched exactly like the
     * method nodes: one argument, doLocale for a JSLocaleObject, and doOther when isJSLocale
     * rejects the value.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleBaseNameAccessor.class)
    public static final class JSLocaleBaseNameAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleBaseNameAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bitset for this accessor node, independent of every other node instance.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleBaseNameAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Keeps argument node 0 only.
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Reports the single argument child, which may be null when no argument nodes were
            // supplied.
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object lArgument0 = this.argument0_.execute(frameValue);
            // State 0 skips both guard checks and goes straight to the slow path.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                // Example: after one JSLocaleObject call the state is 0b01, and later
                // JSLocaleObject calls return from this branch without invalidation.
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Discards compiled code before the route bit changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // The bit is ORed in, so a route added earlier stays active.
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // No route bit is set on this path, so the same kind of value fails again on its
                // next call.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the base-name accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleBaseNameAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleBaseNameAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleCalendarAccessor, with the same single-argument, two-route
     * dispatch.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleCalendarAccessor.class)
    public static final class JSLocaleCalendarAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleCalendarAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Two route bits; 0b11 means the node has taken both doLocale and doOther.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleCalendarAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // The argument node at index 0, or null for a null or empty array.
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Only bits 0 and 1 are tested, matching the two routes.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                // doOther is the second candidate. With both bits set, a non-JSLocaleObject value
                // still needs isJSLocale to be false to use it.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // On a miss the value computed above is passed on, not recomputed.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // The instanceof test both decides the route and narrows the type for doLocale.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The exception lists the argument child as the node whose value had no matching
                // route.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Builds the calendar accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleCalendarAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleCalendarAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleCaseFirstAccessor. It follows the same state-bit dispatch between
     * doLocale and doOther.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleCaseFirstAccessor.class)
    public static final class JSLocaleCaseFirstAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleCaseFirstAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Written only in executeAndSpecialize and only by ORing in 0b1 or 0b10.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleCaseFirstAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Skipped entirely while the state is 0.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                // Example: with state 0b11, a value that is neither a JSLocaleObject nor accepted
                // by isJSLocale's negation matches no guard and heads to the slow path, which
                // throws.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Drops out of compiled code before the slow path may change the state.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                // doLocale's result is returned as the node's value.
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The only failure path in this node. It leaves the state untouched.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the case-first accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleCaseFirstAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleCaseFirstAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleCollationAccessor, using the same two-route specialization as its
     * siblings.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleCollationAccessor.class)
    public static final class JSLocaleCollationAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleCollationAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bits: 0b01 for doLocale, 0b10 for doOther.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleCollationAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // The one place the argument child runs.
            Object lArgument0 = this.argument0_.execute(frameValue);
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                // Requires both the doLocale bit and an actual JSLocaleObject instance; either
                // missing moves control on to the doOther check.
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Needed because the state is CompilationFinal: compiled code would otherwise keep
            // using the old bit pattern.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // Starts from the field value, so routes enabled by earlier calls are preserved.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Reached only by a value that is not a JSLocaleObject yet passes isJSLocale.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the collation accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleCollationAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleCollationAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleFirstDayOfWeekAccessor. Unlike its siblings it caches a
     * TruffleString.FromJavaStringNode child, which doLocale receives as a second argument. The
     * state bits mean the same as elsewhere.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleFirstDayOfWeekAccessor.class)
    public static final class JSLocaleFirstDayOfWeekAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleFirstDayOfWeekAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bits. Bit 0 is set only after the cached node below has been stored.
         */
        @CompilerDirectives.CompilationFinal private int state;

        /**
         * Cached conversion node. It is null until the first JSLocaleObject reaches the slow path,
         * then reused by later doLocale calls on the fast path.
         */
        @Child private TruffleString.FromJavaStringNode localeFromJavaScriptNode;

        private JSLocaleFirstDayOfWeekAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // The constructor does not create the cached node; it is built lazily in
            // executeAndSpecialize.
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object lArgument0 = this.argument0_.execute(frameValue);
            // The mask test is unchanged; only the doLocale branch below has an extra condition.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject, FromJavaStringNode) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject, FromJavaStringNode) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    // The field is read into a local and null-checked even when bit 0 is set. If
                    // it is still null, the call falls through to executeAndSpecialize instead of
                    // passing null to doLocale.
                    TruffleString.FromJavaStringNode localeFromJavaScriptNodeValue_ = this.localeFromJavaScriptNode;
                    if (localeFromJavaScriptNodeValue_ != null) {
                        return doLocale(localeArgJav, localeFromJavaScriptNodeValue_);
                    }
                }
                // Independent of the cached node: doOther takes only the value.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Also reached when bit 0 is set but the cache field read as null.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // A JSLocaleObject always takes this branch, which builds a new conversion node each
            // time it runs.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // insert adopts the new node as a child of this node, so it belongs to the tree
                // before it is stored or used.
                TruffleString.FromJavaStringNode localeFromJavaScriptNodeValue_ = this.insert((TruffleString.FromJavaStringNode.create()));
                // Enforces the rule that this cache is never null. A null from create fails here
                // with this message instead of leaving the cache empty.
                Objects.requireNonNull(localeFromJavaScriptNodeValue_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders every write made while building the child before the field store below,
                // so a thread that sees the field non-null also sees a fully built node.
                VarHandle.storeStoreFence();
                this.localeFromJavaScriptNode = localeFromJavaScriptNodeValue_;
                // The bit is set only after the field holds the node, which keeps bit 0 and a
                // non-null cache consistent for the check in execute.
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject, FromJavaStringNode) */;
                // Uses the local, so this call does not depend on re-reading the field.
                return doLocale(localeArgJav, localeFromJavaScriptNodeValue_);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Thrown for a value that is not a JSLocaleObject but passes isJSLocale. No cache
                // is built and no bit is set.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the first-day-of-week accessor node. The cache starts empty.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleFirstDayOfWeekAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleFirstDayOfWeekAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleHourCycleAccessor, with the shared two-route dispatch and no
     * cached nodes.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleHourCycleAccessor.class)
    public static final class JSLocaleHourCycleAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleHourCycleAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * State 0 means no route yet, 0b01 doLocale, 0b10 doOther, 0b11 both.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleHourCycleAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Nonzero only once executeAndSpecialize has run at least once without throwing.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                // Example: with state 0b10 this check fails on the bit alone, whatever the value's
                // type.
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // After this call the node runs in the interpreter until it is compiled again.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // The same instanceof test as the fast path, so the fast and slow paths agree on the
            // route.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Leaves no trace in the state, so the next such value repeats the slow path.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the hour-cycle accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleHourCycleAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleHourCycleAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleNumericAccessor. Its slow path returns boolean, so both routes
     * produce a boolean, which execute returns boxed as Object.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleNumericAccessor.class)
    public static final class JSLocaleNumericAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleNumericAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bits, set by ORs only.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleNumericAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // The value is taken as Object. Any boxing of the boolean result happens on return,
            // not here.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // The same 0b11 mask as the sibling nodes.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Returns the slow path's boolean, boxed to fit execute's Object return type.
            return executeAndSpecialize(lArgument0);
        }

        /**
         * Declared boolean, narrower than execute's Object.
         */
        private boolean executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                // doLocale's result must be a boolean here for this return to compile.
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The exception path is identical to the sibling nodes and returns no boolean.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the numeric accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleNumericAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleNumericAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleNumberingSystemAccessor, using the shared dispatch on
     * JSLocaleObject and JSGuards.isJSLocale.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleNumberingSystemAccessor.class)
    public static final class JSLocaleNumberingSystemAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleNumberingSystemAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Two-bit route set that grows by OR and is never reset.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleNumberingSystemAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Evaluated once. Both the fast path and the slow path use this value.
            Object lArgument0 = this.argument0_.execute(frameValue);
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                // The doLocale check comes before the doOther check.
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Invalidation happens before the state write in executeAndSpecialize, never after it.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                // Example: 0 ORed with 0b10 leaves only doOther enabled, so a later JSLocaleObject
                // still misses the fast path's first check.
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The argument node is passed alongside the value so the exception can point at
                // the expression that produced it.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the numbering-system accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleNumberingSystemAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleNumberingSystemAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleLanguageAccessor. Like the toString node, its slow path is typed
     * TruffleString, so both routes return TruffleString values.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleLanguageAccessor.class)
    public static final class JSLocaleLanguageAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleLanguageAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bits for this node only.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleLanguageAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Any exception from the argument child propagates before the state is consulted.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Zero means unspecialized; any set bit allows the guard checks below.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // A miss here is the only way the state can change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        /**
         * Narrowed to TruffleString; execute widens it back to Object.
         */
        private TruffleString executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Reached by a non-JSLocaleObject value that isJSLocale accepts.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the language accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleLanguageAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleLanguageAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleScriptAccessor, with the same argument handling and route bits as
     * the other accessor nodes.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleScriptAccessor.class)
    public static final class JSLocaleScriptAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleScriptAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * The bit layout is shared by every class in this file except the week-info node, which
         * adds a third bit.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleScriptAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Both guard checks sit inside this test, so an unspecialized node does no instanceof
            // or isJSLocale work on the fast path.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Also reached on every call whose value matches no active route.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // Type test first; isJSLocale is consulted only for values that fail it.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // No route is recorded for this case.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the script accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleScriptAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleScriptAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleRegionAccessor, which routes its single argument between doLocale
     * and doOther by state bits.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleRegionAccessor.class)
    public static final class JSLocaleRegionAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleRegionAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Bit 0 enables doLocale and bit 1 enables doOther.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleRegionAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // The child result feeds both the guard checks and, on a miss, executeAndSpecialize.
            Object lArgument0 = this.argument0_.execute(frameValue);
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                // Example: with state 0b11 and a value that is not a JSLocaleObject, this branch
                // runs only when isJSLocale is false.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // The state field may change after this point, so compiled code relying on it is
            // discarded first.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // The slow path's guards are checked in the same order as the fast path's.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Thrown without changing state.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the region accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleRegionAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleRegionAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleVariantsAccessor, with the standard two-route dispatch.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleVariantsAccessor.class)
    public static final class JSLocaleVariantsAccessorNodeGen extends LocalePrototypeBuiltins.JSLocaleVariantsAccessor {

        @Child private JavaScriptNode argument0_;
        /**
         * Starts at 0 and gains 0b1 and 0b10 as each route is first taken.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleVariantsAccessorNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Evaluated exactly once per call.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Bits above 0b11 are never set in this node, so the mask only filters nothing-yet
            // from something-active.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Hands the already computed value to the slow path.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // A JSLocaleObject value always enables bit 0.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The failure case for a value that is not a JSLocaleObject yet passes isJSLocale.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the variants accessor node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleVariantsAccessor create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleVariantsAccessorNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleGetCalendarsNode. It is a method node built like the accessors,
     * with one argument and routes doLocale and doOther.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleGetCalendarsNode.class)
    public static final class JSLocaleGetCalendarsNodeGen extends LocalePrototypeBuiltins.JSLocaleGetCalendarsNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bitset; only executeAndSpecialize writes it.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleGetCalendarsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // The argument is computed up front so the slow path can reuse it.
            Object lArgument0 = this.argument0_.execute(frameValue);
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                // Example: on the second call with a JSLocaleObject, state is 0b01 and doLocale
                // runs here without leaving compiled code.
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Slow path entry, preceded by invalidation because the state is about to change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // The field is updated before doLocale runs.
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Repeated on each such call, since no bit records it.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the get-calendars node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleGetCalendarsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleGetCalendarsNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleGetCollationsNode, which shares the same dispatch.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleGetCollationsNode.class)
    public static final class JSLocaleGetCollationsNodeGen extends LocalePrototypeBuiltins.JSLocaleGetCollationsNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Two route bits; the node never drops a route once it is enabled.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleGetCollationsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // The child is evaluated before dispatch.
            Object lArgument0 = this.argument0_.execute(frameValue);
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                // The second route is tried only after the doLocale check has failed.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Returns to the interpreter so the state may change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            // The instanceof test here mirrors the fast path's first guard.
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // No state is written before this throw.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the get-collations node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleGetCollationsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleGetCollationsNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleGetHourCyclesNode, following the same pattern.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleGetHourCyclesNode.class)
    public static final class JSLocaleGetHourCyclesNodeGen extends LocalePrototypeBuiltins.JSLocaleGetHourCyclesNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Same bit meanings as the other nodes: 0b1 doLocale, 0b10 doOther.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleGetHourCyclesNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Argument result reused on the slow path.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // With state 0 the node always falls to executeAndSpecialize.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Each specialization invalidates compiled code once before the bit is added.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                // Example: state 0b01 becomes 0b11 here when a non-locale value first arrives.
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Raised only for a value that isJSLocale accepts but that is not a JSLocaleObject
                // instance.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the get-hour-cycles node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleGetHourCyclesNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleGetHourCyclesNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleGetNumberingSystemsNode, with the shared two-route dispatch.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleGetNumberingSystemsNode.class)
    public static final class JSLocaleGetNumberingSystemsNodeGen extends LocalePrototypeBuiltins.JSLocaleGetNumberingSystemsNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bitset, CompilationFinal, ORed only.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleGetNumberingSystemsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Evaluated once for both paths.
            Object lArgument0 = this.argument0_.execute(frameValue);
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                // Both the route bit and the type must match for doLocale to run on the fast path.
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Misses go through invalidation first.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // Bit 0 is added together with the local copy.
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The exception path for values that match neither route.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the get-numbering-systems node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleGetNumberingSystemsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleGetNumberingSystemsNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleGetTimeZonesNode, using the same single-argument dispatch.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleGetTimeZonesNode.class)
    public static final class JSLocaleGetTimeZonesNodeGen extends LocalePrototypeBuiltins.JSLocaleGetTimeZonesNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Two route bits that only accumulate.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleGetTimeZonesNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Argument child evaluated before dispatch.
            Object lArgument0 = this.argument0_.execute(frameValue);
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                // doOther needs its bit set and isJSLocale to reject the value.
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Drops compiled code before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                // ORing 0b10 keeps any doLocale bit already set.
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Throws without recording anything, so the next such value repeats this path.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the get-time-zones node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleGetTimeZonesNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleGetTimeZonesNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleGetTextInfoNode, with the same two routes and the same bit layout.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleGetTextInfoNode.class)
    public static final class JSLocaleGetTextInfoNodeGen extends LocalePrototypeBuiltins.JSLocaleGetTextInfoNode {

        @Child private JavaScriptNode argument0_;
        /**
         * Route bits for this node instance.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSLocaleGetTextInfoNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Value computed once and shared with the slow path.
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Unspecialized nodes skip directly to invalidation.
            if ((state & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    return doLocale(localeArgJav);
                }
                if ((state & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // The slow path runs in the interpreter only.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            int state = this.state;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // Example: state 0 becomes 0b01 when the first value is a JSLocaleObject.
                this.state = state = state | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                this.state = state = state | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // The value's route is unsupported, and no state change is made.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the get-text-info node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleGetTextInfoNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleGetTextInfoNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Concrete node for JSLocaleGetWeekInfoNode. It passes an inlined branch profile to doLocale,
     * and that profile keeps its one bit inside the same int as the two route bits.
     */
    @GeneratedBy(LocalePrototypeBuiltins.JSLocaleGetWeekInfoNode.class)
    public static final class JSLocaleGetWeekInfoNodeGen extends LocalePrototypeBuiltins.JSLocaleGetWeekInfoNode {

        /**
         * A static handle to the state_0_ field, found by name through MethodHandles.lookup, so
         * the string must match the field name exactly. One handle serves all instances, while
         * each node's own field holds its bits.
         */
        private static final InlineSupport.StateField STATE_0_JSLocaleGetWeekInfoNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * The profile gets subUpdater(2, 1): one bit starting at bit 2 of state_0_, above the two
         * route bits, so all three share one int per node. For example, state_0_ 0b101 has
         * doLocale active (bit 0) and the profile bit (bit 2) set.
         */
        private static final InlinedBranchProfile INLINED_LOCALE_GROW_PROFILE_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSLocaleGetWeekInfoNode_UPDATER.subUpdater(2, 1)));

        /**
         * The single argument child, evaluated once per call.
         */
        @Child private JavaScriptNode argument0_;
        // looked up by name through STATE_0_JSLocaleGetWeekInfoNode_UPDATER
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        /**
         * The constructor leaves state_0_ at 0, clearing both the route bits and the profile bit.
         */
        private JSLocaleGetWeekInfoNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (((argumentNodes) == null || (argumentNodes).length <= (0)) ? null : (argumentNodes)[(0)]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // One read covers the route bits and the profile bit; only the route bits are tested
            // below.
            int state_0_ = this.state_0_;
            Object lArgument0 = this.argument0_.execute(frameValue);
            // Masking with 0b11 keeps bit 2 out of the route test: 0b101 & 0b11 is 0b01.
            if ((state_0_ & 0b11) != 0 /* is-active doLocale(JSLocaleObject) || doOther(Object) */) {
                if ((state_0_ & 0b1) != 0 /* is-active doLocale(JSLocaleObject) */ && lArgument0 instanceof JSLocaleObject) {
                    JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                    // The profile object is shared by every instance and keeps no per-node data of
                    // its own; its bit lives in this node's state_0_.
                    return doLocale(localeArgJav, INLINED_LOCALE_GROW_PROFILE_);
                }
                // doOther gets no profile; only doLocale receives one.
                if ((state_0_ & 0b10) != 0 /* is-active doOther(Object) */ && !(JSGuards.isJSLocale(lArgument0))) {
                    Object localeArgJav1 = (lArgument0);
                    return doOther(localeArgJav1);
                }
            }
            // Invalidation also discards any compiled code specialized on the profile bit.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(lArgument0);
        }

        private Object executeAndSpecialize(Object lArgument0) {
            // Starts from the current field so that bit 2 is preserved.
            int state_0_ = this.state_0_;
            if (lArgument0 instanceof JSLocaleObject) {
                JSLocaleObject localeArgJav = (JSLocaleObject) lArgument0;
                // ORing keeps the profile bit intact, whereas a plain store of 0b1 would clear it.
                this.state_0_ = state_0_ = state_0_ | 0b1 /* add-active doLocale(JSLocaleObject) */;
                return doLocale(localeArgJav, INLINED_LOCALE_GROW_PROFILE_);
            } else if (!JSGuards.isJSLocale(lArgument0)) {
                Object localeArgJav1 = (lArgument0);
                // Example: 0b101 ORed with 0b10 gives 0b111, with both routes active and the
                // profile bit kept.
                this.state_0_ = state_0_ = state_0_ | 0b10 /* add-active doOther(Object) */;
                return doOther(localeArgJav1);
            } else {
                // Leaves all three bits unchanged.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, lArgument0);
            }
        }

        /**
         * Factory for the week-info node. The profile state starts cleared in the new node.
         */
        @NeverDefault
        public static LocalePrototypeBuiltins.JSLocaleGetWeekInfoNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSLocaleGetWeekInfoNodeGen(context, builtin, argumentNodes);
        }

    }
}
