/*
 * Defines the executable nodes for three Temporal.Instant function builtins: a two-argument
 * comparison, a one-argument conversion, and an epoch-number conversion. Each node evaluates its
 * argument child nodes on every call and then passes the values to an inherited method (compare or
 * from) together with helper conversion nodes. The helpers are created lazily on the first
 * execution, stored in child fields, and marked by setting bit 0 of state. Later calls take the
 * fast path while state is nonzero and the helpers are present. The static create methods are the
 * only way to build these nodes.
 */
package com.dallator.oracle.truffle.js.builtins.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSNumberToBigIntNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSNumberToBigIntNodeGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToNumberNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalInstantNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalInstantNodeGen;
import com.dallator.oracle.truffle.js.runtime.BigInt;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalInstantObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(TemporalInstantFunctionBuiltins.class)
public final class TemporalInstantFunctionBuiltinsFactory {

    /**
     * Node for the comparison builtin; it holds two argument nodes and one shared
     * ToTemporalInstantNode that converts both operands.
     */
    @GeneratedBy(TemporalInstantFunctionBuiltins.JSTemporalInstantCompareNode.class)
    public static final class JSTemporalInstantCompareNodeGen extends TemporalInstantFunctionBuiltins.JSTemporalInstantCompareNode {

        /**
         * Each argument child is null when the arguments array is null or too short for its index.
         */
        @Node.Child private JavaScriptNode argument0;
        @Node.Child private JavaScriptNode argument1;
        @Node.Child private ToTemporalInstantNode toTemporalInstantNode;

        /**
         * Bit 0 is set once the helper nodes are installed; being compilation-final, it is treated
         * as a constant in compiled code, so changing it requires the invalidation done in
         * execute.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSTemporalInstantCompareNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments == null || 0 >= arguments.length ? null : arguments[0];
            this.argument1 = arguments == null || 1 >= arguments.length ? null : arguments[1];
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a fresh array on each call, so callers cannot alter the node's children
            // through it; null children are included as they are.
            return new JavaScriptNode[] {this.argument0, this.argument1};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // State is read into a local before the arguments run, so the fast-path decision uses
            // a single snapshot.
            int stateValue = this.state;
            // Both operands are evaluated, first then second, before any conversion happens.
            Object argument0ValueDecodedValue = this.argument0.execute(frameValue);
            Object argument1ValueDecodedValue = this.argument1.execute(frameValue);
            // The helper null check guards the fast path even when state is already nonzero.
            if (stateValue != 0 && this.toTemporalInstantNode != null) {
                return compare(argument0ValueDecodedValue, argument1ValueDecodedValue, this.toTemporalInstantNode);
            }
            // Specializing writes compilation-final fields, so any compiled code that relies on
            // the old state must be dropped and execution continues in the interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0ValueDecodedValue, argument1ValueDecodedValue);
        }

        /**
         * Runs on the first execution: installs the helper, records it in state, and completes the
         * call with the local reference.
         */
        private int executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            // insert adopts the new node as a child of this node, so it becomes part of the tree
            // and can be executed from it.
            ToTemporalInstantNode toTemporalInstantNodeInt = this.insert(ToTemporalInstantNodeGen.create());
            Objects.requireNonNull(toTemporalInstantNodeInt, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The fence orders the helper's construction before its publication in the field, so
            // another thread that reads a non-null field sees a fully initialized node.
            VarHandle.storeStoreFence();
            this.toTemporalInstantNode = toTemporalInstantNodeInt;
            // State is updated only after the field is assigned; ORing keeps any bits that were
            // already set.
            this.state = stateValue | 0b1;
            return compare(argument0Value, argument1Value, toTemporalInstantNodeInt);
        }

        /**
         * Entry point that builds the comparison node from the context, the builtin descriptor and
         * the argument nodes.
         */
        @NeverDefault
        public static TemporalInstantFunctionBuiltins.JSTemporalInstantCompareNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalInstantCompareNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for the single-argument builtin that turns a value into a Temporal.Instant through the
     * cached ToTemporalInstantNode.
     */
    @GeneratedBy(TemporalInstantFunctionBuiltins.JSTemporalInstantFromNode.class)
    public static final class JSTemporalInstantFromNodeGen extends TemporalInstantFunctionBuiltins.JSTemporalInstantFromNode {

