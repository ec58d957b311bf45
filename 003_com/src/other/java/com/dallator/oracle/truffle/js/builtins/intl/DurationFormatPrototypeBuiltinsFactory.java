/*
 * Dispatches three Intl.DurationFormat prototype builtins, resolvedOptions, format and
 * formatToParts, on whether their receiver is a JSDurationFormatObject. Each node keeps an int
 * state in which bit 0b1 enables the receiver-typed path and bit 0b10 enables the throwTypeError
 * path, and execute checks these bits before anything else. On a miss the node leaves compiled
 * code, and executeAndSpecialize sends any JSDurationFormatObject to the typed path and every
 * other value to throwTypeError, so no input is left without a path. The format and formatToParts
 * paths also need cached child nodes. executeAndSpecialize creates and stores these nodes, and
 * only then marks the path active, so execute can use them once it sees the bit.
 */
package com.dallator.oracle.truffle.js.builtins.intl;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationRecordNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDurationRecordNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.intl.JSDurationFormatObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(DurationFormatPrototypeBuiltins.class)
public final class DurationFormatPrototypeBuiltinsFactory {

    @GeneratedBy(DurationFormatPrototypeBuiltins.JSDurationFormatResolvedOptionsNode.class)
    public static final class JSDurationFormatResolvedOptionsNodeGen extends DurationFormatPrototypeBuiltins.JSDurationFormatResolvedOptionsNode {

        /**
         * Child that yields the receiver; it is evaluated on each call before the state is
         * checked.
         */
        @Child private JavaScriptNode argument0;

        /**
         * Bits for the paths taken so far, only ever added; compiled code treats the value as
         * constant.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSDurationFormatResolvedOptionsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            // Arguments are taken by position; a null or too short array leaves the child null.
            this.argument0 = args != null && 0 < args.length ? args[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0 };
        }

        /**
         * Lets the throwTypeError path take a JSDurationFormatObject only once the resolvedOptions
         * path is active. Example: with state 0b10, a format object makes this return false, so
         * execute falls to specialization and the state becomes 0b11, instead of the object
         * reaching throwTypeError.
         */
        private boolean fallbackGuard(int stateValue, Object argument0Value) {
            if ((stateValue & 0b1) == 0 /* is-not-state_0 resolvedOptions(JSDurationFormatObject) */ && argument0Value instanceof JSDurationFormatObject) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = this.argument0.execute(frameValue);
            // With a zero state both checks are skipped, so the first call always specializes.
            if (stateValue != 0 /* is-active resolvedOptions(JSDurationFormatObject) || throwTypeError(Object) */) {
                if ((stateValue & 0b1) != 0 /* is-state_0 resolvedOptions(JSDurationFormatObject) */ && argument0Value instanceof JSDurationFormatObject) {
                    JSDurationFormatObject argument0Value_ = (JSDurationFormatObject) argument0Value;
                    return resolvedOptions(argument0Value_);
                }
                // When 0b1 is set, a format object has already returned above, so at this point
                // the guard passes only values of other types.
                if ((stateValue & 0b10) != 0 /* is-state_0 throwTypeError(Object) */ && fallbackGuard(stateValue, argument0Value)) {
                    return throwTypeError(argument0Value);
                }
            }
            // Deoptimizes and invalidates compiled code for this node, so the new state is picked
            // up on recompilation.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        private Object executeAndSpecialize(Object argument0Value) {
            int stateValue = this.state;
            // No guard restricts either branch, so every value, a Java null included, is handled
            // here and no unsupported-specialization case arises.
            if (argument0Value instanceof JSDurationFormatObject) {
                JSDurationFormatObject argument0Value_ = (JSDurationFormatObject) argument0Value;
                this.state = stateValue | 0b1 /* add-state_0 resolvedOptions(JSDurationFormatObject) */;
                return resolvedOptions(argument0Value_);
            }
            // Any value that is not a format object enables the fallback; OR-ing into the old
            // state keeps the typed path if it was already on.
            this.state = stateValue | 0b10 /* add-state_0 throwTypeError(Object) */;
            return throwTypeError(argument0Value);
        }

