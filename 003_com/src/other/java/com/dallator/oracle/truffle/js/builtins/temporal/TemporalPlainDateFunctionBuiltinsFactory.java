/*
 * Provides the execution nodes for the static from and compare builtins of Temporal.PlainDate.
 * Each node evaluates its first and then its second argument node, then hands both values to the
 * inherited method together with a cached ToTemporalDateNode. That child is created and inserted
 * on the first execution, after which bit 0 of state is set and later calls skip straight to the
 * inherited method. from returns a plain date object, and compare returns an int that execute
 * boxes as Object.
 */
package com.dallator.oracle.truffle.js.builtins.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;

import java.lang.invoke.VarHandle;

@GeneratedBy(TemporalPlainDateFunctionBuiltins.class)
public final class TemporalPlainDateFunctionBuiltinsFactory {
    /**
     * Backs from; state holds only bit 0 since there is no branch profile, so the fast path tests
     * for any non-zero value.
     */
    @GeneratedBy(TemporalPlainDateFunctionBuiltins.JSTemporalPlainDateFromNode.class)
    public static final class JSTemporalPlainDateFromNodeGen extends TemporalPlainDateFunctionBuiltins.JSTemporalPlainDateFromNode {

        /**
         * Null when no argument node was supplied; execute calls it without a check.
         */
        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode0;
        /**
         * Null when fewer than two argument nodes were supplied; execute calls it without a check.
         */
        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode1;
        /**
         * Holds 0 before the first execution and 0b1 after it. CompilationFinal means compiled
         * code treats it as constant, so the change is preceded by invalidation.
         */
        @CompilerDirectives.CompilationFinal
        private int state;

        /**
         * Null until executeAndSpecialize stores the inserted ToTemporalDateNode.
         */
        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNode toTemporalDate;

        private JSTemporalPlainDateFromNodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argumentNode0 = argumentNodes != null && 0 < argumentNodes.length ? (argumentNodes[0]) : null;
            // Length is checked for each slot separately, so a one-element array sets
            // argumentNode0 and leaves this one null.
            this.argumentNode1 = argumentNodes != null && 1 < argumentNodes.length ? (argumentNodes[1]) : null;
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argumentNode0, argumentNode1};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            int stateValue = state;
            // Both arguments are evaluated, first then second, before the state check, so each
            // runs once on every path and the slow path reuses the values.
            java.lang.Object argumentNode0Value = argumentNode0.execute(frameValue);
            java.lang.Object argumentNode1Value = argumentNode1.execute(frameValue);
            if (stateValue != 0 /* is-active from(Object, Object, ToTemporalDateNode) */) {
                com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNode toTemporalDateValue = this.toTemporalDate;
                // A null child also sends execution to the slow path, even when the state bit is
                // set.
                if (toTemporalDateValue != null) {
                    return from(argumentNode0Value, argumentNode1Value, toTemporalDateValue);
                }
            }
            // Invalidates compiled code before state and child are changed, then continues in the
            // interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNode0Value, argumentNode1Value);
        }

        private com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainDateObject executeAndSpecialize(java.lang.Object argumentNode0Value, java.lang.Object argumentNode1Value) {
            int stateValue = state;
            // insert adopts the new ToTemporalDateNode as a child of this node; requireNonNull
            // below rejects a null result with the given message.
            com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNode toTemporalDateThisValue_ = this.insert((com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNodeGen.create()));
            java.util.Objects.requireNonNull(toTemporalDateThisValue_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // Orders the child's initializing writes before its reference is stored, so another
            // thread that sees the field sees a complete node.
            VarHandle.storeStoreFence();
            this.toTemporalDate = toTemporalDateThisValue_;
            // State goes from 0 to 0b1, and it is written after the child field.
            stateValue = stateValue | 0b1 /* add-active from(Object, Object, ToTemporalDateNode) */;
            state = stateValue;
            return from(argumentNode0Value, argumentNode1Value, toTemporalDateThisValue_);
        }

        @NeverDefault
        public static TemporalPlainDateFunctionBuiltins.JSTemporalPlainDateFromNode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateFromNodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * Backs compare with the same two-argument wiring and lazy ToTemporalDateNode as from.
     */
    @GeneratedBy(TemporalPlainDateFunctionBuiltins.JSTemporalPlainDateCompareNode.class)
    public static final class JSTemporalPlainDateCompareNodeGen extends TemporalPlainDateFunctionBuiltins.JSTemporalPlainDateCompareNode {

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode0;
        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode1;
        @CompilerDirectives.CompilationFinal
        private int state;

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNode toTemporalDate;

        private JSTemporalPlainDateCompareNodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argumentNode0 = argumentNodes != null && 0 < argumentNodes.length ? (argumentNodes[0]) : null;
            this.argumentNode1 = argumentNodes != null && 1 < argumentNodes.length ? (argumentNodes[1]) : null;
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argumentNode0, argumentNode1};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            int stateValue = state;
            java.lang.Object argumentNode0Value = argumentNode0.execute(frameValue);
            java.lang.Object argumentNode1Value = argumentNode1.execute(frameValue);
            // Non-zero test suffices because bit 0 is the only bit this class sets.
            if (stateValue != 0 /* is-active compare(Object, Object, ToTemporalDateNode) */) {
                com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNode toTemporalDateValue = this.toTemporalDate;
                if (toTemporalDateValue != null) {
                    return compare(argumentNode0Value, argumentNode1Value, toTemporalDateValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNode0Value, argumentNode1Value);
        }

        /**
         * Returns a primitive int from compare; execute returns it as Object, which boxes it.
         */
        private int executeAndSpecialize(java.lang.Object argumentNode0Value, java.lang.Object argumentNode1Value) {
            int stateValue = state;
            com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNode toTemporalDateThisValue_ = this.insert((com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalDateNodeGen.create()));
            java.util.Objects.requireNonNull(toTemporalDateThisValue_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toTemporalDate = toTemporalDateThisValue_;
            stateValue = stateValue | 0b1 /* add-active compare(Object, Object, ToTemporalDateNode) */;
            state = stateValue;
            // Uses the local child reference just created, so the first call does not depend on
            // re-reading the field.
            return compare(argumentNode0Value, argumentNode1Value, toTemporalDateThisValue_);
        }

        @NeverDefault
        public static TemporalPlainDateFunctionBuiltins.JSTemporalPlainDateCompareNode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new JSTemporalPlainDateCompareNodeGen(context, builtin, argumentNodes);
        }

    }
}