        @Node.Child private JavaScriptNode argument0;
        @Node.Child private ToTemporalInstantNode toTemporalInstantNode;

        @CompilerDirectives.CompilationFinal private int state;

        private JSTemporalInstantFromNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0 = arguments == null || 0 >= arguments.length ? null : arguments[0];
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object instanceValueDecodedValue = this.argument0.execute(frameValue);
            // Fast path: reuses the cached helper without any further specialization.
            if (stateValue != 0 && this.toTemporalInstantNode != null) {
                return from(instanceValueDecodedValue, this.toTemporalInstantNode);
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(instanceValueDecodedValue);
        }

        /**
         * Declares the narrower JSTemporalInstantObject result type, while execute returns it as
         * Object.
         */
        private JSTemporalInstantObject executeAndSpecialize(Object instanceValueValue) {
            int stateValue = this.state;
            ToTemporalInstantNode toTemporalInstantNodeInt = this.insert(ToTemporalInstantNodeGen.create());
            Objects.requireNonNull(toTemporalInstantNodeInt, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toTemporalInstantNode = toTemporalInstantNodeInt;
            this.state = stateValue | 0b1;
            return from(instanceValueValue, toTemporalInstantNodeInt);
        }

        @NeverDefault
        public static TemporalInstantFunctionBuiltins.JSTemporalInstantFromNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new JSTemporalInstantFromNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for the epoch-based builtin: it converts the argument with a cached JSToNumberNode and
     * a cached JSNumberToBigIntNode before calling the inherited from method.
     */
    @GeneratedBy(TemporalInstantFunctionBuiltins.JSTemporalInstantFromEpochNode.class)
    public static final class JSTemporalInstantFromEpochNodeGen extends TemporalInstantFunctionBuiltins.JSTemporalInstantFromEpochNode {

        @Node.Child private JavaScriptNode argument0;
        @Node.Child private JSToNumberNode toNumberNode;
        @Node.Child private JSNumberToBigIntNode numberToBigIntNode;

        @CompilerDirectives.CompilationFinal private int state;

        /**
         * nsFactor and isSeconds are forwarded unchanged to the superclass constructor; this class
         * only stores the argument node.
         */
        private JSTemporalInstantFromEpochNodeGen(JSContext context, JSBuiltin builtin, BigInt nsFactor, boolean isSeconds, JavaScriptNode[] arguments) {
            super(context, builtin, nsFactor, isSeconds);
            this.argument0 = arguments == null || 0 >= arguments.length ? null : arguments[0];
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {this.argument0};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object epochNumberValueDecodedValue = this.argument0.execute(frameValue);
            // Both helpers must be present, because from takes them together.
            if (stateValue != 0 && this.toNumberNode != null && this.numberToBigIntNode != null) {
                return from(epochNumberValueDecodedValue, this.toNumberNode, this.numberToBigIntNode);
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(epochNumberValueDecodedValue);
        }

        private JSTemporalInstantObject executeAndSpecialize(Object epochNumberValueValue) {
            int stateValue = this.state;
            // Each helper is inserted, null-checked, fenced and published in turn; the number
            // helper comes first.
            JSToNumberNode toNumberNodeInt = this.insert(JSToNumberNode.create());
            Objects.requireNonNull(toNumberNodeInt, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toNumberNode = toNumberNodeInt;
            JSNumberToBigIntNode numberToBigIntNodeInt = this.insert(JSNumberToBigIntNodeGen.create());
            Objects.requireNonNull(numberToBigIntNodeInt, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.numberToBigIntNode = numberToBigIntNodeInt;
            // The bit is set only after both helper fields are stored, so a nonzero state follows
            // the installation of both.
            this.state = stateValue | 0b1;
            return from(epochNumberValueValue, toNumberNodeInt, numberToBigIntNodeInt);
        }

        @NeverDefault
        public static TemporalInstantFunctionBuiltins.JSTemporalInstantFromEpochNode create(JSContext context, JSBuiltin builtin, BigInt nsFactor, boolean isSeconds, JavaScriptNode[] arguments) {
            return new JSTemporalInstantFromEpochNodeGen(context, builtin, nsFactor, isSeconds, arguments);
        }

    }
}