        @NeverDefault
        public static DurationFormatPrototypeBuiltins.JSDurationFormatResolvedOptionsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new JSDurationFormatResolvedOptionsNodeGen(context, builtin, args);
        }

    }
    @GeneratedBy(DurationFormatPrototypeBuiltins.JSDurationFormatFormatNode.class)
    public static final class JSDurationFormatFormatNodeGen extends DurationFormatPrototypeBuiltins.JSDurationFormatFormatNode {

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;

        @CompilerDirectives.CompilationFinal private int state;

        /**
         * Created on the first typed call and reused afterwards; execute checks it for null before
         * use.
         */
        @Child private ToTemporalDurationRecordNode toTemporalDurationRecord;
        /**
         * Same lifecycle as toTemporalDurationRecord; the typed fast path runs only when both
         * fields are non-null.
         */
        @Child private TruffleString.FromJavaStringNode fromJavaStringNode;

        private JSDurationFormatFormatNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.argument0 = args != null && 0 < args.length ? args[0] : null;
            this.argument1 = args != null && 1 < args.length ? args[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        private boolean fallbackGuard(int stateValue, Object argument0Value, Object argument1Value) {
            // Same rule as in resolvedOptions: until bit 0b1 is set, a format object goes to
            // specialization, not to throwTypeError.
            if ((stateValue & 0b1) == 0 /* is-not-state_0 format(JSDurationFormatObject, Object, ToTemporalDurationRecordNode, TruffleString.FromJavaStringNode) */ && argument0Value instanceof JSDurationFormatObject) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = this.argument0.execute(frameValue);
            Object argument1Value = this.argument1.execute(frameValue);
            if (stateValue != 0 /* is-active format(JSDurationFormatObject, Object, ToTemporalDurationRecordNode, TruffleString.FromJavaStringNode) || throwTypeError(Object, Object) */) {
                if ((stateValue & 0b1) != 0 /* is-state_0 format(JSDurationFormatObject, Object, ToTemporalDurationRecordNode, TruffleString.FromJavaStringNode) */ && argument0Value instanceof JSDurationFormatObject) {
                    JSDurationFormatObject argument0Value_ = (JSDurationFormatObject) argument0Value;
                    // The cached nodes are read into locals and checked for null; if either is
                    // missing, the call drops to the remaining checks rather than passing null to
                    // format.
                    ToTemporalDurationRecordNode formatToTemporalDurationRecordNode__ = this.toTemporalDurationRecord;
                    if (formatToTemporalDurationRecordNode__ != null) {
                        TruffleString.FromJavaStringNode formatFromJavaStringNode1_ = this.fromJavaStringNode;
                        if (formatFromJavaStringNode1_ != null) {
                            return format(argument0Value_, argument1Value, formatToTemporalDurationRecordNode__, formatFromJavaStringNode1_);
                        }
                    }
                }
                if ((stateValue & 0b10) != 0 /* is-state_0 throwTypeError(Object, Object) */ && fallbackGuard(stateValue, argument0Value, argument1Value)) {
                    return throwTypeError(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        /**
         * On the typed path this creates fresh cached nodes each time it runs, replacing any
         * stored earlier.
         */
        private TruffleString executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSDurationFormatObject) {
                JSDurationFormatObject argument0Value_ = (JSDurationFormatObject) argument0Value;
                // insert adopts the new node as a child of this node, so it is part of the tree
                // before format uses it.
                ToTemporalDurationRecordNode formatToTemporalDurationRecordNode__ = this.insert((ToTemporalDurationRecordNodeGen.create()));
                // Enforces that the cache initializer does not yield null; a null stops here with
                // this message instead of reaching format.
                formatToTemporalDurationRecordNode__ = Objects.requireNonNull(formatToTemporalDurationRecordNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Makes the new node's own fields visible to other threads before its reference is
                // published in the field below.
                VarHandle.storeStoreFence();
                this.toTemporalDurationRecord = formatToTemporalDurationRecordNode__;
                TruffleString.FromJavaStringNode formatFromJavaStringNode1_ = this.insert((TruffleString.FromJavaStringNode.create()));
                formatFromJavaStringNode1_ = Objects.requireNonNull(formatFromJavaStringNode1_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.fromJavaStringNode = formatFromJavaStringNode1_;
                // The bit is set only after both fields are written, so in program order the nodes
                // are in place before execute can take the typed path.
                this.state = stateValue | 0b1 /* add-state_0 format(JSDurationFormatObject, Object, ToTemporalDurationRecordNode, TruffleString.FromJavaStringNode) */;
                return format(argument0Value_, argument1Value, formatToTemporalDurationRecordNode__, formatFromJavaStringNode1_);
            }
            // Both arguments were already evaluated in execute, so their side effects happen even
            // when this path is chosen.
            this.state = stateValue | 0b10 /* add-state_0 throwTypeError(Object, Object) */;
            return throwTypeError(argument0Value, argument1Value);
        }

        @NeverDefault
        public static DurationFormatPrototypeBuiltins.JSDurationFormatFormatNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new JSDurationFormatFormatNodeGen(context, builtin, args);
        }

    }
    @GeneratedBy(DurationFormatPrototypeBuiltins.JSDurationFormatFormatToPartsNode.class)
    public static final class JSDurationFormatFormatToPartsNodeGen extends DurationFormatPrototypeBuiltins.JSDurationFormatFormatToPartsNode {

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;

        @CompilerDirectives.CompilationFinal private int state;

        /**
         * Only one cached node here, since the typed path takes only the duration record node.
         */
        @Child private ToTemporalDurationRecordNode toTemporalDurationRecord;

        private JSDurationFormatFormatToPartsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.argument0 = args != null && 0 < args.length ? args[0] : null;
            this.argument1 = args != null && 1 < args.length ? args[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        private boolean fallbackGuard(int stateValue, Object argument0Value, Object argument1Value) {
            // Same guard rule as the other two nodes, keyed on the formatToParts bit.
            if ((stateValue & 0b1) == 0 /* is-not-state_0 formatToParts(JSDurationFormatObject, Object, ToTemporalDurationRecordNode) */ && argument0Value instanceof JSDurationFormatObject) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = this.argument0.execute(frameValue);
            Object argument1Value = this.argument1.execute(frameValue);
            if (stateValue != 0 /* is-active formatToParts(JSDurationFormatObject, Object, ToTemporalDurationRecordNode) || throwTypeError(Object, Object) */) {
                if ((stateValue & 0b1) != 0 /* is-state_0 formatToParts(JSDurationFormatObject, Object, ToTemporalDurationRecordNode) */ && argument0Value instanceof JSDurationFormatObject) {
                    JSDurationFormatObject argument0Value_ = (JSDurationFormatObject) argument0Value;
                    // A null field means the node is not ready, and the call drops to the fallback
                    // checks below.
                    ToTemporalDurationRecordNode formatToPartsToTemporalDurationRecordNode__ = this.toTemporalDurationRecord;
                    if (formatToPartsToTemporalDurationRecordNode__ != null) {
                        return formatToParts(argument0Value_, argument1Value, formatToPartsToTemporalDurationRecordNode__);
                    }
                }
                if ((stateValue & 0b10) != 0 /* is-state_0 throwTypeError(Object, Object) */ && fallbackGuard(stateValue, argument0Value, argument1Value)) {
                    return throwTypeError(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        private Object executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSDurationFormatObject) {
                JSDurationFormatObject argument0Value_ = (JSDurationFormatObject) argument0Value;
                // Same create, null-check and fence sequence as in format, with one node instead
                // of two.
                ToTemporalDurationRecordNode formatToPartsToTemporalDurationRecordNode__ = this.insert((ToTemporalDurationRecordNodeGen.create()));
                formatToPartsToTemporalDurationRecordNode__ = Objects.requireNonNull(formatToPartsToTemporalDurationRecordNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toTemporalDurationRecord = formatToPartsToTemporalDurationRecordNode__;
                // Set after the field store, so the fast path finds the node once it sees the bit.
                this.state = stateValue | 0b1 /* add-state_0 formatToParts(JSDurationFormatObject, Object, ToTemporalDurationRecordNode) */;
                return formatToParts(argument0Value_, argument1Value, formatToPartsToTemporalDurationRecordNode__);
            }
            // Every receiver that is not a format object lands here; there is no
            // unsupported-specialization case.
            this.state = stateValue | 0b10 /* add-state_0 throwTypeError(Object, Object) */;
            return throwTypeError(argument0Value, argument1Value);
        }

        @NeverDefault
        public static DurationFormatPrototypeBuiltins.JSDurationFormatFormatToPartsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new JSDurationFormatFormatToPartsNodeGen(context, builtin, args);
        }

    }
}
